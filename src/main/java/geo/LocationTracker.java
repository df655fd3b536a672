/*
 * Tracks the device position from the GPS provider and, if asked, the network provider: start
 * registers a listener per provider, the listeners store the latest point and its elapsed-realtime
 * time under the tracker's lock, and getLocation reads them back, preferring GPS. GPS updates are
 * also forwarded to the registered LocationCallback objects. stop unregisters the listeners so
 * start can run again. Static helpers give great-circle distances between GeoPoints.
 */
package geo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import app.util.Dialogs;

/**
 * Получение местоположения GPS.
 * <manifest xmlns:android="http://schemas.android.com/apk/res/android">
 * <uses-permission android:name="android.permission.ACCESS_FINE_LOCATION"/>
 * <uses-permission android:name="android.permission.ACCESS_COARSE_LOCATION"/>
 */
@SuppressLint("DefaultLocale")
public class LocationTracker
{
    /**
     * Рассчитать расстояние между двумя точками в метрах.
     *
     * @param p1 Координаты 1
     * @param p2 Координаты 2
     * @return Расстояние между ними в метрах или NaN если не удалось посчитать
     * (например, одна из точек не установлена)
     */
    public static double distance(GeoPoint p1, GeoPoint p2)
    {
        // A point with NaN coordinates gives NaN, which distanceKm passes on and formatDistance
        // turns into an empty string.
        if (p1.isInvalid() || p2.isInvalid())
            return Double.NaN;

        // Earth radius in metres, treating the Earth as a sphere.
        final int R = 6372795;

        try
        {
            //координаты в радианах
            double lat1 = p1.latitude * Math.PI / 180.;
            double lat2 = p2.latitude * Math.PI / 180.;
            double long1 = p1.longitude * Math.PI / 180.;
            double long2 = p2.longitude * Math.PI / 180.;

            //косинусы и синусы широт и разницы долгот
            double cl1 = Math.cos(lat1);
            double cl2 = Math.cos(lat2);
            double sl1 = Math.sin(lat1);
            double sl2 = Math.sin(lat2);
            double delta = long2 - long1;
            double cdelta = Math.cos(delta);
            double sdelta = Math.sin(delta);

            //вычисления длины большого круга
            double y = Math.sqrt(Math.pow(cl2 * sdelta, 2) + Math.pow(cl1 * sl2 - sl1 * cl2 * cdelta, 2));
            double x = sl1 * sl2 + cl1 * cl2 * cdelta;
            // Great-circle angle from atan2 of the sine and cosine parts. Example: two equator
            // points one degree apart give y = sin(1°), x = cos(1°), ad ≈ 0.017453 rad, so about
            // 111 226 m.
            double ad = Math.atan2(y, x);
            //расстояние в метрах
            double dist = ad * R;
            return dist;
        }
        catch (Exception e)
        {
            return Double.NaN;
        }
    }

    /**
     * Рассчитать расстояние между двумя точками в км.
     *
     * @param l1 Координаты 1
     * @param l2 Координаты 2
     * @return Расстояние между ними в км или NaN если не удалось посчитать
     * (например, одна из точек не установлена)
     */
    public static double distanceKm(GeoPoint l1, GeoPoint l2)
    {
        return roundKm(distance(l1, l2));
    }

    public static String formatDistance(GeoPoint l1, GeoPoint l2)
    {
        Double d = distanceKm(l1, l2);
        // Uses the default locale, so the decimal separator may be a comma, e.g. "111,2 км"
        // instead of "111.2 км".
        return d.isNaN() ? "" : String.format("%.1f км", d);
    }

    public static double roundKm(Double value)
    {
        if (value.isNaN())
            return value;
        // Metres to kilometres with one decimal: 111 226 / 100 = 1112.26, rounded to 1112, divided
        // by 10 gives 111.2.
        return Math.round(value / 100.0) / 10.0;
    }

    LocationManager locationManager;
    // время последнего измерения (в миллисекундах)
    long lastGpsTime;
    /**
     * Both times are on the elapsed-realtime clock, which keeps counting through sleep and ignores
     * wall-clock changes, so they compare directly with SystemClock.elapsedRealtime().
     */
    long lastNetworkTime;
    /**
     * Start as unset points so getLocation never hands out null; the listeners replace them with
     * new objects rather than changing them.
     */
    GeoPoint lastGpsFix = new GeoPoint();
    LocationListener gpsListener = null;
    GpsStatus.Listener gpsStatusListener = null;
    // получено хотя бы одно измерение
    boolean gpsFix = false;
    boolean useNetwork = false;
    LocationListener networkListener = null;
    // получено хотя бы одно измерение
    boolean networkFix = false;
    GeoPoint networkLocation = new GeoPoint();
    boolean started = false;
    /**
     * Guarded by its own monitor, separate from the tracker lock that guards the fixes.
     */
    final ArrayList<LocationCallback> listeners = new ArrayList<>();
    /**
     * 15 minutes in milliseconds, shared by every tracker; it limits both the age of a seeded
     * last-known point and how long a network point is returned.
     */
    public static long maxLocationAge = 15 * 60 * 1000;

    private void startGps(final Context context)
    {
        // Removing the old listener first keeps repeated calls from leaving two registrations.
        if (gpsListener != null)
            locationManager.removeUpdates(gpsListener);
        gpsListener = new LocationListener()
        {
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras)
            {
                synchronized (LocationTracker.this)
                {
                    // A status report alone counts as a fix only if a point was already received.
                    gpsFix = status == LocationProvider.AVAILABLE && !lastGpsFix.isInvalid();
                }
            }

            @Override
            public void onProviderEnabled(String provider)
            {
            }

            @Override
            public void onProviderDisabled(String provider)
            {
                gpsFix = false;
            }

            @Override
            public void onLocationChanged(Location location)
            {
                if (location == null)
                    return;
                synchronized (LocationTracker.this)
                {
                    lastGpsTime = SystemClock.elapsedRealtime();
                    lastGpsFix = new GeoPoint(
                        location.getLongitude(),
                        location.getLatitude(),
                        location.getSpeed(),
                        location.getAccuracy());
                    gpsFix = true;
                }
                // Callbacks run after the tracker lock is released, so they may call getLocation;
                // each exception is swallowed so one failing callback does not stop the rest. A
                // callback must not add or remove listeners, since the list is being iterated.
                synchronized (listeners)
                {
                    for (LocationCallback callback : listeners)
                        try
                        {
                            callback.onLocation(location);
                        }
                        catch (Exception e)
                        {
                        }
                }
            }
        };
        // Without fine-location permission the listener is built but never registered; zero
        // minimum time and distance ask for every update.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
    }

    private void startNetwork(final Context context)
    {
        if (!useNetwork)
            return;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        // Seeds the network point from the providers' last known locations before any live update
        // arrives; the cutoff uses currentTimeMillis because Location.getTime is wall-clock time.
        List<String> providers = locationManager.getAllProviders();
        long ageTh = System.currentTimeMillis() - maxLocationAge;
        Location bestL = null;
        long bestT = 0;
        float bestAcc = Float.MAX_VALUE;
        for (String provider : providers)
        {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l == null)
                continue;
            float acc = l.getAccuracy();
            long t = l.getTime();
            boolean best = false;
            // точка в пределах периода с лучшей точностью
            if (t >= ageTh && acc < bestAcc)
            {
                bestAcc = acc;
                best = true;
            }
            // пока нет точек в пределах периода - самая поздняя из устаревших
            else if (t < ageTh && bestAcc == Float.MAX_VALUE && t > bestT)
                best = true;
            // Example: a stale point from 20 minutes ago is taken first, then a recent one with
            // accuracy 30 m replaces it, then one with 10 m replaces that; once a recent point is
            // found, stale ones cannot win because bestAcc has dropped below Float.MAX_VALUE.
            if (best)
            {
                bestT = t;
                bestL = l;
            }
        }
        if (bestL != null)
        {
            // Set even for a stale point, which getLocation's age check then skips. Example: a
            // point 5 minutes old gets a time 300 000 ms before now, so with the default 15
            // minutes it is returned for 10 more minutes.
            networkFix = true;
            // The point keeps its age on the elapsed-realtime clock that getLocation compares with.
            lastNetworkTime = SystemClock.elapsedRealtime() - (System.currentTimeMillis() - bestT);
            networkLocation = new GeoPoint(
                bestL.getLongitude(),
                bestL.getLatitude(),
                bestL.getSpeed(),
                bestL.getAccuracy());
        }
        if (networkListener != null)
            locationManager.removeUpdates(networkListener);
        networkListener = new LocationListener()
        {
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras)
            {
                synchronized (LocationTracker.this)
                {
                    // Unlike GPS, an available status alone marks a network fix; getLocation still
                    // requires a recent lastNetworkTime.
                    networkFix = status == LocationProvider.AVAILABLE;
                }
            }

            @Override
            public void onProviderEnabled(String provider)
            {
            }

            @Override
            public void onProviderDisabled(String provider)
            {
                networkFix = false;
            }

            @Override
            public void onLocationChanged(Location location)
            {
                if (location == null)
                    return;
                synchronized (LocationTracker.this)
                {
                    lastNetworkTime = SystemClock.elapsedRealtime();
                    networkLocation = new GeoPoint(
                        location.getLongitude(),
                        location.getLatitude(),
                        location.getSpeed(),
                        location.getAccuracy());
                    networkFix = true;
                }
            }
        };
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
    }

    /**
     * Не null, если есть точка
     *
     * @return Координаты в виде DD.
     */
    public GeoPoint getLocation()
    {
        // GPS wins whenever gpsFix is set, with no age check; a network point is used only when
        // younger than maxLocationAge. The stored GeoPoint itself is returned, and when neither
        // source qualifies a fresh unset point comes back instead of null.
        synchronized (this)
        {
            if (gpsFix)
                return lastGpsFix;
            if (useNetwork && networkFix && lastNetworkTime + maxLocationAge > SystemClock.elapsedRealtime())
                return networkLocation;
            return new GeoPoint();
        }
    }

    /**
     * Запуск определения местоположения.
     *
     * @param context    Context
     * @param useNetwork При необходимости получать координаты от провайдера сети
     */
    public void start(Context context, boolean useNetwork)
    {
        try
        {
            if (started)
                return;
            this.useNetwork = useNetwork;
            locationManager = (LocationManager)context
                .getSystemService(Context.LOCATION_SERVICE);
            // Both permissions are required; returning here leaves started false, so a later call
            // can retry once they are granted.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                return;
            startGps(context);
            startNetwork(context);
            // Set last, so an exception in either start step leaves the tracker restartable.
            started = true;
        }
        catch (Exception e)
        {
            Dialogs.logException(e);
        }
    }

    public void stop()
    {
        try
        {
            if (locationManager == null)
                return;
            if (gpsStatusListener != null)
            {
                locationManager.removeGpsStatusListener(gpsStatusListener);
                gpsStatusListener = null;
            }
            if (gpsListener != null)
            {
                locationManager.removeUpdates(gpsListener);
                gpsListener = null;
            }
            if (networkListener != null)
            {
                locationManager.removeUpdates(networkListener);
                networkListener = null;
            }
        }
        catch (Exception e)
        {
            Dialogs.logWarning(e.getMessage());
        }
        finally
        {
            // Runs even if removal throws, so start can register afresh; the stored fixes, gpsFix
            // and the callback list are kept, so getLocation may still return the last GPS point.
            locationManager = null;
            started = false;
        }
    }

    public void addListener(LocationCallback callback)
    {
        synchronized (listeners)
        {
            // Duplicates are allowed and each is called; removeListener drops one occurrence per
            // call.
            listeners.add(callback);
        }
    }

    public void removeListener(LocationCallback callback)
    {
        synchronized (listeners)
        {
            listeners.remove(callback);
        }
    }
}
