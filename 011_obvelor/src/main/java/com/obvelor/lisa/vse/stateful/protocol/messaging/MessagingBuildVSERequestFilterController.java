/*
 * A filter controller that only marks its editor as compact.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.FilterController;

public class MessagingBuildVSERequestFilterController extends FilterController {

    @NonNls public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingBuildVSERequestFilterController";

    public boolean isEditorCompact() {
        return true;
    }

}
