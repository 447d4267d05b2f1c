/*
 * Shows a date as medium-format text in a drop-down whose popup holds a CalendarControl. The field
 * keeps its own date apart from the control's working copy and copies it back only when the
 * control reports "DateSelected". When the field is nullable, Delete clears the date. Each change
 * is passed on through fireStateChanged.
 */
package com.obvelor.util.swing.components;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.DateFormat;
import java.util.Calendar;

public class CalendarField extends CustomDropDown
{
	private static final DateFormat formatter =
		DateFormat.getDateInstance(DateFormat.MEDIUM);
	public static final String DATE_CLEARED = "DateCleared";

	private Calendar date;
	private Calendar today;
	private boolean nullable;

	private CalendarControl calendar = null;


	public CalendarField()
	{
		this(null, null);
	}


	public CalendarField(Calendar date)
	{
		this(date, null);
	}


	public CalendarField(String anchorText)
	{
		this(null, anchorText);
	}


	public CalendarField(Calendar date, String anchorText)
	{
		super(false);

		this.date = date;
		this.today  = Calendar.getInstance();
		this.nullable = true;

		// The control gets a clone, so moving through months in the popup never changes date or
		// today.
		Calendar temp = (Calendar)(this.date == null ? this.today : this.date).clone();

		super.setText(determineText());
		super.addToPopup(calendar = new CalendarControl(temp, today, anchorText));

		addKeyListener(this);

		calendar.addActionListener(this);
	}




	// listeners receive the calendar's action events
	public void addActionListener(ActionListener l)
	{
		calendar.addActionListener(l);
		
	}


	public void addKeyListener(KeyListener l)
	{
		if( calendar==null )
		{
			// While the constructor has not yet set calendar, listeners go to the component
			// itself; after that they go to the calendar control and its children, and null is
			// ignored.
			super.addKeyListener(l);
		}
		else if(l!=null)
		{
			calendar.addKeyListener(l);
		}
	}

	private String determineText()
	{
		// The DateFormat is one static instance that all fields share and it is not thread-safe,
		// so its use is serialised; a null date shows as a single space.
		synchronized(formatter)
		{
			return((date == null) ? " " :
						formatter.format(date.getTime()));
		}
	}

	public boolean isNullable()
	{
		return(nullable);
	}

	public void setNullable(boolean state)
	{
		nullable = state;

		if(!nullable && date == null)
		{
			// Stores the today object itself as the date.
			setDate(today);
		}
	}

	public Calendar getDate()
	{
		return(date);
	}

	public void setDate(Calendar date)
	{
		if(date == null && !nullable)
		{
			throw new IllegalArgumentException("Date may not be null.");
		}

		this.date = date;

		if(this.date != null)
		{
			// Passes a clone to the control; a null date leaves the control showing the date it
			// had before.
			calendar.setDate((Calendar)this.date.clone());
		}

		setText(determineText());
		repaint();
	}

	public void keyPressed(KeyEvent e)
	{
        if(e.getModifiers() == 0)
        {
            switch(e.getKeyCode())
            {
                case KeyEvent.VK_DELETE:
                {
                	if(nullable)
                	{
                	    date = null;
                	    e.consume();

						// Goes out through the control's listeners, which include this field, so
						// actionPerformed fires the state change and hides the popup.
						calendar.fireActionEvent(DATE_CLEARED);

						hidePopup();
                	}

                    break;
                }
            }
        }

		// Delete is consumed only when it cleared the date, so every other key still reaches the
		// drop-down's own handling.
		if(!e.isConsumed())
		{
	    	super.keyPressed(e);
		}
	}


    public void actionPerformed(ActionEvent e)
    {
        if(e.getSource() == calendar)
        {
            if("DateSelected".equals(e.getActionCommand()))
            {
                // Cloned because the control's Calendar keeps changing while the user moves
                // through months.
                this.date = (Calendar)calendar.getDate().clone();
                this.fireStateChanged();
            }
            else if(DATE_CLEARED.equals(e.getActionCommand()) && nullable)
            {
                this.fireStateChanged();
            }

	        hidePopup();
        }
        else
        {
            super.actionPerformed(e);
        }
    }


    public void showPopup()
    {
        if(date == null)
        {
            calendar.setDate(today);
        }
        else
        {
            calendar.setDate(date);
        }

        super.showPopup();

        // Focus is asked for after the popup is shown, since a component that is not displayed
        // cannot take focus.
        calendar.setInitialFocus();
    }


    protected void popupClosed()
    {
        setText(determineText());
    }
}
