/*
 * Declares the web services module under its key and resource bundle, and makes it depend on the
 * core and XML modules. The constructor passes key and bundle to the superclass and, only in GUI
 * runs, registers a "WSDL-BUNDLER" command that opens a bundler dialog over the main frame. The
 * static resources wrapper keyed by KEY is shared by other classes, such as RawSOAPNode, for
 * localized text.
 */
package com.obvelor.lisa.ws;

import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.AbstractModule;
import com.obvelor.lisa.app.Resources;
import com.obvelor.lisa.gui.LisaFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Module(key = ModuleWS.KEY, bundle = ModuleWS.BUNDLE,
        depends = {"com.obvelor.lisa.core.ModuleCore", "com.obvelor.lisa.xml.ModuleXML"})
/**
 * Web services module; registers the WSDL bundler command when running with a GUI.
 */
public class ModuleWS extends AbstractModule {
    private static final Log log = LogFactory.getLog(ModuleWS.class);
    /** key */
    @NonNls
    public static final String KEY = "com.obvelor.lisa.ws.ModuleWS";
    /** prefix */
    @NonNls
    public static final String KEY_PREFIX = KEY + "#";
    /** bundle */
    @NonNls
    final static String BUNDLE = "com.obvelor.lisa.resources.ws";
    /** wrapper */
    public static final Resources.Wrapper resources = new Resources.Wrapper(KEY);

    /**
     * constructor
     */
    public ModuleWS() {
        super(KEY, BUNDLE);
        // Headless runs skip command registration, since the command's listener reaches for
        // LisaFrame's content pane.
        if (LicenseHelper.isGUI()) {
            registerMenuItems();
        }
    }

    private void registerMenuItems() {
        registerCommandAction("WSDL-BUNDLER", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Each time the command fires, a new dialog is created and opened.
                WSDLBundlerDialog wd2 = WSDLBundlerDialog.createDialog(LisaFrame.getMe().getContentPane(), true);
                wd2.open();
            }
        });
    }
}
