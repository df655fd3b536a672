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
  /**
   * Builds a 2GIS car route to the point, or offers to install 2GIS when nothing handles the
   * intent.
   */
  public static void launch2GisRoute(final Context paramContext, GeoPoint paramGeoPoint)
  {
    // Locale.US keeps '.' as the decimal separator. The route puts longitude before latitude.
    Uri localUri = Uri.parse(String.format(Locale.US, "dgis://2gis.ru/routeSearch/rsType/car/to/%.8f,%.8f", new Object[] { Double.valueOf(paramGeoPoint.longitude), Double.valueOf(paramGeoPoint.latitude) }));
    Intent localIntent = new Intent("android.intent.action.VIEW", localUri);
    localIntent.setPackage("ru.dublgis.dgismobile");
    // Checking for a handler first avoids ActivityNotFoundException from startActivity.
    if (paramContext.getPackageManager().queryIntentActivities(localIntent, 0).size() > 0)
    {
      // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an Activity.
      localIntent.setFlags(268435456);
      paramContext.startActivity(localIntent);
      return;
    }
    Dialogs.show(paramContext, "2ГИС", "Для отображения маршрута необходимо установить приложение 2ГИС.", "Установить", "Позже", new Runnable()
    {
      public void run()
      {
        Intent localIntent = new Intent("android.intent.action.VIEW");
        localIntent.setFlags(268435456);
        localIntent.setData(Uri.parse("market://details?id=ru.dublgis.dgismobile"));
        paramContext.startActivity(localIntent);
      }
    }, null);
  }
  
  // 1 = Yandex.Navigator, 2 = 2GIS
  private static void dispatchRoute(int paramInt, Context paramContext, GeoPoint paramGeoPoint)
  {
    if (paramInt == 1)
    {
      launchYandexNavi(paramContext, paramGeoPoint);
      return;
    }
    if (paramInt == 2) {
      launch2GisRoute(paramContext, paramGeoPoint);
    }
  }
  
  /**
   * Routes with the navigator stored in preferences, or asks the user to choose one. The value is
   * stored as a string: "0" or a missing key means none chosen. A non-numeric value makes parseInt
   * throw NumberFormatException.
   */
  public static void routeWithSavedNavigator(final Context paramContext, final GeoPoint paramGeoPoint)
  {
    final SharedPreferences localSharedPreferences = PreferenceManager.getDefaultSharedPreferences(paramContext);
    final String str = paramContext.getString(R.string.navigatorKey);
    int i = Integer.parseInt(localSharedPreferences.getString(str, "0"));
    if (i != 0)
    {
      // A stored value other than 1 or 2 reaches dispatchRoute and opens nothing.
      dispatchRoute(i, paramContext, paramGeoPoint);
      return;
    }
    Dialogs.show(paramContext, "Навигатор", "Укажите навигатор для построения маршрута", "Yandex", "2Gis", new Runnable()
    {
      public void run()
      {
        // commit() writes the choice before the recursive call reads it back. Because the stored
        // value is now nonzero, the recursion dispatches and does not show the dialog again.
        localSharedPreferences.edit().putString(str, Integer.toString(1)).commit();
        NavigationLauncher.routeWithSavedNavigator(paramContext, paramGeoPoint);
      }
    }, new Runnable()
    {
      public void run()
      {
        // The 2GIS choice is saved only when the server version check passes. Otherwise nothing is
        // stored and no route opens.
        if (!TaxiApplication.checkServerVersion()) {
          return;
        }
        localSharedPreferences.edit().putString(str, Integer.toString(2)).commit();
        NavigationLauncher.routeWithSavedNavigator(paramContext, paramGeoPoint);
      }
    });
  }
  
  /**
   * Asks Yandex.Navigator to build a route to the point, or offers to install it. Coordinates go
   * in the lat_to and lon_to extras.
   */
  public static void launchYandexNavi(final Context paramContext, GeoPoint paramGeoPoint)
  {
    Intent localIntent = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
    localIntent.setPackage("ru.yandex.yandexnavi");
    List<ResolveInfo> localList = paramContext.getPackageManager().queryIntentActivities(localIntent, 0);
    if ((localList != null) && (localList.size() != 0))
    {
      localIntent.putExtra("lat_to", paramGeoPoint.latitude);
      localIntent.putExtra("lon_to", paramGeoPoint.longitude);
      paramContext.startActivity(localIntent);
      return;
    }
    Dialogs.show(paramContext, "Yandex", "Для отображения маршрута необходимо установить приложение Яндекс.Навигатор", "Установить", "Позже", new Runnable()
    {
      public void run()
      {
        Intent localIntent = new Intent("android.intent.action.VIEW");
        localIntent.setFlags(268435456);
        localIntent.setData(Uri.parse("market://details?id=ru.yandex.yandexnavi"));
        paramContext.startActivity(localIntent);
      }
    }, null);
  }
}
