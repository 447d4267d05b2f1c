package com.obvelor.util.swing.components;

import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.metal.MetalComboBoxIcon;

/**
 * A button that shows a popup menu of components added through addToPopup; subclasses fill the
 * popup and set the button text.
 */
public class CustomDropDown extends JComponent implements ActionListener, KeyListener, PopupMenuListener {
    // Declare static variables
    private static final int preferredHeight = new JTextField("").getPreferredSize().height;

    // Declare private variables
    private boolean syncPopupWidth;

    private JButton button;

    private JPopupMenu popup;

    private EventListenerList listenerList;

    // Create a drop down
    public CustomDropDown() {
        this(true);
    }

    public CustomDropDown(boolean syncPopupWidth) {
        this.syncPopupWidth = syncPopupWidth;
        
        // Create a button and a popup menu
        button = new JButton(" ", new MetalComboBoxIcon());
        // A popup that cannot take focus leaves keyboard focus on the button, so its key listener
        // keeps getting arrows and Escape.
        popup = new JPopupMenu() {
            public boolean isFocusable() {
                return false;
            }
        };

        // Create the list of change listeners
        listenerList = new EventListenerList();

        // Configure the button
        button.setHorizontalAlignment(SwingConstants.LEFT);
        // Puts the text before the icon in the reading direction, so the arrow icon sits at the
        // far end.
        button.setHorizontalTextPosition(getComponentOrientation().isLeftToRight() ? JButton.LEFT : JButton.RIGHT);
        button.setMargin(new Insets(2, 2, 2, 4));

        // Add the button to this drop down
        add(button);

        // Add a key listener, action listener, and popup menu listener
        addKeyListener(this);
        // The overridden addKeyListener below sends this listener to the button, not to this
        // component.
        button.addActionListener(this);
        popup.addPopupMenuListener(this);
    }

    public boolean isSyncPopupWidth() {
        return this.syncPopupWidth;
    }

    public void setSyncPopupWidth(boolean syncPopupWidth) {
        this.syncPopupWidth = syncPopupWidth;
    }

    // Add a change listener
    public void addChangeListener(ChangeListener cl) {
        // Add the change listener to the list
        listenerList.add(ChangeListener.class, cl);
    }

    // Remove a change listener
    public void removeChangeListener(ChangeListener cl) {
        // Remove the change listener from the list
        listenerList.remove(ChangeListener.class, cl);
    }

    // Fire change events to all change listeners
    protected void fireStateChanged() {
        // Get the list of listeners
        Object[] listeners = listenerList.getListenerList();

        // Declare the change event
        ChangeEvent changeEvent = null;

        // Send the event to all change listeners
        for (int loop = listeners.length - 2; loop >= 0; loop -= 2) {
            // Check if this is a change listener
            if (listeners[loop] == ChangeListener.class) {
                // Check if the change event must be created
                if (changeEvent == null) {
                    // Create the event for all listener types
                    changeEvent = new ChangeEvent(this);
                }
                // Notify this listener of the state change
                ((ChangeListener) listeners[loop + 1]).stateChanged(changeEvent);
            }
        }
    }

    // Set the component orientation
    public void setComponentOrientation(ComponentOrientation co) {
        // Update the position of the text in the button
        button.setHorizontalTextPosition(co.isLeftToRight() ? JButton.LEFT : JButton.RIGHT);

        // Reinvoke the superclass method
        super.setComponentOrientation(co);
    }

    // Set the display text
    protected void setText(String newText) {
        // Update the button display text
        button.setText(newText);
        repaint();
    }

    // Add a component to the drop down list
    protected void addToPopup(JComponent c) {
        // Add the component to the popup menu
        popup.add(c);
    }

    // Add a key listener to the drop down button
    public void addKeyListener(KeyListener kl) {
        // Check if the key listener exists
        if (kl != null) {
            // Add a key listener to the drop down button
            button.addKeyListener(kl);
        }
    }

    // Enable or disable this drop down
    public void setEnabled(boolean newState) {
        // Check if this component is becoming disabled
        if (!newState && popup.isVisible()) {
            // Hide the popup
            popup.setVisible(false);
        }
        // Set the enabled state of the button
        button.setEnabled(newState);

        // Set the enabled state of this component
        super.setEnabled(newState);
    }

    // Set the tooltip text of this drop down
    public void setToolTipText(String text) {
        // Set the tooltip for the button
        button.setToolTipText(text);
    }

    // Return the preferred size of this component
    public Dimension getPreferredSize() {
        // Return the minimum size
        return getMinimumSize();
    }

    // Return the minimum size of this component
    public Dimension getMinimumSize() {
        // Get the component insets
        Insets insets = getInsets();

        // Get the button insets
        Insets btnInsets = button.getInsets();

        // Get the font metrics for this component
        FontMetrics fm = getFontMetrics(getFont());

        // Calculate the width of the button
        int width = insets.left + insets.right + btnInsets.left + btnInsets.right;
        // The extra space and 4 pixels leave room between the text and the icon.
        width += fm.stringWidth(button.getText() + " ") + button.getIcon().getIconWidth() + 4;

        // Make it at least as wide as the popup
        width = StrictMath.max(width, popup.getPreferredSize().width);

        // Return the drop down preferred size
        return new Dimension(width, preferredHeight + insets.top + insets.bottom);
    }

    // Relayout the button
    public void doLayout() {
        // Get the component insets and size
        Insets insets = getInsets();
        Dimension size = getSize();

        // Subtract the insets from the size
        int width = size.width - (insets.left + insets.right);
        int height = size.height - (insets.top + insets.bottom);

        // Set the button size
        button.setBounds(insets.left, insets.top, width, height);
    }

    // Process key events
    public void keyPressed(KeyEvent ke) {
        // Make sure no modifiers are pressed
        if (ke.getModifiers() == 0) {
            // Check which key was pressed
            switch (ke.getKeyCode()) {
                case KeyEvent.VK_DOWN:
                    // Check if the popup menu is visible
                    if (!popup.isVisible()) {
                        // Show the popup
                        showPopup();

                        // Consume the key event
                        ke.consume();
                    }
                    break;

                case KeyEvent.VK_ESCAPE:
                    // Hide the popup menu
                    hidePopup();
                    break;
            }
        }
    }

    public void keyReleased(KeyEvent ke) {
        // By default just ignore the release event
    }

    public void keyTyped(KeyEvent ke) {
        // By default just ignore the typed event
    }

    // Process action events from the button
    public void actionPerformed(ActionEvent evt) {
        // Check if the action was on the button
        if (evt.getSource() == button) {
            // Show the popup menu
            showPopup();
        }
    }

    // Process popup menu events
    public void popupMenuCanceled(PopupMenuEvent pme) {
        // Ignore the event
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent pme) {
        // Ignore the event
    }

    /**
     * Only a close while still visible calls popupClosed; an already hidden popup does nothing.
     */
    public void popupMenuWillBecomeInvisible(PopupMenuEvent pme) {
        // Check if the popup menu is visible
        if (isPopupVisible()) {
            // Let the drop down know the popup closed
            popupClosed();
        }
    }

    // Show the popup menu
    public void showPopup() {
        // Pack the popup
        popup.setPreferredSize(null);
        popup.pack();

        // Get the drop down size
        Dimension fieldSize = getSize();

        // Get the popup menu size
        Dimension popupSize = popup.getPreferredSize();

        // Get the screen size
        Dimension screenSize = getToolkit().getScreenSize();

        // Store the point at the bottom left of this component
        Point point = new Point(0, fieldSize.height + 1);
        
        // Check if the popup menu should be widened to match the drop down
        boolean resize = (syncPopupWidth && (popupSize.width < fieldSize.width));

        // Check if the popup menu is smaller than this component
        if (resize) {
            // Use the width of this component
            popupSize.width = fieldSize.width;
        }
        // Convert the point to a screen location
        SwingUtilities.convertPointToScreen(point, this);

        // Get the space between the popup's right edge and the screen edge
        int dx = screenSize.width - (point.x + popupSize.width);

        // Make sure the popup menu is on the screen
        if (dx < 0) {
            // Move the popup menu left to keep it on the screen
            point.x += dx - 5;
        }
        // Make sure the popup menu is on the screen
        if ((point.y + popupSize.height) > screenSize.height) {
            // Move the popup menu above the drop down
            point.y = (point.y - popupSize.height) - fieldSize.height - 4;
        }
        // Convert the point to this components coordinate system
        SwingUtilities.convertPointFromScreen(point, this);

        // Check if the popup should be resized
        if (resize) {
            // Resize the popup menu
            popup.setPreferredSize(popupSize);
        }
        // Show the popup menu
        popup.show(this, point.x, point.y);
    }

    // Check if the popup menu is visible
    public boolean isPopupVisible() {
        // Check if the popup menu is visible
        return popup.isVisible();
    }

    // Hide the popup menu
    public void hidePopup() {
        // Check if the popup menu is visible
        if (popup.isVisible()) {
            // Hide the popup menu
            popup.setVisible(false);
        }
        // Focus on the button
        button.requestFocus();
    }

    // Notify this class that the popup is closing
    protected void popupClosed() {
        // Ignored by default
    }

    public void paint(Graphics g) {
        // Store the text
        String text = button.getText();

        // Get the font metrics
        FontMetrics fm = button.getFontMetrics(button.getFont());

        // Get the button insets
        Insets insets = button.getInsets();

        // Calculate the size and icon gap
        int textWidth = fm.stringWidth(text);
        int iconWidth = button.getIcon().getIconWidth();
        // Whatever width is left after the insets, icon and text goes between the text and the
        // icon. Example: a button 100 wide, insets 6, icon 10, text 40 gives a gap of 44. The gap
        // is never less than 2.
        int gap = (button.getWidth() - insets.left - insets.right - iconWidth - textWidth);

        // Set icon/text gap
        button.setIconTextGap(StrictMath.max(gap, 2));

        // Paint the component
        super.paint(g);

    }
}
