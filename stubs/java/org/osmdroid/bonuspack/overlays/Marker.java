/*
 * Stand-in for osmbonuspack's Marker, which no registry here serves: written from this app's
 * calls, on top of osmdroid 4.3.
 */
package org.osmdroid.bonuspack.overlays;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/** An icon at a position, with an anchor, rotation, alpha and an info window. */
public class Marker extends Overlay {
    public static final float ANCHOR_CENTER = 0.5f;

    protected GeoPoint mPosition = new GeoPoint(0.0, 0.0);
    protected Drawable mIcon;
    protected float mAnchorU = ANCHOR_CENTER, mAnchorV = 1.0f;
    protected float mIWAnchorU = ANCHOR_CENTER, mIWAnchorV = 0.0f;
    protected float mRotation;
    protected float mAlpha = 1.0f;
    protected InfoWindow mInfoWindow;
    /** Where the position was last drawn; draw() and hitTest() update this one object in place. */
    protected Point mPositionPixels = new Point();

    public Marker(MapView mapView) {
        super(mapView.getContext());
    }

    public void setAnchor(float anchorU, float anchorV) {
        mAnchorU = anchorU;
        mAnchorV = anchorV;
    }

    public void setInfoWindowAnchor(float anchorU, float anchorV) {
        mIWAnchorU = anchorU;
        mIWAnchorV = anchorV;
    }

    public void setInfoWindow(InfoWindow infoWindow) {
        mInfoWindow = infoWindow;
    }

    public void setPosition(GeoPoint position) {
        mPosition = position.clone();
    }

    public GeoPoint getPosition() {
        return mPosition;
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public void setAlpha(float alpha) {
        mAlpha = alpha;
    }

    /** The icon's bounds around the projected position, by its anchor. */
    private Rect iconBounds(Projection projection) {
        projection.toPixels(mPosition, mPositionPixels);
        int width = mIcon.getIntrinsicWidth(), height = mIcon.getIntrinsicHeight();
        int left = mPositionPixels.x - Math.round(width * mAnchorU);
        int top = mPositionPixels.y - Math.round(height * mAnchorV);
        return new Rect(left, top, left + width, top + height);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // A marker with no icon draws nothing, and hitTest never hits it. osmbonuspack's Marker
        // starts out with a default icon instead.
        if (shadow || mIcon == null) return;
        mIcon.setBounds(iconBounds(mapView.getProjection()));
        mIcon.setAlpha(Math.max(0, Math.min(255, (int) (mAlpha * 255))));
        canvas.save();
        canvas.rotate(mRotation, mPositionPixels.x, mPositionPixels.y);
        mIcon.draw(canvas);
        canvas.restore();
    }

    public boolean hitTest(MotionEvent event, MapView mapView) {
        if (mIcon == null) return false;
        Projection projection = mapView.getProjection();
        Point tap = projection.toPixels(projection.fromPixels((int) event.getX(), (int) event.getY()), null);
        return iconBounds(projection).contains(tap.x, tap.y);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        return hitTest(event, mapView) && onMarkerClickDefault(this, mapView);
    }

    protected boolean onMarkerClickDefault(Marker marker, MapView mapView) {
        marker.showInfoWindow();
        mapView.getController().animateTo(marker.getPosition());
        return true;
    }

    /** Opens the info window above the icon, at the info window anchor. */
    public void showInfoWindow() {
        if (mInfoWindow == null) return;
        int width = mIcon == null ? 0 : mIcon.getIntrinsicWidth();
        int height = mIcon == null ? 0 : mIcon.getIntrinsicHeight();
        mInfoWindow.open(this, mPosition, Math.round((mIWAnchorU - mAnchorU) * width),
                Math.round((mIWAnchorV - mAnchorV) * height));
    }

    public void closeInfoWindow() {
        if (mInfoWindow != null) mInfoWindow.close();
    }
}
