/*
 * Builds a quick-start screen with three parts: a header showing the brand and version, a centre
 * area with the activity list on the left and a CardLayout of per-activity display components
 * beside it, and a status bar class. Choosing an activity in the list fires stateChanged, which
 * shows that activity's card and activates its options panel. A reset rebuilds the list and every
 * card. A reset runs right away, on the event thread, when LisaSecurityManager reports a "user"
 * property change. It can also be flagged through resetNeeded and then runs once a ControlPanel
 * selects this panel.
 */
package com.obvelor.lisa.gui.quickstart;

import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ControlPanel;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The super-panel. Holds the activity selector and the help for each activity.
 * 
 *
 */
public final class QuickStartPanel extends JPanel implements ChangeListener, PropertyChangeListener {

    /**
     * Card key for the empty card shown when no activity is selected.
     */
    private static final String NONE = ModuleCore.resources.get("autogen.dynexec.dtodatasets.ClassSheetGenerator.str.19");;
    /**
     * The year argument is the larger of 2007 and the current year, so a clock reading 2005 still
     * prints 2007.
     */
    private static final String COPYRIGHT = ModuleCore.resources.get("autogen.gui.quickstart.QuickStartPanel.str.5", new Object[]{Integer.valueOf( StrictMath.max(2007, Calendar.getInstance().get(Calendar.YEAR)) )});
    
    private static final Image     BACKGROUND_IMAGE = ModuleCore.resources.getIcon("autogen.gui.quickstart.QuickStartPanel.str.1").getImage();
    private static final ImageIcon HEADER_ICON      = ModuleCore.resources.getIcon("autogen.gui.quickstart.QuickStartPanel.str.2");
    @NonNls private static final Font HEADER_FONT         = new Font("SansSerif", Font.BOLD, 24);
    @NonNls private static final Font HEADER_FONT_2       = new Font("SansSerif", Font.BOLD, 20);
    private static final Image     PATTERN_IMAGE         = ModuleCore.resources.getIcon("autogen.gui.quickstart.QuickStartPanel.str.3").getImage();
    private static final ImageIcon WATERMARK         = ModuleCore.resources.getIcon("autogen.gui.quickstart.QuickStartPanel.str.4");
    /**
     * Colour used for the text of the status bar's license label.
     */
    private static final Color     LISA_COLOR            = new Color(94, 117, 145).darker();
    
    @NonNls private static final String PANEL_BACKGROUND   = "Panel.background"; //$NON-NLS-1$
    private static final Color     BACKGROUND            = UIManager.getColor(PANEL_BACKGROUND);
    private static final Color     BACKGROUND_LINE       = BACKGROUND.darker();
    private static final Color     BACKGROUND_HIGHLIGHT  = BACKGROUND.brighter();

    private ActivityList activityList;
    private JPanel       options;
    private CardLayout   optionsManager;
    
    /**
     * Set by resetNeeded, cleared by reset, and checked in stateChanged when a ControlPanel
     * changes its selected component.
     */
    private boolean needReset;

    /**
     * Creates a new quick-start panel.
     */
    public QuickStartPanel() {
        super(new BorderLayout());
        
        // register this object as a listener so we can reset the panel should the active user change:
        LisaSecurityManager.addPropertyChangeListener(this);

        activityList  = new ActivityList();
        optionsManager = new CardLayout();
        options       = new JPanel(optionsManager);
        needReset     = false;
        
        options.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        options.setOpaque(false);
        // Builds the cards before the panels are assembled. Its closing call to
        // selectedActivityChanged makes a card visible from the start.
        buildOptionsPanel();

        Center content = new Center();
        content.add(activityList, "West");
        content.add(options, "Center");

        add(new Header(), "North");
        add(content, "Center");
        
        // The change listener is added after the cards are built, so the first card shown comes
        // from buildOptionsPanel and not from an event.
        activityList.addChangeListener(this);
        activityList.requestFocusInWindow();
    }

    private void buildOptionsPanel() {
        options.removeAll();
        // removeAll dropped every earlier card, so the empty NONE card is added again on each
        // rebuild.
        options.add(NONE, new JPanel(null));
        // Only children from index 2 onward become cards, and the cast requires each of them to be
        // an Activity. The first two children of activityList are skipped.
        for (int loop=2; loop<activityList.getComponentCount(); loop++) {
            Activity activity = (Activity)activityList.getComponent(loop);
            // Each activity's name is its card key, and selectedActivityChanged shows the card by
            // that same name.
            options.add(activity.getName(), activity.getDisplayComponent());
        }
        
        // Shows a card again after the rebuild, because the card that was visible was removed with
        // the rest.
        selectedActivityChanged();
    }

    /** {@inheritDoc} */
    @Override
    public void stateChanged(ChangeEvent event) {
        Object source = event.getSource();
        if (source == activityList) {
            selectedActivityChanged();
        } else if (source instanceof ControlPanel) {
            // A flagged reset is done only when this panel is the one the ControlPanel has
            // selected, so a hidden panel is not rebuilt.
            if (((ControlPanel)source).getSelectedComponent() == this && needReset) reset();
        }
    }

    private void selectedActivityChanged() {
        Activity      activity = activityList.getSelectedActivity();
        // With no selected activity, the NONE card is shown and no options panel is activated.
        OptionsPanel panel    = (activity == null) ? null : activity.getOptionsPanel();
        String        key      = (activity == null) ? NONE : activity.getName();
        
        optionsManager.show(options, key);
        if (panel != null) panel.activate();
    }
    
    /**
     * Flags a reset to be done later, the next time a ControlPanel selects this panel.
     */
    public void resetNeeded() {
        needReset = true;
    }
    
    /** Re-reads all preferences */
    public void reset() {
        // The list is rebuilt first so that buildOptionsPanel reads the new children when it
        // creates the cards.
        activityList.buildActivityList();

        buildOptionsPanel();
        
        needReset = false;
    }

    /** {@inheritDoc} */
    @Override
    protected void paintComponent(Graphics g) {
        
        super.paintComponent(g);
        // The background image is stretched over the whole panel, on top of the default fill.
        g.drawImage(BACKGROUND_IMAGE, 0, 0, getWidth(), getHeight(), this);
    }

    /**
     * Header draws the brand and version in two fonts, with the icon at the east edge.
     */
    private static final class Header extends JPanel {
        
        Header() {
            super(new BorderLayout());
            add(new JLabel(HEADER_ICON), "East");
            
            setFont(HEADER_FONT);
            setForeground(Color.white);
        }

        /** {@inheritDoc} */
        @Override
        protected void paintComponent(Graphics g) {
            FontMetrics fmBig = getFontMetrics(HEADER_FONT);
            FontMetrics fmSmall = getFontMetrics(Activity.TEXT_FONT);
            Graphics2D g2 = (Graphics2D)g;

            // The version is split just after its first dot. For "X 7.5.2", p1 becomes 4 and p2
            // becomes 5, so big is "X 7." and small is "5", and the rest is not drawn. With no
            // dot, big is the whole string and small is empty.
            String version = Environment.getBrand()+" "+Environment.getVersionNumber();
            int p1 = version.indexOf('.');
            String big = null;
            String small = null;
            if (p1 < 0) {
                big = version;
                small = "";
            } else {
                p1++;
                int p2 = version.indexOf('.', p1);
                if (p2 < 0) p2 = version.length();
                big = version.substring(0, p1);
                small = version.substring(p1, p2);
            }

            super.paintComponent(g2);
            // The first pixel column of the icon is stretched across the full header width as a
            // backdrop. The source height is the panel's own height.
            g2.drawImage(HEADER_ICON.getImage(), 0, 0, getWidth(), getHeight(), 0, 0, 1, getHeight(), this);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            int x = 24;
            // Vertically centres the two text lines taken together. y is the top of that text
            // block.
            int y = (getHeight()-fmBig.getHeight()-fmSmall.getHeight())/2;
            int w = fmBig.stringWidth(big);
            int bl = y+fmBig.getMaxAscent();
            g2.drawString(big, x, bl);
            g2.setFont(HEADER_FONT_2);
            // The minor part follows the big text on the same baseline. Its x offset w was
            // measured with HEADER_FONT metrics.
            g2.drawString(small, x+w, bl);
            g2.setFont(Activity.TEXT_FONT);
            // The second line's baseline is one big-line height below the top, plus the small
            // font's maximum ascent.
            y += fmBig.getHeight()+fmSmall.getMaxAscent();
            g2.drawString(ModuleLegacy.resources.get("qsp.tab.title"), 24, y);
        }

    }

    /**
     * Center reads the enclosing activityList, so it must stay a non-static inner class.
     */
    private final class Center extends JPanel {

        Center() {
            super(new BorderLayout());
            setBackground(Color.white);
        }

        /** {@inheritDoc} */
        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D    g2      = (Graphics2D)g;
            
            super.paintComponent(g);

            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            renderActivitiesBackground(g2);
            
            float w = WATERMARK.getIconWidth();
            float h = WATERMARK.getIconHeight();

            float dw = getWidth()-w;
            float dh = getHeight()-h;
            // Fits the watermark by comparing the free width with the free height. For a 200x100
            // image in a 400x500 panel, dw=200 and dh=400, so scale=2. That gives 400x200, drawn
            // at x=0, y=150.
            float scale = (dw < dh) ? (getWidth()/w) : (getHeight()/h);

            int sw = (int)(w*scale);
            int sh = (int)(h*scale);

            int x = (getWidth()-sw)/2;
            int y = (getHeight()-sh)/2;
            
            g2.drawImage(WATERMARK.getImage(), x, y, sw, sh, this);
        }

        /**
         * Tiles the pattern over the list's column but leaves out the strip behind the selected
         * activity, so that strip keeps the white background.
         */
        private void renderActivitiesBackground(Graphics2D g2) {
            Activity selectedActivity = activityList.getSelectedActivity();
            int       x               = activityList.getX();
            int       top             = activityList.getY();
            int       bottom          = top+activityList.getHeight();
            int       w               = activityList.getWidth();
            
            if (selectedActivity == null) {
                fillBlock(g2, x, top, bottom, w);
            } else {
                // The activity's y position is relative to activityList, so top is added to bring
                // it into Center's coordinates.
                int y1 = top+selectedActivity.getY();
                int y2 = y1+selectedActivity.getHeight();

                fillBlock(g2, x, top, y1, w);
                fillBlock(g2, x, y2, bottom, w);
            }
        }

        private void fillBlock(Graphics2D g2, int x, int y1, int y2, int w) {
            int h = PATTERN_IMAGE.getHeight(this);
            // Each tile is stretched to width w at the image's own height. The last tile may run
            // past y2.
            for (int y=y1; y<y2; y+=h) g2.drawImage(PATTERN_IMAGE, x, y, w, h, this);
        }

    }

    /**
     * A status bar information component.
     * 
     *
     */
    public static final class Bar extends JPanel {

        /**
         * Label showing the build number, taken from Environment.
         */
        private JLabel build;

        /**
         * Creates a new bar.
         */
        public Bar() {
            super(new BorderLayout());
            JLabel license = new JLabel(ModuleLegacy.resources.get("qsp.license.info"));
            // "JComponent.sizeVariant" set to "small" asks a look-and-feel that supports it for
            // the smaller control size.
            license.putClientProperty("JComponent.sizeVariant", "small");
            // The license label is hidden but keeps its hand cursor and click handler.
            license.setVisible(false);
            build = new JLabel(ModuleLegacy.resources.get("qsp.build", Environment.getBuildNumber()));
            build.putClientProperty("JComponent.sizeVariant", "small");
            JLabel copy = new JLabel(COPYRIGHT, JLabel.CENTER);
            copy.putClientProperty("JComponent.sizeVariant", "small");
            
            license.setForeground(LISA_COLOR);
            license.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            
            add(license, "West");
            add(copy, "Center");
            add(build, "East");
            
            setBorder(BorderFactory.createEmptyBorder(2, 6, 4, 6));

            license.addMouseListener(new MouseAdapter() {
                
                /** {@inheritDoc} */
                @Override
                public void mouseClicked(MouseEvent event) {
                    // Only a single left click opens the license settings. Double clicks and other
                    // buttons are ignored.
                    if (SwingUtilities.isLeftMouseButton(event) && event.getClickCount() == 1) LicenseHelper.getLicenseSettings(true);
                }
                
            });
        }

    }

    /** {@inheritDoc}
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        
        // no null event payloads or events which are from other source other than LisaSecurityManager
        if (propertyChangeEvent == null || (LisaSecurityManager.class != propertyChangeEvent.getSource()) ) return;
        
        // a user property has changed:
        if ( "user".equals(propertyChangeEvent.getPropertyName()) ) { //$NON-NLS-1$
            
            // as this method can be called by any thread asynch to the EDT, lets make sure the reset method is always run in the EDT:
            SwingUtilities.invokeLater(new Runnable() {
                
                public void run() {
                    // Unlike the deferred path in stateChanged, this reset runs whether or not the
                    // panel is currently showing.
                    reset();
                }
            });
            
        }
    }
}
