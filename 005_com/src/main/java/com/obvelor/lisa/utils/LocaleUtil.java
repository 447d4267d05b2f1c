package com.obvelor.lisa.utils;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.LisaPrefs;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

/**
 * The language of the workstation: chosen by the user (System menu), kept in the persistent
 * preferences and set as the default locale at start. The languages offered are those the product's
 * core message bundle is shipped in.
 */
public final class LocaleUtil {

    /** the persistent preference holding the chosen language (a language tag) */
    @NonNls
    public static final String LOCALE_PREF = "lisa.locale";

    @NonNls
    private static final String CORE_BUNDLE = "com.obvelor.lisa.resources.core";

    private LocaleUtil() {
    }

    /** Sets the default locale to the language saved by the user, if any. */
    public static void setupLocale() {
        Object saved = LisaPrefs.getPersistentPref(LOCALE_PREF);
        if (saved instanceof String && ((String) saved).length() > 0) {
            Locale.setDefault(Locale.forLanguageTag((String) saved));
        }
    }

    /** Saves the language chosen; it applies at the next start. */
    public static void saveLocale(Locale locale) {
        LisaPrefs.setPersistentPref(LOCALE_PREF, locale.toLanguageTag());
        LisaPrefs.savePersistentPrefs(true);
    }

    /**
     * The codes of the languages the core message bundle is shipped in (always including the current
     * language), sorted.
     */
    public static String[] getLanguages() {
        Set<String> languages = new TreeSet<String>();
        languages.add(Locale.getDefault().getLanguage());
        ResourceBundle.Control control = ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_DEFAULT);
        for (Locale l : Locale.getAvailableLocales()) {
            if (l.getLanguage().length() == 0 || !l.getCountry().isEmpty() || !l.getVariant().isEmpty() || languages.contains(l.getLanguage())) {
                continue;
            }
            String name = control.toBundleName(CORE_BUNDLE, l).replace('.', '/') + ".properties";
            if (LocaleUtil.class.getClassLoader().getResource(name) != null) {
                languages.add(l.getLanguage());
            }
        }
        return languages.toArray(new String[languages.size()]);
    }
}
