package com.obvelor.util.swing.components;

import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.Calendar;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * Month grid drawn as 7x7 cells in a 49-entry text array: indices 0-6 hold weekday initials,
 * indices 7-48 hold six week rows of day numbers or blanks.
 */
public class CalendarPanel extends JComponent implements MouseListener, MouseMotionListener, FocusListener, KeyListener {
    // Declare static variables
    private static final String[] WEEKDAY_NAMES = new DateFormatSymbols().getWeekdays();
    /**
     * One DateFormat instance is shared by every panel, and DateFormat is not thread-safe, so
     * every use must lock on it.
     */
    private static final DateFormat formatter = DateFormat.getDateInstance(DateFormat.LONG);

    // Declare public constants
    public static final String DATE_SELECTED = "DateSelected";
    public static final String DATE_RESET = "DateReset";

    // Declare private variables
    private Calendar currentDate;

    /**
     * Kept as a clone of the caller's calendar so later changes to the caller's copy cannot move
     * the anchor.
     */
    private Calendar anchorDate;

    private String anchorText;

    /**
     * Set only while painting; it stays null until the first paint that has anchor text, so clicks
     * and the hand cursor over the anchor only work after that.
     */
    private Rectangle anchorArea;

    /**
     * Index into text of the cell that holds day 1, from 7 (Sunday start) to 13 (Saturday start).
     */
    private int firstDay;

    private int daysInMonth;

    /**
     * Index into text of the selected cell, or -1 before the first refresh.
     */
    private int currentDay;

    /**
     * Cell sizes are recorded in paintComponent and used by mouseClicked, so they are zero, and
     * the click division would throw, until the first paint.
     */
    private int cellWidth;

    private int cellHeight;

    private String[] text;

    private boolean hasFocus;

    private String actionCommand;

    private ActionListener listeners;

    /**
     * Create a CalendarPanel that displays the given month
     */
    public CalendarPanel(Calendar initialDate) {
        // Store date and action command
        currentDate = initialDate;
        actionCommand = DATE_SELECTED;

        // Initialize variables
        hasFocus = false;
        // -1 matches no cell, so nothing is highlighted until refresh selects a day.
        currentDay = -1;

        // Disable the layout manager
        super.setLayout(null);

        // Disable input methods and set the font
        setFont(UIManager.getFont("Label.font"));
        enableInputMethods(false);

        // Set the size of the text array
        text = new String[49];

        // Copy the first letter of each weekday name
        for (int loop = 0; loop < 7; loop++) {
            // getWeekdays() is indexed by Calendar.SUNDAY (1) through SATURDAY (7), and element 0
            // is empty, hence the +1; column 0 is always Sunday whatever the locale's first day
            // is.
            text[loop] = WEEKDAY_NAMES[loop + 1].substring(0, 1);
        }

        // Add the mouse, mouse motion, focus, and key listeners
        addMouseListener(this);
        addMouseMotionListener(this);
        addKeyListener(this);
        addFocusListener(this);

        // Configure the class with the current date
        refresh();
    }

    /**
     * Set the anchor date, shown as a clickable link in the bottom corner of
     * the calendar. Pass in null to remove the anchor
     */
    public void setAnchor(Calendar newAnchorDate, String newAnchorText) {
        // Store the new anchor date and recalculate the text
        anchorDate = newAnchorDate;
        // Keeps the reference passed in; clicking a day later changes that same calendar in place.
        anchorText = newAnchorText;

        // Check if there is an anchor
        if (anchorDate == null) {
            // Clear the text and the clickable area as well
            anchorText = null;
            anchorArea = null;
        } else {
            // Copy the anchor date to prevent changes
            anchorDate = (Calendar) anchorDate.clone();

            // Check if we need to create anchor text
            if (anchorText == null) {
                // Format the anchor date and store it
                synchronized (formatter) {
                    anchorText = formatter.format(anchorDate.getTime());
                }
            }
        }
        // Repaint the component
        repaint();
    }

    /**
     * Example: for February 1 of a leap year, adding a month gives March 1, and going back a day
     * gives February 29, so the result is 29. The caller passes the first of the month, so adding
     * a month never clamps the day.
     */
    private int getDaysInMonth(Calendar date) {
        // Copy the date and add one month to it
        Calendar work = (Calendar) date.clone();
        work.add(Calendar.MONTH, 1);

        // Go back one day to get the last day of the month
        work.add(Calendar.DAY_OF_MONTH, -1);

        // Return the reported day of the month
        return work.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Configure the class with the current date
     */
    public void refresh() {
        // Copy the current date and set it to the first day of the month
        Calendar work = (Calendar) currentDate.clone();
        // Clone so currentDate keeps its day of month.
        work.set(Calendar.DAY_OF_MONTH, 1);

        // Get the text index of the first day of this month
        firstDay = work.get(Calendar.DAY_OF_WEEK) + 6;

        // Get the number of days in this month
        daysInMonth = getDaysInMonth(work);

        // Blank the text before the first day
        for (int loop = 7; loop < firstDay; loop++) {
            // The grid has 42 day cells (6 rows x 7). A 31-day month whose first day is Saturday
            // (firstDay 13) ends at index 43, which fits.
            text[loop] = "";
        }

        // Number the days after that
        for (int loop = 0; loop < daysInMonth; loop++) {
            // Example: first day is Wednesday, so DAY_OF_WEEK is 4 and firstDay is 10; day 1 goes
            // to text[10] and day 2 to text[11].
            text[firstDay + loop] = Integer.toString(loop + 1);
        }

        // Blank the rest of the days
        for (int loop = daysInMonth + firstDay; loop < text.length; loop++) {
            text[loop] = "";
        }

        // Select the current day
        selectCurrentDay();
    }

    // Select the current date
    private void selectCurrentDay() {
        // Maps the day of the month to a cell index. Must run after firstDay has been recomputed
        // for the current month.
        currentDay = currentDate.get(Calendar.DAY_OF_MONTH) + firstDay - 1;
        repaint();
    }

    // Return that the class is focusable
    public boolean isFocusable() {
        return true;
    }

    // Override any attempts to change the layout manager
    public void setLayout(LayoutManager newManager) {
        // Do nothing
    }

    // Return the preferred size for this component
    public Dimension getPreferredSize() {
        // The component always prefers its smallest size.
        return getMinimumSize();
    }

    // Return the minimum size for this component
    public Dimension getMinimumSize() {
        // Get the component insets
        Insets insets = getInsets();

        // Get the font metrics for this component
        FontMetrics fm = getFontMetrics(getFont());

        // Calculate a preferred size
        Dimension result = new Dimension((fm.stringWidth("88") + 10) * 7, fm.getHeight() * 7);

        // Adjust the size for the border
        result.width += insets.left + insets.right;
        // Each cell is sized for a two-digit day plus 10 pixels of padding. The grid has 7 rows:
        // one header row and six week rows.
        result.height += insets.top + insets.bottom;

        // Return the result
        return result;
    }

    // Paint this component
    protected void paintComponent(Graphics g) {
        // Get the component insets
        Insets insets = getInsets();

        // Get the size of this component
        Dimension size = getSize();

        // Get the font metrics for this component
        FontMetrics fm = getFontMetrics(getFont());

        // Declare the colors to use
        Color[] bg = { Color.gray, UIManager.getColor("window"),
            UIManager.getColor("control"), UIManager.getColor("textHighlight") };
        // Palette index 0 is the header row, 1 a normal cell, 2 the selected cell without focus,
        // and 3 the selected cell with focus.
        Color[] fg = { Color.white, UIManager.getColor("windowText"),
            UIManager.getColor("controlText"), UIManager.getColor("textHighlightText") };

        // Store the width and height of each cell
        cellWidth = size.width / 7;
        // Integer division; any leftover width is filled after each row, and leftover height at
        // the bottom.
        cellHeight = size.height / 7;

        // Declare the variables for painting the component
        int index = 0;
        // Stays 0 for the whole header row, and is set fresh for every cell after that.
        int which = 0;
        int x = 0, y = 0;
        // Centers the text vertically in the cell. Example: a cell 24 high, font height 16 and
        // ascent 12 give a baseline of 4 + 12 = 16.
        int baseLine = (cellHeight - fm.getHeight()) / 2 + fm.getMaxAscent();

        // Draw each row and column
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                // Select the correct color set
                if (row > 0) {
                    // Check if this is the current day
                    if (index == currentDay) {
                        // Check if this component has the focus
                        if (hasFocus) {
                            // Use the highlighted color
                            which = 3;
                        } else {
                            // Use a slightly dimmed color
                            which = 2;
                        }
                    } else {
                        // Use the normal text color
                        which = 1;
                    }
                }

                // Store the boundary of this cell
                x = (col * cellWidth) + insets.left;
                // Cells are laid out from the insets, but the width and height were taken from the
                // full size, so a border shifts the grid right and down.
                y = (row * cellHeight) + insets.top;

                // Fill the cell
                g.setColor(bg[which]);
                g.fillRect(x, y, cellWidth, cellHeight);

                // Check if this cell is the anchor date
                if ((anchorDate != null) && (anchorDate.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR))
                    && (anchorDate.get(Calendar.MONTH) == currentDate.get(Calendar.MONTH))
                    && (anchorDate.get(Calendar.DAY_OF_MONTH) == ((index - firstDay) + 1))) {
                    // Highlight the cell
                    g.setColor(Color.white);
                    // Header cells also pass this test when anchor day minus one plus firstDay is
                    // below 7, but a real day is never less than 1, so the index is always at
                    // least firstDay.
                    g.fillOval(x + 1, y + 1, cellWidth - 3, cellHeight - 2);

                    // Draw using the high-contrast color
                    g.setColor(fg[1]);
                    g.drawOval(x + 1, y + 1, cellWidth - 3, cellHeight - 2);

                    // Reset the color index
                    which = 1;
                }

                // Draw the text
                g.setColor(fg[which]);
                // Resets which to 1, so a selected anchor cell draws its text in the normal color
                // on top of the white oval.
                g.drawString(text[index], x + ((cellWidth - fm.stringWidth(text[index])) / 2), y + baseLine);

                // Check if this component has the focus
                if (hasFocus && (index == currentDay)) {
                    // Draw a selected box around this cell
                    g.drawRect(x, y, cellWidth - 1, cellHeight - 1);
                }

                // Move to the next index in the text array
                index++;
            }

            // Blank the area to the right of the calendar
            x += cellWidth;
            // After the inner loop x is the left edge of the last cell; adding one cell width
            // gives the start of the leftover strip.
            g.setColor((row == 0) ? bg[0] : bg[1]);

            // Fill the area
            g.fillRect(x, y, (size.width - insets.right) - x, cellHeight);
        }

        // Uses y from the last loop pass, so the anchor text sits on the bottom grid row, to the
        // right.
        if (anchorText != null) {
            // Store the opposite side x coordinate
            x = (size.width - fm.stringWidth(anchorText)) - 3;

            // Print the text in the focus color
            g.setColor(UIManager.getColor("Button.focus"));
            g.drawString(anchorText, x, y + baseLine);

            // Draw the underline
            g.drawLine(x, (y + baseLine) + 1, x + fm.stringWidth(anchorText), (y + baseLine) + 1);

            // Store the anchor area
            anchorArea = new Rectangle(x, y, size.width - x, size.height - y);
        }

        // Move to the next line
        y += cellHeight;

        // Blank the remainder of the component
        g.setColor(bg[1]);
        // y is now just below the grid; this fills any leftover height.
        g.fillRect(insets.left, y, (size.width - insets.left) - insets.right, (size.height - insets.bottom) - y);
    }

    // Process a mouse click event
    public void mouseClicked(MouseEvent me) {
        // Determine which day may have been clicked on
        int index = (me.getX() / cellWidth) + ((me.getY() / cellHeight) * 7);

        // Start with an invalid day
        int day = Integer.MIN_VALUE;
        
        // Parse the text of the clicked cell, if it is inside the grid
        try {
            // Coordinates are not adjusted for insets, while painting is, so a bordered panel can
            // map a click to a neighboring cell.
            if ((index >= 0) && (index < text.length)) {
                // Header letters and blank cells fail to parse and keep day at MIN_VALUE, so a
                // click on them can fall through to the anchor check.
                day = Integer.parseInt(text[index]);
            }
          }
          catch (NumberFormatException nfe) {
              // Not a day cell
          }
        // A double click also delivers a click count of 1 first, so the date is already set and a
        // second event is fired after it.
        if (day > 0) {
            switch (me.getClickCount()) {
                case 1:
                    // Set and select the current date
                    currentDate.set(Calendar.DAY_OF_MONTH, day);
                    selectCurrentDay();
                    fireActionEvent();
                    break;

                case 2:
                    fireActionEvent();
                    break;
            }
        } else if ((anchorArea != null) && anchorArea.contains(me.getPoint())) {
            switch (me.getClickCount()) {
                case 1:
                    // Reset the date
                    currentDate.setTime(anchorDate.getTime());
                    fireActionEvent(DATE_RESET);

                    // Reformat the calendar
                    refresh();
                    break;

                case 2:
                    fireActionEvent();
                    break;
            }
        }
    }

    // Process mouse events
    public void mousePressed(MouseEvent me) {
        // Request focus
        if (!hasFocus) {
            // Gives the panel focus so arrow keys and Enter are delivered to it.
            requestFocus();
        }
    }

    public void mouseReleased(MouseEvent me) {
    }

    public void mouseEntered(MouseEvent me) {
    }

    public void mouseExited(MouseEvent me) {
    }

    // Process mouse motion events
    public void mouseDragged(MouseEvent me) {
        // Update the mouse cursor
        mouseMoved(me);
    }

    /**
     * Compares cursor identity; getPredefinedCursor returns shared instances, so an unchanged
     * cursor is not set again.
     */
    public void mouseMoved(MouseEvent me) {
        // Assume the cursor is the default
        Cursor cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

        // Check if there is an anchor area
        if ((anchorArea != null) && anchorArea.contains(me.getX(), me.getY())) {
            // Update the cursor
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
        }
        // Check if the cursor changed
        if (getCursor() != cursor) {
            // Update the cursor
            setCursor(cursor);
        }
    }

    // Process focus events
    public void focusGained(FocusEvent fe) {
        // Highlight the current selection
        hasFocus = true;

        // Show the date selection
        repaint();
    }

    public void focusLost(FocusEvent fe) {
        // Unhighlight the current selection
        hasFocus = false;

        // Show the date selection
        repaint();
    }

    // Process key events
    public void keyPressed(KeyEvent ke) {
        // Declare the variables for moving the current day
        int delta = 0, newDay = 0;

        // Make sure no modifiers are specified
        if (ke.getModifiers() == 0) {
            // Process the key
            switch (ke.getKeyCode()) {
                case KeyEvent.VK_LEFT:
                    // Moves stay inside the current month; a step before day 1 or past the last
                    // day is ignored.
                    delta = -1;
                    break;

                case KeyEvent.VK_UP:
                    delta = -7;
                    break;

                case KeyEvent.VK_RIGHT:
                    delta = 1;
                    break;

                case KeyEvent.VK_DOWN:
                    delta = 7;
                    break;
            }
        }
        // Calculate the new day
        newDay = currentDate.get(Calendar.DAY_OF_MONTH) + delta;

        // Make sure the day is within range
        if ((newDay > 0) && (newDay <= daysInMonth)) {
            // Change the day
            currentDate.set(Calendar.DAY_OF_MONTH, newDay);

            // Show the new day
            selectCurrentDay();
        }
        // Check if an arrow key was handled
        if (delta != 0) {
            // Consume the event
            ke.consume();
        }
    }

    public void keyReleased(KeyEvent ke) {
    }

    public void keyTyped(KeyEvent ke) {
        // Check if this is the enter key
        if (ke.getKeyChar() == '\n') {
            // Consume the keystroke
            ke.consume();
            fireActionEvent();
        }
    }

    // Return the action command
    public String getActionCommand() {
        return actionCommand;
    }

    public void setActionCommand(String newCommand) {
        actionCommand = newCommand;
    }

    public void addActionListener(ActionListener newListener) {
        listeners = AWTEventMulticaster.add(listeners, newListener);
    }

    public void removeActionListener(ActionListener newListener) {
        listeners = AWTEventMulticaster.remove(listeners, newListener);
    }

    protected void fireActionEvent() {
        fireActionEvent(actionCommand);
    }

    protected void fireActionEvent(String cmd) {
        // Read the field once so a listener removed during dispatch cannot make it null between
        // the check and the call.
        ActionListener saved = listeners;

        if (saved != null) {
            saved.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, cmd));
        }
    }
}
