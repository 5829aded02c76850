/*
 * Stand-in for osmbonuspack's RadiusMarkerClusterer, which no registry here serves: written
 * from this app's calls, on top of osmdroid 4.3.
 */
package org.osmdroid.bonuspack.clustering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * Draws its markers; at or below the max clustering zoom, markers within a radius of a
 * cluster's first marker are drawn as one icon with their count. Taps and long presses go to
 * the markers drawn on their own.
 */
public class RadiusMarkerClusterer extends Overlay {
    private final List<Marker> mItems = new CopyOnWriteArrayList<>();
    private final List<Marker> mShown = new CopyOnWriteArrayList<>();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mRadiusInPixels;
    private Bitmap mClusterIcon;
    private int mMaxClusteringZoomLevel = 17;

    public RadiusMarkerClusterer(Context ctx) {
        super(ctx);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setFakeBoldText(true);
        mRadiusInPixels = (int) (80 * ctx.getResources().getDisplayMetrics().density);
    }

    public void setIcon(Bitmap icon) {
        mClusterIcon = icon;
    }

    public Paint getTextPaint() {
        return mTextPaint;
    }

    /** The app names its clusterer; this stand-in shows no name. */
    public void setName(String name) {
    }

    public void setMaxClusteringZoomLevel(int zoom) {
        mMaxClusteringZoomLevel = zoom;
    }

    public void add(Marker marker) {
        mItems.add(marker);
    }

    /**
     * Regroups the markers on every draw, so a moved marker joins its new cluster at once.
     * osmbonuspack's clusterer regroups only when the zoom level changes.
     */
    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) return;
        Projection projection = mapView.getProjection();
        boolean clustering = projection.getZoomLevel() <= mMaxClusteringZoomLevel;
        List<Point> centres = new ArrayList<>();
        List<List<Marker>> clusters = new ArrayList<>();
        for (Marker marker : mItems) {
            Point p = projection.toPixels(marker.getPosition(), null);
            int i = 0;
            while (i < centres.size() && !(clustering && Math.hypot(centres.get(i).x - p.x, centres.get(i).y - p.y) <= mRadiusInPixels)) i++;
            if (i == centres.size()) {
                centres.add(p);
                clusters.add(new ArrayList<Marker>());
            }
            clusters.get(i).add(marker);
        }
        mShown.clear();
        for (int i = 0; i < clusters.size(); i++) {
            List<Marker> cluster = clusters.get(i);
            if (cluster.size() == 1) {
                cluster.get(0).draw(canvas, mapView, false);
                mShown.add(cluster.get(0));
            } else {
                Point c = centres.get(i);
                canvas.drawBitmap(mClusterIcon, c.x - mClusterIcon.getWidth() / 2f, c.y - mClusterIcon.getHeight() / 2f, null);
                canvas.drawText(String.valueOf(cluster.size()), c.x, c.y + mTextPaint.getTextSize() / 3, mTextPaint);
            }
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        for (int i = mShown.size() - 1; i >= 0; i--) {
            if (mShown.get(i).onSingleTapConfirmed(event, mapView)) return true;
        }
        return false;
    }

    @Override
    public boolean onLongPress(MotionEvent event, MapView mapView) {
        for (int i = mShown.size() - 1; i >= 0; i--) {
            if (mShown.get(i).onLongPress(event, mapView)) return true;
        }
        return false;
    }
}
