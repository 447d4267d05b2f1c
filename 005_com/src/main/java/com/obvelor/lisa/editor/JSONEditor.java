package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.dynexec.TableButtonBar;
import com.obvelor.lisa.editor.model.StripedListRenderer;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.layouts.ExpressionLayout;
import com.garvarix.asc.treetable.DefaultTreeTableModel;
import com.garvarix.asc.treetable.JTreeTable;
import com.garvarix.asc.treetable.TreeTableModel;
import com.garvarix.asc.treetable.TreeTableNode;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Stack;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * A JSON Editor component.  Values may contain property references ({{...}}),
 * which is not strict JSON.  The component has 2 states:  one where
 * it shows the JSON in an editor with icons, and a second where it reminds you that
 * you need to put JSON in properly.
 */
public class JSONEditor extends JPanel implements ListSelectionListener {
    @NonNls
    protected static final String ERROR = "Error";
    
    @NonNls
    protected static final String CONTENT = "Content";
    
    @NonNls
    protected static final String TOP_TEXT = "<top>";

    protected CardLayout dealer;

    protected JTextField prefix;

    protected JTextField suffix;

    protected DefaultTreeTableModel model;

    protected JSONTreeTable table;

    protected Action add;

    protected Action moveUp;

    protected Action moveDown;

    protected Action delete;

    protected boolean showingError;

    protected JButton create;
    
    private JScrollPane tableScrollPane;

    private boolean hasPadding = true;

    @NonNls
    public JSONEditor() {
        init();
    }
    
    
    public JSONEditor(boolean hasPadding) {
      this.hasPadding = hasPadding;
      init();
  }

    protected void init() {
        showingError = false;
        setLayout(dealer = new CardLayout());
        JPanel content = new JPanel();
        
       
        
        if (this.hasPadding){
          content.setLayout(new ExpressionLayout("JSONEditor"));
        } else {
         content.setLayout(new BorderLayout());
        }
        JPanel error = new JPanel(new ExpressionLayout());
        prefix = new JTextField(8);
        suffix = new JTextField(2);
        // The root is always an object named "<top>". getJSONPathFromSelectedRow relies on that
        // name to write "$".
        model = new JSONTreeTableModel(new Node(TOP_TEXT, ValueType.OBJECT, null));
        table = new JSONTreeTable(model);
        create = new JButton(ModuleCore.resources.get("editor.JSONEditor.new"));
        createActions();

        // tweak the UI for the table
        table.setWideSelectionBackground(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setSurrendersFocusOnKeystroke(true);
        table.setDefaultEditor(ValueType.class, new DefaultCellEditor(new JComboBox(ValueType.values())));
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        // add the icons to the tree nodes
        JTree tree = table.getTree();
        tree.setRootVisible(true);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(new NodeCellRenderer());

        // add all the components
        tableScrollPane = new JScrollPane(table);
        if (this.hasPadding){
          content.add("padding", new JLabel(ModuleCore.resources.get("editor.JSONEditor.padding"), SwingConstants.RIGHT));
          content.add("prefix", prefix);
          content.add("suffix", suffix);
          content.add("json", tableScrollPane);
          content.add("buttons", new TableButtonBar(add, delete, moveUp, moveDown, false));
        } else {
          content.add(tableScrollPane, BorderLayout.CENTER);
          content.add(new TableButtonBar(add, delete, moveUp, moveDown, false), BorderLayout.SOUTH);
        }

        error.add(new JLabel(ModuleCore.resources.get("editor.JSONEditor.not.json"), SwingConstants.CENTER), "name = 'l'; place: y = (parent.h / 2) - h - 2; rx = parent.rx");
        error.add(create, "name = 'b'; y = l.by + 4; place: x = (parent.w - w) / 2");
        add(CONTENT, content);
        add(ERROR, error);
        crossVerify();
        table.getSelectionModel().addListSelectionListener(this);
        create.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // Replaces bad text with an empty top-level object and switches to the editing
                // card.
                setRoot(null);
                setVisible(CONTENT);
            }
        });
    }

    @NonNls
    private void createActions() {
        add = new AbstractAction("Add") {
            public void actionPerformed(ActionEvent ev) {
                addItem();
            }
        };
        moveUp = new AbstractAction("MoveUp") {
            public void actionPerformed(ActionEvent ev) {
                moveSelectedItem(-1);
            }
        };
        moveDown = new AbstractAction("MoveDown") {
            public void actionPerformed(ActionEvent ev) {
                moveSelectedItem(1);
            }
        };
        delete = new AbstractAction("Delete") {
            public void actionPerformed(ActionEvent ev) {
                deleteSelectedItem();
            }
        };
    }

    /**
     * From ListSelectionListener
     */
    public void valueChanged(ListSelectionEvent e) {
        // Intermediate events are ignored while a selection is still adjusting, so action states
        // update once per change.
        if (!e.getValueIsAdjusting()) {
            crossVerify();
        }
    }

    private void addItem() {
        int row = table.getSelectedRow();
        // With no selection, adds under the top row, which is the root because the root is
        // visible.
        Node selected = table.getNodeForRow(row < 0 ? 0 : row);
        if (selected != null) {
            Node parent = selected;
            int index = parent.getChildCount();
            String name = null;
            // A leaf cannot hold children, so the new item goes in as a sibling at the leaf's own
            // index, which is just before it.
            if (selected.getType() == ValueType.STRING || selected.getType() == ValueType.UNQUOTED) {
                parent = (Node) selected.getParent();
                if (parent == null) {
                    return;
                }
                index = model.getIndexOfChild(parent, selected);
            }
            if (parent.getType() == ValueType.OBJECT) {
                int suffix = 0;
                boolean found;
                // Picks the first name field_N, starting at 1, that no sibling uses. For siblings
                // field_1 and field_2 this gives field_3.
                do {
                    name = "field_" + (++suffix) + "";
                    found = false;
                    // The loop body is empty. Each step compares one child's name, and the loop
                    // stops as soon as one matches.
                    for (int loop = 0; loop < parent.getChildCount() && !found; found = name.equals(parent.getChildAt(loop).toString()), loop++) {
                    }
                } while (found);
            }
            // New items always start as a quoted string. Under an array the name stays null.
            Node node = createNode(name, ValueType.STRING, "<value>");
            model.insertNodeInto(node, parent, index);
            row = table.getTree().getRowForPath(new TreePath(node.getPath()));
            if (row >= 0 && row < table.getRowCount()) {
                table.setRowSelectionInterval(row, row);
            }
        }
    }

    private void moveSelectedItem(int delta) {
        int row = table.getSelectedRow();
        Node selected = row < 0 ? null : table.getNodeForRow(row);
        if (selected != null) {
            Node parent = (Node) selected.getParent();
            if (parent != null) {
                int current = model.getIndexOfChild(parent, selected);
                int next = current + delta;
                // Both index checks test current. An out-of-range next can only happen on
                // move-down from the last child, which crossVerify prevents by disabling the
                // action.
                if (current >= 0 && current < parent.getChildCount()) {
                    if (next >= 0 && current < parent.getChildCount()) {
                        LinkedList<Node> expanded = new LinkedList<Node>();
                        JTree tree = table.getTree();
                        // Removing and reinserting a node collapses its subtree in the JTree. The
                        // expanded nodes are collected first and re-expanded afterwards.
                        if (!tree.isCollapsed(row)) {
                            gatherNodesToExpand(selected, expanded);
                        }
                        // Remove happens before insert, so next is an index into the list without
                        // the moved node. That matches a move of one position up or down.
                        model.removeNodeFromParent(selected);
                        model.insertNodeInto(selected, parent, next);
                        for (Node node : expanded) {
                            tree.expandPath(new TreePath(node.getPath()));
                        }
                        row = table.getTree().getRowForPath(new TreePath(selected.getPath()));
                        table.setRowSelectionInterval(row, row);
                    }
                }
            }
        }
    }

    /**
     * Records the node and, recursively, every descendant that is expanded, parents before
     * children. Expanding in that order rebuilds the same view.
     */
    private void gatherNodesToExpand(Node parent, LinkedList<Node> nodes) {
        JTree tree = table.getTree();
        nodes.add(parent);
        for (int loop = 0; loop < parent.getChildCount(); loop++) {
            Node child = (Node) parent.getChildAt(loop);
            if (!tree.isCollapsed(new TreePath(child.getPath()))) {
                gatherNodesToExpand(child, nodes);
            }
        }
    }

    private void deleteSelectedItem() {
        int row = table.getSelectedRow();
        Node selected = row < 0 ? null : table.getNodeForRow(row);
        if (selected != null) {
            Node parent = (Node) selected.getParent();
            // The root has no parent and can never be deleted.
            if (parent != null) {
                model.removeNodeFromParent(selected);
            }
        }
    }

    protected enum ValueType {
        OBJECT, ARRAY, STRING, UNQUOTED;
        public String toString() {
            // Shows names with only the first letter capitalized, for example "Unquoted". These
            // strings appear in the type combo box.
            return name().substring(0, 1) + name().substring(1).toLowerCase();
        }
    }

    protected static class Node extends TreeTableNode {
        protected String name;

        protected ValueType type;

        protected String value;

        protected Node(String name, ValueType type, String value) {
            super(Collections.emptyList());
            this.name = name;
            this.type = type;
            this.value = value;
        }

        ValueType getType() {
            return type;
        }

        /**
         * Names are editable and emitted only for members of an object. Array elements and the
         * root have none.
         */
        private boolean canNameChange() {
            Node parent = (Node) this.getParent();
            return parent != null && parent.type != ValueType.ARRAY;
        }

        public Object getValueAt(int column) {
            switch (column) {
            case 0:
                return name;
            case 1:
                return type;
            case 2:
                return value;
            default:
                // Any column beyond the third returns the node itself.
                return this;
            }
        }

        public boolean isEditable(int column) {
            switch (column) {
            case 0:
                return canNameChange();
            case 1:
                return true;
            case 2:
                return type == ValueType.STRING || type == ValueType.UNQUOTED;
            default:
                return false;
            }
        }

        public void setValueAt(Object value, int column) {
            // With no model, setType cannot remove or rename children. Those conversions are then
            // skipped, but the type still changes.
            setValueAt(null, value, column);
        }

        public void setValueAt(DefaultTreeTableModel model, Object value, int column) {
            String text = value == null ? "" : value.toString();
            switch (column) {
            case 0:
                // An empty name is ignored so an object member never loses its key. The name is
                // stored trimmed.
                if (!StrUtil.isEmpty(text)) {
                    this.name = text.trim();
                }
                break;
            case 1:
                setType(model, (ValueType) value);
                break;
            case 2:
                if (this.type == ValueType.STRING || this.type == ValueType.UNQUOTED) {
                    // An empty value is stored as null. An empty STRING then emits as "", while an
                    // empty UNQUOTED emits the text "null".
                    this.value = StrUtil.isEmpty(text) ? null : text;
                }
                break;
            }
        }

        protected void setType(DefaultTreeTableModel model, ValueType newType) {
            if (this.type != newType) {
                // Switching between string and unquoted keeps the value as it is. Only its quoting
                // on output changes.
                if ((this.type == ValueType.STRING && newType == ValueType.UNQUOTED)
                        || (this.type == ValueType.UNQUOTED && newType == ValueType.STRING)) {
                    ;
                } else if ((this.type == ValueType.STRING || this.type == ValueType.UNQUOTED)
                        && (newType == ValueType.OBJECT || newType == ValueType.ARRAY)) {
                    // Containers do not hold a value of their own.
                    this.value = null;
                } else if ((this.type == ValueType.OBJECT || this.type == ValueType.ARRAY)
                        && (newType == ValueType.STRING || newType == ValueType.UNQUOTED) && model != null) {
                    // A leaf cannot keep children, so all of them are removed through the model so
                    // the tree view is notified.
                    while (this.getChildCount() > 0) {
                        model.removeNodeFromParent((Node) this.getChildAt(0));
                    }
                } else if (this.type == ValueType.OBJECT && newType == ValueType.ARRAY && model != null) {
                    for (int loop = 0; loop < this.getChildCount(); loop++) {
                        Node child = (Node) this.getChildAt(loop);
                        // Array elements carry no names. The names are dropped, and the model is
                        // told about each changed row.
                        child.name = null;
                        model.nodeChanged(child);
                    }
                } else if (this.type == ValueType.ARRAY && newType == ValueType.OBJECT && model != null) {
                    int suffix = 1;
                    for (int loop = 0; loop < this.getChildCount(); loop++) {
                        Node child = (Node) this.getChildAt(loop);
                        // Elements become fields field_1, field_2 and so on, numbered by position,
                        // so each key is unique.
                        child.name = "field_" + (suffix) + "";
                        model.nodeChanged(child);
                        suffix++;
                    }
                }
                this.type = newType;
            }
        }

        void emit(StringBuilder buffer) {
            if (canNameChange()) {
                emitString(name, buffer);
                buffer.append(':');
            }
            switch (type) {
            case OBJECT:
                emitChildren('{', '}', buffer);
                break;
            case ARRAY:
                emitChildren('[', ']', buffer);
                break;
            case STRING:
                emitString(value, buffer);
                break;
            case UNQUOTED:
                // Unquoted values are written as they are, so numbers, literals and property
                // references come out without quotes.
                buffer.append(value);
                break;
            }
        }

        void emitChildren(char left, char right, StringBuilder buffer) {
            buffer.append(left);
            for (int loop = 0; loop < this.getChildCount(); loop++) {
                Node child = (Node) this.getChildAt(loop);
                if (loop > 0) {
                    buffer.append(',');
                }
                child.emit(buffer);
            }
            buffer.append(right);
        }

        public String toString() {
            return name;
        }
    }

    private static final String[] COLUMN_NAMES = { ModuleCore.resources.get("editor.JSONEditor.table.name"), ModuleCore.resources.get("editor.JSONEditor.table.type"),
            ModuleCore.resources.get("editor.JSONEditor.table.value") };

    private final class JSONTreeTableModel extends DefaultTreeTableModel {
        JSONTreeTableModel(Node root) {
            super(root);
        }

        public int getColumnCount() {
            return COLUMN_NAMES.length;
        }

        public String getColumnName(int column) {
            return COLUMN_NAMES[column];
        }

        public Class<?> getColumnClass(int column) {
            switch (column) {
            case 0:
                return TreeTableModel.class;
            case 1:
                return ValueType.class;
            default:
                return String.class;
            }
        }

        public Object getValueAt(Object node, int column) {
            return ((Node) node).getValueAt(column);
        }

        public boolean isCellEditable(Object node, int column) {
            // Nothing can be edited while the whole editor is disabled.
            return JSONEditor.this.isEnabled() && ((Node) node).isEditable(column);
        }

        public void setValueAt(Object value, Object node, int column) {
            ((Node) node).setValueAt(this, value, column);
            // The node is updated before the change is announced, so listeners and the resize see
            // the new value.
            nodeChanged((Node) node);
            SwingMisc.autoResize(JSONEditor.this.table);
        }
    }

    protected class JSONTreeTable extends JTreeTable {
        @NonNls
        protected JSONTreeTable(DefaultTreeTableModel model) {
            super(model);
            // Commits the cell edit when focus moves elsewhere, so a typed value is not lost.
            this.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        }

        public Node getNodeForRow(int row) {
            JTree tree = getTree();
            TreePath treePath = tree.getPathForRow(row);
            return treePath == null ? null : (Node) treePath.getLastPathComponent();
        }
        
        public void removeEditor(){
          // The editing row and column are read before the editor is removed, because they are
          // reset once it is gone. The selection is then put back.
          int rowToSelect = this.getEditingRow();
          int columnToSelect = this.getEditingColumn();
            super.removeEditor();
            restoreSelection(rowToSelect, columnToSelect);
        }
        
        public void restoreSelection(int rowToSelect, int columnToSelect){
          if (rowToSelect > -1 && rowToSelect < getRowCount())
            setRowSelectionInterval(rowToSelect, rowToSelect);
          if (columnToSelect > -1 && columnToSelect < getColumnCount())
            setColumnSelectionInterval(columnToSelect, columnToSelect);
        }

        @NonNls
        public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
            Component result = super.prepareRenderer(renderer, row, column);
            boolean focused = hasFocus();
            boolean selected = isCellSelected(row, column);
            if (selected) {
                if (isMacOS() && !focused) {
                    result.setBackground(MAC_UNFOCUSED_SELECTED_CELL_BACKGROUND_COLOR);
                    result.setForeground(UIManager.getColor("Table.foreground"));
                } else {
                    result.setBackground(UIManager.getColor("Table.selectionBackground"));
                    result.setForeground(UIManager.getColor("Table.selectionForeground"));
                }
            } else {
                // Non-selected rows alternate between the two striped table backgrounds.
                result.setBackground(row % 2 == 0 ? BG_EVEN : BG_ODD);
                result.setForeground(UIManager.getColor("Table.foreground"));
            }
            if (result instanceof JComponent) {
                JComponent jc = (JComponent) result;
                // Makes checkbox renderers opaque on the GTK look and feel so that the background
                // set above shows.
                if (isGTK() && jc instanceof JCheckBox) {
                    jc.setOpaque(true);
                }
                // In row-selection mode the per-cell focus border is removed. On the Mac it is
                // replaced by the grid lines drawn below.
                if (!getCellSelectionEnabled() && !isEditing()) {
                    if (isMacOS()) {
                        fixMacOsCellRendererBorder(jc, selected, focused);
                    } else {
                        jc.setBorder(null);
                    }
                }
            }
            return result;
        }

        @NonNls
        protected boolean isGTK() {
            return UIManager.getLookAndFeel().getClass().getName().contains("GTK");
        }

        @NonNls
        private boolean isMacOS() {
            return System.getProperty("os.name").contains("Mac");
        }

        private void fixMacOsCellRendererBorder(JComponent renderer, boolean selected, boolean focused) {
            // Mac cells draw a one-pixel bottom line. It is colored when selected and empty
            // otherwise, so row heights stay the same.
            Border border = selected ? BorderFactory.createMatteBorder(0, 0, 1, 0,
                    focused ? MAC_FOCUSED_SELECTED_CELL_HORIZONTAL_LINE_COLOR : MAC_UNFOCUSED_SELECTED_CELL_HORIZONTAL_LINE_COLOR)
                    : BorderFactory.createEmptyBorder(0, 0, 1, 0);
            if (getShowVerticalLines()) {
                Color verticalLineColor = focused ? (selected ? MAC_FOCUSED_SELECTED_VERTICAL_LINE_COLOR : MAC_FOCUSED_UNSELECTED_VERTICAL_LINE_COLOR)
                        : (selected ? MAC_UNFOCUSED_SELECTED_VERTICAL_LINE_COLOR : MAC_UNFOCUSED_UNSELECTED_VERTICAL_LINE_COLOR);
                Border verticalBorder = BorderFactory.createMatteBorder(0, 0, 0, 1, verticalLineColor);
                border = BorderFactory.createCompoundBorder(border, verticalBorder);
            }
            renderer.setBorder(border);
        }
    }

    private static final Color BG_EVEN = StripedListRenderer.getBackground("Table", 0);

    private static final Color BG_ODD = StripedListRenderer.getBackground("Table", 1);

    private static final Color MAC_FOCUSED_UNSELECTED_VERTICAL_LINE_COLOR = new Color(0xD9D9D9);

    private static final Color MAC_FOCUSED_SELECTED_VERTICAL_LINE_COLOR = new Color(0x346DBE);

    private static final Color MAC_UNFOCUSED_UNSELECTED_VERTICAL_LINE_COLOR = new Color(0xD9D9D9);

    private static final Color MAC_UNFOCUSED_SELECTED_VERTICAL_LINE_COLOR = new Color(0xACACAC);

    private static final Color MAC_FOCUSED_SELECTED_CELL_HORIZONTAL_LINE_COLOR = new Color(0x7DAAEA);

    private static final Color MAC_UNFOCUSED_SELECTED_CELL_HORIZONTAL_LINE_COLOR = new Color(0xE0E0E0);

    private static final Color MAC_UNFOCUSED_SELECTED_CELL_BACKGROUND_COLOR = new Color(0xC0C0C0);

    /**
     * Append the text to the buffer as a quoted JSON string, copying embedded {{...}} references as they are.
     */
    @NonNls
    static void emitString(String text, StringBuilder buffer) {
        
        StringBuffer magicStringBuffer = new StringBuffer();
        boolean isMagicString = false;
        
        buffer.ensureCapacity(buffer.length() + (text == null ? 0 : text.length()) + 2);
        buffer.append('"');
        if (text != null) {
          
            // Undo existing quote escapes so they are not escaped twice
            text = text.replace("\\\"", "\"");
            for (int loop = 0; loop < text.length(); loop++) {
              
                // If an embedded mustache is detected, copy everything up to 
                // and including the closing double curly brace without escaping
                if (text.charAt(loop) == '{' && loop + 1 < text.length() && text.charAt(loop+1) == '{') {
                  
                  magicStringBuffer.setLength(0);
                  
                  for (int innerLoop = loop; innerLoop < text.length(); innerLoop++) {
                    
                    magicStringBuffer.append(text.charAt(innerLoop));

                    if ((innerLoop + 1) < text.length()) {
                      if (text.charAt(innerLoop) == '}' && text.charAt(innerLoop+1) == '}') {
                        innerLoop++;
                        // Leaves loop on the second '}'. The escape code below then appends that
                        // '}' once more, so "{{a}}" comes out as "{{a}}}". The outer loop's
                        // increment then moves on to the next character.
                        loop = innerLoop ;
                        isMagicString = true;
                        break;
                      } else { isMagicString = false; }
                    }
                  }
                }
                
                if (isMagicString && magicStringBuffer.length() > 0) {
                  
                  // Append the mustache as is
                  buffer.append(magicStringBuffer);
                  magicStringBuffer.setLength(0);
                  isMagicString = false;
                }
                
                // Guards the charAt below for the case where a reference ends the text and the
                // loop index was pushed to the last character.
                if (loop >= text.length())
                  break;
                
                char ch = text.charAt(loop);
                // Quote and backslash fall through the switch unchanged, so they come out as \"
                // and \\. The five control characters map to their one-letter JSON escapes.
                if ("\"\\\b\f\n\r\t".indexOf((int) ch) >= 0) 
                {
                    switch (ch) {
                    case '\b':
                        ch = 'b';
                        break;
                    case '\t':
                        ch = 't';
                        break;
                    case '\n':
                        ch = 'n';
                        break;
                    case '\f':
                        ch = 'f';
                        break;
                    case '\r':
                        ch = 'r';
                        break;
                    }
                    buffer.append('\\').append(ch);
                } else if (ch < ' ') {
                    buffer.append("\\u00");
                    if (ch < 0x10) {
                        buffer.append('0');
                    }
                    buffer.append(Integer.toHexString((int) ch).toUpperCase());
                } else {
                    buffer.append(ch);
                }
            }
        }
        buffer.append('"');
    }

    /**
     * @param text Text to verify is JSON at a high level.
     * @return true if detecting JSON, false otherwise
     */
    public static boolean looksLikeJSON(String text) {
        try {
            FindBracketResult ret = findFirstBracket(text);
            int p1 = ret.pos;
            int p2 = (p1 < 0) ? p1 : findLastBracket(text, p1, ret.c);
            if( p1 < 0 || p2 <= p1 ) {
              return false;
            }
            Node node = new JSONEditor(null).parse(text.substring(p1, p2 + 1));
            return node != null && (node.getType() == ValueType.OBJECT || node.getType() == ValueType.ARRAY);
        } catch (ParseException pe) {
            return false;
        }
    }

    private final static class FindBracketResult {
        int pos;

        char c;
    }

    private static FindBracketResult findFirstBracket(String text) {
        FindBracketResult ret = new FindBracketResult();
        int len = text.length();
        int last = len - 1;
        for (int loop = 0; loop < len; loop++) {
            if (text.charAt(loop) == '{') {
                if (loop < last && text.charAt(loop + 1) == '{') {
                    loop++; // skip it
                } else {
                    ret.pos = loop;
                    ret.c = '{';
                    return ret;
                }
            } else if (text.charAt(loop) == '[') {
                ret.pos = loop;
                ret.c = '[';
                return ret;
            }
        }
        // pos -1 means no opening bracket was found. Callers check pos before they use c.
        ret.pos = -1;
        ret.c = '\t';
        return ret;
    }

    /**
     * This method can be used to find the bracket (square or curly brace) closing the one found at the start.  Starting point for search can be defined.
     * @param text Text to search brackets within
     * @param startIndex Starting index to begin search (from left to right)
     * @param foundChar The opening bracket, '{' or '['
     * @return int containing position of the closing bracket, or -1 if none detected
     */
    private static int findLastBracket(String text, int startIndex, char foundChar) { 
      
      int startAt = startIndex < 0 ? 0 : startIndex, bracketCount = 0;
      boolean foundStartingBracket = false, ignoreNextChar = false, insideDoubleQuotes = false;
      char eachChar, endChar = foundChar == '{' ? '}' : ']';
      
      for (int i = startAt; i < text.length(); i++) {
        eachChar = text.charAt(i);
        
        if (ignoreNextChar) {
          ignoreNextChar = false;
          continue;
        }
        
        if (eachChar == '\\') {
          ignoreNextChar = true;
        } else if (eachChar == '\"') {
          insideDoubleQuotes = !insideDoubleQuotes;
        } else if (!insideDoubleQuotes) {
         
          if (eachChar == foundChar) {
            foundStartingBracket = true;
            bracketCount++;
          } else if (eachChar == endChar) {
            bracketCount--;
          }
          
          // Returns on the first point where the count drops back to zero after the opener was
          // seen. A closer that comes before any opener only drives the count negative.
          if (foundStartingBracket && bracketCount == 0) {
            return i;
          }
        }
      }
      
      return -1;
    }

    /** Bare instance, used only for parsing. */
    private JSONEditor(Object ignore) {
    }

    /**
     * Add a Model listener if we want to be notified of model changes.
     * 
     * @param tml TreeModelListener to add to this Object's listeners
     */
    public void addTreeModelListener(TreeModelListener tml) {
        model.addTreeModelListener(tml);
    }

    /**
     * Add a ListSelectionListener to the selection model of the table.<br>
     * See javax.swing.ListSelectionModel
     * 
     * @param lsl ListSelectionListener (Swing)
     */
    public void addListSelectionListener(ListSelectionListener lsl) {
        table.getSelectionModel().addListSelectionListener(lsl);
    }

    /**
     * Method that returns the JSONPath of the currently selected item.
     * 
     */
    public String getJSONPathFromSelectedRow() {

        StringBuffer jsonPath = new StringBuffer();
        int row = table.getSelectedRow();

        if (row >= 0) {
            Stack<Node> nodes = new Stack<Node>();
            // Pushes from the selected node up to the root, so the root is popped first.
            for (Node node = table.getNodeForRow(row); node != null; node = (Node) node.getParent()) {
                nodes.push(node);
            }
            buildJSONPathFromNodeStack(nodes, jsonPath);
        }

        return jsonPath.toString();
    }

    /**
     * Recursive method utilized to parse a Stack JSON nodes of Objects to build a JSONPath expression.
     * 
     * @param stack Stack A stack of JSON nodes to scan
     * @param buffer StringBuffer Current buffer
     */
    private void buildJSONPathFromNodeStack(Stack<Node> stack, StringBuffer buffer) {
        buildJSONPathFromNodeStack(stack, buffer, 0);
    }

    /**
     * Function to parse a Stack JSON nodes of Objects to build a JSONPath expression.<br>
     * Bottom of stack is the selected item.
     * 
     * @param stack Stack A stack of JSON nodes to scan
     * @param buffer StringBuffer Current buffer
     * @param depth Integer Top level (depth=0)
     */
    private void buildJSONPathFromNodeStack(Stack<Node> stack, StringBuffer buffer, int depth) {
        if (stack.isEmpty() || buffer == null) {
            return;
        }

        // First node should be root
        Node node = stack.pop();

        // Ensure the node is valid, quit if not
        if (node == null) {
            return;
        }

        // Get the path in proper notation
        String str = getPathInProperNotation(node.toString());

        // Account for JSON forms
        switch (node.getType()) {

            // Objects add a named segment
            case OBJECT:

                // Only named objects add a segment
                if (StrUtil.isNotEmpty(str)) {

                    // Root level
                    str = (str.equals(TOP_TEXT) && depth == 0) ? "$" : "." + str;
                    buffer.append(str);

                }

                // Process remaining nodes on stack
                buildJSONPathFromNodeStack(stack, buffer, depth + 1);

                break;

            // Arrays include brackets
            case ARRAY:
                // The index of the next node on the path is written as [i]. If the array is the
                // selected node itself, [*] is written.
                int childCount = node.getChildCount();
                int idx = -1;

                // Get the next element (if not empty)
                if (!stack.isEmpty()) {

                    // Determine if exists in the current array
                    Node next = stack.peek();

                    // Get known index # of the element in array
                    for (idx = 0; idx < childCount; idx++) {

                        Node child = (Node) node.getChildAt(idx);

                        // Found
                        if ((next).equals(child)) {
                            break;
                        }
                    }

                    // Verify the index, -1 when not found
                    idx = idx < childCount ? idx : -1;
                }

                // Build the segment
                str = StrUtil.isNotEmpty(str) ? str : "";
                // An unnamed array, such as an element of another array, still gets a leading '.',
                // so it yields ".[0]".
                str = (str.equals(TOP_TEXT) && depth == 0) ? "$" : "." + str;
                str += idx >= 0 ? "[" + idx + "]" : "[*]";
                buffer.append(str);

                // Process remaining nodes on stack
                buildJSONPathFromNodeStack(stack, buffer, depth + 1);
                break;

            // STRING = quotation marks, UNQUOTED = all other
            case STRING:
            case UNQUOTED:

                // A leaf ends the path. Nothing after it on the stack is processed.
                if (StrUtil.isNotEmpty(str)) {
                    buffer.append("." + str);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Method returns the path name in bracket notation when it contains a dot.
     * 
     * @param path String input path text (cannot contain ticks)
     * @return String proper JSONPath string;
     */
    private String getPathInProperNotation(String path) {
        // Names containing '.' use bracket notation, for example "a.b" gives ['a.b']. A quote in
        // the name is not escaped.
        if (path != null && path.indexOf('.') != -1) {
            return "['" + path + "']";
        }
        return path;
    }

    /**
     * Method to get the JSON Text from the JSON Field
     * 
     * @return String
     */
    public String getText() {
        if (this.showingError) {
            return null;
        }
        Node root = (Node) model.getRoot();
        StringBuilder buffer = new StringBuilder();
        buffer.append(prefix.getText());
        root.emit(buffer);
        buffer.append(suffix.getText());
        return buffer.toString();
    }

    /**
     * Method to set the JSON Text onto the JSON Field
     * 
     * @param text String Text
     */
    public void setText(String text) {
        String key = CONTENT;
        if (StrUtil.isEmpty(text)) {
            prefix.setText("");
            suffix.setText("");
            setRoot(null);
        } else {
            try {
                FindBracketResult ret = findFirstBracket(text);
                int p1 = ret.pos;
                int p2 = (p1 < 0) ? p1 : findLastBracket(text, p1, ret.c);
                if( p1 < 0 || p2 <= p1 ) {
                  throw new java.text.ParseException(null, 0);
                }
                prefix.setText(text.substring(0, p1));
                suffix.setText(text.substring(p2+1));
                if( p1 >= 0 && p2 >= 0 ) {
                    text = text.substring(p1, p2+1);
                }
                setRoot(parse(text));
            } catch (ParseException pe) {     
                key = ERROR;
            }
        }
        setVisible(key);
    }

    /**
     * Set the specified card to visible
     * 
     * @param which String name of the desired card Object
     */
    protected void setVisible(String which) {
        dealer.show(this, which);
        showingError = ERROR.equals(which);
    }

    /**
     * Set the root of the model
     * 
     * @param root Node Root object
     */
    protected void setRoot(Node root) {
        if (root == null) {
            root = new Node(TOP_TEXT, ValueType.OBJECT, null);
        }
        model.setRoot(root);
        expandAllRows();
        SwingMisc.autoResize(table);
    }

    /**
     * Expand all the rows in the visible table
     */
    protected void expandAllRows() {
        JTree tree = this.table.getTree();
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
    }

    /**
     * Parse the text into JSON
     * 
     * @param text String text in JSON
     * @throws ParseException Thrown if well-formatted JSON not detected.
     * @return Node
     */
    protected Node parse(String text) throws ParseException {
        Node root = null;
        if (!StrUtil.isEmpty(text)) {
            ParsePosition pos = new ParsePosition(0);
            root = parseValue(text, pos, TOP_TEXT);
        }
        return root;
    }

    /**
     * Parse the value within the text
     * 
     * @param text String text in JSON
     * @param pos ParsePosition position in String
     * @throws ParseException Thrown if well-formatted JSON not detected.
     * @param name Name of the node
     * @return Node
     */
    protected Node parseValue(String text, ParsePosition pos, String name) throws ParseException {

        eatWhiteSpace(text, pos);
        int max = text.length();
        int index = pos.getIndex();

        if (index < max) {
            char ch = text.charAt(index);

            // Special handling curly braces
            if (ch == '{') {

                // There's more?
                if (++index < max) {

                    // Check for LISA property reference (should start with 2 curly braces)
                    if (text.charAt(index) == '{') {
                        return parseLISAPropertyReference(text, pos, name);
                    }

                    // Normal object
                    return parseCompoundValue(text, pos, name, true);
                }

                // Unfinished curly brace(s)
                throw new ParseException(ModuleCore.resources.get("editor.JSONEditor.incomplete.object"), index);

            } else if (ch == '[') {
                return parseCompoundValue(text, pos, name, false);
            } else if (ch == '"') {
                return createNode(name, ValueType.STRING, parseString(text, pos));
            }

            return parseSimpleValue(text, pos, name);
        }

        throw new ParseException(ModuleCore.resources.get("editor.JSONEditor.end.of.input"), index);
    }

    /**
     * Parse the LISA Property Reference within the text (including all data within curly braces)
     * 
     * @param text String text in JSON
     * @param pos ParsePosition position in String
     * @throws ParseException Thrown if well-formatted JSON not detected.
     * @param name Name of the node
     * @return Node
     */
    private Node parseLISAPropertyReference(String text, ParsePosition pos, String name) throws ParseException {

        int index = pos.getIndex();
        // The reference ends at the first "}}" after its start. Nested braces inside a reference
        // are not counted.
        int p = text.indexOf("}}", index);

        if (p < 0) {

            throw new ParseException(ModuleCore.resources.get("editor.JSONEditor.incomplete.lisa.prop"), index);
        }

        // Include the closing curly braces, update index
        p += 2;
        pos.setIndex(p);

        // Take in following text up to white space or special JSON characters
        char ch;
        // Text glued after the closing braces, as in "{{a}}px", stays part of the same value up to
        // whitespace, ',' , '}' or ']'. If no such character follows, pos is left just after the
        // "}}".
        while (p < text.length()) {

            ch = text.charAt(p);
            if (Character.isWhitespace(ch) || ",}]".indexOf(ch) >= 0) {
                pos.setIndex(p);
                break;
            }
            p++;
        }

        // The node keeps the raw reference text, so emit writes it back without quotes.
        return createNode(name, ValueType.UNQUOTED, text.substring(index, p));

    }

    /**
     * Parse a simple value of a known Node type
     * 
     * @param text String text in JSON
     * @param pos ParsePosition position in String
     * @throws ParseException Thrown if well-formatted JSON not detected.
     * @param name Name of the node
     * @return Node A Node
     */
    @NonNls
    private Node parseSimpleValue(String text, ParsePosition pos, String name) throws ParseException {

        int index = pos.getIndex();
        int start = index;
        int max = text.length();
        // If the loop runs off the end, pos is not moved, and the caller's next
        // whitespace/separator check sees the old index.
        for (; index < max; index++) {
            char ch = text.charAt(index);
            if (Character.isWhitespace(ch) || ",}]".indexOf((int) ch) >= 0) {
                pos.setIndex(index);
                break;
            }
        }
        String value = text.substring(start, index);

        // Look for curly braces (signal of embedded tag)
        if (value.indexOf('{') >= 0) {
            throw new ParseException(ModuleCore.resources.get("editor.JSONEditor.invalid.simple.value"), index);
        }
        // Simple values such as numbers, true, false and null are stored as text and never checked
        // against JSON grammar.
        return createNode(name, ValueType.UNQUOTED, value);
    }

    /**
     * Parse a compound value of a known Node type
     * 
     * @param text String text in JSON
     * @param pos ParsePosition position in String
     * @throws ParseException Thrown if well-formatted JSON not detected.
     * @param name Name of the node
     * @param object Flag for type of Node: object or array
     * @return Node A compound Node
     */
    private Node parseCompoundValue(String text, ParsePosition pos, String name, boolean object) throws ParseException {

        // The object flag selects both the node type and the closing character that ends the loop.
        Node node = createNode(name, object ? ValueType.OBJECT : ValueType.ARRAY, null);
        char ender = object ? '}' : ']';
        pos.setIndex(pos.getIndex() + 1); // accepted the opening curly/square
        // brace...
        eatWhiteSpace(text, pos);
        int index = pos.getIndex();
        int max = text.length();

        // Empty?
        if (index < max && text.charAt(index) == ender) {
            pos.setIndex(index + 1);
            return node;
        }

        // Otherwise...
        for (; index < max;) {
            // Array elements get a null name. This is why canNameChange and emit leave names out
            // under arrays.
            name = object ? parseObjectName(text, pos) : null;
            node.add(parseValue(text, pos, name));
            eatWhiteSpace(text, pos);
            index = pos.getIndex();

            if (index < max) {

                char ch = text.charAt(index);

                // A trailing comma, as in "[1,]", sends the next parseValue into "]", which
                // becomes an empty simple value and not an error.
                if (ch == ',') { // accepted the comma, more values
                    // follow...
                    index++;
                    pos.setIndex(index);
                } else if (text.charAt(index) == ender) { // accepted the
                    // closing
                    // curly/square brace...
                    pos.setIndex(index + 1);
                    return node;
                } else {
                    throw new ParseException(ModuleCore.resources.get("editor.JSONEditor.unwanted.object.text"), index);
                }
            }
        }

        // Reached when the input ends before the closing character is seen.
        throw new ParseException(ModuleCore.resources.get("editor.JSONEditor.unbounded.object"), index);
    }

    /**
     * Create a new Node with the given attributes
     * 
     * @param name Name of the node
     * @param type ValueType of the JSON
     * @param value String value
     * @return a new Node
     */
    protected Node createNode(String name, ValueType type, String value) {
        return new Node(name, type, value);
    }

    /**
     * Parse an object member name and the colon following it
     * 
     * @param text String text in JSON
     * @param pos ParsePosition position in String
     * @throws ParseException Thrown if well-formatted JSON not detected.
     * @return a String object name
     */
    private static String parseObjectName(String text, ParsePosition pos) throws ParseException {

        String name = parseString(text, pos);
        eatWhiteSpace(text, pos);
        int index = pos.getIndex();
        int max = text.length();

        if (index < max) {
            if (text.charAt(index) == ':') {
                pos.setIndex(index + 1);
                eatWhiteSpace(text, pos);
                return name;
            } else {
                // Reports the character actually found where the colon was expected.
                throw new ParseException(ModuleCore.resources.get("editor.JSONEditor.need.colon", new Object[] { new Character(text.charAt(index)) }), index);
            }
        } else {
            throw new ParseException(ModuleCore.resources.get("editor.JSONEditor.colon.end.of.input"), index);
        }
    }

    /**
     * Parse a String object within the text
     * 
     * @param text String text in JSON
     * @param pos ParsePosition position in String
     * @throws ParseException Thrown if well-formatted JSON not detected.
     * @return A String parsed
     */
    private static String parseString(String text, ParsePosition pos) throws ParseException {

        eatWhiteSpace(text, pos);
        int index = pos.getIndex();
        int max = text.length();

        if (index < max && text.charAt(index) == '"') {

            StringBuilder buffer = new StringBuilder();
            index++; // move past the quote...

            for (char ch; index < max;) {
                ch = text.charAt(index);
                if (ch == '"') {
                    pos.setIndex(index + 1);
                    return buffer.toString();
                } else if (ch == '\\') {

                    // A backslash in the last position is dropped, and the loop then ends with an
                    // unbounded-string error.
                    if (++index < max) { // moves past the slash
                        ch = text.charAt(index);
                        switch (ch) {
                        case 'b':
                            buffer.append('\b');
                            break;
                        case 'f':
                            buffer.append('\f');
                            break;
                        case 'n':
                            buffer.append('\n');
                            break;
                        case 'r':
                            buffer.append('\r');
                            break;
                        case 't':
                            buffer.append('\t');
                            break;
                        case 'u':
                            try {
                                // Reads exactly four hex digits after 'u'. Too few characters or
                                // bad hex both raise the bad-unicode error through the Throwable
                                // catch.
                                int value = Integer.parseInt(text.substring(index + 1, index + 5), 16);
                                buffer.append((char) value);
                                // Together with the increment at the bottom of the loop, this
                                // moves past 'u' and the four digits.
                                index += 4;
                            } catch (Throwable th) {
                                throw new ParseException(ModuleCore.resources.get("editor.JSONEditor.bad.unicode"), index);
                            }
                            break;
                        default:
                            // Covers \" , \\ and \/ as well as any unknown escape, which keeps
                            // just the escaped character.
                            buffer.append(ch);
                            break;
                        }
                    }
                } else if (ch == '{') {  // brace detected

                  if ((index + 1) < max) { // more text?

                        if (text.charAt(index+1) == '{') { // special LISA attribute reference
                          // A "{{" inside a quoted string is copied whole through the first "}}".
                          // Quotes inside the reference do not end the string.
                          int p = text.indexOf("}}", index);
                          if (p < 0) {
                            throw new ParseException(ModuleCore.resources.get("editor.JSONEditor.incomplete.lisa.prop"), index);
                          }
                          p += 2;
                          buffer.append(text.substring(index, p) );
                          // Set to the last '}' so the common increment below moves past the
                          // reference.
                          index = p-1;
                          
                        } else { // if single curly brace, equate to char
                          buffer.append(ch);
                        }
                    } else { // equate single to ch
                      buffer.append(ch);
                    }
       
                } else {
                    buffer.append(ch);
                }

                if (index < max)
                    index++;
            }

            throw new ParseException(ModuleCore.resources.get("editor.JSONEditor.unbounded.string"), index);
        } else {
            throw new ParseException(ModuleCore.resources.get("editor.JSONEditor.need.string"), index);
        }
    }

    /**
     * Remove any white space advancing the index
     * 
     * @param text String text in JSON
     * @param pos ParsePosition position in String
     */
    private static void eatWhiteSpace(String text, ParsePosition pos) {
        int max = text.length();
        int index = pos.getIndex();
        while (index < max && Character.isWhitespace(text.charAt(index))) {
            index++;
        }
        pos.setIndex(index);
    }

    /**
     * whenever we're disabled we set the text fields and actions disabled, hide the create button and set the underlying table editor disabled as well. <br>
     * While disabled the Table model returns "isCellEditable(...) == false". <br>
     * When this is re-enabled, the cells become editable again, making the field behave as a normal editor window again.
     * 
     * @param enabled boolean Flag for enabling/disabling
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        prefix.setEnabled(enabled);
        suffix.setEnabled(enabled);
        table.setEnabled(enabled);
        // The create button on the error card is hidden while the editor is disabled, so the
        // content cannot be replaced.
        create.setVisible(enabled);
        crossVerify();
    }

    /**
     * Update the enabled state of the actions for the current selection
     */
    protected void crossVerify() {
        int row = table.getSelectedRow();
        Node selected = row < 0 ? null : table.getNodeForRow(row);
        Node parent = selected == null ? null : (Node) selected.getParent();
        boolean enabled = isEnabled();
        add.setEnabled(enabled);
        // Move up and move down are enabled only when a sibling exists in that direction. Delete
        // needs a parent, so the root can never be deleted.
        moveUp.setEnabled(enabled && parent != null && parent.getChildBefore(selected) != null);
        moveDown.setEnabled(enabled && parent != null && parent.getChildAfter(selected) != null);
        delete.setEnabled(enabled && parent != null);
    }

    /**
     * Set the preferred width of the editor from the width of the tree table
     * 
     */
    public void setEditorWidthByTableWidth() {

        SwingMisc.autoResize(this.table, true);
        Dimension d = this.table.getPreferredSize();
        // Adds room for the vertical scrollbar and 10 pixels of slack. The current preferred
        // height is kept.
        int w = d.width + (tableScrollPane.getVerticalScrollBar() != null?tableScrollPane.getVerticalScrollBar().getPreferredSize().width:0);
        d.width = w + 10;
        d.height = getPreferredSize().height;
        setPreferredSize(d);
    }

    /**
     * Select the tree node that best matches the externally given ref path of this tree node
     * 
     * @param paths Array of path segments
     * @param mayHaveArrayIndex boolean flag
     * @return a boolean if the sync was done correctly
     */
    public boolean selectNodeByPath(String[] paths, boolean mayHaveArrayIndex) {
        Node parent = (Node) this.model.getRoot();
        if (paths != null) {
            for (int i = 0; i < paths.length; i++) {
                String path = paths[i];
                // "~1" in a segment stands for '/', the way JSON Pointer encodes it.
                path = path.replaceAll("~1", "/");
                Node child = getChildNodeByName(parent, path, mayHaveArrayIndex);
                if (child == null) {
                    break;
                } else {
                    parent = child;
                }
            }
            // A path that does not get past the root counts as a failure. Only a null path array
            // selects the root.
            if (parent.equals((Node) this.model.getRoot())) {
                return false;
            }
        }
        return setSelectedRow(parent);
    }

    private Node getChildNodeByName(Node parent, String name, boolean mayHaveArrayIndex) {
        if (mayHaveArrayIndex && parent.getType().equals(ValueType.ARRAY)) {
            try {
                int idx = Integer.parseInt(name);
                // An index out of range matches no child. Only a non-numeric name falls back
                // to matching by name.
                if (idx < 0 || idx >= parent.getChildCount()) {
                    return null;
                }
                Node child = (Node) parent.getChildAt(idx);
                return child;
            } catch (NumberFormatException nfe) {
                // not an index, fall back to matching by name
            }
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            Node child = (Node) parent.getChildAt(i);
            if (child.toString().equals(name)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Select the node by the given match
     * 
     * @param keyName String name of the key
     * @param uri String value to check
     * @param stripSuffix String starting suffix
     * @return a boolean telling if it was correctly synchronized
     */
    public boolean selectNodeByKeyValue(String keyName, String uri, String stripSuffix) {
        if (uri == null) {
            return false;
        }
        if (StrUtil.isNotEmpty(stripSuffix) && uri.endsWith(stripSuffix)) {
            // The whole of stripSuffix is cut off.
            uri = uri.substring(0, uri.length() - stripSuffix.length());
        }
        Node parent = (Node) this.model.getRoot();
        Node n = getChildNodeByRefKeyValue(parent, keyName, uri, stripSuffix);
        if (n == null) {
            return false;
        }
        return setSelectedRow(n);
    }

    private Node getChildNodeByRefKeyValue(Node parent, String keyName, String value, String stripSuffix) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            Node child = (Node) parent.getChildAt(i);
            String key = child.toString();
            String nodeValue = child.value;
            if (StrUtil.isNotEmpty(nodeValue) && StrUtil.isNotEmpty(key)) {
                if (StrUtil.isNotEmpty(stripSuffix) && nodeValue.endsWith(stripSuffix)) {
                    nodeValue = nodeValue.substring(0, nodeValue.length() - stripSuffix.length());
                }
                if (key.equals(keyName) && nodeValue.equals(value)) {
                    return child;
                }
            }
            // Searches depth-first, and the first match in document order wins.
            Node n = getChildNodeByRefKeyValue(child, keyName, value, stripSuffix);
            if (n != null) {
                return n;
            }
        }
        return null;
    }

    private boolean setSelectedRow(Node node) {
        TreePath p = new TreePath(node.getPath());
        int row = this.table.getTree().getRowForPath(p);
        // A row of -1 means the node is inside a collapsed parent, so nothing is selected.
        if (row >= 0 && row < this.table.getRowCount()) {
            this.table.getTree().expandPath(p);
            this.table.setRowSelectionInterval(row, row);

            Rectangle cellRect = this.table.getCellRect(row, 0, false);
            this.table.scrollRectToVisible(cellRect);
            return true;
        }
        return false;
    }

    /**
     * Deselect the selected row from the table, if it has one selected.
     * 
     */
    public void deselectSelectedRow() {
        this.table.clearSelection();
    }

    /**
     * Renderer for tree nodes, so we display the correct icon for each JSON value type (string, quoted string, array, object).
     * 
     */
    public class NodeCellRenderer extends DefaultTreeCellRenderer 
    {
      private final Icon simpleIcon = ModuleCore.resources.getIcon("editor.JSONEditor.NodeCellRenderer.simple");

      private final Icon quotedIcon = ModuleCore.resources.getIcon("editor.JSONEditor.NodeCellRenderer.quoted");

      private final Icon arrayIcon = ModuleCore.resources.getIcon("editor.JSONEditor.NodeCellRenderer.array");

      private final Icon objectIcon = ModuleCore.resources.getIcon("editor.JSONEditor.NodeCellRenderer.object");

      /**
       * Constructor for this Cell Renderer
       */
      public NodeCellRenderer() {
      }

      /**
       * Returns the cell renderer Component
       * 
       * @return Component the cell renderer
       * @param tree JTree tree
       * @param value Object object
       * @param row int row index
       * @param hasFocus boolean focus flag
       * @param selected boolean selected flag
       * @param expanded boolean expanded flag
       * @param leaf boolean leaf flag
       */
      public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) 
      {
        JLabel label = (JLabel) super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        
        // The icon follows the node at the row, not the value passed in by the tree.
        Node node = JSONEditor.this.table.getNodeForRow(row);
        
        if (node != null) 
        {
          ValueType type = node.getType();
          
            switch (type) 
            {
              
                case OBJECT :
                    label.setIcon(objectIcon);
                    break;
                case ARRAY :
                    label.setIcon(arrayIcon);
                    break;
                case STRING :
                    label.setIcon(quotedIcon);
                    break;
                case UNQUOTED :
                    label.setIcon(simpleIcon);
                    break;
                default :
                    break;
            }
        }
        
        label.setBackground(tree.getBackground());
        label.setForeground(tree.getForeground());
        label.setOpaque(true);
       
        return label;
      }
  }
}
