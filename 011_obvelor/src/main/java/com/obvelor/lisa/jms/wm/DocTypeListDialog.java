/*
 * Shows a broker's subscribe and publish document types in a tree, and shows the text form of the
 * selected type in a text area. The constructor builds the window, then calls refreshList, which
 * runs refresh under a processing dialog. refresh fetches the type definitions, rebuilds the tree
 * model and fills currentSubs and currentPubs, two maps keyed by type name. Each tree selection
 * calls setDetailContent, which picks a map by the selected path, looks up the name and stores the
 * result for getCurrentSelectedTypeDef. OK and Cancel both just dispose the window, and isCanceled
 * asks the button panel which one closed it.
 */
package com.obvelor.lisa.jms.wm;

import COM.activesw.api.client.BrokerTypeDef;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.jms.ListViewSelection;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.controls.ITKOTree;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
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

public class DocTypeListDialog extends JDialog implements ListViewSelection
{
 	protected static Log cat = LogFactory.getLog( "com.obvelor.lisa.jms.wm.DocTypeListDialog" );

 	/**
 	 * Reused as the title of the processing and error dialogs opened by refreshList.
 	 */
 	private String title = ModuleESB.resources.get("autogen.jms.wm.DocTypeListDialog.str.0"); 
		
 	/**
 	 * Label of the subscribe folder node; isPathSubscribeType also finds subscribe paths by
 	 * searching for this text.
 	 */
 	public static final String PATH_SUBSCRIBETYPE = ModuleESB.resources.get("autogen.jms.wm.DocTypeListDialog.str.1");
	public static final String PATH_PUBLISHTYPE = ModuleESB.resources.get("autogen.jms.wm.DocTypeListDialog.str.2");

 
	private OkCancelPanel ok;

    private WMBrokerConnection conn;
	/**
	 * Maps a type name to its BrokerTypeDef and is replaced on every refresh; for a duplicate name
	 * the later entry wins in the map, while the tree shows both nodes.
	 */
	private HashMap currentSubs;
	private HashMap currentPubs;
	
	private JTree tree = null;
	private JTextArea detail = new JTextArea(ModuleESB.resources.get("autogen.jms.wm.DocTypeListDialog.str.3"));
	
	/* A dialog used to show the default properties of a document type.*/
    public DocTypeListDialog(WMBrokerConnection conn)
    {
        super();
        this.conn = conn;
        // setup must run before refreshList because refresh writes into the tree that setup
        // creates.
        setup();
		refreshList();
    }

    public boolean isCanceled()
    {
        return ok.isCanceled();
    }

    /**
     * Does the basic setup of the panel
     */
    private void setup()
    {
    	getContentPane().setLayout(new BorderLayout(0,0));

		setTitle(title);
		
		JScrollPane detailScroll = new JScrollPane(detail);
		
		tree = new ITKOTree();
		commonTreeInit(tree);
		JScrollPane treeScroll = new JScrollPane(tree);
		
		setSize(new Dimension(800,600));
		
		JSplitPane jsp = new JSplitPane (JSplitPane.HORIZONTAL_SPLIT, treeScroll, detailScroll);
        add(jsp, BorderLayout.CENTER);
        
        // The same listener serves OK and Cancel, and it only disposes; the action commands set
        // below are what tell the two buttons apart.
        ok = new OkCancelPanel(new ActionListener()
            {
                public void actionPerformed(ActionEvent e) {
                    dispose();
                }
            }
        );
		ok.getOk().setActionCommand("ok");
		ok.getCancel().setActionCommand("cancel");

		final JButton refresh = new JButton(ModuleESB.resources.get("autogen.esb.webmethods.iserver.ISServiceListDialog.str.4"));
		refresh.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					refreshList();
				}
			}
		);
		ok.add( refresh );
        
        // Enter presses OK and Escape presses Cancel.
        ITKODialog.addEnterToButton(ok.getOk());
        ITKODialog.addEscToButton(ok.getCancel());
        
        getContentPane().add(ok,BorderLayout.SOUTH);
    }
    
	/**
	 * Actually refresh the list display, using a processing dialog
	 */
	private synchronized void refreshList()
	{
		try
		{
			LisaGuiPanel.doProcessingDialog(title, this, ModuleLegacy.resources.get("jms.editor.jndi.list.getting"), 
				new ProcessingCallback()
				{
					public void doCallback(Object o) throws Throwable
					{
						// Sets the context class loader on the thread that runs the callback
						// before any broker call is made.
						Environment.setCurrentThreadContextClassLoader();
						refresh();
					}
				}, true);
		}
		catch(ProcessingDialogCancelledException pce)
		{
			// A cancelled refresh is only logged, so the tree keeps its previous model.
			cat.info( ModuleLegacy.resources.get("jms.editor.jndi.list.canceled") );
		}
		catch(Throwable ex)
		{
			// Any other failure, including errors from the broker fetch, is shown in an error
			// dialog with the exception text.
			LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("jms.editor.jndi.list.failed") + " " + ex.toString(), ex);
		}
	}

	/**
	 * Does operations necessary to refresh the list.
	 */
	
	public void refresh() throws Exception
	{
		// With broker "Broker #1", host localhost and port 6849, the root reads "Broker
		// #1@localhost:6849".
		String sRoot = new String( "" + conn.getBrokerName() + "@" + conn.getBrokerUrl() + "");
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(sRoot);
		iterateBrokerDocs(conn, root);
		TreeModel model = new DefaultTreeModel(root);
		tree.setModel( model );
		expandAll(tree);
	}
	
	/*
	 * Used to get the name of the selected Document Type name 
	 */
	public java.lang.String getSelectedName()
	{
		// Gives the label of the last node, which may be the root or a folder label; looking that
		// up in a type map yields null.
		TreePath sp = tree.getSelectionPath();
		if (sp != null)
			return sp.getLastPathComponent().toString();
		else
			return null;
	}

	private static void expandAll( JTree tree )
	{
		int row = 0;
		// getRowCount is read again on each pass because expanding a row adds rows below it.
		// Expanding row 0 shows the two folders, and later passes expand those folders too.
		while (row < tree.getRowCount())
		{
			tree.expandRow(row++);
		}
	}
	
	private void iterateBrokerDocs
	(
		WMBrokerConnection conn, 
		DefaultMutableTreeNode parent
	)
	throws Exception	
	{	
		//The class level version of the currentSubs and currentPubs are used to hold onto the most recent fill of 
		//TypeDefs.
		currentSubs = new HashMap();
		currentPubs = new HashMap();
		
		// The returned map is expected to hold both arrays, since the loops below read their
		// length without a null check.
		HashMap list =  WMUtilities.getPubSubBrokerTypeDefs(conn, false);
		
		BrokerTypeDef[] subs = (BrokerTypeDef[]) list.get(WMUtilities.SUB_LIST_KEY);
		BrokerTypeDef[] pubs = (BrokerTypeDef[]) list.get(WMUtilities.PUB_LIST_KEY);
		
		String name = null;

		//Load the subscribe types of BrokerTypeDefs into a hash map for later retrieval.
		DefaultMutableTreeNode subNode = new DefaultMutableTreeNode(PATH_SUBSCRIBETYPE);
		// Child nodes keep the order of the array returned by the broker fetch.
		for (int i = 0; i < subs.length; i++)
		{
			name = subs[i].getTypeName();
			currentSubs.put(name, subs[i]);
			subNode.add(new DefaultMutableTreeNode(name));
		}
		parent.add(subNode);
		
		//Load the Publish types of BrokerTypeDefs into a hash map for later retrieval.
		DefaultMutableTreeNode pubNode = new DefaultMutableTreeNode(PATH_PUBLISHTYPE);
		for (int i = 0; i < pubs.length; i++)
		{
			name = pubs[i].getTypeName();
			currentPubs.put(name, pubs[i]);
			pubNode.add(new DefaultMutableTreeNode(name));
		}
		parent.add(pubNode);
	}

	protected void commonTreeInit(JTree tree)
	{
		// A placeholder root with an empty label stays until the first refresh sets a real model.
		tree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode("")));
		tree.setRootVisible(true);
		tree.setCellRenderer(new DTTreeCellRenderer());
		tree.getSelectionModel().addTreeSelectionListener(
			new TreeSelectionListener()
			{
				public void valueChanged(TreeSelectionEvent treeSelectionEvent)
				{
					setDetailContent();
				}
			}
		);
	}
	
	/**
	 * Set only by setDetailContent; it stays null until a selected name is found in the map chosen
	 * for it.
	 */
	private BrokerTypeDef selectedTypeDef = null;
	
	//Sets the detail text field to the default representation of the selected DocType.
	private void setDetailContent()
	{
		String name = getSelectedName();
		TreePath tp = tree.getSelectionPath();
		if (tp != null)
		{
			// Any path that does not contain the subscribe label is looked up in currentPubs,
			// including the publish folder itself.
			if (isPathSubscribeType(tp))
			{
				selectedTypeDef = (BrokerTypeDef) currentSubs.get(name);
				if (selectedTypeDef != null)
				{
					// When the lookup finds nothing, the detail text is left as it was.
					detail.setText(selectedTypeDef.toString());
				}
			}
			else
			{
				selectedTypeDef = (BrokerTypeDef) currentPubs.get(name);
				if (selectedTypeDef != null)
				{
					detail.setText(selectedTypeDef.toString());
				}
			}
		}
	}
	
	/**
	 * Returns the selected BrokerTypeDef object.
	 * @return the selected type definition, or null if none is selected
	 */
	public BrokerTypeDef getCurrentSelectedTypeDef()
	{
		return selectedTypeDef;
	}
	
	 //A utility method to determine if the given tree path lies under the subscribed types node.
	private boolean isPathSubscribeType(TreePath path)
	{
		// TreePath.toString joins the node labels, for example "[root, <subscribe label>, TypeA]",
		// so this is a substring search over the whole path.
		return path.toString().indexOf(PATH_SUBSCRIBETYPE) > -1;
	}
	
    /**
     * Tree Cell Renderer - basic stuff.
     */
    static class DTTreeCellRenderer extends JLabel implements TreeCellRenderer
    {
     	/**
     	 * The icons are static, so every renderer instance shares them.
     	 */
     	private static ImageIcon root = ModuleLegacy.resources.getIcon("icon.tctree.ejbNode");
		private static ImageIcon folder = ModuleESB.resources.getIcon("autogen.jms.tibco.EMSResourceListDialog.EMSRTreeCellRenderer.str.0");
		private static ImageIcon nObject = ModuleLegacy.resources.getIcon("icon.call-root");
		private static Icon dLeaf = new DefaultTreeCellRenderer().getLeafIcon();
		
		private boolean selected;
 
        public Component getTreeCellRendererComponent(JTree tree,
                                                      Object value,
                                                      boolean selected,
                                                      boolean expanded,
                                                      boolean leaf,
                                                      int row,
                                                      boolean hasFocus) {
            this.selected = selected;
            // The blue fill shows only while the tree has focus; without focus a selected row is
            // marked only by the dashed border drawn in paint.
            if (selected && tree.hasFocus()) {
                setOpaque(true);
                setBackground(ClientUtils.DARK_BLUE);
                setForeground(ClientUtils.WHITE);
            } else {
                setOpaque(false);
                setForeground(Color.BLACK);
            }
			// pick the icon from the node's position in the tree
			if (value != null && value instanceof TreeNode) {
				setText(value.toString());
				TreeNode dn = (TreeNode) value;
				// The icon is chosen by position: a node without a parent gets the root icon, a
				// node with children gets the folder icon, and any other node gets the object
				// icon. A folder with no types therefore shows the object icon.
				if (dn.getParent() == null) {
					setIcon(root);
				} else if (dn.getChildCount() > 0) {
					setIcon(folder);
				} else {
					setIcon(nObject);
				}
			} else {
				// A value that is not a TreeNode gets the default leaf icon and a resource text.
				setIcon(dLeaf);
				setText(ModuleLegacy.resources.get("dynexec.exectreepanel.nullvalgiven"));
			}
            return this;
        }
 
        public void paint(Graphics g) {
            super.paint(g);
            if (selected) {
                // The dashed border starts where the text starts, so it surrounds the text and not
                // the icon.
                int imageOffset = getLabelStart();
                g.setColor(ClientUtils.DOTTED_BORDER_COLOR);
                BasicGraphicsUtils.drawDashedRect(g, imageOffset, 0, getWidth() - imageOffset,
                        getHeight());
            }
            // After the label is painted, a white strip two pixels wider than the icon covers any
            // selection fill behind the icon, and then the icon is drawn again on top.
            g.setColor(ClientUtils.WHITE);
            if (null != getIcon()) {
                g.fillRect(0, 0, getIcon().getIconWidth() + 2, getHeight());
                getIcon().paintIcon(this, g, 0, 0);
            }
        }
 
        // returns the x coordinate of the text label if it has an icon
        private int getLabelStart() {
            Icon currentI = getIcon();
            if (currentI != null && getText() != null) {
                // For example, an icon width of 16 and a gap of 4 give 16 + 3 = 19.
                return currentI.getIconWidth() + Math.max(0, getIconTextGap() - 1);
            }
            return 0;
        }
    }
	

}
