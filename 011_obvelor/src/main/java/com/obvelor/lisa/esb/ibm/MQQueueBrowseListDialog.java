/*
 * Shows a dialog that lists what is found by browsing a queue, with setters for either JNDI
 * settings or direct MQ connection settings. Each setter stores its values, refreshes the list and
 * places the scroll pane in the dialog. The browse in refreshListWork opens a TCP MQ connection
 * from the stored host, port, channel, queue manager, CCID, credentials and exits, then merges the
 * browser's results into names.
 */
package com.obvelor.lisa.esb.ibm;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.jms.QueueBrowseListDialog;
import com.obvelor.lisa.jms.mq.MQUtilities;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.swing.panels.ProcessingCallback;

import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.naming.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MQQueueBrowseListDialog extends QueueBrowseListDialog
{
	protected static Log cat = LogFactory
			.getLog("com.obvelor.lisa.esb.ibm.MQQueueBrowseListDialog");

	private String mqHost;
	private int mqPort;
	private String mqChannel;
	private String mqQManager;
	private int mqCCID;
	private String securityExit;
	private String sendExit;
	private String recExit;

	public MQQueueBrowseListDialog()
	{
		super(2);
	}

	/**
	 * Fields are assigned before refreshList so the refresh sees the new values.
	 */
	public void setJNDIConnectionInfo(
		Context ctx,
		String user,
		String pwd,
		String jndiFactoryName,
		String destination)
	{
		this.ctx = ctx;
		this.user = user;
		this.pwd = pwd;
		this.jndiFactoryName = jndiFactoryName;
		this.destination = destination;
		refreshList();
		getContentPane().add(jsp, "Center");
	}

	/**
	 * All MQ fields are stored before refreshList runs, because the browse in refreshListWork
	 * reads them.
	 */
	public void setMQConnectionInfo(
		String mqHost,
		int mqPort,
		String mqChannel,
		String mqQManager,
		int mqCCID,
		String user,
		String pwd,
		String securityExit,
		String sendExit,
		String recExit,
		String destination)
	{
		this.mqHost = mqHost;
		this.mqPort = mqPort;

		this.mqChannel = mqChannel;
		this.mqQManager = mqQManager;
		this.mqCCID = mqCCID;

		this.user = user;
		this.pwd = pwd;
		this.securityExit = securityExit;
		this.sendExit = sendExit;
		this.recExit = recExit;
		this.destination = destination;
		refreshList();
		getContentPane().add(jsp, "Center");
	}

	/**
	 * Synchronized so that overlapping refreshes on one dialog run one after another; the work
	 * runs inside a processing dialog.
	 */
	synchronized protected void refreshListWork() throws Throwable
	{
		LisaGuiPanel.doProcessingDialog(title, this, ModuleLegacy.resources
		  .get("jms.editor.que.list.getting", new String[] {}),
			  new ProcessingCallback()
			  {
				  public void doCallback(Object o) throws Throwable
				  {
					  // Sets the thread's context class loader before any MQ classes are used.
					  Environment.setCurrentThreadContextClassLoader();

					  QueueSession s = null;
					  QueueConnection conn = null;
					  Queue q = null;
					  try
					  {
						  conn = MQUtilities.getTCPMQQueueConnection(mqHost,
							  mqPort,
							  mqChannel,
							  mqQManager,
							  mqCCID,
							  user,
							  pwd,
							  securityExit,
							  sendExit,
							  recExit);
						  // A non-transacted, auto-acknowledge session is enough for read-only
						  // browsing.
						  s = conn.createQueueSession(false,
							  javax.jms.Session.AUTO_ACKNOWLEDGE);
						  q = s.createQueue(destination);
						  QueueBrowser b = s.createBrowser(q);
						  // putAll merges results into the existing names, so an entry with the
						  // same key is replaced and other earlier entries remain.
						  names.putAll(getList(b));
						  // On success only the connection is closed; under JMS, closing a
						  // connection also closes its sessions and browsers.
						  conn.close();
					  }
					  catch (Throwable t)
					  {
						  // On failure the session and connection are closed here before the
						  // error is rethrown.
						  if (s != null)
						  {
							  s.close();
						  }
						  if (conn != null)
						  {
							  conn.close();
						  }
						  // The original error is rethrown after cleanup so the processing dialog
						  // can report it.
						  throw t;
					  }

				  }
			  }, true);
	}
}
