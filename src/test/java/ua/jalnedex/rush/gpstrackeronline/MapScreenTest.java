/*
 * Checks the map screen after a full login as the demo account: polling of the three vehicles,
 * zooming and show-all, the vehicle list in the side drawer, the marker's info window and device
 * menu, the exit dialog and recreation. Input goes through real touch events and performClick.
 * Frames are drawn with drawFrame, because animations and overlays advance only while the view is
 * drawn.
 */
package ua.jalnedex.rush.gpstrackeronline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

public class MapScreenTest extends AppTestBase {

    @Test
    public void pollingAddsTheVehiclesThenUpdatesThemInPlace() throws Exception {
        MapActivity activity = openMap().get();
        assertTrue(MapActivity.map.getZoomLevel() > DNS.mapMinZoom); // zoomed to all vehicles
        assertEquals(View.VISIBLE, activity.intervalCount.getVisibility());
        Vehicle truck = vehicle("Truck 7");
        // Each state has its own marker colour: Truck 7 is moving, Van 3 parked, and Car 12 is the
        // offline one.
        assertEquals(R.drawable.car_green, iconOf(truck));
        assertEquals(R.drawable.car_blue, iconOf(vehicle("Van 3")));
        assertEquals(R.drawable.car_gray, iconOf(vehicle("Car 12")));
        assertEquals("2 h 40 min", vehicle("Van 3").getTimeString());
        // labelPaint is private, so reflection reads the alpha the marker label is drawn with.
        Field label = Vehicle.class.getDeclaredField("labelPaint");
        label.setAccessible(true);
        // 7/10 of 255 is 178.5, and the paint holds 178.
        assertEquals(178, ((Paint) label.get(truck)).getAlpha()); // opacity 7 of 10
        GeoPoint before = truck.getPosition();
        waitFor(() -> truck.getPosition().getLatitude() != before.getLatitude());
        assertNotEquals(before.getLongitude(), truck.getPosition().getLongitude(), 0);
        assertEquals(3, DNS.vehicles.size());
        // Updating in place: there are still three vehicles and the same Truck 7 object, so none
        // was added twice.
        assertSame(truck, vehicle("Truck 7"));
    }

    @Test
    public void aFirstPollWithoutVehiclesLeavesTheMapWhereItWas() {
        MainActivity main = startLogin();
        logIn(main, "demo", "demo-pass");
        // The login already went through; only the first poll from the map screen finds no server.
        System.setProperty("http.proxyPort", "1"); // nothing listens there
        try {
            MapActivity activity = Robolectric.buildActivity(MapActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            waitFor(() -> activity.zoomIn.getVisibility() == View.VISIBLE); // after the vehicles were shown
            // With no vehicles to fit, the zoom stays at the minimum it opened with.
            assertEquals(MapActivity.map.getMinZoomLevel(), MapActivity.map.getZoomLevel()); // as it opened
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
    }

    @Test
    public void aRequestSendsItsFieldsWholeAndARefusedOneGetsNoEarlierAnswer() {
        // Called directly on the test thread. The '+' and '@' in the login must be percent-encoded
        // in a form body, or the server would read another name.
        assertEquals("[]", DNS.postRequest.doInBackground(DNS.URL_DATA, "fleet+kyiv@example.com", "fleet-pass"));
        byte[] map = server.map;
        server.map = null; // the map host answers 404
        try {
            // The same postRequest instance just returned "[]", so an empty result shows that the
            // refused request keeps nothing from the previous call.
            assertEquals("", DNS.postRequest.doInBackground(DNS.URL_MAP, "demo", "demo-pass"));
        } finally {
            server.map = map;
        }
    }

    @Test
    public void zoomButtonsAndShowAll() {
        MapActivity activity = openMap().get();
        int zoom = MapActivity.map.getZoomLevel();
        activity.findViewById(R.id.zoomInButton).performClick();
        waitForZoom(zoom + 1);
        activity.findViewById(R.id.zoomOutButton).performClick();
        waitForZoom(zoom);
        activity.findViewById(R.id.zoomOutButton).performClick();
        waitForZoom(zoom - 1);
        // The centre is moved away first, so show-all has to bring the map back over the vehicles.
        MapActivity.map.getController().setCenter(new GeoPoint(48.0, 25.0));
        activity.findViewById(R.id.showAllMarkersButton).performClick();
        for (Vehicle v : DNS.vehicles) assertTrue(MapActivity.map.getBoundingBox().contains(v.getPosition()));
    }

    @Test
    public void theListShowsTheVehiclesATapChoosesALongTapOpensTheMenu() {
        MapActivity activity = openMap().get();
        activity.findViewById(R.id.panelButton).performClick();
        waitFor(() -> {
            // The drawer slides only while frames are drawn, so the decor view is drawn on each
            // poll.
            drawFrame(activity.getWindow().getDecorView());
            return MapActivity.panel.isDrawerOpen(Gravity.LEFT);
        });
        assertEquals(View.INVISIBLE, activity.getPanel.getVisibility());
        ListView list = activity.findViewById(R.id.vehicleList);
        // Rows are built straight from the adapter; row 0 is Truck 7, in DNS.vehicles order.
        View truckRow = list.getAdapter().getView(0, null, list);
        assertEquals("Truck 7", text(truckRow, R.id.vehName));
        assertEquals(activity.getString(R.string.vehicle_status_move), text(truckRow, R.id.vehStat));
        assertEquals("54 km/h", text(truckRow, R.id.vehStatInfo));
        // Row 2, Car 12, shows its time in days and hours rather than a speed.
        assertEquals("3 d 4 h", text(list.getAdapter().getView(2, null, list), R.id.vehStatInfo));
        // A tap on position 1 chooses that vehicle alone.
        list.performItemClick(truckRow, 1, 0);
        assertTrue(DNS.vehicles.get(1).isChosen());
        assertFalse(DNS.vehicles.get(0).isChosen());
        View chosenRow = list.getAdapter().getView(1, null, list).findViewById(R.id.vehListItem);
        assertEquals(Color.argb(75, 0, 255, 255), ((ColorDrawable) chosenRow.getBackground()).getColor());
        // The truck's row view is passed with position 2, and the menu title reads Car 12: the
        // position, not the view, picks the vehicle.
        list.getOnItemLongClickListener().onItemLongClick(list, truckRow, 2, 0);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        assertEquals("Car 12", shadowOf(menu).getTitle().toString());
    }

    @Test
    public void aTapOpensTheInfoWindowWithItsAddressAndWatchBox() throws Exception {
        openMap();
        Vehicle van = vehicle("Van 3");
        // A real tap at the marker's pixel chooses the vehicle and opens its info window inside
        // the map view.
        touch(van.getPosition(), false);
        assertTrue(van.isChosen());
        MapView map = MapActivity.map;
        assertEquals("Van 3", text(map, R.id.name_d));
        assertEquals(map.getContext().getString(R.string.vehicle_status_park), text(map, R.id.status_d));
        assertEquals("TK102", text(map, R.id.dev_d));
        assertEquals("7", text(map, R.id.sats_d));
        assertEquals(map.getContext().getString(R.string.getting_address), text(map, R.id.address_d));

        // renewAddress sends the lookup, and its answer replaces the placeholder.
        map.findViewById(R.id.renewAddress).performClick();
        waitFor(() -> "Kyiv,\n5\nDehtiarivska Street".equals(text(MapActivity.map, R.id.address_d)));
        // The window's rows sit two levels above the name view; no row or text may be cut off.
        assertShownWhole((View) MapActivity.map.findViewById(R.id.name_d).getParent().getParent());

        // Watching paints the marker yellow, and unwatching restores the parked blue.
        map.findViewById(R.id.watchBox).performClick();
        assertTrue(van.isWatched());
        assertEquals(R.drawable.car_yellow, iconOf(van));
        MapActivity.map.findViewById(R.id.watchBox).performClick();
        assertFalse(van.isWatched());
        assertEquals(R.drawable.car_blue, iconOf(van));

        MapActivity.map.findViewById(R.id.closeWindow).performClick();
        assertFalse(van.isInfoShow());
        assertNull(MapActivity.map.findViewById(R.id.name_d));

        touch(new GeoPoint(50.49, 30.46), false); // empty map
        assertFalse(van.isChosen());
    }

    @Test
    public void aLongPressOnAMarkerOpensTheDeviceMenu() {
        openMap();
        // touch holds the press for 700 ms, long enough for the map to take it as a long press.
        touch(vehicle("Van 3").getPosition(), true);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertEquals("Van 3", shadowOf(menu).getTitle().toString());
        menu.findViewById(R.id.cancelButton).performClick();
        assertFalse(menu.isShowing());
    }

    @Test
    public void backOnTheMapScreenAsksBeforeTheExit() {
        MapActivity activity = openMap().get();
        activity.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        ((ViewGroup) exit.findViewById(R.id.noButton).getParent()).getChildAt(1).performClick(); // Yes
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void aRecreatedMapScreenKeepsItsViewWindowsAndPolling() {
        ActivityController<MapActivity> controller = openMap();
        Vehicle van = vehicle("Van 3");
        touch(van.getPosition(), false);
        MapActivity.map.getController().setZoom(14);
        GeoPoint centre = (GeoPoint) MapActivity.map.getMapCenter();
        controller.recreate();
        MapActivity recreated = controller.get();
        // The rebuilt screen brings back the info window, the zoom and the centre, to within 1e-4
        // degrees.
        waitFor(() -> MapActivity.map.findViewById(R.id.name_d) != null);
        assertEquals("Van 3", text(MapActivity.map, R.id.name_d));
        assertEquals(14, MapActivity.map.getZoomLevel());
        assertEquals(centre.getLatitude(), MapActivity.map.getMapCenter().getLatitude(), 1e-4);
        // Clearing the countdown text and then waiting for new text shows that polling still runs
        // after recreation.
        recreated.intervalCount.setText("");
        waitFor(() -> recreated.intervalCount.getText().length() > 0);
        assertEquals(3, DNS.vehicles.size());
    }
}
