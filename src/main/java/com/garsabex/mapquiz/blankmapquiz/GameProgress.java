/*
 * Works out which quiz levels are open and records best scores, reading and writing them through
 * MapQuizConfig and checking purchases through BillingData. A level is open if everything was
 * bought, its region was bought, or it meets the progress rules in getLevelUnlockMessage. Under
 * those rules a region's entry difficulty needs a passing score in the region before it in
 * REGION_ORDER, a region code of Integer.MAX_VALUE needs three passed regions, and each higher
 * difficulty needs a pass on the one below. gotScore is where results enter; the unlock checks
 * reread saved scores on every call.
 */
package com.garsabex.mapquiz.blankmapquiz;

/** Singleton to ask how much has been completed and what is unlocked. */
public class GameProgress {
    /**
     * Passing mark as a percentage; it is also passed as an argument into each lock message.
     */
    private static final int SCORE_NEEDED_TO_PROGRESS = 70;

    /**
     * Best result for one region and difficulty; the fields are changed in place by gotScore
     * before being saved.
     */
    public static class Score {
        float bestPercentage;
        int bestTimeMs;
        public Score(float bestPercentage, int bestTimeMs) {
            this.bestPercentage = bestPercentage;
            this.bestTimeMs = bestTimeMs;
        }
    }

    private static GameProgress _instance;
    /**
     * Created lazily on first use; synchronized so two threads cannot create separate instances.
     */
    public static synchronized GameProgress getInstance() {
        if (_instance == null) {
            _instance = new GameProgress();
        }
        return _instance;
    }
    private GameProgress() {
        // no-op.
    }

    // Order in which regions unlock: Europe, Americas, Africa, Asia, Oceania.
    private static final int REGION_ORDER[] = {
            1,
            6,
            16,
            8,
            32
    };

    /**
     * Any code not matched below returns an empty string.
     */
    public static String toRegionName(int region) {
        MapQuizApplication application = MapQuizApplication.getApplication();
        switch (region) {
            case CountryInfo.REGION_ASIA:
                return application.getString(R.string.asia);
            case CountryInfo.REGION_AFRICA:
                return application.getString(R.string.africa);
            // The Americas label matches only the OR of both constants, so a code for just one of
            // them gets the empty string.
            case CountryInfo.REGION_NORTH_AMERICA | CountryInfo.REGION_SOUTH_AMERICA:
                return application.getString(R.string.americas);
            case CountryInfo.REGION_EUROPE:
                return application.getString(R.string.europe);
            case CountryInfo.REGION_OCEANIA:
                return application.getString(R.string.oceania);
            case CountryInfo.REGION_ANY_ALL:
                return application.getString(R.string.entire_world);
        }
        return "";
    }

    public static String toDifficultyName(int difficulty) {
        MapQuizApplication application = MapQuizApplication.getApplication();
        switch (difficulty) {
            case MapData.QUIZ_LEVEL_EASY:
                return application.getString(R.string.easy);
            case MapData.QUIZ_LEVEL_MEDIUM:
                return application.getString(R.string.medium);
            case MapData.QUIZ_LEVEL_HARD:
                return application.getString(R.string.hard);
            case MapData.QUIZ_LEVEL_INSANE:
                return application.getString(R.string.insane);
        }
        return "";
    }

    public boolean isRegionUnlocked(int region) {
        // Region 32 has no entry at difficulties 1 and 2 in this check, so it counts as unlocked
        // only through difficulty 3 or 4.
        if (region == 32) {
            // Oceania starts at hard
            return isLevelUnlocked(region, 3)
                    || isLevelUnlocked(region, 4);
        }
        return isLevelUnlocked(region, 1)
                || isLevelUnlocked(region, 2)
                || isLevelUnlocked(region, 3);
    }

    public boolean isLevelUnlocked(int region, int difficulty) {
        return getLevelUnlockMessage(region, difficulty) == null;
    }

    private int quizRegionToBillingRegion(int region) {
        // Billing keeps the Integer.MAX_VALUE region under a different code, so it is mapped
        // before the purchase lookup; every other code passes through unchanged.
        return region == Integer.MAX_VALUE ? 1073741824 : region;
    }

    /**
     * Returns null if level IS unlocked, and a string to show if it's still locked.
     */
    public String getLevelUnlockMessage(int region, int difficulty) {
        BillingData billingData = BillingData.getInstance();
        // Purchases are checked first, so a bought region skips every score rule below.
        if (billingData.isAllLevelsUnlocked()) {
            return null;  // paid for all levels, whole game ad+lock free
        } else if (billingData.isRegionUnlocked(quizRegionToBillingRegion(region))) {
            return null;  // paid for this one region, ad+lock free
        } else if (difficulty == 1 ||
                (region == 32 &&
                        (difficulty == 3))) {
            // This branch handles a region's entry difficulty: 1 for any region, and also 3 for
            // region 32.
            if (region == REGION_ORDER[0]) {
                return null;  // first region always default unlocked
            }
            if (region == Integer.MAX_VALUE) {
                int passedCount = 0;
                // Counts regions passed at difficulty 2, 3 or 4 and stops once three are found;
                // for example, passes in the first three regions end the loop after index 2.
                for (int i = 0; passedCount < 3 && i < REGION_ORDER.length; ++i) {
                    if (isPassedMediumOrAbove(REGION_ORDER[i])) {
                        ++passedCount;
                    }
                }
                if (passedCount >= 3) {
                    return null;
                }
                return MapQuizApplication.getApplication().getString(R.string.to_unlock_whole_world,
                       SCORE_NEEDED_TO_PROGRESS);
            }

            // Each region depends on the one just before it, e.g. region 6 at difficulty 1 opens
            // once region 1 has 70% or more at difficulty 2, 3 or 4; a pass at difficulty 1 there
            // does not count.
            for (int i = 1; i < REGION_ORDER.length; ++i) {
                if (REGION_ORDER[i] == region) {
                    if (isPassedMediumOrAbove(REGION_ORDER[i - 1])) {
                        return null;
                    }
                    String lastRegionName = toRegionName(REGION_ORDER[i - 1]);
                    return MapQuizApplication.getApplication().getString(R.string.to_unlock_single_region,
                            lastRegionName, SCORE_NEEDED_TO_PROGRESS);
                }
            }
            return null;  // unknown region code
        } else {
            // difficulty is medium or above, so just check the previous one to see if we match or beat
            // the needed score.
            int prevDifficulty = difficulty - 1;
            // For example, difficulty 3 opens once this region has 70% or more at difficulty 2;
            // otherwise the message names difficulty 2.
            if (isPassed(region, prevDifficulty)) {
                return null;
            }
            String prevDifficultyStr = GameProgress.toDifficultyName(prevDifficulty);
            return MapQuizApplication.getApplication().getString(R.string.to_unlock_medium_or_above,
                    prevDifficultyStr, SCORE_NEEDED_TO_PROGRESS);
        }
    }

    private boolean isPassed(int region, int difficulty) {
        Score score = getScore(region, difficulty);
        // The comparison is inclusive, so exactly 70% counts as a pass.
        return score != null && score.bestPercentage >= SCORE_NEEDED_TO_PROGRESS;
    }
    private boolean isPassedMediumOrAbove(int region) {
        // Any one of the three difficulties is enough.
        return isPassed(region, 2) ||
                isPassed(region, 3) ||
                isPassed(region, 4);
    }

    public Score getScore(int region, int difficulty) {
        MapQuizConfig config = MapQuizConfig.getInstance();
        float percentage = config.getScorePercent(region, difficulty);
        int timeMs = config.getScoreTimeMs(region, difficulty);
        // A negative value in either field is taken to mean no score has been saved.
        if (percentage >= 0 && timeMs >= 0) {
            return new Score(percentage, timeMs);
        }
        return null;
    }

    /** Report that the user played this game.
     *  Returns true if this is a new best score.
     */
    public boolean gotScore(int region, int difficulty, float percentage, int timeMs) {
        Score best = getScore(region, difficulty);
        if (best == null) {
            // With -1 as the stored best, any percentage of zero or more beats it, so the first
            // result is always saved.
            best = new Score(-1, -1);  // no previous score
        }
        boolean progressed = false;
        // A higher percentage wins; an equal one wins only with a faster time, e.g. 80% in 42000
        // ms replaces 80% in 50000 ms, but 75% in any time does not.
        if (percentage > best.bestPercentage ||
                (percentage == best.bestPercentage && timeMs < best.bestTimeMs)) {
            best.bestPercentage = percentage;
            best.bestTimeMs = timeMs;
            progressed = true;

            // Save both values in a single commit.
            MapQuizConfig config = MapQuizConfig.getInstance();
            // Holding commits keeps the percentage and time from being saved out of step with each
            // other.
            config.holdCommits();
            config.setScorePercent(region, difficulty, best.bestPercentage);
            config.setScoreTimeMs(region, difficulty, best.bestTimeMs);
            config.commitAll();
        }
        return progressed;
    }
}
