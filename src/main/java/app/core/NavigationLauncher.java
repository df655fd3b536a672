/*
 * Starts routing to a GeoPoint in an external navigator app. The choice of app is a number stored
 * in default shared preferences under the navigatorKey string. routeWithSavedNavigator reads that
 * number. When it is 0, the user is asked to pick, the pick is saved as 1 or 2, and the method
 * calls itself again so it reaches dispatchRoute. Each launcher asks the package manager whether
 * its target app can handle the intent, and otherwise offers a dialog that opens the store page.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.braladex.taxi.R;
import app.util.Dialogs;
import geo.GeoPoint;

import java.util.List;
import java.util.Locale;

public class NavigationLauncher
{
  public static void launch2GisRoute(final Context context, GeoPoint point)
  {
    // Longitude comes before latitude in this URI. Locale.US keeps a dot as the decimal separator
    // on any device. Example: longitude 37.6 and latitude 55.75 give
    // ".../to/37.60000000,55.75000000".
    Uri uri = Uri.parse(String.format(Locale.US, "dgis://2gis.ru/routeSearch/rsType/car/to/%.8f,%.8f", new Object[] { Double.valueOf(point.longitude), Double.valueOf(point.latitude) }));
    Intent intent = new Intent("android.intent.action.VIEW", uri);
    // Binding the intent to one package makes the activity query find only that app.
    intent.setPackage("ru.dublgis.dgismobile");
    if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0)
    {
      // NEW_TASK lets the start succeed when the context is not an Activity.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
      return;
    }
    Dialogs.show(context, "2ГИС", "Для отображения маршрута необходимо установить приложение 2ГИС.", "Установить", "Позже", new Runnable()
    {
      public void run()
      {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("market://details?id=ru.dublgis.dgismobile"));
        context.startActivity(intent);
      }
    }, null);
  }
  
  // 1 = Yandex.Navigator, 2 = 2GIS
  private static void dispatchRoute(int navigator, Context context, GeoPoint point)
  {
    // Any value other than 1 or 2 does nothing.
    if (navigator == 1)
    {
      launchYandexNavi(context, point);
      return;
    }
    if (navigator == 2) {
      launch2GisRoute(context, point);
    }
  }
  
  public static void routeWithSavedNavigator(final Context context, final GeoPoint point)
  {
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    final String key = context.getString(R.string.navigatorKey);
    // "0" is the default when nothing has been chosen. A stored value that is not numeric throws
    // NumberFormatException.
    int navigator = Integer.parseInt(preferences.getString(key, "0"));
    if (navigator != 0)
    {
      dispatchRoute(navigator, context, point);
      return;
    }
    Dialogs.show(context, "Навигатор", "Укажите навигатор для построения маршрута", "Yandex", "2Gis", new Runnable()
    {
      public void run()
      {
        // commit writes before the recursive call, so the call reads 1 and goes straight to
        // dispatch instead of showing the dialog again.
        preferences.edit().putString(key, Integer.toString(1)).commit();
        NavigationLauncher.routeWithSavedNavigator(context, point);
      }
    }, new Runnable()
    {
      public void run()
      {
        // When checkServerVersion returns false, the dialog closes with nothing saved.
        if (!TaxiApplication.checkServerVersion()) {
          return;
        }
        preferences.edit().putString(key, Integer.toString(2)).commit();
        NavigationLauncher.routeWithSavedNavigator(context, point);
      }
    });
  }
  
  public static void launchYandexNavi(final Context context, GeoPoint point)
  {
    Intent intent = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
    intent.setPackage("ru.yandex.yandexnavi");
    List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
    if ((activities != null) && (activities.size() != 0))
    {
      intent.putExtra("lat_to", point.latitude);
      intent.putExtra("lon_to", point.longitude);
      context.startActivity(intent);
      return;
    }
    Dialogs.show(context, "Yandex", "Для отображения маршрута необходимо установить приложение Яндекс.Навигатор", "Установить", "Позже", new Runnable()
    {
      public void run()
      {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("market://details?id=ru.yandex.yandexnavi"));
        context.startActivity(intent);
      }
    }, null);
  }
}
