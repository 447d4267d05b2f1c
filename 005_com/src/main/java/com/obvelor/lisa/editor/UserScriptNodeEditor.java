package com.obvelor.lisa.editor;

import java.util.List;

/**
 * Editor support for script steps.
 */
public class UserScriptNodeEditor {

    /**
     * @return the scripting languages that can be chosen, sorted by name
     */
    public static List<ScriptLanguageDescriptor> getScriptLanguageDescriptors() {
        return ScriptLanguageDescriptor.findAll();
    }
}
