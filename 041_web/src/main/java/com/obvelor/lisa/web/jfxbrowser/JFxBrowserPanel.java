/*
 * Builds a Swing browser panel around a JavaFX web view taken from a JFxBrowser, with an optional
 * title label, an optional back/forward/stop/reload bar with a location field, and an optional
 * status bar with a progress bar. The constructor registers one BrowserEventListener for the
 * engine's title, location, history, status, load-state and progress notifications. That listener
 * moves each change onto the Swing event thread with invokeLater and updates the matching widget.
 * Button clicks and Enter in the location field come back through actionPerformed and become
 * engine calls. releaseAll removes the registrations and sets browser to null, after which
 * actionPerformed returns at once.
 */
package com.obvelor.lisa.web.jfxbrowser;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.web.BrowserPanel;
import com.obvelor.lisa.web.ModuleHTTPWeb;
import com.obvelor.lisa.web.jxbrowser.JxBrowserPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The panel is the ActionListener for the four navigation buttons and the location field, so
 * actionPerformed tells them apart by comparing the event source with the stored fields.
 */
public class JFxBrowserPanel extends BrowserPanel implements ActionListener {
    public static Logger log = LoggerFactory.getLogger(JxBrowserPanel.class);

    /**
     * A single space rather than an empty string, used as the first status and location text, so
     * the label and field keep their text height before any real text arrives.
     */
    private static final String NO_STATUS_MSG = " ";

    /**
     * These flags are read only while the layout is built, in the constructor, makeButtonBar and
     * resetPanelView; the setters change nothing on screen until resetPanelView is called.
     */
    private boolean renderTitleView = true;
    private boolean renderLocationField = true;
    private boolean renderStatusBar = true;

    private JLabel htmlTitle;
    private JPanel htmlTitlePanel;

    private JLabel statusBar;
    private JProgressBar progressBar;

    /**
     * Set once from the wrapper and set to null by releaseAll; the null checks in actionPerformed
     * and in the history handler rely on that.
     */
    private JFxWebEngine browser;

    /**
     * A single instance is registered for all seven engine notifications, and releaseAll must pass
     * this same instance to the remove calls for them to match.
     */
    private BrowserEventListener eventListener;

    @NonNls public static final String aboutBlank = "about:blank";
    public static final String untitledVal = ModuleHTTPWeb.resources.get("autogen.web.jxbrowser.JxBrowserPanel.str.0");

    // button bar
    private JPanel buttons;
    /**
     * Created by makeButtonBar, so they stay null when the button bar is not rendered; the
     * listener checks these for null before touching them.
     */
    private JButton forward;
    private JButton back;
    private JButton reload;
    private JButton stop;
    private JPanel urlURI;
    private JTextField locationField;

    private static final String EVENT_TYPE_CLICK = "click";

    /**
     * renderButtonBar is not stored: it only decides here, and again in resetPanelView, whether
     * makeButtonBar runs.
     */
    public JFxBrowserPanel(JFxBrowser wrapper, boolean renderButtonBar, boolean renderTitleView, boolean renderLocationField, boolean renderStatusBar) {
        super();
        this.renderTitleView = renderTitleView;
        this.renderLocationField = renderLocationField;
        this.renderStatusBar = renderStatusBar;
        setLayout(new BorderLayout(0, 0));
        browser = wrapper.getBrowser();
        eventListener = new BrowserEventListener();
        browser.addTitleListener(eventListener);
        browser.addLocationListener(eventListener);
        browser.addHistoryChangeListener(eventListener);
        browser.addStatusListener(eventListener);
        browser.addLoadWorkerStateListener(eventListener);
        browser.addProgressTotalWorkListener(eventListener);
        browser.addProgressWorkDoneListener(eventListener);


        // title bar
        htmlTitle = new JLabel("   ");
        htmlTitle.setOpaque(false);
        htmlTitlePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
        htmlTitlePanel.setBorder(BorderFactory.createEtchedBorder());
        htmlTitlePanel.add(htmlTitle);

        // The title and the button bar are stacked in one panel because a BorderLayout slot holds
        // only one component, and both belong in NORTH.
        if (renderButtonBar) { // the BUTTONBAR will ALSO contain the title!
            JPanel top = new JPanel(new BorderLayout(0, 0));
            if (renderTitleView)
                top.add(htmlTitlePanel, BorderLayout.NORTH);
            top.add(makeButtonBar(), BorderLayout.SOUTH);
            add(top, BorderLayout.NORTH);
        } else {
            if (renderTitleView)
                add(htmlTitlePanel, BorderLayout.NORTH);
        }

        JPanel fixedPSizePanel = new JPanel(new BorderLayout());

        // main panel
        fixedPSizePanel.add(browser, BorderLayout.CENTER);
        // The tiny preferred and minimum sizes keep the web view from pushing the size of the
        // parent layout; as the CENTER component it still stretches over whatever space the parent
        // gives.
        fixedPSizePanel.setPreferredSize(new Dimension(9, 9));
        fixedPSizePanel.setMinimumSize(new Dimension(9, 9));

        add(fixedPSizePanel, BorderLayout.CENTER);

        // status bar
        statusBar = new JLabel(NO_STATUS_MSG);
        // Starts with the default 0 to 100 range; the totalWork notification replaces the maximum
        // once a load reports it.
        progressBar = new JProgressBar();
        JPanel statusP = new JPanel(new BorderLayout(0, 0));
        statusP.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));
        statusP.add(statusBar, BorderLayout.WEST);
        statusP.add(progressBar, BorderLayout.EAST);
        // Fixes the strip at 18 pixels high; BorderLayout stretches the width across the panel in
        // SOUTH.
        statusP.setPreferredSize(new Dimension(20, 18));
        if (renderStatusBar)
            add(statusP, BorderLayout.SOUTH);
    }

    public boolean isRenderTitleView() {
        return renderTitleView;
    }

    public void setRenderTitleView(boolean renderTitleView) {
        this.renderTitleView = renderTitleView;
    }

    public boolean isRenderLocationField() {
        return renderLocationField;
    }

    public void setRenderLocationField(boolean renderLocationField) {
        this.renderLocationField = renderLocationField;
    }

    public boolean isRenderStatusBar() {
        return renderStatusBar;
    }

    public void setRenderStatusBar(boolean renderStatusBar) {
        this.renderStatusBar = renderStatusBar;
    }

    /**
     * Rebuilds the layout from the current flags so the setters take effect. makeButtonBar runs
     * again, replacing the button and location-field references with new widgets in their starting
     * enabled state. Here the web view goes straight into CENTER and the status label alone into
     * SOUTH, without the wrapper panels the constructor used.
     */
    public void resetPanelView(boolean renderButtonBar) {
        removeAll();
        // title bar
        if (renderButtonBar) { // the BUTTONBAR will ALSO contain the title!
            JPanel top = new JPanel(new BorderLayout(0, 0));
            if (renderTitleView)
                top.add(htmlTitlePanel, BorderLayout.NORTH);
            top.add(makeButtonBar(), BorderLayout.SOUTH);
            add(top, BorderLayout.NORTH);
        } else {
            if (renderTitleView)
                add(htmlTitlePanel, BorderLayout.NORTH);
        }

        add(browser, BorderLayout.CENTER);
        // status panel
        if (renderStatusBar)
            add(statusBar, BorderLayout.SOUTH);
    }

    public void ensureBrowserViewIsHere() {
    }

    // button bar
    public void actionPerformed(ActionEvent e) {
        // After releaseAll the engine is gone, so clicks do nothing.
        if (browser == null)
            return;
        Object source = e.getSource();
        if (source == back)
            browser.goBack();
        else if (source == forward)
            browser.goForward();
        else if (source == stop)
            browser.stop();
        else if (source == reload)
            browser.refresh();
        else if (source == locationField) {
            String location = locationField.getText().trim();
            if (!location.startsWith("http"))
                location = "http://" + location + "";
            final String loc = location;
            browser.navigate(loc);
        }
    }

    /**
     * Back, forward and reload start disabled and stop starts enabled. The history handler later
     * enables back and forward from the current index, and the load-state handler enables reload
     * when a load ends. urlURI is always built, but it is added only when renderLocationField is
     * set.
     */
    private Component makeButtonBar() {
        buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        back = ButtonManager.makeIconButton(ModuleLegacy.resources.get("browser.back.tt"), ModuleLegacy.resources.getIcon("icon.reverse"), this);
        buttons.add(back);
        back.setEnabled(false);        
        forward = ButtonManager.makeIconButton(ModuleLegacy.resources.get("browser.forward.tt"), ModuleLegacy.resources.getIcon("icon.forward"), this);
        buttons.add(forward);
        forward.setEnabled(false);
        stop = ButtonManager.makeIconButton(ModuleLegacy.resources.get("browser.stop.tt"), ModuleLegacy.resources.getIcon("icon.red-stop"), this);
        buttons.add(stop);
        reload = ButtonManager.makeIconButton(ModuleLegacy.resources.get("browser.reload.tt"), ModuleLegacy.resources.getIcon("icon.refresh"), this);
        buttons.add(reload);
        reload.setEnabled(false);
        // Ten columns is the starting width; the action listener fires when Enter is pressed in
        // the field.
        locationField = new JTextField(NO_STATUS_MSG, 10);
        locationField.setBorder(null);
        locationField.addActionListener(this);
        JButton earth = ButtonManager.makeIconButton(ModuleLegacy.resources.getIcon("icon.earth"));
        earth.setOpaque(true);
        earth.setBackground(ClientUtils.WHITE);
        earth.setBorder(BorderFactory.createEtchedBorder());
        earth.setBorderPainted(false);
        urlURI = new JPanel();
        urlURI.setLayout(new BorderLayout());
        Box urlBox = Box.createHorizontalBox();
        urlBox.add(earth);
        urlBox.add(locationField);
        urlURI.add(urlBox, BorderLayout.CENTER);
        urlURI.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        // An empty label of four spaces is a fixed gap after the last button.
        buttons.add(new JLabel("    "));

        JPanel top = new JPanel(new BorderLayout(0, 0));
        top.setBorder(BorderFactory.createEtchedBorder());
        top.add(buttons, BorderLayout.WEST);

        if (renderLocationField)
            top.add(urlURI, BorderLayout.CENTER);
        return top;
    }

    /**
     * Needs makeButtonBar to have run, since buttons is only created there.
     */
    public void addToButtonbar(Component cc) {
        buttons.add(cc);
    }

    /**
     * Returns the field text, which the listener overwrites with the engine's location on each
     * change; until then it is the single space, or whatever the user has typed.
     */
    public String getCurrentLocation() {
        return locationField.getText();
    }

    public void setLocationBarVisible(boolean on) {
        urlURI.setVisible(on);
    }

    /**
     * Detaches the listener from each notification it was added to in the constructor, empties the
     * panel and drops the engine, so later events and clicks no longer reach it.
     */
    public void releaseAll() {
        if (htmlTitlePanel != null)
            htmlTitlePanel.removeAll();
        if (browser != null) {
            browser.removeTitleListener(eventListener);
            browser.removeLocationListener(eventListener);
            browser.removeHistoryChangeListener(eventListener);
            browser.removeStatusListener(eventListener);
            browser.removeLoadWorkerStateListener(eventListener);
            browser.removeProgressTotalWorkListener(eventListener);
            browser.removeProgressWorkDoneListener(eventListener);
        }
        removeAll();
        browser = null;
    }


    // inner classes

    // runs on the AWT thread
    private class StatusBarUpdater implements Runnable {
        String text;

        StatusBarUpdater(String newText) {
            text = newText;
        }

        public void run() {
            statusBar.setText(text);
        }
    }

    /**
     * Raw ChangeListener and EventHandler types let one object serve properties of string, number,
     * boolean and object type, and web events; changed sorts them by property class and then by
     * property name.
     */
    private class BrowserEventListener implements ChangeListener, EventHandler {
        public BrowserEventListener() {
        }

        /**
         * oldVal and newVal are captured when the change fires, but the widgets are updated only
         * later, when the queued task runs on the Swing thread.
         */
        public void changed(final ObservableValue ov, final Object oldVal, final Object newVal) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (ov instanceof ReadOnlyStringProperty) {
                        String pname = ((ReadOnlyStringProperty) ov).getName();
                        String newValue = (String) newVal;

                        if (pname.equals("location")) {
                            if (locationField != null)
                                locationField.setText(newValue);
                        } else if (pname.equals("title")) {
                            if (htmlTitle != null)
                                htmlTitle.setText(newValue);
                        }
                    } else if (ov instanceof ReadOnlyIntegerProperty) {
                        // Example: index 2 in a history of 3 entries gives 2 + 1 < 3, which is
                        // false, so forward is disabled, and 2 > 0 enables back.
                        int newValue = ((Number) newVal).intValue();
                        String pname = ((ReadOnlyIntegerProperty) ov).getName();
                        if (pname.equals("currentIndex") && browser != null) {
                            // This reads browser when the queued task runs, not when the change
                            // fired. A task still queued after releaseAll has set browser to null
                            // skips the update.
                            int historyCount = browser.getHistoryCount();
                            if (forward != null)
                                forward.setEnabled(newValue + 1 < historyCount);
                            if (back != null)
                                back.setEnabled(newValue > 0);
                        }
                    } else if (ov instanceof ReadOnlyDoubleProperty) {
                        // Progress values are doubles truncated to int, so a workDone of 42.7 sets
                        // the bar to 42 out of the current totalWork maximum.
                        int newValue = ((Number) newVal).intValue();
                        String pname = ((ReadOnlyDoubleProperty) ov).getName();
                        if (pname.equals("totalWork")) {
                            progressBar.setMaximum(newValue);
                        } else if (pname.equals("workDone")) {
                            progressBar.setValue(newValue);
                        }
                    } else if (ov instanceof BooleanProperty) {
                        boolean newValue = ((Boolean) newVal).booleanValue();
                        boolean oldValue = ((Boolean) oldVal).booleanValue();
                        String pname = ((BooleanProperty) ov).getName();
                    } else if (ov instanceof ReadOnlyObjectProperty) {
                        Object newValue = newVal;
                        if (newValue instanceof Worker.State) {
                            // READY, SCHEDULED and RUNNING count as loading and show the bar;
                            // SUCCEEDED, FAILED and CANCELLED hide it, enable reload and queue the
                            // finished message.
                            if ((newValue == Worker.State.RUNNING) || (newValue == Worker.State.SCHEDULED) || (newValue == Worker.State.READY)) {
                                progressBar.setVisible(true);
                            } else {
                                progressBar.setVisible(false);
                                if (reload != null)
                                    reload.setEnabled(true);
                                // This code already runs on the Swing thread, so invokeLater here
                                // just queues the status text to be set after the current task
                                // ends.
                                SwingUtilities.invokeLater(new StatusBarUpdater(ModuleHTTPWeb.resources.get("autogen.web.jxbrowser.JxBrowserPanel.BrowserEventListener.str.0")));
                            }
                        }
                    }
                }
            });

        }

        /**
         * Acts only on STATUS_CHANGED web events whose source is a WebEngine, and only while its
         * load worker is READY, SCHEDULED or RUNNING. It shows the engine's location rather than
         * the event's data, and it leaves the finished message alone after a load ends.
         */
        @Override
        public void handle(Event event) {
            if (event instanceof WebEvent) {
                WebEvent webEvent = (WebEvent) event;
                if (webEvent.getEventType() == WebEvent.STATUS_CHANGED && (webEvent.getSource() instanceof WebEngine)) {
                    WebEngine we = (WebEngine) (webEvent.getSource());
                    if ((we.getLoadWorker().getState() == Worker.State.RUNNING) || (we.getLoadWorker().getState() == Worker.State.SCHEDULED) || (we.getLoadWorker().getState() == Worker.State.READY)) {
                        SwingUtilities.invokeLater(new StatusBarUpdater(we.getLocation()));
                    }
                }

            }
        }
    }

    /**
     * Stand-alone demo: builds a browser with every part shown, puts it in a 1024 by 600 frame
     * that exits on close, then shows the frame and starts navigation on the Swing thread.
     */
    public static void main(String[] args) {
        final JFxBrowser jfxBrowser = new JFxBrowser(true);
        final JFxBrowserPanel panel = new JFxBrowserPanel(jfxBrowser, true, true, true, true);
        JPanel jpanel = new JPanel(new BorderLayout());
        jpanel.add(panel, BorderLayout.CENTER);
        final JFrame jframe = new JFrame();
        jframe.getContentPane().add(jpanel);
        jframe.setPreferredSize(new Dimension(1024, 600));
        jframe.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        jframe.pack();
        File file = new File("e:\\work\\sample_main\\Projects\\src\\jfxbrowser\\apache.html");
        try {
            final String url = "http://www.creaders.net";
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    jframe.setVisible(true);
                      jfxBrowser.getBrowser().navigate("http://www.creaders.net");
                }
            });
        } catch (Exception e) {
            System.out.println("bad url");
        }

    }

}
