package com.obvelor.lisa.xml.editor;
import com.obvelor.lisa.editor.model.StripedListRenderer;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.lisa.xml.ModuleXML;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.controls.ITKOJTable;
import com.garvarix.asc.treetable.JTreeTable;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.TreeModelListener;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;
import javax.xml.namespace.QName;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.apache.ws.commons.schema.constants.Constants;

public class XMLEditor extends JPanel 
                       implements PropertyChangeListener, 
                                  ValidationResultsPanel.ValidationResultsNodeSelectedEventListener,
                                  TreeModelListener {

    private static final Color BG_EVEN = StripedListRenderer.getBackground("Table", 0);
    private static final Color BG_ODD = StripedListRenderer.getBackground("Table", 1);
    private static final Color MAC_FOCUSED_UNSELECTED_VERTICAL_LINE_COLOR = new Color(14277081);
    private static final Color MAC_FOCUSED_SELECTED_VERTICAL_LINE_COLOR = new Color(3435966);
    private static final Color MAC_UNFOCUSED_UNSELECTED_VERTICAL_LINE_COLOR = new Color(14277081);
    private static final Color MAC_UNFOCUSED_SELECTED_VERTICAL_LINE_COLOR = new Color(11316396);
    private static final Color MAC_FOCUSED_SELECTED_CELL_HORIZONTAL_LINE_COLOR = new Color(8235754);
    private static final Color MAC_UNFOCUSED_SELECTED_CELL_HORIZONTAL_LINE_COLOR = new Color(14737632);
    private static final Color MAC_UNFOCUSED_SELECTED_CELL_BACKGROUND_COLOR = new Color(12632256);

    /**
     * ComboBoxRenderer that displays State names as tool tips
     *
     */
    public static class TooltipComboBoxRenderer extends BasicComboBoxRenderer {
        
    	private TestExec testExec;
    	
		public TooltipComboBoxRenderer(TestExec testExec) {
			this.testExec = testExec;
		}

		@Override
        public Component getListCellRendererComponent(JList list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus) {
            JLabel label = (JLabel)super.getListCellRendererComponent(list,
                                                                      value,
                                                                      index,
                                                                      isSelected,
                                                                      cellHasFocus);
            if (getTestExec() != null && value instanceof String) {
            	// Support state-variable lookups, e.g. "text {{name}} text"
            	String vS = (String)value;
            	// Only strings that contain a state reference get a tooltip showing their resolved
            	// value. Every other value has its tooltip cleared, so a tooltip is not left over
            	// from an earlier value when the renderer is reused.
            	if (TestExec.hasState(vS)) {
            		label.setToolTipText(getTestExec().parseInState(vS));
            		return label;
            	}
            }
            label.setToolTipText(null);
            return label;
        }


		public TestExec getTestExec() {
			return testExec;
		}

    }
    

    private XMLTreeTableModel xmlTreeTableModel;
    protected XMLTreeTable xmlTreeTable;
    
    
    /**
     * A special JTreeTable subclass that performs specialized editing
     * for the Type and Value columns
     */
    public class XMLTreeTable extends JTreeTable {

    	public XMLTreeTable(XMLTreeTableModel xmlTreeTableModel) {
    		super(xmlTreeTableModel);
    		
    		// Editing ends when the table loses focus, so partly edited values are not left open
    		// in the table.
    		putClientProperty("terminateEditOnFocusLost",
                    Boolean.TRUE);
    		
    		addKeyListener(new KeyAdapter() {

				@Override
				public void keyPressed(KeyEvent e) {
					// special handling for OSX
					boolean mac = OSUtils.isOSX();
					// The Command key counts as Ctrl on OSX, and the Control key counts as Ctrl
					// everywhere else.
					boolean isCtrlPressed = (mac && e.isMetaDown() || (!mac && e.isControlDown()));
					if (e.getKeyCode() == KeyEvent.VK_META || e.getKeyCode() == KeyEvent.VK_CONTROL) {
						// A modifier key pressed on its own is consumed
						e.consume();
						return;
					}
	            	
					// Check for move or delete action
					if ((e.getKeyCode() == KeyEvent.VK_UP ||
						 e.getKeyCode() == KeyEvent.VK_DOWN ||
						 e.getKeyCode() == KeyEvent.VK_BACK_SPACE) &&
						 isCtrlPressed) {
	                    
	                    int row = getSelectedRow();
	                    if (row != -1) {
	                    	XMLTreeTableNode node = getNodeForRow(row);

	                    	boolean canMoveUp = canMoveUp(node); 
   	                    	boolean canMoveDown = canMoveDown(node);
	                    	
                    		Action action = null;
	                    	
		                    if (canMoveUp && e.getKeyCode() == KeyEvent.VK_UP) {
		                        action = new MoveNodeAction(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.33"), node, true, row);
	                    		// On OSX the selected row is shifted by one so the selection
	                    		// follows the node that moved; on other platforms the original row
	                    		// index is kept.
	                    		row = mac ? row -1 : row;
	                    		
		                    } else if (canMoveDown && e.getKeyCode() == KeyEvent.VK_DOWN) {
		                        action = new MoveNodeAction(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.34"), node, false, row);
	                    		row = mac ? row + 1 : row;

		                    } else if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
		                        action = new RemoveNodeAction(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.30"), node);
	                            // After removing a node the row above becomes selected; removing
	                            // row 0 leaves row -1, so no selection is restored.
	                            row--;
		                    }
		                    
		                    // Perform the action, then restore the row selection
		                    if (action != null) {
		                    	// The action runs with a null event, so it must not depend on the
		                    	// event it receives.
		                    	action.actionPerformed(null);
		                    	// Focus is requested back because running the action can move
		                    	// focus away from the table.
		                    	requestFocusInWindow();
		                    	if (row >= 0) {
		                    		setRowSelectionInterval(row, row);
		                    	}
		                    	
		                    }
	                    }
	                    
					}
					
				}
    			
    		});
    		
    	}

    	/**
    	 * Return the XMLTreeTableNode for the given row, null if none.
    	 * We can do this because the TreeTableNodes and JTable rows have a 1-1 
    	 * relationship (v. true JTree)
    	 */
    	public XMLTreeTableNode getNodeForRow(int row) {
    		// the row is resolved through the tree, which knows the current
    		// expansion state of its nodes
            JTree tree = getTree();
            // This returns null when the row is out of range or belongs to a collapsed part of the
            // tree.
            TreePath selPath = tree.getPathForRow(row);
            
            XMLTreeTableNode node = null;
            if (selPath != null) {
            	node = (XMLTreeTableNode)selPath.getLastPathComponent();
            }
            return node;
    	}
    	
    	/**
    	 * Returns the editor for the given cell.
    	 * @param row the view row
    	 * @param column the view column
    	 */
    	@Override
    	public TableCellEditor getCellEditor(int row, int column) {
    		// Are we editing the Value or Type column?
    		int modelColumn = this.convertColumnIndexToModel(column);
    		// Model column 5 holds the Value and model column 1 the Type. The view index is
    		// converted to the model index so that reordering the columns does not change which
    		// editor is used.
    		if (modelColumn == 5) {
    			XMLTreeTableNode node = getNodeForRow(row);
    			if (node != null) {
    				// depending on the datatype
    				XmlSchemaType schemaType = null;
	    			if (node instanceof ElementTreeTableNode) {
	    				ElementTreeTableNode elemNode = (ElementTreeTableNode)node;
	    				schemaType = elemNode.getXmlSchemaType();
	    				
	    			} else if (node instanceof AttributeTreeTableNode) {
	    				AttributeTreeTableNode attrNode = (AttributeTreeTableNode)node;
	    				schemaType = attrNode.getXmlSchemaType();
	    			}
	    			
	    			// A schemaType that stays null when the node is neither an element nor an
	    			// attribute is passed on as it is. If no editor comes back, the default editor
	    			// below is used.
	    			TableCellEditor cellEditor = createCellRendererEditor(schemaType); 
	    			if (cellEditor != null) {
	    				return cellEditor;
	    			}
    			}
    		} else if (modelColumn == 1) {
    			// Type column
    			return new TypeTableCellEditor();
    		}
    		// none of the special cases applied, so use the default editor
    		return super.getCellEditor(row, column);
    	}
    	
    	private XMLSchemaDatatypeEditors.XMLSchemaDatatypeEditor createCellRendererEditor(XmlSchemaType schemaType) {
			XMLSchemaDatatypeEditors.XMLSchemaDatatypeEditor datatypeEditor = null;
			// The editor is chosen by the primitive base type, so derived simple types get the
			// same editor as their base. If no primitive type is found, null is returned and
			// callers fall back to the default.
			XmlSchemaType primitiveSchemaType = 
				SchemaUtils.getPrimitiveDatatype(getXMLSchemas(), schemaType);
			if (primitiveSchemaType != null) {
				QName name = primitiveSchemaType.getQName();
				if (Constants.XSD_BOOLEAN.equals(name)) {
					datatypeEditor = new XMLSchemaDatatypeEditors.BooleanEditor(schemaType);
				} else if (Constants.XSD_DATETIME.equals(name)) {
					datatypeEditor = new XMLSchemaDatatypeEditors.DateTimeTableCellEditor(schemaType);
				} else if (Constants.XSD_DATE.equals(name)) {
					datatypeEditor = new XMLSchemaDatatypeEditors.DateTableCellEditor(schemaType);
				} else if (Constants.XSD_TIME.equals(name)) {
					datatypeEditor = new XMLSchemaDatatypeEditors.TimeTableCellEditor(schemaType);
				} else if (Constants.XSD_BASE64.equals(name)) {
					datatypeEditor = new XMLSchemaDatatypeEditors.Base64TableCellEditor(schemaType);
				} else if (Constants.XSD_HEXBIN.equals(name)) {
					datatypeEditor = new XMLSchemaDatatypeEditors.HexBinaryTableCellEditor(schemaType);
				} else {
					// default cell editor
					datatypeEditor = new XMLSchemaDatatypeEditors.StringEditor(schemaType);
				}
			}
			// if created, enable state lookups
			if (datatypeEditor != null) {
				// The editor gets the TestExec so it can resolve state references such as
				// "{{name}}".
				datatypeEditor.setTestExec(getTestExec());
			}
    		return datatypeEditor;
    	}
    	
    	/**
    	 * Render the cell according to the following <ul>
    	 * <li>the Value column is rendered according to the node's simple datatype
    	 * <li>the Type column is rendered as the node's display value
    	 * </ul>
    	 *
    	 * @param row the view row
    	 * @param column the view column
    	 */
    	@Override
    	public TableCellRenderer getCellRenderer(int row, int column) {
    		int modelColumn = this.convertColumnIndexToModel(column);
    		if (modelColumn == 5) {
    			XMLTreeTableNode node = getNodeForRow(row);
    			if (node != null) {
    				XmlSchemaType schemaType = null;
    				if (node instanceof ElementTreeTableNode) {
    					ElementTreeTableNode elemNode = (ElementTreeTableNode)node;
    					schemaType = elemNode.getXmlSchemaType();
    					
    				} else if (node instanceof AttributeTreeTableNode) {
    					AttributeTreeTableNode attrNode = (AttributeTreeTableNode)node;
    					schemaType = attrNode.getXmlSchemaType();
    				}
	    			
	    			// The same datatype editor object also acts as the renderer, so display and
	    			// editing stay consistent for each type.
	    			TableCellRenderer cellRenderer = createCellRendererEditor(schemaType); 
	    			if (cellRenderer != null) {
	    				return cellRenderer;
	    			}
    			}
    		} else if (modelColumn == 1) {
    			return new TypeTableCellRenderer();
    		}
    		
    		return super.getCellRenderer(row, column);
    	}
    	
    	
    	/**
    	 * Overridden to restore the selection after the editor is removed.
    	 */
	    @Override
	    public void removeEditor() {
	        // The editing row and column are read before super.removeEditor() runs, because they
	        // are reset to -1 afterwards.
	        int selRow = getEditingRow();
	        int selColumn = getEditingColumn();
	
	        super.removeEditor();
	        restoreSelection(selRow, selColumn);
	    }
	
	    /**
	     * Method restoring selection in the table after editing.
	     * @param selRow new selected row
	     * @param selColumn new selected column
	     */
	    public void restoreSelection(int selRow, int selColumn) {
	        // A value of -1 means no cell was being edited, so that part of the selection is left
	        // unchanged.
	        if (selRow > -1) {
	        	setRowSelectionInterval(selRow,selRow);
	        }
	
	        if (selColumn > -1) {
	        	setColumnSelectionInterval(selColumn,selColumn);
	        }
	    }
	    
    	/**
    	 * Overridden to provide proper rendering of rows selected using alternate background colors.
    	 */
    	@Override
	    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
	        // Get the Component from the superclass and set the row's selection
	        // and background colours.
	        Component comp = super.prepareRenderer(renderer, row, column);
	        // Selection and focus are worked out again on every render, so the stripe colours and
	        // selection colours always reflect the current state.
	        boolean focused = hasFocus();
	        boolean selected = isCellSelected(row, column);
	        if (selected) {
	        	// On Mac an unfocused selection gets a neutral background with normal text,
	        	// instead of the selection colours.
	        	if (isMacOS() && !focused) {
	        		comp.setBackground(MAC_UNFOCUSED_SELECTED_CELL_BACKGROUND_COLOR);
	        		comp.setForeground(UIManager.getColor("Table.foreground"));
	        	} else {
	        		comp.setBackground(UIManager.getColor("Table.selectionBackground"));
	        		comp.setForeground(UIManager.getColor("Table.selectionForeground"));
	        	}
	        } else {
	        	// Unselected rows alternate background colours by view row index: even rows use
	        	// BG_EVEN and odd rows use BG_ODD.
	        	comp.setBackground(row % 2 == 0 ? BG_EVEN : BG_ODD);
	        	comp.setForeground(UIManager.getColor("Table.foreground"));
	        }
	
	        // If the rendering component is a JComponent then remove its border
	        // when rendering (ie, when not editing) table cells without cell selection.
	        // On MacOS a border with row and column lines is set instead.
	        if (comp instanceof JComponent) {
	        	JComponent jc = (JComponent) comp;
	        	
	            // Under GTK L&F, checkboxes are non-opaque by default
	        	// Because we're changing their background color, we must set them to opaque.
	        	if (isGTK() && comp instanceof JCheckBox) {
	        		jc.setOpaque(true);
	        	}
	            
	            // Borders are changed only when selection is by whole rows and no cell is being
	            // edited, so an active editor keeps its own border.
	            if (!getCellSelectionEnabled() && !isEditing()) {
		            if (isMacOS()) {
			            fixMacOsCellRendererBorder(jc, selected, focused);
			            
		            } else {
		            	jc.setBorder(null);
		            }
	            }
	        }
	        
	        return comp;
	    }
    	
    	protected boolean isGTK() {
    		return UIManager.getLookAndFeel().getClass().getName().contains("GTK");
    	}
    	
    	private void fixMacOsCellRendererBorder(JComponent jc, boolean selected, boolean focused) { 

    		Border border;
    		if (selected) {
	    		// Add horizontal line for selected cells' rows
    			border = BorderFactory.createMatteBorder(0, 0, 1, 0, 
    					focused ? MAC_FOCUSED_SELECTED_CELL_HORIZONTAL_LINE_COLOR
    							: MAC_UNFOCUSED_SELECTED_CELL_HORIZONTAL_LINE_COLOR);
    		} else {
    			// Add transparent line so unselected cells keep the same height
    			border = BorderFactory.createEmptyBorder(0, 0, 1, 0);
    		}

    		if (getShowVerticalLines()) {
        		// Add vertical line element of the bounding rectangle
    			Color verticalLineColor;
    			if (focused) {
					verticalLineColor = selected ? MAC_FOCUSED_SELECTED_VERTICAL_LINE_COLOR
							: MAC_FOCUSED_UNSELECTED_VERTICAL_LINE_COLOR;
    			} else {
					verticalLineColor = selected ? MAC_UNFOCUSED_SELECTED_VERTICAL_LINE_COLOR
							: MAC_UNFOCUSED_UNSELECTED_VERTICAL_LINE_COLOR;
    			}
    			Border verticalBorder = BorderFactory.createMatteBorder(0, 0, 0, 1, verticalLineColor); 
    			// The bottom line is the outer border and the vertical line on the right is the
    			// inner one.
    			border = BorderFactory.createCompoundBorder(border, verticalBorder);
    		}
    		jc.setBorder(border);
    		
	    }
    }

	private class TypeTableCellRenderer extends ITKOJTable.DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			JLabel label = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			
			// Unlike getNodeForRow, there is no null check here, so the row must map to a visible
			// tree path.
			JTree tree = xmlTreeTable.getTree();
            TreePath selPath = tree.getPathForRow(row);
            XMLTreeTableNode node = (XMLTreeTableNode)selPath.getLastPathComponent();
            boolean isEnabled = node.isEnabled(1);
            
			// The Type cell shows the node's display value for column 1 rather than the raw cell
			// value.
			String newText = node.getDisplayValueAt(1);
			label.setText(newText);
			label.setEnabled(isEnabled);
			
			return label;
		}
	}


	protected void buildPopupMenu(TextTreeTableNode node, JPopupMenu popup, MouseEvent e) {
		
		// The remove and move items are offered only when column 0 of the node is enabled.
		boolean enabled = node.isEnabled(0);
		if (enabled) {
			popup.add(new JMenuItem(new RemoveNodeAction(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.32"), node)));

			addMoveUpMoveDownMenuItems(node, popup, e);
		}
		
	}
	
	protected void addMoveUpMoveDownMenuItems(XMLTreeTableNode node, JPopupMenu popup, MouseEvent e) {
		boolean canMoveUp = canMoveUp(node);
		boolean canMoveDown = canMoveDown(node);
		
		if (canMoveUp || canMoveDown) {
			// The row is taken from the click position, not the current selection, so the move
			// action targets the row that was clicked.
			int row = xmlTreeTable.rowAtPoint(e.getPoint());
			
			popup.addSeparator();
			if (canMoveUp) {
			    popup.add(new JMenuItem(new MoveNodeAction(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.33"), node, true, row)));
			}
			if (canMoveDown) {
			    popup.add(new JMenuItem(new MoveNodeAction(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.34"), node, false, row)));
			}
		}
	}
	
    
    private static boolean canMoveUp(XMLTreeTableNode node) {
        boolean canMoveUp = false;
        // Only children of an element node can be reordered; every other parent, including null,
        // gives false.
        if (node.getParent() instanceof ElementTreeTableNode) {
            ElementTreeTableNode parentNode = (ElementTreeTableNode)node.getParent();
            int index = parentNode.getIndex(node);
            
            if (node instanceof AttributeTreeTableNode) {
                canMoveUp = index > 0;
            } else {
                // Non-attribute children cannot move up into the leading attribute block, so the
                // first child after the last attribute cannot move up. With attributes at 0 and 1,
                // a child at index 2 stays put and one at index 3 may move.
                canMoveUp = index > (lastAttributeNodeIndex(parentNode) + 1);
            }
        }
        return canMoveUp;
    }

    private static boolean canMoveDown(XMLTreeTableNode node) {
        boolean canMoveDown = false;
        if (node.getParent() instanceof ElementTreeTableNode) {
            ElementTreeTableNode parentNode = (ElementTreeTableNode)node.getParent();
            int index = parentNode.getIndex(node);
            
            if (node instanceof AttributeTreeTableNode) {
                // attributes only move within the leading block of attributes
                canMoveDown = index < lastAttributeNodeIndex(parentNode);
            } else {
                // Any non-attribute child except the last one can move down.
                canMoveDown = index < (parentNode.getChildCount() - 1);
            }
        }
        return canMoveDown;
    }

    private static int lastAttributeNodeIndex(ElementTreeTableNode parentNode) {
        // Returns -1 when the first child is not an attribute or there are no children. Attributes
        // found after a non-attribute child are not counted, because the scan stops at the first
        // gap.
        int lastAttributeNodeIndex = -1;
        for (int i = 0; i < parentNode.getChildCount(); i++) {
            if (parentNode.getChildAt(i) instanceof AttributeTreeTableNode) {
                lastAttributeNodeIndex = i;
            } else {
                break;
            }
        }
        return lastAttributeNodeIndex;
    }
    
    private static int firstElementNodeIndex(ElementTreeTableNode parentNode) {
        // This scans backwards from the end and stops at the first child that is not an element,
        // so the result is the start of the trailing run of element children. It is -1 if the last
        // child is not an element.
        int firstElementNodeIndex = -1;
        for (int i = parentNode.getChildCount() - 1; i >= 0; i--) {
            if (parentNode.getChildAt(i) instanceof ElementTreeTableNode) {
                firstElementNodeIndex = i;
            } else {
                break;
            }
        }
        return firstElementNodeIndex;
    }
    

   /**
     * Code common to both value and type column combo boxes
     */
    static void initComboBox(JComboBox comboBox, TestExec testExec, Object value) {
    	
        // This cast requires the combo box to use a DefaultComboBoxModel.
        DefaultComboBoxModel dcbModel = (DefaultComboBoxModel)comboBox.getModel();

        comboBox.setRenderer(new TooltipComboBoxRenderer(testExec));
        comboBox.setBorder(new LineBorder(Color.black));
        comboBox.setEditable(true);
        
        // if the value isnt in the current list and not null and not blank, add
        if ((value != null) && 
            (!StrUtil.isEmpty(value.toString().trim())) && 
            (dcbModel.getIndexOf(value) == -1)) {
            
            comboBox.addItem(value);
        }
        
        // get the list of props
        Map<String, Object> props = testExec.getAllState();
        // State names are sorted so the references appear in alphabetical order. Any reference
        // already in the list is skipped, which avoids duplicates.
        List<String> propertyNames = new ArrayList<String>(props.keySet());
        Collections.sort(propertyNames);
        for (String propertyName : propertyNames) {
        	String stateReference = "{{" + propertyName + "}}";
        	// add as an option anything that isn't already there
            if (dcbModel.getIndexOf(stateReference) == -1) {
                comboBox.addItem(stateReference);
            }
        }

        // The given value is selected even when it is null or blank, in which case it was never
        // added as an item.
        comboBox.setSelectedItem(value);
    }

  
    private static boolean isMacOS() {
    	// This depends on the "os.name" system property being set; if it is null, this call throws
    	// an exception.
    	return System.getProperty("os.name").contains(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.35"));
    }
    
}
