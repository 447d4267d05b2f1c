package com.obvelor.lisa.vse.stateful.common;

import com.obvelor.lisa.editor.DefaultFilterEditor;

/**
 * Custom editor to support {@link DataProtocolStandardControlFilter}.
 */
public class DataProtocolStandardControlFilterEditor extends DefaultFilterEditor {
    /**
     * {@inheritDoc}
     */
    public boolean isEditorCompact() {
        // Asks for the compact layout of the default filter editor.
        return true;
    }
}
