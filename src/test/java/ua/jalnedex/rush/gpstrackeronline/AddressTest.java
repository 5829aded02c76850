/*
 * Runs the address lookup on the test thread by calling doInBackground directly with a marker near
 * central Kyiv: first through the working proxy, then with the proxy port pointed where nothing
 * listens.
 */
package ua.jalnedex.rush.gpstrackeronline;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.util.GeoPoint;

public class AddressTest extends AppTestBase {

    @Test
    public void theAddressReadsCityNumberStreetOrIsEmptyOnFailure() {
        MapActivity activity = openMap().get();
        Marker near = new Marker(MapActivity.map);
        near.setPosition(new GeoPoint(50.4499, 30.5230));
        assertEquals("Kyiv,\n22\nKhreshchatyk Street", new AddressRequest().doInBackground(near));
        System.setProperty("http.proxyPort", "1"); // nothing listens there
        try {
            assertEquals("", new AddressRequest().doInBackground(near));
        } finally {
            // Put back so the later tests reach the shared server again.
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
    }
}
