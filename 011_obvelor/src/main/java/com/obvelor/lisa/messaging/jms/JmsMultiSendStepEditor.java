package com.obvelor.lisa.messaging.jms;

import com.obvelor.lisa.messaging.builder.AbstractMultiSendStepEditor;

/**
 * Besides the default, a constructor lets callers choose which panels are shown.
 */
public class JmsMultiSendStepEditor
    extends AbstractMultiSendStepEditor<JmsMultiSendOperation> {

    public static final String CLASS = "com.obvelor.lisa.messaging.jms.JmsMultiSendStepEditor";

    /**
     * Default constructor
     */
    public JmsMultiSendStepEditor() {
    }

    /**
     * Constructor that chooses which panels are shown.
     * @param showRequestPanels whether to show the request panels.
     * @param showResponsePanel whether to show the response panel.
     */
    public JmsMultiSendStepEditor(boolean showRequestPanels, boolean showResponsePanel) {
        // The panel flags are passed straight to the base editor, which decides the layout.
        super(showRequestPanels, showResponsePanel);
    }
}
