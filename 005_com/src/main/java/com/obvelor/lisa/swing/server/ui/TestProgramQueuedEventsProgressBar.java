package com.obvelor.lisa.swing.server.ui;

import com.obvelor.lisa.swing.server.SwingTestProgramManager;
import com.obvelor.lisa.swing.server.TestProgramAdapter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;

import javax.swing.JProgressBar;
import javax.swing.Timer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * TestProgramQueuedEventsProgressBar
 * Description: This classs is used to display the progress of the client in 
 * processing the swing test application in the form of the number of events 
 * which have been successfully written to the application-under-test but not
 * yet processed. 
 */
public class TestProgramQueuedEventsProgressBar extends JProgressBar {

	private static final Log logger = LogFactory.getLog("com.obvelor.lisa.swing.server.ui.TestProgramQueuedEventsProgressBar");

	private static final int PROGRESS_BAR_TIMER_DELAY_MILLIS = 1000; //1 second
	private SwingTestProgramManager swingTestProgramManager;
	private Timer updateProgressBarTimer;
	private TestProgramAdapter testProgramAdapter;

	/**
	 * Upper bound for the displayed count. Its digit count (4) also sets the width of the number
	 * in the message.
	 */
	private static final int MAX_QUEUED_EVENT_DISPLAY_COUNT = 9999;

	public TestProgramQueuedEventsProgressBar() {
		super();
		swingTestProgramManager = SwingTestProgramManager.getInstance();

		// Polls the manager once a second while started. A RemoteException clears the bar and
		// stops polling until testProgramStarted starts the timer again.
		updateProgressBarTimer = new Timer(PROGRESS_BAR_TIMER_DELAY_MILLIS, new ActionListener() {
			public void actionPerformed(ActionEvent event) {
                try {
                    if (swingTestProgramManager.isTestProgramRunning()) {
                        updateProgressBar(swingTestProgramManager.getTestProgramNumberOfQueuedEvents());
                    } else {
                        updateProgressBar(0);
                    }
                } catch (RemoteException re) {
                    updateProgressBar(0);
                    updateProgressBarTimer.stop();
                }
			}
		});
		
		// Start the timer if there is already a test application running
		if (swingTestProgramManager.isTestProgramRunning()) {
		    updateProgressBarTimer.start();
		}
		
		testProgramAdapter = new TestProgramAdapter() {
			public void testProgramExited() {
				updateProgressBar(0);
				updateProgressBarTimer.stop();
			}

			public void testProgramProcessExited() {
				updateProgressBar(0);
				updateProgressBarTimer.stop();
			}

			public void testProgramStarted() {
				updateProgressBarTimer.start();
			}
		};
		
		// Registers with the shared manager. Owners must call uninitialize to detach the listener
		// and stop the timer.
		initialize();
 }

	/**
	 * The count is clamped to 0..9999, with a warning logged when it is above the maximum.
	 */
	private void updateProgressBar(int numberOfTestApplicationQueuedEvents) {

		// If the number of queued events is negative, set it to 0.
		if (numberOfTestApplicationQueuedEvents < 0) {
			numberOfTestApplicationQueuedEvents = 0;
		}
		// If the number of queued events is greater than the maximum display count than
		// set it to the maximum display count.
		if (numberOfTestApplicationQueuedEvents > MAX_QUEUED_EVENT_DISPLAY_COUNT) {
			logger.warn("The number of queued events on the client exceeds the maximum display value of " + MAX_QUEUED_EVENT_DISPLAY_COUNT + ".");
			numberOfTestApplicationQueuedEvents = MAX_QUEUED_EVENT_DISPLAY_COUNT;
		}


		// If zero, then create an empty progress bar in a determinate display mode
		// with a blank message as wide as the full remaining-events message.
		if (numberOfTestApplicationQueuedEvents == 0) {
			this.setIndeterminate(false);
			this.setString(getPaddingString(("    " + MAX_QUEUED_EVENT_DISPLAY_COUNT + " event(s) remaining    ").length()));
			this.setStringPainted(true);
		// Otherwise, display the progress bar as an indeterminate progress bar with a 
		// messagee indicating how many events remain.
		} else {
			this.setIndeterminate(true);
			this.setString(getNumberWithPadding(numberOfTestApplicationQueuedEvents) + " event(s) remaining");   
			this.setStringPainted(true);
		}
	}

	public void initialize() {
		swingTestProgramManager.addTestProgramListener(testProgramAdapter);
	}

	public void uninitialize() {
		swingTestProgramManager.removeTestProgramListener(testProgramAdapter);
		updateProgressBarTimer.stop();
	}

	/**
	 * Left-pads to the width of the maximum, e.g. 42 becomes "  42", so the message does not
	 * change width as the count varies.
	 */
	private String getNumberWithPadding(int numberOfTestApplicationQueuedEvents) {
		String intValue = String.valueOf(numberOfTestApplicationQueuedEvents);
		int maxPaddingLength = String.valueOf(MAX_QUEUED_EVENT_DISPLAY_COUNT).length();
		int paddingLength = maxPaddingLength - intValue.length();
		for(int i = 0; i < paddingLength; i++) {
			intValue = " " + intValue;
		}
		return intValue;
	}

	private String getPaddingString(int numberOfSpaces) {
		StringBuffer buf = new StringBuffer();
		for(int i = 0; i < numberOfSpaces; i++) {
			buf.append(" ");
		}
		return buf.toString();
	}
}
