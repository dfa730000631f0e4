package com.garsabex.mapquiz.blankmapquiz;

import static org.junit.Assert.assertNotNull;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Test helpers: wait for the map data the app loads, and tap the map as a player would. */
final class Maps {
    private Maps() {
    }

    /** Idles the main looper until the app's map data set is published. */
    static MapData.MapDataSet awaitData() {
        return awaitData(data -> true);
    }

    /** Idles the main looper until a published map data set is the one wanted. */
    static MapData.MapDataSet awaitData(Predicate<MapData.MapDataSet> wanted) {
        MapData data = MapData.getInstance();
        if (data.getMapData().getValue() == null) {
            // A load that an earlier test's end cut short is asked for again, the way a projection
            // change asks for one.
            Projections.INSTANCE.setProjectionCode(MapQuizConfig.getInstance().getProjection());
        }
        idleUntil(() -> data.getMapData().getValue() != null && wanted.test(data.getMapData().getValue()), 120_000);
        assertNotNull("map data loaded", data.getMapData().getValue());
        ShadowLooper.idleMainLooper();
        return data.getMapData().getValue();
    }

    /** Idles the main looper, letting background work run, until done or the time is up. */
    static void idleUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            SystemClock.sleep(20);
        }
    }

    static RectF viewport(MyMapView map) {
        return (RectF) field(map, "mCurrentViewport");
    }

    static Object field(MyMapView map, String name) {
        try {
            Field f = MyMapView.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(map);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A point of the map (viewport units) inside one of the country's paths. */
    static PointF pointIn(MapData.MapDataSet data, String code) {
        for (MapPath path : data.countryPaths.get(code)) {
            RectF b = path.getBounds();
            for (int i = 1; i < 20; i++) {
                for (int j = 1; j < 20; j++) {
                    float x = b.left + b.width() * i / 20, y = b.top + b.height() * j / 20;
                    if (path.contains(x, y)) {
                        return new PointF(x, y);
                    }
                }
            }
        }
        throw new AssertionError("no point inside " + code);
    }

    /** Taps the view at a map point, converted to screen pixels through the view's viewport. */
    static void tap(MyMapView map, PointF p) {
        RectF vp = viewport(map);
        float x = map.getPaddingLeft() + (p.x - vp.left) / vp.width() * (map.getWidth() - map.getPaddingLeft() - map.getPaddingRight());
        float y = map.getPaddingTop() + (p.y - vp.top) / vp.height() * (map.getHeight() - map.getPaddingTop() - map.getPaddingBottom());
        long t = SystemClock.uptimeMillis();
        touch(map, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        touch(map, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private static void touch(View v, MotionEvent e) {
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
