/*
 * An Android view that draws a projected map through a MapImage, lets the user pan, pinch-zoom and
 * fling it, and picks a country on tap. Every gesture edits mCurrentViewport, a rectangle in map
 * units that onDraw maps onto the padded content rectangle by a scale and a translate. hitTest
 * converts those same pixels back into map units. Taps are matched against the data set's country
 * bounds and paths, and the result goes through selectCountry to the listener. scrollToCountryCode
 * animates the viewport on an AsyncTask that hands copies of each frame to the UI thread, while a
 * ValueAnimator pulses the fill of the correct country.
 */
package com.garsabex.mapquiz.blankmapquiz;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.os.ParcelableCompat;
import androidx.core.os.ParcelableCompatCreatorCallbacks;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;

import com.garsabex.mapquiz.blankmapquiz.projections.Projection;

import java.util.Map;
import java.util.Objects;

public class MyMapView extends View implements MapImageDelegate {
	/**
	 * These bounds are static, so all instances share them; onSizeChanged widens one axis to the
	 * view's aspect ratio, and setMapData resets AXIS_Y_MAX to the projection's height.
	 */
	private static float AXIS_X_MIN, AXIS_Y_MIN;
	private static float AXIS_X_MAX = Projection.PREFERRED_WIDTH, AXIS_Y_MAX = 1000;

	/**
	 * Pixel area inside the padding, set in onSizeChanged; hitTest, scrolling and drawing divide
	 * by its width and height, so they rely on a size having been assigned first.
	 */
	private Rect mContentRect = new Rect();
	private OverScroller mScroller;
	/**
	 * Snapshot of the viewport taken on touch-down and at the start of each fling.
	 */
	private RectF mScrollerStartViewport;
	/**
	 * Reused output of computeScrollSurfaceSize, so each fling or scroll frame needs no new Point.
	 */
	private android.graphics.Point mSurfaceSizeBuffer;
	private GestureDetectorCompat mGestureDetector;
	private ScaleGestureDetector mScaleGestureDetector;

	private MapImage mMapImage;
	private MapData.MapDataSet mMapData;
	private Paint mSelectedCountryPaint, mSelectedCountryOutlinePaint, mCorrectCountryPaint;
	private ValueAnimator mCorrectCountryAnimator;
	private String mSelectedCountry, mCorrectCountry;
	/**
	 * Tap tolerance in map units equal to 30 dp on screen; onDraw recomputes it from the current
	 * zoom, so it stays 0 until the first draw.
	 */
	private float mMinHitDiameter;
	private OnMapEventListener mMapListener;
	/**
	 * Running viewport animation from scrollToCountryCode, cancelled when a newer one starts.
	 */
	private AsyncTask<RectF,RectF,RectF> mSelectCountryAnimation;

	public interface OnMapEventListener {
		void onMapSelectionChanged(String selection);
	}

	/**
	 * Built from the static axis values as they stand at construction; onSizeChanged replaces it
	 * with the full axis range.
	 */
	private RectF mCurrentViewport = new RectF(0, 0,
			AXIS_X_MAX, 
			AXIS_Y_MAX);

	public MyMapView(Context ctx) {
		this(ctx, null);
	}

	public MyMapView(Context ctx, AttributeSet attrs) {
		this(ctx, attrs, 0);
	}

	public MyMapView(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
		mSelectedCountry = null;
		mCorrectCountry = null;
		mMinHitDiameter = 0;
		mMapListener = null;
		mScrollerStartViewport = new RectF();
		mSurfaceSizeBuffer = new android.graphics.Point();

		ScaleGestureDetector.OnScaleGestureListener scaleGestureListener
			= new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				private PointF viewportFocus = new PointF();

				@Override
				public boolean onScale(ScaleGestureDetector d) {
					float scaleValue = d.getScaleFactor();
					// The gesture factor is squared and inverted, so a spread of 1.1 gives 1/1.21
					// ≈ 0.83: the viewport shrinks faster than the fingers spread, which enlarges
					// the map.
					float scaleFactor = 1.0f / (float)Math.pow(scaleValue, 2);

					// Compute the size of the new viewport.
					float newWidth = scaleFactor * mCurrentViewport.width();
					float newHeight = scaleFactor * mCurrentViewport.height();

					// Compute the focus point while the container is pinched (could be at a different location).
					float focusX = d.getFocusX();
					float focusY = d.getFocusY();
					// Convert the focus point to the viewport.
					hitTest(focusX, focusY, viewportFocus);

					// Compute X and Y bounds for the new viewport.
					mCurrentViewport.set(
							viewportFocus.x 
							- newWidth * ((focusX - mContentRect.left) / mContentRect.width()),
							viewportFocus.y 
							- newHeight * ((focusY - mContentRect.top) / mContentRect.height()),
							0, 0);
					mCurrentViewport.right = mCurrentViewport.left + newWidth;
					mCurrentViewport.bottom = mCurrentViewport.top + newHeight;

					constrainViewport();
					ViewCompat.postInvalidateOnAnimation(MyMapView.this);
					return true;
				}

				@Override
				public boolean onScaleBegin(ScaleGestureDetector d) {
					return true;
				}
			};

		mScaleGestureDetector = new ScaleGestureDetector(ctx, scaleGestureListener);

		GestureDetector.OnGestureListener onGestureListener
			= new GestureDetector.SimpleOnGestureListener() {
				public boolean onSingleTapUp(MotionEvent e) {
					PointF viewportHitTest = new PointF();
					hitTest(e.getX(), e.getY(), viewportHitTest);
					viewportHitTest.x = U.mapToDomain(viewportHitTest.x, 0, Projection.PREFERRED_WIDTH);
					Map<String,RectF> bounds = mMapData == null ? null : mMapData.countryBounds;
					Map<String,MapPath[]> paths = mMapData == null ? null : mMapData.countryPaths;
					// Compared against squared distances, so no square root is needed.
					final float halfMinHitDistance2 = (float)Math.pow(mMinHitDiameter / 2,2);

					RectF marginBounds = new RectF();
					String smallCountryHit = null;
					String pathCountryHit = null;
					String bigCountryHit = null;
					float smallCountryDist2 = -1;
					float bigCountryArea = -1;
					float smallCountryArea = -1;
					// Collects three candidates: a tiny shape whose center lies within half the
					// hit diameter (nearest wins), a path that contains the tap (smallest bounding
					// area wins), and a bounding box that contains the tap (smallest area wins).
					// The checks after the loop take them in that priority order.
					if(bounds != null && paths != null) {
						for(Map.Entry<String,RectF> entry : bounds.entrySet()) {
							RectF b = entry.getValue();
							// Country bounds are grown by a full hit diameter on each side, so
							// tiny countries near the tap are still examined.
							marginBounds.set(
									b.left - mMinHitDiameter, b.top - mMinHitDiameter,
									b.right + mMinHitDiameter, b.bottom + mMinHitDiameter);
							if(marginBounds.contains(viewportHitTest.x, viewportHitTest.y)) {
								String country = entry.getKey();
								MapPath[] p = paths.get(country);
								// A country with bounds but no paths gets an empty array and can
								// never be hit.
								if(p == null) p = new MapPath[] {};
								for(MapPath m : p) {
									RectF mb = m.getBounds();
									// Tiny shapes are hit when the tap is close enough to their center.
									if(mb.width() < mMinHitDiameter || mb.height() < mMinHitDiameter) {
										float dist2 = distSquared(viewportHitTest.x, viewportHitTest.y, mb.centerX(), mb.centerY());
										if(dist2 < halfMinHitDistance2) {
											if(smallCountryDist2 < 0 || dist2 < smallCountryDist2) {
												smallCountryDist2 = dist2;
												smallCountryHit = country;
											}
										}
									}
									float area = mb.width() * mb.height();
									// Among paths that contain the tap, the smallest bounding area
									// wins, so a small shape lying inside a larger one is
									// preferred.
									if(area < smallCountryArea || smallCountryArea < 0) {
										if(m.contains(viewportHitTest.x, viewportHitTest.y)) {
											smallCountryArea = area;
											pathCountryHit = country;
										}
									}
									// The bounding-box fallback is only updated while no closer
									// kind of hit has been found.
									if(pathCountryHit == null && smallCountryHit == null) {
										if(area < bigCountryArea || bigCountryArea < 0) {
											if(mb.contains(viewportHitTest.x, viewportHitTest.y)) {
												bigCountryArea = area;
												bigCountryHit = country;
											}
										}
									}
								}
							}
						}
						if(smallCountryHit != null) {
							selectCountry(smallCountryHit);
							return true;
						}
						if(pathCountryHit != null) {
							selectCountry(pathCountryHit);
							return true;
						}
						if(bigCountryHit != null) {
							selectCountry(bigCountryHit);
							return true;
						}
					}
					// Reached when there is no data or no candidate, so a tap on empty sea clears
					// the selection.
					selectCountry(null);
					return true;
				}

				private float distSquared(float x1, float y1, float x2, float y2) {
					return (float)Math.pow(Math.abs(x1 - x2), 2) + (float)Math.pow(Math.abs(y1 - y2), 2);
				}

				public boolean onDown(MotionEvent e) {
					// Starts a new fling, so cancel any current fling animation.
					mScrollerStartViewport.set(mCurrentViewport);
					mScroller.forceFinished(true);
					ViewCompat.postInvalidateOnAnimation(MyMapView.this);
					return true;
				}

				public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
					// Scrolling uses math based on the viewport (as opposed to math using pixels).
					float viewportOffsetX = dx * mCurrentViewport.width() / mContentRect.width();
					float viewportOffsetY = dy * mCurrentViewport.height() / mContentRect.height();

					setViewportTopLeft(mCurrentViewport.left + viewportOffsetX,
							mCurrentViewport.top + viewportOffsetY);
					return true;
				}

				public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
					// The velocities are negated because the scroller moves the viewport, which
					// goes the opposite way to the finger.
					fling((int) -vx, (int) -vy);
					return true;
				}
			};

		mGestureDetector = new GestureDetectorCompat(ctx, onGestureListener);
		mScroller = new OverScroller(ctx);

		mSelectedCountryPaint = new Paint();
		mSelectedCountryPaint.setStyle(Paint.Style.FILL);
		mSelectedCountryPaint.setColor(ResourcesCompat.getColor(getResources(), 
				R.color.colorHighlight, null));

		mSelectedCountryOutlinePaint = new Paint();
		mSelectedCountryOutlinePaint.setStyle(Paint.Style.STROKE);
		mSelectedCountryOutlinePaint.setAntiAlias(true);
		mSelectedCountryOutlinePaint.setColor(ResourcesCompat.getColor(getResources(), 
				R.color.colorBorder, null));

		mCorrectCountryPaint = new Paint();
		mCorrectCountryPaint.setStyle(Paint.Style.FILL);
		mCorrectCountryPaint.setColor(ResourcesCompat.getColor(getResources(), 
				R.color.colorHighlight, null));

		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * The old MapImage is detached and recycled before the new one is set, so it no longer calls
	 * back. data is dereferenced for its projection, so it must not be null. The viewport itself
	 * is reset only at the next onSizeChanged.
	 */
	public void setMapData(MapData.MapDataSet data) {
		mMapData = data;
		if(mMapImage != null) {
			mMapImage.removeDelegate(this);
			mMapImage.recycle();
		}
		mMapImage = new MapImage(data);
		mMapImage.setDelegate(this);
		AXIS_Y_MAX = data.projection.preferredHeight();
		invalidate();
	}

	@Override
	public void onMapImageUpdated(MapImage mapImage) {
		// postInvalidateOnAnimation may be called from any thread and schedules a redraw for the
		// next frame.
		ViewCompat.postInvalidateOnAnimation(this);
	}

	public void setOnMapEventListener(OnMapEventListener listener) {
		mMapListener = listener;
	}

	public void selectCountry(String countryCode) {
		// Objects.equals treats two nulls as equal, so choosing the same country again neither
		// notifies the listener nor redraws.
		if(!Objects.equals(mSelectedCountry, countryCode)) {
			mSelectedCountry = countryCode;
			if(mMapListener != null) {
				mMapListener.onMapSelectionChanged(countryCode);
			}
			invalidate();
		}
	}

	public void setCorrectCountry(String countryCode) {
		mCorrectCountry = countryCode;
		// Only one animator is created; switching from one non-null code to another keeps it
		// running and only changes which country pulses.
		if(mCorrectCountry == null && mCorrectCountryAnimator != null) {
			mCorrectCountryAnimator.cancel();
			mCorrectCountryAnimator = null;
		} else if(mCorrectCountry != null && mCorrectCountryAnimator == null) {
			mCorrectCountryAnimator = new ValueAnimator();
			mCorrectCountryAnimator.setDuration(500);
			mCorrectCountryAnimator.setRepeatMode(ValueAnimator.REVERSE);
			mCorrectCountryAnimator.setRepeatCount(ValueAnimator.INFINITE);
			// Alpha runs from 0 to 1 in 500 ms and then reverses forever, so one full pulse takes
			// 1 s. The property name is just a label, because no target is set and the value is
			// read in the listener; times 255 it gives a paint alpha from 0 to 255.
			mCorrectCountryAnimator.setValues(PropertyValuesHolder.ofFloat("correctCountryAlpha", 0f, 1f));
			mCorrectCountryAnimator.addUpdateListener((ValueAnimator anim) -> {
				float value = (float)anim.getAnimatedValue();
				mCorrectCountryPaint.setAlpha((int)(value * 255));
				invalidate();
			});
			mCorrectCountryAnimator.start();
		}    
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops the endless animator from invalidating a detached view; a later setCorrectCountry
		// call creates a new one.
		if(mCorrectCountryAnimator != null) {
			mCorrectCountryAnimator.cancel();
			mCorrectCountryAnimator = null;
		}
	}

	public String getSelectedCountryCode() {
		return mSelectedCountry;
	}

	public void scrollToCountryCode(String countryCode) {
		// b is null when there is no data or the code is unknown; any running animation is still
		// cancelled, and the viewport stays where it is.
		RectF b = mMapData == null ? null : mMapData.countryBounds.get(countryCode);
		if(mSelectCountryAnimation != null) {
			// cancel(true) interrupts the worker's sleep; the exception is swallowed, and the loop
			// then ends through isCancelled.
			mSelectCountryAnimation.cancel(true);
		}
		if(b != null) {
			mSelectCountryAnimation = new AsyncTask<RectF, RectF ,RectF>() {
				private RectF mCurrentBounds = new RectF();
				@Override
				protected RectF doInBackground(RectF... rects) {
					final float timeBase = 2000;
					long startTime = System.currentTimeMillis();
					long completeTime = startTime + (long)timeBase;
					float currentProgress = 0;
					RectF startBounds = mCurrentViewport;
					float aspect = mCurrentViewport.width() / mCurrentViewport.height();
					RectF targetBounds = new RectF();
					// Frames the country at a fifth of the view. For a 100×40 country and aspect
					// 2: width 500, height 250, minHeight 200, so the height stays. For a 100×200
					// country the height is raised to 1000 and the width to 2000.
					float width = Math.min(rects[0].width() / 0.2f, AXIS_X_MAX);
					float height = width / aspect;
					float minHeight = rects[0].height() / 0.2f;
					minHeight = Math.min(minHeight, AXIS_Y_MAX);
					if(height < minHeight) {
						height = minHeight;
						width = height * aspect;
					}
					PointF center = new PointF(rects[0].centerX(), rects[0].centerY());
					// Moves the center so the target starts at 0 or above and ends at the axis
					// maximum or below.
					if(center.x - width/2 < 0) {
						center.x = width/2;
					} else if(center.x + width/2 > AXIS_X_MAX) {
						center.x = AXIS_X_MAX - width/2;
					}
					if(center.y - height/2 < 0) {
						center.y = height/2;
					} else if(center.y + height/2 > AXIS_Y_MAX) {
						center.y = AXIS_Y_MAX - height/2;
					}
					targetBounds.set(center.x - width/2, center.y - height/2, 
							center.x + width/2, center.y + height/2);
					translateToNearest(targetBounds);
					// Produces a frame about every 10 ms; progress is the elapsed time divided by
					// 2000 ms, capped at 1.
					while(currentProgress < 1 && !isCancelled()) {
						try {
							Thread.sleep(10);
						} catch (Exception ex) {
						}
						long currentTime = System.currentTimeMillis();
						currentProgress = Math.min(1, (float)(currentTime - startTime) / (completeTime - startTime));

						mCurrentBounds.set(
								interpolate(currentProgress, startBounds.left, targetBounds.left),
								interpolate(currentProgress, startBounds.top, targetBounds.top),
								interpolate(currentProgress, startBounds.right, targetBounds.right),
								interpolate(currentProgress, startBounds.bottom, targetBounds.bottom));
						// A copy is shown, so this thread never changes the UI thread's viewport.
						publishProgress(new RectF(mCurrentBounds));
					}
					return targetBounds;
				}

				private float interpolate(float progress, float min, float max) {
					// log(p·(e−1)+1) maps 0 to 0 and 1 to 1 while easing out: at p = 0.5 it gives
					// about 0.62.
					return min + (max - min) * (float)Math.log(progress * (Math.exp(1)-1) + 1);
				}

				@Override
				protected void onProgressUpdate(RectF... values) {
					// Runs on the UI thread; each published copy becomes the viewport for that
					// frame.
					mCurrentViewport = values[0];
					invalidate();
				}

				@Override
				protected void onPostExecute(RectF result) {
					// Sets the exact target. A cancelled task skips this, so the viewport keeps
					// the last frame it published.
					mCurrentViewport = result;
					invalidate();
					// Clears the field only if no newer animation has replaced this one.
					if(mSelectCountryAnimation == this) {
						mSelectCountryAnimation = null;
					}
				}
			};
			mSelectCountryAnimation.execute(b);
		}
	}

	/**
	 * Moves the target by a whole number of map widths (Projection.PREFERRED_WIDTH, the step at
	 * which MapImage repeats the map). Of the shifts -1, 0 and +1, it uses the one whose center is
	 * nearest the current center, so the animation takes the shortest horizontal path.
	 */
	private void translateToNearest(RectF targetBounds) {
		float currentCenterX = mCurrentViewport.centerX();
		float targetCenterX = targetBounds.centerX();
		targetCenterX = U.mapToDomain(targetCenterX, 0, Projection.PREFERRED_WIDTH);
		float offset = currentCenterX - U.mapToDomain(currentCenterX, 0, Projection.PREFERRED_WIDTH);
		int minShift = -1;
		// If no candidate is closer than a map width, the shift stays at -1.
		float minDist = Projection.PREFERRED_WIDTH;
		for(int shift = -1; shift <= 1; ++ shift) {
			float centerX = targetCenterX + offset + Projection.PREFERRED_WIDTH * shift;
			float dist = Math.abs(centerX - currentCenterX);
			if(dist < minDist) {
				minDist = dist;
				minShift = shift;
			}
		}
		// Counts the shift from the copy of the target whose center lies in the first map width.
		offset += Projection.PREFERRED_WIDTH * minShift + targetCenterX - targetBounds.centerX();
		targetBounds.set(
				targetBounds.left + offset, targetBounds.top,
				targetBounds.right + offset, targetBounds.bottom
		);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The axes are first reset to the full map, then the wider dimension is extended
		// symmetrically. For example, with axes 2000×1000 and a view of 1200×400 (aspect 3 > 2),
		// the half width is 1500 around 1000, giving x from −500 to 2500. The viewport then shows
		// everything, so any zoom is lost.
		AXIS_X_MIN = AXIS_Y_MIN = 0;
		AXIS_X_MAX = Projection.PREFERRED_WIDTH;
		AXIS_Y_MAX = mMapData == null ? 1000 : mMapData.projection.preferredHeight();
		float axisAspect = AXIS_X_MAX / AXIS_Y_MAX;
		float viewAspect = (float)w/h;
		if(viewAspect > axisAspect) {
			float centerX = AXIS_X_MAX/2.0f;
			float hw = viewAspect * AXIS_Y_MAX / 2;
			AXIS_X_MIN = centerX - hw;
			AXIS_X_MAX = centerX + hw;
			AXIS_Y_MIN = 0;
		} else if(viewAspect < axisAspect) {
			float centerY = AXIS_Y_MAX/2.0f;
			AXIS_X_MIN = 0;
			float hh = AXIS_X_MAX / viewAspect / 2;
			AXIS_Y_MIN = centerY - hh;
			AXIS_Y_MAX = centerY + hh;
		}
		mCurrentViewport.set(AXIS_X_MIN, AXIS_Y_MIN, AXIS_X_MAX, AXIS_Y_MAX);
		super.onSizeChanged(w, h, oldw, oldh);
		// The content rectangle is set after the viewport; both are needed before touch conversion
		// or drawing.
		mContentRect.set(getPaddingLeft(), getPaddingTop(),
				getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.save();

		int dpi = getContext().getResources().getDisplayMetrics().densityDpi;
		// Converts 30 dp to pixels: at 480 dpi that is 90 px. With 500 units shown across 1000 px,
		// the hit diameter is 45 units.
		float dp30 = dpi / 160f * 30;
		mMinHitDiameter = mCurrentViewport.width() * dp30 / mContentRect.width();

		canvas.scale(mContentRect.width() / mCurrentViewport.width(),
				mContentRect.height() / mCurrentViewport.height());

		// Shift the viewport
		canvas.translate(-mCurrentViewport.left, -mCurrentViewport.top);

		if(mMapImage != null) {
			mMapImage.drawMap(canvas, mCurrentViewport, mContentRect.width(), mContentRect.height());
			if(mSelectedCountry != null || mCorrectCountry != null) {
				// Zoom is measured against the full axis width. A stroke of 2/zoom map units
				// therefore keeps about the same width on screen: 2 units at full view, 0.5 at 4×.
				float zoom = AXIS_X_MAX / mCurrentViewport.width();
				mSelectedCountryOutlinePaint.setStrokeWidth(2/zoom);
				if(mSelectedCountry != null)
					mMapImage.drawCountry(canvas, mCurrentViewport,
							mSelectedCountry, mSelectedCountryPaint, mSelectedCountryOutlinePaint);
				if(mCorrectCountry != null) {
					// Drawn after the selected country, so the pulsing fill lies on top when both
					// are the same.
					mMapImage.drawCountry(canvas, mCurrentViewport,
							mCorrectCountry, mCorrectCountryPaint, mSelectedCountryOutlinePaint);
				}
			}
		}
		canvas.restore();
	}

	private void hitTest(float x, float y, PointF v) {
		// Inverse of onDraw's transform. For example, x = 250 in a content area from 0 to 1000,
		// with a viewport from 100 to 600, gives 0.25 × 500 + 100 = 225.
		v.set((x - mContentRect.left) / mContentRect.width() * mCurrentViewport.width() + mCurrentViewport.left,
				(y - mContentRect.top) / mContentRect.height() * mCurrentViewport.height() + mCurrentViewport.top);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean retVal = false;
		if(isEnabled()) {
			// Both detectors always receive the event, and the scale detector goes first, so
			// scrolling and tap detection keep seeing the stream during a pinch.
			retVal = mScaleGestureDetector.onTouchEvent(event);
			retVal = mGestureDetector.onTouchEvent(event) || retVal;
		} else {
			return super.onTouchEvent(event);
		}
		return retVal || super.onTouchEvent(event);
	}

	private void fling(int velocityX, int velocityY) {
		computeScrollSurfaceSize(mSurfaceSizeBuffer);
		mScrollerStartViewport.set(mCurrentViewport);
		// Expresses the viewport's left edge as a pixel offset within a virtual surface that spans
		// the whole axis range at the current zoom.
		int startX = (int)(mSurfaceSizeBuffer.x * (mScrollerStartViewport.left - AXIS_X_MIN)
				/ (AXIS_X_MAX - AXIS_X_MIN));
		int startY = (int)(mSurfaceSizeBuffer.y * (mScrollerStartViewport.top - AXIS_Y_MIN)
				/ (AXIS_Y_MAX - AXIS_Y_MIN));
		mScroller.forceFinished(true);
		// Integer.MIN_VALUE and Integer.MAX_VALUE impose no limits, so a fling is stopped only by
		// its own friction.
		mScroller.fling(
				startX,
				startY,
				velocityX,
				velocityY,
				Integer.MIN_VALUE,
				Integer.MAX_VALUE,
				Integer.MIN_VALUE,
				Integer.MAX_VALUE,
				0, 0);
		ViewCompat.postInvalidateOnAnimation(this);
	}

	private void computeScrollSurfaceSize(android.graphics.Point out) {
		// Content pixels times the ratio of axis range to viewport size; for example, 1000 px ×
		// 3000 / 500 = 6000 px.
		out.set((int)(mContentRect.width() * (AXIS_X_MAX - AXIS_X_MIN) / mCurrentViewport.width()),
				(int)(mContentRect.height() * (AXIS_Y_MAX - AXIS_Y_MIN) / mCurrentViewport.height()));
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		boolean needsInvalidate = false;
		if(mScroller.computeScrollOffset()) {
			computeScrollSurfaceSize(mSurfaceSizeBuffer);
			int currX = mScroller.getCurrX();
			int currY = mScroller.getCurrY();
			// Reverses the mapping in fling, turning scroller pixels back into a map-unit top-left
			// corner.
			setViewportTopLeft(
					(AXIS_X_MIN + (AXIS_X_MAX - AXIS_X_MIN) * currX / mSurfaceSizeBuffer.x),
					(AXIS_Y_MIN + (AXIS_Y_MAX - AXIS_Y_MIN) * currY / mSurfaceSizeBuffer.y));
			needsInvalidate = true;
		}
		if(needsInvalidate) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	private void constrainViewport() {
	}

	/**
	 * Moves the origin but keeps the current size, so scrolling never changes the zoom.
	 */
	private void setViewportTopLeft(float x, float y) {
		float curWidth = mCurrentViewport.width();
		float curHeight = mCurrentViewport.height();
		mCurrentViewport.left = x;
		mCurrentViewport.top = y;
		mCurrentViewport.right = x + curWidth;
		mCurrentViewport.bottom = y + curHeight;
		ViewCompat.postInvalidateOnAnimation(this);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		// The viewport reference is stored as is and written out as four floats only when
		// parceled.
		ss.viewport = mCurrentViewport;
		return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if(!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState ss = (SavedState)state;
		super.onRestoreInstanceState(ss.getSuperState());
		mCurrentViewport = ss.viewport;
	}

	/**
	 * writeToParcel and SavedState(Parcel) must keep the same order of left, top, right and
	 * bottom.
	 */
	public static class SavedState extends BaseSavedState {
		private RectF viewport;

		public SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeFloat(viewport.left);
			out.writeFloat(viewport.top);
			out.writeFloat(viewport.right);
			out.writeFloat(viewport.bottom);
		}

		@Override
		public String toString() {
			return "MyMapView.SavedState{"
				+ Integer.toHexString(System.identityHashCode(this))
				+ " viewport=" + viewport.toString() + "}";
		}

		/**
		 * CREATOR is the static field the Parcelable contract looks up; the class loader it
		 * receives is not used.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR
			= ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {

				@Override
				public SavedState createFromParcel(Parcel in, ClassLoader loader) {
					return new SavedState(in);
				}

				@Override
				public SavedState[] newArray(int size) {
					return new SavedState[size];
				}
			});

		SavedState(Parcel in) {
			super(in);
			// Java evaluates arguments left to right, so the four reads match the write order.
			viewport = new RectF(in.readFloat(), in.readFloat(),
					in.readFloat(), in.readFloat());
		}
	}
}
