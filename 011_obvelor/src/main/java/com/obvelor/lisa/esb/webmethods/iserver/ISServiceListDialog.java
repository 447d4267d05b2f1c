/*
 * Lets a user browse the packages and services of an Integration Server host as a tree and inspect
 * a chosen service's input and output fields. The constructor builds the widgets and then calls
 * refreshList, which gets credentials (cached per host or asked for in an authentication dialog),
 * connects a Context inside a processing dialog, fills a new tree root with packages, caches the
 * login and disconnects. Selecting a package that has no children opens a second connection that
 * loads them on demand, and selecting a service swaps the right-hand panel for two field tables.
 * Both connection paths reassign the shared context field and disconnect it again in their finally
 * blocks. Callers read the result through isCanceled, getSelectedName and
 * getSelectedServiceFields.
 */
package com.obvelor.lisa.esb.webmethods.iserver;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.AuthenticationDialog;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.esb.RuntimeUserCreds;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.jms.ListViewSelection;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.StripedTableCellRenderer;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOTree;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;
import com.wm.app.b2b.client.Context;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.table.DefaultTableModel;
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
 * Dialog for service listing
 */
public class ISServiceListDialog extends JDialog implements ListViewSelection {
	
	/**
	 * Used only to log that a listing or package load was cancelled.
	 */
	protected static Log cat = LogFactory.getLog(ISServiceListDialog.class.getName());
	
	/**
	 * Serves both as the window title and as the title of the processing and error dialogs.
	 */
	private String title =  ModuleESB.resources.get("autogen.esb.webmethods.iserver.ISServiceListDialog.str.0") ;
	/**
	 * Also used as the login-cache key and as the label of the tree root.
	 */
	private String host = null;
	private OkCancelPanel ok;
	private JTree tree = null;
	/**
	 * Shown whenever the selected node is not a service, and whenever nothing has been selected
	 * since the dialog opened.
	 */
	private JTextArea detail = new JTextArea(ModuleESB.resources.get("autogen.esb.webmethods.iserver.ISServiceListDialog.str.1")); 
    /**
     * Set by getUserInfo when the user dismisses the authentication dialog, so that refreshList
     * can skip connecting.
     */
    protected boolean adminLoginCanceled = false;
	/**
	 * Shared by both connection callbacks; each one replaces it with a new Context, and the
	 * finally blocks disconnect whichever was created last.
	 */
	private Context context;

	
	/**
	 * Reused rather than rebuilt: setDetailContent removes it and adds it back each time a
	 * non-service node is selected.
	 */
	JScrollPane detailScroll = new JScrollPane(detail);
	
	private JPanel detailView = new JPanel(new BorderLayout(0, 0));
	/**
	 * Kept in a field so that the invokeLater runnable can reach the split pane created for the
	 * current selection.
	 */
	private JSplitPane fieldSplit=null;
	
	/**
	 * Header order matches the three cells that buildModel fills for each field: name with
	 * optional doc reference, type, and nillable.
	 */
	private String[] columns = {
			ModuleESB.resources.get("autogen.esb.webmethods.broker.BrokerEventTableModel.str.1"), 
			ModuleESB.resources.get("autogen.esb.webmethods.iserver.ISServiceListDialog.str.2"), 
			ModuleESB.resources.get("autogen.esb.webmethods.iserver.ISServiceListDialog.str.3")
	};
	
	/**
	 * Map keys used by getSelectedServiceFields.
	 */
	@NonNls
    public static final String INPUT_FIELDS="INPUT";
	@NonNls
    public static final String OUTPUT_FIELDS="OUPUT";

	
	/**
	 * Creates a new ISServiceList object
	 *
	 * @param host Host to get the list for.
	 */
	public ISServiceListDialog(String host) {
		super();
		this.host = host;
		// Must run before refreshList, because refresh installs its model on the tree that setup
		// creates.
		setup();
		refreshList();
	}
	
	/**
	 * @see com.obvelor.lisa.jms.ListViewSelection#isCanceled()
	 */
	public boolean isCanceled() {
		// Delegates to the OkCancelPanel created in setup, so it is only valid after construction.
		return ok.isCanceled();
	}
	
	/**
	 * Builds the tree, the detail view and the button panel.
	 */
	private void setup() {
		getContentPane().setLayout(new BorderLayout(0, 0));
		setTitle(title);
		
		detailView.add(detailScroll, BorderLayout.CENTER);
		
		// commonTreeInit gives the tree a placeholder model, the custom renderer and the selection
		// listener that drives the detail panel.
		tree = new ITKOTree();
		commonTreeInit(tree);
		JScrollPane treeScroll = new JScrollPane(tree);
		
		setPreferredSize(new Dimension(1000,600));
		JSplitPane jsp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroll, detailView);
		add(jsp, BorderLayout.CENTER);

		// The listener disposes the dialog whatever the action command; which button was pressed
		// is read afterwards through isCanceled.
		ok = new OkCancelPanel(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		ok.getOk().setActionCommand("ok");
		ok.getCancel().setActionCommand("cancel");

		// Re-runs the full listing and discards any package children loaded so far; it prompts
		// again if no login is cached for the host.
		JButton refresh = new JButton( ModuleESB.resources.get("autogen.esb.webmethods.iserver.ISServiceListDialog.str.4")  );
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
	
	//build a field view view of the input or output fields.
	private JPanel buildFieldView(boolean input, ArrayList fields){
		// Defaults to the output heading; passing input as true switches to the input heading.
		String title = ModuleESB.resources.get("autogen.esb.webmethods.iserver.ISServiceListDialog.str.5") ;
		if (input){
			title = ModuleESB.resources.get("autogen.esb.webmethods.iserver.ISServiceListDialog.str.6") ;
		}
		JPanel main = new JPanel(new BorderLayout(0,0));
		main.add(ClientUtils.getTitlePanel(title), BorderLayout.NORTH);
		
		ISFieldViewTable table = new ISFieldViewTable(buildModel(fields));
		StripedTableCellRenderer.installInTable(table);
		
		JScrollPane scroll = new JScrollPane(table);
		main.add(scroll, BorderLayout.CENTER);
		
		return main;
	}
		
	/**
	 * A null or empty list yields a zero-row model with the same columns, so the table still shows
	 * its headers.
	 */
	private DefaultTableModel buildModel(ArrayList l){
				
		DefaultTableModel m = null;
		if ( (l!=null) && (l.size()>0)){
			String[][] data = new String [l.size()][3];
			
			Iterator i = l.iterator();
			ISField f = null;
			int loc = 0;
			while (i.hasNext()){
				// The cast expects every element to be an ISField. A field named id with doc
				// reference pkg:Doc becomes the cell "id", a run of spaces, then "(pkg:Doc)".
				f=(ISField) i.next();
				
				String ref = "";
				if (f.getDocRef()!=null){
					ref = "       ("+f.getDocRef()+")";
				}
				data[loc][0] = (f.getName()+ref);
				data[loc][1] = (f.getType());
				data[loc][2] = (f.getNillable());
				loc++;
			}	
			m = new DefaultTableModel(data,columns);
		}else{
			m = new DefaultTableModel(new Object[0][0],columns);
		}
		
		return m;
	}
		
	
    public boolean isAdminLoginCanceled() {
        return adminLoginCanceled;
    }
	 
	 /**
	 * Connects to the host and reloads the package tree.
	 */
    private synchronized void refreshList() {
		String rtUserKey = host;
        // make sure to initialize here
        adminLoginCanceled = false;

        // Returns the cached login or prompts for one, and returns null when the prompt is
        // cancelled.
        final RuntimeUserCreds login = getUserInfo();
        
        // Returning early here guarantees that login is non-null inside the callback below.
        if (isAdminLoginCanceled()) return;
		
		try {
			LisaGuiPanel.doProcessingDialog(
				title,
				ISServiceListDialog.this,
				ModuleLegacy.resources.get("jms.editor.jndi.list.getting") ,
				
				new ProcessingCallback() {
					public void doCallback(Object o) throws Throwable {
                        Environment.setCurrentThreadContextClassLoader();
						context = new Context();
						context.connect(host, login.getUserName(), login.getUserPassword());
						refresh();
                        // The login is cached only after connect and refresh succeed, so
                        // credentials that fail are not reused and the next refresh prompts again.
                        RuntimeUserCreds.cacheLogin(rtUserKey, login);
						context.disconnect();
					};
				},
				true);
		} catch (ProcessingDialogCancelledException pce) {
			// A cancelled listing is logged only, with no error dialog, and the tree keeps its
			// previous model.
			cat.info(ModuleLegacy.resources.get("jms.editor.jndi.list.canceled"));
		} catch (Throwable ex) {
			// Every other failure is shown to the user with the exception text added to the
			// message.
			LisaGuiPanel.errorMsg(
				ISServiceListDialog.this,
				title,
				ModuleLegacy.resources.get("jms.editor.jndi.list.failed") + " " + ex.toString(), ex);
		} finally {
			// Runs on success, failure and cancel alike, so a successful run disconnects twice.
			if (context!=null){
				context.disconnect();
			}
		}
	}
	
	//get packages
	private void refresh() throws Exception{
		String sRoot = host;
		// A plain DefaultMutableTreeNode, not an ISNode, so getSelectedName returns null when the
		// root is selected.
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(sRoot);
		
		getPackages(context, root);
		
		TreeModel model = new DefaultTreeModel(root);
        // Replacing the model drops all earlier nodes, including children that were loaded on
        // demand.
        tree.setModel(model);
        
        //make sure top node is expanded!
		expandTop(tree);
	}
	
	/**
	 * @see com.obvelor.lisa.jms.ListViewSelection#getSelectedName()
	 */
	public String getSelectedName() {
		TreePath sp = tree.getSelectionPath();
		
		// Returns null when nothing is selected or when the selected node is not an ISNode, such
		// as the root.
		if (sp != null && sp.getLastPathComponent() instanceof ISNode) {
			return ((ISNode)sp.getLastPathComponent()).getName();
		}
		
		return null;
	}
	
	/**
	 * Returns null unless a service node is selected. ISServiceNode creates both lists up front
	 * and never replaces them, so the map has both keys, even when a list is empty.
	 */
	public HashMap getSelectedServiceFields(){
		HashMap out = null;
		TreePath sp = tree.getSelectionPath();
		if (sp != null) {
			Object o = sp.getLastPathComponent();
			if (o instanceof ISServiceNode){
				out = new HashMap();
				ArrayList l = ((ISServiceNode)o).getInFields();
				if (l!=null){
					out.put(INPUT_FIELDS, l);
				}
				l = ((ISServiceNode)o).getOutFields();
				if (l!=null){
					out.put(OUTPUT_FIELDS, l);
				}
				return out;
			}
		}
		return out;
	}
	
	/**
	 * Expands the top level node
	 *
	 * @param tree Tree to expand.
	 */
	private static void expandTop(JTree tree) {
		// Row 0 is the host root, because commonTreeInit makes the root visible.
		int row = 0;
		tree.expandRow(row);
	}
	
	// the root has already been built
	private void getPackages(Context ctx, DefaultMutableTreeNode root) throws Exception {
		
		ISCommunicationUtils.buildPackageList(root, ctx);
		
	}

    protected void commonTreeInit(JTree tree) {
		// The empty-labelled placeholder root is what the tree shows until the first refresh
		// succeeds.
		tree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode("")));
        tree.setRootVisible(true);

        tree.setCellRenderer(new ISSLTreeCellRenderer());

        tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener(){
            public void valueChanged(TreeSelectionEvent treeSelectionEvent) {
				setDetailContent();	
            }
        });
    }
	
	private void setDetailContent(){
		// Cleared first so that exactly one view, the field split or the text area, is added back
		// below.
		detailView.removeAll();
		
		TreePath tp = tree.getSelectionPath();
		// With no selection nothing is added back, so the detail panel stays blank.
		if (tp!=null){
			Object o = tp.getLastPathComponent();
			//load the children of packages that have none yet
			if (o instanceof ISPackageNode){

                // May open the authentication dialog when no login is cached for the host, for
                // example after a failed refresh; a cancelled prompt skips the load.
                final RuntimeUserCreds login = getUserInfo();
				ISPackageNode ispn = (ISPackageNode)o;
				// Children are fetched only while the package has none, so a package is loaded
				// once per tree model, but an empty package is queried on every selection.
				if (login != null && ispn.getChildCount()==0){
					final String name = ispn.getName();
					try {
			LisaGuiPanel.doProcessingDialog(
				title,
				ISServiceListDialog.this,
				ModuleLegacy.resources.get("jms.editor.jndi.list.getting") ,
				
				new ProcessingCallback() {
					public void doCallback(Object o) throws Throwable {
                        Environment.setCurrentThreadContextClassLoader();
						context = new Context();
						context.connect(host, login.getUserName(), login.getUserPassword());
						// Fills the package node from the server, then the selected row is
						// expanded to show the new children.
						ISCommunicationUtils.addChildren(ispn, name, null, context);
						tree.expandRow(tree.getMinSelectionRow());
                                // As in refreshList, the login is cached only after a successful
                                // load.
                                RuntimeUserCreds.cacheLogin(host, login);
						context.disconnect();
					};
				},
				true);
		} catch (ProcessingDialogCancelledException pce) {
			cat.info(ModuleLegacy.resources.get("jms.editor.jndi.list.canceled"));
		} catch (Throwable ex) {
			LisaGuiPanel.errorMsg(
				ISServiceListDialog.this,
				title,
				ModuleLegacy.resources.get("jms.editor.jndi.list.failed") + " " + ex.toString(), ex);
		} finally {
			if (context!=null){
				context.disconnect();
			}
		}
				}
			}
			if (o instanceof ISServiceNode){
				ISServiceNode issn = (ISServiceNode) o;
				ArrayList inList = issn.getInFields();
				
				ArrayList outList = issn.getOutFields();
				
				// Input fields go on top and output fields below, each as its own titled table.
				fieldSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, buildFieldView(true,inList), buildFieldView(false,outList));
				
				detailView.add(fieldSplit, BorderLayout.CENTER);
				SwingMisc.repaintContainer(detailView);
                // Deferred because setDividerLocation with a proportion has no effect until the
                // split pane has been laid out with a size.
                SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						fieldSplit.setDividerLocation(.5);
					}
				});
			}else{
				detailView.add(detailScroll, BorderLayout.CENTER);
				SwingMisc.repaintContainer(detailView);
			}
		}
		
	}

	private RuntimeUserCreds getUserInfo()
    {
		// The same host key that refreshList and setDetailContent use when caching.
		String rtUserKey = host;
        // make sure to initialize here
        adminLoginCanceled = false;

        // see if we have already asked for this host
    	// check the login cache
        RuntimeUserCreds isUser = RuntimeUserCreds.getCachedLogin(rtUserKey);
    	// Prompts only when nothing is cached for the host; the new credentials are not cached
    	// here but by the callers after a successful connect.
    	if (isUser == null) {
			AuthenticationDialog dlg = new AuthenticationDialog(
				this,
				 ModuleESB.resources.get("autogen.esb.webmethods.iserver.ISServiceListDialog.str.7")
			);
			
			SwingMisc.showDialogBox(dlg);

		    // see if they canceled
		    if (!dlg.isOkToContinue()) {
		        // set the local cancel flag
		        adminLoginCanceled = true;
		        // exit
		        return null;
		    }
			String u = dlg.getUID();
			String p = dlg.getPWD();
			// An empty password is stored as the empty string in the credentials.
			if(StrUtil.isEmpty(p)) p = "";
	        isUser = new RuntimeUserCreds(u, p);
    	}
	    // return the login info
	    return isUser;
	}

	/**
	 * A JLabel-based renderer that chooses text and icon by node type, then paints a dashed
	 * selection box and a white strip behind the icon.
	 */
	static class ISSLTreeCellRenderer extends JLabel implements TreeCellRenderer {
        private static ImageIcon root        = ModuleESB.resources.getIcon("autogen.esb.webmethods.iserver.ISServiceListDialog.ISSLTreeCellRenderer.str.0")          ;
        private static ImageIcon folder      = ModuleESB.resources.getIcon("autogen.esb.webmethods.iserver.ISServiceListDialog.ISSLTreeCellRenderer.str.1")        ;
        private static ImageIcon openFolder  = ModuleESB.resources.getIcon("autogen.esb.webmethods.iserver.ISServiceListDialog.ISSLTreeCellRenderer.str.2")    ;

        private static ImageIcon packageIcon       = ModuleESB.resources.getIcon("autogen.esb.webmethods.iserver.ISServiceListDialog.ISSLTreeCellRenderer.str.3")       ;
        private static ImageIcon flowServiceIcon   = ModuleESB.resources.getIcon("autogen.esb.webmethods.iserver.ISServiceListDialog.ISSLTreeCellRenderer.str.4")      ;
        private static ImageIcon javaServiceIcon   = ModuleESB.resources.getIcon("autogen.esb.webmethods.iserver.ISServiceListDialog.ISSLTreeCellRenderer.str.5")      ;
        private static ImageIcon triggerServiceIcon= ModuleESB.resources.getIcon("autogen.esb.webmethods.iserver.ISServiceListDialog.ISSLTreeCellRenderer.str.6");

        private static ImageIcon genServiceIcon    = ModuleLegacy.resources.getIcon("icon.call-root", new Object[0]); //TODO: get good icon

		/**
		 * Used for null values and values that are not TreeNodes.
		 */
		private static Icon dLeaf = (new DefaultTreeCellRenderer()).getLeafIcon();

		/**
		 * Stored so that paint, which runs after this method, knows whether to draw the dashed
		 * border.
		 */
		private boolean selected;

		public Component getTreeCellRendererComponent(
			JTree tree,
			Object value,
			boolean selected,
			boolean expanded,
			boolean leaf,
			int row,
			boolean hasFocus) {
		    this.selected = selected;

		    // The dark highlight appears only while the tree has focus; otherwise the label is
		    // transparent, so its stale background is not painted.
		    if (selected && tree.hasFocus()) {
                setOpaque(true);
                setBackground(ClientUtils.DARK_BLUE);
                setForeground(ClientUtils.WHITE);
            } else {
                setOpaque(false);
                setForeground(Color.BLACK);
            }

			if (value != null && value instanceof TreeNode) {

				if ( value instanceof ISPackageNode){
					setIcon(packageIcon);
					setText(((ISPackageNode) value).getName());
				}else if(value instanceof ISInterfaceNode){
					//TODO DO WE NEED INTERFACE NODES?
					String tmp = ((ISInterfaceNode) value).getName();
					// Shows only the part after the last dot, so a.b.c is shown as c.
					if (tmp.indexOf(".") > -1){
						tmp = tmp.substring(tmp.lastIndexOf(".")+1);
					}
					setText(tmp);
					if (expanded) {
						setIcon(openFolder);
					} else {
						setIcon(folder);
					}
				}else if (value instanceof ISServiceNode){
					String tmp = ((ISServiceNode) value).getName();
					// Shows only the part after the last colon, so pkg.folder:svc is shown as svc.
					if (tmp.indexOf(":") > -1){
						tmp = tmp.substring(tmp.lastIndexOf(":") + 1);
					}
					setText(tmp);
					
					String type = ((ISServiceNode) value).getServiceType();
					// Java and flow services get their own icons; every other type falls back to
					// the generic icon.
					if (type.equals("java")){
						setIcon(javaServiceIcon);
					}else if (type.equals("flow")){
						setIcon(flowServiceIcon);
					}else{
						setIcon(genServiceIcon);
					}
					
				} else {
					setText(value.toString());
				}

				// update this icon if root.
				TreeNode dn = (TreeNode) value;
				// Applied last, so the root always gets the root icon whatever its type.
				if (dn.getParent() == null) {
					setIcon(root);
				}
			} else {
				// Null or non-TreeNode values are shown with the default leaf icon and a
				// placeholder message.
				setIcon(dLeaf);
				setText(ModuleLegacy.resources.get("dynexec.exectreepanel.nullvalgiven"));
			}

			return this;
		}

        // draws the dashed selection border and the white background behind the icon
        public void paint(Graphics g) {
            super.paint(g);

            if (selected) {
                // make sure the dashed box doesn't cross an icon
                int imageOffset = getLabelStart();

                // and draw it!
                g.setColor(ClientUtils.DOTTED_BORDER_COLOR);
                // Starting at the label offset keeps the dashed box from crossing the icon.
                BasicGraphicsUtils.drawDashedRect(g, imageOffset, 0, getWidth() - imageOffset, getHeight());
            }

            // fill in upto icon if it exists
            g.setColor(ClientUtils.WHITE);

            Icon ic = getIcon();
            if (ic != null) {
                // Paints a white strip two pixels wider than the icon and then redraws the icon
                // over it; a 16-pixel icon gives an 18-pixel strip.
                g.fillRect(0, 0, getIcon().getIconWidth() + 2, getHeight());
                getIcon().paintIcon(this, g, 0, 0);
            }
        }

        private int getLabelStart() {
            Icon currentI = getIcon();

            if (currentI != null && getText() != null) {
                // The icon width plus the icon-text gap minus one, never below zero; a 16-pixel
                // icon with a gap of 4 gives 19. It is zero when there is no icon or no text.
                return currentI.getIconWidth() + Math.max(0, getIconTextGap() - 1);
            }

            return 0;
        }
    }
	
}
