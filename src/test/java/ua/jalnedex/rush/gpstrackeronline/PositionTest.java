/*
 * Robolectric tests of the user's own position. GPS fixes are fed through the shadow
 * LocationManager, and the tests wait for the app to create the DNS.mySelf marker. They then check
 * the icon chosen by speed, the DNS.inMe marker, the accuracy circle, the show-me button and the
 * texts of the marker's info window. A fix must be handled before DNS.mySelf exists, which is why
 * each check waits on it first.
 */
package ua.jalnedex.rush.gpstrackeronline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import org.junit.Test;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.util.GeoPoint;

public class PositionTest extends AppTestBase {

    /**
     * Speed is in metres per second and the app shows km/h, so 2 m/s is 7.2 km/h. The time is the
     * current clock and the bearing is fixed at 90.
     */
    static Location location(double lat, double lon, float speedMetresPerSecond, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(speedMetresPerSecond);
        location.setAccuracy(accuracy);
        location.setBearing(90);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void theOwnPositionShowsItsMarkersAndItsWindow() throws Exception {
        MapActivity activity = openMap().get();
        LocationManager locations = activity.getSystemService(LocationManager.class);
        shadowOf(locations).simulateLocation(location(50.47, 30.47, 2, 20)); // 7.2 km/h: walking
        waitFor(() -> DNS.mySelf != null);
        assertEquals(R.drawable.man, iconOf(DNS.mySelf));
        assertEquals(R.drawable.me, iconOf(DNS.inMe));
        // The accuracy circle is an overlay of its own on the map.
        assertTrue(MapActivity.map.getOverlays().contains(DNS.circle));
        assertEquals(View.VISIBLE, activity.showMe.getVisibility());

        // Drawing the whole window lets the map's animated scroll run until its centre latitude is
        // within 1e-3 of the fix.
        activity.showMe.performClick();
        waitFor(() -> {
            drawFrame(activity.getWindow().getDecorView()); // the map scrolls as it is drawn
            return Math.abs(MapActivity.map.getMapCenter().getLatitude() - 50.47) < 1e-3;
        });

        waitFor(() -> DNS.mySelf.getAddress() != null); // asked for at the next poll
        touch(DNS.mySelf.getPosition(), false);
        assertTrue(DNS.mySelf.isInfoShow());
        assertEquals(activity.getString(R.string.prov_gps), text(MapActivity.map, R.id.provider_d));
        assertEquals("20 m", text(MapActivity.map, R.id.accuracy_d));
        // Seven decimals are expected. A comma is replaced so the check also holds under locales
        // that write a decimal comma.
        assertEquals("50.4700000", text(MapActivity.map, R.id.latitude_d).replace(',', '.'));
        // 2 m/s times 3.6 is 7.2 km/h, and the window shows it as a whole number.
        assertEquals("7 km/h", text(MapActivity.map, R.id.speed_d));
        assertEquals("Kyiv,\n5\nDehtiarivska Street", text(MapActivity.map, R.id.address_d));
        // The info window's layout, two parents above the provider field, must lie wholly inside
        // the visible area.
        assertShownWhole((View) MapActivity.map.findViewById(R.id.provider_d).getParent().getParent());
        // Ticking the box in the open window marks the marker's owner as watched.
        MapActivity.map.findViewById(R.id.watchBox).performClick();
        assertTrue(DNS.mySelf.isWatched());
    }

    @Test
    public void theIconFollowsTheSpeedAndAPoorFixIsIgnored() throws Exception {
        MapActivity activity = openMap().get();
        LocationManager locations = activity.getSystemService(LocationManager.class);
        // A fix with 300 m accuracy is dropped. Idling the main looper lets any handling finish
        // before the check that no marker was made.
        shadowOf(locations).simulateLocation(location(50.47, 30.47, 0, 300)); // too coarse
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, DNS.mySelf);
        // 0.2 m/s is 0.72 km/h, which gets the standing icon.
        shadowOf(locations).simulateLocation(location(50.47, 30.47, 0.2f, 10)); // standing, the fix drifts
        waitFor(() -> DNS.mySelf != null);
        assertEquals(R.drawable.star, iconOf(DNS.mySelf));
        // 20 m/s is 72 km/h, which gets the car icon.
        shadowOf(locations).simulateLocation(location(50.48, 30.48, 20, 10)); // 72 km/h
        // Exact equality is safe here because the marker is given the same double that was set on
        // the fix.
        waitFor(() -> DNS.mySelf.getPosition().getLatitude() == 50.48);
        assertEquals(R.drawable.car, iconOf(DNS.mySelf));
        assertEquals(new GeoPoint(50.48, 30.48), ((Marker) DNS.inMe).getPosition());
    }
}
