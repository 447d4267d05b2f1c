package com.obvelor.lisa.report.model;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Numbers of the report model go into DECIMAL(PRECISION, SCALE) columns. These helpers build
 * such values and keep them in range.
 */
public final class DBUtil {

    public static final int PRECISION = 31;
    public static final int SCALE = 4;

    /** The largest value a DECIMAL(PRECISION, SCALE) column holds. */
    public static final BigDecimal MAX_VALUE = BigDecimal.TEN.pow(PRECISION - SCALE).subtract(BigDecimal.ONE.movePointLeft(SCALE));
    public static final BigDecimal MIN_VALUE = MAX_VALUE.negate();

    private DBUtil() {
    }

    public static BigDecimal makeBigDecimal(String s) {
        return enforceBounds(new BigDecimal(s));
    }

    public static BigDecimal makeBigDecimal(double d) {
        if (Double.isNaN(d)) {
            return makeBigDecimal("0.0");
        }
        if (Double.isInfinite(d)) {
            return d > 0 ? MAX_VALUE : MIN_VALUE;
        }
        return enforceBounds(new BigDecimal(d));
    }

    /**
     * Rounds to SCALE decimals and clamps to the column's range; null stays null.
     */
    public static BigDecimal enforceBounds(BigDecimal d) {
        if (d == null) {
            return null;
        }
        BigDecimal r = d.setScale(SCALE, RoundingMode.HALF_UP);
        if (r.compareTo(MAX_VALUE) > 0) {
            return MAX_VALUE;
        }
        if (r.compareTo(MIN_VALUE) < 0) {
            return MIN_VALUE;
        }
        return r;
    }
}
