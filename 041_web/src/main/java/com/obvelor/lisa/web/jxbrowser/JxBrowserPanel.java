/*
 * Wraps a JxBrowser Browser taken from a wrapper in a Swing panel: an optional title strip and
 * toolbar at the top, the browser view in the center, and an optional status label with progress
 * bar at the bottom. Toolbar clicks and Enter in the location field reach actionPerformed, which
 * queues the matching Browser call with SwingUtilities.invokeLater. In the other direction, one
 * inner listener receives the browser's title, history, status, progress and navigation callbacks
 * and queues updates to the labels, buttons and location field the same way. The render flags are
 * read only when the layout is built, by the constructor or resetPanelView. releaseAll detaches
 * the listener and drops the browser, after which actionPerformed returns at once.
 */
package com.obvelor.lisa.web.jxbrowser;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.web.BrowserPanel;
import com.obvelor.lisa.web.ModuleHTTPWeb;
import com.teamdev.jxbrowser.Browser;
import com.teamdev.jxbrowser.events.HistoryChangeEvent;
import com.teamdev.jxbrowser.events.HistoryChangeListener;
import com.teamdev.jxbrowser.events.HistoryChangeType;
import com.teamdev.jxbrowser.events.NavigationAdapter;
import com.teamdev.jxbrowser.events.NavigationEvent;
import com.teamdev.jxbrowser.events.NavigationFinishedEvent;
import com.teamdev.jxbrowser.events.ProgressChangedEvent;
import com.teamdev.jxbrowser.events.ProgressListener;
import com.teamdev.jxbrowser.events.StatusChangedEvent;
import com.teamdev.jxbrowser.events.StatusListener;
import com.teamdev.jxbrowser.events.TitleChangedEvent;
import com.teamdev.jxbrowser.events.TitleListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JxBrowserPanel extends BrowserPanel implements ActionListener {
    public static Logger log = LoggerFactory.getLogger(JxBrowserPanel.class);
    
    /**
     * Used as the starting text of both the status label and the location field, so
     * getCurrentLocation returns a single space until the first navigation or user edit.
     */
    private static final String NO_STATUS_MSG= " ";
    
    /**
     * These defaults are always overwritten by the constructor.
     */
    private boolean renderTitleView = true;
    private boolean renderLocationField = true;
    private boolean renderStatusBar = true;
    
    
    private JLabel htmlTitle;
    private JPanel htmlTitlePanel;
    private JLabel statusBar;
    private JProgressBar progressBar;
    private Browser browser;
    /**
     * Kept so releaseAll can remove the same instance the constructor registered under all five
     * listener types.
     */
    private BrowserEventListener eventListener;
    
    @NonNls public static final String aboutBlank = "about:blank";
    /**
     * A title equal to this string is ignored by titleChanged, like a null or empty title.
     */
    public static final String untitledVal = ModuleHTTPWeb.resources.get("autogen.web.jxbrowser.JxBrowserPanel.str.0");
    
    
    /**
     * renderButtonBar is not stored; resetPanelView must be given it again.
     */
    public JxBrowserPanel(JxBrowser wrapper,boolean renderButtonBar,boolean renderTitleView,boolean renderLocationField,boolean renderStatusBar){
        super();
        this.renderTitleView = renderTitleView;
        this.renderLocationField = renderLocationField;
        this.renderStatusBar = renderStatusBar;
        setLayout(new BorderLayout(0, 0));
        browser = wrapper.getBrowser();
        eventListener = new BrowserEventListener();
        // One listener object is registered for title, history, status, progress and navigation
        // events; releaseAll removes it from each of the five lists.
        browser.addTitleListener(eventListener);
        browser.addHistoryChangeListener(eventListener);
        browser.addStatusListener(eventListener);
        browser.addProgressListener(eventListener);
        browser.addNavigationListener(eventListener);

        // make the browser title area at very top
        htmlTitle = new JLabel("   ");
        htmlTitle.setOpaque(false);
        htmlTitlePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
        htmlTitlePanel.setBorder(BorderFactory.createEtchedBorder());
        htmlTitlePanel.add(htmlTitle);
        
        // install in our console
        if (renderButtonBar) {
            // With a button bar the title strip sits above it inside one top panel; without one
            // the title strip alone takes the NORTH slot.
            JPanel top = new JPanel(new BorderLayout(0, 0));
            if (renderTitleView) {
                top.add(htmlTitlePanel, BorderLayout.NORTH);
            }
            top.add(makeButtonBar(), BorderLayout.SOUTH);
            add(top, BorderLayout.NORTH);
        } else if (renderTitleView) {
            add(htmlTitlePanel, BorderLayout.NORTH);
        }
        Component browserComponent = browser.getComponent();
        JPanel fixedPSizePanel = new JPanel(new BorderLayout());
        fixedPSizePanel.add(browserComponent, BorderLayout.CENTER);
        // The 9x9 preferred and minimum sizes keep the browser component's own preferred size from
        // inflating this panel's preferred size; the CENTER slot still stretches the wrapper over
        // all remaining space.
        fixedPSizePanel.setPreferredSize(new Dimension(9, 9));
        fixedPSizePanel.setMinimumSize(new Dimension(9, 9));
        add(fixedPSizePanel, BorderLayout.CENTER);
        statusBar = new JLabel(NO_STATUS_MSG);
        progressBar = new JProgressBar();
        // The status panel is built even when renderStatusBar is false, so a later resetPanelView
        // can add it through statusBar.getParent(). It has an 8-pixel left inset, the label on the
        // left, the progress bar on the right and a preferred height of 18.
        JPanel statusP = new JPanel(new BorderLayout(0, 0));
        statusP.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));
        statusP.add(statusBar, BorderLayout.WEST);
        statusP.add(progressBar, BorderLayout.EAST);
        statusP.setPreferredSize(new Dimension(20, 18));	
        if(renderStatusBar){
            add(statusP, BorderLayout.SOUTH);
        }
    }
    
    public boolean isRenderTitleView() {
        return renderTitleView;
    }

    /**
     * Only stores the flag; the visible layout changes on the next resetPanelView call.
     */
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
     * Rebuilds the whole layout after removeAll. makeButtonBar runs again, so the button and
     * location fields point at new components: back, forward and reload start disabled again, the
     * location field shows a single space, and anything added through addToButtonbar to the old
     * bar is gone.
     */
    public void resetPanelView(boolean renderButtonBar){
        removeAll();
        if (renderButtonBar) {
            JPanel top = new JPanel(new BorderLayout(0, 0));
            if (renderTitleView) {
                top.add(htmlTitlePanel, BorderLayout.NORTH);
            }
            top.add(makeButtonBar(), BorderLayout.SOUTH);
            add(top, BorderLayout.NORTH);
        } else if (renderTitleView) {
            add(htmlTitlePanel, BorderLayout.NORTH);
        }
        // The browser component is added directly here, without the fixed-size wrapper the
        // constructor uses. The SOUTH slot gets the panel that holds the status label and the
        // progress bar.
        add(browser.getComponent(), BorderLayout.CENTER);
        if(renderStatusBar){
            add(statusBar.getParent(), BorderLayout.SOUTH);
        }
    }
    
    @Override
    public void ensureBrowserViewIsHere(){
        
    }
    
    // our local event handler
    public void actionPerformed(ActionEvent e) {
        // After releaseAll the browser is null and clicks are ignored; each queued task checks
        // again because releaseAll may run between queuing and execution.
        if (browser == null) {return;}
        Object source = e.getSource();
        if (source == back) {
            SwingUtilities.invokeLater(new Runnable(){
                    public void run() {
                        if (browser != null) {browser.goBack();}
                    }
                });
        } else if (source == forward) {
            SwingUtilities.invokeLater(new Runnable(){
                    public void run() {
                        if (browser != null) {browser.goForward();}
                    }
                });
        } else if (source == stop) {
            SwingUtilities.invokeLater(new Runnable(){
                    public void run() {
                        if (browser != null) {browser.stop();}
                    }
                });
        } else if (source == reload) {
            SwingUtilities.invokeLater(new Runnable(){
                    public void run() {
                        if (browser != null) {browser.refresh();}
                    }
                });
        } else if (source == locationField) {
            String location = locationField.getText().trim();
            if(!location.startsWith("http")){
                location = "http://" + location+"";
            }
            // The anonymous Runnable needs a final copy of the adjusted location.
            final String  loc = location;
            SwingUtilities.invokeLater(new Runnable(){
                    public void run() {
                        if (browser != null) {browser.navigate(loc);}
                    }
                });
        }
    }
    
    
    /**
     * These are assigned only by makeButtonBar, so they stay null when no button bar was built;
     * the event listener checks them for null for that reason.
     */
    private JPanel buttons;
    private JButton forward;
    private JButton back;
    private JButton reload;
    private JButton stop;
    private JPanel urlURI;
    private JTextField locationField;
    
    /**
     * Builds the toolbar: four icon buttons that report to this panel's actionPerformed, a spacer
     * label, and a location box made of an earth icon and the text field. renderLocationField
     * decides only whether the location box is added.
     */
    private Component makeButtonBar() {
        buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        back = ButtonManager.makeIconButton(ModuleLegacy.resources.get("browser.back.tt"), ModuleLegacy.resources.getIcon("icon.reverse"), this);
        buttons.add(back);
        // Back, forward and reload start disabled. Back and forward are turned on by
        // historyChanged; reload is turned on when navigation finishes.
        back.setEnabled(false);
        forward = ButtonManager.makeIconButton(ModuleLegacy.resources.get("browser.forward.tt"),ModuleLegacy.resources.getIcon("icon.forward"), this);
        buttons.add(forward);
        forward.setEnabled(false);
        stop = ButtonManager.makeIconButton(ModuleLegacy.resources.get("browser.stop.tt"), ModuleLegacy.resources.getIcon("icon.red-stop"), this);
        buttons.add(stop);
        reload = ButtonManager.makeIconButton(ModuleLegacy.resources.get("browser.reload.tt"), ModuleLegacy.resources.getIcon("icon.refresh"),this);
        buttons.add(reload);
        reload.setEnabled(false);
        
        // Enter in this field fires actionPerformed, which navigates to its trimmed text.
        locationField = new JTextField(NO_STATUS_MSG, 10);
        locationField.setBorder(null);
        locationField.addActionListener(this);
        // No listener is passed for the earth icon, so actionPerformed is never called for it.
        JButton earth = ButtonManager.makeIconButton(ModuleLegacy.resources.getIcon("icon.earth"));
        earth.setOpaque(true);
        earth.setBackground(ClientUtils.WHITE);
        earth.setBorder(BorderFactory.createEtchedBorder());
        earth.setBorderPainted(false);
        
        // The location box is built even when it is not added, so urlURI is never null once a
        // button bar exists.
        urlURI = new JPanel();
        urlURI.setLayout(new BorderLayout());
        Box urlBox = Box.createHorizontalBox();
        urlBox.add(earth);
        urlBox.add(locationField);
        urlURI.add(urlBox, BorderLayout.CENTER);
        urlURI.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        
        buttons.add(new JLabel("    "));
        JPanel top = new JPanel(new BorderLayout(0, 0));
        top.setBorder(BorderFactory.createEtchedBorder());
        top.add(buttons, BorderLayout.WEST);
        if(renderLocationField){
            top.add(urlURI, BorderLayout.CENTER);
        }
        return top;
    }
    
    /**
     * Requires that a button bar was built; buttons is null otherwise.
     */
    public void addToButtonbar(Component cc) {
        buttons.add(cc);
    }
    
    /**
     * Returns the field text, which navigationStarted and navigationFinished overwrite with each
     * non-blank URL, or whatever the user has typed since.
     */
    public String getCurrentLocation() {
        return locationField.getText();
    }
    
    public void setLocationBarVisible(boolean on) {
        urlURI.setVisible(on);
    }
    
    /**
     * Listeners are removed before the browser reference is cleared; the null checks let a second
     * call, or a call after a failed setup, pass safely.
     */
    public void releaseAll() {
        if (htmlTitlePanel != null) {
            htmlTitlePanel.removeAll();
        }
        if (browser != null) {
            browser.removeTitleListener(eventListener);
            browser.removeHistoryChangeListener(eventListener);
            browser.removeStatusListener(eventListener);
            browser.removeProgressListener(eventListener);
            browser.removeNavigationListener(eventListener);
        }
        removeAll();
        browser = null;
    }
    
    /**
     * Carries status text to the event dispatch thread, where statusBar is updated.
     */
    private class StatusBarUpdater implements Runnable
    {
        String text;
        StatusBarUpdater(String newText)
        {
            text = newText;
        }
        public void run(){
            statusBar.setText(text);
        }
    }
    
    /**
     * Extends NavigationAdapter so only the started and finished callbacks need overriding. Each
     * callback defers its Swing work with invokeLater instead of touching components on the
     * calling thread.
     */
    private class BrowserEventListener extends NavigationAdapter implements TitleListener, HistoryChangeListener, StatusListener, ProgressListener
    {  
        public BrowserEventListener(){
            
        }
        @Override
        public void navigationStarted(final NavigationEvent event) {
            // about:blank is never written to the location field, so the field keeps the previous
            // URL or the user's text.
            if (!event.getUrl().equals(aboutBlank)) {
                SwingUtilities.invokeLater(new Runnable(){
                        public void run() {
                            if (locationField != null) {
                                locationField.setText(event.getUrl());
                            }
                        }
                    });
            }
            // The progress bar is shown when navigation starts and hidden when it finishes.
            if (progressBar != null) {
                SwingUtilities.invokeLater(new Runnable(){
                        public void run() {
                            progressBar.setVisible(true);
                        }
                    });
            }
            
        } 
        
        @Override
        public void navigationFinished(final NavigationFinishedEvent event){
            if (!event.getUrl().equals(aboutBlank)) {
                SwingUtilities.invokeLater(new Runnable(){
                        public void run() {
                            if (locationField != null) {
                                locationField.setText(event.getUrl());
                            }
                        }
                    });
            }
            // The finished message replaces whatever text the last statusChanged call set.
            SwingUtilities.invokeLater(new StatusBarUpdater(ModuleHTTPWeb.resources.get("autogen.web.jxbrowser.JxBrowserPanel.BrowserEventListener.str.0")));
            // Reload is enabled only inside this branch, together with hiding the progress bar.
            if (progressBar != null) {
                SwingUtilities.invokeLater(new Runnable(){
                        public void run() {
                            progressBar.setVisible(false);
                            if (reload != null) {
                                reload.setEnabled(true);
                            }
                        }
                    });
            }
        }
        
        public void statusChanged(final StatusChangedEvent event) {
            SwingUtilities.invokeLater(new StatusBarUpdater(event.getStatusText()));
        }
        
        public void progressChanged(final ProgressChangedEvent event) {
            SwingUtilities.invokeLater(new Runnable(){
                                           public void run() {
                                               if (progressBar != null) {
                                                   // The maximum is set before the value, both cast to
                                                   // int from the event's progress values.
                                                   progressBar.setMaximum((int) event.getMaxProgress());
                                                   progressBar.setValue((int) event.getCurrentProgress());
                                               }
                                           }
                                       });
        }
        
        public void titleChanged(final TitleChangedEvent event) {
            SwingUtilities.invokeLater(new Runnable(){
                                           public void run() {
                                               // A null, empty or untitled title leaves the
                                               // previous title on screen.
                                               if (event.getTitle() == null || event.getTitle().equals("") || event.getTitle().equals(untitledVal)) {
                                               } else {
                                                   htmlTitle.setText(event.getTitle());
                                               }
                                           }
                                       });
        }
        
        public void historyChanged(final HistoryChangeEvent event) {
            SwingUtilities.invokeLater(new Runnable() {
                                           public void run() {
                                               if (forward != null) {
                                                   // A Forward event enables forward and disables back,
                                                   // a Backward event does the opposite, and any other
                                                   // type disables both.
                                                   forward.setEnabled(event.getType() == HistoryChangeType.Forward);
                                               }
                                               if (back != null) {
                                                   back.setEnabled(event.getType() == HistoryChangeType.Backward);
                                               }
                                           }
                                       });
        }
        
    }
    
}
