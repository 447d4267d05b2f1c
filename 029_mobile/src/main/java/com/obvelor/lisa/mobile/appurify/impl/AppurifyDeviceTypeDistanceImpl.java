package com.obvelor.lisa.mobile.appurify.impl;

import com.obvelor.lisa.mobile.appurify.AppurifyDeviceType;
import com.obvelor.lisa.mobile.appurify.AppurifyDeviceTypeDistance;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.strings.LevenshteinDistance;

/**
 * Scores how unlike two device types are; lower means closer, and the penalties set which field
 * counts most.
 */
public class AppurifyDeviceTypeDistanceImpl implements AppurifyDeviceTypeDistance {
    /**
     * Weights rank OS name (1000) over brand (100) over OS version (10) over carrier and id (1),
     * on top of the name edit distance.
     */
    private static int PENALTY_BRAND = 100;

    private static int PENALTY_CARRIER = 1;

    private static int PENALTY_ID = 1;

    private static int PENALTY_OS_NAME = 1000;

    private static int PENALTY_OS_VERSION = 10;

    @Override
    public int distance(AppurifyDeviceType type1, AppurifyDeviceType type2) {
        // account for null values
        if (type1 == null && type2 == null) {
            return 0;
        }
        // Integer.MAX_VALUE here can overflow when callers subtract two distances.
        if (type1 == null || type2 == null) {
            // Note: terrible things might happen if this method is used to
            // sort arrays containing null values.
            return Integer.MAX_VALUE;
        }

        // Relies on equals comparing every field, so only fully identical types score zero.
        if (type1.equals(type2)) {
            // equal implies distance zero.
            return 0;
        }

        // the Levenshtein distance between the names of the two devices
        int d = 0;
        // Name edit distance comes first; e.g. "5s" against "5c" adds 1.
        d += LevenshteinDistance.INSTANCE.distance(type1.getName(),
                type2.getName());

        // strictly speaking, these penalties should be at least some value
        // larger than ones in Levenshtein distance but this would require
        // domain-specific knowledge about the range of a given field.
        d += StringUtils.equal(type1.getBrand(), type2.getBrand()) ? 0
                : PENALTY_BRAND;
        // Example: same name and brand, different OS version and id give 0 + 10 + 1 = 11.
        d += StringUtils.equal(type1.getCarrier(), type2.getCarrier()) ? 0
                : PENALTY_CARRIER;
        d += StringUtils.equal(type1.getDevice_type_id(),
                type2.getDevice_type_id()) ? 0 : PENALTY_ID;
        d += StringUtils.equal(type1.getOs_name(), type2.getOs_name()) ? 0
                : PENALTY_OS_NAME;
        d += StringUtils.equal(type1.getOs_version(), type2.getOs_version()) ? 0
                : PENALTY_OS_VERSION;

        return d;
    }
}
