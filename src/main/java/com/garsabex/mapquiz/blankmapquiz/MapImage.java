/*
 * Renders a map data set's countries into a background bitmap covering twice the viewport's width
 * and height, which drawMap then stretches onto the canvas each frame. When the wanted cache area
 * changes, createMap hands the new viewport to a single AsyncTask. That task keeps rebuilding
 * until it matches the latest request, swaps each finished bitmap into the shared cache fields and
 * tells the delegate on the UI thread. Country fills come from a per-region HSV ramp stepped by
 * colour key.
 */
package com.garsabex.mapquiz.blankmapquiz;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;

import com.garsabex.mapquiz.blankmapquiz.projections.Projection;

/**
 * Draws a map image that can be cached and quickly drawn repeatedly as the user scrolls and pans.
 */
public class MapImage {

  private MapData.MapDataSet mDataSet;

  private final Paint mCountryPaint;
  private final Paint mCountryOutlinePaint;

  private final Paint mBackgroundPaint;
  private Bitmap mMapCache = null;
  /**
   * Map-coordinate rectangle that mMapCache covers; drawMap stretches the bitmap onto exactly this
   * area.
   */
  private RectF mMapCacheViewport = null;
  /**
   * Most recent requested viewport; the running task polls it to decide whether another build is
   * needed, and it is reset to null once the task has caught up.
   */
  private RectF mMapCacheViewportTarget = null;

  /**
   * Non-null only while a build runs, so at most one task draws at a time.
   */
  private AsyncTask<RectF, Bitmap, Void> mMapCacheTask;

  public static final float WORLD_X_MIN = -180;
  public static final float WORLD_X_MAX = 180;

  public static final float WORLD_Y_MIN = -90;
  public static final float WORLD_Y_MAX = 90;

  private MapImageDelegate mDelegate;

  public MapImage(MapData.MapDataSet data) {
    mDataSet = data;

    final MapQuizApplication application = MapQuizApplication.getApplication();
    // The application singleton is null before its onCreate has run, so the outline colour falls
    // back to white.
    final Resources res = application == null ? null : application.getResources();

    mCountryPaint = new Paint();
    mCountryPaint.setStyle(Paint.Style.FILL);

    mCountryOutlinePaint = new Paint();
    mCountryOutlinePaint.setStyle(Paint.Style.STROKE);
    mCountryOutlinePaint.setAntiAlias(true);
    mCountryOutlinePaint.setStrokeWidth(2);
    mCountryOutlinePaint.setColor(res == null ? 0xffffffff : ResourcesCompat.getColor(res, R.color.colorBorder, null));

    mBackgroundPaint = new Paint();
    mBackgroundPaint.setStyle(Paint.Style.FILL);
  }

  public void setDelegate(MapImageDelegate d) {
    mDelegate = d;
  }

  public void removeDelegate(MapImageDelegate d) {
    if (mDelegate == d) {
      mDelegate = null;
    }
  }

  public void recycle() {
    if (mMapCache != null) {
      mMapCache.recycle();
      mMapCache = null;
    }
  }

  public Paint getBackgroundPaint() {
    return mBackgroundPaint;
  }

  /**
   * Synchronized because it changes the shared paints' colour and stroke width for each country;
   * the restore in finally keeps the clip from reaching the caller even when drawing throws.
   */
  private synchronized void drawMapToCanvas(final Canvas canvas, final RectF mapBounds) {
    try {
      canvas.save();
      canvas.clipRect(mapBounds);
      // Scale the outline width with the zoom level of the drawn area.
      mCountryOutlinePaint.setStrokeWidth(0.5f / (360.0f / mapBounds.width()));

      for (final String country : mDataSet.countryBounds.keySet()) {
        mCountryPaint.setColor(getCountryColour(country));
        drawCountry(canvas, mapBounds, country, mCountryPaint, mCountryOutlinePaint);
      }

    } finally {
      canvas.restore();
    }
  }

  int getCountryColour(final String country) {
    final CountryInfo info = mDataSet == null ? null : mDataSet.countryInfo.get(country);
    if (info == null) {
      return 0xffffff;
    } else {
      // A region matching none of the cases keeps hue 0 at full saturation and value, which
      // HSVToColor turns into opaque red.
      float[] hsv = new float[] {0, 1, 1};
      switch(info.region) {
        case CountryInfo.REGION_EUROPE:
          hsv = interpolateColour(335f, 259f, 0.79f, 0.85f, 0.95f, 0.59f, info.colourKey);
          break;
        case CountryInfo.REGION_NORTH_AMERICA:
          hsv = interpolateColour(207f, 192f, 0.83f, 0.93f, 0.55f, 0.91f, info.colourKey);
          break;
        case CountryInfo.REGION_SOUTH_AMERICA:
          hsv = interpolateColour(348f, 357f, 0.89f, 0.83f, 0.93f, 0.56f, info.colourKey);
          break;
        case CountryInfo.REGION_ASIA:
          hsv = interpolateColour(122f, 63f, 0.64f, 0.81f, 0.59f, 0.88f, info.colourKey);
          break;
        case CountryInfo.REGION_AFRICA:
          hsv = interpolateColour(57f, 15f, 0.89f, 0.83f, 0.90f, 0.84f, info.colourKey);
          break;
        case CountryInfo.REGION_OCEANIA:
          hsv = interpolateColour(50f, 75f, 0.99f, 0.99f, 0.99f, 0.99f, info.colourKey);
          break;
        case CountryInfo.REGION_OPEN_OCEAN:
          hsv = interpolateColour(50f, 75f, 0.99f, 0.99f, 0.99f, 0.99f, info.colourKey);
          break;
      }
      return Color.HSVToColor(hsv);
    }
  }

  /**
   * The cache area is derived from mapBounds alone, so any pan or zoom starts a rebuild; the old
   * bitmap keeps being drawn until the new one is swapped in.
   */
  public void drawMap(final Canvas canvas, final RectF mapBounds, final int width, final int height) {
    final RectF updatedViewport = viewportToCacheArea(mapBounds);
    if (!updatedViewport.equals(mMapCacheViewport)) {
      createMap(mapBounds, width, height);
    }

    if (mMapCache != null) {
      // The destination rectangle is in map coordinates, so the canvas must already carry the
      // map-to-screen transform.
      canvas.drawBitmap(mMapCache, new Rect(0, 0, mMapCache.getWidth(), mMapCache.getHeight()), mMapCacheViewport, null);
    }
  }

  public void drawCountry(Canvas canvas, RectF mapBounds, final String country, final Paint fillPaint, final Paint outlinePaint) {
    final RectF countryBounds = mDataSet.countryBounds.get(country);
    final MapPath[] paths = mDataSet.countryPaths.get(country);
    if (countryBounds != null && paths != null) {
      float top = Math.max(0, mapBounds.top);
      float bottom = Math.min(mDataSet.projection.preferredHeight(), mapBounds.bottom);

      // Copy indices for the left and right edges: a range from −0.5 to 1.5 world widths spans
      // copies −1, 0 and 1.
      final int minRepeat = getRepeatNumForScreenX(mapBounds.left);
      canvas.save();
      // Shift to the first copy; each later loop pass adds one more world width, so the country's
      // single set of paths lands in every copy.
      canvas.translate(Projection.PREFERRED_WIDTH * minRepeat, 0);
      final int maxRepeat = getRepeatNumForScreenX(mapBounds.right);
      for (int repeat = minRepeat, hasRepeated = 0; repeat <= maxRepeat; repeat++, hasRepeated++) {
        final float left = repeat == minRepeat ? U.mapToDomain(mapBounds.left, 0f, Projection.PREFERRED_WIDTH) : 0f;
        final float right = repeat == maxRepeat ? U.mapToDomain(mapBounds.right, 0f, Projection.PREFERRED_WIDTH) : Projection.PREFERRED_WIDTH;
        if (hasRepeated > 0) {
          canvas.translate(Projection.PREFERRED_WIDTH, 0);
        }
        if (countryBounds.intersects(left, top, right, bottom)) {
          for (final MapPath path : paths) {
            final Path p = path.getPath();
            canvas.drawPath(p, outlinePaint);
            canvas.drawPath(p, fillPaint);
          }
        }
      }
      canvas.restore();
    }
  }

  /**
   * Doubles width and height about the same centre: a viewport (0, 0, 100, 50) becomes (−50, −25,
   * 150, 75).
   */
  private static RectF viewportToCacheArea(RectF viewport) {
    final float x = viewport.width();
    final float y = viewport.height();
    return new RectF(viewport.centerX() - x, viewport.centerY() - y, viewport.centerX() + x, viewport.centerY() + y);
  }

  /**
   * Records the newest target and starts a build only if none is running, since a running task
   * picks the new target up itself. The bitmap size is fixed by the width and height of the call
   * that started the task.
   */
  private void createMap(RectF mapBounds, final int width, final int height) {
    mMapCacheViewportTarget = mapBounds;

    if (mMapCacheTask == null) {
      mMapCacheTask = new AsyncTask<RectF, Bitmap, Void>() {
        private RectF viewportTarget;

        @Override
        protected Void doInBackground(RectF... r) {
          // Copies the target before building, so a request arriving mid-build fails the next
          // check and triggers another pass.
          while (viewportTarget == null || !viewportTarget.equals(mMapCacheViewportTarget)) {
            viewportTarget = new RectF(mMapCacheViewportTarget);
            final RectF cacheRect = viewportToCacheArea(viewportTarget);

            Log.v("mapimage", "Building map @ " + viewportTarget);

            Bitmap mapCache;
            try {
              mapCache = Bitmap.createBitmap(2 * width, 2 * height, Bitmap.Config.RGB_565);
            } catch (Error e) {
              // If the bitmap can't be allocated, there is no map.
              return null;
            }
            Canvas mapCanvas = new Canvas(mapCache);
            mapCanvas.drawRect(0, 0, 2 * width, 2 * height, getBackgroundPaint());

            mapCanvas.save();

            // One scale for both axes, taken from the width: with width 500 and a cache area 200
            // units wide the factor is 5. The translate then puts the area's top-left corner at
            // pixel (0, 0).
            final float factor = 2 * width / cacheRect.width();

            mapCanvas.scale(factor, factor);
            mapCanvas.translate(-cacheRect.left, -cacheRect.top);

            try {
              drawMapToCanvas(mapCanvas, cacheRect);
            } catch (Exception e) {
              Log.v("mapimage", "Error creating map: " + e.toString());
              return null;
            }

            mapCanvas.restore();

            mMapCacheViewport = cacheRect;
            mMapCache = mapCache;

            publishProgress(mapCache);
          }
          return null;
        }

        @Override
        protected void onProgressUpdate(Bitmap... p) {
          if (mDelegate != null) {
            mDelegate.onMapImageUpdated(MapImage.this);
          }
        }

        @Override
        protected void onPostExecute(Void result) {
          mMapCacheTask = null;
          // A target set after the loop's last check is built by a new task.
          if (viewportTarget != null && !viewportTarget.equals(mMapCacheViewportTarget)) {
            createMap(mMapCacheViewportTarget, width, height);
          } else {
            mMapCacheViewportTarget = null;
          }
        }
      };

      mMapCacheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mapBounds);
    }
  }

  /* Screen pixel x to world map repeat number, accounting for fact that negative values that aren't
   * multiples of 1,000 would map to 0.
   */
  private static int getRepeatNumForScreenX(float x) {
    // Casting truncates toward zero, so a negative x inside a copy needs one subtracted: −0.5 ×
    // PREFERRED_WIDTH gives 0 − 1 = −1, while exactly −PREFERRED_WIDTH gives −1 directly.
    if (x >= 0 || x % Projection.PREFERRED_WIDTH == 0) {
      return (int) (x / Projection.PREFERRED_WIDTH);
    } else {
      return (int) (x / Projection.PREFERRED_WIDTH) - 1;
    }
  }

  /** Interpolate between two sets of HSV values,  linearly. */
  private static float[] interpolateColour(float hStart, float hEnd, float sStart, float sEnd, float vStart, float vEnd, int colourKey) {
    // A colour key of 1 gives the start values and 8 the end values; keys outside 1..8 extrapolate
    // past them.
    int scale = 7;
    final float s = colourKey - 1;
    return new float[] {hStart + (hEnd - hStart) * s / scale, sStart + (sEnd - sStart) * s / scale, vStart + (vEnd - vStart) * s / scale};
  }
}
