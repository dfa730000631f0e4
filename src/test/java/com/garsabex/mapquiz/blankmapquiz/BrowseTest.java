/*
 * Robolectric tests of the map's learning mode. The menu's browse button starts MainActivity in
 * learning mode. Dismissing its explanation dialog turns that explanation off in the shared
 * MapQuizConfig. After that, taps on the map name the country, show its description line or prompt
 * for a country on open sea. Taps go through Maps.tap, which converts map units to pixels through
 * the view's live viewport, and Maps.awaitData waits for the MapData singleton to publish the
 * loaded data set. The second test checks that a tap keeps a zoomed viewport, that each horizontal
 * copy of the map in landscape answers a tap, and that returning to portrait refits the viewport.
 */
package com.garsabex.mapquiz.blankmapquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garsabex.mapquiz.blankmapquiz.projections.Projection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Test
    public void browseButtonOpensTheMapAndATapNamesTheCountry() {
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and the button can be clicked.
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.findViewById(R.id.main_menu_browse_map).performClick();
        // Robolectric records the intent instead of launching it, so the test builds MainActivity
        // from that intent itself; a missing mode extra would read as 0.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(MainActivity.MAP_MODE_LEARNING, intent.getIntExtra(MainActivity.MAP_MODE, 0));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The explanation dialog appears during setup, so the latest dialog is that one.
        Dialog explanation = ShadowDialog.getLatestDialog();
        assertTrue(explanation.isShowing());
        ((AlertDialog) explanation).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Runs the work the click posted, so the config flag is already cleared when it is
        // checked.
        ShadowLooper.idleMainLooper();
        assertFalse(MapQuizConfig.getInstance().isShowLearningExplanation());

        // The taps below need the loaded paths and bounds, and awaitData idles the main looper
        // until the data set is published.
        MapData.MapDataSet data = Maps.awaitData();
        MainActivity main = controller.get();
        MyMapView map = main.findViewById(R.id.my_map_view);
        TextView find = main.findViewById(R.id.find);
        TextView info = main.findViewById(R.id.quiz_question_info);

        // pointIn scans a 19 by 19 grid inside each of the country's path bounds and returns the
        // first grid point that falls inside the path.
        Maps.tap(map, Maps.pointIn(data, "GRL"));
        assertEquals("Greenland", find.getText().toString());
        assertEquals("Country of Denmark", info.getText().toString());
        assertEquals(View.VISIBLE, info.getVisibility());

        // Open sea: a point of the Pacific that no country's bounds reach.
        PointF sea = new PointF();
        // For longitude -130, tries latitudes -30, -28 and so on up to 30. Each point is projected
        // to map units, and `continue search` skips to the next latitude as soon as any country's
        // bounding rectangle holds it. `break` keeps the first point that no rectangle holds.
        search:
        for (int lat = -30; lat <= 30; lat += 2) {
            data.projection.lonLatToScreenCoords(-130, lat, sea);
            for (RectF bounds : data.countryBounds.values()) {
                if (bounds.contains(sea.x, sea.y)) continue search;
            }
            break;
        }
        Maps.tap(map, sea);
        assertEquals(main.getString(R.string.please_select_a_country), find.getText().toString());
        assertEquals(View.GONE, info.getVisibility());
        assertEquals("", info.getText().toString());
        // Greenland has a description line and Brazil has none. Tapping them in turn shows that
        // the info line is hidden again rather than keeping the previous text.
        Maps.tap(map, Maps.pointIn(data, "GRL"));
        Maps.tap(map, Maps.pointIn(data, "BRA"));
        assertEquals("Brazil", find.getText().toString());
        assertEquals(View.GONE, info.getVisibility());

        // recreate() rebuilds the activity, so controller.get() is read again because the old
        // instance is stale.
        controller.recreate();
        main = controller.get();
        // Learning mode still hides the quiz metrics and the select button after the activity is
        // rebuilt.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.quiz_metrics).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.select).getVisibility());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xhdpi")
    public void aTapKeepsTheZoomEveryCopyOfTheMapAnswersAndARotationFitsTheMapAfresh() {
        MapData.MapDataSet data = Maps.awaitData();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.MAP_MODE, MainActivity.MAP_MODE_LEARNING)).setup();
        MyMapView map = controller.get().findViewById(R.id.my_map_view);
        // A copy is taken because viewport() returns the view's live RectF, which later steps
        // change.
        RectF fresh = new RectF(Maps.viewport(map));

        // Zoomed in over Europe, a tap on a country with a description line and then on one
        // without keeps the view.
        RectF france = data.countryBounds.get("FXX");
        // Gives a 360-unit-wide window the aspect ratio of the fresh viewport. For a fresh
        // viewport 100 wide and 200 high, height is 720.
        float height = 360 * fresh.height() / fresh.width();
        RectF zoom = new RectF(france.centerX() - 180, france.centerY() - height / 2,
                france.centerX() + 180, france.centerY() + height / 2);
        // Writing into the live viewport zooms the view without any gesture.
        Maps.viewport(map).set(zoom);
        Maps.tap(map, Maps.pointIn(data, "ENG"));
        assertEquals("Country in United Kingdom", QuizTest.text(controller.get(), R.id.quiz_question_info));
        Maps.tap(map, Maps.pointIn(data, "FXX"));
        assertEquals("France", QuizTest.text(controller.get(), R.id.find));
        assertEquals(zoom, Maps.viewport(map));

        // In landscape the map repeats across the screen, and a tap on any copy names the country.
        RuntimeEnvironment.setQualifiers("w891dp-h411dp-land-xhdpi");
        controller.configurationChange().visible();
        ShadowLooper.idleMainLooper();
        // The view is fetched again from the controller after the configuration change instead of
        // reusing the old reference.
        map = controller.get().findViewById(R.id.my_map_view);
        RectF view = Maps.viewport(map);
        PointF brazil = Maps.pointIn(data, "BRA");
        int copies = 0;
        // Starts two map widths left of Brazil's point and steps one map width at a time until the
        // right edge. Only x values right of the left edge are tapped. For a width of 1000 and
        // brazil.x of 300, x runs -1700, -700, 300, 1300 and so on.
        for (float x = brazil.x - 2 * Projection.PREFERRED_WIDTH; x < view.right; x += Projection.PREFERRED_WIDTH) {
            if (x > view.left) {
                Maps.tap(map, new PointF(x, brazil.y));
                assertEquals("Brazil", QuizTest.text(controller.get(), R.id.find));
                copies++;
            }
        }
        // More than one copy answering shows that the map really repeats across the landscape
        // screen.
        assertTrue(copies > 1);

        RuntimeEnvironment.setQualifiers("w411dp-h891dp-port-xhdpi");
        controller.configurationChange().visible();
        ShadowLooper.idleMainLooper();
        // The viewport equals the first portrait fit again, so the landscape viewport is not
        // carried over.
        assertEquals(fresh, Maps.viewport(controller.get().findViewById(R.id.my_map_view)));
    }
}
