/*
 * Shows statistics for one TIBCO EMS queue in the inherited list dialog. setTIBEMSConnectionInfo
 * strips any scheme prefix from the host, stores host and destination, refreshes the list and adds
 * the scroll pane. refreshListWork takes credentials from a per-host cache or from an
 * AuthenticationDialog, then inside a processing dialog opens a TibjmsAdmin connection once,
 * caches the login and merges queue counts into names. The adminLoginanceled flag records a
 * cancelled prompt or failed connection and is read through isAdminLoginCanceled.
 */
package com.obvelor.lisa.esb.tibco;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.AuthenticationDialog;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.esb.RuntimeUserCreds;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.jms.QueueBrowseListDialog;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.tibco.tibjms.admin.QueueInfo;
import com.tibco.tibjms.admin.TibjmsAdmin;

import java.awt.BorderLayout;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Queue browsing list for TIBCO EMS queues
 */
public class EMSQueueBrowseListDialog extends QueueBrowseListDialog 
{
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.esb.tibco.EMSQueueBrowseListDialog");

	protected String tibHost;
	protected TibjmsAdmin admin;

    /**
     * Volatile so a write made inside the processing callback is visible to callers of
     * isAdminLoginCanceled without taking the lock.
     */
    protected volatile boolean adminLoginanceled = false;
	
	public EMSQueueBrowseListDialog()
	{
		super(3);
	}

  	public synchronized void setTIBEMSConnectionInfo(String tibcoEMSHost, String destination)
	{
		String thost = null;
		int protoloc = tibcoEMSHost.indexOf("://");
		if (protoloc > 0)
			thost = tibcoEMSHost.substring(protoloc + 3);
		else
			thost = tibcoEMSHost;
		
		this.tibHost=thost;
		this.destination=destination;
		
   		// The list is refreshed before the scroll pane is added to the content pane.
   		refreshList();
		getContentPane().add(jsp, BorderLayout.CENTER);
	}


	protected synchronized void refreshListWork() throws Throwable 
	{
        // Cleared on each refresh so a cancel from an earlier attempt does not carry over.
        adminLoginanceled = false;
        
        // Logins are cached per host, so the dialog is shown only when no login is cached for
        // tibHost.
        RuntimeUserCreds tibUser = RuntimeUserCreds.getCachedLogin(tibHost);
        if (tibUser == null) {
            //build login dialog and show it
            AuthenticationDialog dlg = new AuthenticationDialog(this,ModuleESB.resources.get("autogen.esb.tibco.EMSQueueBrowseListDialog.str.1"));
            SwingMisc.showDialogBox(dlg);
            if(!dlg.isOkToContinue()) {
                adminLoginanceled = true;
                return;
            }
            String u=dlg.getUID();
            String p=dlg.getPWD();
            // When StrUtil.isEmpty reports the password empty, it is replaced by the empty string
            // before the credentials are built.
            if(StrUtil.isEmpty(p))
                p="";
            tibUser=new RuntimeUserCreds(u, p);
        }
        //make it final for the inner class
        final RuntimeUserCreds login = tibUser;
        
		LisaGuiPanel.doProcessingDialog(title, this, ModuleLegacy.resources.get("jms.editor.que.list.getting"), new ProcessingCallback() 
		{
			@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS", justification = "no warn on non synchronized access to adminLoginanceled")
            public void doCallback(Object o) throws Throwable 
			{
				// Sets the current thread's context class loader before the TIBCO admin API is
				// used inside the callback.
				Environment.setCurrentThreadContextClassLoader();
				try 
				{
                //create the admin connection if there isn't one
                if (admin == null) {
                    // The admin connection is created once and reused; on failure the cached login
                    // is dropped so the next refresh prompts again, the cancel flag is set and the
                    // error is rethrown.
                    try {
                        admin = new TibjmsAdmin(tibHost, login.getUserName(), login.getUserPassword());
                    } catch(Exception e) {
                        RuntimeUserCreds.removeCachedLogin(tibHost);
                        adminLoginanceled = true;
                        throw e;
                    }
                }
                //add the login to the cache so we don't prompt again
                RuntimeUserCreds.cacheLogin(tibHost, login);
				// putAll merges the queue figures into names, overwriting entries with the same
				// label.
				names.putAll(getTIBEMSList());
				}
				catch(Throwable t)
				{
					// Any failure closes the admin connection before the error is passed on to the
					// processing dialog.
					if(admin!=null)
						admin.close();
					throw t;
				}
			}
		}, true);
	}

    public boolean isAdminLoginCanceled() {
        return adminLoginanceled;
    }

	/**
	 * Returns label-to-value pairs for the destination queue: pending count, a separator row,
	 * delivered count and receiver count. If reading the queue fails, the map instead holds the
	 * exception message under an error label.
	 */
	private HashMap getTIBEMSList() 
	{
		HashMap out = new HashMap();

		try 
		{
			QueueInfo qi = admin.getQueue(destination);
			out.put(ModuleESB.resources.get("autogen.esb.tibco.EMSQueueBrowseListDialog.str.2"), qi.getPendingMessageCount() + ""); //NON-NLS
			out.put("-----------------------", "--------------");
			out.put(ModuleESB.resources.get("autogen.esb.tibco.EMSQueueBrowseListDialog.str.5"), qi.getDeliveredMessageCount() + ""); //NON-NLS
			out.put(ModuleESB.resources.get("autogen.esb.tibco.EMSQueueBrowseListDialog.str.6"), qi.getReceiverCount() + ""); //NON-NLS
		}
		catch (Exception e) 
        {
			cat.debug("Failed to get Que list: ", e); //NON-NLS
			out.put(ModuleESB.resources.get("autogen.esb.tibco.EMSQueueBrowseListDialog.str.7"), e.getMessage());
		} 
		return out;
	}


}
