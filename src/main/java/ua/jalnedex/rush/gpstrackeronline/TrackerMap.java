/*
 * A FrameLayout hosting one osmdroid MapView, kept in static fields so it outlives a single layout
 * instance. createMap builds an offline map from the file at DNS.mapFilePath when it exists,
 * otherwise online MAPNIK tiles. It then attaches the tap receiver, publishes the view to
 * MapActivity and restores the saved zoom and center. The static helpers post their work to the
 * main looper, so the GetVehicleData thread can redraw the map, fit all vehicles or reopen an info
 * window.
 */
package ua.jalnedex.rush.gpstrackeronline;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import java.io.File;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.bonuspack.overlays.MapEventsOverlay;
import org.osmdroid.bonuspack.overlays.MapEventsReceiver;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class TrackerMap extends FrameLayout {
	
	private static final String TAG = "TrackerMap";
	static ResourceProxy resourceProxy;
	static MapView mv;
	static MapTileProvider provider;
	static MapEventsOverlay overlayEventos;

	public TrackerMap(Context context, AttributeSet attrs) {
		super(context, attrs);	
		
		// A null mv means this is the first construction, and only then is the view fitted to the
		// vehicles; later constructions keep the restored position.
		if (mv == null){
			createMap();
			showAllVehicles();
		} else {
			createMap();
		}
	}
	
	public void createMap(){
		Log.i(TAG, "CREATING new map instance.");
		
		// Drops the previous static instances, including MapActivity's references, so each call
		// starts from a fresh view.
		if (mv != null){
			removeView(mv);
			mv = null;
			resourceProxy = null;
			provider = null;
			overlayEventos = null;
			MapActivity.map = null;
			MapActivity.infoWindow = null;
		}
		
		File mapFile = new File(DNS.mapFilePath);
		
		if (mapFile.exists()){
			// Connect maps
			if (resourceProxy == null){
				resourceProxy = new DefaultResourceProxyImpl(this.getContext());
			}
			if (provider == null){
				// The cast requires the hosting context to implement IRegisterReceiver.
				provider = new MapTileProvider((IRegisterReceiver)this.getContext(), mapFile);
			}
			
			mv = new MapView(this.getContext(), provider.getTileSource().getTileSizePixels(),
					resourceProxy, provider);
			
			// Offline tiles come only from the file and are drawn at their native pixel size.
			mv.setUseDataConnection(false);
			mv.setTilesScaledToDpi(false);
		} else {
			if (resourceProxy == null){
				resourceProxy = new DefaultResourceProxyImpl(this.getContext());
			}
			
			mv = new MapView(this.getContext(), TileSourceFactory.MAPNIK.getTileSizePixels(), resourceProxy);
			mv.setTileSource(TileSourceFactory.MAPNIK);
			mv.setUseDataConnection(true);
			mv.setTilesScaledToDpi(true);
		}

		if (overlayEventos == null){
			overlayEventos = new MapEventsOverlay(this.getContext(), mReceive);
		}

		mv.getOverlays().add(overlayEventos);
		mv.setMultiTouchControls(true);
		mv.setBackgroundColor(Color.WHITE);
		
		updateMapActivity();
		addView(mv);
	}


	/**
	 * A long press is consumed with no effect. A single tap deselects every vehicle, closes its
	 * info window and restores full opacity.
	 */
	MapEventsReceiver mReceive = new MapEventsReceiver(){
		
		 @Override
		 public boolean longPressHelper(GeoPoint p) {
			 
			Log.i(TAG, "LONG TOUCH THE MAP");
			return true; // We 'handled' this event.			 
		 }

		@Override
		public boolean singleTapConfirmedHelper(GeoPoint p) {
			for (Vehicle v : DNS.vehicles){
				v.isChoosen = false;
				v.closeInfoWindow();
				v.infoShow = false;
				v.setAlpha(1f);
			}
			Log.i(TAG, "TOUCH THE MAP");
			return true; // We 'handled' this event.
		}
	 };

	
	
	
	/**
	 * A new info window is bound to the new mv, and every vehicle marker is reinitialised for it.
	 * A zoom of 0 and a null center both mean nothing was saved.
	 */
	public void updateMapActivity(){
		Log.i(TAG, "UPDATING MapActivity.");
		MapActivity.map = mv;
		MapActivity.infoWindow = new VehicleInfoWindow(R.layout.info_window, mv);
		
		if (DNS.vehicles != null){
			for (Vehicle v : DNS.vehicles){
				// if info windows was opened when reopen App
				v.infoShow = false;
				v.initMarker();
			}
		}
		if (DNS.startMapZoom != 0){
			mv.getController().setZoom(DNS.startMapZoom);
		}
		if (DNS.startMapCenterPoint != null){
			mv.getController().setCenter(DNS.startMapCenterPoint);
		}
	}
	
	
	/**
	 * Fits the map to the E6 bounds of all vehicles. For example, latitudes 50.0 and 50.5 give
	 * lat_min 50000000 and lat_max 50500000, used as the south and north edges. The box is then
	 * widened by one extra zoom-out step.
	 */
	public static void showAllVehicles(){
        if (DNS.vehicles == null || DNS.vehicles.isEmpty()) return;
        int lat_min = Integer.MAX_VALUE;
        int lat_max = Integer.MIN_VALUE;
        int lon_min = Integer.MAX_VALUE;
        int lon_max = Integer.MIN_VALUE;
        for (Vehicle poi:DNS.vehicles){
                GeoPoint g = (GeoPoint) poi.getPosition();
                if (g.getLatitudeE6() < lat_min)
                        lat_min = g.getLatitudeE6();
                if (g.getLatitudeE6() > lat_max)
                        lat_max = g.getLatitudeE6();
                if (g.getLongitudeE6() < lon_min)
                        lon_min = g.getLongitudeE6();
                if (g.getLongitudeE6() > lon_max)
                        lon_max = g.getLongitudeE6();
        }
        mv.zoomToBoundingBox(new BoundingBoxE6(lat_max, lon_max, lat_min, lon_min));
        mv.getController().zoomOut();
	}
	
	public static void mapInvalidate(){
		// MapView must be touched on the UI thread, so the redraw is posted there; this lets it be
		// called from a background thread.
		Handler refresh = new Handler(Looper.getMainLooper());
		refresh.post(new Runnable() {
		    public void run()
		    {
		    	mv.invalidate();
		    }
		});
	}
	
	public static void goToVehicles(){
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
		    public void run()
		    {
		    	TrackerMap.showAllVehicles();
		    }
		});
	}
	
	/**
	 * Posted to the main looper so it can be called off the UI thread; closing before showing
	 * redisplays the window.
	 */
	public static void reopenInfoWindow(final Marker marker){
		// close and show the info window again on the UI thread
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
		    public void run()
		    {
		    	marker.closeInfoWindow();
		    	marker.showInfoWindow();
		    }
		});
	}
}
