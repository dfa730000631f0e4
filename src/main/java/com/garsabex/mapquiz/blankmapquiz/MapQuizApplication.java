/*
 * Stores itself in a static field on creation, which MapQuizConfig and MapImage read for context
 * and resources. It then updates install-history settings and creates the map and billing data
 * singletons.
 */
package com.garsabex.mapquiz.blankmapquiz;

import android.app.Application;
import android.util.Log;

import java.util.Arrays;

/**
 * This maintains the MapQuiz app state.
 */

public class MapQuizApplication extends Application {
  private static MapQuizApplication gApplication;

  public static MapQuizApplication getApplication() {
    return gApplication;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    gApplication = this;

    final MapQuizConfig config = MapQuizConfig.getInstance();

    // lastVersionUsed is −1 when never written, so an earlier game count with no version marks a
    // V3 install; recording the version next keeps this from firing again.
    if (config.getLastVersionUsed() < 0 && config.getGamesPlayed() > 0) {
      config.setHadV3Installed(true);
    }
    config.setHadV4Installed(true);
    config.setLastVersionUsed(4001001);

    MapData.getInstance();
    BillingData.getInstance();
  }

  // Log the country information in alpha order for debugging purposes.
  private static void logMapInfo() {
    // Observes the map data for the app's lifetime, logging each data set sorted by name ignoring
    // case.
    MapData.getInstance().getMapData().observeForever(dataSet -> {
      final CountryInfo[] countryInfo =
          dataSet.countryInfo.values().toArray(new CountryInfo[0]);
      Arrays.sort(countryInfo, (p1, p2) -> p1.name.compareToIgnoreCase(p2.name));

      for (CountryInfo ci : countryInfo) {
        Log.i("countryinfo",
            ci.code + " / " + ci.name + " / " + ci.sovereignParentName + " / " + ci.adminCode + " / " + ci.unitType +
                " / " + ci.disputeInfo + " / " + ci.region + " / " + ci.population + " / " + ci.colourKey + " / "
                + ci.subunitDescription());
      }
    });
  }
}
