/*
 * Holds one closed polygon ring projected to screen coordinates, both as an Android Path for
 * drawing and as vertex arrays plus a bounding box for hit-testing. toPaths parses little-endian
 * WKB polygon or multipolygon geometry. Each polygon's first ring becomes a MapPath and its later
 * rings are attached as holes, which contains excludes and which are appended to the drawn path.
 */
package com.garsabex.mapquiz.blankmapquiz;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.garsabex.mapquiz.blankmapquiz.projections.Projection;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

public class MapPath {

  private Path mPath;
  private float[] mX;
  private float[] mY;
  private RectF mBounds;
  private MapPath[] mHoles;

  /** Constructs a new MapPath by creating a path from a series of longitude and latitude coords. */
  public MapPath(final float[] longitudes, final float[] latitudes, Projection projection) {
    if (longitudes.length != latitudes.length || longitudes.length == 0) {
      throw new IllegalArgumentException("x and y array must be non-null, have at least one element, and have equal length");
    }
    mX = new float[longitudes.length];
    mY = new float[latitudes.length];

    mPath = new Path();
    PointF point = new PointF();
    projection.lonLatToScreenCoords(longitudes[0], latitudes[0], point);
    mPath.moveTo(point.x, point.y);
    mX[0] = point.x;
    mY[0] = point.y;
    float left = point.x, right = point.x, top = point.y, bottom = point.y;
    for (int i = 1; i < longitudes.length; i++) {
      projection.lonLatToScreenCoords(longitudes[i], latitudes[i], point);
      mPath.lineTo(point.x, point.y);
      mX[i] = point.x;
      mY[i] = point.y;

      left = Math.min(left, point.x);
      right = Math.max(right, point.x);
      top = Math.min(top, point.y);
      bottom = Math.max(bottom, point.y);
    }
    // Close the ring back to the first projected vertex.
    mPath.lineTo(mX[0], mY[0]);

    mBounds = new RectF(left, top, right, bottom);
  }

  /**
   * The hole is stored for contains and its contour appended to this path for drawing; the fill
   * type is toggled around the append so it ends as it began.
   */
  public void addHole(MapPath hole) {
    final MapPath[] newHoles = new MapPath[mHoles == null ? 1 : (mHoles.length + 1)];
    if (mHoles != null) {
      System.arraycopy(mHoles, 0, newHoles, 0, mHoles.length);
    }
    newHoles[newHoles.length - 1] = hole;
    mHoles = newHoles;

    mPath.toggleInverseFillType();
    mPath.addPath(hole.getPath());
    mPath.toggleInverseFillType();
  }

  public Path getPath() {
    return mPath;
  }

  public RectF getBounds() {
    return mBounds;
  }

  /** Returns true if a point is contained within this path. */
  public boolean contains(float x, float y) {
    // Cheap bounding-box rejection before the hole and edge tests.
    if (!mBounds.contains(x, y)) {
      return false;
    }
    if (mHoles != null) {
      for (MapPath h : mHoles) {
        if (h.contains(x, y)) {
          return false;
        }
      }
    }
    boolean c = false;
    // Even-odd ray cast: each edge that straddles the line at y and crosses it right of x flips
    // the result. Horizontal edges never straddle, so the division is never by zero. For the
    // square (0,0)-(10,10) and point (5,5), only the edge at x = 10 counts, giving true.
    for (int i = 0, j = mX.length - 1; i < mX.length; j = i++) {
      if ((mY[i] > y) != (mY[j] > y) &&
          (x < (mX[j] - mX[i]) * (y - mY[i]) / (mY[j] - mY[i]) + mX[i])) {
        c = !c;
      }
    }
    return c;
  }

  public static ArrayList<MapPath> toPaths(byte[] buffer, Projection projection) throws IOException {
    final ArrayList<MapPath> paths = new ArrayList<>();
    final ByteBuffer wkb = ByteBuffer.wrap(buffer);
    wkb.order(ByteOrder.LITTLE_ENDIAN);
    // The byte-order flag is read and ignored; the buffer is always read little-endian.
    wkb.get(); // just assume little endian
    switch (wkb.getInt()) {
    case 3: // polygon
      addPolygonPaths(wkb, paths, false, projection);
      break;
    case 6: // multipolygon
      addMultiPolygonPaths(wkb, paths, projection);
      break;
    // Other geometry types leave the list empty.
    default:
      Log.d("map", "Error: unknown WKB type");
    }
    return paths;
  }

  private static void addMultiPolygonPaths(ByteBuffer wkb, ArrayList<MapPath> paths, Projection projection) {
    final int numPolygons = wkb.getInt();
    for (int i = 0; i < numPolygons; i++) {
      addPolygonPaths(wkb, paths, true, projection);
    }
  }

  private static void addPolygonPaths(ByteBuffer wkb, ArrayList<MapPath> paths, boolean hasHeader, Projection projection) {
    if (hasHeader) {
      // Polygons inside a multipolygon carry their own order byte and type.
      wkb.get(); /* byte order */
      wkb.getInt(); /* type (always polygon) */
    }
    final int numRings = wkb.getInt();
    MapPath newPath = null;
    for (int i = 0; i < numRings; i++) {
      // Ring 0 is the outer boundary and any further rings are holes in it; a polygon with zero
      // rings adds nothing.
      if (i == 0) {
        newPath = ringToPath(wkb, projection);
        paths.add(newPath);
      } else {
        newPath.addHole(ringToPath(wkb, projection));
      }
    }
  }

  private static MapPath ringToPath(ByteBuffer wkb, Projection projection) {
    final int numVerts = wkb.getInt();
    float[] x = new float[numVerts];
    float[] y = new float[numVerts];

    for (int i = 0; i < numVerts; i++) {
      x[i] = (float) wkb.getDouble();
      // Latitude is negated before projection.
      y[i] = (float) -wkb.getDouble();
    }

    return new MapPath(x, y, projection);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    MapPath mapPath = (MapPath) o;

    // Equality uses the projected vertices and holes; the Path and bounds are derived from these
    // and not compared.
    if (!Arrays.equals(mX, mapPath.mX)) return false;
    if (!Arrays.equals(mY, mapPath.mY)) return false;
    return Arrays.equals(mHoles, mapPath.mHoles);

  }

  @Override
  public int hashCode() {
    int result = Arrays.hashCode(mX);
    result = 31 * result + Arrays.hashCode(mY);
    result = 31 * result + Arrays.hashCode(mHoles);
    return result;
  }
}
