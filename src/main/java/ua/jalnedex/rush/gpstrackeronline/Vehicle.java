/*
 * A map marker for one tracked vehicle, built from a server JSON object. initMarker copies fields,
 * position, heading and a status-dependent icon out of settings and then drops it; reInitLabel
 * precomputes the text label that draw paints beside the icon. reInitMarker is the refresh path:
 * after setSettings supplies new JSON, it re-parses, rebuilds the label on change, refreshes the
 * address and info window, follows the vehicle if watched, and polls a pending command's answer.
 * Selection and watch state are coordinated across all vehicles through static fields on DNS.
 */
package ua.jalnedex.rush.gpstrackeronline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class Vehicle extends Marker {

    private static final String LOG_TAG = "NewVehicle";
    private int color;
    private String address;
    private String timeString;
    private String device;
    private String speed;
    private int satellites;
    String status;
    private String sn;
    private String name;
    private String fuel;

    /**
     * Server JSON for the next parse; initMarker sets it to null when done, so setSettings must be
     * called before each reInitMarker.
     */
    private JSONObject settings;
    /**
     * When true, the next reInitMarker fetches the address and then clears the flag.
     */
    boolean isNeedToGetAddress = false;
    private boolean infoShow = false;
    private boolean chosen = false;

    /**
     * Command state as used here: 2 means an answer is awaited and is polled on each refresh, 1
     * means done, -1 means failed.
     */
    short cmdStatus;
    int cmdIndex;
    short cmdCheckCount;
    /**
     * Integer division gives how many unanswered polls are tolerated, e.g. DNS.interval 10 gives
     * 18 and 7 gives 25; DNS.interval must be nonzero when a Vehicle is built.
     */
    private int cmdCheckInterval = 180 / DNS.interval;
    /**
     * Selects the success message: 1 shows the returned position text, 2 and 3 show fuel messages,
     * and any other value shows none.
     */
    int cmdType;

    private MapActivity context;

    private float dpi;
    /**
     * Holds the same Point object as the marker's pixel position (assigned in reInitLabel); draw
     * reads it as the label's anchor.
     */
    private Point p;
    long rotation;

    private String labelText;
    /**
     * Corner radius and inner padding of the label in pixels, 2 * dpi.
     */
    private int round;
    private int textWidth;
    private RectF labelRect = new RectF();
    private Paint labelPaint = new Paint();
    private Paint labelBorder = new Paint();
    private Paint labelInner = new Paint();

    private boolean isWatched = false;

    public Vehicle(MapView mapView, JSONObject json) throws JSONException {
        super(mapView);
        // context is set before getDPI, which needs it, and dpi before initLabel, which scales the
        // border with it; initMarker runs before initLabel because the label reads name and
        // status.
        context = (MapActivity) mapView.getContext();
        settings = json;
        dpi = getDPI();
        initMarker();
        initLabel();
    }

    /**
     * A JSONException stops the parse at the failing key, leaving that field and later ones at
     * their earlier values, yet the icon is still chosen from status.
     */
    public void initMarker() {
        try {
            name = settings.getString("name");
            status = settings.getString("status");
            satellites = settings.getInt("satellites");
            device = settings.getString("model");
            timeString = settings.getString("status_time_length").replaceAll("час", context.getString(R.string.hour));
            timeString = timeString.replaceAll("мин", context.getString(R.string.minute));
            timeString = timeString.replaceAll("сек", context.getString(R.string.second));
            timeString = timeString.replaceAll("д", context.getString(R.string.day));

            // fuel changes only for model GT06N with oil_electric "0" or "1"; otherwise it keeps
            // its previous value, null at first.
            if (device.equals("GT06N")) {
                switch (settings.getString("oil_electric")) {
                    case "0":
                        fuel = context.getString(R.string.fuel_supply_on);
                        break;
                    case "1":
                        fuel = context.getString(R.string.fuel_supply_off);
                        break;
                }
            }

            sn = settings.getString("sn");
            speed = settings.getString("speed");

            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
            setInfoWindow(MapActivity.infoWindow);
            setInfoWindowAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
            // Coordinates arrive as integers scaled by 10^7, e.g. 504500000 becomes about 50.45
            // degrees; the product is computed as a float.
            setPosition(new GeoPoint(settings.getLong("latitude") * 0.0000001F, settings
                    .getLong("longitude") * 0.0000001F));
            rotation = settings.getLong("cource");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setRotation(rotation);

        // Both branches pick the same icons, and API 21 and up uses the getDrawable overload with
        // a null theme. A watched vehicle is always yellow; otherwise "move" is green, "Offline"
        // gray and anything else blue. color depends on status alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            switch (status) {
                case "move":
                    if (isWatched) {
                        setIcon(context.getResources().getDrawable(R.drawable.car_yellow, null));
                    } else {
                        setIcon(context.getResources().getDrawable(R.drawable.car_green, null));
                    }
                    color = Color.RED;
                    break;
                case "Offline":
                    if (isWatched) {
                        setIcon(context.getResources().getDrawable(R.drawable.car_yellow, null));
                    } else {
                        setIcon(context.getResources().getDrawable(R.drawable.car_gray, null));
                    }
                    color = Color.GRAY;
                    break;
                default:
                    if (isWatched) {
                        setIcon(context.getResources().getDrawable(R.drawable.car_yellow, null));
                    } else {
                        setIcon(context.getResources().getDrawable(R.drawable.car_blue, null));
                    }
                    color = Color.BLUE;
                    break;
            }
        } else {
            switch (status) {
                case "move":
                    if (isWatched) {
                        setIcon(context.getResources().getDrawable(R.drawable.car_yellow));
                    } else {
                        setIcon(context.getResources().getDrawable(R.drawable.car_green));
                    }
                    color = Color.RED;
                    break;
                case "Offline":
                    if (isWatched) {
                        setIcon(context.getResources().getDrawable(R.drawable.car_yellow));
                    } else {
                        setIcon(context.getResources().getDrawable(R.drawable.car_gray));
                    }
                    color = Color.GRAY;
                    break;
                default:
                    if (isWatched) {
                        setIcon(context.getResources().getDrawable(R.drawable.car_yellow));
                    } else {
                        setIcon(context.getResources().getDrawable(R.drawable.car_blue));
                    }
                    color = Color.BLUE;
                    break;
            }
        }

        settings = null;
    }

    /**
     * Position, status, speed and timeString are saved before re-parsing, so the label is rebuilt
     * only when one of the last three changed.
     */
    public void reInitMarker() {
        GeoPoint oldGp = getPosition();
        String oldStatus = status;
        String oldSpeed = speed;
        String oldTimeString = timeString;
        initMarker();
        if (!oldStatus.equals(status) || !oldSpeed.equals(speed) || !oldTimeString.equals(timeString)) {
            reInitLabel();
        }
        if (isNeedToGetAddress) {
            renewAddress();
        }
        if (isInfoShow()) {
            MapActivity.reopenInfoWindow(this);
        }

        // The map follows only a watched vehicle, and only when its position actually changed.
        if (hasMoved(oldGp, getPosition()) && isWatched) {
            MapActivity.map.getController().animateTo(getPosition());
        }

        if (cmdStatus == 2) {
            // doInBackground is called directly, so this three-parameter POST (login and hashed
            // password) runs synchronously on the calling thread.
            String response = DNS.postRequest.doInBackground(
                    "http://gpstracker.example/?loc=mobile_tracker_answer&id=" + cmdIndex, DNS.username,
                    DNS.password);
            // "" or "-1" means not answered yet; with cmdCheckInterval 18 the failure toast
            // appears on the 19th such poll, when the count passes 18. "-2" fails at once, and any
            // other text counts as success.
            switch (response) {
                case "":
                case "-1":
                    cmdCheckCount++;
                    if (cmdCheckCount > cmdCheckInterval) {
                        showToast(getName() + " - " + context.getString(R.string.cmd_fail));
                        cmdStatus = -1;
                    }

                    Log.i(LOG_TAG, "CMD ANSWER: " + response);
                    break;
                case "-2":
                    Log.i(LOG_TAG, getName() + " - command status check # " + cmdCheckCount + " - COMMAND FAIL");

                    showToast(getName() + " - " + context.getString(R.string.cmd_fail));

                    cmdStatus = -1;
                    break;
                default:
                    Log.i(LOG_TAG, getName() + " - command status check # " + cmdCheckCount + " - COMMAND IS DONE");

                    showToast(getName() + " - " + context.getString(R.string.cmd_success));

                    MapActivity.refreshVehicleListData();

                    cmdCheckCount = 0;
                    // Marks the command done, so later refreshes stop polling.
                    cmdStatus = 1;
                    String[] message = new String[2];
                    switch (cmdType) {
                        case 1:
                            message[0] = getName() + " (" + getSn() + ")";
                            // For a position answer, the fixed prefix is removed and <br> tags
                            // become line breaks for the alert body.
                            response = response.replace("Current position! ", "");
                            message[1] = response.replaceAll("<br>", "\n");
                            showAlert(true, message);
                            break;
                        case 2:
                            message[0] = getName() + " (" + getSn() + ")";
                            message[1] = context.getString(R.string.cmd_fuel_off);
                            showAlert(false, message);
                            break;
                        case 3:
                            message[0] = getName() + " (" + getSn() + ")";
                            message[1] = context.getString(R.string.cmd_fuel_on);
                            showAlert(false, message);
                            break;
                    }
                    Log.i(LOG_TAG, "CMD ANSWER: " + response);
                    break;
            }
        }
    }

    public void showToast(final String message) {
        // Posts to the UI thread through runOnUiThread, so this may be called from a non-UI
        // thread.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                context.showToast(message);
            }
        });
    }

    public void showAlert(final boolean isShare, final String... message) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                context.showAlert(isShare, message);
            }
        });
    }

    public void renewAddress() {
        // The lookup runs synchronously on the caller's thread, and the flag is cleared whatever
        // the result.
        address = new AddressRequest().doInBackground(this);
        isNeedToGetAddress = false;
    }

    public boolean hasMoved(GeoPoint oldGp, GeoPoint newGp) {
        // Returns false when either point is null; otherwise true if latitude or longitude differs
        // at all, using exact comparison.
        return (oldGp != null) && (newGp != null) && (oldGp.getLatitude() != newGp.getLatitude()
                || oldGp.getLongitude() != newGp.getLongitude());
    }

    /**
     * Sets the paints once: border gray at alpha 128 with a stroke of 2 * dpi, and inner fill
     * white, then dimmed to alpha 200.
     */
    public void initLabel() {
        // label border
        labelBorder.setARGB(128, 128, 128, 128);
        labelBorder.setStyle(Style.STROKE);
        labelBorder.setStrokeWidth(2 * dpi);

        // label text inner
        labelInner.setARGB(255, 255, 255, 255);
        labelInner.setAlpha(200);
        labelInner.setStyle(Style.FILL);

        labelPaint.setAntiAlias(true);
        labelPaint.setTextAlign(Align.LEFT);

        reInitLabel();
    }

    /**
     * Builds labelText from name plus speed or timeString when the matching DNS option for this
     * status is on, applies that status's font settings and measures the width.
     */
    public void reInitLabel() {
        p = mPositionPixels;

        labelText = name;
        switch (status) {
            case "move":
                labelPaint.setColor(DNS.labelFontColor_a);
                labelPaint.setFakeBoldText(DNS.isLabelFontBold_a);
                labelPaint.setAlpha(DNS.labelFontOpacity_a);
                labelPaint.setTextSize(DNS.labelFontSize_a);
                if (DNS.isLabelInfoShown_a) {
                    labelText += (" - " + speed + " " + context.getString(R.string.vehicle_speed_m));
                }
                break;
            case "Offline":
                labelPaint.setColor(DNS.labelFontColor_o);
                labelPaint.setFakeBoldText(DNS.isLabelFontBold_o);
                labelPaint.setAlpha(DNS.labelFontOpacity_o);
                labelPaint.setTextSize(DNS.labelFontSize_o);
                if (DNS.isLabelInfoShown_o) {
                    labelText += (" - " + timeString);
                }
                break;
            default:
                labelPaint.setColor(DNS.labelFontColor_p);
                labelPaint.setFakeBoldText(DNS.isLabelFontBold_p);
                labelPaint.setAlpha(DNS.labelFontOpacity_p);
                labelPaint.setTextSize(DNS.labelFontSize_p);
                if (DNS.isLabelInfoShown_p) {
                    labelText += (" - " + timeString);
                }
                break;
        }

        // textWidth += w narrows to int on every step, so fractions are dropped each time: widths
        // 7.6 and 7.6 give 7, then 14.
        textWidth = 0;
        float[] f = new float[labelText.length()];
        labelPaint.getTextWidths(labelText, f);
        for (float w : f) {
            textWidth += w;
        }

        round = (int) (2 * dpi);
    }

    /**
     * The shadow flag is ignored; every pass goes through the two-argument draw.
     */
    @Override
    public void draw(Canvas c, MapView map, boolean shadow) {
        draw(c, map);
    }

    /**
     * Draws the icon first, then the label over it. Example: p=(100,200), text size 30, textWidth
     * 120 and round 6 give a rect from (136,185) to (268,227) and a text baseline at (142,215).
     */
    public void draw(Canvas canvas, MapView map) {
        super.draw(canvas, map, false);
        int left = p.x + (int) (labelPaint.getTextSize() * 1.2);
        int top = (p.y - (int) (labelPaint.getTextSize() / 2));
        int right = left + textWidth + 2 * round;
        int bot = top + (int) labelPaint.getTextSize() + 2 * round;

        labelRect.set(left, top, right, bot);
        // When some vehicle is chosen, only the chosen one draws its label at full opacity; the
        // others are dimmed to 200/255 and draw no label.
        if (DNS.chosenPresents) {
            if (chosen) {
                setAlpha(1.0f);
                canvas.drawRoundRect(labelRect, round, round, labelInner);
                canvas.drawRoundRect(labelRect, round, round, labelBorder);
                canvas.drawText(labelText, p.x + (int) (labelPaint.getTextSize() * 1.2) + round,
                        p.y + (int) (labelPaint.getTextSize() / 2), labelPaint);
            } else {
                setAlpha(200 / 255f);
                mAlpha = 200 / 255f;
            }
        } else {
            canvas.drawRoundRect(labelRect, round, round, labelInner);
            canvas.drawRoundRect(labelRect, round, round, labelBorder);
            canvas.drawText(labelText, p.x + (int) (labelPaint.getTextSize() * 1.2) + round,
                    p.y + (int) (labelPaint.getTextSize() / 2), labelPaint);
        }
    }

    public int getColor() {
        return color;
    }

    public String getAddress() {
        return address;
    }

    public String getTimeString() {
        return timeString;
    }

    public String getDevice() {
        return device;
    }

    public String getSpeed() {
        return speed;
    }

    public int getSatellites() {
        return satellites;
    }

    public String getStatus() {
        return status;
    }

    public String getSn() {
        return sn;
    }

    public String getName() {
        return name;
    }

    public String getFuel() {
        return fuel;
    }

    public void setSettings(JSONObject settings) {
        this.settings = settings;
    }

    public void setInfoShown(boolean val) {
        infoShow = val;
    }

    public boolean isInfoShow() {
        return infoShow;
    }

    /**
     * scaledDensity includes the user's font scale, so label padding and border width follow the
     * text size setting.
     */
    public float getDPI() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        return dm.scaledDensity;
    }

    public boolean isWatched() {
        return isWatched;
    }

    public void setIsWatched(boolean isWatched) {
        // Turning watch on first clears it on every vehicle in DNS.vehicles and on DNS.mySelf,
        // whose info window is closed and reopened; turning it off touches nothing else. The icon
        // changes only at the next initMarker, which reads isWatched.
        if (isWatched) {
            if (DNS.vehicles != null) {
                for (Vehicle v : DNS.vehicles) {
                    if (v.isWatched()) {
                        v.setIsWatched(false);
                    }
                }
            }
            if (DNS.mySelf != null && DNS.mySelf.isWatched()) {
                DNS.mySelf.setIsWatched(false);
                DNS.mySelf.closeInfoWindow();
                DNS.mySelf.showInfoWindow();
            }
        }
        this.isWatched = isWatched;
    }

    @Override
    public boolean onLongPress(MotionEvent event, MapView mapView) {
        // Returns whether the press hit the icon; only a hit opens the device menu.
        boolean touched = hitTest(event, mapView);
        if (touched) {
            context.deviceMenu(this);
        }
        return touched;
    }

    @Override
    protected boolean onMarkerClickDefault(Marker marker, MapView mapView) {     // При нажатии на метку
        MapActivity.map.getController().animateTo(getPosition());

        // All vehicles are unchosen before this one is chosen; the order matters because setChosen
        // writes DNS.chosenPresents, so the final true call leaves it true.
        for (Vehicle veh : DNS.vehicles){
            if (veh.isChosen()){
                veh.setChosen(false);
            }
        }
        setChosen(true);
        for (Vehicle veh : DNS.vehicles){
            if (veh.isInfoShow()){
                veh.setInfoShown(false);
            }
        }
        showInfoWindow();
        MapActivity.invalidate();
        return true;
    }

    public boolean isChosen() {
        return chosen;
    }

    public void setChosen(boolean chosen) {
        this.chosen = chosen;
        // DNS.chosenPresents takes the last value written by any vehicle, so setChosen(false) on
        // one vehicle clears it even if another is still chosen.
        DNS.chosenPresents = chosen;
    }
}
