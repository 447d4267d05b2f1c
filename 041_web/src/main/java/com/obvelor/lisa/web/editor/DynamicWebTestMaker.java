/*
 * Builds a panel that parses a test case against recorded proxy transactions into dynamic
 * parameters, lists them in an editable table, and applies them when the user confirms. The
 * constructor parses once and keeps the full result in dpis, and display narrows the table to one
 * transaction's parameters by node name. The static dialog factory wraps a panel in a dialog whose
 * single OK button runs processDynamicWebTest and closes only when that succeeds.
 */
package com.obvelor.lisa.web.editor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.web.ModuleHTTPWeb;
import com.obvelor.lisa.web.recorder.ProxyTrans;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.NonHTMLTableCellRenderer;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.PopoutTextView;
import com.obvelor.util.swing.StripedTableCellRenderer;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOJTable;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 *  UI for the Dynamic Web Test Maker dialog
 */
@SuppressWarnings("serial")
public class DynamicWebTestMaker extends JPanel {
	private static final String title=ModuleHTTPWeb.resources.get("autogen.web.editor.DynamicWebTestMaker.str.0"	); 
	private JTable table;
	private JLabel msg;
	
	/**
	 * Make the dynamic web test maker
	 * @param parent the parent
	 * @param dw the web test maker
	 * @return the dialog
	 */
	public static JDialog doDynamicWebTestMakerDialog(JFrame parent, final DynamicWebTestMaker dw){
		// Any exception while building the dialog is reported against the parent and the method
		// returns null, so callers must check for null before showing it.
		try{
			final JDialog dlg=ITKODialog.makeDialog(parent);
			
			final OkCancelPanel okc=new OkCancelPanel();
	        // With Cancel hidden, OK is the only button in the panel; its text comes from its own
	        // resource key.
	        okc.getCancel().setVisible(false);
	        okc.getOk().setText(ModuleHTTPWeb.resources.get("autogen.web.editor.DynamicWebTestMaker.str.1"	));
	        
	        okc.getOk().addActionListener(new java.awt.event.ActionListener(){
	            public void actionPerformed(java.awt.event.ActionEvent e){
	            	// A false result means processing failed and has already shown its error, so
	            	// the dialog is left open for another try.
	            	boolean processWorked=dw.processDynamicWebTest();
	            	if(!processWorked)
	            		return;
	                dlg.dispose();
	            }
	        });
	        JPanel p=new JPanel(new BorderLayout());
	        p.add(dw, BorderLayout.CENTER);
	        p.add(okc, BorderLayout.SOUTH);
	        dlg.getContentPane().add(p);
			
	        dlg.setTitle(title);
			dlg.setSize(640, 480);
			// The dialog is sized but not shown here; showing it is left to the caller.
			return dlg;
		}catch(Exception ex){
			LisaGuiPanel.errorMsg(parent, title, ModuleLegacy.resources.get("editor.tced.recorderprocessingfailed"), ex); 
		}
		return null;
	}
	
	/**
	 * This initial model is replaced in setup, which the constructor calls, so the table and later
	 * display calls use the replacement.
	 */
	private DynamicParameterTableModel model=new DynamicParameterTableModel();
	private TestCaseInfo tc;
	private List proxyTransList;
	private List dpis;
	private static final String noSelectMsg=ModuleHTTPWeb.resources.get("autogen.web.editor.DynamicWebTestMaker.str.2"	);
	
	/**
	 * Make the Web Test Maker
	 * @param tc the test
	 * @param proxyTransList the transactions to look in
	 */
	public DynamicWebTestMaker(TestCaseInfo tc, List proxyTransList){
		this.tc=tc;
		this.proxyTransList=proxyTransList;
		setup();
	}
	
	/**
	 * Is processing worth showing?
	 * @return if yes
	 */
	public boolean isWorthShowing(){
		// Counts the rows currently in the table model, so after display has narrowed the rows
		// this reflects only that transaction's parameters.
		return model.getDynamicParameterInfoRows().size()>0;
	}
	
	/**
	 * Get all of the dynamic parameter infos
	 * @return all
	 */
	public List getAllDynParserInfos(){
		return dpis;
	}
	
	private void setup(){
		// Parsing happens once per panel; dpis keeps the complete result for getAllDynParserInfos,
		// getAllOf and processing.
		dpis=DynamicWebParser.parseTestCase(tc, proxyTransList);
		
		model=new DynamicParameterTableModel();
		model.setDynamicParameterInfoRows(dpis);
		table=new ITKOJTable(model);
		// Standard Swing client property that makes the table stop an active cell edit when it
		// loses focus, so typed values reach the model.
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);  //$NON-NLS-1$

        ArrayList columns=new ArrayList();
        columns.add(ModuleLegacy.resources.get("editor.nodemgrtbl.namecolMsg")); //$NON-NLS-1$
        columns.add(ModuleLegacy.resources.get("editor.nodemgrtbl.keycol")); //$NON-NLS-1$
        columns.add(ModuleLegacy.resources.get("editor.nodemgrtbl.valuecol")); //$NON-NLS-1$
        
        NonHTMLTableCellRenderer.installInTable(table, columns);
        
        // Each selection change refreshes the label below the table with the selected parameter's
        // recommendation text.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e) {
				setMsg();
            }
        });
        
        StripedTableCellRenderer.installInTable(table);
        PopoutTextView.addPopoutTextViewerJTable(LisaFrame.getMe(), ModuleLegacy.resources.get("editor.nodemgrtbl.editparams"), table, true, true, LisaPrefs.getLisaPrefsObj(), false, 80); //$NON-NLS-1$
        
        JScrollPane jsp=new JScrollPane(table);
        
        msg = new JLabel(noSelectMsg, JLabel.CENTER);
        
        setLayout(new BorderLayout());
        setBorder(Borders.createGroupBox(ModuleHTTPWeb.resources.get("autogen.web.editor.DynamicWebTestMaker.str.3"	)));
        add(jsp, BorderLayout.CENTER);
        add(msg, BorderLayout.SOUTH);
	}
	
	private void setMsg(){
		int r=table.getSelectedRow();
        // Guards against no selection (-1) and against a stale index after display swapped in a
        // shorter row list; both cases show the default hint.
        if(r<0 || r>=model.getDynamicParameterInfoRows().size()){
        	msg.setText(noSelectMsg);
        	return;
        }
        
    	DynamicParameter dp=(DynamicParameter)model.getDynamicParameterInfoRows().get(r);
    	String rec=dp.getRecommendationMsg();
    	msg.setText(rec);
	}
	
	/**
	 * Process the web test
	 * @return if worked
	 */
	public boolean processDynamicWebTest(){
		  try{
			  // Applies all parsed parameters, not only the subset the table currently shows
			  // after display.
			  List dpis=this.dpis;
			  DynamicWebParser.applyDynamicParameters(dpis);
			  return true;
		  }catch(Throwable tw){
			  LisaGuiPanel.errorMsg(this, title,
					  ModuleHTTPWeb.resources.get("autogen.web.editor.DynamicWebTestMaker.str.4", new String[] { tw.getMessage() }), tw );
		  }
		  return false;
	}
	
	/**
	 * End editing the table cells
	 * @return error message
	 */
	public String isEditorValid(){
		// Commits any in-progress cell edit; no checks follow, so null, meaning valid, is always
		// returned.
		SwingMisc.endTableCellEditing(table);
        return null;
    }

	/**
	 * Display the dynamic parameters of a transaction
	 * @param pt the transaction
	 */
	public void display(ProxyTrans pt) {
		// Rows are replaced by the parameters whose node name equals the transaction name; with no
		// match the table becomes empty.
		List l=getAllOf(pt.getName());
		model.setDynamicParameterInfoRows(l);
	}

	/**
	 * Save the transaction; does nothing
	 * @param pt the transaction
	 */
	public void save(ProxyTrans pt) {
	}

	private List getAllOf(String name){
		// Builds a new list in the order of dpis, so the stored full list is left as it was.
		List l=new ArrayList();
		java.util.Iterator i=dpis.iterator();
		while(i.hasNext()){
			DynamicParameter dp=(DynamicParameter)i.next();
			if(dp.getNodeName().equals(name))
				l.add(dp);
		}
		return l;
	}

}
