/*
 * A default filter editor that only reports itself as compact.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.DefaultFilterEditor;

public class MessagingBuildVSERequestFilterEditor extends DefaultFilterEditor {

    @NonNls public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingBuildVSERequestFilterEditor";

    public boolean isEditorCompact() {
        return true;
    }

}
