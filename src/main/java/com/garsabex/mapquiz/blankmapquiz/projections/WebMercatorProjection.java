/*
 * Web Mercator projection onto a 1000 by 1000 square: x grows linearly with longitude and y grows
 * with latitude, reaching 500 at the equator.
 */
package com.garsabex.mapquiz.blankmapquiz.projections;

import android.graphics.PointF;

public class WebMercatorProjection implements Projection {

    // PREFERRED_WIDTH / (2 * PI)
    private final static float SCALE_FACTOR = 159.15494F;
    /**
     * About 85.05 degrees, the latitude at which the Mercator log term reaches ±π, so clamped
     * input lands exactly on y 0 and 1000.
     */
    private final static float LATITUDE_CUTOFF_DEGREES = (float) ((Math.atan(Math.exp(Math.PI)) * 2.0 - Math.PI / 2.0) * 180.0 / Math.PI);

    @Override
    public void lonLatToScreenCoords(float lon, float lat, PointF output) {
        // Cutoff at high lat - Mercator goes to infinity
        lat = Math.min(LATITUDE_CUTOFF_DEGREES, Math.max(-LATITUDE_CUTOFF_DEGREES, lat));

        // Longitude -180 gives 0 and 180 gives 2π·SCALE_FACTOR, which is 1000.
        output.x = (float) (Math.PI + Math.PI * lon / 180) * SCALE_FACTOR;
        output.y = (float) (Math.PI - Math.log(Math.tan(Math.PI / 4 - Math.PI * lat / 360))) * SCALE_FACTOR;
    }

    @Override
    public float preferredHeight() {
        return PREFERRED_WIDTH;
    }
}
