/*
 * A right-aligned JLabel whose setText may be called from any thread. The text goes into a pending
 * field guarded by the lock. Off the event thread, invokeLater queues at most one run, which shows
 * whatever text is pending when it executes.
 */
package com.obvelor.util.swing.controls;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class Label
	extends JLabel
	implements Runnable
	{
	private java.util.concurrent.locks.Lock		lock = new java.util.concurrent.locks.ReentrantLock();
	private String			pending = " ";
	private volatile boolean	submitted;


	public Label()
		{
		super(" ", SwingConstants.RIGHT);
		}


	/*================================================================*/


	// lock is still null while the JLabel constructor runs
	public String getText()
		{
		if (lock == null) return super.getText();
		lock.lock();
		try { return pending; } finally { lock.unlock(); }
		}


	public void setText(String text)
		{
		if (lock == null) { super.setText(text); return; }
		lock.lock();
		try
			{
			pending = text;
			updateAsAppropriate();
			}
		finally
			{
			lock.unlock();
			}
		}


	private void updateAsAppropriate()
		{
		// While a run is queued, further calls only replace pending; e.g. three quick calls from a
		// worker lead to one update that shows the third text.
		if (!submitted)
			{
			if (SwingUtilities.isEventDispatchThread())
				{
				super.setText(pending);
				revalidate();
				repaint();
				}
			else
				{
				submitted = true;
				SwingUtilities.invokeLater(this);
				}
			}
		}



	public void run()
		{
		lock.lock();
		try
			{
			super.setText(pending);
			revalidate();
			repaint();
			submitted = false;
			}
		finally
			{
			lock.unlock();
			}
		}
	}
