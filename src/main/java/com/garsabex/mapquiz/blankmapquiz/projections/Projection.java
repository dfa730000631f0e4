/*
 * Contract for turning longitude and latitude in degrees into coordinates on a map PREFERRED_WIDTH
 * wide and preferredHeight tall. Results are written into the caller's output point.
 */
package com.garsabex.mapquiz.blankmapquiz.projections;

import android.graphics.PointF;

public interface Projection {
    float PREFERRED_WIDTH = 1000f;
    float preferredHeight();
    void lonLatToScreenCoords(float lon, float lat, PointF output);
}
