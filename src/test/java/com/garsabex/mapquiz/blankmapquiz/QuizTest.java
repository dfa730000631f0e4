/*
 * Robolectric tests that play the quiz the way a player would. Each test starts from the main
 * menu, and pressLevel returns the Intent the menu would start; that Intent is passed to
 * Robolectric.buildActivity to open MainActivity. asked reads the "find" prompt to learn which
 * country is wanted, and answer taps a point inside it and presses Select. The tests check the
 * question counter, the score, the game-over dialog, level unlocking and scrolling on a wrapped
 * map, and they change the shared GameProgress and MapQuizConfig singletons. The last tests cover
 * the population filter, the unlock rules, the Stopwatch listener and U.formatTime on their own.
 */
package com.garsabex.mapquiz.blankmapquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import com.garsabex.mapquiz.blankmapquiz.projections.Projection;
import com.garsabex.mapquiz.blankmapquiz.ui.ContinentBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class QuizTest {

    /**
     * Clicks a level button inside a continent box and returns the Intent the menu tried to start,
     * or null if none was started; Robolectric's getNextStartedActivity also removes it from the
     * queue.
     */
    static Intent pressLevel(MainMenuActivity menu, int boxId, int buttonId) {
        ((ContinentBox) menu.findViewById(boxId)).findViewById(buttonId).performClick();
        // Runs work the click posted to the main looper, so a start that is posted rather than
        // made directly has happened before the Intent is read.
        ShadowLooper.idleMainLooper();
        return shadowOf(menu).getNextStartedActivity();
    }

    /** The code of the country the question asks for, found by its name as a player would. */
    static String asked(MainActivity quiz, MapData.MapDataSet data, int region) {
        String find = ((TextView) quiz.findViewById(R.id.find)).getText().toString();
        for (CountryInfo info : data.countryInfo.values()) {
            // region is a bit mask, so a country matches when any of its region bits overlap it.
            // The name matches only if R.string.find, formatted with that name, gives exactly the
            // prompt text on screen.
            if ((info.region & region) != 0 && find.equals(quiz.getString(R.string.find, info.name))) {
                return info.code;
            }
        }
        throw new AssertionError("no country for " + find);
    }

    /** Taps the country on the map and presses Select. */
    static void answer(MainActivity quiz, MapData.MapDataSet data, String code) {
        Maps.tap(quiz.findViewById(R.id.my_map_view), Maps.pointIn(data, code));
        // Select must be showing, which proves the tap picked a country before Select is pressed.
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.select).getVisibility());
        quiz.findViewById(R.id.select).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Reads the private mQuizCountries array by reflection, so renaming that field breaks these
     * tests at run time rather than at compile time.
     */
    static String[] quizCountries(MainActivity quiz) throws Exception {
        Field f = MainActivity.class.getDeclaredField("mQuizCountries");
        f.setAccessible(true);
        return (String[]) f.get(quiz);
    }

    @Test
    public void aQuizPlayedToTheEndSavesTheScoreAndOpensTheNextLevel() {
        ActivityController<MainMenuActivity> menuController = Robolectric.buildActivity(MainMenuActivity.class).setup();
        MainMenuActivity menu = menuController.get();
        Intent intent = pressLevel(menu, R.id.main_menu_europe2, R.id.continent_button_easy);
        assertEquals(MainActivity.MAP_MODE_QUIZ, intent.getIntExtra(MainActivity.MAP_MODE, 0));
        // Pauses and stops the menu, as happens when the quiz covers it, so the later restart()
        // follows a normal lifecycle.
        menuController.pause().stop();

        ActivityController<MainActivity> quizController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity quiz = quizController.get();
        MapData.MapDataSet data = Maps.awaitData();
        // The expected quiz length is the number of region-1 countries with at least ten million
        // people, with -1 passed as the maximum. The loop below needs exactly this many questions,
        // and each must ask for one of these countries.
        int total = data.getFilteredCountries(1, 10000000, -1).length;
        for (int q = 1; q <= total; q++) {
            assertEquals(quiz.getString(R.string.question_x_out_of_y, q, total), text(quiz, R.id.questionNum));
            String code = asked(quiz, data, 1);
            assertTrue(data.countryInfo.get(code).population >= 10000000);
            answer(quiz, data, code);
            assertEquals(quiz.getString(R.string.yessss), text(quiz, R.id.quiz_yes_no));
            quiz.findViewById(R.id.quiz_next).performClick();
            ShadowLooper.idleMainLooper();
        }

        // Clicking Next after the last question shows the game-over dialog. The "0:" prefix means
        // the test expects the quiz to finish in under a minute.
        AlertDialog over = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = over.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("You scored 100% in 0:"));
        assertTrue(message.getText().toString().endsWith("New high score!"));
        assertEquals(ResourcesCompat.getFont(quiz, R.font.ubuntu_condensed_regular), message.getTypeface());
        assertEquals(View.VISIBLE, over.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility()); // Start again
        int shown = ShadowDialog.getShownDialogs().size();
        quizController.pause().resume(); // the game is not over a second time
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // The negative button leaves the quiz, so the activity must then be finishing.
        over.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(quiz.isFinishing());

        // Hands the menu a cancelled result for the quiz Intent and restarts it, so the menu
        // redraws from the progress saved during the quiz. A score of 100% clears the 70% pass
        // mark, so Europe medium must now be unlocked.
        shadowOf(menu).receiveResult(intent, Activity.RESULT_CANCELED, null);
        menuController.restart().resume();
        assertFalse(StartTest.locked(menu, R.id.main_menu_europe2, R.id.continent_button_medium));
        View easy = menu.findViewById(R.id.main_menu_europe2).findViewById(R.id.continent_button_easy);
        assertEquals(View.VISIBLE, easy.findViewById(R.id.level_button_check).getVisibility());
        assertEquals(View.VISIBLE, easy.findViewById(R.id.level_button_best_time).getVisibility());
        assertEquals(100f, GameProgress.getInstance().getScore(1, 1).bestPercentage, 0);
    }

    @Test
    public void aWrongAnswerShowsTheRightCountryAndTheScoreCountsPassedQuestions() {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        MainActivity quiz = Robolectric.buildActivity(MainActivity.class,
                pressLevel(menu, R.id.main_menu_europe2, R.id.continent_button_easy)).setup().get();
        MapData.MapDataSet data = Maps.awaitData();
        assertEquals("-", text(quiz, R.id.score));

        String[] outcomes = {"right", "right", "wrong"};
        for (String outcome : outcomes) {
            String code = asked(quiz, data, 1);
            // Any country other than the asked one makes a wrong answer: BRA, or GRL when BRA is
            // the one asked.
            String picked = outcome.equals("right") ? code : (code.equals("BRA") ? "GRL" : "BRA");
            answer(quiz, data, picked);
            if (outcome.equals("wrong")) {
                assertEquals(quiz.getString(R.string.nope), text(quiz, R.id.quiz_yes_no));
                assertEquals(quiz.getString(R.string.you_selected, data.countryInfo.get(picked).name),
                        text(quiz, R.id.quiz_answer_detail));
            }
            quiz.findViewById(R.id.quiz_next).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertEquals("66%", text(quiz, R.id.score)); // 2 of 3, truncated
    }

    @Test
    @Config(qualifiers = "w891dp-h411dp-land-xhdpi")
    public void aWrongAnswerOnAPannedLandscapeMapScrollsToTheRightCountryOnTheCopyInView() throws Exception {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        MainActivity quiz = Robolectric.buildActivity(MainActivity.class,
                pressLevel(menu, R.id.main_menu_europe2, R.id.continent_button_easy)).setup().get();
        MapData.MapDataSet data = Maps.awaitData();
        MyMapView map = quiz.findViewById(R.id.my_map_view);
        Maps.viewport(map).offset(Projection.PREFERRED_WIDTH, 0); // panned to the next copy

        String code = asked(quiz, data, 1);
        // The wrong point is moved one map width to the right so that the tap lands on the copy of
        // the map that the panned viewport shows.
        PointF wrong = Maps.pointIn(data, code.equals("ISL") ? "GRL" : "ISL");
        Maps.tap(map, new PointF(wrong.x + Projection.PREFERRED_WIDTH, wrong.y));
        quiz.findViewById(R.id.select).performClick();
        RectF start = Maps.viewport(map);
        // Checks identity (!=) rather than equality, so this waits until the view has replaced its
        // viewport RectF with a new instance.
        Maps.idleUntil(() -> Maps.viewport(map) != start, 10_000);
        RectF frame = new RectF(Maps.viewport(map));
        // The main looper is not run during the sleep, so any change to the viewport here would
        // have to come from another thread.
        Thread.sleep(100);
        assertEquals(frame, Maps.viewport(map)); // the shown viewport changes on the UI thread alone
        // The scroll is treated as finished once the private animation field has been cleared.
        Maps.idleUntil(() -> Maps.field(map, "mSelectCountryAnimation") == null, 10_000);
        RectF view = Maps.viewport(map);
        // The asked country's centre on the second copy must be in view, and the viewport centre
        // must stay within [W, 2W], where W is PREFERRED_WIDTH. So the scroll stays on the copy
        // the player panned to instead of jumping back to the first one.
        float x = data.countryBounds.get(code).centerX() + Projection.PREFERRED_WIDTH;
        assertTrue(view + " shows " + code, view.left < x && x < view.right);
        assertTrue(view.centerX() >= Projection.PREFERRED_WIDTH && view.centerX() <= 2 * Projection.PREFERRED_WIDTH);

        map.scrollToCountryCode("RUS"); // its target is wider than the map and centred past its first copy
        Maps.idleUntil(() -> Maps.field(map, "mSelectCountryAnimation") == null, 10_000);
        // A move of at most half a map width shows the scroll went to the nearest copy of the
        // target.
        assertTrue(Math.abs(Maps.viewport(map).centerX() - view.centerX()) <= Projection.PREFERRED_WIDTH / 2);
    }

    @Test
    public void thePopulationFilterAndThePreferredMaximumFallback() throws Exception {
        MapData.MapDataSet data = Maps.awaitData();
        CountryInfo[] small = data.getFilteredCountries(CountryInfo.REGION_OCEANIA, 100000, 1000000);
        for (CountryInfo c : small) {
            // Here the region must equal REGION_OCEANIA exactly, and both population bounds are
            // inclusive.
            assertTrue(c.region == CountryInfo.REGION_OCEANIA && c.population >= 100000 && c.population <= 1000000);
        }
        // A region mask of 0 overlaps no country's bits, so nothing matches.
        assertEquals(0, data.getFilteredCountries(0, 0, -1).length);
        int big = data.getFilteredCountries(CountryInfo.REGION_OCEANIA, 1000000, -1).length;

        // Oceania hard: too few places below the preferred maximum, so bigger ones fill the quiz.
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // Set before the level is pressed, so the menu starts the quiz with everything purchased.
        MapQuizConfig.getInstance().setPurchasedEverythingAndNoAds(true);
        MainActivity quiz = Robolectric.buildActivity(MainActivity.class,
                pressLevel(menu, R.id.main_menu_oceania, R.id.continent_button_easy)).setup().get();
        Maps.awaitData();
        String[] countries = quizCountries(quiz);
        // The quiz holds at most 15 countries and is filled from the smaller places first. For
        // example, with 10 small and 8 big countries it has 15: all 10 small ones and 5 bigger
        // ones. The next line makes sure this fallback really runs.
        assertEquals(Math.min(15, small.length + big), countries.length);
        assertTrue(small.length < 15);
        for (CountryInfo c : small) {
            assertTrue(c.code, Arrays.asList(countries).contains(c.code));
        }
    }

    @Test
    public void eachAmericasAndOceaniaLevelPrefersPlacesBelowTheEasierLevelsMinimum() {
        MapQuizConfig.getInstance().setPurchasedEverythingAndNoAds(true);
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        int[] boxes = {R.id.main_menu_americas, R.id.main_menu_americas, R.id.main_menu_americas,
                R.id.main_menu_oceania, R.id.main_menu_oceania};
        int[] buttons = {R.id.continent_button_easy, R.id.continent_button_medium, R.id.continent_button_hard,
                R.id.continent_button_easy, R.id.continent_button_medium};
        int[] preferredMax = {-1, 10000000, 1000000, 1000000, 100000}; // Oceania: hard, insane
        for (int i = 0; i < buttons.length; i++) {
            Intent intent = pressLevel(menu, boxes[i], buttons[i]);
            // The Intent extra is read with a default of 0, so a missing extra fails every entry,
            // including the -1 (no maximum) case.
            assertEquals(preferredMax[i], intent.getIntExtra("PREFERREDMAXPOPULATION", 0));
        }
    }

    /**
     * The listener is set, cleared while the stopwatch is running, and then set again. At least
     * one call in the second 250 ms shows that clearing it did not stop the ticks for good. The
     * test depends on timing.
     */
    @Test
    public void aStopwatchListenerSetAgainAfterBeingClearedIsCalled() throws Exception {
        Stopwatch watch = new Stopwatch();
        watch.setStopwatchListener((s, t) -> {});
        watch.resume();
        watch.setStopwatchListener(null);
        Thread.sleep(250);
        AtomicInteger calls = new AtomicInteger();
        watch.setStopwatchListener((s, t) -> calls.incrementAndGet());
        Thread.sleep(250);
        watch.pause();
        assertTrue(calls.get() > 0);
    }

    @Test
    public void gameProgressRules() {
        GameProgress p = GameProgress.getInstance();
        assertTrue(p.isLevelUnlocked(1, 1));
        // gotScore(region, level, percent, ms) is true only for a new best. A higher percentage
        // wins whatever the time, and an equal percentage wins only with a faster time: 69% at 50
        // s is a best, 69% at 60 s is not, and 69% at 40 s is. Then 68% at 1 s loses, and 70% at
        // 90 s wins.
        assertTrue(p.gotScore(1, 1, 69, 50000));
        assertFalse(p.isLevelUnlocked(1, 2)); // 69% does not pass
        assertFalse(p.gotScore(1, 1, 69, 60000)); // a tie goes to the faster time
        assertTrue(p.gotScore(1, 1, 69, 40000));
        assertEquals(40000, p.getScore(1, 1).bestTimeMs);
        assertFalse(p.gotScore(1, 1, 68, 1000));
        assertTrue(p.gotScore(1, 1, 70, 90000));
        assertTrue(p.isLevelUnlocked(1, 2));
        assertFalse(p.isLevelUnlocked(6, 1)); // Americas needs Europe at medium or above
        p.gotScore(1, 2, 80, 1000);
        assertTrue(p.isLevelUnlocked(6, 1));
        assertFalse(p.isLevelUnlocked(16, 1)); // Africa needs the Americas, not Europe
        assertEquals(MapQuizApplication.getApplication().getString(R.string.to_unlock_single_region, "Americas", 70),
                p.getLevelUnlockMessage(16, 1));
        p.gotScore(6, 3, 70, 1000);
        assertTrue(p.isLevelUnlocked(16, 1));
        assertFalse(p.isLevelUnlocked(Integer.MAX_VALUE, 1)); // two regions passed
        assertFalse(p.isLevelUnlocked(32, 3)); // Oceania starts at hard, after Asia
        p.gotScore(8, 2, 75, 1000);
        assertTrue(p.isLevelUnlocked(Integer.MAX_VALUE, 1)); // any three regions
        assertTrue(p.isLevelUnlocked(32, 3));
        assertFalse(p.isLevelUnlocked(32, 4));
        p.gotScore(32, 3, 100, 1000);
        assertTrue(p.isLevelUnlocked(32, 4));
        // A level that has never been scored has no Score, so getScore gives null.
        assertNull(p.getScore(16, 1));
    }

    @Test
    public void formatTimeTruncatesTenthsAndShowsMinutesWhenAsked() {
        // The UK locale makes the decimal separator a point, which the expected strings use.
        Locale.setDefault(Locale.UK);
        // 75399 ms is 75.399 s, shown as 1:15.3 because tenths are cut off, not rounded. Below one
        // minute, the minutes appear only when the flag is true.
        assertEquals("1:15.3", U.formatTime(75399, false));
        assertEquals("05.3", U.formatTime(5340, false));
        assertEquals("0:05.3", U.formatTime(5340, true));
        assertEquals("10:00.0", U.formatTime(600000, false));
    }
}
