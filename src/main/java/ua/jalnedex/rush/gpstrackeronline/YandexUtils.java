/*
 * Converts between geographic degrees, ellipsoidal Mercator metres, integer tile-pixel coordinates
 * and tile indices. Forward path: geoToMercator, then mercatorToTiles, then getTile. Reverse path:
 * ReGetTile, then tileToMercator, then mercatorToGeo. Every method is static and keeps no state.
 */
package ua.jalnedex.rush.gpstrackeronline;

public class YandexUtils {
    public static double[] geoToMercator(double[] geoXY) {
        double ex;
        double a = 6378137.0, e = 0.0818191908426; // большая полуось и эксцентриситет эллипсоида
        // Index 0 is taken as longitude and index 1 as latitude, both in degrees. For example, the
        // point (0, 0) maps to (0, 0), because tan(π/4) is 1 and log 1 is 0.
        double x = geoXY[0] * Math.PI / 180.0, y = geoXY[1] * Math.PI / 180.0;
        ex = a * x;
        y = Math.tan(Math.PI / 4 + y / 2) / Math.pow((Math.tan(Math.PI / 4 + Math.asin(e * Math.sin(y)) / 2)), e);
        y = a * Math.log(y);
        return new double[]{ex, y};
    }

    public static double[] mercatorToGeo(double[] mercatorXY) {
        double a = 6378137.0;
        double phiZero = Math.PI / 2 - 2 * Math.atan(1 / Math.exp(mercatorXY[1] / a));
        // ряд для перехода от сферической широты к эллипсоидальной
        double phi = phiZero + Math.sin(2 * phiZero) * 0.003356551468879694
                + Math.sin(4 * phiZero) * 6.57187271079536e-06
                + Math.sin(6 * phiZero) * 1.764564338702e-08
                + Math.sin(8 * phiZero) * 5.328478445e-11;
        // Longitude needs no series: it is just metres divided by the semi-major axis.
        double x = mercatorXY[0] / a;
        return new double[]{x * 180.0 / Math.PI, phi * 180.0 / Math.PI};
    }

    public static double[] mercatorToTiles(double[] mercator) {
        // Rounded before clamping, so a result below zero becomes 0.
        double x = Math.round((mercator[0] + 20037508.342789) * 53.5865938);
        double y = Math.round((20037508.342789 - mercator[1]) * 53.5865938);
        // Clamped to 0..2^31 − 1.
        x = boundaryRestrict(x, 0, Integer.MAX_VALUE);
        y = boundaryRestrict(y, 0, Integer.MAX_VALUE);
        return new double[]{x, y};
    }

    public static double[] tileToMercator(long[] xy) {
        return new double[]{Math.round(xy[0] / 53.5865938 - 20037508.342789),
                Math.round(20037508.342789 - xy[1] / 53.5865938)};
    }

    public static double boundaryRestrict(double src, double min, double max) {
        // If min is greater than max, the result is always min.
        return Math.max(Math.min(src, max), min);
    }

    public static int toScale(int zoom) {
        // Zoom 15 gives a shift of 8; zoom 23 gives 0, and a zoom above 23 gives a negative shift.
        return 23 - zoom;
    }

    public static long[] getTile(double[] xy, int zoom) {
        long tileShift = 8; // log2 размера тайла (256)
        long scale = toScale(zoom);
        // Casting to long truncates, then two right shifts divide by 2^(scale+8). For example, at
        // zoom 15, x = 1,000,000 gives 1,000,000 >> 16 = 15.
        long tileX = (long) xy[0] >> scale;
        long tileY = (long) xy[1] >> scale;
        tileX >>= tileShift;
        tileY >>= tileShift;
        return new long[]{tileX, tileY};
    }

    public static double[] ReGetTile(long[] xyTiles, int zoom) {
        long tileShift = 8; // log2 размера тайла (256)
        long scale = toScale(zoom); // коэффициент понижения точности
        // Inverse of getTile, but it returns only the tile's top-left corner. For example, tile 15
        // at zoom 15 gives 15 << 16 = 983,040, and the bits dropped by getTile are not recovered.
        long tileX = xyTiles[0] << scale; // понижаем точность
        long tileY = xyTiles[1] << scale;
        tileX <<= tileShift; // восстанавливаем положение левого верхнего угла (псевдо) тайла
        tileY <<= tileShift;
        return new double[]{tileX, tileY};
    }
}
