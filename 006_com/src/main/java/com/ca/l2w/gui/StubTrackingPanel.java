package com.ca.l2w.gui;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.gui.EventPanel;

import java.awt.BorderLayout;
import java.rmi.RemoteException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Tracks the events the virtual service sends to the coordinator of its run; a null coordinator
 * gives an empty table.
 */
public class StubTrackingPanel extends JPanel {

	private static final Log LOGGER = LogFactory.getLog(StubTrackingPanel.class);
	
	private final EventPanel eventPanel;
	
	public StubTrackingPanel(Coordinator coordinator) {
		
		setLayout(new BorderLayout());
		
		eventPanel = new EventPanel(coordinator, this);
		
		try {
			// A filter of exactly {-1} excludes no event.
			eventPanel.getEventModel().setEventFilter(new int[] { -1 });
		} catch (RemoteException e) {
			LOGGER.error("Unable to listen to the coordinator", e);
		}
		
		add(eventPanel, BorderLayout.CENTER);
	}
	
	public JComponent getComponent() {
		return this;
	}
}
