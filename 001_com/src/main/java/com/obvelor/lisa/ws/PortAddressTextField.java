/*
 * Swing formatted text field for port addresses that parses and formats through a
 * PortAddressFormatter and starts empty by default.
 */
package com.obvelor.lisa.ws;

import com.obvelor.lisa.core.ModuleLegacy;

import javax.swing.JFormattedTextField;

/** text field for a port address */
class PortAddressTextField extends JFormattedTextField {

    /**
     * constructor
     */
    public PortAddressTextField() {
        this("");
    }

    /**
     * constructor
     * 
     * @param value value
     */
    public PortAddressTextField(Object value) {
        super(new PortAddressFormatter());
        // On focus loss, text the formatter accepts becomes the value; any other text reverts to
        // the last valid value.
        setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
        setValue(value);
        setToolTipText(ModuleLegacy.resources.get("ws.webserver.editor.portAddress.tooltip"));
    }
}
