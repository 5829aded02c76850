/*
 * Serves as a static hub shared across the app. It holds server URLs and local map paths, display
 * settings parsed from the server's JSON, the vehicle list with its marker clusterer, and
 * references to both activities. fillDataAndSettings derives the tile size, scale and three groups
 * of label styles from the screen density and the JSON. getMap starts a MapDownloader thread that
 * streams the map to a temporary file, reports progress through the calling activity's
 * notification builder and renames the file when it finishes. getData starts the GetData polling
 * task, and md5 and readStream are text helpers.
 */
package ua.jalnedex.rush.gpstrackeronline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.bonuspack.overlays.Polygon;

public class DNS {
    // common
    static final String URL_SERVER = "http://mapservice.example/";
    static final String URL_MAP = "http://mapservice.example/media/Ukraine.map";
    static final String URL_DATA = URL_SERVER + "?loc=get_mobile";
    /**
     * Both command URLs end in "&id=", so callers append the target id.
     */
    static final String URL_CMD = URL_SERVER + "?loc=mobile_send_command&id=";
    static final String URL_CMD_ANSWER = URL_SERVER + "?loc=mobile_tracker_answer&id=";
    static final String URL_STAT = URL_SERVER + "?loc=get_mobile_stat";
    static final int mapMinZoom = 6;
    static final int mapMaxZoom = 18;
    static final String country = "Ukraine";
    /**
     * Evaluated at class load; the map is stored on external storage, not in private app files.
     */
    static final String path = Environment.getExternalStorageDirectory().getPath() + "/GPSTracker/";
    static final String mapFilePath = path + country + ".map";
    static PostRequest postRequest = new PostRequest();
    private static MapDownloader mapDownloader;
    private static GetData getData;
    /**
     * Captured at class initialisation and used by getDPI, so AppContextProvider must be ready
     * first.
     */
    private static Context context = AppContextProvider.getContext();
    /**
     * Set to true by getMap. It is cleared by stopMapDownload and again in the downloader's
     * finally block, whether or not the download succeeded.
     */
    static boolean isMapDownloading = false;

    // map
    static Polygon circle;
    static int tileSize;
    static int scale;
    static float dpi;
    static MySelf mySelf;
    static Marker inMe;
    static ArrayList<Vehicle> vehicles = new ArrayList<>();
    static boolean chosenPresents = false;
    static int lastSpinSel;
    static String username;
    static String password;
    static MapActivity mapContext;
    static MainActivity mainContext;
    static RadiusMarkerClusterer poiMarkers;
    /**
     * Each of the three label groups below is filled from JSON keys ending in the same suffix.
     */
    static int labelFontColor_a;
    static int labelFontOpacity_a;
    static float labelFontSize_a;
    static boolean isLabelFontBold_a;
    static boolean isLabelInfoShown_a;
    static int labelFontColor_o;
    static int labelFontOpacity_o;
    static float labelFontSize_o;
    static boolean isLabelFontBold_o;
    static boolean isLabelInfoShown_o;
    static int labelFontColor_p;
    static int labelFontOpacity_p;
    static float labelFontSize_p;
    static boolean isLabelFontBold_p;
    static boolean isLabelInfoShown_p;
    /**
     * GetData counts this value down with one-second sleeps, so it acts as the number of seconds
     * between requests.
     */
    static int interval;
    static boolean showCounter;

    /**
     * Fields are assigned in order, so if a key is missing, getInt or getString throws
     * JSONException and the fields set before it keep their new values.
     */
    public static void fillDataAndSettings(JSONObject json) throws JSONException {
        // get additional settings
        interval = json.getInt("u_timer_value");

        // set tile size and parameters values for vehicles labels
        dpi = getDPI();
        // The density is truncated to an int before multiplying. For example, 2.75 gives 2 × 256 =
        // 512, so tileSize is 512 and scale is 2. A density below 1, such as 0.75, gives 0; no
        // branch matches, and tileSize and scale keep their previous values (initially 0).
        int t = (int) dpi * 256;
        if (t >= 256 && t < 512) {
            tileSize = 256;
            scale = 1;
        } else if (t >= 512 && t < 768) {
            tileSize = 512;
            scale = 2;
        } else if (t >= 768 && t < 1024) {
            tileSize = 768;
            scale = 3;
        } else if (t >= 1024) {
            tileSize = 1024;
            scale = 4;
        }
        labelFontColor_a = Color.parseColor(json.getString("u_font_color_a"));
        // Maps the server's opacity onto 0–255. For example, 7 gives (int)(7 × 0.1 × 255) = 178,
        // and 10 gives 255.
        labelFontOpacity_a = (int) (json.getInt("u_font_opacity_a") * 0.1f * 255);
        // The server font size is multiplied by scaledDensity, so 12 on a device with a value of
        // 2.0 becomes 24.
        labelFontSize_a = dpi * json.getInt("u_font_size_a");
        isLabelFontBold_a = json.getString("u_font_weight_a").equals("bold");
        isLabelInfoShown_a = json.getString("tracker_display_speed").equals("1");

        labelFontColor_o = Color.parseColor(json.getString("u_font_color_o"));
        labelFontOpacity_o = (int) (json.getInt("u_font_opacity_o") * 0.1f * 255);
        labelFontSize_o = dpi * json.getInt("u_font_size_o");
        isLabelFontBold_o = json.getString("u_font_weight_o").equals("bold");
        isLabelInfoShown_o = json.getString("tracker_display_offlinetime").equals("1");

        labelFontColor_p = Color.parseColor(json.getString("u_font_color_p"));
        labelFontOpacity_p = (int) (json.getInt("u_font_opacity_p") * 0.1f * 255);
        labelFontSize_p = dpi * json.getInt("u_font_size_p");
        isLabelFontBold_p = json.getString("u_font_weight_p").equals("bold");
        isLabelInfoShown_p = json.getString("tracker_display_parktime").equals("1");

        // Only the exact string "1" enables the counter; any other value hides it.
        if (json.getString("u_timer_displ").equals("1")) {
            showCounter = true;
        } else {
            showCounter = false;
        }
    }

    /**
     * Throws ClassCastException if ctx is not a MainActivity. The same rule holds for MapActivity
     * in setMapContext.
     */
    public static void setMainContext(Context ctx) {
        mainContext = (MainActivity) ctx;
    }

    public static void setMapContext(Context ctx) {
        mapContext = (MapActivity) ctx;
    }

    /**
     * Builds a new clusterer each time it is called; markers added to an earlier clusterer are not
     * carried over.
     */
    public static void setPOI(Context ctx) {
        MapActivity mapContext = (MapActivity) ctx;
        poiMarkers = new RadiusMarkerClusterer(mapContext);
        Drawable clusterIconD = mapContext.getResources().getDrawable(R.drawable.cluster_purple);
        assert clusterIconD != null;
        Bitmap clusterIcon = ((BitmapDrawable)clusterIconD).getBitmap();
        poiMarkers.setIcon(clusterIcon);
        // Cluster label text is scaled by the density read in fillDataAndSettings, so that method
        // should run first or the size becomes 0.
        poiMarkers.getTextPaint().setTextSize(18 * dpi);
        poiMarkers.setName("Vehicles");
        // Clustering is limited to zoom level 8 and below.
        poiMarkers.setMaxClusteringZoomLevel(8);
    }

    /**
     * Each call creates and starts a new thread and does not look at isMapDownloading.
     */
    public static void getMap(Context ctx) {
        mapDownloader = new MapDownloader(ctx);
        mapDownloader.start();
        isMapDownloading = true;
    }

    /**
     * Only drops the reference and clears the flag; a thread that is already running keeps
     * downloading.
     */
    public static void stopMapDownload() {
        mapDownloader = null;
        isMapDownloading = false;
    }

    public static void getData(Context ctx) {
        getData = new GetData(ctx);
        // The flag must be true before execute, or GetData's loop exits immediately.
        getData.isRunning = true;
        getData.execute();
    }

    /**
     * Requires an earlier getData call, otherwise getData is null here. It points the running
     * task's UI updates at the given MapActivity.
     */
    public static void setGetDataContext(Context ctx) {
        getData.setMapContext(ctx);
    }

    public static float getDPI() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        // scaledDensity includes the user's font scale, so tile size and label sizes also change
        // with that setting.
        return dm.scaledDensity;
    }

    /**
     * Returns the MD5 of the string's bytes in the platform default charset as 32 lowercase hex
     * characters, or "" if MD5 is unavailable.
     */
    public static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h;
                // Masks with 0xFF so negative bytes become 0–255 (for example, -1 becomes "ff"),
                // and left-pads single digits so 0x0A becomes "0a".
                for (h = Integer.toHexString(0xFF & aMessageDigest); h.length() < 2; h = "0" + h) ;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * readLine strips line terminators and nothing is put back, so "a\nb" becomes "ab". An
     * IOException returns "" and discards any partial text.
     */
    public static String readStream(InputStream in) {
        BufferedReader reader = null;
        StringBuilder response = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return response.toString();
    }

    /**
     * Downloads the map on its own thread. It decides by the type of the context it was given
     * whether to report through MainActivity or MapActivity, using the static mainContext and
     * mapContext references.
     */
    private static class MapDownloader extends Thread {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        private PowerManager.WakeLock mWakeLock;
        Context context;

        public MapDownloader(Context ctx) {
            context = ctx;
        }

        @Override
        public void run() {
            try {
                // keep the CPU awake during the download
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // A partial wake lock keeps the CPU running while the screen is off; it is
                // released in the finally block.
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
                mWakeLock.acquire();

                URL url = new URL(URL_MAP);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // report a response other than HTTP 200 OK
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    if (context instanceof MainActivity) {
                        setErrorText(R.string.map_dl_error);
                        showToastMain(connection.getResponseCode() + " " + connection.getResponseMessage());
                    } else {
                        showToastMap(mapContext.getString(R.string.map_dl_error) + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
                    }
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                // Writes to a separate "dl" file so a failed download does not overwrite an
                // existing map. The rename below replaces it only after the whole stream has been
                // read.
                output = new FileOutputStream(DNS.mapFilePath + "dl");

                byte data[] = new byte[16384]; // 16kb
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) {// only if total length is known
                        // Computed in long arithmetic, so large files do not overflow. For
                        // example, 3,000,000 of 10,000,000 bytes gives 30.
                        int progress = (int) (total * 100 / fileLength);
                        // Fires only when a read lands exactly on a multiple of ten. With a
                        // 102,400-byte file and full 16,384-byte reads, progress runs 16, 32, 48,
                        // 64, 80, 96, 100, so only 80 and 100 update the notification.
                        if (progress % 10 == 0) { // update the notification only at every 10 percent
                            if (context instanceof MainActivity) {
                                mainContext.mBuilder.setProgress(100, progress, false);
                                mainContext.mNotifyManager.notify(1, mainContext.mBuilder.build());
                            } else if (context instanceof MapActivity) {
                                mapContext.mBuilder.setProgress(100, progress, false);
                                mapContext.mNotifyManager.notify(1, mapContext.mBuilder.build());
                            }
                        }
                    }
                    output.write(data, 0, count);
                }

                // The rename result is not checked.
                new File(DNS.mapFilePath + "dl").renameTo(new File(DNS.mapFilePath));

                if (context instanceof MainActivity) {
                    mainContext.mBuilder.setContentText(mainContext.getText(R.string.map_dl_success));
                    setErrorText(R.string.map_dl_success);
                    showToastMain(mainContext.getString(R.string.map_dl_success));
                } else {
                    if (context instanceof MapActivity) {
                        mapContext.mBuilder.setContentText(context.getText(R.string.map_dl_success));
                    }
                    showToastMap(mapContext.getString(R.string.map_dl_success));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Removes the partial temporary file so the next attempt starts clean.
                new File(DNS.mapFilePath + "dl").delete();

                if (context instanceof MainActivity) {
                    mainContext.mBuilder.setContentText(context.getText(R.string.map_dl_error));
                    setErrorText(R.string.map_dl_error);
                } else if (context instanceof MapActivity) {
                    mapContext.mBuilder.setContentText(context.getText(R.string.map_dl_error));
                    showToastMap(mapContext.getString(R.string.map_dl_error));
                }
            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                    ignored.printStackTrace();
                }

                if (connection != null) {
                    connection.disconnect();
                }

                // Setting progress to (0, 0) removes the bar, and setOngoing(false) lets the user
                // dismiss notification 1, which both activities share.
                if (context instanceof MainActivity && mainContext != null) {
                    mainContext.mBuilder.setProgress(0, 0, false).setOngoing(false);
                    mainContext.mNotifyManager.notify(1, mainContext.mBuilder.build());
                } else if (context instanceof MapActivity) {
                    mapContext.mBuilder.setProgress(0, 0, false).setOngoing(false);
                    mapContext.mNotifyManager.notify(1, mapContext.mBuilder.build());
                }
                DNS.isMapDownloading = false;
                mWakeLock.release();
            }
        }

        /**
         * Views may only be touched on the UI thread, so each helper posts its work to the
         * activity with runOnUiThread. setErrorText always targets mainContext.
         */
        public void showToastMain(final String message) {
            mainContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mainContext.showToast(message);
                }
            });
        }

        public void showToastMap(final String message) {
            mapContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mapContext.showToast(message);
                }
            });
        }

        public void setErrorText(final int textId) {
            mainContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mainContext.error.setText(textId);
                }
            });
        }
    }
}
