/*
 * Shows a calendar date picker and a TimeField text box side by side in one panel, and treats them
 * as a single date-and-time control. A shared Handler passes on edits from either part, and
 * setEnabled adds its own, as ChangeEvents whose source is this panel. getDateTime puts the chosen
 * day and the typed time together through TimeField.mergeDateTime. main opens a small modal dialog
 * for trying the control by hand.
 */
package com.obvelor.util.swing.controls;

import com.obvelor.util.swing.GridBagHelper;
import com.obvelor.util.swing.components.CalendarField;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public class DateTime
	extends JPanel
	{
	private CalendarField	cf = new CalendarField(Calendar.getInstance(), "Today");
	private TimeField		tf = new TimeField();
	private EventListenerList listenerList = new EventListenerList();
	
	/*================================================================================*/
	
	public DateTime()
		{
		// getDateTime dereferences cf.getDate() with no null check, so the calendar side is kept
		// non-nullable.
		cf.setNullable(false);
		// Layout and listeners go in first; setDateTime then fills both halves from one instant so
		// date and time agree.
		setup();
		setDateTime(new Date());
		}
		
	/*================================================================================*/
	
	public void setDateTime(Date d)
		{
		Date use = d;
		if (use == null) use = new Date();
		Calendar cal = Calendar.getInstance();
		// One instant drives both halves: the calendar gets it as a Calendar, and the time field
		// formats the Date with its pattern, e.g. 14:30 for HH:mm.
		cal.setTime(use);
		cf.setDate(cal);
		tf.setTime(use);
		}
		
	/*================================================================================*/
	
	public void setEnabled(boolean e)
		{
		super.setEnabled(e);
		cf.setEnabled(e);
		tf.setEnabled(e);
		// Listeners are told about enable changes as well as value edits.
		fireStateChanged();
		}
		
	/*================================================================================*/
	
	/**
	 * Convenience Method
	 */
	public boolean isDateTimeValid()
		{
		// Only the typed time is checked; the date side is not.
		return tf.isTimeValid();
		}
		
	/*================================================================================*/
	
	/**
	 * Combines the selected date with the entered time; an invalid time falls back to the current time.
	 */
	public Date getDateTime()
		{
		// Example: the chosen day plus the text 14:30 gives that day at 14:30:00.000; an empty
		// time field is handled like an invalid one.
		return TimeField.mergeDateTime (cf.getDate().getTime(), tf.getTime());
		}
		
	/*================================================================================*/
	
	private void setup()
		{
		Handler handler = new Handler();
		// The layout has zero gaps, so the 4-pixel strut is the only space between the two halves.
		setLayout(new java.awt.FlowLayout(FlowLayout.LEFT, 0, 0));
		
		add(cf);
		add(Box.createHorizontalStrut(4));
		add(tf.getComponent());

		// The calendar reports through ActionListener and the time field through ChangeListener,
		// so one Handler implements both and sends each into fireStateChanged.
		cf.addActionListener(handler);
		tf.addChangeListener(handler);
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

	private void fireStateChanged()
		{
		ChangeEvent event = new ChangeEvent(this);
		// Loops over the array that getListeners returns, so a listener that adds or removes
		// listeners while it is notified does not disturb this pass.
		for (ChangeListener listener: listenerList.getListeners(ChangeListener.class))
			{
			listener.stateChanged(event);
			}
		}

	/*================================================================================*/

	private final class Handler
		implements ActionListener, ChangeListener
		{
		/*=============================================================================
			interface ActionListener
		==============================================================================*/
		
		public void actionPerformed (ActionEvent event)
			{
			fireStateChanged();
			}
		
		/*=============================================================================
			interface ChangeListener
		==============================================================================*/

		public void stateChanged(ChangeEvent event)
			{
			fireStateChanged();
			}
		}
		
	/*================================================================================*/
	
	private void msg(String m)
		{
		JOptionPane.showMessageDialog(this, m, "Time Entry", JOptionPane.INFORMATION_MESSAGE);
		}
		
	/*================================================================================*/
	
	public static void main(String args[])
		{
		JDialog	dlg = new JDialog();
		JPanel	p = new JPanel(new GridBagLayout());
		
		final DateTime	dt = new DateTime();
		
		GridBagHelper.addRow2GB(p, new JLabel("Date/Time:"), dt);
		
		JPanel	bottom = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener()
			{
			public void actionPerformed (ActionEvent e)
				{
				// An invalid time stops here with a dialog; otherwise the merged value is shown.
				if (!dt.isDateTimeValid())
					{
					dt.msg ("Not Valid");
					return;
					}
				Date d = dt.getDateTime();
				// MMMMM gives the full month name, hh a 12-hour clock and aaa the AM/PM marker, so
				// 14:30 shows as 02:30 PM.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MMMMM.dd hh:mm aaa");
				String s = sdf.format (d);
				dt.msg (s);
				}
			});
		bottom.add(ok);
		
		JPanel	all = new JPanel(new BorderLayout());
		all.add(p, BorderLayout.CENTER);
		all.add(bottom, BorderLayout.SOUTH);
		
		dlg.setContentPane(all);
		dlg.setModal(true);
		dlg.pack();
		dlg.show();
		}
	}
