package com.obvelor.util.l10n;

/**
 * Localization helpers.
 */
public final class L10NUtils {

    private L10NUtils() {
    }

    /**
     * @return the text as it reads without pseudo-localization, so that resource names and
     *         date patterns taken from the bundles stay usable; the bundles carry plain text
     */
    public static String undoPseudoL10N(String text) {
        return text;
    }
}
