package com.obvelor.lisa;

import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.test.data.TestDataGenerator;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StringGeneratorPattern;
import com.obvelor.util.text.StringGenerator;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import javax.swing.text.JTextComponent;

/**
 * Data behind the property window: the properties of the showing editor, the component a chosen
 * property is pasted into, and the custom string generator patterns kept in the user preferences.
 */
public class ViewPropertyModel {

    /** Preference key of the custom patterns (a list of StringGeneratorPattern). */
    public static final String CUSTOM_PATTERNS_KEY = "lisa.patterns.stringgenerator.types";

    private Component pasteComponent;

    /**
     * @return the state variables of the showing test case editor, or null when none is showing
     */
    public ParameterList getProperties() {
        TestCaseEditor tce = TestCaseEditor.getShowingInstance();
        return tce == null || tce.getTestCaseInfo() == null ? null : tce.getTestCaseInfo().getAllStateVariables();
    }

    public Component getPasteComponent() {
        return pasteComponent;
    }

    public void setPasteComponent(Component pasteComponent) {
        this.pasteComponent = pasteComponent;
    }

    /** Whether the paste component is a text component a value can be inserted into. */
    public boolean isValidPasteComponent() {
        return pasteComponent instanceof JTextComponent;
    }

    /** A sample value of a pattern, or the syntax error when the pattern is bad. */
    public static String getPatternExample(String pattern) {
        try {
            return new StringGenerator(pattern).generate();
        } catch (PatternSyntaxException e) {
            return e.getMessage();
        }
    }

    /** The expression that generates values of a named pattern, for example "=[:Zip: DDDDD]". */
    public static String getSelectedExpression(String name, String pattern) {
        return "=[:" + name + ": " + pattern + "]";
    }

    /** A sample value of a built-in pattern, taken from the test data when the name is known. */
    public static String getBuiltInPatternExample(String name, String pattern) {
        if (TestDataGenerator.isKnownName(name)) {
            try {
                return new TestDataGenerator().generate(name, pattern);
            } catch (RuntimeException e) {
                // no test data available: fall back to the pattern itself
            }
        }
        return getPatternExample(pattern);
    }

    /**
     * @return a copy of the saved custom patterns; with none saved, one empty pattern to fill in
     */
    @SuppressWarnings("unchecked")
    public static List<StringGeneratorPattern> getCustomPatterns() {
        List<StringGeneratorPattern> list = new ArrayList<StringGeneratorPattern>();
        Object saved = LisaPrefs.getPersistentPref(CUSTOM_PATTERNS_KEY);
        if (saved instanceof List) {
            list.addAll((List<StringGeneratorPattern>) saved);
        }
        if (list.isEmpty()) {
            list.add(new StringGeneratorPattern("", "", ""));
        }
        return list;
    }

    /**
     * Saves the custom patterns, leaving out those without a name or pattern. A null list saves
     * nothing.
     */
    public static void saveCustomPatterns(List<StringGeneratorPattern> patterns) {
        if (patterns == null) {
            return;
        }
        ArrayList<StringGeneratorPattern> keep = new ArrayList<StringGeneratorPattern>();
        for (StringGeneratorPattern p : patterns) {
            if (p != null && p.getName() != null && p.getName().length() > 0 && p.getPattern() != null && p.getPattern().length() > 0) {
                keep.add(p);
            }
        }
        LisaPrefs.setPersistentPref(CUSTOM_PATTERNS_KEY, keep);
    }
}
