package ua.jalnedex.rush.gpstrackeronline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * Yandex cuts its tiles in ellipsoidal Mercator, osmdroid lays them out in spherical Mercator:
 * each tile is drawn moved by the difference between the two at its latitude.
 */
public class YandexTilesOverlay extends TilesOverlay {
    private int zoom;

    public YandexTilesOverlay(MapTileProviderBase tileProvider, Context context) {
        super(tileProvider, context);
    }

    @Override
    public void drawTiles(Canvas c, Projection projection, int zoomLevel, int tileSizePx, Rect viewPort) {
        zoom = zoomLevel;
        super.drawTiles(c, projection, zoomLevel, tileSizePx, viewPort);
    }

    @Override
    protected void onTileReadyToDraw(Canvas c, Drawable currentMapTile, Rect tileRect) {
        tileRect.offset(0, shift(tileRect, zoom));
        super.onTileReadyToDraw(c, currentMapTile, tileRect);
    }

    /**
     * Pixels to move the tile that fills tileRect (Mercator pixels, negative: north), so that the
     * place at its middle lands where spherical Mercator puts it.
     */
    static int shift(Rect tileRect, int zoom) {
        int size = tileRect.height();
        double[] corner = YandexUtils.ReGetTile(new long[]{tileRect.left / size, tileRect.top / size}, zoom);
        long half = 1L << (YandexUtils.toScale(zoom) + 7); // half a 256 px tile in Yandex units
        double[] geo = YandexUtils.mercatorToGeo(YandexUtils.tileToMercator(
                new long[]{(long) corner[0] + half, (long) corner[1] + half}));
        Point spherical = TileSystem.LatLongToPixelXY(geo[1], geo[0], zoom, null);
        return Math.round(spherical.y * (float) size / TileSystem.getTileSize()) - (tileRect.top + size / 2);
    }
}
