/*
 * Tests of map geometry and tap selection. IDENTITY passes coordinates through unchanged, so
 * shapes can be given directly in map units. The first test writes WKB bytes by hand and checks
 * what MapPath.toPaths builds from them: holes, one path per polygon of a multipolygon, and
 * nothing for a point. The second test checks how the app's loaded MapData merges its country and
 * geo unit tables. The third builds a small MapDataSet through its private constructor, attaches
 * it to a laid-out MyMapView and checks which code a tap reports.
 */
package com.garsabex.mapquiz.blankmapquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.garsabex.mapquiz.blankmapquiz.projections.Projection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {

    /** x = longitude, y = the (already negated) latitude that MapPath hands on. */
    static final Projection IDENTITY = new Projection() {
        @Override
        public float preferredHeight() {
            return 1000;
        }

        @Override
        public void lonLatToScreenCoords(float lon, float lat, PointF output) {
            // No scaling or offset: longitude becomes x and the latitude MapPath passes in becomes
            // y, as given.
            output.set(lon, lat);
        }
    };

    static MapPath square(float left, float top, float right, float bottom) {
        // Corners run left-top, right-top, right-bottom, left-bottom. The x values and y values go
        // in separate arrays of the same length.
        return new MapPath(new float[]{left, right, right, left}, new float[]{top, top, bottom, bottom}, IDENTITY);
    }

    /** Little-endian WKB of one polygon; each ring as x, y pairs (y is the latitude). */
    private static void polygon(ByteBuffer b, boolean header, double[]... rings) {
        // Byte 1 is WKB's little-endian marker and type 3 is Polygon. Polygons nested in a
        // multipolygon carry their own header, while a top-level polygon gets its header from the
        // caller.
        if (header) {
            b.put((byte) 1).putInt(3);
        }
        b.putInt(rings.length);
        for (double[] ring : rings) {
            // Each ring stores its point count, which is half its number of doubles, followed by
            // x, y pairs.
            b.putInt(ring.length / 2);
            for (double v : ring) {
                b.putDouble(v);
            }
        }
    }

    @Test
    public void wkbPolygonsKeepTheirHolesAndMultipolygonsGiveOnePathEach() throws Exception {
        // Latitudes 0 to -100 become y from 0 to 100 after MapPath negates them, which gives the
        // expected bounds of 0, 0, 100, 100.
        double[] outer = {0, 0, 100, 0, 100, -100, 0, -100};
        double[] hole = {40, -40, 60, -40, 60, -60, 40, -60};
        // 1000 bytes is more than these shapes need. The unused tail stays zero, and toPaths
        // receives the whole array.
        ByteBuffer b = ByteBuffer.allocate(1000).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 1).putInt(3);
        polygon(b, false, outer, hole);
        List<MapPath> single = MapPath.toPaths(b.array(), IDENTITY);
        assertEquals(1, single.size());
        MapPath p = single.get(0);
        assertEquals(new RectF(0, 0, 100, 100), p.getBounds()); // latitude is negated
        assertTrue(p.contains(20, 20));
        assertFalse(p.contains(50, 50)); // in the hole
        assertFalse(p.contains(150, 50));

        b = ByteBuffer.allocate(1000).order(ByteOrder.LITTLE_ENDIAN);
        // Type 6 is MultiPolygon, followed by its polygon count of 2.
        b.put((byte) 1).putInt(6).putInt(2);
        polygon(b, true, outer);
        // After negation the triangle has its base from x 200 to 300 at y 0 and its apex at 250,
        // 100. At y 90 it only spans x 245 to 255, so point 210, 90 is outside the triangle but
        // inside its bounds.
        polygon(b, true, new double[]{200, 0, 300, 0, 250, -100});
        ArrayList<MapPath> multi = MapPath.toPaths(b.array(), IDENTITY);
        assertEquals(2, multi.size());
        assertTrue(multi.get(0).contains(50, 50));
        assertTrue(multi.get(1).contains(250, 50));
        assertFalse(multi.get(1).contains(210, 90)); // in the triangle's bounds, outside it

        b = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        // Type 1 is Point, which gives no path.
        b.put((byte) 1).putInt(1); // a point: not drawn
        assertTrue(MapPath.toPaths(b.array(), IDENTITY).isEmpty());
    }

    @Test
    public void mapDataMergesTheTablesAsItsListsSay() {
        MapData.MapDataSet data = Maps.awaitData();
        // Whole countries come from the countries table, and their geo units are left out.
        assertEquals("Belgium", data.countryInfo.get("BEL").name);
        assertEquals("Republic of Serbia", data.countryInfo.get("SRB").name);
        assertTrue(data.countryPaths.get("RUS").length > 0);
        // The geo units of Belgium and Serbia must not appear as separate entries beside the whole
        // countries.
        for (String unit : new String[]{"BCR", "BFR", "BWR", "SRS", "SRV", "BHF", "BIS"}) {
            assertFalse(unit, data.countryInfo.containsKey(unit));
        }
        assertEquals("FYR Macedonia", data.countryInfo.get("MKD").name);
        assertEquals("Self governing Palestinian territory", data.countryInfo.get("GAZ").subunitDescription());
        assertEquals("Palestinian territory", data.countryInfo.get("WEB").subunitDescription());
        // A geo unit whose name is its sovereign's counts as a sovereign country.
        assertNull(data.countryInfo.get("FXX").subunitDescription());
        assertEquals(CountryInfo.REGION_NORTH_AMERICA, data.countryInfo.get("GRL").region);
        // Every code that has paths also has bounds, and every code with bounds has paths.
        assertEquals(data.countryBounds.keySet(), data.countryPaths.keySet());
    }

    @Test
    public void aTapPicksTheNearestTinyShapeThenTheSmallestPathThenBounds() throws Exception {
        // BIG contains both INNER and TINY. TRIANGLE spans 950 to 990 by 100 to 900, but at y 850
        // its shape only reaches x 952.5.
        HashMap<String, MapPath[]> paths = new HashMap<>();
        paths.put("BIG", new MapPath[]{square(100, 100, 900, 900)});
        paths.put("INNER", new MapPath[]{square(400, 400, 600, 600)});
        paths.put("TINY", new MapPath[]{square(700, 700, 705, 705)});
        paths.put("TRIANGLE", new MapPath[]{new MapPath(new float[]{950, 990, 950}, new float[]{100, 100, 900}, IDENTITY)});
        HashMap<String, RectF> bounds = new HashMap<>();
        for (String code : paths.keySet()) {
            bounds.put(code, new RectF(paths.get(code)[0].getBounds()));
        }
        // The constructor is private, so it is looked up by its four parameter types and opened by
        // reflection.
        Constructor<MapData.MapDataSet> c = MapData.MapDataSet.class.getDeclaredConstructor(
                HashMap.class, HashMap.class, HashMap.class, Projection.class);
        c.setAccessible(true);
        MapData.MapDataSet data = c.newInstance(paths, bounds, new HashMap<String, CountryInfo>(), IDENTITY);

        MyMapView map = new MyMapView(RuntimeEnvironment.getApplication());
        map.setMapData(data);
        // An exact 1000 by 1000 px size gives getWidth and getHeight real values, which Maps.tap
        // needs to convert map units to pixels.
        map.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 1000, 1000);
        map.draw(new Canvas(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888))); // sets the hit size
        // A one-element array lets the listener lambda store the last reported code.
        String[] selected = new String[1];
        map.setOnMapEventListener(code -> selected[0] = code);

        // The point lies in both BIG and INNER, and the smaller path INNER wins.
        Maps.tap(map, new PointF(450, 450));
        assertEquals("INNER", selected[0]);
        // The point is 5 units past TINY's corner at 705, 705, yet TINY is chosen over BIG, which
        // contains the point.
        Maps.tap(map, new PointF(710, 710)); // inside BIG, beside TINY
        assertEquals("TINY", selected[0]);
        Maps.tap(map, new PointF(985, 850)); // in the triangle's bounds only
        assertEquals("TRIANGLE", selected[0]);
        // Outside every shape and every bounds, the listener gets null and the view's selection is
        // cleared as well.
        Maps.tap(map, new PointF(30, 30));
        assertNull(selected[0]);
        assertNull(map.getSelectedCountryCode());
    }
}
