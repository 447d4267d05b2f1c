/*
 * Shows coordinator servers in a two-column table of server name and coordinator count, and keeps
 * it current in the background. The constructor builds the table through setup and then registers
 * with Pulse, whose pulse calls rerun buildCSTable while the panel is visible. Each refresh
 * creates the table on the calling thread if it is missing. It then reads the registry and filters
 * servers by granted coordinator resources on a new thread, and hands the filled rows to the Swing
 * event thread, which replaces the model's rows in place.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.acl.standards.shared.IResource;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.CoordinatorServer;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.swing.StripedTableCellRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A panel to control coordinator servers (starting - stopping) test development
 * 
 * @see RunningSims
 */

public class RunningCSes extends JPanel implements PulseCallback {
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

	protected static Log cat = LogFactory.getLog("com.obvelor.lisa.gui.RunningCSes");

	/**
	 * Reset to empty at the start of each refresh, then replaced by the refresh thread with the
	 * fetched servers, but only when a registry exists.
	 */
	private Vector allCSes;
	private JTable csTable;

	/**
	 * Constructor.
	 */
	public RunningCSes(LisaUIManager manager) {
		setup();
		Pulse.addSwingObject(this, 10);
	}

	public void pulse() {
		// A hidden panel starts no refresh thread and no registry query.
		if (isVisible()) {
			buildCSTable();
		}
	}

	/**
	 * Will sync the display with the model.
	 */
	private void buildCSTable() {
		allCSes = new Vector();
		String[] columns = {
				ModuleLegacy.resources.get("rcs.server.col", new String[0]),
				ModuleLegacy.resources.get("rcs.cs.col", new String[0]) };
		// allCSes is always empty here, so the table has at least 100 rows.
		final String[][] testData = new String[allCSes.size() + 100][columns.length];

		// Created here, on the caller's thread, so that setup can wrap csTable in a scroll pane as
		// soon as this call returns; later refreshes reuse it.
		if (csTable == null) {
			csTable = new RunningCsesJTable(new DefaultTableModel(testData, columns));
			StripedTableCellRenderer.installInTable(csTable, ClientUtils.LISTCOLOR1,
					Color.black,
					new Color(240, 208, 163), Color.black);
			csTable.setGridColor(Color.gray);
		}
		Thread t = new Thread() {
			public void run() {
				final TestRegistry tr = TestAdmin.getTestRegistry();
				try {
					Vector cses = new Vector();
					if (tr != null) {
						cses.addAll(TestAdmin.getTestRegistry().getCoordinatorServers(null).values());
						allCSes = cses;
					}

					List<IResource> csResources = TestAdmin
							.getResourcesFromGrantedResourceGroups(IResource.ResourceTypes.RESOURCE_TYPE_COORDINATOR);

					// Keeps the 100-row buffer unless more servers came back; with 130 servers a
					// fresh 130-row array is used, so every authorized server gets a row.
					final String[][] data = cses.size() > testData.length
							? new String[cses.size()][testData[0].length] : testData;

					int row = 0;
					int col = 0;
					for (int i = 0; i < cses.size(); i++) {
						final CoordinatorServer s = (CoordinatorServer) cses.elementAt(i);

						// Servers outside the granted coordinator resources use up no row, so
						// authorized rows stay contiguous from row 0 and the rows after them stay
						// null.
						if (LisaSecurityManager
								.isResourceAuthorized(s.getServiceName().getName(), s.getLabName(), csResources)) {
							try {
								data[row][col++] = s.getName();
								data[row][col++] = String.valueOf(s.getCoordinators().size());
							} catch (Exception ex) {
								// server could not be queried, show placeholders
								col = 0;
								// col was reset to 0 just before this line, so if getCoordinators
								// fails after the name was written, both cells are overwritten
								// with the placeholder texts instead of pairing a real name with a
								// failure value.
								data[row][col++] = ModuleLegacy.resources.get("rcs.miacs",
										new String[0]);
								data[row][col++] = ModuleLegacy.resources.get("common.na",
										new String[0]);
							}
							row++;
						}
						col = 0;
					}
					// using the SwingUtils invoke later because that make sure
					// that the model is refreshed
					// on the correct thread i.e. swing thread
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (csTable == null) {
								csTable = new RunningCsesJTable(new DefaultTableModel(
										data, columns));
								StripedTableCellRenderer.installInTable(csTable,
										ClientUtils.LISTCOLOR1, Color.black,
										new Color(240, 208, 163), Color.black);
								csTable.setGridColor(Color.gray);
							} else if (tr != null) {
								DefaultTableModel dm = (DefaultTableModel) csTable
										.getModel();
								int currSize = dm.getRowCount();
								int cr = csTable.getSelectedRow();

								if (currSize > 0) {
									dm.getDataVector().removeAllElements();
								}

								if (data.length > 0) {
									Vector v = dm.getDataVector();
									v.addAll(ClientUtils.convertToVector(data));
								}

								// The rows were changed directly in the model's data vector, which
								// fires no event, so this call is what makes the table redraw.
								dm.fireTableDataChanged();
								// The selection is restored only when the row count is unchanged,
								// which holds while at most 100 servers are listed.
								if (cr != -1 && currSize == data.length) {
									csTable.getSelectionModel().setSelectionInterval(
											cr, cr);
								}
							}
						}
					});
				} catch (Exception ex) {
					// Any failure in the lookups or in filling rows ends this refresh with two log
					// entries and no change to the model.
					cat.error(ModuleLegacy.resources.get("gui.cses.badcsdata",
							new String[0]), ex);
					cat.error("An error occured while trying refresh the Simulator panel for the test run. "
							+ ex.getMessage(), ex);

				}
			} // run
		};
		t.start();
	}

	/**
	 * Intializes the panel.
	 */
	private void setup() {
		try {
			setLayout(new BorderLayout());
			// Must run before the scroll pane is built, because this is the call that creates
			// csTable.
			buildCSTable();
			JScrollPane jp = new JScrollPane(csTable);
			add(jp, "Center");
			add(new ServiceControlPanel(csTable, 0, 1), "South");

		} catch (Exception ex) {
			String msg = ModuleLegacy.resources.get("rcs.init.errorex", new String[0])
					+ " " + ex.getMessage();
			LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("rcs.title",
					new String[0]), msg, ex);
		}
	}

}// eof class
