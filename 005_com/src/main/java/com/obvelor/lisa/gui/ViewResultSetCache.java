/*
 * Shows a ResultSetCache as a table in a result view and, in the test case editor, lets the user
 * turn the table selection into filters or an assertion on the current test node. setResult builds
 * a ResultSetPanel from the result, and display puts it on screen, or shows the not-a-result-set
 * message if setResult got anything else. Each generator button reads the master panel's test case
 * and node and the table selection, builds a ParameterList, attaches a FilterController or
 * AssertController to the node, pushes an event on the node's event manager and refreshes a
 * showing editor. doDialog wraps a master panel in its own dialog, and saveToFile writes the
 * node's return value as text.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.DefaultAssertController;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.resultset.AssertResultSetValue;
import com.obvelor.lisa.resultset.ResultSetCache;
import com.obvelor.lisa.resultset.ResultSetFindValueGetValueFilter;
import com.obvelor.lisa.resultset.ResultSetPanel;
import com.obvelor.lisa.resultset.ResultSetValueFilter;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Generates a Panel that shows the results of a ResultSetCache object in a JTable.
 */
public class ViewResultSetCache extends ViewResultsPanel {

	/**
	 * Builds a dialog around a new ViewResultMasterPanel bound to tc and node, with one Close
	 * button that serves as both the Enter and the Escape button, then shows it modal or not as
	 * isModal says.
	 */
	public static void doDialog(Component f, TestCaseInfo tc, TestNodeInfo node, boolean isModal) {
		final JDialog dlg = ITKODialog.makeDialog(f);
		dlg.setSize(640,480);
		dlg.setTitle(ModuleLegacy.resources.get("gui.vjdbc.title"));
		JPanel p = new JPanel(new BorderLayout());
		ViewResultMasterPanel mp = new ViewResultMasterPanel(false, true);
		mp.setNodeInfo(tc,node);
		p.add(mp,BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));

		JButton ok = new JButton(ModuleLegacy.resources.get("gui.vjdbc.closeB"));
		buttons.add(ok);
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dlg.dispose();
			}
		});

		p.add(buttons,BorderLayout.SOUTH);
		dlg.setContentPane(p);
		p.setPreferredSize(new Dimension(400,200));
		ITKODialog.assignEnterEscButtons(p, ok, ok);
		SwingMisc.showDialogBox(dlg,isModal);
	}

	/**
	 * Created only by setup when the master panel is in editor mode and not in explorer mode, so
	 * null means no generator buttons; display adds it again after clearing the panel.
	 */
	JPanel editButtons = null;

	/**
	 * Constructor.
	 * @param mp Master panel for this view.
	 */
	public ViewResultSetCache(ViewResultMasterPanel mp) {
		super(mp);
		// Kept in this class's own field because the base class field is private; the generator
		// methods and saveToFile read the test case and node through this field.
		this.mp = mp;
		// setup reads the master panel's modes, which super has already stored, so it can run
		// here.
		setup();
	}

	/**
	 * This initializes the panel. Called from the constructor.
	 */
	protected void setup() {
		setLayout(new BorderLayout());

		// in test case editor, show buttons
		if(getViewResultMasterPanel().isEditorMode() && !getViewResultMasterPanel().isExplorerMode())
		{
			// The button bar is added at the south now so it shows even before display runs.
			editButtons = new LisaGradientPanel(new FlowLayout(FlowLayout.CENTER));

			JButton genRSFVGV = ButtonManager.makeIconButton(ModuleLegacy.resources.get("rset.findvgetvfilter.genvalue4valuefilter"),
					ModuleLegacy.resources.getIcon("icon.filtervalue4value"), new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							genFilterValue4Value();
						}
					});
			editButtons.add(genRSFVGV);

			JButton genPPS = ButtonManager.makeIconButton(ModuleLegacy.resources.get("gui.vjdbc.genvaluefilter"),
			                                              ModuleLegacy.resources.getIcon("icon.direction-arrows"),
			                                              new ActionListener() {
				                                              public void actionPerformed(ActionEvent e) {
					                                              genFilterColRow();
				                                              }
			                                              });
			editButtons.add(genPPS);

			JButton genCR = ButtonManager.makeIconButton(ModuleLegacy.resources.get("gui.vjdbc.gencellvaluefilter"),
					ModuleLegacy.resources.getIcon("icon.merge-left"), new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							genCheckResultValue();
						}
					});
			editButtons.add(genCR);

			add(editButtons, BorderLayout.SOUTH);
		}
	}

	/**
	 * Sets the object to display in this panel.
	 * @param o Object to view.
	 */
	public void setResult(Object o) {
		// Any value that is not a ResultSetCache, null included, clears both fields, so display
		// shows the message and each generator method returns early on a null rsp.
		if(!(o instanceof ResultSetCache)) {
			rsp = null;
			rsc = null;
			setNothingToShowMsg(ModuleLegacy.resources.get("gui.vjdbc.notaresset"));
			return;
		}
		rsc = (ResultSetCache)o;
		// A new table panel is made on each call, but it stays off screen until display runs.
		rsp = new ResultSetPanel(rsc);
	}

	/**
	 * Called when display should be populated to user.
	 */
	public void display() {
		if(rsp == null) {
			showNothingDoing(this);
		}
		else {
			// removeAll also drops the button bar, which is why editButtons is added again below.
			removeAll();
			add(rsp,BorderLayout.CENTER);
			if(editButtons != null)
				add(editButtons,BorderLayout.SOUTH);
			SwingMisc.repaintContainer(this);
		}
	}
	
	/**
	 * Generates a FilterController with a ResultSetValueFilter for the single
	 * selected cell, storing the cell's value in a property entered by the user.
	 */
	private void genFilterColRow() {
		TestCaseInfo tc = mp.getTc();
		TestNodeInfo node = mp.getNode();
		// Without a test case, a node and a loaded table there is nothing to attach a filter to,
		// so the click does nothing.
		if(tc == null || node == null || rsp == null) return;

		JTable t = rsp.getTable();
		int rows = t.getSelectedRowCount();
		int cols = t.getSelectedColumnCount();
		// A selection of several cells is refused here; an empty selection counts as zero and is
		// caught next by the -1 check.
		if(rows > 1 || cols > 1) {
			LisaGuiPanel.infoMsg(null, ModuleLegacy.resources.get("gui.vjdbc.titlePropertykey"),
					 ModuleLegacy.resources.get("gui.vjdbc.selectonecell"));
			return;
		}
		int row = t.getSelectedRow();
		int col = t.getSelectedColumn();
		if(row == -1 || col == -1) {
			LisaGuiPanel.infoMsg(this, ModuleLegacy.resources.get("gui.vjdbc.jdbcressettitleMsg"),
					 ModuleLegacy.resources.get("gui.vjdbc.selectcell"));
			return;
		}

		String prop = LisaGuiPanel.getTextField(this, ModuleLegacy.resources.get("gui.vjdbc.enterpropkey"),
								   ModuleLegacy.resources.get("gui.vjdbc.enterpropkey"));
		// A null property key is taken as a cancel, and no filter is made.
		if(prop == null) return;

		// Only the column becomes one-based, so selected view column 0 is passed as "1"; the row
		// goes in as the table's selected row index unchanged.
		col++; // one based
		ParameterList pl = new ParameterList();
		pl.addParameter(new Parameter(ResultSetValueFilter.COL_PARAM_DESC,ResultSetValueFilter.COL_PARAM,String.valueOf(col), Integer.class));
		pl.addParameter(new Parameter(ResultSetValueFilter.ROW_PARAM_DESC,ResultSetValueFilter.ROW_PARAM,String.valueOf(row), Integer.class));
		pl.addParameter(new Parameter(ResultSetValueFilter.PROP_PARAM_DESC,"prop", prop, TestExec.PROPERTY_PARAM_TYPE));
		// The filter class is named by a string; the controller is bound to tc and node, appended
		// to the node's filters, and the "Filter" event and editor refresh follow.
		FilterController fc = new FilterController("com.obvelor.lisa.resultset.ResultSetValueFilter",pl);
		fc.setEditorTarget(tc,node);
		node.filters.add(fc);
		node.evMgr.pushEvent("Filter");
		TestCaseEditor mw = TestCaseEditor.getShowingInstance();
		if(mw != null)
			mw.getModelEditor().refresh();
	}

	/**
	 * Generates a FilterController with a ResultSetFindValueGetValueFilter.
	 */
	private void genFilterValue4Value() {
		TestCaseInfo tc = mp.getTc();
		TestNodeInfo node = mp.getNode();
		if(tc == null || node == null || rsp == null) return;

		JTable t = rsp.getTable();
		int[] rows = t.getSelectedRows();
		int[] cols = t.getSelectedColumns();

		// This needs exactly one selected row and at least two selected columns, one to search and
		// one to read; rows[0] below is the selected row.
		if(rows != null && rows.length == 1 && cols != null && cols.length >= 2) {
			String[] cNames = new String[cols.length];
			for(int i=0;i<cols.length;i++) 
				cNames[i] = t.getColumnName(cols[i]);

			// The result holds the search column name, the read column name, the search column's
			// value in the selected row and the property key, in that order; for row 3 with
			// columns A and B selected the dialog offers A and B in both lists.
			String[] values = doValue4ValueDialog(this, cNames, t, rows[0]);
			if(values == null) return; //user canceled
			String exCol = values[0]; 
			String getCol = values[1];
			String expression = values[2];
			String prop = values[3];

			// The property can still be null when the field was left empty and the user then
			// cancelled the second prompt.
			if(prop == null) return;

			ParameterList pl = new ParameterList();
			pl.addParameter(new Parameter(ResultSetFindValueGetValueFilter.COL_PARAM_DESC,ResultSetFindValueGetValueFilter.COL_PARAM,exCol,String.class));
			pl.addParameter(new Parameter(ResultSetFindValueGetValueFilter.GETCOL_PARAM_DESC,ResultSetFindValueGetValueFilter.GETCOL_PARAM,getCol,String.class));
			pl.addParameter(new Parameter(ResultSetFindValueGetValueFilter.EXPRESSION_PARAM_DESC,ResultSetFindValueGetValueFilter.EXPRESSION_PARAM,expression,String.class));
			pl.addParameter(new Parameter(ResultSetFindValueGetValueFilter.PROP_PARAM_DESC,"prop", prop, TestExec.PROPERTY_PARAM_TYPE));

			FilterController fc = new FilterController("com.obvelor.lisa.resultset.ResultSetFindValueGetValueFilter",pl);
			fc.setEditorTarget(tc, node);
			node.filters.add(fc);
			node.evMgr.pushEvent("Filter");
			TestCaseEditor mw = TestCaseEditor.getShowingInstance();
			if(mw != null) mw.getModelEditor().refresh();
		} else {
			LisaGuiPanel.infoMsg(this, ModuleLegacy.resources.get("rset.findvgetvfilter.titleMsg"),
					ModuleLegacy.resources.get("rset.findvgetvfilter.needtoselect"));
			return;
		}
	}

	/**
	 * Generates an AssertController with a AssertResultSetValue assertion.
	 */
	private void genCheckResultValue() {
		TestCaseInfo tc = mp.getTc();
		TestNodeInfo node = mp.getNode();
		if(tc == null || node == null || rsp == null) return;
		// The node list is filled from every node of the test case, and the node the user picks is
		// set below as the assertion's then target.
		NodeListDropdown nld = new NodeListDropdown(ModuleLegacy.resources.get("gui.vjdbc.selectnode"));
		nld.setList(tc.getNodes());
		boolean res = LisaGuiPanel.makeSimpleDialog(this,ModuleLegacy.resources.get("gui.vjdbc.genjdbcrsvalue"), null, nld, null, true);

		TestNodeInfo tni = nld.getCurrentNode();
		// The node dialog comes before the selection check, so a missing cell selection is
		// reported only after a node was chosen.
		if(!res || tni == null) return;

		JTable t = rsp.getTable();
		int row = t.getSelectedRow();
		// The column becomes one-based here, so no selection gives -1 + 1 = 0, which the col < 1
		// test catches.
		int col = t.getSelectedColumn()+1;
		if(row == -1 || col < 1) {
			LisaGuiPanel.infoMsg(this, ModuleLegacy.resources.get("gui.vjdbc.jdbcressettitleMsg"),
					 ModuleLegacy.resources.get("gui.vjdbc.selectcell"));
			return;
		}

		AssertControllerBase ac = new DefaultAssertController();
		ac.setEditorTarget(node.getTestCaseInfo(),node);
		ac.setType("com.obvelor.lisa.resultset.AssertResultSetValue");
		ac.setAssertTrue(false);
		// The generated name is passed through createUniqueName before it is set.
		ac.setName(ac.createUniqueName(ac.generateName()));
		ParameterList pl = new ParameterList();
		pl.addParameter(new Parameter(AssertResultSetValue.COLUMN_DESC,"column",String.valueOf(col)));
		// The regEx value is read from the cache with the table's row index and the one-based
		// column.
		pl.addParameter(new Parameter(AssertResultSetValue.REGEX_DESC,"regEx",rsc.getValue(row,col)));
		ac.setCustomParameters(pl);
    ac.setThen(tni.getDisplayName());

		node.results.add(ac);
		node.evMgr.pushEvent("CheckResult");
		TestCaseEditor mw = TestCaseEditor.getShowingInstance();
		if(mw != null)
			mw.getModelEditor().refresh();
	}

	ResultSetPanel rsp = null;
	ResultSetCache rsc = null;
	ViewResultMasterPanel mp = null;
	/**
	 * Static, so every instance of this view shares the same value.
	 */
	private static String lastSavedPath = ".";

	/**
	 * Called when you need to save result to a file.
	 */
	public void saveToFile() {
		try {
			TestCaseInfo tc = mp.getTc();
			TestNodeInfo node = mp.getNode();
			if(tc == null || node == null) return;
			// What is saved is the node's return value as text, not the table; a null return value
			// throws here and ends in the error message below.
			String res = node.getRet().toString();
			File f = ITKODialog.getAFile(ModuleLegacy.resources.get("gui.vjdbc.savejdbcres"),true, this, true);
			if(f == null) return;
			// lastSavedPath holds the full path of the last saved file, not a directory, and that path
			// is also the write target.
			lastSavedPath = f.getAbsolutePath();
			StreamHelp.writeFileOfString(lastSavedPath,res);
		} catch(Exception ex) {
			LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("gui.vjdbc.jdbcressettitleMsg"),
							ModuleLegacy.resources.get("gui.vjdbc.badsave") + " " + ex.toString(), ex);
		}
	}

	/**
	 * Makes a dialog box to select values for generating the ResultSetFindValueGetValue
	 * filter.
	 * @param c Parent component.
	 * @param cols Array of column names.
	 * @param t Result table.
	 * @param row Row of found value.
	 */
	private String[] doValue4ValueDialog(Component c, String[] cols, JTable t, int row) {
		// Four slots, filled only when the user confirms; a cancel returns null, which the caller
		// treats as a cancel.
		String[] value = new String[4];
		JComboBox<String> search = new JComboBox<>(cols);
		JComboBox<String> getCol = new JComboBox<>(cols);
		JTextField prop = new JTextField();
		JPanel propHold = new JPanel(new BorderLayout(0,0));
		propHold.add(prop,BorderLayout.NORTH);
		// Three panels of three grid rows each: labels, inputs and spacer labels, handed to
		// makeSimpleDialog as its three parts so each label lines up with its input.
		JPanel pa = new JPanel(new GridLayout(3,1,0,0));
		JPanel pb = new JPanel(new GridLayout(3,1,0,0));
		JPanel pc = new JPanel(new GridLayout(3,1,0,0));
		pa.add(new JLabel("    "+ResultSetFindValueGetValueFilter.COL_PARAM_DESC+" ",JLabel.LEFT));
		pb.add(search);
		pc.add(new JLabel("      ",JLabel.LEFT));
		pa.add(new JLabel("    "+ResultSetFindValueGetValueFilter.GETCOL_PARAM_DESC+" ",JLabel.LEFT));
		pb.add(getCol);
		pc.add(new JLabel("      ",JLabel.LEFT));
		pa.add(new JLabel("    "+ModuleLegacy.resources.get("rset.findvgetvfilter.enterpropkey")+" ", JLabel.LEFT)); // enter prop for value
		pb.add(propHold);
		pc.add(new JLabel("      ",JLabel.LEFT));
		boolean process = LisaGuiPanel.makeSimpleDialog(c,ModuleLegacy.resources.get("rset.findvgetvfilter.titleMsg"), pa, pb, pc, true);
		if(process) {
			String p = prop.getText(); 
			// An empty property field leads to a second prompt, which can return null.
			if (StrUtil.isEmpty(p)) p = LisaGuiPanel.getTextField(this, ModuleLegacy.resources.get("rset.findvgetvfilter.titleMsg"),
								ModuleLegacy.resources.get("rset.findvgetvfilter.enterpropkey"));
			value[0] = (String) search.getSelectedItem();
			value[1] = (String) getCol.getSelectedItem();
			// getColumnIndex looks the column up by its identifier and throws
			// IllegalArgumentException when no column has that identifier.
			value[2] = (String) t.getValueAt(row, t.getColumnModel().getColumnIndex(search.getSelectedItem()));
			value[3] = p;
			return value;
		} else
			return null;
	}

}
