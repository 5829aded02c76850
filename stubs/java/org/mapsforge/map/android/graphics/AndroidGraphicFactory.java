/*
 * Stand-in for mapsforge-map-android's AndroidGraphicFactory, which no registry serves at 0.4.x:
 * mapsforge renders with the served mapsforge-map-awt 0.4.3, and its PNG goes to Android.
 */
package org.mapsforge.map.android.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.map.awt.AwtGraphicFactory;

public final class AndroidGraphicFactory {
    public static final GraphicFactory INSTANCE = AwtGraphicFactory.INSTANCE;

    private AndroidGraphicFactory() {
    }

    /** The rendered tile as an Android bitmap. */
    public static Bitmap getBitmap(TileBitmap tileBitmap) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            tileBitmap.compress(png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
    }
}
