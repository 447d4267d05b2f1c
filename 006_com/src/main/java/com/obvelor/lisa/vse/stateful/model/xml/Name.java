/*
 * Holds one XML name in a verbose spelling, an optional compact spelling and any deprecated
 * aliases, and refuses a null verbose spelling; getText picks the spelling to write for the
 * verbose or compact output mode.
 */
package com.obvelor.lisa.vse.stateful.model.xml;

import com.obvelor.lisa.vse.ModuleVSE;

class Name {
    protected String verboseName;
    protected String compactName;
    protected String[] deprecatedNames;

    protected Name(final String my_strVerboseName, final String my_strCompactName, final String... my_strDeprecated) {
        if (my_strVerboseName == null) {
            throw new NullPointerException(ModuleVSE.resources.get("autogen.vse.stateful.model.xml.Name.str.0"));
        }
        verboseName = my_strVerboseName;
        compactName = my_strCompactName;
        deprecatedNames = my_strDeprecated;
    }

    String getText(final boolean my_bStream) {
        // Verbose mode always gets verboseName; compact mode uses compactName, falling back to
        // verboseName when no compact form exists, e.g. ("traffic", null) gives "traffic" both
        // ways.
        return my_bStream ? verboseName : compactName == null ? verboseName : compactName;
    }

    @Override
    public String toString() {
        return verboseName;
    }
}
