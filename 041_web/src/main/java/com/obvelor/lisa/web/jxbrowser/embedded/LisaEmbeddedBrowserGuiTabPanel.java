/*
 * Wraps a JxBrowser instance as an application tab panel that never reports unsaved changes and
 * disposes the browser whenever it is exited, closed or closed as a panel. The File menu is
 * adapted so open and save actions are disabled while Close is routed through a listener back to
 * this panel's close method.
 */
package com.obvelor.lisa.web.jxbrowser.embedded;

import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.web.ModuleHTTPWeb;
import com.obvelor.util.swing.SoftRefActionListener;
import com.teamdev.jxbrowser.Browser;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;

public class LisaEmbeddedBrowserGuiTabPanel extends LisaGuiPanel {

    private String appName;
    private Browser browser;

    public LisaEmbeddedBrowserGuiTabPanel(String name, Browser browser) {

        // This should always be the application name.
        appName = name;
        this.browser = browser;
    }

    @Override
    public String getAppName() {
        return appName;
    }

    @Override
    protected boolean hasChanged() {
        return false;
    }

    /**
     * Disposes the browser before granting exit, so exiting always releases it and never vetoes.
     */
    @Override
    public boolean permissionToExit() {

        // When the browser exists close it's resources.
        browser.dispose();

        return true;
    }

    @Override
    public String getContextHelpPage() {
        return null;
    }

    @Override
    public boolean isRegistryDependent() {
        return true;
    }

    @Override
    public void setupFileMenu(JMenuItem open, JMenuItem save, JMenuItem saveAs, JMenuItem close, JMenuItem closeAll) {
        open.setEnabled(false);
        save.setEnabled(false);
        saveAs.setEnabled(false);

        close.setText(ModuleHTTPWeb.resources.get("autogen.web.jxbrowser.embedded.LisaEmbeddedBrowserGuiTabPanel.str.0", new String[0]));
        close.setEnabled(true);
        // The listener is given this panel as its target; its actionPerformed receives that target
        // and casts it back to call close.
        SoftRefActionListener sref = new BrowserLisaGuiPanelClose();
        sref.setTarget(this);
        close.addActionListener(sref);
        closeAll.setEnabled(true);
    }

    /**
     * Disposes the browser first, then asks the master frame to remove this tab.
     */
    public void close() {

        // When the browser exists close it's resources.
        browser.dispose();

        // Now obliterate the tab.
        super.master.removeAppPaneTab(this);
    }

    /**
     * Disposes the browser and destroys the panel, always reporting success; the amnesia flag is
     * not consulted.
     */
    @Override
    public boolean closePanel(boolean amnesia) {

        // When the browser exists close it's resources.
        browser.dispose();
        this.destroy();

        return true;
    }

    private static class BrowserLisaGuiPanelClose extends SoftRefActionListener {

        @Override
        public void actionPerformed(Object target, ActionEvent e) {
            LisaEmbeddedBrowserGuiTabPanel b = (LisaEmbeddedBrowserGuiTabPanel) target;
            b.close();
        }
    }
}
