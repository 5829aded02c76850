/*
 * Stand-in for osmbonuspack's Polygon, which no registry here serves: written from this app's
 * calls, on top of osmdroid 4.3.
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/** A filled, outlined polygon through geographic points. */
public class Polygon extends Overlay {
    private List<GeoPoint> mPoints = new ArrayList<>();
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    /**
     * The paints keep Paint's default black colour, so the fill is opaque black until setFillColor
     * is called. osmbonuspack's Polygon starts with a transparent fill and a black 10-pixel
     * outline.
     */
    public Polygon(Context ctx) {
        super(ctx);
        mFillPaint.setStyle(Paint.Style.FILL);
        mOutlinePaint.setStyle(Paint.Style.STROKE);
    }

    public void setPoints(List<GeoPoint> points) {
        mPoints = new ArrayList<>(points);
    }

    public void setFillColor(int color) {
        mFillPaint.setColor(color);
    }

    public void setStrokeColor(int color) {
        mOutlinePaint.setColor(color);
    }

    public void setStrokeWidth(float width) {
        mOutlinePaint.setStrokeWidth(width);
    }

    /** Points on the circle of radiusInMetres around centre, one every 6 degrees of bearing. */
    public static ArrayList<GeoPoint> pointsAsCircle(GeoPoint centre, double radiusInMetres) {
        ArrayList<GeoPoint> circle = new ArrayList<>(60);
        for (int bearing = 0; bearing < 360; bearing += 6) {
            circle.add(centre.destinationPoint(radiusInMetres, bearing));
        }
        return circle;
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow || mPoints.size() < 2) return;
        Projection projection = mapView.getProjection();
        Point p = new Point();
        mPath.rewind();
        for (int i = 0; i < mPoints.size(); i++) {
            projection.toPixels(mPoints.get(i), p);
            if (i == 0) mPath.moveTo(p.x, p.y);
            else mPath.lineTo(p.x, p.y);
        }
        mPath.close();
        canvas.drawPath(mPath, mFillPaint);
        canvas.drawPath(mPath, mOutlinePaint);
    }
}
