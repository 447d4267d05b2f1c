package com.obvelor.lisa.web;

import com.obvelor.lisa.web.jfxbrowser.JFxBrowserUtils;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives the BrowserUtils of the embedded browser in use: the JavaFX one, switched off when JavaFX
 * web is not on the class path.
 */
public class BrowserUtilFactory {

    private static final Logger log = LoggerFactory.getLogger(BrowserUtilFactory.class);

    private static BrowserUtils instance;

    public static synchronized BrowserUtils getInstance() {
        if (instance == null) {
            instance = new JFxBrowserUtils();
            try {
                Class.forName("javafx.scene.web.WebView", false, BrowserUtilFactory.class.getClassLoader());
            } catch (Throwable t) {
                log.info("JavaFX web is not available, the embedded browser is off: {}", t.toString());
                instance.setOn(false);
            }
        }
        return instance;
    }

    /** The panel shown in place of a browser when there is none. */
    public static JPanel getNotSupportedPanel() {
        JPanel p = new JPanel(new BorderLayout());
        p.add(new JLabel(ModuleHTTPWeb.resources.get("web.browser.notsupported"), SwingConstants.CENTER), BorderLayout.CENTER);
        return p;
    }
}
