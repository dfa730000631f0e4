package com.garsabex.mapquiz.blankmapquiz;

/**
 * A delegate for map image drawing callbacks
 */

public interface MapImageDelegate {
  /** Invoked when the map image has been updated. */
  void onMapImageUpdated(MapImage image);
}
