/*
 * Supplies map tiles to osmdroid in one of two ways, chosen by the source name. For "Offline" it
 * renders the tile from the local mapsforge map file with the built-in Osmarender theme. It writes
 * that tile as a JPEG into the per-source cache directory and returns an empty URL. For "Google"
 * or "Yandex" it returns the base URL with x, y and z appended. The map database is static, so all
 * instances share it and rendering is serialized on it.
 */
package ua.jalnedex.rush.gpstrackeronline;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.IOUtils;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.renderer.DatabaseRenderer;
import org.mapsforge.map.layer.renderer.RendererJob;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.reader.MapDatabase;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

public class MapTileSource extends XYTileSource {

    /**
     * JPEG quality drops by ten per unit of DNS.dpi, e.g. a dpi of 2 gives 80; the value is fixed
     * when the class loads.
     */
    private static final int CACHE_QUALITY = 100 - (int) (DNS.dpi * 10);
    protected static File mapFile = new File(DNS.mapFilePath);
    private static MapDatabase mapDatabase;
    private String mapName;
    private String mapDir;
    private DisplayModel displayModel;
    private XmlRenderTheme xmlRenderTheme;
    private DatabaseRenderer databaseRenderer;

    protected MapTileSource(String aName, ResourceProxy.string aResourceId, int aZoomMinLevel,
                            int aZoomMaxLevel, int aTileSizePixels, String aImageFilenameEnding,
                            String[] aBaseUrl) {
        super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels,
                aImageFilenameEnding, aBaseUrl);

        mapName = aName;
        // The cache path is external storage plus /osmdroid/tiles/ and the source name, created up
        // front.
        mapDir = Environment.getExternalStorageDirectory().getPath() + "/osmdroid/tiles/" + mapName + "/";
        new File(mapDir).mkdirs();
        displayModel = new DisplayModel();
        displayModel.setFixedTileSize(aTileSizePixels);
        xmlRenderTheme = InternalRenderTheme.OSMARENDER;
        // Each new instance reopens the shared database on DNS.mapFilePath and builds its own
        // renderer over it.
        mapDatabase = new MapDatabase();
        mapDatabase.openFile(mapFile);
        databaseRenderer = new DatabaseRenderer(mapDatabase, AndroidGraphicFactory.INSTANCE);
    }

    @Override
    public String getTileURLString(MapTile aTile) {
        String url = "";
        long x = aTile.getX();
        long y = aTile.getY();
        byte zoom = (byte) aTile.getZoomLevel();
        Tile tile = new Tile(x, y, zoom);
        // E.g. zoom 12, x 2390, y 1380 gives .../tiles/Offline/12/2390/1380.png.tile for the
        // offline source, or the base URL plus &x=2390&y=1380&z=12 for an online one.
        String tileDir = mapDir + zoom + "/" + x + "/";
        File cachedTile = new File(tileDir + y + ".png.tile");
        // Any other source name returns the empty string without rendering.
        if (mapName.equals("Offline")) {
            OutputStream outputStream = null;
            RendererJob rendererJob = new RendererJob(tile, mapFile, xmlRenderTheme, displayModel,
                    1, false);
            TileBitmap tileBitmap;
            // Rendering reads the static database shared by all instances, so each call locks on
            // it.
            synchronized (mapDatabase) {
                tileBitmap = databaseRenderer.executeJob(rendererJob);
            }
            Bitmap bitmap = AndroidGraphicFactory.getBitmap(tileBitmap);
            new File(tileDir).mkdirs();
            try {
                outputStream = new FileOutputStream(cachedTile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, CACHE_QUALITY, outputStream);
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                // Runs whether or not the compress step succeeded.
                IOUtils.closeQuietly(outputStream);
            }
        } else if (mapName.equals("Google") || mapName.equals("Yandex")) {
            url = getBaseUrl() + "&x=" + x + "&y=" + y + "&z=" + zoom;
        }
        return url;
    }
}
