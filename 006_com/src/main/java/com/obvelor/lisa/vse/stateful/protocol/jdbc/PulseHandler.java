/*
 * Keeps a JDBC protocol view current by periodically pulling the loaded driver class names and SQL
 * statistics from an endpoint manager. start must run before any pulse, because pulse reads the
 * endpoints it stores. start clears the views, registers with Pulse for repeated callbacks and
 * runs one pulse right away on a new thread. Each pulse gathers data and builds the statistics
 * model on the calling thread, then applies the results to the Swing components through
 * invokeLater. stop unregisters from Pulse.
 */
package com.obvelor.lisa.vse.stateful.protocol.jdbc;

import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.jdbc.driver.Entity;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.SwingUtilities;

public final class PulseHandler implements PulseCallback {
	/**
	 * Used both as the Pulse registration rate and as the cap on the driver list's visible rows.
	 */
	private static final int REFRESH_RATE = 5;

	private JDBCProtocolHandler theInstance;
	private JComponent owner;
	private JList drivers;
	private StatisticsTree statistics;
	private EndpointManager endpoints;

	public PulseHandler(JDBCProtocolHandler theInstance, JComponent owner, JList drivers, StatisticsTree statistics) {
		super();
		this.theInstance = theInstance;
		this.owner = owner;
		this.drivers = drivers;
		this.statistics = statistics;
	}

	public void start(EndpointManager endpoints) {
		this.endpoints = endpoints;
		if (drivers != null) {
			((DefaultListModel) drivers.getModel()).removeAllElements();
		}
		statistics.clear();
		Pulse.addObject(this, REFRESH_RATE);
		new Thread(
			new Runnable() {
				public void run() {
					pulse();
				}
			}
		).start();
	}

	public void stop() {
		Pulse.removeObject(this);
	}

	public void pulse() {
		// A null driver list component skips the driver query entirely; the statistics are always
		// fetched.
		final List driverList = drivers == null ? null : endpoints.getDriverClassNames();
		Map statsTable = endpoints.getSQLStatistics();
		final StatisticsTree.Node root = StatisticsTree.createStatsModel(statsTable);
		// Component updates are queued onto the Swing event thread because pulse runs on Pulse's
		// or the start thread.
		SwingUtilities.invokeLater(
			new Runnable() {
				public void run() {
					if (drivers != null) {
						updateDriverList(driverList);
						// Shows up to five rows, fewer when the list is shorter, e.g. 3 drivers
						// give 3 visible rows.
						drivers.setVisibleRowCount(StrictMath.min(drivers.getModel().getSize(), REFRESH_RATE));
						drivers.revalidate();
					}
					statistics.updateStatisticsTree(root);
					owner.revalidate();
					owner.repaint();
				}
			}
		);
	}


	/**
	 * Rebuilds the list model from scratch while keeping the user's selection where possible.
	 */
	private void updateDriverList(List driverList) {
		DefaultListModel loadedDrivers = (DefaultListModel) drivers.getModel();
		// The selection is read before the model is cleared, since clearing drops it.
		Object selected = drivers.getSelectedValue();
		loadedDrivers.removeAllElements();
		// An empty driver list shows a single placeholder message instead of leaving the list
		// blank.
		if (driverList.size() == 0) {
			loadedDrivers.addElement(ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PulseHandler.str.0"));
		} else {
			List displayableList = new ArrayList(driverList.size());
			for (Iterator it = driverList.iterator(); it.hasNext(); ) {
				String driverName = (String) it.next();
				// Names with known OEM info are shown as that info object, others as the raw class
				// name.
				OEMDriverInfo info = OEMDriverInfo.getDriverInfo(driverName);
				displayableList.add(info == null ? driverName : (Object) info);
			}
			// Sorting by toString lets mixed strings and info objects sort together by their
			// displayed text, e.g. "b.Driver" and "a.Driver" become "a.Driver", "b.Driver".
			Collections.sort(displayableList, new ToStringSorter());
			for (Iterator it = displayableList.iterator(); it.hasNext(); ) {
				loadedDrivers.addElement(it.next());
			}
		}
		// Reselects the earlier value by equality, without scrolling to it.
		drivers.setSelectedValue(selected, false);
	}


	/**
	 * Sorts objects based on their toString values.
	 *
	 */
	private static final class ToStringSorter implements Comparator {
			public int compare(Object one, Object two) {
				return one.toString().compareTo(two.toString());
			}
	}
}
