/*
 * Wraps a JTextField, returned by getComponent, as a time entry box. Its text is parsed with a
 * strict SimpleDateFormat, HH:mm unless another pattern is given. A ChangeEvent is sent when focus
 * leaves and the text differs from what it was when focus arrived. With focus validation on, a bad
 * value also brings up an error dialog and takes focus back. mergeDateTime is a static helper that
 * places a parsed time onto a date.
 */
package com.obvelor.util.swing.controls;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public class TimeField
	{
	private	SimpleDateFormat	sdf;
	private JTextField			timeTF = null;
	private boolean				required = false;
	private boolean				doFocusValidation = false;
	private String				originalValue;
	
	private EventListenerList listenerList = new EventListenerList();
	
	/*================================================================================*/

	public TimeField()
		{
		this (null, false);
		}

	/*================================================================================*/
	
	public TimeField(String fmt, boolean required)
		{
		this.required = required;
		
		if (fmt == null) fmt = "HH:mm";
		
		// The width follows the pattern: HH:mm has 5 characters, and 6.25 is truncated to 6
		// columns.
		timeTF = new JTextField ((int)(fmt.length() * 1.25));
		sdf = new SimpleDateFormat(fmt);
		// Non-lenient parsing rejects out-of-range fields such as 25:00 or 12:75 instead of
		// rolling them over.
		sdf.setLenient(false);
		
		timeTF.addFocusListener (new FocusListener()
			{
			public void focusGained(FocusEvent e)
				{
				originalValue = timeTF.getText();
				}
			
			public void focusLost(FocusEvent e)
				{
				// The change event fires before validation, so listeners also hear about edits
				// that turn out to be invalid.
				if (!originalValue.equals(timeTF.getText())) fireChangeEvent(); // Can't short circuit this one out
					
				if (!doFocusValidation) return;
				
				if (!isTimeValid())
					{
					error ("The time entered is invalid.  Please use the form " + sdf.toPattern());
					timeTF.requestFocus();
					}
				}
			});
		}
		
	/*================================================================================*/

	public void addChangeListener(ChangeListener l)
		{
		if (l != null) listenerList.add(ChangeListener.class, l);
		}
		
	/*================================================================================*/

	public void removeChangeListener(ChangeListener l)
		{
		if (l != null) listenerList.remove(ChangeListener.class, l);
		}

	/*================================================================================*/

	private void fireChangeEvent()
		{
		ChangeEvent event = new ChangeEvent(this);
		for (ChangeListener listener: listenerList.getListeners(ChangeListener.class))
			{
			listener.stateChanged(event);
			}
		}

	/*================================================================================*/
	
	public void setEnabled(boolean e)
		{
		timeTF.setEnabled(e);
		}
		
	/*================================================================================*/
	
	/**
	 * Only implements vetoing by focus exit on bad data
	 */
	public void setFocusValidation(boolean on)
		{
		doFocusValidation = on;
		}
		
	/*================================================================================*/
	
	public Component getComponent()
		{
		return timeTF;
		}
		
	/*================================================================================*/
	
	public void setTime(Date tm)
		{
		String s = sdf.format(tm);
		// Sets the text directly; no ChangeEvent fires, since those come only from focus loss.
		timeTF.setText(s);
		}
		
	/*================================================================================*/
	
	public Date getTime()
		{
		try
			{
			// Returns null both for an accepted empty field and for unparseable text; isTimeValid
			// tells the two apart.
			Date d = tryGetTime();
			return d;
			}
		catch (Exception ex)
			{
			return null;
			}
		}
		
	/*================================================================================*/
	
	public boolean isTimeValid()
		{
		try
			{
			tryGetTime();
			return true;
			}
		catch (Exception ex)
			{
			return false;
			}
		}
		
	/*================================================================================*/
	
	private Date tryGetTime()
		throws ParseException
		{
		String s = timeTF.getText();
		
		if (!required && s == null) return null;
		// An empty field means no time, and is valid unless the field is required.
		if (s.length() == 0)
			{
			if (required) throw new ParseException(s, 0);
			return null;
			}
		else
			{
			ParsePosition pos = new ParsePosition(0);
			Date nd = sdf.parse(s, pos);
			// The whole text must be consumed: 12:30x stops at index 5, not 6, and is rejected.
			// Only the time-of-day fields of the result are used by mergeDateTime.
			if (nd == null || pos.getIndex() != s.length()) throw new ParseException(s, pos.getIndex());
			return nd;
			}
		}

	/*================================================================================*/
	
	private void error(String msg)
		{
		JOptionPane.showMessageDialog (timeTF, msg, "Time Entry", JOptionPane.ERROR_MESSAGE);
		}
		
	/*================================================================================*/
	
	public static Date mergeDateTime (Date date, Date time)
		{
		// Both calendars use the default time zone, and a null time takes the current clock time.
		Calendar timeC = Calendar.getInstance();
		
		if (time == null) timeC.setTime(new Date());
		else timeC.setTime(time);
		
		Calendar dateC = Calendar.getInstance();
		dateC.setTime(date);
		
		// Copies hour, minute, second and millisecond onto the day of date, which must be
		// non-null; e.g. date at midnight and time 09:05 give that day at 09:05:00.000.
		dateC.set (Calendar.HOUR_OF_DAY, timeC.get(Calendar.HOUR_OF_DAY));
		dateC.set (Calendar.MINUTE, timeC.get(Calendar.MINUTE));
		dateC.set (Calendar.SECOND, timeC.get(Calendar.SECOND));
		dateC.set (Calendar.MILLISECOND, timeC.get(Calendar.MILLISECOND));
		
		return dateC.getTime();
		}
	}
