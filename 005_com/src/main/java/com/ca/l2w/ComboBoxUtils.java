/*
 * Builds a Swing combo box of common content type strings, headed by a blank entry that starts
 * selected, and passes it to ComboUtils for setup.
 */
package com.ca.l2w;

import com.obvelor.util.swing.controls.ComboUtils;

import javax.swing.JComboBox;

public final class ComboBoxUtils {

    private ComboBoxUtils() {
    }

    public static JComboBox<String> loadContentTypeComboBox() {
        JComboBox<String> ct = new JComboBox<>();
        // The blank first item lets the user leave the content type unset.
        ct.addItem("");

        ct.addItem("application/javascript");
        ct.addItem("application/json");
        ct.addItem("application/octet-stream");
        ct.addItem("application/pdf");
        ct.addItem("application/postscript");
        ct.addItem("application/x-www-form-urlencoded");
        ct.addItem("application/x-tar");
        ct.addItem("application/xhtml+xml");
        ct.addItem("application/xml");
        ct.addItem("application/xml-dtd");
        ct.addItem("application/zip");
        ct.addItem("image/gif");
        ct.addItem("image/jpeg");
        ct.addItem("image/png");
        ct.addItem("image/svg+xml");
        ct.addItem("image/tiff");
        ct.addItem("message/http");
        ct.addItem("text/css");
        ct.addItem("text/csv");
        ct.addItem("text/html");
        ct.addItem("text/javascript");
        ct.addItem("text/plain");
        ct.addItem("text/xml");

        // Selecting index 0 after all items are added keeps the blank entry as the default
        // selection.
        ct.setSelectedIndex(0);
        ComboUtils.setupCombo(ct, 100);
        return ct;
    }
}
