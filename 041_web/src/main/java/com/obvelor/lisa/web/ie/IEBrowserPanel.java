/*
 * Swing panel that frames an embedded IE Browser, taken from an IEBrowser wrapper, with a title
 * label above it, an optional bar of navigation buttons and a location field, and a status label
 * below. The panel registers itself as the browser's navigation and status listener, so browser
 * callbacks update the title, status text, back/forward state and location text. User clicks and
 * Enter in the location field come back through actionPerformed, which calls the browser while
 * holding a lock on the Browser object. resetPanelView can rebuild the layout later with the same
 * title panel, browser and status bar.
 */
package com.obvelor.lisa.web.ie;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.web.BrowserPanel;
import com.obvelor.util.StrUtil;
import com.jniwrapper.win32.ie.Browser;
import com.jniwrapper.win32.ie.WebBrowser;
import com.jniwrapper.win32.ie.event.NavigationEventListener;
import com.jniwrapper.win32.ie.event.StatusEventListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IEBrowserPanel
        extends BrowserPanel
        implements ActionListener, NavigationEventListener, StatusEventListener {
    public static Logger log                         = LoggerFactory.getLogger(IEBrowser.class);

    /**
     * A single space rather than empty text, so the status label always has something to show;
     * statusTextChanged substitutes it for empty input.
     */
    private static final String NO_STATUS_MSG        = " ";

    // UI Vars...
    private JLabel              htmlTitle;
    private JPanel              htmlTitlePanel;
    private JLabel              statusBar;
    /**
     * Shared with the IEBrowser wrapper that supplied it, and also used as the monitor for every
     * browser call in actionPerformed.
     */
    private Browser             browser;
    private JPanel              buttons;
    /**
     * The button and location fields stay null when the panel is built without a button bar, which
     * is why the callbacks below check them before use.
     */
    private JButton             forward;
    private JButton             back;
    private JButton             reload;
    private JButton             stop;
    private JPanel              urlURI;
    private JTextField          locationField;

    /**
     * The title panel is built once here and kept, because resetPanelView re-adds this same
     * instance rather than creating a new one.
     */
    public IEBrowserPanel(IEBrowser wrapper, boolean renderButtonBar) {
        setLayout(new BorderLayout(0, 0));

        // Copy over references from the IEBrowser wrapper...
        browser = wrapper.getBrowser();

        // Initialize handlers...
        browser.addNavigationListener(this);
        // After these two registrations the browser drives statusTextChanged, titleChanged,
        // backButtonEnabled, forwardButtonEnabled and entireDocumentCompleted on this panel.
        browser.addStatusListener(this);

        // Add HTML Title Panel...
        htmlTitle = new JLabel("   ");
        htmlTitle.setOpaque(false);
        htmlTitlePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
        htmlTitlePanel.setBorder(BorderFactory.createEtchedBorder());
        htmlTitlePanel.add(htmlTitle);

        // Button Bar...
        if (renderButtonBar) {
            // The title and button bar are nested in one panel because BorderLayout.NORTH holds
            // only a single component.
            JPanel top = new JPanel(new BorderLayout(0, 0));
            top.add(htmlTitlePanel, BorderLayout.NORTH);
            top.add(makeButtonBar(), BorderLayout.SOUTH);
            add(top, BorderLayout.NORTH);
        } else {
            add(htmlTitlePanel, BorderLayout.NORTH);
        }

        // Add Browser...
        add(browser, BorderLayout.CENTER);

        // Add Status Bar
        statusBar = new JLabel(NO_STATUS_MSG);
        add(statusBar, BorderLayout.SOUTH);
    }

    /**
     * Rebuilds the panel layout, optionally with the button bar.
     */
    public void resetPanelView(boolean renderButtonBar) {
        // Every child is removed and re-added. With a button bar, makeButtonBar runs again and
        // replaces the buttons panel and all button fields, so anything added through
        // addToButtonbar is dropped and back/forward start disabled again.
        removeAll();
        // Button Bar...
        if (renderButtonBar) {
            JPanel top = new JPanel(new BorderLayout(0, 0));
            top.add(htmlTitlePanel, BorderLayout.NORTH);
            top.add(makeButtonBar(), BorderLayout.SOUTH);
            add(top, BorderLayout.NORTH);
        } else {
            add(htmlTitlePanel, BorderLayout.NORTH);
        }

        // Add Browser...
        add(browser, BorderLayout.CENTER);

        // Add Status Bar
        add(statusBar, BorderLayout.SOUTH);
    }

    /**
     * Checks whether the browser component is still among this panel's children.
     */
    public void ensureBrowserViewIsHere() {
        Component[] comps = this.getComponents();
        boolean fix = true;
        for (int i = 0; i < comps.length; i++) {
            Component comp = comps[i];
            if (comp == browser) {
                fix = false;
            }
        }
    }

    /**
     * Action Handler for the internal button bar, location bar, etc...
     */
    public void actionPerformed(ActionEvent event) {
        // If we have no browser, no sense doing anything...
        if (browser == null) {
            // Covers a wrapper that returned no browser; every branch below would dereference it.
            return;
        }

        Object source = event.getSource();
        if (source == back) {
            // Locking the Browser instance keeps this call from interleaving with any other code
            // that synchronizes on the same object.
            synchronized (browser) {
                browser.goBack();
            }
        } else if (source == forward) {
            synchronized (browser) {
                browser.goForward();
            }
        } else if (source == stop) {
            synchronized (browser) {
                browser.stop();
            }
        } else if (source == reload) {
            synchronized (browser) {
                browser.refresh();
            }
        } else if (source == locationField) {
            String location = locationField.getText();
            if (location.startsWith("www.")) {
                location = "http://" + location + "";
            }
            synchronized (browser) {
                browser.navigate(location);
                // The wait runs inside the lock and on the thread that delivered the action event,
                // so neither returns until the browser reports that it is ready.
                browser.waitReady();
            }
        }

    }

    /**
     * make/return buttonbar for the browser window.
     */
    private Component makeButtonBar() {

        // Button bar
        buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));

        // Back.
        back = ButtonManager.makeIconButton(ModuleLegacy.resources.get("browser.back.tt"),
                ModuleLegacy.resources.getIcon("icon.reverse"), this);
        buttons.add(back);
        // Back and forward start disabled; backButtonEnabled and forwardButtonEnabled turn them on
        // when the browser reports history in either direction.
        back.setEnabled(false);

        // Forward.
        forward = ButtonManager.makeIconButton(ModuleLegacy.resources.get("browser.forward.tt"),
                ModuleLegacy.resources.getIcon("icon.forward"), this);
        buttons.add(forward);
        forward.setEnabled(false);

        // Stop.
        stop = ButtonManager.makeIconButton(ModuleLegacy.resources.get("browser.stop.tt"),
                ModuleLegacy.resources.getIcon("icon.red-stop"), this);
        buttons.add(stop);

        // Refresh.
        reload = ButtonManager.makeIconButton(ModuleLegacy.resources.get("browser.reload.tt"),
                ModuleLegacy.resources.getIcon("icon.refresh"), this);
        buttons.add(reload);
        reload.setEnabled(false);

        // Add URL / URI field...
        locationField = new JTextField(" ");
        locationField.setBorder(null);
        // Pressing Enter in the field fires actionPerformed, which navigates to its text; the
        // field starts out holding a single space.
        locationField.addActionListener(this);

        // Add earth icon button.
        JButton earth = ButtonManager.makeIconButton(ModuleLegacy.resources.getIcon("icon.earth"));
        // Made without an action listener, so this button only shows the icon, styled to match the
        // white field beside it.
        earth.setOpaque(true);
        earth.setBackground(ClientUtils.WHITE);
        earth.setBorder(BorderFactory.createEtchedBorder());
        earth.setBorderPainted(false);

        // URL URI panel
        urlURI = new JPanel();
        urlURI.setLayout(new BorderLayout());
        Box urlBox = Box.createHorizontalBox();
        urlBox.add(earth);
        urlBox.add(locationField);

        urlURI.add(urlBox, BorderLayout.CENTER);
        urlURI.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

        // Blank label used as a spacer after the last button.
        buttons.add(new JLabel("    "));
        JPanel top = new JPanel(new BorderLayout(0, 0));
        top.setBorder(BorderFactory.createEtchedBorder());

        top.add(buttons, BorderLayout.WEST);
        top.add(urlURI, BorderLayout.CENTER);

        return top;
    }

    /**
     * Works only after a button bar has been built, because buttons is null until then. Components
     * added here are lost on the next resetPanelView that renders a bar.
     */
    public void addToButtonbar(Component cc) {
        buttons.add(cc);
    }

    /**
     * For plug ins wanting to find out where we are in the navigation
     */
    public String getCurrentLocation() {
        // Returns the text last set by entireDocumentCompleted, or whatever the user has typed
        // since.
        return locationField.getText();
    }

    /**
     * For plugins that do not like the browser bar
     */
    public void setLocationBarVisible(boolean on) {
        // Needs a built button bar, since urlURI is created only in makeButtonBar.
        urlURI.setVisible(on);
    }

    public void releaseAll() {
        if (htmlTitlePanel != null) {
            htmlTitlePanel.removeAll();
        }
        removeAll();
    }

    public void statusTextChanged(String text) {
        if (statusBar == null) {
            return;
        }
        // Empty status text is shown as NO_STATUS_MSG, so the label never collapses to nothing.
        text = (StrUtil.isEmpty(text)) ? NO_STATUS_MSG : text;
        // Must do the updated on the EventQ - since this JNI entry point may be invoked on another thread...
        SwingUtilities.invokeLater(new StatusBarUpdater(text));
    }

    public void titleChanged(String title) {
        if (htmlTitle != null) {
            // Unlike the status bar, the title is set directly on the calling thread and not
            // queued through invokeLater.
            htmlTitle.setText(title);
        }
    }

    public void backButtonEnabled(boolean enabled) {
        if (back != null) {
            back.setEnabled(enabled);
        }
    }

    public void forwardButtonEnabled(boolean enabled) {
        if (forward != null) {
            forward.setEnabled(enabled);
        }
    }

    public void privacyStateChanged(boolean b) {
    }

    public void onFullScreen(boolean b) {
    }

    public void dataEncryptionLevelChanged(DataEncryptionLevel dataEncryptionLevel) {
    }

    public void entireDocumentCompleted(WebBrowser webBrowser, String location) {
        if (locationField != null) {
            // The location text changes only when the entire document has completed, so the
            // per-frame completion callbacks below leave it alone.
            locationField.setText(location);
        }
    }

    // Do nothing...

    public void downloadBegin() {
    }

    public void downloadCompleted() {
    }

    public void documentCompleted(WebBrowser webBrowser, String url) {
    }

    public void navigationCompleted(WebBrowser webBrowser, String url) {
    }

    public void progressChanged(int current, int total) {
    }

    /**
     * Helper so we can update the status bar on the Swing GUI thread...
     */
    private class StatusBarUpdater implements Runnable {
        /**
         * Holds the text passed at construction, so each queued update shows the status from its
         * own callback even if several are pending.
         */
        String text;

        StatusBarUpdater(String newText) {
            text = newText;
        }

        public void run() {
            statusBar.setText(text);
        }
    }

    @Override
    public void onRefresh() {

    }

}
