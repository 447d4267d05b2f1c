package com.obvelor.util.netbeans.actions;

import java.awt.event.ActionEvent;

import javax.swing.text.JTextComponent;

import com.obvelor.util.XMLUtils;

/**
 * Lays out the markup in a text component with line breaks and indentation
 * ({@link XMLUtils#formatAsXMLIfItLooksLikeXML(String)}); other text is left as it is.
 */
public class FormatTextAction {

    public void actionPerformed(ActionEvent event, JTextComponent target) {
        if (target == null || !target.isEnabled()) {
            return;
        }
        String text = target.getText();
        String formatted = XMLUtils.formatAsXMLIfItLooksLikeXML(text);
        if (formatted != null && !formatted.equals(text)) {
            target.setText(formatted);
            target.setCaretPosition(0);
        }
    }
}
