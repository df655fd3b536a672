/*
 * Checks the driver map screen under Robolectric against a local dispatch server. The screen
 * centres on the driver's own location fix, shows one pin per driver the server lists and moves
 * those pins when it asks again on its timer. A second test checks that a last-known location an
 * hour old is not reported as the driver's position. Locations are fed through the LocationManager
 * shadow after location permissions are granted, and map state is read back from the MapView's
 * overlays.
 */
package com.braladex.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;

import app.core.TaxiApplication;
import com.braladex.taxi.activity.DriverMonitoring;

/** The driver map (DriverMonitoring) against the stand-in's other drivers. */
@RunWith(RobolectricTestRunner.class)
public class MonitoringTest extends StandInTest {

    /** The map's driver pins by call sign. */
    private static Map<String, DriverMonitoring.PlacemarkOverlay> pins(MapView map) {
        // A TreeMap keyed by call sign keeps the keys sorted, which the "[101, 102, 103]" check
        // relies on; overlays of any other type are skipped.
        Map<String, DriverMonitoring.PlacemarkOverlay> pins = new TreeMap<>();
        for (Overlay o : map.getOverlays())
            if (o instanceof DriverMonitoring.PlacemarkOverlay p) pins.put(p.getPlacemark().getNumber(), p);
        return pins;
    }

    @Test
    public void mapCentresOnTheDriverShowsTheOtherDriversAndFollowsTheirMoves() throws Exception {
        // Permissions are granted before logging in so that location tracking can start with the
        // app.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        logIn("ivanov", "qwerty");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(37.6170);
        fix.setLatitude(55.7510);
        fix.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        // The map is opened only once the app's tracker holds this fix, so the screen has a
        // position to centre on.
        assertTrue(idleUntil(() -> !TaxiApplication.locationTracker.getLocation().isInvalid(), 5000));

        MapView map = open(DriverMonitoring.class, null).findViewById(R.id.mapView);
        // The server's three drivers arrive after the screen's first request, so their pins are
        // awaited.
        assertTrue(idleUntil(() -> pins(map).size() == 3, 10000));
        IGeoPoint centre = map.getMapCenter();
        assertEquals(55.7510, centre.getLatitude(), 1e-3); // a pixel at zoom 12
        assertEquals(37.6170, centre.getLongitude(), 1e-3);
        assertEquals(12, map.getZoomLevelDouble(), 0.1);
        DriverMonitoring.PlacemarkOverlay pin = pins(map).get("101");
        assertEquals("[101, 102, 103]", pins(map).keySet().toString());
        assertEquals(55.7530, pin.getPosition().getLatitude(), 1e-6);
        assertEquals(37.6190, pin.getPosition().getLongitude(), 1e-6);
        // Opaque red in ARGB, as sent for this driver.
        assertEquals(0xFFFF0000, pin.getPlacemark().getColor());

        // Driver 101 drives on; the screen asks again every 7 s and moves its pin.
        server.state().mapDrivers.get(0).pos = "37.6400 55.7700";
        // The number of code-90 requests before the wait, so that exactly one more can be checked
        // afterwards.
        int asked = server.state().requests(90).size();
        // Moving the main looper's clock 7 s forward fires the screen's next request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(idleUntil(() -> pin.getPosition().getLatitude() == 55.77, 10000));
        assertEquals(37.64, pin.getPosition().getLongitude(), 1e-6);
        assertEquals(asked + 1, server.state().requests(90).size());
        // The pin is moved in place, so the count stays at three rather than growing.
        assertEquals(3, pins(map).size());
    }

    @Test
    public void lastKnownPointAnHourOldIsNotSentAsTheDriversPosition() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        Location old = new Location(LocationManager.NETWORK_PROVIDER);
        old.setLongitude(37.7000);
        old.setLatitude(55.8000);
        // 3 600 000 ms, one hour before now.
        old.setTime(System.currentTimeMillis() - 3600000);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, old);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        logIn("ivanov", "qwerty");
        // With GPS off the old network point is the only location on hand.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false); // and no GPS fix
        shadowOf(Looper.getMainLooper()).idle();
        poll();
        // Field 41 of the last code-9 request is "0 0", so the hour-old point was not sent as the
        // position.
        assertEquals("0 0", server.state().lastRequest(9).root.str(41));
    }
}
