/*
 * Browses a TIBCO EMS server through its admin API in a Swing dialog: a tree on the left lists
 * connection factories, queues and topics, and a read-only parameter table on the right shows
 * details of the selected node followed by server information. The constructor trims the URL,
 * builds the UI and calls refreshList, which finds cached or prompted credentials, creates the
 * shared TibjmsAdmin inside a processing dialog when none exists yet, caches the login and calls
 * refresh to rebuild the tree. Selecting a tree node runs setDetailContent, which queries the
 * admin again and refills the shared props list. The admin connection lives until dispose calls
 * cleanUp.
 */
package com.obvelor.lisa.jms.tibco;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.AuthenticationDialog;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.esb.RuntimeUserCreds;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.lisa.jms.ListViewSelection;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOTree;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;
import com.tibco.tibjms.admin.ConnectionFactoryInfo;
import com.tibco.tibjms.admin.QueueInfo;
import com.tibco.tibjms.admin.ServerInfo;
import com.tibco.tibjms.admin.TibjmsAdmin;
import com.tibco.tibjms.admin.TopicInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Callers read the chosen resource through getSelectedName, which gives the label of the selected
 * tree node.
 */
public class EMSResourceListDialog extends JDialog implements ListViewSelection {
   
   /**
    * Used only for debug and info messages; failures the user must see go through
    * LisaGuiPanel.errorMsg.
    */
   protected static Log cat = LogFactory.getLog("com.obvelor.lisa.jms.tibco.EMSResourceListDialog");
   
   /**
    * Reused as the window title, the processing dialog title and the title of error boxes.
    */
   private String title = ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.0");

   /**
    * The three group labels below are both node texts and match keys: isPathCFType and
    * isPathQueueType search for them in the text of a selected path.
    */
   public static final String PATH_QUEUETYPE = ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.1");

   public static final String PATH_TOPICTYPE = ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.2");

   public static final String PATH_CFTYPE = ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.3");

   /**
    * Created lazily inside refreshList's callback, reused by every later refresh and selection,
    * and set back to null only by a successful cleanUp.
    */
   private TibjmsAdmin admin;

   private ParametersJTablePanel propertiesTable = new ParametersJTablePanel(false);

   /**
    * One list shared by setup, setDetailContent and all put*2Table helpers; it is cleared and
    * refilled on every selection.
    */
   private ParameterList props = new ParameterList(true);

   private OkCancelPanel ok;

   /**
    * Holds the URL without its scheme prefix; it is passed to TibjmsAdmin and is the key for the
    * cached login.
    */
   private String url;

   private JTree tree = null;

   private JPanel propsHolder = new JPanel(new BorderLayout(0, 0));
   
   /**
    * Simple boolean true if the admin login/password was canceled by user on login screen
    * 
    * Should only be accessed via listed synchronized getter/setter
    */
   private boolean adminLoginanceled = false;

   /**
    * This constructs a new EMSResourceListDialog object.
    * 
    * @param url the url value
    */
   public EMSResourceListDialog(String url) {
      if (url.indexOf("//") > -1) url = url.substring(url.indexOf("//") + 2);
      this.url = url;
      // setup must come first, because refreshList ends in refresh, which writes into tree and
      // jsp.
      setup();
      refreshList();
   }

   /**
    * A client querying this method should synchronize against this dialog, for the canceled
    * status could change if a new event comes in.
    * @return the adminLoginanceled
    */
   public synchronized boolean isAdminLoginanceled() {
      return adminLoginanceled;
   }

   /**
    * A client should only use this if synchronized against this dialog so the status 
    * can't change in between the get and set
    * 
    * @param adminLoginanceled the adminLoginanceled to set
    */
   public synchronized void setAdminLoginanceled(boolean adminLoginanceled) {
      this.adminLoginanceled = adminLoginanceled;
   }

   /**
    * Kept as a field so refreshList can set the divider after the tree is filled.
    */
   private JSplitPane jsp;
   
   /**
    * Builds the split pane, seeds the table and wires the buttons; it runs once, from the
    * constructor.
    */
   private void setup() {
      getContentPane().setLayout(new BorderLayout(0, 0));
      setTitle(title);

      tree = new ITKOTree();
      commonTreeInit(tree);
      
      JScrollPane treeScroll = new JScrollPane(tree);
      setSize(new Dimension(800, 600));
      jsp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroll, propertiesTable);
      add(jsp, BorderLayout.CENTER);
      // Seeds the table with a single placeholder row so it is not empty before any node is
      // selected.
      props.clear();
      props.addParameter(new Parameter(ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.4"), ""));
      propertiesTable.setParameters(props);
      propertiesTable.setPopupCommandsEnabled(false);
      propertiesTable.getBrandedTable().setEditable(false);
      // With popups turned off, editing off and the button panel removed, the user cannot change
      // the table's rows.
      propertiesTable.getBrandedTable().remove(propertiesTable.getBrandedTable().getButtonPanel());
      
      // The same listener serves both buttons and only disposes the dialog; which one was pressed
      // is reported later through isCanceled.
      ok = new OkCancelPanel(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            EMSResourceListDialog.this.dispose();
         }
      });
      ok.getOk().setActionCommand("ok");
      ok.getCancel().setActionCommand("cancel");
      // Refresh calls refreshList again, which reuses the open admin connection when there is one
      // and then rebuilds the tree.
      JButton refresh = new JButton(ModuleESB.resources.get("autogen.esb.webmethods.iserver.ISServiceListDialog.str.4"));
      refresh.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            refreshList();
         }
      });

      ok.add(refresh);
      ITKODialog.addEnterToButton(ok.getOk());
      ITKODialog.addEscToButton(ok.getCancel());
      getContentPane().add(ok, BorderLayout.SOUTH);
   }

   /**
    * Delegates to the OK/Cancel panel, so it is meaningful only after the dialog has closed.
    */
   public boolean isCanceled() {
      return ok.isCanceled();
   }

   /**
    * Synchronized
    * 
    * @return the simple boolean
    */
   synchronized public boolean isAdminLoginCanceled(){
      return adminLoginanceled;
   }
   
   /**
    * Synchronized
    * 
    */
   synchronized private void refreshList() {
      setAdminLoginanceled(false);
      try {
         RuntimeUserCreds user = RuntimeUserCreds.getCachedLogin(url);
         if (user == null) {
            AuthenticationDialog dlg = new AuthenticationDialog(this, ModuleESB.resources.get("autogen.esb.tibco.EMSQueueBrowseListDialog.str.1"));
            SwingMisc.showDialogBox(dlg);
            if (dlg.isOkToContinue()) {
               String u = dlg.getUID();
               String p = dlg.getPWD();
               // An empty password becomes "" before the credentials object is built.
               if (StrUtil.isEmpty(p)) p = "";

               user = new RuntimeUserCreds(u, p);
            } else {
               setAdminLoginanceled(true);
               return;
            }
         }
         // Final copy so the anonymous callback below can capture the chosen credentials.
         final RuntimeUserCreds login = user;
         // The callback runs under a processing dialog; a cancellation arrives as
         // ProcessingDialogCancelledException and any other Throwable reaches the second catch
         // block.
         LisaGuiPanel.doProcessingDialog(title, this, ModuleLegacy.resources.get("jms.editor.jndi.list.getting"), new ProcessingCallback() {
            public void doCallback(Object o) throws Throwable {
                  Environment.setCurrentThreadContextClassLoader();
                  //optimize to only create admin once
                  if (admin == null) {
                     // When the connection fails, the cached login for url is removed so the next
                     // refresh prompts again, and the cancel flag is set before the exception is
                     // rethrown. Inside this anonymous class, this is the callback object, so this
                     // block locks the callback; setAdminLoginanceled takes the dialog's own lock.
                     try {
                        admin = new TibjmsAdmin(url, login.getUserName(), login.getUserPassword());
                     } catch (Exception e) {
                        synchronized (this) {
                           RuntimeUserCreds.removeCachedLogin(url);
                           setAdminLoginanceled(true);
                        }
                        throw e;
                     }
                  }
                  // The login is cached only once an admin object exists, and it is cached again
                  // on every successful refresh.
                  RuntimeUserCreds.cacheLogin(url, login);
                  refresh();
               }
         }, true);
         // Deferred with invokeLater so the split pane has been laid out first; 0.4 gives the tree
         // about 40% of the width.
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               jsp.setDividerLocation(0.4);
            }
         });
      } catch (ProcessingDialogCancelledException pce) {
         // A cancelled load is only logged, with no error box.
         cat.info(ModuleLegacy.resources.get("jms.editor.jndi.list.canceled"));
      } catch (Throwable ex) {
         LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("jms.editor.jndi.list.failed") + " " + ex.toString(), ex);
      }
   }

   /**
    * Needs admin to be set. It builds the root label from the server name and connection id, then
    * installs a new model each time, so any earlier selection is lost. The model change leads to
    * setDetailContent only if the selection listener fires.
    */
   public void refresh() throws Exception {
      //rebuild the resource tree
      String sRoot = ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.5", admin.getInfo().getServerName(), admin.getConnectionId());

      DefaultMutableTreeNode root = new DefaultMutableTreeNode(sRoot);
      iterateResources(admin, root);
      TreeModel model = new DefaultTreeModel(root);
      tree.setModel(model);
      expandAll(tree);
   }

   /**
    * Returns the text of the last node in the selected path: a resource name, a group label or the
    * root label. It returns null when nothing is selected.
    */
   public String getSelectedName() {
      TreePath sp = tree.getSelectionPath();
      if (sp != null) return sp.getLastPathComponent().toString();
      else return null;
   }

   /**
    * The loop reads getRowCount on every pass because each expansion adds rows. For a root with
    * three groups, expanding row 0 gives 4 rows, and expanding row 1 inserts its children, which
    * are then visited in turn, so every level ends up open.
    */
   private static void expandAll(JTree tree) {
      int row = 0;
      while (row < tree.getRowCount())
         tree.expandRow(row++);
   }

   /**
    * Adds three group nodes in a fixed order: connection factories, queues, topics. Factories are
    * listed by their first JNDI name, so a factory with no JNDI names is left out.
    */
   private void iterateResources(TibjmsAdmin admin, DefaultMutableTreeNode parent) throws Exception {

      // All three lists are fetched before any node is built, so a failing call leaves parent
      // untouched. Children are added in the order the admin returns them.
      ConnectionFactoryInfo cfs[] = admin.getConnectionFactories();
      QueueInfo queues[] = admin.getQueues();
      TopicInfo topics[] = admin.getTopics();
      String name = null;
      DefaultMutableTreeNode cfNode = new DefaultMutableTreeNode(PATH_CFTYPE);
      for (int i = 0; i < cfs.length; i++) {
         String[] jndiNames = cfs[i].getJNDINames();
         if (jndiNames.length == 0) continue;
         name = jndiNames[0];
         cfNode.add(new DefaultMutableTreeNode(name));
      }
      parent.add(cfNode);

      DefaultMutableTreeNode queueNode = new DefaultMutableTreeNode(PATH_QUEUETYPE);
      for (int i = 0; i < queues.length; i++) {
         name = queues[i].getName();
         queueNode.add(new DefaultMutableTreeNode(name));
      }
      parent.add(queueNode);

      DefaultMutableTreeNode topicNode = new DefaultMutableTreeNode(PATH_TOPICTYPE);
      for (int i = 0; i < topics.length; i++) {
         name = topics[i].getName();
         topicNode.add(new DefaultMutableTreeNode(name));
      }
      parent.add(topicNode);
   }

   /**
    * Starts with an empty-labelled placeholder root until refresh installs the real model; every
    * selection change reloads the details table.
    */
   protected void commonTreeInit(JTree tree) {
      tree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode("")));
      tree.setRootVisible(true);
      tree.setCellRenderer(new EMSRTreeCellRenderer());
      tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {

         public void valueChanged(TreeSelectionEvent treeSelectionEvent) {
            setDetailContent();
         }
      });

   }

   /**
    * Looks up the selected resource again through the admin, so the values reflect the server at
    * the moment of selection. With no admin it returns right after clearing props, skipping server
    * info and the table update. With nothing selected, only server info is written.
    */
   private void setDetailContent() {
      String name = getSelectedName();
      TreePath tp = tree.getSelectionPath();
      try {
         props.clear();
         if (admin == null) {
            cat.debug("No admin connection available so we'll skip details. ");
            return;
         }
         if (tp != null) {
            // Group labels are tested in the order factory, then queue; every other path,
            // including the root and the topic group, falls into the topic branch and looks up a
            // topic by the node's label. A null result adds a single placeholder row instead.
            if (isPathCFType(tp)) {
               ConnectionFactoryInfo cfs[] = admin.getConnectionFactories();
               if (cfs != null) {
                  ConnectionFactoryInfo cf = null;
                  for (int i = 0; i < cfs.length; i++) {
                     // Factories have no name lookup here, so the list is scanned for the same
                     // first JNDI name that iterateResources used as the node label.
                     if (cfs[i].getJNDINames().length > 0 && cfs[i].getJNDINames()[0].equals(name)) {
                        cf = cfs[i];
                        break;
                     }
                  }
                  if (cf != null) putConnFactoryInfo2Table(cf);
                  else props.put(ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.6"), "");
               }
            } else if (isPathQueueType(tp)) {
               QueueInfo q = admin.getQueue(name);
               if (q != null) putQueueInfo2Table(q);
               else props.put(ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.6"), "");
            } else {
               TopicInfo t = admin.getTopic(name);
               if (t != null) putTopicInfo2Table(t);
               else props.put(ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.6"), "");
            }
         }
         // Server details are appended after whichever resource rows were written, and then the
         // table is given the refilled list.
         putServerInfo2Table(admin);
         propertiesTable.getTableModel().setParameters(props);
      } catch (Throwable ex) {
         // Any failure while loading details is shown in an error box that includes the exception
         // text.
         LisaGuiPanel.errorMsg(this, title, ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.7", ex.toString()), ex);
      }
   }

   /**
    * TreePath.toString gives text such as "[root, group, leaf]", so this is a substring match over
    * every node label in the path.
    */
   private boolean isPathCFType(TreePath path) {
      return path.toString().indexOf(PATH_CFTYPE) > -1;
   }

   private boolean isPathQueueType(TreePath path) {
      return path.toString().indexOf(PATH_QUEUETYPE) > -1;
   }

   /**
    * With no admin it writes one placeholder row. If getInfo fails, the error is logged and only
    * the connection id is shown below the separator rows.
    */
   private void putServerInfo2Table(TibjmsAdmin a) {
      if (a == null) {
         props.put(ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.8"), "");
         return;
      }
      ServerInfo si = null;
      try {
         si = a.getInfo();
      } catch (Throwable t) {
         cat.debug("There was an error getting EMS ServerInfo from the admin API: ", t);
      }
      // Keys made only of spaces appear as blank separator rows in the table.
      props.put("        ", "");
      props.put("         ", "");
      props.put(ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.9"), "");
      props.put(ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.10"), a.getConnectionId() + "");
      if (si != null) {
         props.put(ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.11"), si.getServerName());
         props.put(ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.12"), si.getURL());
         props.put(ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.13"), si.getVersionInfo().toString());
         props.put(ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.14"), si.getUpTime() + "");
        // Kept in their own try so that an error from these two calls, such as one raised by older
        // client libraries, only drops these rows and keeps the ones already written.
        try{
         props.put(ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.15"), si.getConsumerCount() + "");
         props.put(ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.16"), si.getSessionCount() + "");
        }catch(Throwable e){
         cat.debug("Older EMS client libraries are missing some features and you are using an older one.  " + "Newer libs are often backward compatible and will open more data. >>", e);
        }
      }
   }

   /**
    * @param q a QueueInfo
    */
   private void putQueueInfo2Table(QueueInfo q) {
      // Writes the queue's name, message counts, flags and delivery counts as display strings,
      // with a blank row between counts and flags.
      if (q == null) {
         props.put(ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.17"), "");
         return;
      }
      StringBuffer s = new StringBuffer(63);
      props.put(ModuleESB.resources.get("autogen.esb.webmethods.broker.BrokerEventTableModel.str.1"), q.getName());
      props.put(ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.18"), q.getPendingMessageCount() + "");
      props.put(ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.15"), q.getConsumerCount() + "");
      props.put(ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.19"), q.getReceiverCount() + "");
      props.put("     ", "");
      props.put(ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.20"), q.isStatic() + "");
      props.put(ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.21"), q.isTemporary() + "");
      props.put(ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.22"), q.isFailsafe() + "");
      props.put(ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.23"), q.isSecure() + "");
      props.put(ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.24"), q.getDeliveredMessageCount() + "");
      props.put(ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.25"), q.getInTransitMessageCount() + "");
   }

   /**
    * @param t a TopicInfo
    */
   private void putTopicInfo2Table(TopicInfo t) {
      // Writes the topic's name, counts and flags in the same layout as queues, with subscriber
      // and durable counts in place of receivers.
      if (t == null) {
         props.put(ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.26"), "");
         return;
      }
      props.put(ModuleESB.resources.get("autogen.esb.webmethods.broker.BrokerEventTableModel.str.1"), t.getName());
      props.put(ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.18"), t.getPendingMessageCount() + "");
      props.put(ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.27"), t.getSubscriberCount() + "");
      props.put(ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.15"), t.getConsumerCount() + "");
      props.put(ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.28"), t.getDurableCount() + "");
      props.put(ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.29"), t.getActiveDurableCount() + "");
      props.put("       ", "");
      props.put(ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.20"), t.isStatic() + "");
      props.put(ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.21"), t.isTemporary() + "");
      props.put(ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.22"), t.isFailsafe() + "");
      props.put(ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.23"), t.isSecure() + "");
   }

   /**
    * @param cfi a ConnectionFactoryInfo
    */
   private void putConnFactoryInfo2Table(ConnectionFactoryInfo cfi) {
      // Writes the factory's JNDI names, connect attempts, destination type, XA type and URL.
      if (cfi == null) {
         props.put(ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.30"), "");
         return;
      }
      String aliases[] = cfi.getJNDINames();
      // Joins every JNDI name with ", ", so ["a", "b"] becomes "a, b"; a null array gives an empty
      // value.
      StringBuffer s = new StringBuffer();
      if (aliases != null) {
         for (int i = 0; i < aliases.length; i++) {
            s.append(aliases[i]);
            if (i + 1 < aliases.length) s.append(", ");
         }
      }
      props.put(ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.32"), s.toString());
      props.put(ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.33"), cfi.getConnectAttemptCount() + "");
      // Only 0 and 2 get their own labels; every other value, including 1, is shown as "queue".
      int type = cfi.getDestinationType();
      String sType = "queue";
      if (type == 0) sType = "generic";
      else if (type == 2) sType = "topic";
      props.put(ModuleESB.resources.get("autogen.esb.webmethods.iserver.ISServiceListDialog.str.2"), sType);
      props.put(ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.37"), cfi.getXAType() + "");
      props.put(ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.33"), cfi.getConnectAttemptCount() + "");
      props.put(ModuleESB.resources.get("autogen.jms.tibco.EMSResourceListDialog.str.12"), cfi.getURL());
   }

   /**
    * A single JLabel is reused to draw every cell. The highlight appears only when the cell is
    * selected and the tree has focus.
    */
   static class EMSRTreeCellRenderer extends JLabel implements TreeCellRenderer {
      /**
       * Icons are loaded once per class: root, folder for nodes with children, object for
       * childless nodes, and the Swing default leaf for values that are not tree nodes.
       */
      private static ImageIcon root = ModuleLegacy.resources.getIcon("icon.tctree.ejbNode");

      private static ImageIcon folder = ModuleESB.resources
            .getIcon("autogen.jms.tibco.EMSResourceListDialog.EMSRTreeCellRenderer.str.0");

      private static ImageIcon nObject = ModuleLegacy.resources.getIcon("icon.call-root");

      private static Icon dLeaf = (new DefaultTreeCellRenderer()).getLeafIcon();

      private boolean selected;

      public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
         this.selected = selected;

         if (selected && tree.hasFocus()) {
            setOpaque(true);
            setBackground(ClientUtils.DARK_BLUE);
            setForeground(ClientUtils.WHITE);
         } else {
            setOpaque(false);
            setForeground(Color.BLACK);
         }

         if (value != null && value instanceof TreeNode) {
            setText(value.toString());
            TreeNode dn = (TreeNode) value;
            if (dn.getParent() == null) setIcon(root);

            // This test always decides the final icon, so a node with children shows the folder
            // and a childless one, including an empty group, shows the object icon.
            if (dn.getChildCount() > 0) setIcon(folder);
            else {
               setIcon(nObject);
            }
         } else {
            // A value that is not a TreeNode, or is null, gets the default leaf icon and a fixed
            // resource text.
            setIcon(dLeaf);
            setText(ModuleLegacy.resources.get("dynexec.exectreepanel.nullvalgiven"));
         }

         return this;
      }

      /**
       * After the normal label painting, a selected cell gets a dashed border starting where the
       * text begins. The icon strip, icon width plus 2 pixels, is then filled white and the icon
       * is painted again on top.
       */
      public void paint(Graphics g) {
         super.paint(g);

         if (selected) {
            // draw rectangle border taking icon area into account.
            int imageOffset = getLabelStart();
            g.setColor(ClientUtils.DOTTED_BORDER_COLOR);
            BasicGraphicsUtils.drawDashedRect(g, imageOffset, 0, getWidth() - imageOffset, getHeight());
         }

         g.setColor(ClientUtils.WHITE);

         Icon ic = getIcon();
         if (ic != null) {
            g.fillRect(0, 0, getIcon().getIconWidth() + 2, getHeight());
            getIcon().paintIcon(this, g, 0, 0);
         }
      }

      /**
       * Gives the x position where the text starts: icon width plus the icon-text gap minus one,
       * never less than the icon width. A 16-pixel icon with a gap of 4 gives 19; with no icon or
       * no text it is 0.
       */
      private int getLabelStart() {
         Icon currentI = getIcon();
         if (currentI != null && getText() != null) return currentI.getIconWidth()
                                                           + Math.max(0, getIconTextGap() - 1);
         return 0;
      }
   }

   /**
    * Closes the admin connection before disposing the dialog.
    */
   public void dispose() {
      // The admin connection is closed before the window is released.
      cleanUp();
      super.dispose();
   }
   
   /**
    * Calling it twice is harmless because a null admin returns at once. admin becomes null only
    * after close succeeds; if close throws, the error is logged at debug level and admin keeps its
    * value.
    */
   public void cleanUp(){
      if(admin == null) return;
      try{
         admin.close();
         admin=null;
      }catch(Throwable t){
         cat.debug("There was an error while trying to close a EMS admin connection. ", t);
      }
   }
}
