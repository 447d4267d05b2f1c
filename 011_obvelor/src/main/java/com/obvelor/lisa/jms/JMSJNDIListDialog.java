/*
 * Shows a dialog that browses a naming service through a NameServiceBrowserPanel and lets the user
 * pick one entry. The constructor stores the context and location, builds the panel and OK/Cancel
 * buttons, and then loads the entries at once under a processing dialog. Either button closes the
 * dialog. Callers then read the choice through getSelectedName, which gives null after a cancel.
 */
package com.obvelor.lisa.jms;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.ejb.NameServiceBrowserPanel;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.naming.Context;
import javax.swing.JDialog;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

 /** Dialog for selecting entries from a list pulled from
 * the JMS implementation mechanism (JNDI). Allows single selection.
 */
class JMSJNDIListDialog extends JDialog implements ListViewSelection {

    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.jms.JMSJNDIListDialog");
    
    private String title = ModuleLegacy.resources.get("jms.editor.jndi.list.title"); //$NON-NLS-1$
    private NameServiceBrowserPanel namePanel;
    private OkCancelPanel ok;
    
    /**
     * The context and location are kept as fields so that refreshList can reach them from its
     * callback after setup has run.
     */
    private Context ctx;
    private String loc;
    

    /**
     * Cons
     * 
     * @param ctx naming service
     * @param uri location to browse
     */
    public JMSJNDIListDialog(Context ctx, String uri){
        this.ctx = ctx;
        this.loc = uri;
        // setup must run before refreshList, because refreshList uses namePanel, which setup
        // creates.
        setup();
        refreshList();
    }

    
    /**
     * Was this panel canceled
     * 
     * @return true if canceled
     */
    public boolean isCanceled(){
        return(ok.isCanceled());
    }
    
    
    /**
     * Setup
     */
    private void setup(){
        getContentPane().setLayout(new BorderLayout(0, 0));
        
        setTitle(title);
        
        namePanel = NameServiceBrowserPanel.factory(ctx);
        getContentPane().add(namePanel, BorderLayout.CENTER);
        
        // One listener serves both buttons and only disposes the dialog, so which button was
        // pressed is read later from ok.isCanceled().
        ok = new OkCancelPanel(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }});
        
        ok.getOk().setActionCommand("ok");
        ok.getCancel().setActionCommand("cancel");
        
        // Enter presses OK and Escape presses Cancel.
        ITKODialog.addEnterToButton(ok.getOk());
        ITKODialog.addEscToButton(ok.getCancel());
        
        getContentPane().add(ok, BorderLayout.SOUTH);
    }
    
    
    /**
     * Loads the naming service entries while showing a processing dialog.
     */
    private synchronized void refreshList(){
        try{
            LisaGuiPanel.doProcessingDialog(title, this, ModuleLegacy.resources.get("jms.editor.jndi.list.getting"), new ProcessingCallback(){ //$NON-NLS-1$
                    public void doCallback(Object obj) throws Throwable{
                        Environment.setCurrentThreadContextClassLoader();
                        namePanel.refresh(ctx, loc);
                    }}, true);
        }catch(ProcessingDialogCancelledException pce){
            cat.info(ModuleLegacy.resources.get("jms.editor.jndi.list.canceled")); //$NON-NLS-1$
        }catch(Throwable ex){
            LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("jms.editor.jndi.list.failed") + " " + ex.toString(), ex); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
    
    
    /**
     * Get the selected item
     * 
     * @return the selected item
     */
    public String getSelectedName(){
        // A cancelled dialog gives null even if an entry was selected, so callers must check for
        // null.
        if(ok.isCanceled())
            return(null);
        else
            return(namePanel.getSelectedName());
    }
}
