/*
 * A Swing panel that shows SAP RFC parameters as a tree table and converts them to and from XML.
 * setXmlDoc turns each XML element that has child elements into a record node and each leaf
 * element into a field node holding its text, and getXmlDoc walks the tree back into a new
 * document whose root element is named after paramType. Only the value column of field nodes can
 * be edited, through a shared editable combo box filled from propList. When the panel is editable,
 * a button bar offers add, which inserts a blank copy of the selected record's structure after it,
 * and delete, which removes the selected record. A mouse release enables those two actions only
 * when the clicked row is a record node, and each action disables both again once it has run.
 */
package com.obvelor.lisa.esb.sap;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.TableButtonBar;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.esb.webmethods.WmConstants;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.util.swing.StripedTableCellRenderer;
import com.obvelor.util.swing.SwingMisc;
import com.garvarix.asc.treetable.DefaultTreeTableModel;
import com.garvarix.asc.treetable.JTreeTable;
import com.garvarix.asc.treetable.TreeTableNode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <P>
 * Input/Output parameter tree pane for SAP JCo RFC Steps. Contains a tree-table.
 */
@SuppressWarnings("nls")
public class JCoRfcStepParamPanel extends JPanel {
	/** The copyright notice */
	@NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved"; //$NON-NLS-1$

	/** Logger */
	protected static Log log = LogFactory.getLog("com.obvelor.lisa.esb.sap.JCoRfcStepParamPanel"); //$NON-NLS-1$
	
	/** Parameter tree table */
	private JTreeTable tree;

	/* Tree Table Model */
	private RfcParamTreeTableModel model;

    /** Button bar for adding and deleting records */
	private ParamPanelButtonBar buttonsBar;
	
	/** The title */
	private String title = "";
	
	/** Whether this is editable */
	private boolean editable = true;	

    /** Values offered by the value column's combo box */
    private List<String> propList;

    /** Parameter type, used as the root element name */
    private String paramType;
	
    /*******************************************************************/
    // Constructor

    /**
     * Main constructor.
     * 
     * @param title      The title of the params.
     * @param editable   whether this is editable 
     * @param propList   Values offered by the value column's combo box
     * @param paramType  The parameter type, used as the root element name
     */   
    public JCoRfcStepParamPanel(String title, boolean editable, List<String> propList, String paramType) {
        // All four fields are assigned before setUp because setupTreeTable reads propList and the
        // model constructor reads paramType; any exception from setup is logged here instead of
        // reaching the caller.
        try {
        	this.editable  = editable; 
        	this.title     = title;
        	this.propList  = propList;
        	this.paramType = paramType;
            setUp();
        } 
        catch (Exception e) {
            log.error("Failed to set up RFC parameter tree table. ", e); //$NON-NLS-1$
        }
    }

    /**
     * Sets the XML document.
     */ 
    public void setXmlDoc(Document xmlDoc) {
    	// The model rebuilds the tree under its existing root; this call does not expand the new
    	// rows, so callers wanting them open can follow it with expandAll.
    	model.setXmlDoc(xmlDoc);	
    }
    
    /**
     * Returns the XML document.
     */ 
    public Document getXmlDoc() {
    	// A new Document is built from the current tree on every call, so edits made in the table
    	// are included.
    	return model.getXmlDoc();
    }
    
    /***********************************************************************/
    // Initialization

    /**
     * Components initialization.
     */
    private void setUp() throws Exception {
        // GUI setup and layout  
        setLayout(new BorderLayout());
        // StringUtils.isEmpty treats null and "" alike, so either value leaves the panel without a
        // title label.
        if (!StringUtils.isEmpty(title)) {
        	add(ClientUtils.makeTitleLabel(title), BorderLayout.NORTH);
        }
            
        // Create the parameter tree table
        model = new RfcParamTreeTableModel();
        // The model must exist before the JTreeTable, and creating it needs paramType already set.
        tree = new JTreeTable(model);
        
		tree.addMouseListener(new MouseAdapter(){

			@Override
			public void mouseReleased(MouseEvent e) {
				// buttonsBar stays null on read-only panels, so clicks there never enable the add
				// and delete actions.
				if (buttonsBar==null) return;
				Point p = e.getPoint();
				final int row = tree.rowAtPoint(p);
				final int col = tree.columnAtPoint(p);
				// rowAtPoint and columnAtPoint give -1 for a click outside every cell, such as
				// below the last row.
				if (row==-1 || col==-1) return;
				
                // Selecting the clicked row explicitly makes getSelectionPath return it, which
                // addRecord and deleteRecord read later.
                tree.getTree().setSelectionRow(row);
                TreePath path = tree.getTree().getSelectionPath();
                if (path!=null) {
                	// Field nodes disable both actions, so only whole records can be duplicated or
                	// removed.
                	boolean isRecordNode = path.getLastPathComponent()instanceof RfcParamRecordTreeNode;
                    addAction.setEnabled(isRecordNode);
                    delAction.setEnabled(isRecordNode);
                }
			}
		});

		// Configure the tree
        // Add parameter tree to panel
        JPanel holder = new JPanel(new BorderLayout(0, 0));
        setupTreeTable(tree);
        JScrollPane jsp = new JScrollPane(tree);
        jsp.setPreferredSize(new Dimension(350, 300));
        holder.add(jsp, BorderLayout.CENTER);
        add(holder, BorderLayout.CENTER);
        StripedTableCellRenderer.installInTable(tree); 
        
        JTree jTree = tree.getTree();
        jTree.setCellRenderer(new RfcParamTreeTableCellRenderer());
        jTree.setShowsRootHandles(true);
        
        expandAll();
        
        // Both actions start disabled and are first enabled by a click on a record row.
        if (editable) {
        	buttonsBar = new ParamPanelButtonBar();
        	add(buttonsBar, BorderLayout.SOUTH);
            addAction.setEnabled(false);
            delAction.setEnabled(false);
        }
    }

    public JTree getTree() {
    	return tree.getTree();
    }
    
    public void expandAll() {
    	JTree realTree = tree.getTree();
        // getRowCount is read again on each pass, so rows revealed by expanding row i are reached
        // later in the same loop and the whole tree ends up expanded.
        for (int i = 0; i < realTree.getRowCount(); ++i) {
            realTree.expandRow(i);
        }
    }

    /* Helper method to configure tree table */
    private void setupTreeTable(final JTreeTable tree) {
        // The root node, whose key is paramType, is hidden, so top-level parameters appear as the
        // first rows.
        tree.getTree().setRootVisible(false);
        tree.setWideSelectionBackground(true);
        SwingMisc.setAsResizable(tree);
        tree.setDragEnabled(true);
        tree.setSelectionBackground(ClientUtils.DARK_BLUE);
        tree.setSelectionForeground(ClientUtils.WHITE);
        
        // Setup editable combo box for parameter value column
        final JComboBox<String> cellCombo = new JComboBox<String>();
        for (String prop: propList) {
            cellCombo.addItem(prop);
        }
        cellCombo.setEditable(true);
        TableColumn tableCol = tree.getColumnModel().getColumn(RfcParamTreeTableModel.VALUE_COL);
        tableCol.setCellEditor(new DefaultCellEditor(cellCombo));
    }

    /**
     * Shows three columns (key, description, value) from node arrays of four entries; the fourth
     * entry, the datatype, has no column and only picks the icon.
     */
    protected class RfcParamTreeTableModel extends DefaultTreeTableModel {
        public static final int KEY_COL         = 0;
        public static final int DESCRIPTION_COL = 1; 
        public static final int VALUE_COL = 2;

        final String[] COL_NAMES = {
        	ModuleESB.resources.get("sap.jco.rfc.input.param.table.col.name"),
        	ModuleESB.resources.get("sap.jco.rfc.input.param.table.col.description"),
        	ModuleESB.resources.get("sap.jco.rfc.input.param.table.col.value")
        };
        
        private boolean editable = false;
      
        private Document xmlDoc;
        
        private RfcParamUtils rfcParamUtils = new RfcParamUtils();

        /**
         * Constructor. Creates a default param tree.
         */
        public RfcParamTreeTableModel() throws Exception {
            // The root is a record node keyed by the outer panel's paramType, with empty
            // description, value and datatype.
            super(new RfcParamRecordTreeNode(new String[]{paramType, "", "", ""}));
        }
        
        /**
         * Sets the tree table from xml document.
         */ 
        public void setXmlDoc(Document xmlDoc) {
        	this.xmlDoc = xmlDoc;
            // xmlToTree clears the root's children and refills them from the children of the
            // document's root element; the root node keeps paramType as its key, whatever that
            // element is named.
            root        = rfcParamUtils.xmlToTree((RfcParamRecordTreeNode)root, xmlDoc.getRootElement());
        	nodeStructureChanged(root);
        }
        
        /**
         * Returns the tree table as xml document.
         */ 
        public Document getXmlDoc() {
        	// treeToXml writes the root node itself as well. If paramType is RFC_Import_Params,
        	// its children go straight under this root element; for any other name, a second
        	// element named paramType is nested inside it.
        	Element   rootElement = new Element(paramType);
        	Document  document    = new Document(rootElement);
            rfcParamUtils.treeToXml(rootElement, (TreeTableNode)root);
        	return document; 
        }

        public void setEditable(boolean editable) {
            this.editable = editable;
        }

        public boolean getEditable() {
            return editable;
        }

        public void refresh() {
            if (root == null) {
                return;
            }
            // Callers in this class follow a refresh with expandAll so the rebuilt rows are shown
            // open.
            nodeStructureChanged(root);
        }

        public void refresh(TreeNode node) {
            if (node == null) {
                return;
            }
            nodeStructureChanged(node);
        }

        public int getColumnCount() {
			return COL_NAMES.length;
		}
		
        /**
         * Key and description are never editable, and the value cell is editable only for
         * non-record nodes.
         */
        public boolean isCellEditable(Object o, int col) {
            boolean isRecord = o instanceof RfcParamRecordTreeNode;
			switch (col) {
				case KEY_COL:         return false;
                case DESCRIPTION_COL: return false;
				case VALUE_COL:       return !isRecord; 
				default:              return false;
			}
		}

		public String getColumnName(int col) {
			// Indexes past the last column give null instead of throwing.
			return col < COL_NAMES.length ? COL_NAMES[col] : null;
		}
    }  

    /***********************************************************************/
    // XML/Tree Utils
    
    protected class RfcParamUtils {
        /**
         * Recursive, depth first. For example, <ADDR description="d"><CITY
         * datatype="0">X</CITY></ADDR> under treeNode yields record ADDR {ADDR, d, "", ""} holding
         * field CITY {CITY, "", X, 0}.
         */
        public TreeTableNode xmlToTree(TreeTableNode treeNode, Element element) {
            // A null element leaves treeNode and its existing children unchanged.
            if (element==null) {     
            	return treeNode;
            }

            try {     
            	// Clearing first makes a repeated load replace the old children instead of adding
            	// to them.
            	treeNode.removeAllChildren();

            	// This will load the tree in depth-first order, where we follow the
                // XML structure (i.e., node followed by children).
                String key         = null;
                String description = "";
                String datatype    = "";
                String value       = null;     
            	
                Elements children = element.getChildElements();
                int numChildren = children.size();
                for (int i = 0; i < numChildren; i++) {
                	Element child = children.get(i);
               		key         = child.getLocalName();
               		description = getXmlAttribute(child, "description");
               		datatype    = getXmlAttribute(child, "datatype");
               		// XOM's getValue joins the text of all descendants; only leaf elements use it,
               		// so in practice it is the element's own text.
               		value       = child.getValue();
               		// An element with no text gets "" as its value.
               		value       = StringUtils.isEmpty(value) ? "" : value;

            		// Add child
               		TreeTableNode childNode = null;
                	
                   	Elements grandChildren = child.getChildElements();        
                   	if (grandChildren.size() == 0) {
               			// Child has no child elements so add a field node holding its value
                   		childNode = new RfcParamTreeNode(new String[]{key, description, value, datatype });
                   		treeNode.add(childNode);                   		
                	}
                   	else {
               			// Child has children so add new record node
                   		childNode = new RfcParamRecordTreeNode(new String[]{key, description, "", ""});
                   		treeNode.add(childNode);
                   		xmlToTree(childNode, child);
                   	}
               	}
            }
            catch (Throwable t) {
                log.error("Failed to load XML document to RFC parameter tree table.", t);
            }

            return treeNode;
        }

        private String getXmlAttribute(Element element, String attribName) {
           	// A missing attribute yields "" instead of null, so nodes built here never hold a null
           	// description or datatype.
           	String attribValue = "";
        	Attribute attrib = element.getAttribute(attribName);
			if (attrib != null) {
				attribValue = attrib.getValue();
			}
			return attribValue;
        }
        
        public Element treeToXml(Element element, TreeTableNode treeNode) {
            if (treeNode == null) {
                return element;
            }
            
           	try {
           		// Get node data
                String key         = (String)treeNode.getValueAt(0);
                String description = (String)treeNode.getValueAt(1);
                description        = StringUtils.isEmpty(description) ? "" : description;
                String value       = (String)treeNode.getValueAt(2);
                value              = StringUtils.isEmpty(value) ? "" : value;
                String datatype    = (String)treeNode.getValueAt(3);
               
                // Nodes keyed RFC_Import_Params or RFC_Table_Params get no element of their own;
                // their children are written into the parent element instead.
                Element currElement = null;
                
                // Don't generate node for special Imports and Tables nodes
           		if (key.equals("RFC_Import_Params") || key.equals("RFC_Table_Params")) {
                    // Append to the current element
                	currElement = element;
                }
                else {
                    // XOM throws on a key that is not a legal XML name; the catch below logs it
                    // and the output stops growing at that point.
                    currElement = new Element(key);
                    currElement.addAttribute(new Attribute("description", description));
                    currElement.addAttribute(new Attribute("datatype", datatype));
                    // Record nodes hold an empty value, so their elements get an empty text node
                    // before their child elements.
                    currElement.appendChild(value);
                    element.appendChild(currElement);
                 }

            	// Iterate through its children and do the same
                int childCount = treeNode.getChildCount();
                if (childCount > 0) {
                	for (int i = 0; i < childCount; ++i) {
                		// Children go under currElement, which for the two special keys is the
                		// parent element itself.
                		treeToXml(currElement, (TreeTableNode)treeNode.getChildAt(i));	
                    }
                }
            }
            catch (Throwable t) {
                log.error("Failed to unload RFC parameter tree table to XML document.", t);
            }
            return element;
        }
    }    
	
    /***********************************************************************/
    // Tree Nodes
    
    protected class RfcParamTreeNode extends TreeTableNode  {
        public RfcParamTreeNode(String[] objects) {
            super(objects);
        }
        /**
         * A field node allows edits only in the value column, matching isCellEditable in the
         * model.
         */
        public boolean isEditable(int index)  {
        	return (index == RfcParamTreeTableModel.VALUE_COL);
        }
    }       

    protected class RfcParamRecordTreeNode extends TreeTableNode  {
        public RfcParamRecordTreeNode(String[] objects) {
            super(objects);
        }
        public boolean isEditable(int index)  {
        	// Record nodes refuse edits in every column.
        	return false;
        }
    }               
    
    protected class RfcParamTreeTableCellRenderer extends DefaultTreeCellRenderer {
    	private final ImageIcon FIELD_RECORD_ICON     = WmConstants.FIELD_RECORD_ICON;
    	private final ImageIcon FIELD_STRING_ICON     = WmConstants.FIELD_STRING_ICON;
    	private final ImageIcon FIELD_BYTE_ICON       = WmConstants.FIELD_BYTE_ICON;
    	private final ImageIcon FIELD_INTSHORT_ICON   = WmConstants.FIELD_INTSHORT_ICON;
    	private final ImageIcon FIELD_INT_ICON        = WmConstants.FIELD_INT_ICON;
    	private final ImageIcon FIELD_FLOAT_ICON      = WmConstants.FIELD_FLOAT_ICON;
    	private final ImageIcon FIELD_DOUBLE_ICON     = WmConstants.FIELD_DOUBLE_ICON;
  
    	public RfcParamTreeTableCellRenderer() {
            setBackgroundSelectionColor(ClientUtils.DARK_BLUE);
            setTextSelectionColor(ClientUtils.WHITE);
          }
    	
		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			
			Component comp = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			if (value instanceof RfcParamTreeNode) {
				// Entry 3 is the datatype string stored when the node was loaded from XML.
				String datatype = (String)((RfcParamTreeNode)value).getValueAt(3);
				if (StringUtils.isEmpty(datatype)) {
					setIcon(FIELD_STRING_ICON);
				}
				else {
					// Choose the icon by the numeric JCo data type
					int idatatype = Integer.parseInt(datatype);
					// For example, datatype "9" shows the short-integer icon; numbers not listed
					// below get the string icon.
					switch (idatatype) {
						case 0:
						case 29:
							setIcon(FIELD_STRING_ICON);
							break;
							
						case 2:
						case 23:
						case 24:
							setIcon(FIELD_DOUBLE_ICON);
							break;
							
						case 4:
							setIcon(FIELD_BYTE_ICON);
							break;
							
						case 7:
							setIcon(FIELD_FLOAT_ICON);
							break;
							
						case 8:
							setIcon(FIELD_INT_ICON);
							break;
							
						case 9:
						case 10:
							setIcon(FIELD_INTSHORT_ICON);
							break;
							
						default:
							setIcon(FIELD_STRING_ICON);
							break;							
					}	
				}
			}
			else if (value instanceof RfcParamRecordTreeNode) {
				// Nodes of any other type keep the default icon chosen by the superclass.
				setIcon(FIELD_RECORD_ICON);
			}
			
			// Return the renderer's component
			return comp;
		}
    }    
    
	/*
	 *  Interaction method for adding 
	 */

	private AbstractAction addAction = new AbstractAction(ModuleLegacy.resources.get("brandedtable.add")) {  //$NON-NLS-1$ 
		public void actionPerformed(final ActionEvent event) {
			addRecord();
		}
	};
	
	/*
	 *  Interaction method for deleting 
	 */

	private AbstractAction delAction = new AbstractAction(ModuleLegacy.resources.get("brandedtable.delTT")) {  //$NON-NLS-1$
		public void actionPerformed(final ActionEvent event) {
			deleteRecord();
		}
	};

	/*
	 *  Interaction method for moving a selection up, NOOP
	 */
	private AbstractAction upAction = new AbstractAction(ModuleLegacy.resources.get("brandedtable.upTT")) {  //$NON-NLS-1$
		// The up and down actions do nothing when performed.
		public void actionPerformed(final ActionEvent event) {
		}
	};

	/*
	 *  Interaction method for moving a selection down, NOOP
	 */
	private AbstractAction downAction = new AbstractAction(ModuleLegacy.resources.get("brandedtable.downTT")) { //$NON-NLS-1$
		public void actionPerformed(final ActionEvent event) {
		}
	};

    // Add a record node
	private void addRecord() {
		final TreePath path = tree.getTree().getSelectionPath();
		
		if (path == null) {
			return;
		}
		// The cast relies on the add action having been enabled by a click on a record row.
		RfcParamRecordTreeNode selectedRec = (RfcParamRecordTreeNode)path.getLastPathComponent();
		
		// Clone the selected
		RfcParamRecordTreeNode newOne = new RfcParamRecordTreeNode(new String[]{(String)selectedRec.getValueAt(0), (String)selectedRec.getValueAt(1), "", ""});
		copySubTree(selectedRec, newOne);
		
		// Insert it after the selected record
		RfcParamRecordTreeNode parent = (RfcParamRecordTreeNode)selectedRec.getParent();
		int idx = parent.getIndex(selectedRec);
		// If the record is not found among its parent's children, the copy is appended at the end
		// instead.
		if (idx != -1) {
			parent.insert(newOne, idx+1);
		}
		else {
			parent.add(newOne);
		}
		model.refresh();
		expandAll();
        // Both actions are disabled again, so the user must click a record row before the next add
        // or delete.
        addAction.setEnabled(false);
        delAction.setEnabled(false);
	}
	
	// Helper method to copy the subtree to the destination
	private Object copySubTree(TreeTableNode sourceNode, TreeTableNode destNode) {
		// Recursive copy. For example, record A holding field F {F, "", 5, 8} yields a new F {F,
		// "", "", ""}; the datatype is dropped, so the copied field shows the string icon and is
		// written with datatype "".
		if (sourceNode == null) {
			return destNode;
		}
	    
		// Iterate through node
		int childCount = sourceNode.getChildCount();
		for (int i = 0; i < childCount; ++i) {
            TreeTableNode child = (TreeTableNode)sourceNode.getChildAt(i);  
            TreeTableNode clone = null;
            if (child instanceof RfcParamRecordTreeNode) {
        		RfcParamRecordTreeNode recClone = new RfcParamRecordTreeNode(new String[]{(String)child.getValueAt(0), (String)child.getValueAt(1), "", ""});
                clone = recClone;
            }
            else {
        		RfcParamTreeNode fldClone = new RfcParamTreeNode(new String[]{(String)child.getValueAt(0), (String)child.getValueAt(1), "", ""});
            	clone = fldClone;
            }
            destNode.add(clone);
            copySubTree(child, clone);
		}
		return destNode;
	}

	// Delete a record node, NOOP if not selected
	private void deleteRecord() {
		TreePath path = tree.getTree().getSelectionPath();
		
		if (path == null) {
			return;
		}
		// Again this depends on the delete action having been enabled by a click on a record row.
		RfcParamRecordTreeNode selectedRec = (RfcParamRecordTreeNode)path.getLastPathComponent();
		RfcParamRecordTreeNode parent = (RfcParamRecordTreeNode)selectedRec.getParent();
		// A top-level record's parent is the hidden root, so it is removed from the visible list
		// as well.
		parent.remove(selectedRec);
		model.refresh();
		expandAll();
        addAction.setEnabled(false);
        delAction.setEnabled(false);
	}
	
    protected class ParamPanelButtonBar extends TableButtonBar {
        public ParamPanelButtonBar() {
        	// The four actions are wired to the bar's buttons; up and down do nothing when
        	// performed.
        	super(addAction, delAction, upAction, downAction, false);
        	disableOrdering();        
        }
    }		
}
