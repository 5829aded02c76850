/*
 * Stand-in for osmbonuspack's InfoWindow, which no registry here serves: written from this
 * app's calls, on top of osmdroid 4.3.
 */
package org.osmdroid.bonuspack.overlays;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/** A view shown on the map above an item; subclasses fill it in onOpen. */
public abstract class InfoWindow {
    protected View mView;
    protected MapView mMapView;
    private boolean mIsOpen;

    public InfoWindow(int layoutResId, MapView mapView) {
        mMapView = mapView;
        mView = LayoutInflater.from(mapView.getContext()).inflate(layoutResId, mapView, false);
    }

    /** Closes the window if it is open, then opens it for item, offset from position in pixels. */
    public void open(Object item, GeoPoint position, int offsetX, int offsetY) {
        close();
        onOpen(item);
        mMapView.addView(mView, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, position, MapView.LayoutParams.BOTTOM_CENTER, offsetX, offsetY));
        mIsOpen = true;
    }

    public void close() {
        if (mIsOpen) {
            mIsOpen = false;
            mMapView.removeView(mView);
            onClose();
        }
    }

    public abstract void onOpen(Object item);

    public abstract void onClose();
}
