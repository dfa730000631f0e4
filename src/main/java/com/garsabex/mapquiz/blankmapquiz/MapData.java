/*
 * Builds the country outlines, bounds and details for the quiz map from a bundled SQLite asset,
 * and publishes a new set each time the current projection changes. The single shared instance
 * subscribes to the projection LiveData when it is created. Each projection it receives queues a
 * LoadDataTask on a single-thread executor. That task copies the asset into app files and reads
 * the subunits table, then the countries table for a few codes. It merges rows into per-code path
 * lists and CountryInfo records, takes excluded areas out of their parents, and computes bounds.
 * On success onPostExecute posts a MapDataSet to the LiveData; on failure it stores the exception
 * in mLoadingError.
 */
package com.garsabex.mapquiz.blankmapquiz;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.garsabex.mapquiz.blankmapquiz.projections.Projection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class MapData {
    public static final int QUIZ_LEVEL_EASY = 1;
    public static final int QUIZ_LEVEL_MEDIUM = 2;
    public static final int QUIZ_LEVEL_HARD = 3;
    public static final int QUIZ_LEVEL_INSANE = 4;
    /**
     * Holds the latest finished data set. It is only set from onPostExecute on the main thread, so
     * observers get whole data sets and never one that is half built.
     */
    private final MutableLiveData<MapDataSet> mMapDataSet = new MutableLiveData<>();
    /**
     * Cleared when a task is queued and set when a task ends without a data set; the data set
     * published before stays in place in that case.
     */
    private Exception mLoadingError = null;
    /**
     * One worker thread, so a projection change that arrives during a load waits behind it, and
     * loads run one at a time in the order they were queued.
     */
    private final Executor mLoadDataExecutor = Executors.newSingleThreadExecutor();

    private static MapData gMapData = null;

    /**
     * Lazily creates the one instance. It is synchronized so that two threads racing here cannot
     * each build an instance and start two projection subscriptions.
     */
    static synchronized MapData getInstance() {
        if (gMapData == null) {
            gMapData = new MapData();
        }
        return gMapData;
    }

    /**
     * observeForever needs no lifecycle owner and is never removed here, so the instance listens
     * for the life of the process. LiveData asserts the main thread for this call, so the first
     * getInstance must run there.
     */
    private MapData() {
        Projections.INSTANCE.getCurrentProjection().observeForever(this::setProjection);
    }

    private void setProjection(Projection projection) {
        // Each projection starts a new task and earlier tasks are not cancelled, so every queued
        // load still runs and publishes in turn.
        new LoadDataTask().executeOnExecutor(mLoadDataExecutor, projection);
    }

    LiveData<MapDataSet> getMapData() {
        return mMapDataSet;
    }

    /**
     * Results of one load for one projection. The three maps share the same region-code keys,
     * because a code gets its CountryInfo and its path list in the same step of the load.
     */
    static class MapDataSet {
        final HashMap<String, MapPath[]> countryPaths;
        final HashMap<String, RectF> countryBounds;
        final HashMap<String, CountryInfo> countryInfo;
        final Projection projection;

        private MapDataSet(HashMap<String, MapPath[]> countryPaths,
                           HashMap<String, RectF> countryBounds,
                           HashMap<String, CountryInfo> countryInfo,
                           Projection projection) {
            this.countryPaths = countryPaths;
            this.countryBounds = countryBounds;
            this.countryInfo = countryInfo;
            this.projection = projection;
        }

        /**
         * Region is a bit mask, and a country passes when it shares any bit with it. A population
         * bound of zero or less turns that limit off. For example, min 1000000 and max 0 keeps
         * every matching country with at least a million people. Result order follows HashMap
         * iteration.
         */
        CountryInfo[] getFilteredCountries(final int region, final int minPopulation, final int maxPopulation) {
            final List<CountryInfo> results = new ArrayList<>();
            for (Map.Entry<String, CountryInfo> entry : countryInfo.entrySet()) {
                CountryInfo info = entry.getValue();
                // A mask of 0 matches nothing, and countries whose continent parsed to 0 never
                // match any mask. An unknown population (-1) fails any positive minimum but passes
                // a maximum on its own.
                if ((info.region & region) == 0) {
                    // not in this region
                } else if (minPopulation > 0 && info.population < minPopulation) {
                    // not populated enough
                } else if (maxPopulation > 0 && info.population > maxPopulation) {
                    // too populated
                } else if (!results.contains(info)) { // skip duplicates
                    results.add(info);
                }
            }
            return results.toArray(new CountryInfo[0]);
        }
    }

    /**
     * Does the build off the main thread and returns null on success or the caught exception on
     * failure; the result is handed to onPostExecute on the main thread.
     */
    private class LoadDataTask extends AsyncTask<Projection, Void, Exception> {
        @Override
        protected void onPreExecute() {
            // Runs on the calling thread as soon as executeOnExecutor is called, not when the
            // worker picks the task up.
            mLoadingError = null;
        }

        /**
         * Written on the worker thread and read in onPostExecute. It stays null if the build
         * throws, which onPostExecute uses to detect failure.
         */
        private MapDataSet mBuildingDataSet = null;

        @Override
        protected Exception doInBackground(Projection... projections) {
            // copy database into app files
            try {
                // Only the first projection passed to execute is used.
                Projection projection = projections[0];
                final Context ctx = MapQuizApplication.getApplication();
                String version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
                // The file name includes the app's version name, and the file is deleted and
                // copied again on every load, so each load reads a fresh copy of the asset.
                final File out = new File(MapQuizApplication.getApplication().getFilesDir(), "countries-" + version + ".sqlite");
                // don't reuse assets, delete and copy every time
                //noinspection ResultOfMethodCallIgnored
                out.delete();
                // openFileOutput with out's name writes into getFilesDir, so it writes the same
                // file that out points to and that the database is later opened from.
                try (FileOutputStream outputStream = ctx.openFileOutput(out.getName(), Context.MODE_PRIVATE);
                     InputStream inputStream = ctx.getAssets().open("natural_earth_vector.sqlite")) {

                    // transfer bytes from in to out
                    byte[] buf = new byte[128 * 1024];
                    int len;
                    // read returns -1 at end of stream; the > 0 test also ends the loop on a
                    // zero-length read.
                    while ((len = inputStream.read(buf)) > 0) {
                        outputStream.write(buf, 0, len);
                    }
                }

                // build regions and export bounds
                HashMap<String, ArrayList<MapPath>> staticCountries = new HashMap<>();
                HashMap<String, CountryInfo> countryInfos = new HashMap<>();

                // Rows whose code is listed here are filed under their sovereign state's code and
                // name. Their sovereign code is also one of the filters in the second pass.
                List<String> combine = Arrays.asList(
                        "KAS" // Jammu & Kashmir
                );
                // these are loaded from the countries table instead of the subunits table
                List<String> wholeCountries = Arrays.asList(
                        "BEL","RUS","BIH","SRB"
                );
                // we need to access some of these individually
                List<String> dontCombine = Arrays.asList(
                        "GNQ", "GNR", // equatorial guinea
                        "IOD", // british indian ocean territory
                        "JPB",  // ogasawara islands
                        "JPH","JPI","JPK","JPO","JPS","JPY",
                        "KOJ", // jeju island
                        "KOU",
                        "NZN","NZS", // north and south island
                        "RUA", // Kaliningrad
                        "RUE",
                        "STA","STS", // Sao Tome and Principe
                        "TTD","TTG", // Trinidad and Tobago
                        "USB","USH","USK"
                );
                // Areas loaded as their own entry whose paths and population are later taken out
                // of their parent, found through the area's admin code.
                List<String> dontInclude = Collections.singletonList(
                        "RUC"
                );

                // build up list of countries we remapped
                StringBuilder regionList = new StringBuilder();
                // Builds one placeholder per code, with wholeCountries first and then combine.
                // With four whole countries and one combine code it gives four "gu_a3 = ?" terms
                // and one "sov_a3 = ?" joined by OR. The arguments in the second pass must follow
                // the same order.
                for (String region : wholeCountries) {
                    if (regionList.length() > 0) {
                        regionList.append(" OR ");
                    }
                    regionList.append("gu_a3 = ?");
                }
                for (String sov : combine) {
                    if (regionList.length() > 0) {
                        regionList.append(" OR ");
                    }
                    regionList.append("sov_a3 = ?");
                }

                // open database to query stuff
                for (int pass = 0; pass <= 1; pass++) {
                    String table, limitWhere;
                    String[] limitWhereArgs;
                    if (pass == 0) {
                        table = "ne_50m_admin_0_map_subunits";
                        limitWhere = null;
                        limitWhereArgs = null;
                    } else {
                        table = "ne_50m_admin_0_countries";
                        limitWhere = regionList.toString();
                        limitWhereArgs = U.concat(wholeCountries, combine).toArray(new String[0]);
                    }
                    // The database is opened again for each pass on the freshly copied file.
                    // try-with-resources closes the cursor and then the database at the end of
                    // each pass.
                    try (SQLiteDatabase db = SQLiteDatabase.openDatabase(out.toString(), null, SQLiteDatabase.OPEN_READWRITE);
                         Cursor cursor = db.query(table, new String[]{
                                 "GEOMETRY",
                                 "sov_a3", // code of the sovereign state
                                 "sovereignt", // name of the sovereign state
                                 "adm0_a3", // admin three character code
                                 "type",
                                 "geounit", "gu_a3", "subunit", "su_a3",
                                 "continent",
                                 "pop_est",
                                 "mapcolor8",
                                 "note_brk"
                         }, limitWhere, limitWhereArgs, null, null, null)) {
                        while (cursor.moveToNext()) {
                            // code and name of the sovereign state
                            final String subRegionSovCode = cursor.getString(cursor.getColumnIndexOrThrow("sov_a3"));
                            final String subRegionSovName = cursor.getString(cursor.getColumnIndexOrThrow("sovereignt"));
                            // admin code of the country
                            final String adm0_a3 = cursor.getString(cursor.getColumnIndexOrThrow("adm0_a3"));
                            // type of region
                            int type = parseUnitType(cursor.getString(cursor.getColumnIndexOrThrow("type")));
                            // subunit code and name
                            String regionCode = cursor.getString(cursor.getColumnIndexOrThrow("su_a3"));
                            String regionName = cursor.getString(cursor.getColumnIndexOrThrow("subunit"));
                            // For listed subunit codes, the geounit code and name replace the
                            // subunit's. The combine check below then tests that replaced code.
                            if (dontCombine.contains(regionCode)) {
                                // use the geounit instead of the subunit
                                regionCode = cursor.getString(cursor.getColumnIndexOrThrow("gu_a3"));
                                regionName = cursor.getString(cursor.getColumnIndexOrThrow("geounit"));
                            }

                            // Happens after the dontCombine swap, so a row is merged into its
                            // sovereign state whenever its final code is a combine code.
                            if (combine.contains(regionCode)) {
                                // merge into its sovereign state
                                regionCode = subRegionSovCode;
                                regionName = subRegionSovName;
                            }

                            // A row whose code or name equals its sovereign's becomes a sovereign country,
                            // unless its type is ambiguous.
                            if (Objects.equals(regionCode, subRegionSovCode) && !CountryInfo.isAmbiguousUnitType(type)) {
                                // if it's not an ambiguous type (like region/subregion might be) it *must be* a
                                // country
                                type = CountryInfo.UNIT_TYPE_SOVEREIGN_COUNTRY;
                            }
                            // certain territory etc also count as countries not separate sub-regions
                            if (Objects.equals(regionName, subRegionSovName) && !CountryInfo.isAmbiguousUnitType(type)) {
                                // A second check on the name: a row whose name equals its
                                // sovereign's name is promoted the same way, unless its type is
                                // ambiguous.
                                type = CountryInfo.UNIT_TYPE_SOVEREIGN_COUNTRY;
                            }
                            final String sovereigntyNote = cursor.getString(cursor.getColumnIndexOrThrow("note_brk"));

                            if ("Macedonia".equals(regionName)) {
                                regionName = "FYR Macedonia";
                            }

                            // Defaults to the table's note, and is replaced for the three codes
                            // below.
                            String extraNote = sovereigntyNote;
                            if ("RUC".equals(regionCode)) {
                                // Crimea
                                extraNote = "Internationally recognised as part of Ukraine; occupied by Russia";
                            }
                            if ("GAZ".equals(regionCode)) {
                                extraNote = "Self governing Palestinian territory";
                            } else if ("WEB".equals(regionCode)) {
                                extraNote = "Palestinian territory";
                            }
                            // Pass 1 rows are always kept. Pass 0 rows are kept if listed in
                            // dontInclude, or if neither their admin code is a whole country nor
                            // their sovereign a combine code. Other pass 0 rows are skipped
                            // because the area comes in whole in pass 1. For example, a subunit
                            // row with admin code BEL is dropped in pass 0. A dontInclude area is
                            // kept as its own entry even when its admin code is one of the whole
                            // countries.
                            if (pass != 0 || dontInclude.contains(regionCode)
                                    || (!wholeCountries.contains(adm0_a3) && !combine.contains(subRegionSovCode))) {

                                byte[] geom = cursor.getBlob(cursor.getColumnIndexOrThrow("GEOMETRY"));
                                // Rows without a code or geometry are skipped, and so is the code
                                // ATB in any letter case.
                                if (regionCode != null && geom != null && !regionCode.equalsIgnoreCase("ATB")) {
                                    int population = parsePopulation(cursor.getDouble(cursor.getColumnIndexOrThrow("pop_est")));
                                    // The first row for a code sets its name, type, note,
                                    // continent and map colour. Later rows with the same code only
                                    // add their population.
                                    CountryInfo existing = countryInfos.get(regionCode);
                                    if (existing == null) {
                                        final int regionId = parseRegion(cursor.getString(cursor.getColumnIndexOrThrow("continent")));
                                        int mapColor = (int) cursor.getFloat(cursor.getColumnIndexOrThrow("mapcolor8"));
                                        countryInfos.put(regionCode, new CountryInfo(regionCode, regionName, subRegionSovName, adm0_a3, type, extraNote, regionId, population, mapColor));
                                    } else {
                                        existing.population += population;
                                    }
                                    // parse paths from geometry
                                    ArrayList<MapPath> paths = MapPath.toPaths(geom, projection);

                                    ArrayList<MapPath> all;
                                    // Paths from every row that maps to the same code go into one
                                    // list.
                                    if (!staticCountries.containsKey(regionCode)) {
                                        staticCountries.put(regionCode, all = new ArrayList<>());
                                    } else {
                                        all = staticCountries.get(regionCode);
                                    }
                                    all.addAll(paths); // add to common countries
                                }
                            }
                        }
                    }
                }
                HashMap<String, MapPath[]> countryPaths = new HashMap<>(staticCountries.size());
                HashMap<String, RectF> countryBounds = new HashMap<>(staticCountries.size());
                // Each excluded area is skipped unless the area, its paths and its parent's path
                // list were all loaded.
                for (String areaCode : dontInclude) {
                    ArrayList<MapPath> pathsToRemove = staticCountries.get(areaCode);
                    CountryInfo child = countryInfos.get(areaCode);
                    CountryInfo parent = child == null ? null : countryInfos.get(child.adminCode);
                    ArrayList<MapPath> superPaths;
                    if (pathsToRemove == null || child == null || (superPaths = staticCountries.get(child.adminCode)) == null) {
                        continue;
                    }

                    // if same path is already in country then delete
                    ArrayList<Integer> hashes = new ArrayList<>();
                    for (MapPath path : pathsToRemove) {
                        hashes.add(path.hashCode());
                    }
                    Iterator<MapPath> iterator = superPaths.iterator();
                    while (iterator.hasNext()) {
                        if (hashes.contains(iterator.next().hashCode())) {
                            iterator.remove();
                            Log.v("map", "Removed path from " + child.adminCode + " as it's already in the database as " + areaCode);
                        }
                    }
                    // and remove population
                    if (parent != null) {
                        // Floored at zero: a parent at 100 with a child at 30 drops to 70, and
                        // with a child at 120 it drops to 0 rather than -20.
                        parent.population = Math.max(0, parent.population - child.population);
                    }
                }
                // Turns each list into an array and unions the path bounds. A code whose paths
                // were all removed gets an empty array and a 0,0,0,0 rectangle.
                for (HashMap.Entry<String, ArrayList<MapPath>> entry : staticCountries.entrySet()) {
                    String areaId = entry.getKey();
                    ArrayList<MapPath> pathList = entry.getValue();
                    int pathCount = pathList.size();
                    MapPath[] pathArray = new MapPath[pathCount];
                    RectF bounds = new RectF();
                    for (int i = 0; i < pathCount; ++i) {
                        pathArray[i] = pathList.get(i);
                        bounds.union(pathArray[i].getBounds());
                    }
                    Log.d("map", areaId + " has " + pathCount + " paths");
                    countryPaths.put(areaId, pathArray);
                    countryBounds.put(areaId, bounds);
                }
                // Only assigned once everything above has finished, so onPostExecute never sees a
                // partial set.
                mBuildingDataSet = new MapDataSet(countryPaths, countryBounds, countryInfos, projection);
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception e) {
            // let map know loading complete
            if (mBuildingDataSet != null && e == null) {
                // Only a full success replaces the published value. After a failure, observers
                // keep the data set from the previous projection.
                mLoadingError = null;
                mMapDataSet.setValue(mBuildingDataSet);
            } else {
                // A generic exception stands in when no data set was built but no exception came
                // back, so a failure always leaves a non-null error.
                mLoadingError = e == null ? new Exception("Unable to build data set - an unknown error occurred") : e;
            }
        }
    }

    /**
     * Negative estimates become -1, which stands for unknown. Other values are truncated, so
     * 1234.9 gives 1234. By Java's cast rules, values above Integer.MAX_VALUE give MAX_VALUE and
     * NaN gives 0.
     */
    private static int parsePopulation(double pop) {
        if (pop < 0) {
            return -1;
        }
        return (int) pop;
    }

    // maps a continent name to its region bit flag
    private static int parseRegion(String continent) {
        // Matching ignores case. A null or unrecognised continent gives 0, which no region mask in
        // getFilteredCountries can match.
        if ("North America".equalsIgnoreCase(continent)) {
            return CountryInfo.REGION_NORTH_AMERICA;
        } else if ("South America".equalsIgnoreCase(continent)) {
            return CountryInfo.REGION_SOUTH_AMERICA;
        } else if ("Europe".equalsIgnoreCase(continent)) {
            return CountryInfo.REGION_EUROPE;
        } else if ("Asia".equalsIgnoreCase(continent)) {
            return CountryInfo.REGION_ASIA;
        } else if ("Africa".equalsIgnoreCase(continent)) {
            return CountryInfo.REGION_AFRICA;
        } else if ("Oceania".equalsIgnoreCase(continent)) {
            return CountryInfo.REGION_OCEANIA;
        } else if ("Seven seas (open ocean)".equalsIgnoreCase(continent)) {
            return CountryInfo.REGION_OPEN_OCEAN;
        } else {
            Log.d("map", "*** Bad continent!: " + continent);
            return 0;
        }
    }

    // maps a unit type name to its numeric type; unknown types count as indeterminate
    private static int parseUnitType(String unitType) {
        // Matching ignores case, and a null type string falls through to the default branch.
        if ("Sovereign country".equalsIgnoreCase(unitType)) {
            return CountryInfo.UNIT_TYPE_SOVEREIGN_COUNTRY;
        } else if ("Country".equalsIgnoreCase(unitType)) {
            return CountryInfo.UNIT_TYPE_COUNTRY;
        } else if ("Geo unit".equalsIgnoreCase(unitType)) {
            return CountryInfo.UNIT_TYPE_GEO_UNIT;
        } else if ("Geo subunit".equalsIgnoreCase(unitType)) {
            return CountryInfo.UNIT_TYPE_GEO_SUB_UNIT;
        } else if ("Dependency".equalsIgnoreCase(unitType)) {
            return CountryInfo.UNIT_TYPE_DEPENDENCY;
        } else if ("Breakaway".equalsIgnoreCase(unitType)) {
            return CountryInfo.UNIT_TYPE_BREAKAWAY;
        } else if ("Disputed".equalsIgnoreCase(unitType)) {
            return CountryInfo.UNIT_TYPE_DISPUTED;
        } else if ("Indeterminate".equalsIgnoreCase(unitType)) {
            return CountryInfo.UNIT_TYPE_INDETERMINATE;
        } else if ("Lease".equalsIgnoreCase(unitType)) {
            return CountryInfo.UNIT_TYPE_LEASE;
        } else if ("Overlay".equalsIgnoreCase(unitType)) {
            return CountryInfo.UNIT_TYPE_OVERLAY;
        } else {
            Log.v("mapdata", "Unknown unit type: " + unitType);
            return CountryInfo.UNIT_TYPE_INDETERMINATE;
        }
    }
}
