/*
 * A JProgressBar whose value may be set or bumped from any thread. The count is kept in a field
 * guarded by the lock. Off the event thread a single run is queued to push the count to the bar,
 * and calls made in the meantime are merged into it. The painted "n of max" string is refreshed
 * only at multiples of the threshold or at the maximum.
 */
package com.obvelor.util.swing.controls;

import java.text.NumberFormat;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public final class ProgressBar
	extends JProgressBar
	implements Runnable
	{
	private static final NumberFormat	Number_Format = NumberFormat.getInstance();

	private java.util.concurrent.locks.Lock	lock = new java.util.concurrent.locks.ReentrantLock();

	private int		value = 0;
	private int		updateThreshhold = 1;
	private volatile boolean	submitted;


	public ProgressBar()
		{
		super();
		setStringPainted(true);
		setString(" ");
		}


	/*================================================================*/


	public int getValue()
		{
		// Returns the field, which can be ahead of what the bar shows until the queued run
		// executes.
		lock.lock();
		try
			{
			return value;
			}
		finally
			{
			lock.unlock();
			}
		}


	/*================================================================*/


	public void setValue(int newValue)
		{
		lock.lock();
		try
			{
			value = newValue;
			updateAsAppropriate();
			}
		finally
			{
			lock.unlock();
			}
		}


	/*================================================================*/


	public int getUpdateThreshhold()
		{
		return updateThreshhold;
		}


	public void setUpdateThreshhold(int updateThreshhold)
		{
		this.updateThreshhold = updateThreshhold;
		}


	/*================================================================*/


	public void bump()
		{
		lock.lock();
		try
			{
			value++;
			updateAsAppropriate();
			}
		finally
			{
			lock.unlock();
			}
		}


	/*================================================================*/


	private void updateAsAppropriate()
		{
		if (!submitted)
			{
			if (SwingUtilities.isEventDispatchThread())
				{
				updateProperties();
				}
			else
				{
				submitted = true;
				SwingUtilities.invokeLater(this);
				}
			}
		}


	private void updateProperties()
		{
		super.setValue(value);
		// Example with threshold 10 and maximum 95: at 37 the bar moves but the string keeps its
		// last text, at 40 it reads 40 of 95, and at 95 it always updates. The threshold must be
		// non-zero, since % by zero throws ArithmeticException.
		if (value % updateThreshhold == 0 || value >= getMaximum())
			{
			setString(Number_Format.format(value) + " of " + Number_Format.format(getMaximum()));
			}
		}


	public void run()
		{
		lock.lock();
		try
			{
			updateProperties();
			submitted = false;
			}
		finally
			{
			lock.unlock();
			}
		}
	}
