/*
 * Robolectric tests for map projections. The first test picks Plate Carrée in the settings screen
 * opened from the menu, checks that the two choices show as selected or not, then waits until the
 * map data is rebuilt with that projection. The second test checks where the corners and the
 * centre of the world land in each Projection, which maps longitude −180..180 to x 0..1000 and
 * latitude −90..90 to y from 0 up to preferredHeight.
 */
package com.garsabex.mapquiz.blankmapquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.view.View;

import com.garsabex.mapquiz.blankmapquiz.projections.GallPetersProjection;
import com.garsabex.mapquiz.blankmapquiz.projections.PlateCarreeProjection;
import com.garsabex.mapquiz.blankmapquiz.projections.Projection;
import com.garsabex.mapquiz.blankmapquiz.projections.WebMercatorProjection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsItemStoresTheChosenProjectionAndTheMapIsRebuiltInIt() {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        assertTrue(shadowOf(menu).clickMenuItem(R.id.appbar_main_menu_settings));
        Intent intent = shadowOf(menu).getNextStartedActivity();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        SettingsActivity settings = controller.get();
        View mercator = settings.findViewById(R.id.settings_web_mercator);
        View plate = settings.findViewById(R.id.settings_plate_carree);
        assertTrue(mercator.isSelected()); // the default on a fresh install
        assertFalse(plate.isSelected());

        plate.performClick();
        assertTrue(plate.isSelected());
        assertFalse(mercator.isSelected());
        assertEquals(View.VISIBLE, plate.findViewById(R.id.selection_item_check).getVisibility());
        assertEquals(View.INVISIBLE, mercator.findViewById(R.id.selection_item_check).getVisibility());

        // The choice is checked only after the activity is destroyed, so it must have been stored
        // by then.
        controller.pause().stop().destroy();
        assertEquals(Projections.PROJECTION_PLATE_CARREE, MapQuizConfig.getInstance().getProjection());
        // Waits for a data set that has already been rebuilt with Plate Carrée, since data from
        // the old projection may still be loaded.
        MapData.MapDataSet data = Maps.awaitData(d -> d.projection instanceof PlateCarreeProjection);
        assertTrue(data.projection instanceof PlateCarreeProjection);
        // Plate Carrée maps the world into a height of 500, so the bottom of Brazil's bounds must
        // lie within it.
        assertTrue(data.countryBounds.get("BRA").bottom <= 500);
    }

    /**
     * Allows half a unit of error on each axis, because the values are floats.
     */
    private static void assertMaps(Projection p, float lon, float lat, float x, float y) {
        PointF out = new PointF();
        p.lonLatToScreenCoords(lon, lat, out);
        assertEquals(x, out.x, 0.5f);
        assertEquals(y, out.y, 0.5f);
    }

    @Test
    public void projectionsAtTheCornersAndCentreOfTheWorld() {
        Projection plate = new PlateCarreeProjection();
        assertEquals(500, plate.preferredHeight(), 0);
        assertMaps(plate, -180, -90, 0, 0);
        assertMaps(plate, 180, 90, 1000, 500);
        assertMaps(plate, 0, 0, 500, 250);

        Projection mercator = new WebMercatorProjection();
        assertEquals(1000, mercator.preferredHeight(), 0);
        assertMaps(mercator, -180, -90, 0, 0); // clamped at the cut-off latitude
        assertMaps(mercator, 180, 90, 1000, 1000);
        assertMaps(mercator, 0, 0, 500, 500);

        Projection gall = new GallPetersProjection();
        // For Gall–Peters the height is 1000 × 2/π ≈ 636.6, so the equator lies at 318.3.
        assertEquals(636.6f, gall.preferredHeight(), 0.1f);
        assertMaps(gall, -180, -90, 0, 0);
        assertMaps(gall, 180, 90, 1000, 636.6f);
        assertMaps(gall, 0, 0, 500, 318.3f);
    }
}
