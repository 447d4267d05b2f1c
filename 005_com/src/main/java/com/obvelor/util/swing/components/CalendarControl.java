/*
 * Shows one month of a date as a month spinner, a year spinner and two arrow buttons above a
 * CalendarPanel, and reports a chosen date as an action event. The arrows, spinners and panel all
 * change the one Calendar held in currentDate, which the panel also holds, and each change ends in
 * showCurrentMonth, which pushes the date back into the spinners and refreshes the panel. The
 * listening flag stops those spinner updates from coming back through stateChanged. Enter from any
 * child, or a non-reset action from the panel, fires the current action command to the registered
 * listeners.
 */
package com.obvelor.util.swing.components;

import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.AWTEventMulticaster;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CalendarControl extends JPanel
                             implements ActionListener, ChangeListener, KeyListener
{

    /**
     * DateFormatSymbols.getMonths gives 13 names, the last one empty for the Gregorian calendar,
     * so index i matches Calendar.MONTH value i.
     */
    private static String[]    MONTHS     = new DateFormatSymbols().getMonths();
    private static final String LEFT_ARROW  = "\u2190";
    private static final String RIGHT_ARROW = "\u2192";
    private Calendar            currentDate;
    private JButton             leftArrow;
    private JSpinner            month;
    private JSpinner            year;
    private JButton             rightArrow;
    private CalendarPanel       calendarPanel;
    private String              actionCommand;

    private ActionListener      listeners;
    /**
     * Cleared while showCurrentMonth sets the spinners, so their change events are ignored rather
     * than starting another update.
     */
    private transient boolean   listening;

    public CalendarControl()
    {
        this(null, null, null);
    }

    public CalendarControl(Calendar date, Calendar anchorDate, String anchorText)
    {
        currentDate = date == null ? Calendar.getInstance() : date;

        leftArrow   = createButton(LEFT_ARROW);
        month       = createMonthSpinner();
        year        = createYearSpinner();
        rightArrow  = createButton(RIGHT_ARROW);
        // The panel gets the same Calendar object as currentDate, so setDate copies a time into it
        // and never replaces it.
        calendarPanel = new CalendarPanel(currentDate);
        actionCommand = "DateSelected";

        calendarPanel.setAnchor(anchorDate, anchorText);

        super.setLayout(new ExpressionLayout());
        add(leftArrow, "name = 'leftArrow'; h = max(h, month.h, year.h, rightArrow.h)");
        add(month,     "name = 'month'; x = leftArrow.rx + 1; h = leftArrow.h; place: rx = year.x - 1");
        add(year,      "name = 'year'; h = leftArrow.h; size: x = month.rx + 1; place: x = rightArrow.x - w - 1");
        add(rightArrow, "name = 'rightArrow'; h = leftArrow.h; size: x = year.rx + 1; place: x = parent.rx - w - 1");
        add(calendarPanel, "name = 'calendar'; y = leftArrow.by + 1; place: rx = parent.rx; by = parent.by");

        calendarPanel.addActionListener(this);
        leftArrow.addActionListener(this);
        rightArrow.addActionListener(this);
        // Passing this through the overridden addKeyListener also attaches it to the spinners and
        // the panel, so Enter works wherever focus is.
        addKeyListener(this);

        showCurrentMonth();
    }



    private JButton createButton(String lbl)
    {
        JButton rv  = new JButton(lbl);

        rv.setMargin(new Insets(0, 0, 0, 0));
        rv.setFocusPainted(false);
        rv.setBorderPainted(false);

        return rv;
    }

    private JSpinner createMonthSpinner()
    {
        List<String> monthList = new ArrayList<String>(Arrays.asList(MONTHS));


        // remove the empty 13th month label from the list
        monthList.remove(12);

        SpinnerListModel ml = new SpinnerListModel(monthList);
        JSpinner         rv = new JSpinner(ml);

        ml.addChangeListener(this);

        return rv;
    }

    private JSpinner createYearSpinner()
    {
        // The start value of 2000 is replaced by showCurrentMonth; a year outside 1000 to 9999
        // cannot be chosen here.
        SpinnerNumberModel m = new SpinnerNumberModel(2000, 1000, 9999, 1);
        JSpinner           c = new JSpinner(m);

        c.setEditor(new JSpinner.NumberEditor(c, "#0"));
        m.addChangeListener(this);

        return c;
    }

    private void showCurrentMonth()
    {
        listening = false;
        month.setValue(MONTHS[currentDate.get(Calendar.MONTH)]);
        year.setValue(new Integer(currentDate.get(Calendar.YEAR)));

        calendarPanel.refresh();
        listening = true;
    }

    /**
     * Returns the live Calendar that the control keeps changing, so callers that need a stable
     * value should clone it.
     */
    public Calendar getDate()
    {
        return currentDate;
    }

    public void setDate(Calendar date)
    {
        if(date != null)
        {
            // Copies only the time, so the panel keeps working on the same shared Calendar.
            currentDate.setTime(date.getTime());
            showCurrentMonth();
        }
    }

    public void addKeyListener(KeyListener l)
    {
        super.addKeyListener(l);

        month.addKeyListener(l);
        year.addKeyListener(l);
        calendarPanel.addKeyListener(l);
    }

    public void removeKeyListener(KeyListener l)
    {
        super.removeKeyListener(l);

        month.removeKeyListener(l);
        year.removeKeyListener(l);
        calendarPanel.removeKeyListener(l);
    }

    public void setInitialFocus()
    {
        calendarPanel.requestFocus();
    }

    public boolean isFocusCycleRoot()
    {
        return true;
    }

    /**
     * Ignores every call, so the ExpressionLayout set through super.setLayout in the constructor
     * stays in place.
     */
    public void setLayout(LayoutManager layout)
    {
        ;
    } // Prohibit change.

    public void stateChanged(ChangeEvent e)
    {
        if (listening)
        {
            Object source = e.getSource();

            if (source == month.getModel())
            {
                String name = (String) month.getValue();

                // Finds the index of the chosen month name and uses it as the Calendar.MONTH
                // value.
                for (int i = 0; i < MONTHS.length; i++)
                {
                    if (name.equals(MONTHS[i]))
                    {
                        currentDate.set(Calendar.MONTH, i);
                        stepBackIfOverflowed(i);
                    }
                }
            }
            else if (source == year.getModel())
            {
                // Saved before the year changes so that a 29 February moved to a non-leap year can
                // be pulled back.
                int shownMonth = currentDate.get(Calendar.MONTH);

                currentDate.set(Calendar.YEAR, ((Number) year.getValue()).intValue());
                stepBackIfOverflowed(shownMonth);
            }

            showCurrentMonth();
        }
    }

    // if the day overflowed past the given month into the next, step back to its last day
    private void stepBackIfOverflowed(int month)
    {
        // For example, 31 January set to month 1 in 2023 rolls over to 3 March; the month is then
        // 2, not 1, so 3 days are taken off, which gives 28 February.
        if (currentDate.get(Calendar.MONTH) != month)
        {
            int adjust = currentDate.get(Calendar.DATE);

            currentDate.add(Calendar.DATE, - adjust);
        }
    }

    public void keyPressed(KeyEvent e)
    {
    	// Only a plain Enter with no modifier keys fires the event.
    	if(e.getModifiers() == 0)
    	{
	        switch (e.getKeyCode())
	        {
	        	case KeyEvent.VK_ENTER:
	                fireActionEvent(actionCommand);
	                break;
	    }
    	}
    }

    public void keyReleased(KeyEvent e)
    {
    	
    }

    public void keyTyped(KeyEvent e)
    {
    	
    }


    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == leftArrow)
        {
            // Calendar.add keeps the day inside the new month, so 31 March minus one month gives
            // the last day of February.
            currentDate.add(Calendar.MONTH, -1);
            showCurrentMonth();
        }
        else if (e.getSource() == rightArrow)
        {
            currentDate.add(Calendar.MONTH, 1);
            showCurrentMonth();
        }
        else if (e.getSource() == calendarPanel)
        {
            // "DateReset" only shows the month again; any other command from the panel counts as a
            // chosen date.
            if ("DateReset".equals(e.getActionCommand()))
            {
                showCurrentMonth();
            }
            else
            {
                fireActionEvent(actionCommand);
            }
        }
    }

    public String getActionCommand()
    {
        return(actionCommand);
    }

    public void setActionCommand(String newCommand)
    {
        actionCommand = newCommand;
    }

    public void addActionListener(ActionListener l)
    {
        listeners = AWTEventMulticaster.add(listeners, l);
    }

    public void removeActionListener(ActionListener l)
    {
        listeners = AWTEventMulticaster.remove(listeners, l);
    }

    /**
     * Package-private so that CalendarField can send its DATE_CLEARED command to the same
     * listeners; with no listeners nothing is fired.
     */
    void fireActionEvent(String sCmd)
    {
        if (listeners != null)
        {
            listeners.actionPerformed(new ActionEvent(this,
                    ActionEvent.ACTION_PERFORMED, sCmd));
        }
    }
}
