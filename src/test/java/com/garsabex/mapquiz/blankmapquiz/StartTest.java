/*
 * Robolectric checks of a fresh start. The application is MapQuizApplication, the main menu holds
 * a ContinentBox for each region, only Europe easy is unlocked, and the ad and remove-ads views
 * are shown. QuizTest reuses the locked helper.
 */
package com.garsabex.mapquiz.blankmapquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.garsabex.mapquiz.blankmapquiz.ui.ContinentBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * A level counts as locked exactly when its lock icon is VISIBLE; INVISIBLE or GONE both count
     * as unlocked.
     */
    static boolean locked(MainMenuActivity menu, int boxId, int buttonId) {
        View button = ((ContinentBox) menu.findViewById(boxId)).findViewById(buttonId);
        return button.findViewById(R.id.level_button_lock).getVisibility() == View.VISIBLE;
    }

    @Test
    public void manifestApplicationStartsToTheMainMenu() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MapQuizApplication);
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();

        int[] boxes = {R.id.main_menu_europe2, R.id.main_menu_americas, R.id.main_menu_africa,
                R.id.main_menu_asia, R.id.main_menu_oceania, R.id.main_menu_world};
        for (int box : boxes) {
            assertTrue(menu.findViewById(box) instanceof ContinentBox);
        }
        // On a fresh start Europe easy is the only one of these levels open, and every other
        // region waits for its unlock rule.
        assertTrue(!locked(menu, R.id.main_menu_europe2, R.id.continent_button_easy));
        assertTrue(locked(menu, R.id.main_menu_europe2, R.id.continent_button_medium));
        assertTrue(locked(menu, R.id.main_menu_americas, R.id.continent_button_easy));
        assertTrue(locked(menu, R.id.main_menu_oceania, R.id.continent_button_easy));
        assertTrue(locked(menu, R.id.main_menu_world, R.id.continent_button_easy));
        // Nothing has been bought on a fresh start, so both ad views show.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.main_menu_remove_ads).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.main_menu_ad).getVisibility());
    }
}
