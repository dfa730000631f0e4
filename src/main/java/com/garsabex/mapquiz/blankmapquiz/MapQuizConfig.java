/*
 * Reads and writes app settings, scores, feedback, install history and purchases as typed values
 * in one private SharedPreferences file. It reaches that file through the application singleton,
 * so it must not be used before MapQuizApplication.onCreate. Each setter applies its change
 * asynchronously straight away unless holdCommits has opened a shared editor. In that case changes
 * collect there until commitAll applies them together. Booleans are stored as ints, 1 or 0.
 */
package com.garsabex.mapquiz.blankmapquiz;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Manages configuration settings.
 */

public class MapQuizConfig {

  private static MapQuizConfig _config;
  private SharedPreferences.Editor mEditor;

  /**
   * Lazily created once; synchronized so concurrent first calls share one instance.
   */
  public static synchronized MapQuizConfig getInstance() {
    if (_config == null) {
      _config = new MapQuizConfig();
    }
    return _config;
  }

  private MapQuizConfig() {
  }

  /**
   * Looked up on every access rather than cached.
   */
  private SharedPreferences sharedPrefs() {
    return MapQuizApplication.getApplication().getBaseContext().getSharedPreferences("MapQuiz", Context.MODE_PRIVATE);
  }

  private int getInt(String key, int defVal) {
    return sharedPrefs().getInt(key, defVal);
  }

  private String getString(String key, String defVal) {
    return sharedPrefs().getString(key, defVal);
  }

  private long getLong(String key, long defVal) {
    return sharedPrefs().getLong(key, defVal);
  }

  private float getFloat(String key, float defVal) {
    return sharedPrefs().getFloat(key, defVal);
  }

  private void setInt(String key, int value) {
    final SharedPreferences.Editor e = editor();
    e.putInt(key, value);
    commitChangesIfNotHeld(e);
  }

  private void setString(String key, String value) {
    final SharedPreferences.Editor e = editor();
    e.putString(key, value);
    commitChangesIfNotHeld(e);
  }

  private void setLong(String key, long value) {
    final SharedPreferences.Editor e = editor();
    e.putLong(key, value);
    commitChangesIfNotHeld(e);
  }

  private void setFloat(String key, float value) {
    final SharedPreferences.Editor e = editor();
    e.putFloat(key, value);
    commitChangesIfNotHeld(e);
  }


  public int getProjection() {
    // With no stored choice, users flagged as having had V3 default to PROJECTION_PLATE_CARREE and
    // everyone else to PROJECTION_WEB_MERCATOR.
    return getInt("projection", hadV3Installed() ? Projections.PROJECTION_PLATE_CARREE : Projections.PROJECTION_WEB_MERCATOR);
  }

  public void setProjection(int p) {
    setInt("projection", p);
  }


  public int getScoreTimeMs(int region, int difficulty) {
    // -1 means no score has been recorded for this region and difficulty.
    return getInt("time." + region + "." + difficulty, -1);
  }

  public void setScoreTimeMs(int region, int difficulty, int ms) {
    // Keys are built per region and difficulty, so region 2 at difficulty 1 is "time.2.1".
    setInt("time." + region + "." + difficulty, ms);
  }


  public float getScorePercent(int region, int difficulty) {
    // Also −1 when no percentage is stored.
    return getFloat("percent." + region + "." + difficulty, -1);
  }

  public void setScorePercent(int region, int difficulty, float percent) {
    setFloat("percent." + region + "." + difficulty, percent);
  }


  public int getFeedbackRating() {
    return getInt("feedback.rating", -1);
  }

  public void setFeedbackRating(int stars) {
    setInt("feedback.rating", stars);
  }


  public int getFeedbackRedesignRating() {
    return getInt("feedback.rating.redesign", -1);
  }

  public void setFeedbackRedesignRating(int stars) {
    setInt("feedback.rating.redesign", stars);
  }

  public long getFeedbackNextCompletionRequest() {
    return getLong("feedback.completeAt", 0);
  }

  public void setFeedbackNextCompletionRequest(long time) {
    setLong("feedback.completeAt", time);
  }

  public int getV2GamesPlayed() {
    return getInt("gamesPlayed", 0);
  }

  public void addV2GamesPlayed() {
    setInt("gamesPlayed", 10);
  }

  public int getGamesPlayed() {
    return getInt("gamesPlayedV3", 0);
  }

  public void setGamesPlayed(int gamesPlayed) {
    setInt("gamesPlayedV3", gamesPlayed);
  }

  public boolean isShowLearningExplanation() {
    return getInt("showLearningExplanation", 1) != 0;
  }

  public void setShowLearningExplanation(boolean show) {
    setInt("showLearningExplanation", show ? 1 : 0);
  }

  public int getLastVersionUsed() {
    return getInt("lastVersionUsed", -1);
  }

  public void setLastVersionUsed(int v) {
    setInt("lastVersionUsed", v);
  }


  public boolean hadV2Installed() {
    // Derived from the stored V2 game count rather than a flag of its own.
    return getV2GamesPlayed() > 0;
  }

  public void setHadV3Installed(boolean hadV3) {
    setInt("v3Installed", hadV3 ? 1 : 0);
  }

  public boolean hadV3Installed() {
    return getInt("v3Installed", 0) != 0;
  }

  public void setHadV4Installed(boolean hadV4) {
    setInt("v4Installed", hadV4 ? 1 : 0);
  }

  public boolean hadV4Installed() {
    return getInt("v4Installed", 0) != 0;
  }

  public int getPurchasedUnlockedRegions() {
    return getInt("purchasedUnlockedRegions", 0);
  }

  public void addPurchasedUnlockedRegions(int regions) {
    // Region bits are ORed into the stored mask, so adding never clears a bit: stored 0b01 plus
    // 0b10 gives 0b11, and adding 0b01 again changes nothing.
    setInt("purchasedUnlockedRegions", regions | getInt("purchasedUnlockedRegions", 0));
  }

  public boolean isPurchasedEverythingAndNoAds() {
    return getInt("purchasedEverythingAndNoAds", 0) != 0;
  }

  public void setPurchasedEverythingAndNoAds(boolean purchasedEverythingAndNoAds) {
    setInt("purchasedEverythingAndNoAds", purchasedEverythingAndNoAds ? 1 : 0);
  }

  public boolean isDonated() {
    return getInt("purchasedDonation", 0) != 0;
  }

  public void setDonated(boolean donated) {
    setInt("purchasedDonation", donated ? 1 : 0);
  }

  private SharedPreferences.Editor editor() {
    // The held editor if holdCommits is active, otherwise a new one per write.
    return mEditor == null ? sharedPrefs().edit() : mEditor;
  }

  private void commitChangesIfNotHeld(SharedPreferences.Editor e) {
    // Only editors not held are applied here; held ones wait for commitAll.
    if (e != mEditor) {
      e.apply();
    }
  }

  public void holdCommits() {
    // Calling it again while held keeps the existing editor. Getters read the preferences
    // directly, so held values are not visible to them until commitAll.
    if (mEditor == null) {
      mEditor = sharedPrefs().edit();
    }
  }

  public void commitAll() {
    // Does nothing when nothing is held; afterwards setters apply immediately again.
    if (mEditor != null) {
      mEditor.apply();
      mEditor = null;
    }
  }
}
