package com.obvelor.lisa.gui;

import com.obvelor.lisa.acl.standards.shared.IResource;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.SimulatorServer;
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
 * A panel to control simulators (starting - stopping) test development
 * 
 * @see RunningCSes
 */
public class RunningSims extends JPanel implements PulseCallback {
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

	protected static Log cat = LogFactory.getLog("com.obvelor.lisa.gui.RunningSims");

	LisaUIManager manager = null;
	private Vector allSims;
	private JTable simsTable;

	/**
	 * Constructor.
	 */
	public RunningSims(LisaUIManager manager) {
		// The manager is stored before setup, although setup does not read it.
		this.manager = manager;
		setup();

		Pulse.addSwingObject(this, 10);
	}

	public void pulse() {
		if (isVisible()) {
			buildSimsTable();
		}
	}

	/**
	 * Synced the current state of the simulators with the model
	 */
	private void buildSimsTable() {
		// Replaced wholesale below when a registry is present, so this empty vector is only used
		// when the registry is null.
		allSims = new Vector();

		String[] columns = {
				ModuleLegacy.resources.get("rsim.simulator.col", new String[0]),
				ModuleLegacy.resources.get("rsim.availinstances.col", new String[0]) };
		// allSims is still empty here, so testData always has 100 rows, and rows left unfilled are
		// null and show blank.
		final String[][] testData = new String[allSims.size() + 100][columns.length];
		if (simsTable == null) {
			simsTable = new RunningSimsJTable(new DefaultTableModel(testData, columns));
			StripedTableCellRenderer.installInTable(simsTable, ClientUtils.LISTCOLOR1,
					Color.black,
					new Color(220, 250, 195), Color.black);
			simsTable.setGridColor(Color.gray);
		}

		Thread t = new Thread() {
			public void run() {

				final TestRegistry tr = TestAdmin.getTestRegistry();
				try {

					Vector sims = new Vector();
					// fills the vector with the currently running simulators
					if (tr != null) {
						sims = TestAdmin.allRunningSims();
						allSims = sims;
					}

					List<IResource> simResources = TestAdmin
							.getResourcesFromGrantedResourceGroups(IResource.ResourceTypes.RESOURCE_TYPE_SIMULATOR);

					final String[][] data = sims.size() > testData.length
							? new String[sims.size()][testData[0].length] : testData;

					int row = 0;
					// Reads this pass's own vector of simulators and fills this pass's own rows.
					for (int i = 0; i < sims.size(); i++) {
						final SimulatorServer s = (SimulatorServer) sims.elementAt(i);

						if (LisaSecurityManager
								.isResourceAuthorized(s.getServiceName().getName(), s.getLabName(), simResources)) {
							try {
								data[row][0] = s.getName();
								data[row][1] = String.valueOf(s.getAvailableCapacity());
							} catch (Exception ex) {
								// simulator could not be queried, fill missing cells with placeholders
								cat.info(ModuleLegacy.resources.get("gui.sims.simsprob",
										new String[0]), ex);
								// Only empty cells get placeholders, so a name that was already
								// read is kept when the capacity query fails.
								if (data[row][0] == null) {
									data[row][0] = ModuleLegacy.resources.get("rsim.miasim",
											new String[0]);
								}
								if (data[row][1] == null) {
									data[row][1] = ModuleLegacy.resources.get("common.na",
											new String[0]);
								}
							}
							row++;
						}
					}

					// using the SwingUtils invoke later because that make sure
					// that the model is refreshed
					// on the correct thread i.e. swing thread
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// With no registry the model is left unchanged, so the table keeps
							// showing its last contents.
							if (tr != null) {
								DefaultTableModel dm = (DefaultTableModel) simsTable
										.getModel();
								int currSize = dm.getRowCount();
								int cr = simsTable.getSelectedRow();
								if (currSize > 0) {
									dm.getDataVector().removeAllElements();
								}
								if (data.length > 0) {
									Vector v = dm.getDataVector();
									v.addAll(ClientUtils.convertToVector(data));
								}

								dm.fireTableDataChanged();
								// The selection is kept across refreshes only while the row count
								// matches, which holds while at most 100 servers are listed.
								if (cr != -1 && currSize == data.length) {
									simsTable.getSelectionModel().setSelectionInterval(
											cr, cr);
								}
							}
						}// end run()
					});
				} catch (Exception ex) {
					cat.error(ModuleLegacy.resources.get("gui.sims.simsprob",
							new String[0])
							+ " " + ex.getMessage(), ex);
				}
			}// end run
		};
		t.start();
	}

	/**
	 * Intializes the panel.
	 */
	private void setup() {
		try {
			setLayout(new BorderLayout());
			buildSimsTable();
			JScrollPane jp = new JScrollPane(simsTable);
			add(jp, "Center");
			// The control panel works on the same table instance this class builds, so the table
			// must exist before this line.
			add(new ServiceControlPanel(simsTable, 0, 0), "South");

		} catch (Exception ex) {

			String msg = ModuleLegacy.resources.get("rsim.init.errorex", new String[0])
					+ " " + ex.getMessage();
			LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("rsim.title",
					new String[0]), msg, ex);
		}
	}

}// eof class
