/*
 * Equal-area cylindrical projection onto a map 1000 units wide, with its height fixed by RADIUS.
 */
package com.garsabex.mapquiz.blankmapquiz.projections;

import android.graphics.PointF;

public class GallPetersProjection implements Projection {

    private final static float RADIUS = (float) (500 * Math.sqrt(2) / Math.PI);

    @Override
    public void lonLatToScreenCoords(float lon, float lat, PointF output) {
        // RADIUS·π/√2 equals 500, so longitude -180..180 maps linearly to x 0..1000.
        output.x = (float) (RADIUS * Math.PI * lon / (Math.sqrt(2) * 180)) + 500;
        // RADIUS·√2 is 1000/π, so latitude -90..90 maps through sin to y 0..about 636.6, the value
        // preferredHeight returns.
        output.y = (float) (RADIUS * Math.sqrt(2) * Math.sin(Math.PI * lat / 180)) + (float) (RADIUS * Math.sqrt(2));
    }

    @Override
    public float preferredHeight() {
        return (float) (2 * RADIUS * Math.sqrt(2));
    }
}
