/*
 * Polls the server from a background task while isRunning is true. Each pass refreshes the user's
 * own address when needed, fetches vehicle JSON with the stored credentials, updates matching
 * vehicles by serial number or adds new ones to DNS.vehicles and the clusterer, and then waits
 * about interval + 1 seconds with an on-screen countdown. UI changes go through the current
 * MapActivity, which setMapContext can replace. On the first pass after a new MapActivity
 * instance, the map is centred on the vehicles and the controls are shown.
 */
package ua.jalnedex.rush.gpstrackeronline;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import org.json.JSONArray;

public class GetData extends AsyncTask<Void, Void, Void> {
    private static final String LOG_TAG = "GetData";
    /**
     * Copied from DNS when the task is constructed, so later changes to DNS do not reach a task
     * that is already running.
     */
    private final int interval = DNS.interval;
    private final String username = DNS.username;
    private final String password = DNS.password;
    /**
     * The only stop condition for the loop; interruptions and exceptions do not end it.
     */
    boolean isRunning = false;
    private MapActivity mapContext;

    public GetData(Context c) {
        mapContext = (MapActivity) c;
    }

    public void setMapContext(Context c) {
        mapContext = (MapActivity) c;
    }

    @Override
    protected Void doInBackground(Void... params) {
        while (isRunning) {
            try {
                // && binds tighter than ||. The address is renewed when the point reference
                // changed and info is shown, or on the first run, and in both cases only if mySelf
                // exists.
                if (DNS.mySelf != null && MapActivity.oldPoint != MapActivity.point && DNS.mySelf.isInfoShow() ||
                        DNS.mySelf != null && MapActivity.isFirstMyAddress) {
                    DNS.mySelf.renewAddress();
                    MapActivity.isFirstMyAddress = false;
                }

                // Calls PostRequest's doInBackground directly, so the request runs synchronously
                // on this task's thread.
                String response = DNS.postRequest.doInBackground(DNS.URL_DATA, username, password);
                // "LOGIN FAIL", "{}" and "" are only logged, and the countdown still runs. Any
                // other text is parsed as a JSON array.
                switch (response) {
                    case "LOGIN FAIL":
                        Log.i(LOG_TAG, response);
                        break;
                    case "{}":
                        Log.i(LOG_TAG, "NO DATA");
                        break;
                    case "":
                        Log.i(LOG_TAG, "EMPTY ANSWER");
                        break;
                    default:
                        try {
                            JSONArray vehiclesData = new JSONArray(response);

                            for (int i = 0; i < vehiclesData.length(); i++) {
                                if (!DNS.vehicles.isEmpty()) {
                                    boolean isUpdated = false;
                                    for (Vehicle v : DNS.vehicles) {
                                        // Matches on the "sn" field. Every vehicle sharing that
                                        // serial number is updated, and a new Vehicle is created
                                        // only when none matches.
                                        if (vehiclesData.getJSONObject(i).getString("sn").equals(v.getSn())) {
                                            v.setSettings(vehiclesData.getJSONObject(i));
                                            v.reInitMarker();
                                            isUpdated = true;
                                        }
                                    }
                                    if (!isUpdated) {
                                        Vehicle vehicle = new Vehicle(MapActivity.map, vehiclesData.getJSONObject(i));
                                        DNS.vehicles.add(vehicle);
                                        DNS.poiMarkers.add(vehicle);
                                        Log.i(LOG_TAG, "New vehicle added -  (sn: " + vehicle.getSn() + ")");
                                    }
                                } else {
                                    Vehicle vehicle = new Vehicle(MapActivity.map, vehiclesData.getJSONObject(i));
                                    DNS.vehicles.add(vehicle);
                                    DNS.poiMarkers.add(vehicle);
                                    Log.i(LOG_TAG, "New vehicle added -  (sn: " + vehicle.getSn() + ")");
                                }
                            }
                            MapActivity.invalidate();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.i(LOG_TAG, "ERROR PARSING ANSWER");
                        }
                        break;
                }

                // Counts from interval down to 0, so an interval of 10 shows 10 through 0 and
                // waits about 11 seconds.
                int count = interval;
                waitVisibility(false);
                while (count >= 0) {
                    if (DNS.showCounter) updateCount("" + count);
                    count--;
                    // Runs once per new MapActivity instance: it centres on the vehicles, then
                    // clears the flag and reveals the map controls.
                    if (MapActivity.isFirstInstance && DNS.vehicles != null) {
                        MapActivity.goToVehicles();
                        MapActivity.isFirstInstance = false;
                        updateScreen();
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                updateCount("");
                // The wait indicator stays visible from the end of the countdown until the next
                // response is handled.
                waitVisibility(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Each UI helper posts to mapContext's UI thread because this task runs in the background.
     */
    public void updateCount(final String value) {
        mapContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mapContext.intervalCount.setText(value);
            }
        });
    }

    public void updateScreen() {
        mapContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mapContext.progressBar.setVisibility(View.INVISIBLE);
                mapContext.loading.setVisibility(View.INVISIBLE);
                mapContext.zoomIn.setVisibility(View.VISIBLE);
                mapContext.zoomOut.setVisibility(View.VISIBLE);
                mapContext.showAll.setVisibility(View.VISIBLE);
                if (DNS.mySelf != null) {
                    mapContext.showMe.setVisibility(View.VISIBLE);
                }
                mapContext.getPanel.setVisibility(View.VISIBLE);
                // The counter becomes visible only if the server enabled it.
                if (DNS.showCounter) mapContext.intervalCount.setVisibility(View.VISIBLE);
            }
        });
    }

    public void waitVisibility(final boolean visible) {
        mapContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    mapContext.waitForResult.setVisibility(View.VISIBLE);
                } else {
                    mapContext.waitForResult.setVisibility(View.INVISIBLE);
                }
            }
        });
    }
}
