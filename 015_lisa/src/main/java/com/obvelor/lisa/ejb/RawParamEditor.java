/*
 * Shows an EJB step's connection parameters in an editable table and, on OK, copies them back onto
 * the step. setEJBNode hands the step's ParameterList to the table, and save later reads from that
 * same list rather than from the table. doAsDialog wires these together in a dialog with OK and
 * Cancel buttons and reports whether save ran.
 */
package com.obvelor.lisa.ejb;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.ParameterList;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Destructively edit EJB params.
 */
public class RawParamEditor extends JPanel
{
	protected static Log cat = LogFactory.getLog("com.obvelor.lisa.ejb.RawParamEditor");

	EJBNode n = null;
	ParametersJTablePanel params;
	ParameterList pl = null;
    /**
     * Set only once save gets past its null check, so it tells whether values were actually copied
     * to the step.
     */
    boolean saveCalled = false;
    
    /**
     * Show a dialog box.
     * @return true if they hit ok.
     */
    public static boolean doAsDialog(Component parent, EJBNode n)
    {
        final JDialog dlg = new JDialog(SwingMisc.getOwnerWindow(parent));
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        final RawParamEditor r = new RawParamEditor();
        r.setEJBNode(n);
        panel.add(r, BorderLayout.CENTER);
    
        OkCancelPanel butts = new OkCancelPanel();
        butts.getOk().addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                r.save();
                dlg.dispose();
            }
        });
        butts.getCancel().addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dlg.dispose();
            }
        });
        panel.add(butts, BorderLayout.SOUTH);
        ITKODialog.assignEnterEscButtons(panel, butts.getOk(), butts.getCancel());
                
        dlg.setContentPane(panel);
        SwingMisc.showDialogBox(dlg, true);
        // Cancel, Escape or closing the dialog leave this false; only OK reaches save.
        return r.saveCalled;
    }
	
	/**
	 * Default cons
	 */
	public RawParamEditor()
	{
		setup();
	}
	
	/** 
	 * Set the editor to edit the given EJB Node
	 */
	public void setEJBNode(EJBNode n)
	{
		this.n = n;
		pl = n.getEJBParameters();
		params.setParameters(pl);
	}
	
	/**
	 * Save the items in the UI component to the EJBNode
	 * 
	 */
	public void save()
	{
		// With no node or parameter list there is nothing to write, so save returns without
		// setting saveCalled.
		if ( n == null || pl == null)
		{
			cat.debug("No EJB Step to edit, so save() does nothing");
			return;
		}
		
        saveCalled = true;
        
		// Each parameter name feeds one setter; jndiDataSourceName becomes the JNDI name, and the
		// two keep-reference flags are converted from their text with false passed as the default.
		n.setJndiFactory(pl.getParameterValue("jndiFactory"));
		n.setJndiName(pl.getParameterValue("jndiDataSourceName"));
		n.setJndiServerURL(pl.getParameterValue("jndiServerURL"));
		n.setKeepEJBRef(TestExec.convertStateBoolean(pl.getParameterValue("keepEJBRef"), false));
        n.setKeepEJBHomeRef(TestExec.convertStateBoolean(pl.getParameterValue("keepEJBHomeRef"), false));
		n.setOnError(pl.getParameterValue("onExNode"));
		
		n.setUser(pl.getParameterValue("user"));
		n.setPassword(pl.getParameterValue("password"));
	}

	/**
	 * Setup the UI components
	 */
	private void setup()
	{
		try
		{
			this.setLayout(new BorderLayout(10, 10));
			params = new ParametersJTablePanel(false);
			this.add(params, BorderLayout.CENTER);
		}
		catch(Exception ex)
		{
			// A failure while building the table is only logged; the constructor does not rethrow
			// it.
			cat.error(ModuleLegacy.resources.get("ejb.rpe.ex"), ex);
		}
	}
}
