package ua.jalnedex.rush.gpstrackeronline;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import org.json.JSONArray;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class GetVehicleData extends Thread {
	

	private static final String TAG = "GetVehiclesData";
	private static final String url = "http://test.tracking-service.example/?loc=get_mobile";
	private static boolean killFlag = false;
	protected static MapActivity context = null;
	private int interval = 10;
	private MapView map;
	
	
	
	public GetVehicleData(int interval) {
		this.interval = interval;
	}
	
	
// STARTS WHOLE THREAD  --------------------------------------------------------------------------
	public void startRunning(){
		killFlag = true;
		if (this.isAlive() == false){
			this.start();
		}
		Log.i(TAG, "GetVehiclesData process is STARTED");
	}	
	
// INTERNAL METHODS
	public void setContext(Context context) {
		GetVehicleData.context = (MapActivity) context;
	}
	
	public void setMapView(MapView map){
		this.map = map;
	}
	
	// the following methods run their code on the UI thread
	public void updateCount(final String value){
		context.runOnUiThread(new Runnable() {
			public void run() {
				context.intervalCount.setText(value);
			}
		});
	}
	
	public void updateScreen(){
		context.runOnUiThread(new Runnable() {
			public void run() {
				context.progressBar.setVisibility(View.INVISIBLE);
				context.loading.setVisibility(View.INVISIBLE);
				context.zoomIn.setVisibility(View.VISIBLE);
				context.zoomOut.setVisibility(View.VISIBLE);
				context.showAll.setVisibility(View.VISIBLE);
				context.getPanel.setVisibility(View.VISIBLE);
				if (DNS.showCounter){
					context.intervalCount.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	public void waitVisibility(final boolean visible){
		context.runOnUiThread(new Runnable() {
			public void run() {
				if (visible){
					context.waitForResult.setVisibility(View.VISIBLE);
				} else {
					context.waitForResult.setVisibility(View.INVISIBLE);
				}
			}
		});
	}
	
	public void disconnected(final boolean visible){
		context.runOnUiThread(new Runnable() {
			public void run() {
				if (visible == true){
					context.disconnected.setVisibility(View.VISIBLE);
					context.disconnected.startAnimation(context.mAnimation);
					DNS.isConnected = false;
				} else {
					context.disconnected.clearAnimation();
					context.disconnected.setVisibility(View.INVISIBLE);
					DNS.isConnected = true;
				}
			}
		});
	}

// MAIN TREAD PART - INFINITE WHILE LOOP
	@Override
	public void run() {
		while (killFlag){
			
			String result = DNS.postRequest.doInBackground(url, 
					MainActivity.username.getText().toString(), 
					MainActivity.password.getText().toString());
			// get the response from the server and perform action depending on the result
			switch (result) {
				case "LOGIN FAIL": disconnected(true);
					break;
				case "{}": disconnected(true);
					break;
				case "": disconnected(true);
					break;
				default: try {
					JSONArray json = new JSONArray(result);
					// IF SUCCESSFUL then create (parse) json data (Vehicle objects) 
					// and add/update each vehicle in the vehicles list, then draw markers on map
					disconnected(false);
					for (int i=0; i<json.length(); i++){
						if (DNS.vehicles.isEmpty() == false){
							boolean contains = false;		// flag that vehicle is already exist
							for(Vehicle v:DNS.vehicles){
								if (json.getJSONObject(i).getString("sn").equals(v.getSn())){
									v.setSettings(json.getJSONObject(i));
									v.reInitMarker();
									contains = true;
								}
							}
							if (contains == false){
								Vehicle vehicle = new Vehicle(map, json.getJSONObject(i));
								DNS.vehicles.add(vehicle);		// for objects and lists
								DNS.poiMarkers.add(vehicle);	// for number of pois on the map
								Log.i(TAG, "New vehicle added - "
									+ " (sn: " + vehicle.getSn() + ")");
							}
						} else {
							// FIRST CASE - If it is the first time to run App (((DNS.vehicles - empty)))
							Vehicle vehicle = new Vehicle(map, json.getJSONObject(i));
							DNS.vehicles.add(vehicle);
							DNS.poiMarkers.add(vehicle);
							Log.i(TAG, "New vehicle added - "
								+ " (sn: " + vehicle.getSn() + ")");
						}
					}
					TrackerMap.mapInvalidate();
					// recreate VehicleAdapter for VehicleListView if the drawer with list open
					if (MapActivity.panel.isDrawerOpen(Gravity.LEFT)){
						MapActivity.refreshVehicleListData();
					}
					// Exception if there is no any connection to server address (can be used for "disconnected" sign)
					} catch (Exception e) {
						e.printStackTrace(); 
						disconnected(true);
					}
			}
		// WHILE LOOP TIMER - interval between each query to the server
		// during loop decrease interval value and update it
		int interval_counter = this.interval;	// pattern value for the loop
		
		waitVisibility(false);
		while (interval_counter>=0){
			if (DNS.showCounter == true){
				updateCount("" + interval_counter);	
			}
			interval_counter--;
			
			// saves map position and scale to the dns buffer
			DNS.startMapCenterPoint = (GeoPoint) MapActivity.map.getMapCenter();
			DNS.startMapZoom = MapActivity.map.getZoomLevel();
			
			// FIRST CASE - show all received vehicles and then update screen 
			if (DNS.isFirstStart == true && DNS.vehicles != null){
				TrackerMap.goToVehicles();
				// set false to prevent go to vehicle each map refresh 
				DNS.isFirstStart = false;	
				updateScreen();
			}
			
			
			try {
				sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		updateCount("");
		waitVisibility(true);
		
		}
		
	}
}
