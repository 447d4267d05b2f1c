package com.obvelor.lisa.jms;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.ibm.MQQueueBrowseListDialog;
import com.obvelor.lisa.esb.tibco.EMSQueueBrowseListDialog;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.StripedTableCellRenderer;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOJTable;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;
import com.garvarix.asc.table.SortedTableModel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.naming.Context;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A Dialog listing the messages currently in a JMS queue.<BR>
 * This dialog will make a JMS connection, browse the destination and display
 * the message ids with their timestamps.
 */
public class QueueBrowseListDialog extends JDialog{
  protected static Log     cat           = LogFactory.getLog("com.obvelor.lisa.jms.QueueBrowseListDialog");
  protected JButton        refreshListB  = new JButton(ModuleLegacy.resources.get("jms.editor.que.list.refreshB", new String[0]));
  protected ITKOJTable     nameList;
  protected JScrollPane    jsp;
  protected String         title         = ModuleLegacy.resources.get("jms.editor.que.list.title", new String[0]);
  protected java.util.HashMap names         = new java.util.HashMap();
  protected Context        ctx;
  protected String         user;
  protected String         pwd;
  protected String         jndiFactoryName;
  protected String         destination;
  protected boolean        LOAD_FAILED_CLOSE;

  protected static final int	      JNDI_TYPE  =1;
  protected static final int	      MQ_TYPE    =2;
  protected static final int	      TIBEMS_TYPE=3;

  //Shared instances, one per connection type, reused instead of
  //being re-created on every call
  protected static QueueBrowseListDialog JNDI_INSTANCE;
  protected static QueueBrowseListDialog MQ_INSTANCE;
  protected static QueueBrowseListDialog TIBEMS_INSTANCE;
  protected int		      type;

  /**
   * Obtains the singleton for the JNDI type.
   * @param ctx Context to look up in
   * @param user the username
   * @param pwd the password
   * @param jndiFactoryName the factory name for the factory Lookup
   * @param destination the property name (within the jndi properties)
   * @return the QueueBrowseListDialog
   */	  
  public static QueueBrowseListDialog getJNDIQueueBrowser(Context ctx, String user, String pwd, String jndiFactoryName, String destination){
    // Lazily creates one shared dialog; not synchronized, so this is meant to be called from a
    // single thread such as the Swing event thread.
    if (JNDI_INSTANCE == null){
      JNDI_INSTANCE =new QueueBrowseListDialog();
    }
    // Every call replaces the connection settings and reloads the list, even when the shared
    // dialog already exists.
    JNDI_INSTANCE.setJNDIConnectionInfo(ctx, user, pwd, jndiFactoryName, destination);
    return JNDI_INSTANCE;
  }


  /**
   * Obtains the singleton for the MQ type.
   * @param mqHost the MQ server host
   * @param mqPort the MQ Server port
   * @param mqChannel The MQ Channel
   * @param mqQManager the MQ QueueManager name
   * @param mqCCID The MQ CCID 
   * @param user the username
   * @param pwd the password
   * @param securityExit the security exit file name
   * @param sendExit the send Exit file name
   * @param recExit the Receive Exit file name
   * @param destination the property name (within the jndi properties)
   * @return the QueueBrowseListDialog
   */
  public static QueueBrowseListDialog getMQQueueBrowser(String mqHost, String mqPort, String mqChannel,
		   String mqQManager, String mqCCID, String user, String pwd, String securityExit, 
		   String sendExit, String recExit, String destination){

    int iMqPort = -1;
    int iMqCCID = -1;

    if (MQ_INSTANCE == null){
      MQ_INSTANCE =new MQQueueBrowseListDialog();
    }
    try {
       // Both numbers must parse; if either fails, the shared dialog is returned with its previous
       // connection settings and no refresh.
       iMqPort = Integer.parseInt(mqPort);
       iMqCCID = Integer.parseInt(mqCCID);
    } catch (Exception e) {
       cat.error("Failed to load the Queue: ", e);
       return MQ_INSTANCE;
    }

    ((MQQueueBrowseListDialog) MQ_INSTANCE).setMQConnectionInfo(mqHost, iMqPort, mqChannel, mqQManager, iMqCCID, user,
		    pwd, securityExit, sendExit, recExit, destination);
    return MQ_INSTANCE;
  }

  /**
   * Obtains the singleton for the TIBEMS type.
   * @param tibHost the server host
   * @param destination the property name (within the jndi properties)
   * @return the QueueBrowseListDialog
   */
  public static QueueBrowseListDialog getTIBEMSQueueBrowser(String tibHost, String destination){

    if (TIBEMS_INSTANCE == null){
      TIBEMS_INSTANCE =new EMSQueueBrowseListDialog();
    }

    ((EMSQueueBrowseListDialog) TIBEMS_INSTANCE).setTIBEMSConnectionInfo(tibHost, destination);
    return TIBEMS_INSTANCE;
  }


  public QueueBrowseListDialog(){
    this(JNDI_TYPE);
  }

  protected QueueBrowseListDialog(int type){
    this.type=type;
    // setup runs from the constructor, so subclasses get the same frame, refresh button and OK
    // panel.
    setup();
  }

  public void setJNDIConnectionInfo(Context ctx, String user, String pwd, String jndiFactoryName, String destination){
    this.ctx             =ctx	       ;
    this.user            =user	       ;
    this.pwd             =pwd	       ;
    this.jndiFactoryName =jndiFactoryName;
    this.destination     =destination      ;
    refreshList();
    // jsp exists only after the first refreshList, so the table is added to the centre here, after
    // the refresh.
    getContentPane().add(jsp, BorderLayout.CENTER);
  }

  private void setup(){
    getContentPane().setLayout(new BorderLayout(0, 0));
    setTitle(title);
    JPanel top =new JPanel(new FlowLayout(FlowLayout.LEFT));
    top.add(refreshListB);
    getContentPane().add(top, BorderLayout.NORTH);

    refreshListB . addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e){
        refreshList();
      }
    });

    OkCancelPanel ok =new OkCancelPanel(new ActionListener() {
      public void actionPerformed(ActionEvent e){
        dispose();
      }
    });
    // Only an OK button is kept; it closes the dialog with dispose.
    ok.remove(ok.getCancel());
    com.obvelor.util.swing.ITKODialog.addEnterToButton(ok.getOk());
    getContentPane().add(ok, BorderLayout.SOUTH);
  }

  /**
   * Wrap in a ProcessingDialog
   * @throws Throwable if the lookup or browsing fails
   */
  protected void refreshListWork() throws Throwable {
    com.obvelor.lisa.gui.LisaGuiPanel.doProcessingDialog(title, this,
      ModuleLegacy.resources.get("jms.editor.que.list.getting", new String[0]),
    new ProcessingCallback() {
      public void doCallback(Object o) throws Throwable{
        // Sets the thread class loader first, so the factory and queue lookups can resolve
        // provider classes.
        com.obvelor.lisa.test.Environment.setCurrentThreadContextClassLoader();
        QueueSession s    =null;
        QueueConnection   conn =null;
        Queue q =null;
        try {
	QueueConnectionFactory cf = (QueueConnectionFactory)ctx.lookup(jndiFactoryName);

	// Credentials are passed only when a user or password is given; with both empty the provider
	// default connection is used.
	if( StrUtil.isEmpty(user) && StrUtil.isEmpty(pwd)) {
	    conn = cf.createQueueConnection();
	}else{
	    conn = cf.createQueueConnection(user, pwd);
	}

	s = conn.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
	q = (Queue)ctx.lookup(destination);
	QueueBrowser b = s.createBrowser(q);
	names.putAll(getList(b));
	conn.close();
        } catch(Throwable t) {
	// On failure the session and connection are closed here before the error is rethrown.
	if (s != null){
	  s.close();
	}
	if (conn != null){
	  conn.close();
	}
	throw t;
        }
      }}, true);
  }
  /**
   * Reloads the list - wrapped in a ProcessingDialog
   */
  protected synchronized void refreshList(){
    // Keeps the previous entries so a cancelled refresh can put them back; a failed refresh
    // instead leaves the list empty and sets LOAD_FAILED_CLOSE.
    java.util.HashMap oNames =new java.util.HashMap(names);
    try{
      names.clear();
      refreshListWork();
    }catch(ProcessingDialogCancelledException pce){
      cat.info(ModuleLegacy.resources.get("jms.editor.que.list.canceled", new String[0]));
      names.clear();
      names.putAll(oNames);
    }catch(Throwable ex){
      LOAD_FAILED_CLOSE =true;
    LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("jms.editor.que.list.failed", new String[] {ex.getLocalizedMessage()}), ex);
    }
    String[][] data =makeDoubleArray(names);

    // The first call builds the table and scroll pane; later calls only replace the rows in the
    // existing model.
    if (nameList == null){
      SortedTableModel model =new SortedTableModel(new DefaultTableModel(data, new String[]{ModuleLegacy.resources.get("jms.editor.que.list.nameC", new String[0]), ModuleLegacy.resources.get("jms.editor.que.list.typeC", new String[0])}));
      nameList =new JMSJNDIStatusJTable(model);
      StripedTableCellRenderer.installInTable(nameList);
      jsp =new JScrollPane(nameList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    }else{
      // The model is unwrapped from the sorting wrapper, and rows change only if the inner model
      // is a DefaultTableModel.
      TableModel model =ITKOJTable.getUnwrappedModel(nameList.getModel());
      if (model instanceof DefaultTableModel){
        DefaultTableModel dm =(DefaultTableModel) model;
        int currSize =dm.getRowCount();
        if (currSize > 0){
          dm.getDataVector().removeAllElements();
          dm.fireTableDataChanged();
        } 
        if (data.length > 0){
          Vector v2 =dm.getDataVector();
          Vector v =ClientUtils.convertToVector(data);
          v2.addAll(v);
          dm.fireTableDataChanged();
        }
      }
    }
    SwingMisc.resizeTableColumnWidth(nameList, 0, true);
  }

  protected java.util.HashMap getList(QueueBrowser b){
    java.util.HashMap out =new java.util.HashMap();
    try{	
	Message m = null;
	Object o = null;
	java.util.Date ts = null;
	java.util.Enumeration e = b.getEnumeration();
	java.text.DateFormat df = java.text.DateFormat.getDateInstance();
	java.text.DateFormat tf = java.text.DateFormat.getTimeInstance();
	int count = 1;
	String id = null;
	while(e.hasMoreElements()) {
	    o = e.nextElement();
	    if(o != null) {
		m = (Message)o;
		ts = new java.util.Date(m.getJMSTimestamp());
		id = m.getJMSMessageID();
		// Messages without an id get a running number instead, so every message still has a key;
		// equal ids overwrite each other in the map.
		if(StrUtil.isEmpty(id))
		    id = "" + (count++);
		// The value is date and time in the default locale, for example a date text, a space, then
		// a time text.
		out.put(id,df.format(ts).toString() + " " + tf.format(ts).toString());
	    }
	}
    }catch(Exception e){
	    cat.debug("Failed to get Que list: ", e);
	    throw new RuntimeException(e);
    }
    return out;
  }
  
  /**
   * @return the array backing the display for the key names
   */
  public static String[][] makeDoubleArray(java.util.HashMap names){
    // One row per map entry: key in column 0, value in column 1; order follows HashMap iteration.
    String[][] data =new String[names.size()][2];
    java.util.Iterator i =names.entrySet().iterator();
    int index =0;
    while(i.hasNext()){
      java.util.Map.Entry me =(java.util.Map.Entry) i.next();
      data[index][0] =(String) me.getKey();
      data[index][1] =(String) me.getValue();
      index++;
    }
    return data;
  }
}
