package ua.jalnedex.rush.gpstrackeronline;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandInServer;

/** Runs the app against the stand-in servers of stubs/, reached through http.proxyHost/Port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static StandInServer server;

    @Before
    public void setUpApp() throws Exception {
        if (server == null) {
            server = new StandInServer(Integer.getInteger("http.proxyPort"));
            server.markPaid("demo");
            server.markPaid("empty");
        }
        // The app and osmdroid fix their folders when their classes load: the first test's
        // storage serves them all, mounted as on a device.
        File storage = new File(DNS.path).getParentFile();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        delete(new File(DNS.path));
        delete(new File(storage, "osmdroid"));
        new File(DNS.path).mkdirs();
        new AuthAttributes().destroy();
        // Each task on a thread of its own: GetData never ends its loop.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        DNS.vehicles = new ArrayList<>();
        DNS.mySelf = null;
        DNS.poiMarkers = null;
        DNS.chosenPresents = false;
        DNS.lastSpinSel = 0;
        DNS.isMapDownloading = false;
        MapActivity.isFirstInstance = true;
        MapActivity.isFirstMyAddress = true;
        MapActivity.point = null;
        MapActivity.oldPoint = null;
    }

    @After
    public void stopPolling() throws Exception {
        Field field = DNS.class.getDeclaredField("getData");
        field.setAccessible(true);
        GetData getData = (GetData) field.get(null);
        if (getData != null) {
            getData.isRunning = false;
            getData.get(10, TimeUnit.SECONDS); // its loop ends after the countdown
        }
        field.set(null, null);
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    /**
     * Runs the main looper until the condition holds, while the app's threads work, then once
     * more: what a thread posted before the condition came true is shown too.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The resource a marker's icon was made from. */
    static int iconOf(Marker marker) throws Exception {
        Field icon = Marker.class.getDeclaredField("mIcon");
        icon.setAccessible(true);
        return shadowOf((Drawable) icon.get(marker)).getCreatedFromResId();
    }

    static Vehicle vehicle(String name) {
        for (Vehicle v : DNS.vehicles) if (v.getName().equals(name)) return v;
        throw new AssertionError(name);
    }

    /** Draws a frame of the view, as the screen does: animations and the map's overlays run in it. */
    static void drawFrame(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Touches the map at a place: a tap, or a press held for a long press. */
    static void touch(GeoPoint place, boolean longPress) {
        MapView map = MapActivity.map;
        drawFrame(map);
        Point p = map.getProjection().toPixels(place, null);
        long down = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        if (longPress) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** The zoom animation runs as the map is drawn. */
    static void waitForZoom(int zoom) {
        waitFor(() -> {
            drawFrame(MapActivity.map);
            return MapActivity.map.getZoomLevel() == zoom && !MapActivity.map.isAnimating();
        });
    }

    /** Fails where a view of an open window sticks out of its row, or a text gets less than its widest line. */
    static void assertShownWhole(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            for (String line : text.getText().toString().split("\n")) {
                double wanted = Math.ceil(Layout.getDesiredWidth(line, text.getPaint()));
                assertTrue(line, text.getWidth() >= wanted + text.getTotalPaddingLeft() + text.getTotalPaddingRight());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                assertTrue(group.getChildAt(i).getRight() <= group.getWidth() - group.getPaddingRight());
                assertShownWhole(group.getChildAt(i));
            }
        }
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static MainActivity startLogin() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Types the login, presses the button and waits for the answer. */
    static void logIn(MainActivity main, String login, String password) {
        MainActivity.username.setText(login);
        MainActivity.password.setText(password);
        main.findViewById(R.id.loginButton).performClick();
        waitFor(() -> main.findViewById(R.id.loginButton).isEnabled() || main.isFinishing());
    }

    /** Logs in as the paid demo account and opens the map screen the way the app does. */
    static ActivityController<MapActivity> openMap() {
        MainActivity main = startLogin();
        logIn(main, "demo", "demo-pass");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(main.error.getText().toString(), next);
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, next).setup();
        MapActivity map = controller.get();
        waitFor(() -> DNS.vehicles.size() == 3 && map.zoomIn.getVisibility() == View.VISIBLE);
        return controller;
    }
}
