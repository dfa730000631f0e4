/*
 * Builds the quiz launcher screen: picking a level on a continent box becomes a population range
 * and a question count sent to MainActivity in quiz mode, or a locked-level popup when
 * GameProgress reports a message for that level. updateUI is the one place that syncs the banner
 * ad, the remove-ads button, the app bar items and each box's unlocked levels and best scores with
 * BillingData and GameProgress. It runs on create, when the menu is built, on every resume and
 * after a purchase attempt. A quiz started here sets a flag when it returns, and the next resume
 * then tries to show the feedback prompt. The banner ad follows the activity's pause, resume and
 * destroy.
 */
package com.garsabex.mapquiz.blankmapquiz;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.garsabex.mapquiz.blankmapquiz.ui.ContinentBox;

public class MainMenuActivity extends AppCompatActivity {

    /**
     * Question count for every quiz started from a continent box.
     */
    private static final int NUM_QUESTIONS = 15;
    /**
     * Request code for quiz launches; onActivityResult matches only this code when arming the
     * feedback prompt.
     */
    private static final int REQ_START_QUIZ = 0x100;

    private MenuItem mFeedback;
    private MenuItem mRemoveAds;
    private MenuItem mDonation;
    private ContinentBox mEurope;
    private ContinentBox mAmericas;
    private ContinentBox mAfrica;
    private ContinentBox mAsia;
    private ContinentBox mOceania;
    private ContinentBox mWholeWorld;
    private Button mRemoveAdsButton;
    /**
     * Set when a quiz started here returns and cleared by the next onResume, so the prompt is
     * tried once per returned quiz.
     */
    private boolean mDoFeedbackOnResume = false;

    private AdView mAdView;
    /**
     * Guards loadAd so the banner is requested at most once per activity instance, however often
     * updateUI runs.
     */
    private boolean mAdLoaded = false;
    private ViewGroup mRedesignFeedback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_menu);

        // Initializes the ads SDK before updateUI loads the banner.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        // Minimum population per difficulty level
        SparseIntArray population = new SparseIntArray();
        // Harder levels get lower minimums; HARD's 0 sets no floor at all.
        population.put(MapData.QUIZ_LEVEL_EASY, 10000000);
        population.put(MapData.QUIZ_LEVEL_MEDIUM, 1000000);
        population.put(MapData.QUIZ_LEVEL_HARD, 0);

        // Oceania only has HARD and INSANE; looking up any other level here returns
        // SparseIntArray's default of 0.
        SparseIntArray populationForOceania = new SparseIntArray();
        populationForOceania.put(MapData.QUIZ_LEVEL_HARD, 100000);
        populationForOceania.put(MapData.QUIZ_LEVEL_INSANE, 0);

        mEurope = findViewById(R.id.main_menu_europe2);
        // Each box turns the chosen level into a range: the minimum is the entry for this level
        // and the preferred maximum is the entry stored under level - 1. Example: for MEDIUM, if
        // EASY is MEDIUM - 1, the minimum is 1,000,000 and the preferred maximum 10,000,000. EASY
        // passes -1 in place of a preferred maximum.
        mEurope.setContinentBoxActionListener((box, level) -> {
            int preferredMax;
            if (level == MapData.QUIZ_LEVEL_EASY)
                preferredMax = -1;
            else
                preferredMax = population.get(level - 1);
            goQuiz(CountryInfo.REGION_EUROPE, level, population.get(level), NUM_QUESTIONS, preferredMax);
        });
        mAmericas = findViewById(R.id.main_menu_americas);
        mAmericas.setContinentBoxActionListener((box, level) -> {
            int preferredMax;
            if (level == MapData.QUIZ_LEVEL_EASY)
                preferredMax = -1;
            else
                preferredMax = population.get(level - 1);
            // Both American regions are OR-ed into one mask, so this box quizzes them together;
            // updateUI reads its progress with the same mask.
            goQuiz(CountryInfo.REGION_NORTH_AMERICA | CountryInfo.REGION_SOUTH_AMERICA, level, population.get(level), NUM_QUESTIONS, preferredMax);
        });
        mAfrica = findViewById(R.id.main_menu_africa);
        mAfrica.setContinentBoxActionListener((box, level) -> {
            int preferredMax;
            if (level == MapData.QUIZ_LEVEL_EASY)
                preferredMax = -1;
            else
                preferredMax = population.get(level - 1);
            goQuiz(CountryInfo.REGION_AFRICA, level, population.get(level), NUM_QUESTIONS, preferredMax);
        });
        mAsia = findViewById(R.id.main_menu_asia);
        mAsia.setContinentBoxActionListener((box, level) -> {
            int preferredMax;
            if (level == MapData.QUIZ_LEVEL_EASY)
                preferredMax = -1;
            else
                preferredMax = population.get(level - 1);
            goQuiz(CountryInfo.REGION_ASIA, level, population.get(level), NUM_QUESTIONS, preferredMax);
        });
        mOceania = findViewById(R.id.main_menu_oceania);
        mOceania.setContinentBoxActionListener((box, level) -> {
            int preferredMax;
            if (level == MapData.QUIZ_LEVEL_EASY)
                preferredMax = -1;
            else
                preferredMax = populationForOceania.get(level - 1, population.get(level - 1));
            // The minimum comes from the Oceania table, and so does the preferred maximum where it
            // holds the previous level; for level 3 it comes from the shared table.
            goQuiz(CountryInfo.REGION_OCEANIA, level, populationForOceania.get(level), NUM_QUESTIONS, preferredMax);
        });
        mWholeWorld = findViewById(R.id.main_menu_world);
        mWholeWorld.setContinentBoxActionListener((box, level) -> {
            int preferredMax;
            if (level == MapData.QUIZ_LEVEL_EASY)
                preferredMax = -1;
            else
                preferredMax = population.get(level - 1);
            goQuiz(CountryInfo.REGION_ANY_ALL, level, population.get(level), NUM_QUESTIONS, preferredMax);
        });

        // Opens the map in learning mode with plain startActivity, so returning from it does not
        // arm the feedback prompt.
        findViewById(R.id.main_menu_browse_map).setOnClickListener((v) -> {
            Intent switchActivityIntent = new Intent(this, MainActivity.class);
            switchActivityIntent.putExtra(MainActivity.MAP_MODE, MainActivity.MAP_MODE_LEARNING);
            startActivity(switchActivityIntent);
        });

        mRemoveAdsButton = findViewById(R.id.main_menu_remove_ads);
        mRemoveAdsButton.setOnClickListener(v -> goRemoveAds());

        mAdView = findViewById(R.id.main_menu_ad);
        mRedesignFeedback = findViewById(R.id.main_menu_feedback_new_look);
        // Shown only when hadV3Installed holds and haveRedesignRating reports no stored rating
        // yet.
        mRedesignFeedback.setVisibility(MapQuizConfig.getInstance().hadV3Installed() &&
                !Feedback.INSTANCE.haveRedesignRating() ? View.VISIBLE : View.GONE);
        findViewById(R.id.main_menu_feedback_new_look_yes).setOnClickListener(v -> {
            Feedback.INSTANCE.submitRedesignRating(Feedback.FEEDBACK_GREAT);
            Toast.makeText(this, getString(R.string.thanks_for_the_feedback), Toast.LENGTH_SHORT).show();
            hideRedesignFeedback();
        });
        findViewById(R.id.main_menu_feedback_new_look_no).setOnClickListener(v -> {
            Feedback.INSTANCE.submitRedesignRating(Feedback.FEEDBACK_AWFUL);
            Toast.makeText(this, getString(R.string.thanks_for_the_feedback), Toast.LENGTH_SHORT).show();
            hideRedesignFeedback();
        });

        setSupportActionBar(findViewById(R.id.main_menu_appbar));

        // The options menu does not exist yet, so the menu items are still null here;
        // onCreateOptionsMenu calls updateUI again once it has found them.
        updateUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.appbar_main_menu_menu, menu);
        mFeedback = menu.findItem(R.id.appbar_main_menu_feedback);
        mRemoveAds = menu.findItem(R.id.appbar_main_menu_remove_ads);
        mDonation = menu.findItem(R.id.appbar_main_menu_donation);
        updateUI();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.appbar_main_menu_settings:
                goSettings();
                return true;
            case R.id.appbar_main_menu_feedback:
                goFeedback();
                return true;
            case R.id.appbar_main_menu_donation:
                goDonation();
                return true;
            case R.id.appbar_main_menu_remove_ads:
                goRemoveAds();
                return true;
        }
        // Items not handled above fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    private void hideRedesignFeedback() {
        // Slides the panel left by its own width over 300 ms; it is only moved, not set to GONE,
        // so it keeps its space in the layout.
        ObjectAnimator.ofFloat(mRedesignFeedback, View.TRANSLATION_X,
                0f, -mRedesignFeedback.getWidth()).setDuration(300).start();
    }

    private void updateUI() {
        boolean displayAds = !BillingData.getInstance().isNoAds();

        // The ad view's visibility is only written when it actually changes.
        int oldVisibility = mAdView.getVisibility();
        int newVisibility = displayAds ? View.VISIBLE : View.GONE;
        if (oldVisibility != newVisibility)
            mAdView.setVisibility(newVisibility);
        // If ads are later turned off the view is hidden, but the flag stays set, so turning them
        // back on does not request a second ad.
        if (displayAds && !mAdLoaded) {
            mAdLoaded = true;
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        mRemoveAdsButton.setVisibility(displayAds ? View.VISIBLE : View.GONE);

        // Once a feedback rating above 0 is stored, the feedback item moves to the overflow menu
        // instead of the bar.
        if (mFeedback != null)
            mFeedback.setShowAsAction(MapQuizConfig.getInstance().getFeedbackRating() > 0 ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_IF_ROOM);
        if (mRemoveAds != null)
            mRemoveAds.setVisible(displayAds);
        if (mDonation != null)
            mDonation.setVisible(BillingData.getInstance().isAcceptDonations());

        updateLevelsUnlockedAndScore(mEurope, CountryInfo.REGION_EUROPE);
        updateLevelsUnlockedAndScore(mAmericas, CountryInfo.REGION_NORTH_AMERICA | CountryInfo.REGION_SOUTH_AMERICA);
        updateLevelsUnlockedAndScore(mAfrica, CountryInfo.REGION_AFRICA);
        updateLevelsUnlockedAndScore(mAsia, CountryInfo.REGION_ASIA);
        updateLevelsUnlockedAndScore(mOceania, CountryInfo.REGION_OCEANIA);
        updateLevelsUnlockedAndScore(mWholeWorld, CountryInfo.REGION_ANY_ALL);
    }

    /**
     * Oceania reads HARD and INSANE, matching its two-level tables in onCreate, while other
     * regions read EASY, MEDIUM and HARD. The three arrays are parallel, one slot per level, and a
     * level with no stored score gets time -1 and percentage 0.
     */
    private void updateLevelsUnlockedAndScore(ContinentBox box, int continent) {
        GameProgress gameProgress = GameProgress.getInstance();
        int[] levels = (continent == CountryInfo.REGION_OCEANIA) ?
                new int[]{MapData.QUIZ_LEVEL_HARD, MapData.QUIZ_LEVEL_INSANE} :
                new int[]{MapData.QUIZ_LEVEL_EASY, MapData.QUIZ_LEVEL_MEDIUM, MapData.QUIZ_LEVEL_HARD};
        boolean[] unlocked = new boolean[levels.length];
        int[] time = new int[levels.length];
        float[] percentage = new float[levels.length];
        for (int i = 0; i < unlocked.length; ++i) {
            unlocked[i] = gameProgress.isLevelUnlocked(continent, levels[i]);
            GameProgress.Score score = gameProgress.getScore(continent, levels[i]);
            time[i] = (score == null) ? -1 : score.bestTimeMs;
            percentage[i] = (score == null) ? 0.0f : score.bestPercentage;
        }
        box.setLevelsUnlocked(unlocked);
        box.setLevelsProgress(percentage, time);
    }

    @Override
    protected void onPause() {
        mAdView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAdView.resume();

        // When a quiz returns, onActivityResult runs before onResume, so the flag it sets is seen
        // here.
        if (mDoFeedbackOnResume) {
            mDoFeedbackOnResume = false;
            try {
                // Posting to the content view runs the prompt on a later pass of the main thread;
                // errors in either step are printed and swallowed so they do not stop the rest of
                // onResume.
                findViewById(android.R.id.content).post(() -> {
                    try {
                        FeedbackUI.showFeedbackIfNeeded(this);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                });
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        // Refreshes everything on each resume, picking up scores, unlocks or no-ads state that
        // changed while away.
        updateUI();
    }

    @Override
    public void onDestroy() {
        // The ad view is destroyed before the activity's own teardown.
        mAdView.destroy();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == REQ_START_QUIZ)
            mDoFeedbackOnResume = true;
    }

    private void goSettings() {
        Intent intent = new Intent(MainMenuActivity.this, SettingsActivity.class);
        startActivity(intent);
    }

    private void goFeedback() {
        FeedbackUI.showFeedback(this);
    }

    private void goDonation() {
        DonationPopup popup = new DonationPopup(this);
        popup.showAtLocation(this.<View>findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
    }

    private void goRemoveAds() {
        // The callback ignores result and info and only refreshes, so the screen shows whatever
        // BillingData reports afterwards.
        BillingData.getInstance().startPurchase(this, "blank.map.quiz.all.areas", (result, info) ->
                updateUI());
    }

    private void goQuiz(int continent, int level, int minPopulation, int numQuestions, int preferredMaxPopulation) {
        GameProgress progress = GameProgress.getInstance();
        // A null unlock message means the level can be played.
        boolean actuallyUnlocked = progress.getLevelUnlockMessage(continent, level) == null;
        if (actuallyUnlocked)
            sendOpenQuizIntent(continent, level, minPopulation, numQuestions, preferredMaxPopulation, false);
        else {
            // Draw attention
            LockedLevelPopup popup = new LockedLevelPopup(this, continent, level, minPopulation, numQuestions, preferredMaxPopulation);
            popup.showAtLocation(this.<View>findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Packs every quiz argument into MainActivity extras; goQuiz always passes oneOff as false.
     */
    public void sendOpenQuizIntent(int continent, int level, int minPopulation, int numQuestions, int preferredMaxPopulation, boolean oneOff) {
        Intent intent = new Intent(MainMenuActivity.this, MainActivity.class);
        intent.putExtra(MainActivity.MAP_MODE, MainActivity.MAP_MODE_QUIZ);
        intent.putExtra(MainActivity.QUIZ_REGION, continent);
        intent.putExtra(MainActivity.QUIZ_DIFFICULTY_LABEL, level);
        intent.putExtra(MainActivity.QUIZ_MIN_POPULATION, minPopulation);
        intent.putExtra(MainActivity.QUIZ_PREFERRED_MAX_POPULATION, preferredMaxPopulation);
        intent.putExtra(MainActivity.QUIZ_NUM_QUESTIONS, numQuestions);
        intent.putExtra(MainActivity.QUIZ_ONE_OFF_PLAY, oneOff);
        // Started for result with REQ_START_QUIZ, so returning from any quiz launched here arms
        // the feedback prompt.
        startActivityForResult(intent, REQ_START_QUIZ);
    }
}
