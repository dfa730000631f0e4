package com.garsabex.mapquiz.blankmapquiz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class MainActivity extends AppCompatActivity
{
    // --- Activity input parameters
    // Input - what mode do we have the map in?
    public static final String MAP_MODE = "MAPMODE";
    public static final int MAP_MODE_QUIZ = 1;
    public static final int MAP_MODE_LEARNING = 2;
    // Input - quiz parameters
    public static final String QUIZ_REGION = "REGION";
    public static final String QUIZ_DIFFICULTY_LABEL = "DIFFICULTY";
    public static final String QUIZ_MIN_POPULATION = "MINPOPULATION";
    public static final String QUIZ_PREFERRED_MAX_POPULATION = "PREFERREDMAXPOPULATION";
    public static final String QUIZ_NUM_QUESTIONS = "NUMQUESTIONS";
    public static final String QUIZ_ONE_OFF_PLAY = "ONEOFFPLAY";

    // --- UI
    // Main map control
    private MyMapView mMap;
    // Used in quiz mode
    private TextView mFind;
    private TextView mQuestionInfo;
    private TextView mScore;
    private TextView mTime;
    private Button mSelectButton;
    private ViewGroup mQuizMetrics;
    private TextView mQuestionNum;

    // --- Data driving the whole app
    private MapData.MapDataSet mMapData;

    // Stuff for "Show Learning Explanation" screen
    // Have we shown it this instance?
    private boolean mShownLearningExplanation = false;

    // Stuff for Quiz mode
    private Stopwatch mStopwatch;
    // What is our mode?
    private int mMapMode;
    // User input parameters
    private int mStartQuizRegions;
    private int mStartQuizDifficultyLabel;
    private int mStartQuizMinPopulation;
    private int mStartQuizPreferredMaxPopulation;
    private int mStartQuizNumQuestions;
    private boolean mOneOffPlay;
    // These keep track of what we've done
    private String[] mQuizCountries;
    private int mQuizQuestion;
    private boolean[] mQuizRightAnswers;
    private float[] mQuizTimes;
    private String mQuizAnswerSelected;
    // GUI for the user's answer
    private ViewGroup mAnswerResult;
    private TextView mAnswerYesNo;
    private TextView mAnswerDetail;
    private Button mNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Increment the # of games played count - might otherwise be counted again on orientation change
        if (savedInstanceState == null) {
            MapQuizConfig config = MapQuizConfig.getInstance();
            config.setGamesPlayed(config.getGamesPlayed() + 1);
        }

        mSelectButton = findViewById(R.id.select);
        mSelectButton.setOnClickListener(v -> onAnswerSelected());
        mSelectButton.setVisibility(View.INVISIBLE);

        mFind = findViewById(R.id.find);
        mFind.setText(R.string.please_select_a_country);

        mQuestionInfo = findViewById(R.id.quiz_question_info);
        mQuestionNum = findViewById(R.id.questionNum);
        mQuizMetrics = findViewById(R.id.quiz_metrics);
        mScore = findViewById(R.id.score);
        mTime = findViewById(R.id.time);

        mMap = findViewById(R.id.my_map_view);
        mMap.setOnMapEventListener(country -> {
            if (mMapMode == MAP_MODE_QUIZ) {
                // In quiz mode, the select button is visible only while a country is selected.
                mSelectButton.setVisibility(country == null ? View.INVISIBLE : View.VISIBLE);
            } else {
                if (country != null) {
                    // In learning mode, show country name
                    CountryInfo countryInfo = getCountryInfo(country);
                    // This falls back to the raw code when no CountryInfo is known.
                    String countryName = countryInfo != null ? countryInfo.name : country;
                    mFind.setText(countryName);

                    // Subunit info
                    String subunitDescription = countryInfo == null ? null : countryInfo.subunitDescription();
                    mQuestionInfo.setVisibility(subunitDescription == null ? View.GONE : View.VISIBLE);
                    mQuestionInfo.setText(subunitDescription == null ? "" : subunitDescription);
                }
                else {
                    mFind.setText(R.string.please_select_a_country);
                    mQuestionInfo.setVisibility(View.GONE);
                    mQuestionInfo.setText("");
                }
            }
        });

        mAnswerResult = findViewById(R.id.quiz_answer_result);
        mAnswerYesNo = findViewById(R.id.quiz_yes_no);
        mAnswerDetail = findViewById(R.id.quiz_answer_detail);
        mNext = findViewById(R.id.quiz_next);
        mNext.setOnClickListener(v -> goNextQuestion());
        // This runs before the mode is read and would show the select button. updateMapMode,
        // called below, sets the button correctly for the mode.
        setAnswerResultVisible(false, false);

        // Get mode and quiz params
        Intent intent = getIntent();
        // With no intent, or missing extras, this falls back to a quiz of 20 questions at
        // difficulty 3 with no population limits.
        mMapMode = intent == null ? MAP_MODE_QUIZ : intent.getIntExtra(MAP_MODE, MAP_MODE_QUIZ);
        mStartQuizRegions = intent != null ? intent.getIntExtra(QUIZ_REGION, CountryInfo.REGION_ANY_ALL) : CountryInfo.REGION_ANY_ALL;
        mStartQuizDifficultyLabel = intent != null ? intent.getIntExtra(QUIZ_DIFFICULTY_LABEL, MapData.QUIZ_LEVEL_HARD) : MapData.QUIZ_LEVEL_HARD;
        mStartQuizMinPopulation = intent == null ? 0 : intent.getIntExtra(QUIZ_MIN_POPULATION, 0);
        mStartQuizNumQuestions = intent != null ? intent.getIntExtra(QUIZ_NUM_QUESTIONS, 20) : 20;
        mStartQuizPreferredMaxPopulation = intent != null ? intent.getIntExtra(QUIZ_PREFERRED_MAX_POPULATION, -1) : -1;
        mOneOffPlay = intent != null && intent.getBooleanExtra(QUIZ_ONE_OFF_PLAY, false);

        // Create the stopwatch in quiz mode
        if (mMapMode == MAP_MODE_QUIZ) {
            mStopwatch = new Stopwatch();
            // updateTime sets a view, so it is posted to the UI thread whatever thread the
            // listener is called on.
            mStopwatch.setStopwatchListener((stopwatch, time) -> runOnUiThread(this::updateTime));
        }

        // Enable map mode
        updateMapMode();

        // Request the map data
        MapData.getInstance().getMapData().observe(this, mapDataSet -> {
            // Update the map
            mMapData = mapDataSet;
            mMap.setMapData(mapDataSet);

            // Start a quiz
            if (mMapMode == MAP_MODE_QUIZ) {
                startQuiz();
            }
        });

        // If we're in learning mode and learning explanations are required, show them
        if (mMapMode == MAP_MODE_LEARNING) {
            showLearningExplanationIfRequired();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pause stopwatch
        if (mStopwatch != null) {
            mStopwatch.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If a game is in progress, resume timer. A game that is over was scored and shown when
        // its last question was passed, so that is not done again.
        if (mQuizCountries != null && mQuizQuestion < mQuizCountries.length) {
            updateQuestion();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void showLearningExplanationIfRequired()
    {
        // The flag stops a repeat within this activity and is kept across recreation in
        // onSaveInstanceState.
        if (!mShownLearningExplanation && MapQuizConfig.getInstance().isShowLearningExplanation()) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.learning_mode_title)
                    .setMessage(R.string.learning_mode_explanation)
                    .setNegativeButton(R.string.ok, (d, which) -> {})
                    .setNeutralButton(R.string.dont_show_again,
                            (d, which) -> MapQuizConfig.getInstance().setShowLearningExplanation(false))
                    .create();
            dialog.show();

            U.applyCustomFontToDialog(this, dialog);

            // Just show this once, once only
            mShownLearningExplanation = true;
        }
    }

    /**
     * When animated, the panel is made visible before a show animation so it can be seen. Hiding
     * to GONE happens only at animation end, through the non-animated path, which also reapplies
     * the button and map states.
     */
    private void setAnswerResultVisible(final boolean visible, boolean allowAnimation)
    {
        if (allowAnimation) {
            Animation a = AnimationUtils.loadAnimation(this, visible ? R.anim.top_down_to_place : R.anim.place_up_to_top);
            if (visible) {
                mAnswerResult.setVisibility(View.VISIBLE);
            }
            mAnswerResult.startAnimation(a);
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setAnswerResultVisible(visible, false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        else {
            mAnswerResult.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        // Next works only while the result panel is up. The map is disabled then so the selection
        // cannot change before moving on.
        mNext.setEnabled(visible);
        // The select button shows when the panel hides, if a country is selected.
        mSelectButton.setVisibility(visible || mMap.getSelectedCountryCode() == null ? View.INVISIBLE : View.VISIBLE);
        mMap.setEnabled(!visible);
    }

    private void startQuiz()
    {
        // If we're not in quiz mode get out
        if (mMapMode != MAP_MODE_QUIZ) {
            return;
        }

        // We can only start the quiz when we have map data
        if (mMapData == null) {
            return;
        }

        // Start a new quiz
        ArrayList<String> countries = new ArrayList<>(mStartQuizNumQuestions);
        CountryInfo[] start = mMapData.getFilteredCountries(mStartQuizRegions, mStartQuizMinPopulation, mStartQuizPreferredMaxPopulation);
        for (CountryInfo info : start) {
            countries.add(info.code);
        }

        // If there are not enough countries found, expand the search above the preferred max population
        if (countries.size() < mStartQuizNumQuestions && mStartQuizPreferredMaxPopulation > 0) {
            // The preferred max becomes the minimum here, and -1 is passed as the max. That -1 is
            // also the default for "no preferred max", which is why this block runs only when the
            // preferred max is above 0.
            CountryInfo[] allFiltered = mMapData.getFilteredCountries(mStartQuizRegions, mStartQuizPreferredMaxPopulation, -1);
            ArrayList<CountryInfo> countryList = new ArrayList<>(Arrays.asList(allFiltered));
            // Sorted ascending by population, so low indices hold the smallest countries; the
            // index pick below depends on this order.
            Collections.sort(countryList, (a, b) -> a.population - b.population);

            // Go through and add until we've got enough
            while (countries.size() < mStartQuizNumQuestions && countryList.size() > 0) {
                // Pick one of the countries, biased towards the smaller populations
                int index = (int)(Math.pow(Math.random(), 3) * countryList.size());
                // Math.random() is in [0,1), so cubing it skews toward 0 while keeping the index
                // below size. For example, 0.5 cubed is 0.125, which picks index 5 of 40. Each
                // pick is removed, so no code is added twice from this list.
                String code = countryList.get(index).code;
                countryList.remove(index);
                countries.add(code);
            }
        }

        Collections.shuffle(countries);
        // Caps the quiz at the requested count. If fewer countries were found, the quiz is
        // shorter. If none were found, the arrays are empty and the first goNextQuestion goes
        // straight to game over.
        mQuizCountries = countries.subList(0, Math.min(countries.size(), mStartQuizNumQuestions)).toArray(new String[0]);

        // Starts at -1 so the increment in goNextQuestion lands on question 0.
        mQuizQuestion = -1;
        mQuizRightAnswers = new boolean[mQuizCountries.length];
        mQuizTimes = new float[mQuizCountries.length];
        if (mStopwatch != null) {
            mStopwatch.reset();
        }
        goNextQuestion();
    }

    private void goNextQuestion()
    {
        // Clear current selection, move on by one question and update
        mQuizAnswerSelected = null;
        mQuizQuestion++;

        updateScore();
        updateQuestion();
        setAnswerResultVisible(false, true);
        mMap.setCorrectCountry(null);
    }

    private void updateMapMode()
    {
        mQuizMetrics.setVisibility(mMapMode == MAP_MODE_QUIZ ? View.VISIBLE : View.INVISIBLE);

        switch (mMapMode) {
            case MAP_MODE_QUIZ:
                mQuizMetrics.setVisibility(View.VISIBLE);
                mSelectButton.setVisibility(mMap.getSelectedCountryCode() == null ? View.INVISIBLE : View.VISIBLE);
                break;

            case MAP_MODE_LEARNING:
                mQuizMetrics.setVisibility(View.INVISIBLE);
                mSelectButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * In quiz mode, this shows the current question, or the game-over dialog once every question
     * has been passed.
     */
    private void updateQuestion()
    {
        // If our question/answer arrays are empty, we're probably not in quiz mode
        if (mQuizCountries == null) {
            return;
        }

        // If there are questions left, display the current one. If not, the game is over
        if (mQuizQuestion < mQuizCountries.length) {

            // A code with no CountryInfo shows an empty name.
            CountryInfo countryToFind = getCountryInfo(mQuizCountries[mQuizQuestion]);
            mFind.setText(getString(R.string.find, countryToFind == null ? "" : countryToFind.name));

            String subunitDescription = countryToFind == null ? null : countryToFind.subunitDescription();
            mQuestionInfo.setVisibility(subunitDescription == null ? View.GONE : View.VISIBLE);
            mQuestionInfo.setText(subunitDescription == null ? "" : subunitDescription);

            mQuestionNum.setText(getString(R.string.question_x_out_of_y, mQuizQuestion + 1, mQuizCountries.length));

            // Resume timing
            if (mStopwatch != null) {
                mStopwatch.resume();
            }

            updateSelectedAnswer();
        }
        else {
            // We've run out of questions! Say so and offer to start again
            if (mStopwatch != null) {
                mStopwatch.pause();
            }

            int score = getScorePercentage();
            // Integer.MAX_VALUE stands in for the time when there is no stopwatch.
            final int time = mStopwatch == null ? Integer.MAX_VALUE : mStopwatch.getTimeMs();

            String buttonsMessage = "";
            // One-off play never records a score and offers no restart.
            if (!mOneOffPlay) {

                // See if we need to save the score
                boolean saveScore = GameProgress.getInstance().gotScore(mStartQuizRegions, mStartQuizDifficultyLabel, score, time);
                if (saveScore) {
                    // \r\n puts the note on its own line after the score text.
                    buttonsMessage = "\r\nNew high score!";
                }
            }

            // Show dialog to tell them they got a certain percentage
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.game_over_title);
            builder.setMessage(getString(R.string.you_scored_time, score, U.formatTime(time, true))  + buttonsMessage);
            if (!mOneOffPlay) {
                builder.setNeutralButton(R.string.start_again, (dialog, which) -> startQuiz());
            }
            builder.setNegativeButton(R.string.back_to_menu, (dialog, which) -> finish());

            AlertDialog dialog = builder.create();
            dialog.show();

            // Apply custom font
            U.applyCustomFontToDialog(this, dialog);
        }
    }

    private int getScorePercentage()
    {
        // What's our score?
        if (mQuizQuestion == 0) {
            // -1 means no question has been passed yet; updateScore shows it as "-". It is also
            // what reaches the game-over dialog for an empty quiz.
            return -1;
        }
        else {
            int totalRight = 0;
            for (int i=0; i<mQuizQuestion; i++) {
                totalRight += mQuizRightAnswers[i] ? 1 : 0;
            }
            // Only questions already passed count, and integer division truncates. For example, 7
            // right of 9 gives 700 / 9 = 77.
            return totalRight * 100 / mQuizQuestion;
        }
    }

    private void updateScore()
    {
        // What's our score?
        int score = getScorePercentage();
        mScore.setText(score >= 0 ? (score + "%") : "-");
    }

    private void updateTime()
    {
        if (mStopwatch != null) {
            mTime.setText(U.formatTime(mStopwatch.getTimeMs(), false));
        }
    }

    private void onAnswerSelected()
    {
        // Record what we answered, and do stuff about it
        mQuizAnswerSelected = mMap.getSelectedCountryCode();
        updateSelectedAnswer();
    }

    private void updateSelectedAnswer()
    {
        // If nothing is selected, or we aren't doing a quiz, ignore
        if (mQuizAnswerSelected != null && mQuizCountries != null) {

            // Retrieve the current question
            String question = null;
            // An index outside the array, such as -1 or one past the end, leaves question null.
            try {
                question = mQuizCountries[mQuizQuestion];
            }
            catch (Exception ignored) {}
            if (question == null) {
                // Hmm, no such question
                return;
            }

            // Stop timing the answer, if we can
            if (mStopwatch != null) {
                mStopwatch.pause();
            }

            // Right or wrong answer?
            boolean isRightAnswer = question.equals(mQuizAnswerSelected);
            // Answering the same question again overwrites the earlier result.
            mQuizRightAnswers[mQuizQuestion] = isRightAnswer;

            if (isRightAnswer) {
                doRightAnswer();
            }
            else {
                doWrongAnswer();
            }
        }
    }

    private void doRightAnswer()
    {
        mAnswerYesNo.setText(R.string.yessss);
        mAnswerDetail.setText(R.string.right_answer);

        setAnswerResultVisible(true, true);
    }

    private void doWrongAnswer()
    {
        // By all means scroll to the country
        mMap.scrollToCountryCode(mQuizCountries[mQuizQuestion]);
        mMap.setCorrectCountry(mQuizCountries[mQuizQuestion]);

        // Show the results panel
        mAnswerYesNo.setText(R.string.nope);
        String selectedCountry = getCountryName(mQuizAnswerSelected);
        mAnswerDetail.setText(getString(R.string.you_selected, selectedCountry == null ? "" : selectedCountry));

        setAnswerResultVisible(true, true);
    }

    private CountryInfo getCountryInfo(String countryCode)
    {
        // This is null until map data has arrived.
        return countryCode == null || mMapData == null ? null : mMapData.countryInfo.get(countryCode);
    }

    private String getCountryName(String countryCode)
    {
        if (countryCode == null) return null;
        CountryInfo c = getCountryInfo(countryCode);
        // An unknown code is shown as the code itself.
        return c == null ? countryCode : c.name;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mMapMode", mMapMode);
        outState.putBoolean("mShownLearningExplanation", mShownLearningExplanation);
        outState.putStringArray("mQuizCountries", mQuizCountries);
        outState.putInt("mQuizQuestion", mQuizQuestion);
        if (mStopwatch != null) {
            // Elapsed time is saved so the restored stopwatch continues from it rather than from
            // zero.
            outState.putInt("quizDuration", mStopwatch.getTimeMs());
        }
        outState.putBooleanArray("mQuizRightAnswers", mQuizRightAnswers);
        outState.putFloatArray("mQuizTimes", mQuizTimes);
        outState.putString("mQuizAnswerSelected", mQuizAnswerSelected);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The saved mode replaces the one read from the intent in onCreate.
        mMapMode = savedInstanceState.getInt("mMapMode");
        mShownLearningExplanation = savedInstanceState.getBoolean("mShownLearningExplanation");
        mQuizCountries = savedInstanceState.getStringArray("mQuizCountries");
        mQuizQuestion = savedInstanceState.getInt("mQuizQuestion");
        if (mStopwatch != null) {
            // onCreate runs first, so in quiz mode the stopwatch already exists here.
            mStopwatch.setPreTimeMs(savedInstanceState.getInt("quizDuration"));
        }
        mQuizRightAnswers = savedInstanceState.getBooleanArray("mQuizRightAnswers");
        mQuizTimes = savedInstanceState.getFloatArray("mQuizTimes");
        mQuizAnswerSelected = savedInstanceState.getString("mQuizAnswerSelected");

        // This refreshes every view from the restored state in one pass.
        updateMapMode();
        updateQuestion();
        updateScore();
        updateTime();
    }
}
