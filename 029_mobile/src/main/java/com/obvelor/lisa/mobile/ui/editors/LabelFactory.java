package com.obvelor.lisa.mobile.ui.editors;

import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.util.swing.controls.LisaProLabel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JToolTip;
import javax.swing.LookAndFeel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkListener;
import javax.swing.plaf.ToolTipUI;

/**
 * A factory that produces labels
 */
public class LabelFactory {
    
    /**
     * A label that is empty, but can have its size specified
     */
    private static class EmptyLabel extends JLabel {
        private static final long serialVersionUID = 3280081043486110036L;

        /**
         * @constructor
         */
        public EmptyLabel() {
        }
        
        /**
         * @constructor
         */
        public EmptyLabel(int width, int height) {
            // Minimum, maximum and preferred sizes are all set to the same value, so layouts that
            // honor them keep this spacer at exactly width x height.
            final Dimension size = new Dimension(width, height);
            
            setMinimumSize(size);
            setMaximumSize(size);
            setPreferredSize(size);
        }
    }

    /**
     * A JToolTip component that has an embedded JEditorPane
     */
    private static class HyperlinkToolTip extends JToolTip {
        private static final long serialVersionUID = 7755912390469493448L;

        /** The editor pane we will display the tooltip with */
        private JEditorPane editorPane;

        /**
         * Constructs a HyperlinkToolTip instance 
         * @constructor
         */
        public HyperlinkToolTip(HyperlinkListener listener) {

            setLayout(new BorderLayout());
            // The border, colors and font are installed by hand because updateUI gives this
            // tooltip an empty UI delegate that installs none of them.
            LookAndFeel.installBorder(this, "ToolTip.border");
            LookAndFeel.installColorsAndFont(this, "ToolTip.background", "ToolTip.foreground", "ToolTip.font");

            //construct the editor pane
            editorPane = new JEditorPane();
            editorPane.setOpaque(false);
            editorPane.setContentType("text/html");
            editorPane.setEditable(false);
            // Makes the HTML pane use the component's font and colors, so the tooltip font set
            // below takes effect.
            editorPane.putClientProperty("JEditorPane.honorDisplayProperties", true);

            //set the font the same as a tooltip
            editorPane.setFont(getFont());

            //install the specified HyperlinkListener
            editorPane.addHyperlinkListener(listener);

            // Add a border around the editor pane
            editorPane.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

            add(editorPane);
        }

        /**
         * @see javax.swing.JToolTip#addNotify()
         */
        @Override
        public void addNotify() {

            // Lays out the tooltip and, when it sits directly in its own popup window, packs that
            // window before it is shown so it fits the editor pane's HTML.
            invalidate();
            revalidate();

            Component root = SwingUtilities.getRoot(this);
            if (root instanceof Window && root instanceof RootPaneContainer
                    && ((RootPaneContainer) root).getContentPane() == getParent()) {
                ((Window) root).pack();
            }

            super.addNotify();
        }

        /**
         * @see javax.swing.JToolTip#setTipText(java.lang.String)
         */
        @Override
        public void setTipText(String tipText) {
            //set the tooltip html text
            editorPane.setText(tipText);
        }

        /**
         * @see javax.swing.JComponent#updateUI()
         */
        @Override
        public void updateUI() {

            // An empty UI delegate paints no tip text of its own. The visible content comes only
            // from the child editor pane.
            setUI(new ToolTipUI() {
            });
        }
    }

    /**
     * A label with a tooltip with hyperlink
     */
    private static class LabelWithToolTip extends JLabel {
        private static final long serialVersionUID = 1532700694788776431L;

        /** The HyperlinkListener we will use */
        private HyperlinkListener listener;

        /** The tool tip */
        private HyperlinkToolTip toolTip;

        /**
         * Constructs a LabelWithToolTip instance 
         * @constructor
         */
        public LabelWithToolTip(Icon icon, String text, HyperlinkListener listener) {
            super(icon);
            this.listener = listener;
            setToolTipText(text);

            // On mouse press, dispatch a Ctrl+F1 key press to this label
            addMouseListener(new MouseAdapter() {
                /**
	             * @see java.awt.event.MouseAdapter#mousePressed(java.awt.event.MouseEvent)
	             */
	            @Override
                public void mousePressed(MouseEvent ev) {
	                // Ctrl+F1 is the key binding Swing's ToolTipManager uses to toggle a
	                // component's tooltip, so a click on the label shows or hides it.
	                KeyEvent ke = new KeyEvent(LabelWithToolTip.this, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), KeyEvent.CTRL_MASK, KeyEvent.VK_F1, KeyEvent.CHAR_UNDEFINED);
                    LabelWithToolTip.this.dispatchEvent(ke);
                }
            });
        }

        /**
         * @see java.awt.Component#contains(int, int)
         */
        @Override
        public boolean contains(final int x, final int y) {
            // While the tooltip shows, the hit area grows to reach it, so moving onto the tooltip
            // to click a link does not count as leaving the label. For example, a 16x16 label at
            // screen (100,100) with a 40x60 tooltip at (110,120) gives dx=10, dy=20 and the area
            // (0,0,50,80).
            if (toolTip != null && toolTip.isShowing()) {
                final Point location = getLocationOnScreen();
                final Point toolTipLocation = toolTip.getLocationOnScreen();
                final int dx = toolTipLocation.x - location.x;
                final int dy = toolTipLocation.y - location.y;
                final int width = getWidth();
                final int height = getHeight();
                final int toolTipHeight = toolTip.getHeight();
                final int toolTipWidth = toolTip.getWidth();
                final int left = Math.min(0, dx);
                final int top = Math.min(0, dy);
                
                Rectangle area = new Rectangle(left, top, Math.max(width, dx + toolTipWidth) - left, Math.max(height, dy + toolTipHeight) - top);
                return area.contains(x, y);
            }
            
            return super.contains(x, y);
        }

        /**
         * @see java.awt.Component#contains(java.awt.Point)
         */
        @Override
        public boolean contains(final Point p) {
            // Routes point checks through the int version so both use the extended area.
            return contains((int) (p.getX()), (int) (p.getY()));
        }

        /**
         * @see javax.swing.JComponent#createToolTip()
         */
        @Override
        public JToolTip createToolTip() {
            // Each call builds a new tooltip. The latest one is kept so contains can measure
            // against it.
            toolTip = new HyperlinkToolTip(listener);
            toolTip.setComponent(this);
            return toolTip;
        }
    }

    /**
     * The icon for the PRO logo
     */
    private static final ImageIcon ICON_FOR_PRO = LisaProLabel.PRO_LABEL_ICON;
    
    /**
     * The icon for the warn logo
     */
    private static final ImageIcon ICON_FOR_WARN = ModuleAsset.resources.getIcon("asset.ui.SpecEditor.warn.icon", new Object[0]);

    /**
     * Singleton instance
     */
    public static final LabelFactory INSTANCE = new LabelFactory();

    /**
     * Constructs an instance
     */
    protected LabelFactory() {
    }

    /**
     * Creates an empty label
     */
    public JLabel createEmptyLabel() {
        return new EmptyLabel();
    }

    /**
     * Creates an empty label with the given size
     */
    public JLabel createEmptyLabel(int width, int height) {
        return new EmptyLabel(width, height);
    }

    /**
     * Returns An icon-based JLabel used to indicate 'pro only'
     */
    public JLabel createLabelForPro() {
        return new JLabel(ICON_FOR_PRO);
    }

    /**
     * Returns a warning label that when moused over displays a tool tip with the given HTML
     * @param listener The listener to receive hyperlink events from
     */
    public JLabel createLabelForWarningHtml(String html, HyperlinkListener listener) {
        return new LabelWithToolTip(ICON_FOR_WARN, html, listener);
    }
}
