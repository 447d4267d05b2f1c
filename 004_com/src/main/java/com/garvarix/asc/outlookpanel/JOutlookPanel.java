package com.garvarix.asc.outlookpanel;

import com.garvarix.asc.outlookpanel.renderers.DefaultOutlookButtonRenderer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import unnamed.StringLookup;

/**
 * JOutlookPanel class.
 */
public class JOutlookPanel extends JPanel implements Cloneable {

    //********* Constants *****************************************************/
    /**
     * Animation paint mode. The <code>JOutlookPanel</code> animates the
     * selection change.
     * @see java.lang.Object
     */
    public static final int MODE_ANIMATE = 2;

    /**
     * Default tab panel paint mode. New selection is shown immediately.
     * @see java.lang.Object
     */
    public static final int MODE_DEFAULT = 1;

    /**
     * Default initial padding (5)
     */
    static int defaultInset = 5;

    /**
     * Outlook panel default gap (5)
     */
    static int defaultGap = 5;

    /**
     * Default initial padding (5) for tab labels
     */
    static int initialPadding = 5;

    /**
     * Default minimum tab width (36)
     */
    static int minimumTabWidth = 36;

    /**
     * Default tab width (36)
     */
    static int defaultTabWidth = 36;

    /**
     * Default scroll button width (16)
     */
    static int scrollButtonWidth = 16;

    /**
     * Default scroll button height (16)
     */
    static int scrollButtonHeight = 16;

    /**
     * Default button icon size (5)
     */
    static int defaultIconSize = 5;

    /**
     * Default animator frame count (20)
     */
    static int defaultFrameCount = 20;

    //********** Private members ****************************************/
    private OutlookButtonRenderer buttonRenderer;
    private Font outlookTabHeaderFont;
    private int tabWidth;
    private Font outlookTabButtonFont;
    private int tabHeight;
    private int tabSpacing;
    private Vector tabs;
    private int selectedTabIndex;
    private int freeSpace;
    private int animationState;
    private int delay;
    private int defaultPaintMode;
    private int step;
    private OutlookScrollButtonRenderer scrollButtonUpRenderer;
    private OutlookScrollButtonRenderer scrollButtonDownRenderer;
    private MouseListener tabMouseListener;
    private Object hoveredObject;
    private Image snapshot;
    private Hashtable imageCache = new Hashtable();
    private OutlookTabBodyRenderer tabBodyRenderer;
    private OutlookTabHeaderRenderer tabHeaderRenderer;

    /**
     * Sets the height of outlook tab header. All tab headers are the same height.
     * @param height
     */
    public void setTabHeight(int height) {

        tabHeight = height;

        if (isVisible()) {
            doLayout();

            repaint();
        }
    }

    /**
     * Gets a scroll button renderer for exposed tabs
     * @return current scroll button renderer
     */
    public OutlookScrollButtonRenderer getOutlookScrollButtonUpRenderer() {
        return scrollButtonUpRenderer;
    }

    /**
     * Constructs components and initializes component data
     */
    public JOutlookPanel() {
        super();

        initialize();
    }

    /**
     * Sets the selected tab index
     * @param int index new selected tab index
     * @param int mode tab panel paint mode
     * @see java.lang.Object
     */
    public void setSelectedTabIndex(int index, int mode) {

        if (selectedTabIndex != index) {
            int tmpIndex;

            if (selectedTabIndex != -1) {
                findTab(selectedTabIndex).setSelected(false);
            }

            findTab(index).setSelected(true);

            tmpIndex = selectedTabIndex;

            selectedTabIndex = index;

            if ((mode == MODE_DEFAULT) || (delay == 0)) {
                firePropertyChange(StringLookup.get(""), tmpIndex, index);

                doLayout();
            } else {

                if (mode == MODE_ANIMATE) {
                    Image img1;
                    Image img2;

                    img1 = captureCurrentImage();
                    img2 = captureTabImage(index);

                    if ((img1 != null) && (img2 != null)) {
                        animationState = MODE_ANIMATE;

                        OutlookPanelAnimator animator = new OutlookPanelAnimator(img1, img2, tmpIndex, index);

                        Thread runner = new Thread(animator);

                        runner.start();
                    } else {
                        // fallback to default
                        firePropertyChange(StringLookup.get(""), tmpIndex, index);

                        doLayout();
                    }
                }
            }
        }
    }

    /**
     * Sets a new <code>JOutlookTab</code> header font
     * @param <code>Font</code> new tab header font
     * @see com.garvarix.asc.outlookpanel.JOutlookTab
     */
    public void setOutlookTabHeaderFont(Font newoutlookTabHeaderFont) {
        outlookTabHeaderFont = newoutlookTabHeaderFont;
    }

    /**
     * Gets a <code>JOutlookTab</code> index
     * @param tab <code>JOutlookTab</code> of interest
     * @return int index of <code>tab</code>
     * @see com.garvarix.asc.outlookpanel.JOutlookTab
     */
    public int getTabIndex(JOutlookTab tab) {
        return tabs.indexOf(tab);
    }

    /**
     * Adds a <code>JOutlookTab</code> to the tab panel at specified index
     * @param <code>JOutlookTab</code> new tab
     * @see com.garvarix.asc.outlookpanel.JOutlookTab
     */
    public void addTab(int index, JOutlookTab tab) {
        if ((index < 0) || (index > tabs.size())) {
            throw new IllegalArgumentException(StringLookup.get(""));
        }

        if (tab == null) {
            throw new IllegalArgumentException(StringLookup.get(""));
        }

        if (tabs.contains(tab)) {
            return;
        }

        tab.addTabMouseListener(tabMouseListener);

        tabs.insertElementAt(tab, index);

        tab.setOutlookPanel(this);

        addTabComponents(tab);

        if (tabs.size() == 1) {
            setSelectedTabIndex(0);
        }

        validate();
    }

    /**
     * Gets animation delay in milliseconds
     * @return int animation delay
     * @see java.lang.Object
     */
    public int getDelay() {
        return delay;
    }

    /**
     * Gets the tab header <code>Component</code>
     * @param index tab index
     * @return <code>Component</code> associated with tab
     */
    private Component getHeaderComponent(int index) {
        if ((index < 0) || (index > tabs.size())) {
            throw new IllegalArgumentException(StringLookup.get(""));
        }

        return ((JOutlookTab) tabs.elementAt(index)).getHeaderComponent();
    }

    /**
     * Sets the selected tab index using the default paint mode.
     * @see JOutlookTab
     * @see java.lang.Object
     */
    public void setSelectedTabIndex(int index) {
        // use the current default mode
        setSelectedTabIndex(index, defaultPaintMode);
    }

    /**
     * Gets <code>JOutlookTab</code> at specified index
     * @see JOutlookTab
     * @see java.lang.Object
     */
    private JOutlookTab findTab(int index) {
        if ((index < 0) || (index > tabs.size())) {
            throw new IllegalArgumentException(StringLookup.get(""));
        }

        return (JOutlookTab) tabs.elementAt(index);
    }

    /**
     * Sets a new <code>OutlookButtonRenderer</code> object
     * @param <code>OutlookButtonRenderer</code> new <code>OutlookButtonRenderer</code>
     * @see OutlookButtonRenderer
     */
    public void setOutlookButtonRenderer(final OutlookButtonRenderer newbuttonRenderer) {
        buttonRenderer = newbuttonRenderer;

        invalidate();

        repaint();
    }

    /**
     * Common initialization method. Sets default fonts, animation parameters and creates event listeners
     */
    private void initialize() {
        tabSpacing = 1;

        tabHeight = 33;

        delay = 10;

        step = 30;

        selectedTabIndex = -1;

        animationState = MODE_DEFAULT;

        defaultPaintMode = MODE_ANIMATE;

        setLayout(null);

        tabMouseListener = new MouseAdapter() {
            public void mouseEntered(MouseEvent evt) {
                hoveredObject = evt.getSource();
            }

            public void mousePressed(MouseEvent evt) {
                hoveredObject = evt.getSource();
            }

            public void mouseReleased(MouseEvent evt) {
                if ((hoveredObject != null) && hoveredObject.equals(evt.getSource())) {
                    for (int i = 0; i < tabs.size(); i++) {
                        if (((Component) evt.getSource()).equals(getHeaderComponent(i))) {
                            setSelectedTabIndex(i, defaultPaintMode);
                        }
                    }

                    hoveredObject = null;
                }
            }

            public void mouseExited(MouseEvent evt) {
                hoveredObject = null;
            }
        };

        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent evt) {
                if (animationState == MODE_ANIMATE) {
                    animationState = MODE_DEFAULT;
                }
            }
        });

        tabs = new Vector();

        setOutlookButtonRenderer(new DefaultOutlookButtonRenderer());

        outlookTabHeaderFont = new Font(StringLookup.get(""), Font.PLAIN, 12);
        outlookTabButtonFont = new Font(StringLookup.get(""), Font.PLAIN, 12);

        setBorder(BorderFactory.createEmptyBorder());
    }

    /**
     * Sets a new <code>OutlookScrollButtonRenderer</code> object
     * @param <code>OutlookScrollButtonRenderer</code> new <code>OutlookScrollButtonRenderer</code>
     * @see OutlookScrollButtonRenderer
     */
    public void setOutlookScrollButtonDownRenderer(
        final OutlookScrollButtonRenderer newscrollButtonDownRenderer) {
        scrollButtonDownRenderer = newscrollButtonDownRenderer;

        invalidate();

        repaint();
    }

    /**
     * Gets the tab body <code>Component</code>
     * @param index tab index
     * @return <code>Component</code> associated with tab
     */
    private Component getBodyComponent(int index) {
        if ((index < 0) || (index > tabs.size())) {
            throw new IllegalArgumentException(StringLookup.get(""));
        }

        return ((JOutlookTab) tabs.elementAt(index)).getBodyComponent();
    }

    /**
     * Gets the tab at specified index
     * @param index tab index
     * @return <code>JOutlookTab</code> associated with the index
     * @see JOutlookTab
     */
    public JOutlookTab getTab(int index) {
        if ((index < 0) || (index > tabs.size())) {
            throw new IllegalArgumentException(StringLookup.get(""));
        }

        return findTab(index);
    }

    /**
     * Sets a new <code>OutlookScrollButtonRenderer</code> object
     * @param <code>OutlookScrollButtonRenderer</code> new <code>OutlookScrollButtonRenderer</code>
     * @see OutlookScrollButtonRenderer
     */
    public void setOutlookScrollButtonUpRenderer(
        final OutlookScrollButtonRenderer newscrollButtonUpRenderer) {
        scrollButtonUpRenderer = newscrollButtonUpRenderer;

        invalidate();

        repaint();
    }

    /**
     * Gets a <code>JOutlookTab</code> button font
     * @return <code>Font</code> current <code>JOutlookTab</code> button font
     * @see com.garvarix.asc.outlookpanel.JOutlookTab
     */
    public Font getOutlookTabButtonFont() {
        return outlookTabButtonFont;
    }

    /**
     * Gets the current animation state.
     * @return int current animation state
     * @see java.lang.Object
     */
    int getAnimationState() {
        return animationState;
    }

    /**
     * Captures an image of the panel with the tab at the given index selected
     * @return Image object
     * @see java.lang.Object
     */
    private Image captureTabImage(int index) {
        try {
            JOutlookPanel clone = (JOutlookPanel) this.clone();
            clone.setSelectedTabIndex(index, MODE_DEFAULT);
            clone.doLayout();

            // try to get a weak reference to image
            WeakReference tmpRef = (WeakReference) imageCache.get(StringLookup.get("") + getWidth() +
                    StringLookup.get("") + getHeight());

            if (tmpRef != null) {
                // check if the image still exists
                if (tmpRef.get() == null) {
                    imageCache.remove(StringLookup.get("") + getWidth() + StringLookup.get("") + getHeight());
                }
            }

            Image img = null;

            // if null, add a new image
            if ((tmpRef == null) || (tmpRef.get() == null)) {
                img = createImage(getWidth(), getHeight());

                if (img != null) {
                    imageCache.put(StringLookup.get("") + getWidth() + StringLookup.get("") +
                        getHeight(), new WeakReference(img));

                    clone.paint(img.getGraphics());
                }
            } else {
                img = (Image) tmpRef.get();

                clone.paint(img.getGraphics());
            }

            return img;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gets a <code>JOutlookTabBody</code> renderer
     * @return current <code>JOutlookTabBody</code> renderer
     * @see java.lang.Object
     */
    public OutlookTabBodyRenderer getOutlookTabBodyRenderer() {
        return tabBodyRenderer;
    }

    /**
     * Gets currently selected tab index.
     * @see JOutlookTab
     * @see java.lang.Object
     */
    public int getSelectedTabIndex() {
        return selectedTabIndex;
    }

    /**
     * Getter for hovered object
     */
    static Object getHoveredObject(JOutlookPanel x0) {
        return x0.hoveredObject;
    }

    /**
     * Getter for animation step
     */
    static int getStep2(JOutlookPanel x0) {
        return x0.step;
    }

    /**
     * Gets a new <code>OutlookButtonRenderer</code> object
     * @return <code>OutlookButtonRenderer</code> current <code>OutlookButtonRenderer</code>
     * @see OutlookButtonRenderer
     */
    public OutlookButtonRenderer getOutlookButtonRenderer() {
        return buttonRenderer;
    }

    /**
     * Gets the number of tabs
     * @return int number of tabs
     * @see JOutlookTab
     */
    public int getTabCount() {
        return tabs.size();
    }

    /**
     * Getter for animation delay
     */
    static int getDelay2(JOutlookPanel x0) {
        return x0.delay;
    }

    /**
     * Gets the temporary image
     * @return Image object
     * @see java.lang.Object
     */
    private Image getBackBuffer() {
        // try to get a weak reference to image
        WeakReference tmpRef = (WeakReference) imageCache.get(StringLookup.get("") + getWidth() +
                StringLookup.get("") + getHeight());

        if (tmpRef != null) {
            // check if the image still exists
            if (tmpRef.get() == null) {
                imageCache.remove(StringLookup.get("") + getWidth() + StringLookup.get("") + getHeight());
            }
        }

        if ((tmpRef == null) || (tmpRef.get() == null)) {
            Image img = createImage(getWidth(), getHeight());

            if (img != null) {
                imageCache.put(StringLookup.get("") + getWidth() + StringLookup.get("") +
                    getHeight(), new WeakReference(img));
            }

            return img;
        } else {
            return (Image) tmpRef.get();
        }
    }

    /**
     * Specifies the paint mode to be used with tab selection calls
     * @param int mode paint mode
     * @see java.lang.Object
     */
    public void setDefaultPaintMode(int mode) {
        if (mode == MODE_DEFAULT) {
            defaultPaintMode = MODE_DEFAULT;
        } else {
            if (mode == MODE_ANIMATE) {
                defaultPaintMode = MODE_ANIMATE;
            } else {
                throw new IllegalArgumentException(StringLookup.get(""));
            }
        }
    }

    /**
     * Captures current selected tab image
     * @return Image object
     * @see java.lang.Object
     */
    private Image captureCurrentImage() {
        WeakReference tmpRef = (WeakReference) imageCache.get(StringLookup.get("") + getWidth() +
                StringLookup.get("") + getHeight());

        if (tmpRef != null) {
            // check if the image still exists
            if (tmpRef.get() == null) {
                imageCache.remove(StringLookup.get("") + getWidth() + StringLookup.get("") + getHeight());
            }
        }

        Image img = null;

        if ((tmpRef == null) || (tmpRef.get() == null)) {
            img = createImage(getWidth(), getHeight());

            if (img != null) {
                imageCache.put(StringLookup.get("") + getWidth() + StringLookup.get("") +
                    getHeight(), new WeakReference(img));

                paint(img.getGraphics());
            }
        } else {
            img = (Image) tmpRef.get();

            paint(img.getGraphics());
        }

        return img;
    }

    /**
     * Sets the tab width
     * @param width new tab width
     */
    private void setTabWidth(int width) {
        tabWidth = width;
    }

    /**
     * Getter for animation state
     */
    static int getAnimationState(JOutlookPanel x0) {
        return x0.animationState;
    }

    /**
     * Sets a new <code>JOutlookTab</code> button font
     * @param <code>Font</code> new tab button font
     * @see com.garvarix.asc.outlookpanel.JOutlookTab
     */
    public void setOutlookTabButtonFont(Font newoutlookTabButtonFont) {
        outlookTabButtonFont = newoutlookTabButtonFont;
    }

    /**
     * Gets pixels/frame
     * @return int step pixels/frame
     * @see java.lang.Object
     */
    public int getStep() {
        return step;
    }

    /**
     * Override standard doLayout method to adapt tab component sizes and positions to the current size of
     * the <code>JOutlookPanel</code>
     */
    public void doLayout() {
        int tabCount;

        if ((tabCount = tabs.size()) == 0) {
            return;
        }

        Insets insets = getInsets();

        setTabWidth(getWidth() - insets.left - insets.right);

        int freeSpace = (getHeight() - ((tabCount * getTabHeight()) +
            ((tabCount - 1) * getTabSpacing())) - insets.top - insets.bottom);

        this.freeSpace = freeSpace;

        if (tabCount > 0) {
            getHeaderComponent(0).setBounds(insets.left, insets.top, getTabWidth(),
                getTabHeight());

            if (getSelectedTabIndex() == 0) {
                getBodyComponent(0).setBounds(insets.left, insets.top + getTabHeight(),
                    getTabWidth(), freeSpace);
            } else {
                getBodyComponent(0).setBounds(insets.left, insets.top + getTabHeight(),
                    getTabWidth(), 0);
            }

            getBodyComponent(0).doLayout();
            getHeaderComponent(0).doLayout();
        }

        for (int i = 1; i < tabCount; i++) {
            if (i < getSelectedTabIndex()) {
                getHeaderComponent(i).setBounds(insets.left,
                    insets.top + (i * (getTabHeight() + getTabSpacing())), getTabWidth(),
                    getTabHeight());

                getBodyComponent(i).setBounds(insets.left,
                    insets.top + (i * (getTabHeight() + getTabSpacing())) + getTabHeight(),
                    getTabWidth(), 0);
            } else if (i == getSelectedTabIndex()) {
                getHeaderComponent(i).setBounds(insets.left,
                    insets.top + (i * (getTabHeight() + getTabSpacing())), getTabWidth(),
                    getTabHeight());

                getBodyComponent(i).setBounds(insets.left,
                    insets.top + (i * (getTabHeight() + getTabSpacing())) + getTabHeight(),
                    getTabWidth(), freeSpace);
            } else if (i > getSelectedTabIndex()) {
                getHeaderComponent(i).setBounds(insets.left,
                    insets.top + (i * (getTabHeight() + getTabSpacing())) + freeSpace,
                    getTabWidth(), getTabHeight());

                getBodyComponent(i).setBounds(insets.left,
                    insets.top + (i * (getTabHeight() + getTabSpacing())) + getTabHeight(),
                    getTabWidth(), 0);
            }

            getBodyComponent(i).doLayout();
            getHeaderComponent(i).doLayout();
        }

        super.doLayout();
    }

    /**
     * Sets animation delay in milliseconds
     * @param int animation delay in milliseconds
     * @see java.lang.Object
     */
    public void setDelay(int delay) {
        this.delay = delay;
    }

    /**
     * Adds a <code>JOutlookTab</code> to the tab panel
     * @param <code>JOutlookTab</code> new tab
     * @see com.garvarix.asc.outlookpanel.JOutlookTab
     */
    public void addTab(JOutlookTab tab) {
        addTab(tabs.size(), tab);
    }

    /**
     * Sets the minimum size of this outlook panel component. <P>
     *
     * The method overrides a standard <code>setMinimumSize</code> to
     * ensure that an outlook panel always has a proper minimum size for
     * displaying the button and tab images.
     * @param <code>Dimension</code> New minimum size for this outlook panel
     * @see <code>Dimension</code>
     * @see <code>getMinimumSize</code>
     * @see #getMinimumSize
     */
    public void setMinimumSize(Dimension minimumSize) {
        // check if the requested size is larger than the minimum button size
        int minSize = (minimumTabWidth + scrollButtonWidth + scrollButtonHeight);

        if (minSize > minimumSize.width) {
            super.setMinimumSize(new Dimension(minSize, minimumSize.height));
        } else {
            super.setMinimumSize(minimumSize);
        }
    }

    /**
     * Setter for snapshot bitmap object
     * @param <code>Image</code> new snapshot bitmap object
     * @see java.lang.Object
     */
    static Image setSnapshot(JOutlookPanel x0, Image x1) {
        return x0.snapshot = x1;
    }

    /**
     * Gets a header component at specified index
     * @param <code>int</code> index tab index
     * @return <code>Component</code>
     * @see java.lang.Object
     * @see com.garvarix.asc.outlookpanel.JOutlookTab
     */
    static Component getHeaderComponent(JOutlookPanel x0, int x1) {
        return x0.getHeaderComponent(x1);
    }

    /**
     * Gets the temporary image of the given panel
     * @return Image object
     */
    static Image getBackBuffer(JOutlookPanel x0) {
        return x0.getBackBuffer();
    }

    /**
     * Sets pixels/frame
     * @param int step pixels/frame
     * @see java.lang.Object
     */
    public void setStep(int step) {
        this.step = step;
    }

    /**
     * Removes a <code>JOutlookTab</code> from the tab panel at specified index
     * @param index tab index
     * @return removed <code>JOutlookTab</code> object
     * @see com.garvarix.asc.outlookpanel.JOutlookTab
     */
    public JOutlookTab removeTab(int index) {
        if ((index < 0) || (index > tabs.size())) {
            throw new IllegalArgumentException(StringLookup.get(""));
        }

        JOutlookTab removed = (JOutlookTab) tabs.remove(index);

        removed.removeTabMouseListener(tabMouseListener);

        removeTabComponents(removed);

        removed.setOutlookPanel(null);

        validate();

        return removed;
    }

    /**
     * Gets a <code>JOutlookTabHeader</code> renderer
     * @return current <code>JOutlookTabHeader</code> renderer
     * @see java.lang.Object
     */
    public OutlookTabHeaderRenderer getOutlookTabHeaderRenderer() {
        return tabHeaderRenderer;
    }

    /**
     * Setter for animation state object
     * @param <code>int</code> new animation state
     * @see java.lang.Object
     */
    static int setAnimationState(JOutlookPanel x0, int x1) {
        return x0.animationState = x1;
    }

    /**
     * Gets a scroll button renderer for hidden tabs
     * @return current scroll button renderer
     */
    public OutlookScrollButtonRenderer getOutlookScrollButtonDownRenderer() {
        return scrollButtonDownRenderer;
    }

    /**
     * Gets the current default paint mode
     * @return int paint mode
     * @see java.lang.Object
     */
    static int getDefaultPaintMode2(JOutlookPanel x0) {
        return x0.defaultPaintMode;
    }

    /**
     * Gets a <code>JOutlookTab</code> header font
     * @return <code>Font</code> current <code>JOutlookTab</code> header font
     * @see com.garvarix.asc.outlookpanel.JOutlookTab
     */
    public Font getOutlookTabHeaderFont() {
        return outlookTabHeaderFont;
    }

    /**
     * Sets the spacing between the tab headers
     * @param spacing
     */
    public void setTabSpacing(int spacing) {
        tabSpacing = spacing;

        if (isVisible()) {
            doLayout();

            repaint();
        }
    }

    /**
     * Overrides a default <code>updateUI</code> to properly update all tabs
     * associated with this outlook panel.
     */
    public void updateUI() {
        super.updateUI();

        if (tabs != null) {
            for (int i = 0; i < tabs.size(); i++) {
                ((JOutlookTab) tabs.elementAt(i)).updateTabUI();
            }
        }

    }

    /**
     * Gets the tab header height
     * @return int tab header height
     */
    public int getTabHeight() {
        return tabHeight;
    }

    /**
     * Measures text in the specified font
     * @param str the string to measure
     * @param fnt the font to use when measuring
     * @return Dimension text dimension
     * @see java.lang.Object
     */
    Dimension measureText(String str, Font fnt) {
        try {
            FontMetrics fm = getFontMetrics(fnt);

            return new Dimension(fm.stringWidth(str), fm.getHeight());
        } catch (Exception e) {
            return new Dimension(0, 0);
        }
    }

    /**
     * Sets a new <code>JOutlookTabHeader</code> renderer
     * @param tabHeaderRenderer
     */
    public void setOutlookTabHeaderRenderer(OutlookTabHeaderRenderer tabHeaderRenderer) {

        this.tabHeaderRenderer = tabHeaderRenderer;

        invalidate();

        repaint();
    }

    /**
     * Gets the height of the tab button font
     * @return int height
     * @see java.lang.Object
     */
    int getButtonFontHeight() {
        try {
            FontMetrics fm = getFontMetrics(outlookTabButtonFont);

            return fm.getHeight();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Getter for snapshot bitmap object
     * @return <code>Image</code> snapshot bitmap object
     * @see java.lang.Object
     */
    static Image getSnapshot(JOutlookPanel x0) {
        return x0.snapshot;
    }

    /**
     * Gets a list of tabs for this outlook panel
     * @return <code>Vector</code> a list of tabs for this outlook panel
     * @see java.lang.Object
     * @see com.garvarix.asc.outlookpanel.JOutlookTab
     */
    static Vector getTabs(JOutlookPanel x0) {
        return x0.tabs;
    }

    /**
     * Default paint method. If the <code>animationState</code> is
     * <code>MODE_DEFAULT</code> then the method invokes a super.paint to render
     * the component. Otherwise it skips rendering replacing the component image
     * with the <code>snapshot</code> image
     * @param <code>Graphics</code>
     * @see <code>Graphics</code>
     */
    public void paint(Graphics g) {
        if ((animationState == MODE_DEFAULT) || (snapshot == null)) {
            super.paint(g);
        } else if (animationState == MODE_ANIMATE) {
            g.drawImage(snapshot, 0, 0, this);
        }
    }

    /**
     * Gets current tab panel width
     * @return int tab panel width
     */
    public int getTabWidth() {
        return tabWidth;
    }

    /**
     * Computes the free space using current panel size
     */
    int computeFreeSpace() {
        int tabCount = getTabCount();

        Insets insets = getInsets();

        return getHeight() - ((tabCount * getTabHeight()) + ((tabCount - 1) * getTabSpacing())) -
        insets.top - insets.bottom;
    }

    /**
     * Getter for free space
     * @return <code>int</code> free space
     * @see java.lang.Object
     */
    static int getFreeSpace(JOutlookPanel x0) {
        return x0.freeSpace;
    }

    /**
     * Gets default paint mode
     * @return int paint mode
     * @see java.lang.Object
     */
    public int getDefaultPaintMode() {
        return defaultPaintMode;
    }

    /**
     * Adds an instance of tab components (button and body) to this outlook panel
     * @param <code>JOutlookTab</code>
     * @see JOutlookTab
     */
    private void addTabComponents(JOutlookTab tab) {
        super.add(tab.getHeaderComponent());
        super.add(tab.getBodyComponent());
    }

    /**
     * Removes an instance of tab components (button and body) from this outlook panel
     * @param <code>JOutlookTab</code>
     * @see JOutlookTab
     */
    private void removeTabComponents(JOutlookTab tab) {
        super.remove(tab.getHeaderComponent());
        super.remove(tab.getBodyComponent());
    }

    /**
     * Setter for hovered object
     * @param <code>Object</code> new hovered object. This object is captured between
     * <code>mousePressed</code> and <code>mouseReleased</code> events. If between these
     * two events a mouse pointer exits the source component, hovered object is set to null
     * @see java.lang.Object
     */
    static Object setHoveredObject(JOutlookPanel x0, Object x1) {
        return x0.hoveredObject = x1;
    }

    /**
     * Sets a new <code>JOutlookTabBody</code> renderer
     * @param tabBodyRenderer
     */
    public void setOutlookTabBodyRenderer(OutlookTabBodyRenderer tabBodyRenderer) {

        this.tabBodyRenderer = tabBodyRenderer;

        invalidate();

        repaint();
    }

    /**
     * Gets the spacing between the tab headers
     * @return int spacing in pixels
     */
    public int getTabSpacing() {
        return tabSpacing;
    }

    /**
     * <code>JOutlookPanel</code> animator class
     * @see java.lang.Object
     */
    private class OutlookPanelAnimator implements Runnable {

        /** Reference to outer class */
        private final JOutlookPanel panel = JOutlookPanel.this;

        private int fromIndex;
        private int targetIndex;
        private Image fromImage;

        /**
         * Image displaying a newly selected tab image
         */
        private Image toImage;

        /**
         * Total tab count
         */
        private int tabCount;

        /**
         * Reusable temporary header rectangle
         */
        private ImageRect headerRect;

        /**
         * Reusable temporary footer rectangle
         */
        private ImageRect footerRect;

        /**
         * Reusable temporary leading rectangle
         */
        private ImageRect leadingRect;

        /**
         * Reusable temporary trailing rectangle
         */
        private ImageRect trailingRect;

        /**
         * Reusable temporary gap rectangle
         */
        private ImageRect gapRect;

        /**
         * Reusable temporary shift rectangle
         */
        private ImageRect shiftRect;

        /**
         * Reusable temporary slide rectangle
         */
        private ImageRect slideRect;

        /**
         * Reusable temporary fill rectangle
         */
        private ImageRect fillRect;

        /**
         * Reusable temporary scroll rectangle
         */
        private ImageRect scrollRect;

        /**
         * Gets an image rectangle corresponding to the space
         * growing between the header and selected tab.
         * Used to contract the header and tab body components.
         * @param cnt
         * @param bBottom
         */
        private ImageRect getGrowingRect(int cnt, int bBottom) {
            if (shiftRect == null) {
                shiftRect = new ImageRect(0, bBottom, panel.getWidth(),
                        bBottom + (cnt * panel.getStep2(panel)));
            } else {
                shiftRect.set(0, bBottom, panel.getWidth(),
                    bBottom + (cnt * panel.getStep2(panel)));
            }

            return shiftRect;
        }

        /**
         * Constructor method for inner animator class
         */
        public OutlookPanelAnimator(Image fromImage, Image toImage, int fromIndex, int toIndex) {
            super();

            this.fromImage = fromImage;

            this.toImage = toImage;

            this.fromIndex = fromIndex;

            this.targetIndex = toIndex;

            // destroy old snapshot image and create a new one
            setSnapshot(panel, getBackBuffer(panel));

            getSnapshot(panel).getGraphics().drawImage(fromImage, 0, 0, panel);

            headerRect = null;
            footerRect = null;
            gapRect = null;
            slideRect = null;
            trailingRect = null;
            leadingRect = null;
            shiftRect = null;
            scrollRect = null;
            fillRect = null;

            // store the count locally
            tabCount = panel.getTabCount();
        }

        /**
         * Gets an image rectangle corresponding to the tab rect sliding into the
         * opening vacated by the currently selected tab.
         * Used to contract the header and tab body components.
         */
        private ImageRect getSlideRect(int height, int footerHeight, int stripSize) {
            if (slideRect == null) {
                slideRect = new ImageRect(0, (height) + (stripSize) + footerHeight, panel.getWidth(),
                        ((height) + (stripSize) + footerHeight) +
                        (panel.getFreeSpace(panel)) - (stripSize));
            } else {
                slideRect.set(0, (height) + (stripSize) + footerHeight, panel.getWidth(),
                    ((height) + (stripSize) + footerHeight) +
                    (panel.getFreeSpace(panel)) - (stripSize));
            }

            return slideRect;
        }

        /**
         * Helper method to copy bits between same size images
         */
        private void copyRegion(Image dest, ImageRect r1, Image src, ImageRect r2) {
            dest.getGraphics().drawImage(src, r1.left, r1.top, r1.right, r1.bottom, r2.left,
                r2.top, r2.right, r2.bottom, panel);
        }

        /**
         * Gets an image rectangle corresponding to the opening vacated by the currently selected tab.
         * Used to contract the header and tab body components.
         * @param height
         * @param footerHeight
         */
        private ImageRect getTrailingRect(int height, int footerHeight, int stripSize) {
            if (trailingRect == null) {
                trailingRect = new ImageRect(0, (height) + footerHeight, panel.getWidth(),
                        ((height) + footerHeight) +
                        (panel.getFreeSpace(panel) - stripSize));
            } else {
                trailingRect.set(0, (height) + footerHeight, panel.getWidth(),
                    ((height) + footerHeight) +
                    (panel.getFreeSpace(panel) - stripSize));
            }

            return trailingRect;
        }

        /**
         * Gets an image rectangle corresponding to the opening vacated by
         * the currently selected tab.
         * Used to contract the header and tab body components.
         */
        private ImageRect getGapRect(int trailingHeight, int tabHeight) {
            if (gapRect == null) {
                gapRect = new ImageRect(0, trailingHeight - tabHeight, panel.getWidth(),
                        trailingHeight);
            } else {
                gapRect.set(0, trailingHeight - tabHeight, panel.getWidth(),
                    trailingHeight);
            }

            return gapRect;
        }

        /**
         * Gets an image rectangle of the given height placed below the
         * header and the already exposed strip of the new tab.
         */
        private ImageRect getMovingGapRect(int headerHeight, int stripHeight, int fillHeight) {
            if (gapRect == null) {
                gapRect = new ImageRect(0, headerHeight + stripHeight, panel.getWidth(),
                        headerHeight + stripHeight + fillHeight);
            } else {
                gapRect.set(0, headerHeight + stripHeight, panel.getWidth(),
                    headerHeight + stripHeight + fillHeight);
            }

            return gapRect;
        }

        private ImageRect getHeaderRect() {
            // get tab height
            int tabHeight = 0;

            Insets insets = panel.getInsets();

            tabHeight += insets.top;

            tabHeight += ((targetIndex + 1) * panel.getTabHeight()) + (targetIndex *
                panel.getTabSpacing());

            // store rectangle
            if (headerRect == null) {
                headerRect = new ImageRect(0, 0, panel.getWidth(), tabHeight);
            } else {
                headerRect.set(0, 0, panel.getWidth(), tabHeight);
            }

            return headerRect;
        }

        /**
         * Gets an image rectangle corresponding to the tab rect sliding into the
         * opening vacated by the currently selected tab.
         * Used to contract the header and tab body components.
         */
        private ImageRect getLeadingRect(int i, int tabBottom) {
            if (leadingRect == null) {
                leadingRect = new ImageRect(0, tabBottom - (i * panel.getStep2(panel)),
                        panel.getWidth(), tabBottom);
            } else {
                leadingRect.set(0, tabBottom - (i * panel.getStep2(panel)),
                    panel.getWidth(), tabBottom);
            }

            return leadingRect;
        }

        /**
         * Gets an image rectangle corresponding to the strip of
         * freeSpace between the everything below a newly selected tab.
         * Used to expose a tab image.
         */
        private ImageRect getTabStripRect(int i, int gap) {
            // shares its rectangle with getGrowingRect
            if (shiftRect == null) {
                shiftRect = new ImageRect(0, gap, panel.getWidth(), gap + (i * panel.getStep2(panel)));
            } else {
                shiftRect.set(0, gap, panel.getWidth(), gap + (i * panel.getStep2(panel)));
            }

            return shiftRect;
        }

        /**
         * Gets an image rectangle inside which the visible part of the
         * currently selected tab body is scrolled to its taget position
         */
        private ImageRect getScrollRect(int headerHeight) {
            if (scrollRect == null) {
                scrollRect = new ImageRect(0,
                        headerHeight -
                        ((targetIndex - fromIndex) * (panel.getTabHeight() + panel.getTabSpacing())),
                        panel.getWidth(), headerHeight);
            } else {
                scrollRect.set(0,
                    headerHeight -
                    ((targetIndex - fromIndex) * (panel.getTabHeight() + panel.getTabSpacing())),
                    panel.getWidth(), headerHeight);
            }

            return scrollRect;
        }

        /**
         * Gets an image rectangle corresponding to the strip of
         * freeSpace between the everything below previously selected tab.
         * Used to fill in the image to expose a tab image.
         */
        private ImageRect getFillRect(int headerHeight) {
            if (fillRect == null) {
                fillRect = new ImageRect(0, headerHeight,
                        panel.getWidth(), headerHeight +
                        ((fromIndex - targetIndex) * (panel.getTabHeight() + panel.getTabSpacing())));
            } else {
                fillRect.set(0, headerHeight, panel.getWidth(),
                    headerHeight +
                    ((fromIndex - targetIndex) * (panel.getTabHeight() + panel.getTabSpacing())));
            }

            return fillRect;
        }

        /**
         * Gets an image rectangle corresponding to the space
         * below a newly selected tab body. Used to contract
         * the header and tab body components
         */
        private ImageRect getFooterRect() {
            // get the tab height
            int tabHeight = 0;

            Insets insets = panel.getInsets();

            tabHeight += insets.bottom;

            tabHeight += (tabCount - (targetIndex + 1)) *
                (panel.getTabHeight() + panel.getTabSpacing());

            // store rectangle
            if (footerRect == null) {
                footerRect = new ImageRect(0, panel.getHeight() - tabHeight, panel.getWidth(),
                        panel.getHeight());
            } else {
                footerRect.set(0, panel.getHeight() - tabHeight,
                    panel.getWidth(), panel.getHeight());
            }

            return footerRect;
        }

        /**
         * Runs the animation, composing the snapshot image frame by frame
         * from the old and the new tab images.
         */
        public void run() {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ie) {
            }

            try {
                Thread t = Thread.currentThread();
                int curStep = 0;

                t.setPriority(Thread.MIN_PRIORITY);

                // get header height
                ImageRect headerRect = getHeaderRect();

                // get fill rect
                ImageRect fillRect = getFillRect(headerRect.getHeight());

                // get footer height
                ImageRect footerRect = getFooterRect();

                // get scroll rect
                ImageRect scrollRect = getScrollRect(footerRect.top);

                panel.repaint();

                // do initial copy
                getSnapshot(panel).getGraphics().drawImage(this.fromImage, 0, 0, panel);

                while ((panel.getAnimationState(panel)) == MODE_ANIMATE &&
                        ((curStep * panel.getStep2(panel)) <= panel.getFreeSpace(panel))) {
                    if (targetIndex < fromIndex) {
                        // slide the front and back

                        // copy new header
                        copyRegion(getSnapshot(panel), headerRect, toImage, headerRect);

                        // copy tab body
                        ImageRect tmpRect = getTabStripRect(curStep, headerRect.getHeight());

                        copyRegion(getSnapshot(panel), tmpRect, toImage, tmpRect);

                        // get image rect
                        ImageRect gapRect = getMovingGapRect(headerRect.getHeight(),
                                tmpRect.getHeight(), fillRect.getHeight());

                        copyRegion(getSnapshot(panel), gapRect, fromImage, fillRect);

                        ImageRect trailingRect = getTrailingRect(headerRect.getHeight(),
                                fillRect.getHeight(), tmpRect.getHeight());

                        ImageRect slideRect = getSlideRect(headerRect.getHeight(),
                                fillRect.getHeight(), tmpRect.getHeight());

                        copyRegion(getSnapshot(panel), slideRect, fromImage, trailingRect);
                    }

                    if (targetIndex > fromIndex) {
                        // roll up the front

                        // copy footer stuff
                        copyRegion(getSnapshot(panel), footerRect, toImage, footerRect);

                        ImageRect growingRect = getGrowingRect(curStep, headerRect.getHeight());

                        ImageRect leadingRect = getLeadingRect(curStep, footerRect.top);

                        copyRegion(getSnapshot(panel), leadingRect, toImage, growingRect);

                        // copy tab body
                        ImageRect gapRect = getGapRect(leadingRect.top, scrollRect.getHeight());

                        copyRegion(getSnapshot(panel), gapRect, fromImage, scrollRect);
                    }

                    panel.repaint();

                    Thread.sleep(getDelay2(panel));

                    // increment step value
                    curStep++;
                }

                panel.setAnimationState(panel, MODE_DEFAULT);

                panel.doLayout();

                panel.repaint();

                panel.firePropertyChange(StringLookup.get(""), fromIndex, targetIndex);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Rectangle inside an image, given by its edges
         */
        private class ImageRect {
            /**
             * Rectangle left
             */
            public int left = 0;

            /**
             * Rectangle top
             */
            public int top = 0;

            /**
             * Rectangle right
             */
            public int right = 0;

            /**
             * Rectangle bottom
             */
            public int bottom = 0;

            /**
             * Rectangle height
             */
            public int height = 0;

            public ImageRect(int leftPos, int topPos, int rightPos, int bottomPos) {
                super();

                left = leftPos;

                top = topPos;

                right = rightPos;

                bottom = bottomPos;

                height = bottom - top;
            }

            public void set(int left, int top, int right, int bottom) {
                this.left = left;

                this.top = top;

                this.right = right;

                this.bottom = bottom;

                this.height = this.bottom - this.top;
            }

            public String toString() {
                StringBuffer buf = new StringBuffer();

                buf.append(StringLookup.get(""));

                buf.append(getClass());

                buf.append(StringLookup.get(""));

                buf.append(StringLookup.get("")).append(left);
                buf.append(StringLookup.get("")).append(top);

                buf.append(StringLookup.get("")).append(right);
                buf.append(StringLookup.get("")).append(bottom);

                buf.append(StringLookup.get(""));

                return buf.toString();
            }

            public int getHeight() {
                return height;
            }
        }
    }
}
