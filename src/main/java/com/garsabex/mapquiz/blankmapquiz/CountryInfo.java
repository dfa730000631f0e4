/*
 * Holds one map unit's identity, type, region and display data, and builds a short description
 * from its type and sovereign name. Region values are bit flags, so masks of several regions can
 * be tested with a bitwise AND.
 */
package com.garsabex.mapquiz.blankmapquiz;

public class CountryInfo {
    public final String code;
    public final String name;
    public final String sovereignParentName;
    public final String adminCode;
    public final String disputeInfo;
    public final int unitType;
    public final int region;
    /**
     * population and colourKey are not final, so they can be changed after construction.
     */
    public int population;
    public int colourKey;

    public static final int UNIT_TYPE_SOVEREIGN_COUNTRY = 1;
    public static final int UNIT_TYPE_COUNTRY = 2;
    public static final int UNIT_TYPE_GEO_UNIT = 3;
    public static final int UNIT_TYPE_GEO_SUB_UNIT  = 4;
    public static final int UNIT_TYPE_DEPENDENCY = 5;
    public static final int UNIT_TYPE_BREAKAWAY = 6;
    public static final int UNIT_TYPE_DISPUTED = 7;
    public static final int UNIT_TYPE_INDETERMINATE = 8;
    public static final int UNIT_TYPE_LEASE = 9;
    public static final int UNIT_TYPE_OVERLAY = 10;

    /**
     * One bit per region: Europe 1, North America 2, South America 4, Asia 8, Africa 16, Oceania
     * 32, open ocean 64. A combined mask such as 2 | 4 = 6 stands for several regions.
     */
    public static final int REGION_EUROPE = 1;
    public static final int REGION_NORTH_AMERICA = 1 << 1;
    public static final int REGION_SOUTH_AMERICA = 1 << 2;
    public static final int REGION_AFRICA = 1 << 4;
    public static final int REGION_ASIA = 1 << 3;
    public static final int REGION_OCEANIA = 1 << 5;
    public static final int REGION_OPEN_OCEAN = 1 << 6;
    /**
     * Bit 30, clear of every geographic bit above.
     */
    public static final int REGION_SPECIAL_WHOLE_WORLD = 1 << 30;
    /**
     * All bits 0 to 30 set, so it matches any region flag under a bitwise AND.
     */
    public static final int REGION_ANY_ALL = Integer.MAX_VALUE;

    public static final int MAX_COLOUR_KEY = 8;

    /**
     * Stores each argument as given; population and colourKey aren't checked against any range
     * here.
     */
    public CountryInfo(String code, String name,
                       String sovereignName,
                       String adminCode,
                       int unitType,
                       String disputeInfo,
                       int region,
                       int population,
                       int colourKey) throws Exception {
        this.code = code;
        this.name = name;
        this.sovereignParentName = sovereignName;
        this.adminCode = adminCode;
        this.unitType = unitType;
        this.disputeInfo = disputeInfo;
        this.region = region;
        this.population = population;
        this.colourKey = colourKey;

        // A disputed or breakaway unit must have dispute info, since subunitDescription returns it
        // in place of the generated text; other types may pass null.
        if ((unitType == UNIT_TYPE_DISPUTED || unitType == UNIT_TYPE_BREAKAWAY)
                && disputeInfo == null) {
            throw new Exception("Disputed territory (" + code + "/" + name + ") with no dispute info");
        }
    }

    /**
     * True for types 6 to 10; sovereign countries, countries, geographic units, subunits and
     * dependencies are not ambiguous.
     */
    public static boolean isAmbiguousUnitType(int unitType) {
        return(unitType == UNIT_TYPE_BREAKAWAY
            || unitType == UNIT_TYPE_DISPUTED
            || unitType == UNIT_TYPE_INDETERMINATE
            || unitType == UNIT_TYPE_LEASE
            || unitType == UNIT_TYPE_OVERLAY);
    }

    /**
     * Dispute info, when present, wins over the type; otherwise the type picks a phrase with the
     * sovereign name, e.g. a dependency whose parent is "X" gives "Dependency of X". Sovereign
     * countries and unknown type values give null.
     */
    public String subunitDescription() {
        if (disputeInfo != null) {
            return disputeInfo;
        }

        switch (unitType) {
            case UNIT_TYPE_SOVEREIGN_COUNTRY: return null;
            case UNIT_TYPE_COUNTRY: return "Country of " + sovereignParentName;
            case UNIT_TYPE_DEPENDENCY: return "Dependency of " + sovereignParentName;
            case UNIT_TYPE_BREAKAWAY: return "Self-governing breakaway from " + sovereignParentName;
            case UNIT_TYPE_GEO_UNIT: return "Country in " + sovereignParentName;
            case UNIT_TYPE_GEO_SUB_UNIT: return "Part of " + sovereignParentName;
            case UNIT_TYPE_DISPUTED: return "Disputed (admin by " + sovereignParentName + ")";
            case UNIT_TYPE_INDETERMINATE: return "Ostensibly part of " + sovereignParentName;
            case UNIT_TYPE_LEASE: return "Leased by " + sovereignParentName;
            case UNIT_TYPE_OVERLAY: return "Operated by " + sovereignParentName;
        }

        return null;
    }
}
