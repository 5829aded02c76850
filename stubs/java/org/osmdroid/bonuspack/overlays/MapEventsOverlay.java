/*
 * Stand-in for osmbonuspack's MapEventsOverlay, which no registry here serves: written from
 * this app's calls, on top of osmdroid 4.3.
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/** Draws nothing; hands taps and long presses on the map to its receiver. */
public class MapEventsOverlay extends Overlay {
    private final MapEventsReceiver mReceiver;

    public MapEventsOverlay(Context ctx, MapEventsReceiver receiver) {
        super(ctx);
        mReceiver = receiver;
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        return mReceiver.singleTapConfirmedHelper(where(event, mapView));
    }

    @Override
    public boolean onLongPress(MotionEvent event, MapView mapView) {
        return mReceiver.longPressHelper(where(event, mapView));
    }

    private static GeoPoint where(MotionEvent event, MapView mapView) {
        return (GeoPoint) mapView.getProjection().fromPixels((int) event.getX(), (int) event.getY());
    }
}
