/*
 * Robolectric tests of the feedback flow: the menu's feedback item, the redesign card shown to
 * version 3 players, and the prompt the main menu shows after a quiz returns. The popup's steps
 * are pages of a ViewFlipper. page() reads the current page, and click() presses a button and
 * idles the main looper so the page change has run. Database writes are checked through log lines
 * tagged "firebase", collected by writes(). Feedback's static feedbackKey is cleared before each
 * test. The MapQuizConfig singleton's feedback fields carry the state from one step of a test to
 * the next.
 */
package com.garsabex.mapquiz.blankmapquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /**
     * The same singleton the app code reads and writes, so the test can check and set the feedback
     * state directly.
     */
    private final MapQuizConfig config = MapQuizConfig.getInstance();

    @Before
    public void newRun() throws Exception {
        // Each run of the app pushes its own feedback record: start this test as a new run.
        Field key = Feedback.class.getDeclaredField("feedbackKey");
        // The field is private and static, so it is opened by reflection and set with a null
        // target.
        key.setAccessible(true);
        key.set(null, null);
    }

    /** The feedback database writes logged in this test, as "path = value". */
    private static List<String> writes() {
        List<String> writes = new ArrayList<>();
        // Only log items under the "firebase" tag are kept, in the order they were logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("firebase")) {
            writes.add(item.msg);
        }
        return writes;
    }

    private static View page(PopupWindow popup) {
        ViewFlipper flipper = popup.getContentView().findViewById(R.id.feedback_flipper);
        // The flipper's displayed child is the current page, and its id tells which step is
        // showing.
        return flipper.getCurrentView();
    }

    private static void click(PopupWindow popup, int id) {
        popup.getContentView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void feedbackItemTakesARatingAndTheImprovementsToTheDatabase() {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // clickMenuItem returns true only when the item was found and its click was handled.
        assertTrue(shadowOf(menu).clickMenuItem(R.id.appbar_main_menu_feedback));
        // latestPopup settles pending work first, so the popup opened by the click is already
        // recorded.
        PopupWindow popup = PurchaseTest.latestPopup();
        assertTrue(popup.isShowing());
        assertEquals(R.id.basic_feedback, page(popup).getId());

        click(popup, R.id.feedback_awful);
        assertEquals(R.id.what_improvements, page(popup).getId());
        ((EditText) popup.getContentView().findViewById(R.id.feedback_improvements)).setText("More islands");
        click(popup, R.id.feedback_submit_improvements);
        assertEquals(R.id.feedback_thanks, page(popup).getId());
        click(popup, R.id.feedback_close);
        assertFalse(popup.isShowing());
        // The awful button stores rating 1. The completion-request time is 0, the same value that
        // whenTheMenuAsksAfterAQuiz reaches after the store visit, after which the menu no longer
        // asks.
        assertEquals(1, config.getFeedbackRating());
        assertEquals(0, config.getFeedbackNextCompletionRequest());

        List<String> writes = writes();
        // Cuts the last path segment from the first write, so "feedback/-123/appver = 4001001"
        // gives "feedback/-123".
        String record = writes.get(0).substring(0, writes.get(0).lastIndexOf('/'));
        // The record path must be "feedback/-" followed only by digits.
        assertTrue(record.matches("feedback/-[0-9]+"));
        assertTrue(writes.contains(record + "/appver = 4001001"));
        assertTrue(writes.contains(record + "/istestlab = no"));
        assertTrue(writes.contains(record + "/rating = 1"));
        assertTrue(writes.contains(record + "/improvements = More islands"));
        // Exactly one write of the device model goes into the record, although the record receives
        // several writes.
        assertEquals(1, writes.stream().filter(w -> w.contains("/androidmodel = ")).count());
    }

    @Test
    public void redesignCardForVersion3PlayersSendsTheirAnswerOnce() {
        // A player of version 3: no version recorded, but games played.
        MapQuizApplication app = MapQuizApplication.getApplication();
        // commit() writes synchronously, so the onCreate call below already sees no recorded
        // version and four version 3 games.
        app.getSharedPreferences("MapQuiz", 0).edit().remove("lastVersionUsed").putInt("gamesPlayedV3", 4).commit();
        // Runs the application's startup again with the edited preferences, so the config now
        // counts this player as a version 3 player.
        app.onCreate();
        assertTrue(config.hadV3Installed());

        ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        MainMenuActivity menu = controller.get();
        View card = menu.findViewById(R.id.main_menu_feedback_new_look);
        assertEquals(View.VISIBLE, card.getVisibility());
        menu.findViewById(R.id.main_menu_feedback_new_look_yes).performClick();
        assertEquals(menu.getString(R.string.thanks_for_the_feedback), ShadowToast.getTextOfLatestToast());
        // The yes button stores redesign rating 3 and shows the thanks toast at once, before any
        // looper idling.
        assertEquals(3, config.getFeedbackRedesignRating());
        // The newest logged write is the redesign rating. writes() is called twice, and both calls
        // read the same log.
        assertTrue(writes().get(writes().size() - 1).endsWith("/redesignrating = 3"));
        ShadowLooper.idleMainLooper(); // the card slides away
        // After the slide the card sits one full width to the left of its place, within half a
        // pixel.
        assertEquals(-card.getWidth(), card.getTranslationX(), 0.5f);

        // A fresh menu hides the card because the stored answer is now read from the config.
        MainMenuActivity again = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.main_menu_feedback_new_look).getVisibility());
    }

    @Test
    public void whenTheMenuAsksAfterAQuiz() {
        ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        MainMenuActivity menu = controller.get();
        // Imitates returning from a quiz: pause, then a result with request code 0x100 and
        // RESULT_OK, then resume, in the order a real return takes.
        Runnable quizReturns = () -> {
            controller.pause();
            menu.onActivityResult(0x100, Activity.RESULT_OK, null);
            controller.resume();
        };
        // The popup already recorded before any quiz return, which assertSame compares against to
        // show that no new popup opened.
        PopupWindow before = PurchaseTest.latestPopup();

        config.setGamesPlayed(1);
        quizReturns.run();
        assertSame(before, PurchaseTest.latestPopup()); // fewer than two games: not asked

        config.setGamesPlayed(2);
        quizReturns.run();
        PopupWindow asked = PurchaseTest.latestPopup();
        assertTrue(asked.isShowing());
        assertEquals(R.id.basic_feedback, page(asked).getId());
        click(asked, R.id.feedback_love_it);
        assertEquals(R.id.leave_review, page(asked).getId());
        click(asked, R.id.feedback_leave_review_later);
        // Review later moves the next request more than two days ahead. 2 * 86400000 ms is 48
        // hours.
        assertTrue(config.getFeedbackNextCompletionRequest() > System.currentTimeMillis() + 2 * 86400000L);

        quizReturns.run();
        assertSame(asked, PurchaseTest.latestPopup()); // rated, and the review time has not come

        // One millisecond in the past makes the next return ask again. The rating is already
        // stored, so the popup opens straight on the review page.
        config.setFeedbackNextCompletionRequest(System.currentTimeMillis() - 1);
        quizReturns.run();
        PopupWindow review = PurchaseTest.latestPopup();
        assertTrue(review.isShowing());
        assertEquals(R.id.leave_review, page(review).getId());

        // No store app: the web page of the listing opens instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(menu.getString(R.string.app_store_url)));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(menu.getPackageManager()).addResolveInfoForIntent(web, browser);
        click(review, R.id.feedback_go_to_play_store);
        // The started intent carries the listing's URL from the app_store_url string.
        assertEquals(web.getData(), shadowOf(menu).getNextStartedActivity().getData());
        assertEquals(0, config.getFeedbackNextCompletionRequest());

        quizReturns.run();
        assertSame(review, PurchaseTest.latestPopup()); // never asked again
    }
}
