package com.obvelor.lisa.editor;

import com.obvelor.lisa.test.Environment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;

/**
 * A JSR-223 scripting language found on the class path, shown by its language name.
 */
public class ScriptLanguageDescriptor implements Comparable<ScriptLanguageDescriptor> {

    private final ScriptEngineFactory factory;

    ScriptLanguageDescriptor(ScriptEngineFactory factory) {
        this.factory = factory;
    }

    /**
     * @return the languages of the script engines found, sorted by name
     */
    static List<ScriptLanguageDescriptor> findAll() {
        List<ScriptLanguageDescriptor> l = new ArrayList<ScriptLanguageDescriptor>();
        for (ScriptEngineFactory f : new ScriptEngineManager(Environment.getClassLoader()).getEngineFactories()) {
            l.add(new ScriptLanguageDescriptor(f));
        }
        Collections.sort(l);
        return l;
    }

    /**
     * @param name a language name or an engine name, in any case
     * @return the language, or null when no script engine serves it
     */
    public static ScriptLanguageDescriptor forLanguageName(String name) {
        if (name == null) {
            return null;
        }
        for (ScriptLanguageDescriptor d : findAll()) {
            if (name.equalsIgnoreCase(d.getLanguage())) {
                return d;
            }
            for (String n : d.factory.getNames()) {
                if (name.equalsIgnoreCase(n)) {
                    return d;
                }
            }
        }
        return null;
    }

    public String getLanguage() {
        return factory.getLanguageName();
    }

    public int compareTo(ScriptLanguageDescriptor o) {
        return o == null ? 1 : getLanguage().compareToIgnoreCase(o.getLanguage());
    }

    @Override
    public String toString() {
        return getLanguage();
    }
}
