/*
 * Reduces simulator names to a canonical string of known tokens, so differently worded names for
 * the same simulator compare equal. A name that is a key of MODEL_IMPLIES first gains that model's
 * implied tokens. The output then lists only the SIM_TOKEN_PRECIDENCE tokens found in the name, in
 * that array's order, separated by single spaces.
 */
package com.obvelor.lisa.mobile.utils;

import com.google.common.collect.ImmutableListMultimap;

import java.util.List;

public class XcodeUtils {

    private static final String SIM_RESIZABLE = "Resizable";
    private static final String SIM_IPAD = "iPad";
    private static final String SIM_IPHONE = "iPhone";
    private static final String SIM_RETINA = "Retina";
    private static final String SIM_35_INCH = "3.5-inch";
    private static final String SIM_4_INCH = "4-inch";
    private static final String SIM_64BIT = "64-bit";
    /**
     * Tokens are found by substring test, and their position here fixes their position in a
     * normalized name.
     */
    private static final String[] SIM_TOKEN_PRECIDENCE = 
            new String[] {SIM_RESIZABLE, SIM_IPAD, SIM_IPHONE, SIM_RETINA, 
                          SIM_35_INCH, SIM_4_INCH, SIM_64BIT};
    private static final String IPHONE_6_PLUS = "iPhone 6 Plus";
    private static final String IPHONE_6 = "iPhone 6";
    private static final String IPAD_AIR = "iPad Air";
    private static final String IPHONE_5S = "iPhone 5s";
    private static final String IPHONE_5 = "iPhone 5";
    private static final String IPHONE_4S = "iPhone 4s";

    private static final ImmutableListMultimap<String, String> MODEL_IMPLIES = 
            new ImmutableListMultimap.Builder<String, String>()
                    .put(IPHONE_6_PLUS, SIM_64BIT).put(IPHONE_6_PLUS, SIM_RETINA)
                    .put(IPHONE_6, SIM_64BIT).put(IPHONE_6, SIM_RETINA)
                    .put(IPAD_AIR, SIM_64BIT).put(IPAD_AIR, SIM_RETINA)
                    .put(IPHONE_5S, SIM_64BIT).put(IPHONE_5S, SIM_RETINA).put(IPHONE_5S, SIM_4_INCH)
                    .put(IPHONE_5, SIM_RETINA).put(IPHONE_5, SIM_4_INCH)
                    .put(IPHONE_4S, SIM_RETINA).put(IPHONE_4S, SIM_35_INCH)
                    .build();

    /**
     * True when both names normalize to the same token string.
     */
    public static boolean compareSimulators(final String sim1, final String sim2) {
        final String nsim1 = normalizeSimulatorName(sim1);
        final String nsim2 = normalizeSimulatorName(sim2);

        return nsim1.equals(nsim2);
    }

    public static String normalizeSimulatorName(String name) {
        final StringBuffer sb = new StringBuffer();
        String source = name;

        // The lookup needs the exact model name; for any other name the list is empty and nothing
        // is appended.
        final List<String> impliedTokens = MODEL_IMPLIES.get(name);
        if (impliedTokens != null) {
            for (final String token : impliedTokens) {
                source += (" " + token);
            }
        }

        // For "iPhone 5s" the source becomes "iPhone 5s 64-bit Retina 4-inch" and the result is
        // "iPhone Retina 4-inch 64-bit", the same as for "iPhone Retina (4-inch 64-bit)". A name
        // with none of the tokens normalizes to "".
        for (final String token : SIM_TOKEN_PRECIDENCE) {
            if (source.contains(token)) {
                sb.append(" ");
                sb.append(token);
            }
        }

        return sb.toString().trim();
    }
}
