/*
 * Runs the tracking map screen: a map view with vehicle markers, points of interest and the
 * phone's own position, a side drawer listing vehicles, and dialogs for exit, map download,
 * mileage queries and remote commands. Shared state lives in static fields of DNS and of this
 * class, so the static helpers at the top can be called from any thread and post their view work
 * to the main looper. The spinner picks a tile source, and createMap rebuilds the tile layer for
 * it, both on selection and on every onResume. Location fixes flow through locationListener, which
 * creates or moves the own-position overlays and calls setLocationSettings to re-register at a
 * rate matched to speed. Mileage and command requests run on worker threads and report back
 * through runOnUiThread.
 */
package ua.jalnedex.rush.gpstrackeronline;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.bonuspack.overlays.InfoWindow;
import org.osmdroid.bonuspack.overlays.MapEventsOverlay;
import org.osmdroid.bonuspack.overlays.MapEventsReceiver;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.bonuspack.overlays.Polygon;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * Implements IRegisterReceiver so the activity itself can be passed to MapTileProviderBasic in the
 * offline case of createMap; the registerReceiver and unregisterReceiver methods every Activity
 * already has satisfy that interface.
 */
public class MapActivity extends Activity implements IRegisterReceiver {
    /**
     * Created in onCreate and added to the map's overlays; it passes taps on empty map area to
     * mReceive.
     */
    MapEventsOverlay overlayEventos;
    static final int GET_LOCATION_PERMISSION = 1;
    private static final String LOG_TAG = "MapActivity";
    /**
     * Set to false when the activity is rebuilt from saved state; being static, it keeps its value
     * across recreation within one process.
     */
    static boolean						isFirstInstance =  true;
    /**
     * Cleared in onResume after the first address lookup for the own-position marker, so later
     * resumes renew the address only when its info window is open.
     */
    static boolean						isFirstMyAddress = true;
    /**
     * Bundle keys that onSaveInstanceState writes and onRestoreInstanceState reads to carry the
     * zoom level and map centre across recreation.
     */
    static final String STATE_ZOOM = "mapZoomLevel";
    static final String STATE_LON = "mapCenterLongitude";
    static final String STATE_LAT = "mapCenterLatitude";
    /**
     * Shared info windows: infoWindow is attached to every vehicle marker and myInfoWindow to the
     * own-position marker, by updateMapActivity and by the location listener.
     */
    static InfoWindow 					infoWindow;
    static InfoWindow 					myInfoWindow;
    /**
     * Static so the static helpers below can reach it from any thread; each onCreate reassigns it,
     * so those helpers act on the most recently created view and need onCreate to have run first.
     */
    static MapView 						map;
    /**
     * Current tile source, provider and overlay, all built together by createMap; the provider is
     * detached before it is replaced and again in onPause and onDestroy.
     */
    ITileSource 						tileSource;
    MapTileProviderBasic 				tileProvider;
    TilesOverlay 						tilesOverlay;
    /**
     * Taken from AppContextProvider when the class loads and used for every toast in place of the
     * activity.
     */
    private static Context 				context =  AppContextProvider.getContext();
    /**
     * waitForResult is hidden in both branches of onCreate; progressBar and loading are hidden
     * only when the activity is rebuilt from saved state.
     */
    ProgressBar 						progressBar;
    ProgressBar 						waitForResult;
    ImageButton 						renewAddress;
    /**
     * Blinking fade from opaque to transparent over 500 ms, reversed and repeated without end; it
     * runs on showMe while the position fix is coarse.
     */
    Animation							mAnimation;
    TextView 							devTitle;
    TextView 							loading;
    ImageButton 						zoomIn;
    ImageButton 						zoomOut;
    ImageButton 						showAll;
    ImageButton 						showMe;
    ImageButton 						getPanel;
    TextView							intervalCount;
    /**
     * Tile source selector; the committed position is mirrored in DNS.lastSpinSel, which createMap
     * reads to choose the layer.
     */
    static Spinner 						spinner;
//----------------------------------------------------------
    static ListView 					vehicleList;
    /**
     * Drawer that holds vehicleList; onCreate locks it closed, so it opens only through
     * onPanelButtonClick and not by swiping.
     */
    static DrawerLayout 				panel;
    /**
     * Lets the first drawer opening refresh the adapter once.
     */
    boolean 							isFirstPanel = true;
    static VehicleListAdapter			vehicleListAdapter;
// ---------------------------------------------------------
    SimpleDateFormat					dateFormat;
    /**
     * dateFormat labels the mileage date buttons for reading; sendDateFormat builds the yyyy-MM-dd
     * HH:mm:ss strings sent to the server.
     */
    SimpleDateFormat					sendDateFormat;
    Locale								locale;
    /**
     * Mileage query range, kept between dialog openings; onCreate sets it to run from the same
     * time yesterday until now.
     */
    Calendar							fromDate;
    Calendar							toDate;

    /**
     * Last accepted fix, replayed into setLocationSettings on resume so the update rate is
     * restored without waiting for a new fix.
     */
    private Location 					selfLocation;
    /**
     * Asks for fine accuracy without altitude or bearing; getBestProvider in setLocationSettings
     * chooses the provider against it.
     */
    private Criteria 					criteria;
    private LocationManager 			locationManager;
    /**
     * isFirstLocationStart makes onResume register raw GPS and network updates only once per
     * instance; isFirstLocationGet makes the listener drop those registrations after the first
     * accepted fix.
     */
    boolean 							isFirstLocationStart = true;
    boolean 							isFirstLocationGet = true;

    /**
     * point holds the newest accepted fix and oldPoint the one before it; onResume compares the
     * two by reference, not by coordinates.
     */
    static GeoPoint						point;
    static GeoPoint						oldPoint;
//----------------------------------------------------------
    NotificationCompat.Builder 			mBuilder;
    /**
     * The builder describes an ongoing notification with the app name and the map download text.
     */
    NotificationManager 				mNotifyManager;

    /**
     * Four host URLs per online source, each ending in DNS.scale; the array is passed to
     * MapTileSource in createMap, and the scale is read once, when this instance is built.
     */
    private final String[] 				googleMapsUrls = {
            "http://mt0.google.com/vt/v=w2.97&scale=" + DNS.scale,
            "http://mt1.google.com/vt/v=w2.97&scale=" + DNS.scale,
            "http://mt2.google.com/vt/v=w2.97&scale=" + DNS.scale,
            "http://mt3.google.com/vt/v=w2.97&scale=" + DNS.scale,
    };
    private final String[] 				yandexMapsUrls = {
            "http://vec04.maps.yandex.net/tiles?l=map&v=4.24.2&lang=ru-RU&scale=" + DNS.scale,
            "http://vec03.maps.yandex.net/tiles?l=map&v=4.24.2&lang=ru-RU&scale=" + DNS.scale,
            "http://vec02.maps.yandex.net/tiles?l=map&v=4.24.2&lang=ru-RU&scale=" + DNS.scale,
            "http://vec01.maps.yandex.net/tiles?l=map&v=4.24.2&lang=ru-RU&scale=" + DNS.scale,
    };
//==========================================================
    public static void refreshVehicleListData() {
        // Posts to the main looper so worker threads can call it; the adapter must already exist,
        // which onCreate ensures.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                vehicleListAdapter.notifyDataSetChanged();
            }
        });
    }
//----------------------------------------------------------
    public static void invalidate() {
        // Redraws the map and refreshes the drawer list on the main thread; mReceive calls it
        // after clearing selections.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                map.invalidate();
                vehicleListAdapter.notifyDataSetChanged();
            }
        });
    }
//----------------------------------------------------------
    public static void reopenInfoWindow(final Marker marker) {
        // Closing and then showing again makes the window rebuild its content from the marker's
        // current data, for example after a move or an address change.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                marker.closeInfoWindow();
                marker.showInfoWindow();
            }
        });
    }
//----------------------------------------------------------
    public static void showAllVehicles() {
        // Fits the map to the box around every vehicle position and returns without moving when
        // the list is null or empty. It runs on the caller's thread, so callers off the main
        // thread use goToVehicles. Example: vehicles at 50.0,30.0 and 50.5,31.0 give north
        // 50500000, south 50000000, east 31000000 and west 30000000 in E6 units.
        if (DNS.vehicles == null || DNS.vehicles.isEmpty()) return;
        // Each bound starts at the opposite extreme so the first vehicle sets all four; with a
        // single vehicle the box has zero size.
        int minLat = Integer.MAX_VALUE;
        int maxLat = Integer.MIN_VALUE;
        int minLong = Integer.MAX_VALUE;
        int maxLong = Integer.MIN_VALUE;

        for (Vehicle v : DNS.vehicles) {
            GeoPoint point = v.getPosition();
            if (point.getLatitudeE6() < minLat) {
                minLat = point.getLatitudeE6();
            }
            if (point.getLatitudeE6() > maxLat) {
                maxLat = point.getLatitudeE6();
            }
            if (point.getLongitudeE6() < minLong) {
                minLong = point.getLongitudeE6();
            }
            if (point.getLongitudeE6() > maxLong) {
                maxLong = point.getLongitudeE6();
            }
        }
        // BoundingBoxE6 takes north, east, south and west in that order.
        map.zoomToBoundingBox(new BoundingBoxE6(maxLat, maxLong, minLat, minLong));
    }
//----------------------------------------------------------
    public static void goToVehicles() {
        // Main-thread wrapper around showAllVehicles for callers on other threads.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                MapActivity.showAllVehicles();
            }
        });
    }
//----------------------------------------------------------
    public void updateMapActivity() {
        // Re-attaches the new shared info windows to the markers kept in DNS after the activity is
        // rebuilt, and reopens any window that was open so it binds to the new map view.
        Log.i(LOG_TAG, "UPDATING MapActivity.");

        if (DNS.vehicles != null) {
            for (Vehicle v : DNS.vehicles) {
                v.setInfoWindow(infoWindow);
                if (v.isInfoShow())
                    reopenInfoWindow(v);
            }
        }

        if (DNS.mySelf != null) {
            DNS.mySelf.setInfoWindow(myInfoWindow);
            if (DNS.mySelf.isInfoShow())
                reopenInfoWindow(DNS.mySelf);
        }

    }
//----------------------------------------------------------
    public void createMap() {

        // Rebuilds the base tile layer for DNS.lastSpinSel. Both the map's current provider and
        // the last one built here are detached, and the cache is cleared, before the new layer is
        // made.
        map.getTileProvider().clearTileCache();

        map.getTileProvider().detach();
        if (tileProvider != null) {
            tileProvider.detach();
        }

        tileSource = null;
        tilesOverlay = null;
        tileProvider = null;

        // Positions 0 to 2 each build source, provider and overlay, connect the provider's
        // completion handler to the map so finished tiles trigger a redraw, and install the
        // overlay as the map's tile layer.
        switch (DNS.lastSpinSel) {
            case 0:
                // Offline case: the source gets no URL list, and the provider is given this
                // activity both as receiver registrar and as context.
                tileSource = new MapTileSource("Offline", null, DNS.mapMinZoom, DNS.mapMaxZoom, DNS.tileSize, ".png", null);
                tileProvider = new MapTileProviderBasic(this, null, tileSource, this);
                tilesOverlay = new TilesOverlay(tileProvider, this);

                tileProvider.setTileRequestCompleteHandler(map.getTileRequestCompleteHandler());
                map.getOverlayManager().setTilesOverlay(tilesOverlay);
                break;

            case 1:
                // Both online cases use the same MapTileSource with a URL array; the third case
                // draws through YandexTilesOverlay instead of the plain TilesOverlay.
                tileSource = new MapTileSource("Google", null, DNS.mapMinZoom, DNS.mapMaxZoom, DNS.tileSize, ".png", googleMapsUrls);
                tileProvider = new MapTileProviderBasic(this);
                tileProvider.setTileSource(tileSource);
                tilesOverlay = new TilesOverlay(tileProvider, this);

                tileProvider.setTileRequestCompleteHandler(map.getTileRequestCompleteHandler());
                map.getOverlayManager().setTilesOverlay(tilesOverlay);
                break;

            case 2:
                tileSource = new MapTileSource("Yandex", null, DNS.mapMinZoom, DNS.mapMaxZoom, DNS.tileSize, ".png", yandexMapsUrls);
                tileProvider = new MapTileProviderBasic(this);
                tileProvider.setTileSource(tileSource);
                tilesOverlay = new YandexTilesOverlay(tileProvider, this);

                tileProvider.setTileRequestCompleteHandler(map.getTileRequestCompleteHandler());
                map.getOverlayManager().setTilesOverlay(tilesOverlay);
                break;

            case 3:
                break;

            case 4:
                break;
        }
    }
//==========================================================
    //                    ON CREATE MAP ACTIVITY
//----------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the screen and wires every view. A fresh start loads points of interest and
        // starts the data fetch; a rebuild reuses the data in DNS and rebinds the kept markers to
        // the new map view.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        // Full screen, with the display kept on while the map is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Permits every operation on this thread under StrictMode, so blocking work such as
        // network access on the main thread is not reported as a violation.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        locale = getResources().getConfiguration().locale;
        dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm", locale);
        sendDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
        fromDate = Calendar.getInstance();
        toDate = Calendar.getInstance();
        // Moves fromDate back one day; Calendar is lenient by default, so on the 1st of a month
        // day 0 rolls over to the last day of the month before.
        fromDate.set(Calendar.DATE, toDate.get(Calendar.DATE) - 1);

        criteria= new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setSpeedAccuracy(Criteria.ACCURACY_FINE);
        criteria.setHorizontalAccuracy(Criteria.ACCURACY_FINE);
        criteria.setVerticalAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);

        DNS.setMapContext(this);

        map = findViewById(R.id.map);
        // Starts on the offline source with the data connection off; createMap in onResume then
        // installs the layer for the chosen spinner position.
        map.setTileSource(new MapTileSource("Offline", null, DNS.mapMinZoom, DNS.mapMaxZoom, DNS.tileSize, ".png", null));
        map.setUseDataConnection(false); //to allow use offline map

        if(overlayEventos == null) {
            overlayEventos = new MapEventsOverlay(this, mReceive);
        }
        map.getOverlays().add(overlayEventos);

        map.setMultiTouchControls(true);
        map.setMinZoomLevel(DNS.mapMinZoom);
        map.setMaxZoomLevel(DNS.mapMaxZoom);

        // New info windows are built for each map view because they are tied to it;
        // updateMapActivity then attaches them to the kept markers.
        infoWindow = new VehicleInfoWindow(R.layout.info_window, map);
        myInfoWindow = new MyInfoWindow(R.layout.my_window, map);

        spinner = findViewById(R.id.onMapSpinner);
        spinner.setOnItemSelectedListener(new spinnerItemSelectListener());
        // Restores the last chosen source; the selection callback that follows may run createMap
        // or open the download dialog.
        spinner.setSelection(DNS.lastSpinSel);

        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentTitle(getText(R.string.app_name))
                .setContentText(getText(R.string.map_dl))
                .setSmallIcon(R.drawable.map)
                .setOngoing(true);

        progressBar = findViewById(R.id.mapLoading);
        waitForResult = findViewById(R.id.waitRes);
        renewAddress = findViewById(R.id.renewAddress);
        mAnimation = new AlphaAnimation(1f, 0f);
        mAnimation.setDuration(500);
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setRepeatCount(Animation.INFINITE);
        mAnimation.setRepeatMode(Animation.REVERSE);

        devTitle = findViewById(R.id.devTitle);
        loading = findViewById(R.id.loading);
        zoomIn = findViewById(R.id.zoomInButton);
        zoomOut = findViewById(R.id.zoomOutButton);
        showAll = findViewById(R.id.showAllMarkersButton);
        showMe = findViewById(R.id.showMe);
        getPanel = findViewById(R.id.panelButton);
        intervalCount = findViewById(R.id.intervalView);
        panel = findViewById(R.id.activity_map);
        // Locked closed, with a transparent scrim so the map stays fully visible behind the open
        // drawer.
        panel.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        panel.setScrimColor(getResources().getColor(android.R.color.transparent, null));

        vehicleList = findViewById(R.id.vehicleList);
        // The adapter wraps DNS.vehicles itself, so changes to that list appear after
        // notifyDataSetChanged.
        vehicleListAdapter = new VehicleListAdapter(this, DNS.vehicles);
        vehicleList.setAdapter(vehicleListAdapter);
        vehicleList.setOnItemClickListener(new DrawerItemClickListener());
        vehicleList.setOnItemLongClickListener(new DrawerItemLongClickListener());

        // Fresh start: hide the map controls, which stay hidden in this method, and start fetching
        // through DNS.getData.
        if (savedInstanceState == null) {
            DNS.setPOI(this);
            zoomIn.setVisibility(View.INVISIBLE);
            zoomOut.setVisibility(View.INVISIBLE);
            showAll.setVisibility(View.INVISIBLE);
            showMe.setVisibility(View.INVISIBLE);
            getPanel.setVisibility(View.INVISIBLE);
            intervalCount.setVisibility(View.INVISIBLE);
            waitForResult.setVisibility(View.INVISIBLE);

            DNS.getData(this);
        } else {
            isFirstInstance = false;

            // showMe stays hidden until a fix has created DNS.mySelf.
            if (DNS.mySelf == null) showMe.setVisibility(View.INVISIBLE);

            waitForResult.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            loading.setVisibility(View.INVISIBLE);
            updateMapActivity();
            DNS.setGetDataContext(this);
        }

        // Removing before adding keeps a layer that survived from an earlier map view from being
        // listed twice and places it above the event overlay.
        if (DNS.poiMarkers != null) {
            map.getOverlays().remove(DNS.poiMarkers);
            map.getOverlays().add(DNS.poiMarkers);
        }

        // The same re-add for the own-position layers; osmdroid draws overlays in list order, so
        // the accuracy circle lies under the direction marker and the star marker is drawn on top.
        if (DNS.mySelf != null) {
            map.getOverlays().remove(DNS.mySelf);
            map.getOverlays().remove(DNS.inMe);
            map.getOverlays().remove(DNS.circle);
            map.getOverlays().add(DNS.circle);
            map.getOverlays().add(DNS.inMe);
            map.getOverlays().add(DNS.mySelf);
        }

        // Only the manager is fetched here; updates are requested in onResume.
        locationManager = ((LocationManager) getSystemService(Context.LOCATION_SERVICE));
    } // end onCreate
//==========================================================
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Saves only the view state; onRestoreInstanceState reads it back.
        outState.putInt(STATE_ZOOM, map.getZoomLevel());
        outState.putDouble(STATE_LON, map.getMapCenter().getLongitude());
        outState.putDouble(STATE_LAT, map.getMapCenter().getLatitude());
        super.onSaveInstanceState(outState);
    }
//----------------------------------------------------------
    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        // Called after onCreate, so the saved zoom and centre replace any position set there.
        map.getController().setZoom(savedInstanceState.getInt(STATE_ZOOM));
        map.getController().setCenter(new GeoPoint(savedInstanceState.getDouble(STATE_LAT), savedInstanceState.getDouble(STATE_LON)));
        super.onRestoreInstanceState(savedInstanceState);
    }
// =========================================================
    public void onExitDialog() {
        // Confirmation dialog shared by the exit button and the back key; touching outside does
        // not close it, and the no button only dismisses it.
        final Dialog dialog = new Dialog(MapActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        dialog.setTitle(R.string.exit_title);
        dialog.setContentView(getLayoutInflater().inflate(R.layout.exit_popup, null));
        dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.exit);
        dialog.setCanceledOnTouchOutside(false);

        Button noButton = dialog.findViewById(R.id.noButton);
        noButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
// =========================================================
    public void onExitButtonClick(View view) {
        onExitDialog();
    }
// =========================================================
    @Override
    public void onBackPressed(){
        // Back opens the exit confirmation instead of finishing the activity.
        onExitDialog();
    }
// =========================================================
    public void onZoomInButtonClick(View view) {
        map.getController().zoomIn();
    }
// =========================================================
    public void onZoomOutButtonClick(View view) {
        map.getController().zoomOut();
    }
// =========================================================
    public void onShowAllMarkersButtonClick(View view) throws JSONException {
        Log.i(LOG_TAG, "Showing all vehicles marker by pressing button.");
        showAllVehicles();
    }
// =========================================================
    public void onShowMeButtonClick(View view) throws JSONException {
        // Does nothing until a fix has created the own-position marker.
        if (DNS.mySelf != null) {
            Log.i(LOG_TAG, "Showing your positon.");
            map.getController().animateTo(DNS.mySelf.getPosition());
        }
    }
// =========================================================
    public void onPanelButtonClick(View view) {
        // Hides the panel button while the drawer is open and shows it again when the drawer
        // closes. The first opening refreshes the adapter so rows show data that arrived before
        // the list was visible.
        if (panel.isDrawerOpen(Gravity.LEFT)) {
            panel.closeDrawer(Gravity.LEFT);
            getPanel.setVisibility(View.VISIBLE);
        }
        else {
            if (isFirstPanel) {
                isFirstPanel = false;
                vehicleListAdapter.notifyDataSetChanged();
            }
            panel.openDrawer(Gravity.LEFT);
            getPanel.setVisibility(View.INVISIBLE);
        }
    }
// =========================================================
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        /**
         * Maps a row position straight into DNS.vehicles, so the adapter's row order must match
         * that list.
         */
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            onVehicleClick(DNS.vehicles.get(position));
        }
    }
// =========================================================
    private class DrawerItemLongClickListener implements ListView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
            return onVehicleLongClick(DNS.vehicles.get(position));
        }
    }
// =========================================================
    public void onVehicleClick(Vehicle vehicle) {
        // Centres the map on the vehicle and makes it the only chosen one, so the list highlights
        // a single row.
        Log.i(LOG_TAG, "Click on " + vehicle.getName());
        map.getController().animateTo(vehicle.getPosition());

        for (Vehicle vehicle1 : DNS.vehicles) {
            vehicle1.setChosen(false);
        }
        vehicle.setChosen(true);
        vehicleListAdapter.notifyDataSetChanged();
    }
// =========================================================
    public boolean onVehicleLongClick(Vehicle vehicle) {
        // Returns true to consume the long press, so no click is delivered after it.
        Log.i(LOG_TAG, "Long Click on " + vehicle.getName());
        deviceMenu(vehicle);
        return true;
    }
// =========================================================
    public void onYesButtonClick(View view) {
        // Stops any map download, clears notifications, deletes the partial file named by
        // mapFilePath plus dl, then ends the whole process rather than finishing the activity.
        DNS.stopMapDownload();
        mNotifyManager.cancelAll();
        new File(DNS.mapFilePath + "dl").delete();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
// =========================================================
    public void deviceMenu(final Vehicle vehicle) {
        // Entry dialog for one vehicle: mileage and command each open their dialog and close this
        // one, and the cancel buttons in those dialogs come back here.
        final Dialog dialog = new Dialog(MapActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        dialog.setTitle(vehicle.getName());
        dialog.setContentView(getLayoutInflater().inflate(R.layout.device_menu, null));
        dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.gears);
        dialog.setCanceledOnTouchOutside(false);

        Button mileageButton = dialog.findViewById(R.id.mileageButton);
        mileageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mileageInterface(vehicle, null, null);
                dialog.dismiss();
            }
        });

        Button commandButton = dialog.findViewById(R.id.commandButton);
        commandButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                commandInterface(vehicle);
                dialog.dismiss();
            }
        });

        Button cancelButton = dialog.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
// =========================================================
    public void mileageInterface(final Vehicle vehicle, Calendar from, Calendar to) {
        // Shows the mileage query dialog for the range in fromDate and toDate. One non-null
        // argument replaces that end of the range; two nulls keep the current range, and two
        // non-null arguments change nothing. Example: the start date picker passes its result as
        // from, so fromDate takes it and toDate stays.
        final Dialog dialog = new Dialog(MapActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        dialog.setTitle(vehicle.getName());
        dialog.setContentView(getLayoutInflater().inflate(R.layout.mileage_intefrace, null));
        dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.gears);
        dialog.setCanceledOnTouchOutside(false);

        if ((from != null) && (to == null))
            fromDate = from;
        else if ((from == null) && (to != null))
            toDate = to;

        Button fromDateButton = dialog.findViewById(R.id.fromDateButton);
        // Each date button opens datePicker with that end's current fields; type 0 marks the start
        // and 1 the end.
        fromDateButton.setText(dateFormat.format(fromDate.getTime()));

        fromDateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int day = fromDate.get(Calendar.DATE);
                int month = fromDate.get(Calendar.MONTH);
                int year = fromDate.get(Calendar.YEAR);
                int hour = fromDate.get(Calendar.HOUR_OF_DAY);
                int min = fromDate.get(Calendar.MINUTE);
                datePicker(vehicle, day, month, year, hour, min, 0);
                dialog.dismiss();
            }
        });

        Button toDateButton = dialog.findViewById(R.id.toDateButton);
        toDateButton.setText(dateFormat.format(toDate.getTime()));

        toDateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int day = toDate.get(Calendar.DATE);
                int month = toDate.get(Calendar.MONTH);
                int year = toDate.get(Calendar.YEAR);
                int hour = toDate.get(Calendar.HOUR_OF_DAY);
                int min = toDate.get(Calendar.MINUTE);
                datePicker(vehicle, day, month, year, hour, min, 1);
                dialog.dismiss();
            }
        });

        Button cancelButton = dialog.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                deviceMenu(vehicle);
                dialog.dismiss();
            }
        });

        Button sendReqButton = dialog.findViewById(R.id.sendReqButton);
        sendReqButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Starts a StatusRequest thread with params in the order name, URL, login,
                // password, serial, start, end; run reads them back by these indices.
                new StatusRequest(MapActivity.this, vehicle.getName(), "http://tracker.example/?loc=get_mobile_stat",
                        DNS.username, DNS.password, vehicle.getSn(),
                        sendDateFormat.format(fromDate.getTime()), sendDateFormat.format(toDate.getTime())).start();
                dialog.dismiss();
            }
        });
        dialog.show();
    }
// =========================================================
    public void datePicker(final Vehicle vehicle, final int day, final int month, final int year, final int hour, final int minute,
                           final int type) {
        // Edits one end of the mileage range: type 0 returns the picked moment as from, any other
        // value as to. Cancel reopens the mileage dialog with the range unchanged.
        final Dialog dialog = new Dialog(MapActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        dialog.setTitle(vehicle.getName());
        dialog.setContentView(getLayoutInflater().inflate(R.layout.date_picker, null));
        dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.gears);
        dialog.setCanceledOnTouchOutside(false);

        final DatePicker datePicker = dialog.findViewById(R.id.datePicker);
        datePicker.setCalendarViewShown(false);
        datePicker.updateDate(year, month, day);

        final TimePicker timePicker = dialog.findViewById(R.id.timePicker);
        timePicker.setIs24HourView(true);
        timePicker.setHour(hour);
        timePicker.setMinute(minute);

        Button cancelButton = dialog.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mileageInterface(vehicle, null, null);
                dialog.dismiss();
            }
        });

        Button okButton = dialog.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Calendar.getInstance keeps the current seconds and milliseconds, because set
                // replaces only the fields from year to minute.
                Calendar c = Calendar.getInstance();
                c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                        timePicker.getHour(), timePicker.getMinute());
                if (type == 0)
                    mileageInterface(vehicle, c, null);
                else
                    mileageInterface(vehicle, null, c);
                dialog.dismiss();
            }
        });
        dialog.show();

        // Copies the window's current attributes and widens the dialog to the parent's width,
        // keeping the height to its content.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }
// =========================================================
    public void commandInterface(final Vehicle vehicle) {
        // Opens the command dialog unless vehicle.cmdStatus is 2, which the send handler sets
        // after the server accepts a command; in that case only a toast is shown.
        if (vehicle.cmdStatus != 2) {
            final Dialog dialog = new Dialog(MapActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
            dialog.setTitle(vehicle.getName());
            dialog.setContentView(getLayoutInflater().inflate(R.layout.cmd_intefrace, null));
            dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.gears);
            dialog.setCanceledOnTouchOutside(false);

            Button cancelButton = dialog.findViewById(R.id.cancelButton);
            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    deviceMenu(vehicle);
                    dialog.dismiss();
                }
            });

            Button sendCommandButton = dialog.findViewById(R.id.sendCmdButton);
            sendCommandButton.setOnClickListener(new View.OnClickListener() {

                @SuppressWarnings("deprecation")
                @Override
                public void onClick(final View view) {
                    TextView cmdPass = dialog.findViewById(R.id.cmdPassword);
                    RadioGroup cmdId = dialog.findViewById(R.id.cmdRadioGroup);
                    // cmdType is the checked button's position in the group plus one, so the first
                    // button gives 1; it goes into the request URL as id.
                    vehicle.cmdType = cmdId.indexOfChild(cmdId.findViewById(cmdId.getCheckedRadioButtonId())) + 1;
                    Log.i(LOG_TAG,"RADIO ID ID: " + vehicle.cmdType);

                    final String cmdPassword = cmdPass.getText().toString();
                    // The button stays disabled while the request runs, so one dialog has only one
                    // request open at a time; every reply enables it again.
                    view.setEnabled(false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The network call runs on this worker thread; its reply is handled on
                            // the UI thread below.
                            final String cmdResponse = DNS.postRequest.doInBackground("http://tracker.example/?loc=mobile_send_command&id=" + vehicle.cmdType,
                                    DNS.username, DNS.password, vehicle.getSn(), cmdPassword);
                            Log.i(LOG_TAG,"CMD ANSWER: " + cmdResponse);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    view.setEnabled(true);
                                    // Reply codes: -1 is a wrong command password, -2 a failed
                                    // login, an empty string no connection. Any other reply is
                                    // taken as the accepted command's index and stored in
                                    // cmdIndex; cmdStatus becomes 2 to block a second send, and
                                    // the list refreshes.
                                    switch (cmdResponse) {
                                        case "-1":
                                            Toast.makeText(context, vehicle.getName() + " - " + getString(R.string.cmd_wrong_pass), Toast.LENGTH_SHORT).show();
                                            break;

                                        case "-2":
                                            Toast.makeText(context, vehicle.getName() + " - " + getString(R.string.error_wrong_auth), Toast.LENGTH_SHORT).show();
                                            break;

                                        case "":
                                            Toast.makeText(context, vehicle.getName() + " - " + getString(R.string.error_no_connection), Toast.LENGTH_SHORT).show();
                                            break;

                                        default:
                                            Toast.makeText(context, vehicle.getName() + " - " + getString(R.string.cmd_sended), Toast.LENGTH_SHORT).show();
                                            vehicle.cmdStatus = 2;
                                            vehicle.cmdIndex = Integer.parseInt(cmdResponse);
                                            vehicleListAdapter.notifyDataSetChanged();
                                            dialog.dismiss();
                                            break;
                                    }
                                }
                            });
                        }
                    }).start();
                }
            });
            dialog.show();
        }
        else {
            Toast.makeText(context, vehicle.getName() + " - " + getString(R.string.cmd_sended_already), Toast.LENGTH_SHORT).show();
        }
    }
// =========================================================
    public void showToast(String message) {
        // Short toast on the provider context; StatusRequest reaches it from its worker thread
        // through its own showToast.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
// =========================================================
    public void showAlert(boolean isShare, final String... message) {
        // message[0] is the title and message[1] the body, so at least two strings are required.
        // The share button sends both as plain text through a chooser and is hidden when isShare
        // is false.
        final Dialog dialog = new Dialog(MapActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        dialog.setTitle(message[0]);
        dialog.setContentView(getLayoutInflater().inflate(R.layout.map_alert, null));
        dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.gears);
        dialog.setCanceledOnTouchOutside(false);

        TextView messageText = dialog.findViewById(R.id.cancelMessage);
        messageText.setText(message[1]);

        Button cancelButton = dialog.findViewById(R.id.closeButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        ImageButton shareButton = dialog.findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message[0] + "\n" + message[1]);
                startActivity(Intent.createChooser(share, getText(R.string.share_data)));
            }
        });

        if (!isShare) shareButton.setVisibility(View.INVISIBLE);
        dialog.show();
    }
// =========================================================
    public void downloadDialog() {
        // Shown when the offline source is chosen with no map file. The online button moves the
        // spinner back to the last source, or to position 2 when the last one was offline; the
        // download button resets the spinner to the last source and starts DNS.getMap.
        final Dialog dialog = new Dialog(MapActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        dialog.setTitle(R.string.map_dl_no);
        dialog.setContentView(getLayoutInflater().inflate(R.layout.map_dl, null));
        dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.map);
        dialog.setCanceledOnTouchOutside(false);

        Button onlineButton = dialog.findViewById(R.id.onlineButton);
        onlineButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (DNS.lastSpinSel != 0)
                    spinner.setSelection(DNS.lastSpinSel);
                else
                    spinner.setSelection(2);
                dialog.dismiss();
            }
        });

        ImageButton downloadButton = dialog.findViewById(R.id.downloadButton);
        downloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
                spinner.setSelection(DNS.lastSpinSel);
                Toast.makeText(context, getText(R.string.map_dl), Toast.LENGTH_SHORT).show();
                DNS.getMap(MapActivity.this);
            }
        });
        dialog.show();
    }
// =========================================================
    private class spinnerItemSelectListener implements AdapterView.OnItemSelectedListener {

        /**
         * The offline position needs the map file at DNS.mapFilePath. Without it, either the
         * download is offered or, while a download runs, a toast is shown and the spinner falls
         * back as in downloadDialog; DNS.lastSpinSel is left unchanged, so the old layer stays.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            if (position == 0) {
                if(!new File(DNS.mapFilePath).exists()) {
                    Log.i(LOG_TAG, "There is no MAP in program directory!");

                    if (!DNS.isMapDownloading) {
                        downloadDialog();
                    } else {
                        Toast.makeText(context, R.string.map_dl, Toast.LENGTH_SHORT).show();
                        if (DNS.lastSpinSel != 0)
                            spinner.setSelection(DNS.lastSpinSel);
                        else
                            spinner.setSelection(2);
                    }

                } else {
                    Log.i(LOG_TAG, "The " + DNS.mapFilePath + " exists.");
                    // Only an existing file commits position 0.
                    DNS.lastSpinSel = position;
                    createMap();
                    map.invalidate();
                }

            } else {
                // Online positions are committed and built at once.
                DNS.lastSpinSel = position;
                createMap();
                map.invalidate();
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
// =========================================================
    MapEventsReceiver mReceive = new MapEventsReceiver(){
        // A tap on empty map area clears every vehicle selection, restores full opacity and
        // redraws; a long press is only logged. Both return true to mark the event as handled.
        @Override
        public boolean singleTapConfirmedHelper(GeoPoint p){
            for (Vehicle v : DNS.vehicles) {
                v.setChosen(false);
                v.setAlpha(1.0f);
            }
            Log.i(LOG_TAG,"TOUCH THE MAP");
            invalidate();
            return true;
        }
        @Override
        public boolean longPressHelper(GeoPoint p){
            Log.i(LOG_TAG,"LONG TOUCH THE MAP");
            return true;
        }
    };
// =========================================================
    private LocationListener locationListener = new LocationListener() {
        // Accepts only fixes with an accuracy radius of 150 m or less. The first accepted fix
        // builds the three own-position overlays and later fixes move them; each accepted fix is
        // stored in selfLocation and passed to setLocationSettings to choose the next update rate.
        @Override
        public void onLocationChanged(Location location) {

            if (location.getAccuracy() <= 150.0f) {
                oldPoint = point;
                point = new GeoPoint(location.getLatitude(), location.getLongitude());

                // First fix: build the direction marker, the star marker and the accuracy circle,
                // add them in drawing order circle, direction, star, then reveal showMe.
                if (DNS.mySelf == null) {

                    DNS.inMe = new Marker(map);
                    // getDrawable with a theme argument exists from Lollipop on; older versions
                    // use the one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        DNS.inMe.setIcon(getResources().getDrawable(R.drawable.me, null));
                    else
                        DNS.inMe.setIcon(getResources().getDrawable(R.drawable.me));
                    DNS.inMe.setInfoWindow(null);
                    DNS.inMe.setPosition(point);
                    DNS.inMe.setRotation(location.getBearing());

                    DNS.mySelf = new MySelf(map);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        DNS.mySelf.setIcon(getResources().getDrawable(R.drawable.star, null));
                    else
                        DNS.mySelf.setIcon(getResources().getDrawable(R.drawable.star));
                    DNS.mySelf.setInfoWindow(myInfoWindow);
                    DNS.mySelf.setPosition(point);
                    DNS.mySelf.setSpeed(location.getSpeed());
                    DNS.mySelf.setAccuracy(location.getAccuracy());
                    DNS.mySelf.setProvider(location.getProvider());

                    DNS.circle = new Polygon(MapActivity.this);
                    // The circle's radius is the reported accuracy in metres.
                    DNS.circle.setPoints(Polygon.pointsAsCircle(point, location.getAccuracy()));
                    // Colour strings put alpha first, so the fill uses the same colour as the
                    // stroke but is more transparent.
                    DNS.circle.setFillColor(Color.parseColor("#4671ABD8"));
                    DNS.circle.setStrokeColor(Color.parseColor("#8071ABD8"));
                    DNS.circle.setStrokeWidth(DNS.dpi);


                    map.getOverlays().add(DNS.circle);
                    map.getOverlays().add(DNS.inMe);
                    map.getOverlays().add(DNS.mySelf);
                    showMe.setVisibility(View.VISIBLE);

                } else {

                    DNS.inMe.setPosition(point);
                    DNS.inMe.setRotation(location.getBearing());
                    DNS.mySelf.setPosition(point);
                    DNS.mySelf.setSpeed(location.getSpeed());
                    DNS.mySelf.setAccuracy(location.getAccuracy());
                    DNS.mySelf.setProvider(location.getProvider());

                    DNS.circle.setPoints(Polygon.pointsAsCircle(point, location.getAccuracy()));
                    if (DNS.mySelf.isInfoShow()) reopenInfoWindow(DNS.mySelf);
                }

                // After the first accepted fix, the raw GPS and network registrations from
                // onResume are dropped; setLocationSettings below registers again with the best
                // provider.
                if (isFirstLocationGet) {
                    isFirstLocationGet = false;
                    locationManager.removeUpdates(locationListener);
                }

                selfLocation = location;
                setLocationSettings(location);

                map.invalidate();
                // The map follows the marker only while it is watched.
                if (DNS.mySelf.isWatched()) map.getController().animateTo(DNS.mySelf.getPosition());
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            locationManager.getLastKnownLocation(provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };
// =========================================================
    private void setLocationSettings(Location location) {
        // Above 50 m accuracy it asks for updates as often as possible and blinks showMe; below
        // it, speed chooses interval, minimum distance and icon. Speed in m/s times 3.6 gives
        // km/h: 5 m/s is 18 km/h, in the 10 to 35 band, so updates every 3000 ms or 15 m with the
        // bike icon. Registering the same listener again replaces its earlier request, so each
        // call resets the rate.
        float speed = location.getSpeed() * 3.6f;

        if (location.getAccuracy() < 50.0f) {

            // Below 1 km/h counts as standing: every 10 s or 10 m, star icon.
            if (speed < 1) {
                locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true), 10000, 10, locationListener);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    DNS.mySelf.setIcon(getResources().getDrawable(R.drawable.star, null));
                else
                    DNS.mySelf.setIcon(getResources().getDrawable(R.drawable.star));
            }

            // Walking pace, 1 up to 10 km/h: every 2 s or 3 m, man icon.
            if ((speed >= 1) && (speed < 10)) {
                locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true), 2000, 3, locationListener);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    DNS.mySelf.setIcon(getResources().getDrawable(R.drawable.man, null));
                else
                    DNS.mySelf.setIcon(getResources().getDrawable(R.drawable.man));
            }

            // 10 to 35 km/h: every 3 s or 15 m, bike icon.
            if ((speed >= 10) && (speed <= 35)) {
                locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true), 3000, 15, locationListener);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    DNS.mySelf.setIcon(getResources().getDrawable(R.drawable.bike, null));
                else
                    DNS.mySelf.setIcon(getResources().getDrawable(R.drawable.bike));
            }

            // 35 to 100 km/h: every 4 s or 25 m, car icon.
            if ((speed >= 35) && (speed <= 100)) {
                locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true), 4000, 25, locationListener);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    DNS.mySelf.setIcon(getResources().getDrawable(R.drawable.car, null));
                else
                    DNS.mySelf.setIcon(getResources().getDrawable(R.drawable.car));
            }

            // Above 100 up to 200 km/h: every 5 s or 70 m.
            if ((speed > 100) && (speed <= 200)) {
                locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true), 5000, 70, locationListener);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    DNS.mySelf.setIcon(getResources().getDrawable(R.drawable.f1, null));
                else
                    DNS.mySelf.setIcon(getResources().getDrawable(R.drawable.f1));
            }

            // Above 200 km/h: every 7 s or 100 m.
            if (speed > 200) {
                locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true), 7000, 100, locationListener);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    DNS.mySelf.setIcon(getResources().getDrawable(R.drawable.alien, null));
                else
                    DNS.mySelf.setIcon(getResources().getDrawable(R.drawable.alien));
            }

            // A good fix stops the blinking.
            showMe.clearAnimation();

        } else {
            // Coarse fix: request every update and blink showMe once the marker exists.
            locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true), 0, 0, locationListener);
            if (DNS.mySelf != null) showMe.startAnimation(mAnimation);
        }
    }
// =========================================================
    @Override
    protected void onResume() {
        // Rebuilds the tile layer on every resume, since onPause detaches the provider. The first
        // resume registers GPS and network at full rate; later ones replay the last fix through
        // setLocationSettings. The own-position address is renewed on the first resume with a
        // marker, or when its info window is open and point differs by reference from oldPoint.
        super.onResume();
        createMap();

        if (isFirstLocationStart) {
            isFirstLocationStart = false;
            if (DNS.mySelf != null) showMe.startAnimation(mAnimation);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);

        } else {
            if (selfLocation != null) setLocationSettings(selfLocation);
        }

        if (((DNS.mySelf != null) && (oldPoint != point) && DNS.mySelf.isInfoShow()) ||
            ((DNS.mySelf != null) && isFirstMyAddress)) {

            // Clearing the static flag makes the unconditional first lookup happen once per
            // process.
            DNS.mySelf.renewAddress();
            isFirstMyAddress = false;
        }

    }
// =========================================================
    @Override
    protected void onPause() {
        // Detaches the tile provider and removes every location registration of this listener;
        // onResume restores both.
        super.onPause();
        tileProvider.detach();

        locationManager.removeUpdates(locationListener);
    }
// =========================================================
    @Override
    protected void onDestroy() {
        // Detaches the provider last built by createMap.
        super.onDestroy();

        tileProvider.detach();
    }
//==========================================================
    public void showStatus(String name, String status) {
        // Called on the UI thread from StatusRequest. A JSON reply shows its distance_lenght
        // value; any reply that is not such JSON, including the ERROR CODE text from postRequest,
        // is shown as received. Both alerts offer sharing.
        try {
            JSONObject jsonObject = new JSONObject(status);
            String message = jsonObject.getString("distance_lenght");
            showAlert(true, name, message);
        } catch (JSONException err) {
            showAlert(true, name, status);
        }
    }
//----------------------------------------------------------
    private class StatusRequest extends Thread {

        /**
         * Worker thread that posts the mileage query and hands the result back to the activity
         * through runOnUiThread; params are read by fixed index as set up in mileageInterface.
         */
        private static final String TAG = "StatusRequest";
        private HttpURLConnection con;
        private String[] params;
        /**
         * The constructor casts its argument to MapActivity, so any other context fails there.
         */
        private MapActivity context;

        public StatusRequest(Context context, String... params) {
            this.context = ((MapActivity) context);
            this.params = params;
        }

        @Override
        public void run() {
            Log.i(TAG, "start requesting the status...");

            try {
                final URL url = new URL(params[1]);
                // Form body: login, serial and both dates are URL-encoded, and the password is
                // sent as DNS.md5 of it. A time like 12:30:00 is sent as 12%3A30%3A00, and the
                // space before it as a plus sign.
                String urlParameters =
                        "login=" + URLEncoder.encode(params[2], "UTF-8") +
                                "&pass=" + DNS.md5(params[3]) +
                                "&sn=" + URLEncoder.encode(params[4], "UTF-8") +
                                "&sdatet=" + URLEncoder.encode(params[5], "UTF-8") +
                                "&edatet=" + URLEncoder.encode(params[6], "UTF-8");

                // Any exception here or in postRequest, including a failed connection, is caught
                // below and reported by toast.
                String mileage = postRequest(url, urlParameters);
                showStatus(params[0], mileage);

                Log.i(TAG, "SUCCESS");

            } catch (Exception exception) {

                exception.printStackTrace();
                showToast(params[0] + " - " + context.getString(R.string.req_was));

            } finally {
                // con is assigned only in postRequest, so it is still null when the failure came
                // before openConnection.
                if (con != null) {
                    con.disconnect();
                }
            }
        }

//----------------------------------------------------------
    private String postRequest(URL url, String post) throws IOException {

        // setDoOutput makes the connection send POST; the body is written and closed before the
        // toast and before waiting for the response code. A 2xx code returns the body text through
        // DNS.readStream, and any other code returns ERROR CODE followed by the number.
        con = (HttpURLConnection) url.openConnection();
        con.setDoOutput(true);
        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
        wr.writeBytes(post);
        wr.flush();
        wr.close();

        showToast(params[0] + " - " + context.getString(R.string.req_send));

        int responseCode = con.getResponseCode();

        if (responseCode >= 200 && responseCode < 300) {
            return DNS.readStream(con.getInputStream());
        } else {
            return "ERROR CODE: " + responseCode;
        }
    }
//----------------------------------------------------------
    public void showToast(final String message) {
        // Forwards to the activity's showToast on the UI thread, since this runs on the worker
        // thread.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                context.showToast(message);
            }
        });
    }
//----------------------------------------------------------
    public void showStatus(final String name, final String message) {
        // Forwards to the activity's showStatus on the UI thread, because that method opens a
        // dialog.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                context.showStatus(name, message);
            }
        });
    }

}
//==========================================================
}
