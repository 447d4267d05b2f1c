/*
 * Builds toolbar buttons that export selected transaction frames to a zip file or import a zip
 * file, plus a query that selects imported frames by id. Both buttons share static file choosers
 * whose last directories are saved in and restored from a Memory store. Each approved dialog
 * starts a worker thread that runs the import or export between begin and end invoke
 * notifications, then hands the resulting frame list and file path to an optional listener on the
 * event thread.
 */
package com.obvelor.lisa.remote.devconsole;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.ImportExport;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Provides the interaction with database import/export
 * 
 */
public class DBActions {
	
	private static final Icon EXP = AgentConsole.getIcon("export.png");
	private static final Icon IMP = AgentConsole.getIcon("import.png");
	
	private static final Memory s_memory = Memory.getInstance(DBActions.class.getName());
	
	private static final JFileChooser s_exportChooser = new JFileChooser();
	private static final JFileChooser s_importChooser = new JFileChooser();
	static {
		String lastExpDir = (String)s_memory.get("export");
		String lastImpDir = (String)s_memory.get("import");
		if (lastExpDir != null) {
			s_exportChooser.setCurrentDirectory(new File(lastExpDir));
		}
		if (lastImpDir != null) {
			s_importChooser.setCurrentDirectory(new File(lastImpDir));
		}
	}

	/**
	 * Basic export button, initialize however you want
	 * 
	 * @param table
	 * @param extra
	 * @return configured export button
	 */
	public static JButton setupExport(final JTable table, final ActionListener extra) {
		JButton doExport = new JButton(EXP);
		doExport.setToolTipText("Export selected TransactionFrame(s) from PF Database");
		doExport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int[] rows = table.getSelectedRows();
				// With nothing selected, row 1 is selected and exported instead of row 0, the
				// summary row; a table with one row or none exports nothing.
				if (rows.length == 0) {
					// first row is the summary node
					if (table.getRowCount() <= 1) return;
					table.getSelectionModel().setLeadSelectionIndex(1);
					rows = new int[] {1};
				}
				// Each selected row contributes its frame's root, so rows whose frames share a
				// root object export that root once; rows with a null frame are skipped.
				final Set<TransactionFrame> selectedFrames = new HashSet<>();
				for (int row : rows) {
					TransactionFrame frame = (TransactionFrame)table.getValueAt(row, 0);
					if (frame != null) selectedFrames.add(frame.getRoot());
				}
				s_exportChooser.setAcceptAllFileFilterUsed(false);
				// add in filter for extension
				s_exportChooser.setFileFilter(new FileFilter() {
					public boolean accept(File f) {
						return f.isDirectory() || f.getName().endsWith(".zip");
					}
					public String getDescription() {
						return "Zip files";
					}
				});			
				if (s_exportChooser.showSaveDialog(table) == JFileChooser.APPROVE_OPTION) {
					s_memory.put("export", s_exportChooser.getCurrentDirectory().getAbsolutePath());
					// The export runs off the event thread; the finally block sends the end
					// notification even when the export throws, so it always follows the begin
					// notification.
					new Thread() {
						public void run() {
							AgentConsole.getInstance().onBeginInvoke(null, null);
							try {
								File toFile = s_exportChooser.getSelectedFile();
								// A name without the extension gets it appended, so "report"
								// becomes "report.zip".
								if (!toFile.getName().endsWith(".zip")) toFile = new File(toFile.getAbsolutePath() + ".zip");
								final String path = toFile.getAbsolutePath();
								final List<TransactionFrame> exported = ImportExport.doTransactionsExport(new ArrayList<>(selectedFrames), toFile);
								if (extra != null) {
									SwingUtilities.invokeLater(new Runnable() {
										
										@Override
										public void run() {
											// The listener receives the exported frame list as the
											// event source and the absolute file path as the
											// command.
											extra.actionPerformed(new ActionEvent(exported, 0, path));
										}
									});
								}
							}
							finally {
								AgentConsole.getInstance().onEndInvoke(null, null);
							}
						}
					}.start();
				}
			}
		});
				
		return doExport;
	}

	/**
	 * Basic import button, initialize however you want
	 * 
	 * @param table
	 * @param extra
	 * @return configured import button
	 */
	public static JButton setupImport(final JTable table, final ActionListener extra) {
		JButton doImport = new JButton(IMP);
		doImport.setToolTipText("Import Transactions zip to PF Database");
		doImport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				s_importChooser.setAcceptAllFileFilterUsed(false);
				// add in filter for extension
				s_importChooser.setFileFilter(new FileFilter() {
					public boolean accept(File f) {
						return f.isDirectory() || f.getName().endsWith(".zip");
					}
					public String getDescription() {
						return "Zip files";
					}
				});
				if (s_importChooser.showOpenDialog(table) == JFileChooser.APPROVE_OPTION) {
					s_memory.put("import", s_importChooser.getCurrentDirectory().getAbsolutePath());
					new Thread() {
						public void run() {
							AgentConsole.getInstance().onBeginInvoke(null, null);
							try {
								final List<TransactionFrame> imported = ImportExport.doTransactionsImport(s_importChooser.getSelectedFile());
								if (extra != null) {
									SwingUtilities.invokeLater(new Runnable() {
										
										@Override
										public void run() {
											// The path is read again from the shared chooser when
											// this runs, not captured when the import started.
											extra.actionPerformed(new ActionEvent(imported, 0, s_importChooser.getSelectedFile().getAbsolutePath()));
										}
									});
								}
							}
							finally {
								AgentConsole.getInstance().onEndInvoke(null, null);
							}
						}
					}.start();
				}			
			}
		});
		return doImport;		
	}
	
	/**
	 * Convenient for coupling with persist console to gather the ones just imported
	 * 
	 * @param imported
	 * @return sql query to select what was just imported
	 */
	public static String buildImportQuery(List<TransactionFrame> imported) {
		// Each id is quoted with single quotes doubled, and a final empty literal closes the list
		// so the trailing comma is valid: ids 7 and o'k give "in ('7', 'o''k', '')", and an empty
		// list gives "in ('')".
		StringBuilder sb = new StringBuilder();
		sb.append("select * from lisa_transaction_frame where frame_id in (");
		for (TransactionFrame frame : imported) {
			// quotes in ids are doubled so they stay inside the SQL literal
			sb.append("'").append(String.valueOf(frame.getFrameId()).replace("'", "''")).append("', ");
		}
		sb.append("'')");
		return sb.toString();
	}
}
