/*
 * Equirectangular projection: longitude and latitude scale linearly into a 1000 by 500 map, and
 * U.mapToDomain wraps input that falls outside back onto it. For example, longitude 190 gives x of
 * about 27.8, while 180 stays at 1000.
 */
package com.garsabex.mapquiz.blankmapquiz.projections;

import android.graphics.PointF;

import com.garsabex.mapquiz.blankmapquiz.U;

public class PlateCarreeProjection implements Projection {

    private final float preferredHeight = PREFERRED_WIDTH / 2.f;

    @Override
    public void lonLatToScreenCoords(float lon, float lat, PointF output) {
        output.x = U.mapToDomain((lon + 180) / 360 * PREFERRED_WIDTH, 0, PREFERRED_WIDTH, true);
        output.y = U.mapToDomain((lat + 90) / 180 * preferredHeight, 0, preferredHeight, true);
    }

    @Override
    public float preferredHeight() {
        return preferredHeight;
    }
}
