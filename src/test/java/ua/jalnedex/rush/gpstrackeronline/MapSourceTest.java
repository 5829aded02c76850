/*
 * Robolectric tests of the map screen's tile sources, built on AppTestBase's openMap, waitFor and
 * drawFrame. One test downloads the offline map through the start dialog and selects spinner entry
 * 0. It then draws frames until osmdroid writes a rendered tile to its Offline cache and reads
 * that tile back through the activity's provider. Another test checks the tile URLs and overlay
 * for spinner entries 1 and 2. The rest call YandexTilesOverlay.shift and YandexUtils directly.
 * The tests share the static MapActivity.spinner, MapActivity.map and DNS fields, so each
 * selection is awaited before the next.
 */
package ua.jalnedex.rush.gpstrackeronline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.util.TileSystem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MapSourceTest extends AppTestBase {

    private static final double[] KYIV = {30.52, 50.45}; // longitude, latitude

    @Test
    public void theMapDownloadedOnTheMapScreenRendersTheOfflineTilesTheMapShows() {
        MapActivity activity = openMap().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.downloadButton).performClick(); // no map file yet
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.map_dl_success)));
        assertTrue(new File(DNS.mapFilePath).exists());
        // A Spinner gives no selection event when it is set to the position it already holds, so
        // the test goes through entry 1 and back to 0; each wait holds until DNS.lastSpinSel shows
        // the selection was handled.
        MapActivity.spinner.setSelection(1);
        waitFor(() -> DNS.lastSpinSel == 1);
        MapActivity.spinner.setSelection(0);
        waitFor(() -> DNS.lastSpinSel == 0);
        int zoom = MapActivity.map.getZoomLevel();
        // osmdroid's file cache is laid out as tiles/<source>/<zoom>/<x>/<y>.<ext>, and the lines
        // below parse that layout.
        File cache = new File(Environment.getExternalStorageDirectory(), "osmdroid/tiles/Offline/" + zoom);
        waitFor(() -> {
            drawFrame(MapActivity.map); // the map asks for the tiles it shows
            File[] columns = cache.listFiles();
            // Holds only once at least one column folder holds a tile file with bytes in it, so a
            // file that is still empty does not count.
            return columns != null && columns.length > 0 && columns[0].listFiles().length > 0
                    && columns[0].listFiles()[0].length() > 0;
        });
        File column = cache.listFiles()[0];
        // x comes from the folder name and y from the file name up to its first dot, e.g. a file
        // 598/345.png at zoom 10 gives MapTile(10, 598, 345).
        MapTile rendered = new MapTile(zoom, Integer.parseInt(column.getName()),
                Integer.parseInt(column.listFiles()[0].getName().split("\\.")[0]));
        waitFor(() -> {
            drawFrame(MapActivity.map); // read back from the cache
            return activity.tileProvider.getMapTile(rendered) != null;
        });
        // This is an exact class check rather than instanceof, so a subclass such as
        // YandexTilesOverlay would fail it.
        assertTrue(activity.tilesOverlay.getClass() == org.osmdroid.views.overlay.TilesOverlay.class);
    }

    @Test
    public void googleAndYandexBuildTileUrlsAndYandexGetsItsOverlay() {
        MapActivity activity = openMap().get();
        MapActivity.spinner.setSelection(1);
        waitFor(() -> DNS.lastSpinSel == 1);
        // The URL carries the tile as x, y and z query values in that order, so tile (10, 598,
        // 345) must end in &x=598&y=345&z=10.
        String google = ((MapTileSource) activity.tileSource).getTileURLString(new MapTile(10, 598, 345));
        assertTrue(google, google.startsWith("http://mt") && google.endsWith("&x=598&y=345&z=10"));
        MapActivity.spinner.setSelection(2);
        waitFor(() -> DNS.lastSpinSel == 2);
        String yandex = ((MapTileSource) activity.tileSource).getTileURLString(new MapTile(11, 1196, 691));
        assertTrue(yandex, yandex.contains("maps.yandex.net") && yandex.endsWith("&x=1196&y=691&z=11"));
        // Choosing the Yandex source also swaps the tiles overlay, which draws the shift tested
        // below.
        assertTrue(activity.tilesOverlay instanceof YandexTilesOverlay);
    }

    @Test
    public void yandexTilesMoveNorthByTheDifferenceOfTheProjections() {
        // The shift is in pixels, and negative means the tile is drawn higher. It roughly doubles
        // from zoom 10 to 11 because pixel distances double per zoom. Near the equator the two
        // projections agree, so it is about 0, and at 60 degrees it is larger than at Kyiv.
        assertEquals(-216, shiftAt(KYIV, 10), 2);
        assertEquals(-431, shiftAt(KYIV, 11), 3);
        assertEquals(0, shiftAt(new double[]{30.52, 0.3}, 10), 1);
        assertTrue(shiftAt(new double[]{30.52, 60.0}, 10) < shiftAt(KYIV, 10));
    }

    /**
     * Projects the point to pixels and snaps it down to its tile's top-left corner, e.g. with
     * 256-pixel tiles p.x 153100 gives 153100 / 256 * 256 = 153088, the left of column 598.
     * TileSystem takes latitude first, so the array indices are swapped here.
     */
    private static int shiftAt(double[] lonLat, int zoom) {
        int size = TileSystem.getTileSize();
        Point p = TileSystem.LatLongToPixelXY(lonLat[1], lonLat[0], zoom, null);
        Rect tile = new Rect(p.x / size * size, p.y / size * size, p.x / size * size + size, p.y / size * size + size);
        return YandexTilesOverlay.shift(tile, zoom);
    }

    @Test
    public void yandexUtilsConvertBothWays() {
        double[] mercator = YandexUtils.geoToMercator(KYIV);
        assertArrayEquals(KYIV, YandexUtils.mercatorToGeo(mercator), 1e-7);
        // Truncating the tile units to whole numbers and converting back must land within one
        // metre of the Mercator point.
        double[] units = YandexUtils.mercatorToTiles(mercator);
        double[] back = YandexUtils.tileToMercator(new long[]{(long) units[0], (long) units[1]});
        assertArrayEquals(mercator, back, 1.0);
        assertArrayEquals(new long[]{598, 346}, YandexUtils.getTile(units, 10)); // 345 in spherical Mercator
        double[] corner = YandexUtils.ReGetTile(new long[]{598, 346}, 10);
        // At zoom 10 one tile spans 2^21 units, which places the units on a 2^31 scale. ReGetTile
        // gives the tile's top-left corner in those units, so the point must lie less than one
        // span from it on each axis.
        assertTrue(corner[0] <= units[0] && units[0] < corner[0] + (1 << 21));
        assertTrue(corner[1] <= units[1] && units[1] < corner[1] + (1 << 21));
        // Coordinates far outside the projection clamp to the ends of the range: x to 0 and y to
        // 2^31 - 1, which shows y grows southward.
        assertArrayEquals(new double[]{0, (1L << 31) - 1}, YandexUtils.mercatorToTiles(new double[]{-3e7, -3e7}), 0);
    }
}
