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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Test
    public void browseButtonOpensTheMapAndATapNamesTheCountry() {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.findViewById(R.id.main_menu_browse_map).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(MainActivity.MAP_MODE_LEARNING, intent.getIntExtra(MainActivity.MAP_MODE, 0));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Dialog explanation = ShadowDialog.getLatestDialog();
        assertTrue(explanation.isShowing());
        ((AlertDialog) explanation).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(MapQuizConfig.getInstance().isShowLearningExplanation());

        MapData.MapDataSet data = Maps.awaitData();
        MainActivity main = controller.get();
        MyMapView map = main.findViewById(R.id.my_map_view);
        TextView find = main.findViewById(R.id.find);
        TextView info = main.findViewById(R.id.quiz_question_info);

        Maps.tap(map, Maps.pointIn(data, "GRL"));
        assertEquals("Greenland", find.getText().toString());
        assertEquals("Country of Denmark", info.getText().toString());
        assertEquals(View.VISIBLE, info.getVisibility());

        // Open sea: a point of the Pacific that no country's bounds reach.
        PointF sea = new PointF();
        search:
        for (int lat = -30; lat <= 30; lat += 2) {
            data.projection.latLonToscreenCoords(-130, lat, sea);
            for (RectF bounds : data.countryBounds.values()) {
                if (bounds.contains(sea.x, sea.y)) continue search;
            }
            break;
        }
        Maps.tap(map, Maps.pointIn(data, "BRA"));
        assertEquals("Brazil", find.getText().toString());
        assertEquals(View.GONE, info.getVisibility());
        Maps.tap(map, sea);
        assertEquals(main.getString(R.string.please_select_a_country), find.getText().toString());

        controller.recreate();
        main = controller.get();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.quiz_metrics).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.select).getVisibility());
    }
}
