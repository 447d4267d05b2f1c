/*
 * Turns text that holds a JSON object or array into an editable tree table of name, type and value
 * rows, and writes the tree back out as compact JSON. setText finds the first single '{' and the
 * last single '}', keeps the text outside them in the prefix and suffix fields, and parses the
 * span into Node trees with a recursive descent parser. getText emits the prefix, then the tree,
 * then the suffix. Text that fails to parse flips a CardLayout to an error card, and while that
 * card shows, getText bypasses the tree. Add, delete and move actions change the tree through the
 * shared model, and crossVerify refreshes their enabled state after each selection change.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.dynexec.TableButtonBar;
import com.obvelor.lisa.editor.model.StripedListRenderer;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.layouts.ExpressionLayout;
import com.garvarix.asc.treetable.DefaultTreeTableModel;
import com.garvarix.asc.treetable.JTreeTable;
import com.garvarix.asc.treetable.TreeTableModel;
import com.garvarix.asc.treetable.TreeTableNode;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Collections;
import java.util.LinkedList;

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
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Listens to its own table's selection so that the action buttons always match the selected row.
 */
public final class JSONTextEditor extends TextEditor implements ListSelectionListener {
    
    /**
     * Card names for the CardLayout; setVisible compares against ERROR to keep showingError in
     * step.
     */
    private static final String ERROR = "Error";
    private static final String CONTENT = "Content";
    
    /**
     * Backgrounds for unselected cells, picked by row parity in prepareRenderer.
     */
    private final static Color BG_EVEN = StripedListRenderer.getBackground("Table", 0);
    private final static Color BG_ODD = StripedListRenderer.getBackground("Table", 1);

    /**
     * Colours used only when running on macOS: the cell background in prepareRenderer and the grid
     * lines in fixMacOsCellRendererBorder.
     */
    private final static Color MAC_FOCUSED_UNSELECTED_VERTICAL_LINE_COLOR = new Color(0xd9, 0xd9, 0xd9);
    private final static Color MAC_FOCUSED_SELECTED_VERTICAL_LINE_COLOR = new Color(0x34, 0x6d, 0xbe);
    private final static Color MAC_UNFOCUSED_UNSELECTED_VERTICAL_LINE_COLOR = new Color(0xd9, 0xd9, 0xd9);
    private final static Color MAC_UNFOCUSED_SELECTED_VERTICAL_LINE_COLOR = new Color(0xac, 0xac, 0xac);
    private final static Color MAC_FOCUSED_SELECTED_CELL_HORIZONTAL_LINE_COLOR = new Color(0x7d, 0xaa, 0xea);
    private final static Color MAC_UNFOCUSED_SELECTED_CELL_HORIZONTAL_LINE_COLOR = new Color(0xe0, 0xe0, 0xe0);
    private final static Color MAC_UNFOCUSED_SELECTED_CELL_BACKGROUND_COLOR = new Color(0xc0, 0xc0, 0xc0);

    private CardLayout dealer;
    /**
     * Text found before the first brace and after the last one; getText writes both back verbatim
     * around the emitted JSON.
     */
    private JTextField prefix;
    private JTextField suffix;
    private JSONTreeTableModel model;
    private JSONTreeTable table;
    private Action add;
    private Action moveUp;
    private Action moveDown;
    private Action delete;
    private JButton create;
    
    /**
     * True while the error card is visible, so that getText returns getOriginalText instead of a
     * tree that was never loaded; only setVisible changes it.
     */
    private boolean showingError = false;
    

    private static final void emitString(String value, StringBuilder addTo) {
        // Reserves room for the text plus its two quotes; escapes can still make the buffer grow.
        addTo.ensureCapacity(addTo.length() + (value == null ? 0 : value.length()) + 2);
        addTo.append('\"');
        if (value != null) {
            for (int loop = 0; loop < value.length(); loop++) {
                char ch = value.charAt(loop);
                // Both strings line up by position, so the index found here picks the letter from
                // the second string; a tab sits at index 6 and is written as \t.
                int escape = "\"\\\b\f\n\r\t".indexOf(ch);
                if (escape >= 0) {
                    // Write the escape letter, not the raw control character.
                    addTo.append('\\').append("\"\\bfnrt".charAt(escape));
                }
                else if (ch < 32) {
                    addTo.append("\\u00");
                    if (ch < 16) {
                        addTo.append('0');
                    }
                    addTo.append(Integer.toHexString(ch).toUpperCase());
                }
                else {
                    addTo.append(ch);
                }
            }
        }
        addTo.append('\"');
    }

    
    /**
     * Builds both cards, wires up the tree table and starts on an empty top-level object.
     * createActions has to run before the TableButtonBar is built, because the bar takes the four
     * actions. crossVerify runs once before the listener is attached, so the buttons start in the
     * right state.
     */
    public JSONTextEditor() {
        setLayout(dealer = new CardLayout());
        JPanel content = new JPanel(new ExpressionLayout("JSONTextEditor"));
        JPanel error = new JPanel(new ExpressionLayout());
        
        prefix = new JTextField(8);
        suffix = new JTextField(2);
        // A placeholder root; setText and the New button replace it through setRoot.
        model = new JSONTreeTableModel(new Node("<top>", ValueType.OBJECT, null));
        table = new JSONTreeTable(model);
        create = new JButton("New JSON Document");
        createActions();

        table.setWideSelectionBackground(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setSurrendersFocusOnKeystroke(true);
        // Type cells are edited with a combo of the four ValueType constants, and a choice reaches
        // Node.setType through the model's setValueAt.
        table.setDefaultEditor(ValueType.class, new DefaultCellEditor(new JComboBox(ValueType.values())));
        // Columns keep the widths that SwingMisc.autoResize gives them after loads and edits,
        // instead of being squeezed to fit the viewport.
        table.setAutoResizeMode(table.AUTO_RESIZE_OFF);
        
        JTree tree = table.getTree();
        // The top-level container gets its own row, row 0, which addItem falls back to when
        // nothing is selected.
        tree.setRootVisible(true);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(new NodeCellRenderer());

        content.add("padding", new JLabel("Padding:", SwingConstants.RIGHT));
        content.add("prefix", prefix);
        content.add("suffix", suffix);
        content.add("json", new JScrollPane(table));
        content.add("buttons", new TableButtonBar(add, delete, moveUp, moveDown, false));
        
        error.add(new JLabel("The response is not a JSON document.", SwingConstants.CENTER), "name = 'l'; place: y = (parent.h / 2) - h - 2; rx = parent.rx");
        error.add(create, "name = 'b'; y = l.by + 4; place: x = (parent.w - w) / 2");
        
        add(CONTENT, content);
        add(ERROR, error);
        
        // Runs before the listener is added, so the actions are already set correctly while
        // nothing is selected.
        crossVerify();
        table.getSelectionModel().addListSelectionListener(this);

        // The New button on the error card drops the unparsed text and starts a fresh document.
        create.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Starts from an empty top-level object with no padding and shows the editor card
                // in place of the error card.
                prefix.setText("");
                suffix.setText("");
                setRoot(null);
                setVisible(CONTENT);
            }
        });
    }
    
    
    /**
     * Each action delegates to a method that works on the row selected at the moment the button is
     * pressed.
     */
    private void createActions() {
        add = new AbstractAction("Add") {
            public void actionPerformed(ActionEvent evt) {
                addItem();
            }
        };
        moveUp = new AbstractAction("MoveUp") {
            public void actionPerformed(ActionEvent evt) {
                moveSelectedItem(-1);
            }
        };
        moveDown = new AbstractAction("MoveDown") {
            public void actionPerformed(ActionEvent evt) {
                moveSelectedItem(+1);
            }
        };
        delete = new AbstractAction("Delete") {
            public void actionPerformed(ActionEvent evt) {
                deleteSelectedItem();
            }
        };
    }
    
    
    /**
     * Skips the interim events fired while a selection is being dragged and refreshes the actions
     * once it settles.
     */
    public void valueChanged(ListSelectionEvent evt) {
        if (!evt.getValueIsAdjusting()) {
            crossVerify();
        }
    }
    
    
    /**
     * Inserts a new STRING node holding "<value>". If the selection is a container, the node is
     * appended at its end. If it is a scalar, the node goes into that scalar's parent at the
     * scalar's own index, which pushes the scalar down by one. With no selection, row 0 (the root)
     * is used. The new row is then expanded into view and selected.
     */
    private void addItem() {
        int row = table.getSelectedRow();
        Node selected = table.getNodeForRow(row < 0 ? 0 : row);
        
        if (selected != null) {
            Node parent = selected;
            int index = parent.getChildCount();
            String name = null;
            
            // A scalar root has no parent to insert into, so nothing is added.
            if (selected.getType() == ValueType.STRING || selected.getType() == ValueType.UNQUOTED) {
                parent = (Node) selected.getParent();
                if (parent == null) {
                    return;
                }
                index = model.getIndexOfChild(parent, selected);
            }
            
            // Tries field_1, field_2 and so on until no sibling has the name; with siblings
            // field_1 and field_3, the new node becomes field_2. Inside arrays the name stays
            // null.
            if (parent.getType() == ValueType.OBJECT) {
                boolean found = false;
                int suffix = 0;
                
                do {
                    name = "field_" + (++suffix);
                    found = false;
                    for (int loop = 0; loop < parent.getChildCount() && !found; loop++) {
                        found = name.equals(parent.getChildAt(loop).toString());
                    }
                }
                while (found);
            }
            
            Node node = new Node(name, ValueType.STRING, "<value>");
            model.insertNodeInto(node, parent, index);
            // The parent must be expanded first, because getRowForPath returns -1 for a path that
            // is hidden.
            table.getTree().expandPath(new TreePath(parent.getPath()));
            row = table.getTree().getRowForPath(new TreePath(node.getPath()));
            table.setRowSelectionInterval(row, row);
        }
    }


    /**
     * Moves the selected node delta places among its siblings (-1 up, +1 down) by removing it and
     * inserting it again. The tree drops the expansion state of removed nodes, so the expanded
     * nodes in the subtree are recorded first and opened again afterwards.
     */
    private void moveSelectedItem(int delta) {
        int row = table.getSelectedRow();
        Node selected = row < 0 ? null : table.getNodeForRow(row);
        
        if (selected != null) {
            Node parent = (Node) selected.getParent();
            
            if (parent != null) {
                int current = model.getIndexOfChild(parent, selected);
                int next = current + delta;
                
                // Moves past either end are ignored; the first child with delta -1 gives next =
                // -1, and nothing changes.
                if (current >= 0 && current < parent.getChildCount() &&
                    next >= 0 && next < parent.getChildCount())
                {
                    LinkedList<Node> expanded = new LinkedList<Node>();
                    JTree tree = table.getTree();
                    
                    // Only gathers nodes when the selected row itself is open; a collapsed subtree
                    // comes back collapsed anyway.
                    if (!tree.isCollapsed(row)) {
                        gatherNodesToExpand(selected, expanded);
                    }
                    
                    model.removeNodeFromParent(selected);
                    model.insertNodeInto(selected, parent, next);
                    
                    for (Node node : expanded) {
                        tree.expandPath(new TreePath(node.getPath()));
                    }

                    // The node now sits on a different row, so the row is looked up again before
                    // it is reselected.
                    row = table.getTree().getRowForPath(new TreePath(selected.getPath()));
                    table.setRowSelectionInterval(row, row);
                }
            }
        }
    }
    
    
    /**
     * Collects parent and then, depth first, every descendant whose path is not collapsed. Parents
     * always come before their children, so expanding in list order opens each level before the
     * levels below it.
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
    
    
    /**
     * Removes the selected node together with its subtree; the root has no parent and is never
     * removed.
     */
    private void deleteSelectedItem() {
        int row = table.getSelectedRow();
        Node selected = row < 0 ? null : table.getNodeForRow(row);
        
        if (selected != null) {
            Node parent = (Node) selected.getParent();
            
            if (parent != null) {
                model.removeNodeFromParent(selected);
            }
        }
    }
    
    
    /**
     * Add is always enabled. Move Up and Move Down need a sibling on that side, and Delete needs a
     * parent. With nothing selected, parent is null, so every action except Add is disabled.
     */
    private void crossVerify() {
        int row = table.getSelectedRow();
        Node selected = row < 0 ? null : table.getNodeForRow(row);
        Node parent = selected == null ? null : (Node) selected.getParent();
        
        add.setEnabled(true);
        moveUp.setEnabled(parent != null && parent.getChildBefore(selected) != null);
        moveDown.setEnabled(parent != null && parent.getChildAfter(selected) != null);
        delete.setEnabled(parent != null);
    }
    
    
    /**
     * Decides if the content passed in the string is something that this editor
     * should be used for. The text between the first and the last single brace
     * must parse as a JSON object or array.
     */

    @Override
    public boolean prefers(String content) {
        boolean ret = false;
        
        try {
            int p1 = findFirstBrace(content);
            int p2 = findLastBrace(content);
            
            // The last brace has to come after the first; in "x={}", p1 is 2 and p2 is 3, and "{}"
            // is what gets parsed.
            if (p1 >= 0 && p2 > p1) {
                Node node = parse(content.substring(p1, p2 + 1));
                ret = node != null && (node.getType() == ValueType.OBJECT || node.getType() == ValueType.ARRAY);
            }
        }
        catch (ParseException pe) {
            // any exception means this wasn't JSON like what we expected...
        }

        return ret;
    }
    
    
    /**
     * Returns the index of the first '{' that is not followed by another '{', or -1. Each "{{"
     * pair is skipped two characters at a time. For example, "{{p}} {" returns 6, and "{{{"
     * returns 2 because the pair at 0 and 1 is skipped.
     */
    private int findFirstBrace(String content) {
        int len = content.length();
        int last = len - 1;
        
        for (int loop = 0; loop < len; loop++) {
            if (content.charAt(loop) == '{') {
                if (loop < last && content.charAt(loop + 1) == '{') {
                    // This is an LISA property reference
                    loop++;
                }
                else {
                    return loop;
                }
            }
        }
        
        return -1;
    }
    
    
    /**
     * Returns the index of the last '}' that is not part of a "}}" pair, or -1. Each run of '}' is
     * measured from its end back to its start: "a}}}" returns 3, while "{{p}}" has only an even
     * run, so the scan goes on before it and gives -1.
     */
    private int findLastBrace(String content) {
        int last = content.length() - 1;
        
        for (int loop = last; loop >= 0; loop--) {
            if (content.charAt(loop) == '}') {
                // Scanning backwards, pairs of "}" close property references; in a run of an odd
                // length the last brace is the single one that counts as the end.
                int start = loop;
                while (start > 0 && content.charAt(start - 1) == '}') {
                    start--;
                }
                // loop - start is the run length minus one, so an even difference means the run
                // has an odd length.
                if ((loop - start) % 2 == 0) {
                    return loop;
                }
                else {
                    // This is an LISA property reference
                    loop = start;
                }
            }
        }
        
        return -1;
    }
    
    
    /**
     * Generate a JSON string to represent the contents of this editor.
     */
    
    @Override
    public String getText() {
        if (showingError) {
            // Can't modify the text
            return getOriginalText();
        }
        
        // The root has no parent, so emit writes no name in front of it.
        Node root = (Node) model.getRoot();
        StringBuilder buffer = new StringBuilder();
        
        buffer.append(prefix.getText());
        root.emit(buffer);
        buffer.append(suffix.getText());
        
        return buffer.toString();
    }
    

    /**
     * Accepts a string and parses it as JSON.  Any strings that contain invalid
     * JSON content will be passed through this editor without being processed by
     * the editor.
     */
    
    @Override
    public void setText(String text) {
        // Empty input resets to an empty object with no padding and shows the content card.
        String key = CONTENT;
        
        if (StrUtil.isEmpty(text)) {
            prefix.setText("");
            suffix.setText("");
            setRoot(null);
        }
        else {
            try {
                int p1 = findFirstBrace(text);
                int p2 = findLastBrace(text);
                
                // Splits the text three ways around the braces: "data={"a":1};" gives prefix
                // "data=", suffix ";" and the parsed span {"a":1}.
                if (p1 >= 0 && p2 > p1) {
                    prefix.setText(text.substring(0, p1));
                    suffix.setText(text.substring(p2 + 1));
                    
                    if (p1 >= 0 && p2 >= 0) {
                        text = text.substring(p1, p2 + 1);
                    }
                    
                    // If parse throws, the padding fields are already overwritten but the previous
                    // tree stays; once the error card shows, getText takes the getOriginalText
                    // branch and ignores both.
                    setRoot(parse(text));
                }
                else {
                    // Text without a usable pair of braces takes the same path as a parse failure,
                    // so the error card shows.
                    throw new ParseException(null, 0);
                }
            }
            catch (ParseException pe) {
                key = ERROR;
            }
        }
        
        setVisible(key);
    }
    
    
    /**
     * Every card switch in this class goes through here, so showingError always agrees with the
     * card on screen.
     */
    private void setVisible(String which) {
        dealer.show(this, which);
        showingError = ERROR.equals(which);
    }
    

    /**
     * Installs a root, opens every row and sizes the columns to their contents.
     */
    private void setRoot(Node root) {
        if (root == null) {
            // Without a root, start with an empty container.
            root = new Node("<top>", ValueType.OBJECT, null);
        }
        
        model.setRoot(root);
        expandAllRows();
        SwingMisc.autoResize(table);
    }
    
    
    private void expandAllRows() {
        JTree tree = table.getTree();
        
        // getRowCount is read again on each pass, so rows revealed by expanding row i are reached
        // later in the same loop, and the whole tree opens.
        for (int loop = 0; loop < tree.getRowCount(); loop++) {
            tree.expandRow(loop);
        }
    }


    /** return null if it is valid */
    @Override
    public String isEditorValid() {
        // always valid
        return null;
    }
    
    
    /**
     * Empty text gives null rather than throwing; setRoot turns null into an empty object, and
     * prefers treats it as not JSON.
     */
    private Node parse(String text) throws ParseException {
        Node root = null;
        
        if (!StrUtil.isEmpty(text)) {
            ParsePosition pos = new ParsePosition(0);
            root = parseValue(text, pos, "<top>");
        }
        
        return root;
    }
    
    
    /**
     * Picks a parser from the first non-blank character: "{{" means a property reference, '{' an
     * object, '[' an array, '"' a quoted string, and anything else an unquoted token such as 12,
     * true or null. pos ends just past the value.
     */
    private Node parseValue(String text, ParsePosition pos, String name) throws ParseException {
        eatWhiteSpace(text, pos);
        
        int max = text.length();
        Node value = null;
        int index = pos.getIndex();
        
        if (index < max) {
            char ch = text.charAt(index);
            
            if (ch == '{') {
                // Only the local index moves, to peek at the next character; pos still points at
                // the '{', which both branches expect.
                if (++index < max) {
                    if (text.charAt(index) == '{') {
                        // The value starts a LISA property reference
                        value = parseLISAPropertyReference(text, pos, name);
                    }
                    else {
                        value = parseCompoundValue(text, pos, name, true);
                    }
                }
                else {
                    throw new ParseException("Expecting an object value but ran out of input.", index);
                }
            }
            else if (ch == '[') {
                value = parseCompoundValue(text, pos, name, false);
            }
            else if (ch == '\"') {
                value = new Node(name, ValueType.STRING, parseString(text, pos));
            }
            else {
                value = parseSimpleValue(text, pos, name);
            }
        }
        else {
            throw new ParseException("Expecing a value but ran out of input.", index);
        }
        
        return value;
    }
    
    
    /**
     * Takes everything from the opening "{{" through the first "}}" after it as one verbatim
     * UNQUOTED value. In "{{x}}," the value is "{{x}}" and pos is left on the comma.
     */
    private Node parseLISAPropertyReference(String text, ParsePosition pos, String name) throws ParseException {
        int index = pos.getIndex();
        int p = text.indexOf("}}", index);
        
        if (p < 0) {
            throw new ParseException("Unbounded LISA property reference found.", index);
        }
        else {
            p += 2; // for the two matched }'s
        }
        
        pos.setIndex(p);
        return new Node(name, ValueType.UNQUOTED, text.substring(index, p));
    }
    
    
    /**
     * Reads characters until whitespace or one of , } ] and wraps them unchecked as an UNQUOTED
     * value; "true}" gives "true", and pos is left on the '}'.
     */
    private Node parseSimpleValue(String text, ParsePosition pos, String name) throws ParseException {
        int index = pos.getIndex();
        int start = index;
        int max = text.length();
        
        while (index < max) {
            char ch = text.charAt(index);
            
            if (Character.isWhitespace(ch) || ",}]".indexOf(ch) >= 0) {
                // This is the signal that the simple string value is over.
                pos.setIndex(index);
                break;
            }
            else {
                // just scan to see when the value ends.
                index++;
            }
        }

        return new Node(name, ValueType.UNQUOTED, text.substring(start, index));
    }
    
    
    /**
     * Parses an object when object is true, otherwise an array, with pos on the opening bracket.
     * Each member is read as a value, preceded by a name for objects, followed by either ',' to
     * continue or the closer to finish; anything else throws. Array members get null names.
     */
    private Node parseCompoundValue(String text, ParsePosition pos, String name, boolean object) throws ParseException {
        Node node = new Node(name, object ? ValueType.OBJECT : ValueType.ARRAY, null);
        char ender = object ? '}' : ']';
        
        // Steps over the opening '{' or '['.
        pos.setIndex(pos.getIndex() + 1);
        eatWhiteSpace(text, pos);
        
        int index = pos.getIndex();
        int max = text.length();
        
        if (index < max && text.charAt(index) == ender) {
            // empty object or array
            pos.setIndex(index + 1);
            return node;
        }

        while (index < max) {
            name = object ? parseObjectName(text, pos) : null;
            node.add(parseValue(text, pos, name));
            eatWhiteSpace(text, pos);
            index = pos.getIndex();
            
            if (index < max) {
                char ch = text.charAt(index);
                
                if (ch == ',') {
                    index++;
                    pos.setIndex(index);
                }
                else if (text.charAt(index) == ender) {
                    // end of the object or array, move past the ending character
                    pos.setIndex(index + 1);
                    break;
                }
                else {
                    throw new ParseException("Unexpected text found in object/array value set.", index);
                }
            }
        }
        
        // Reached only when input ran out before the closer, because the closer branch breaks
        // while index is still below max.
        if (index >= max) {
            throw new ParseException("Unbounded object/array definition.", index);
        }

        return node;
    }
    
    
    /**
     * Reads a quoted member name and the colon after it, and leaves pos at the start of the value.
     * An unquoted name fails in parseString with "Expecting a string."
     */
    private String parseObjectName(String text, ParsePosition pos) throws ParseException {
        String name = parseString(text, pos);
        eatWhiteSpace(text, pos);
        
        int index = pos.getIndex();
        int max = text.length();

        if (index < max) {
            if (text.charAt(index) == ':') {
                pos.setIndex(index + 1);
                eatWhiteSpace(text, pos);
            }
            else {
                throw new ParseException("Expecting a colon.", index);
            }
        }
        else {
            throw new ParseException("Expecing a colon but ran out of input.", index);
        }
        
        return name;
    }
    
    
    /**
     * Reads a double-quoted string starting at pos, returns its decoded content and leaves pos
     * just past the closing quote. Named escapes are decoded, and any other escaped character is
     * kept as is, so \" gives a quote. A "{{...}}" reference inside the string is copied whole, so
     * quotes within it do not end the string.
     */
    private String parseString(String text, ParsePosition pos) throws ParseException {
        eatWhiteSpace(text, pos);
        
        int index = pos.getIndex();
        int max = text.length();
        
        if (index < max && text.charAt(index) == '\"') {
            char ch;
            StringBuilder buffer = new StringBuilder();
            
            index++;
            while (index < max) {
                ch = text.charAt(index);
                
                if (ch == '\"') {
                    pos.setIndex(index + 1);
                    return buffer.toString();
                }
                else if (ch == '\\') {
                    // An escaped character is next.
                    index++;
                    
                    if (index < max) {
                        ch = text.charAt(index);

                        switch (ch) {
                            case 'b':   buffer.append('\b');    break;
                            case 'f':   buffer.append('\f');    break;
                            case 'n':   buffer.append('\n');    break;
                            case 'r':   buffer.append('\r');    break;
                            case 't':   buffer.append('\t');    break;
                            
                            case 'u':
                                try {
                                    int value = Integer.parseInt(text.substring(index + 1, index + 5), 16);
                                    buffer.append((char) value);
                                    index += 4;
                                }
                                catch (Throwable th) {
                                    throw new ParseException("Unable to convert a \\u Unicode character reference.", index);
                                }
                                break;
                                
                            default:    buffer.append(ch);      break;
                        }
                    }
                }
                else if (ch == '{') {
                    if (index + 1 < max) {
                        if (text.charAt(index + 1) == '{') {
                            // LISA property reference, pass this through.
                            int p = text.indexOf("}}", index);
                            
                            if (p < 0) {
                                throw new ParseException("Unbounded LISA property reference found.", index);
                            }
                            else {
                                p += 2; // for the two matched }'s
                            }
                        
                            buffer.append(text.substring(index, p));
                            // Set to p - 1 so that the shared index++ lands just after the closing
                            // "}}".
                            index = p - 1;
                        }
                        else {
                            // A single { is kept as it is.
                            buffer.append(ch);
                        }
                    }
                    else {
                        buffer.append(ch);
                    }
                }
                else {
                    buffer.append(ch);
                }
                
                // Steps past the character just handled. After a backslash at the very end, index
                // already equals max, so the loop then stops and throws "Unbounded".
                if (index < max) {
                    index++;
                }
            }

            throw new ParseException("Unbounded string definition.", index);
        }
        else {
            throw new ParseException("Expecting a string.", index);
        }
    }
    
    
    /**
     * Moves pos to the first character at or after it that Character.isWhitespace rejects, or to
     * the end of the text.
     */
    private void eatWhiteSpace(String text, ParsePosition pos) {
        int max = text.length();
        int index = pos.getIndex();
        
        while (index < max) {
            char ch = text.charAt(index);
            
            if (!Character.isWhitespace(ch)) {
                // all whitespace eaten, we can pop out.
                break;
            }
            
            index++;
        }
        
        pos.setIndex(index);
    }
    
    
    /**
     * OBJECT and ARRAY hold child nodes, STRING is written quoted and escaped, and UNQUOTED is
     * written verbatim, which covers numbers, literals and property references.
     */
    private enum ValueType {
        OBJECT, ARRAY, STRING, UNQUOTED;
        
        
        /**
         * Gives the Type column and its combo a capitalised label, so UNQUOTED shows as Unquoted.
         */
        public String toString() {
            return name().substring(0, 1) + name().substring(1).toLowerCase();
        }
    }
    
    
    /**
     * One tree row: a name (null inside arrays), a ValueType, and a text value that is null for
     * containers. As an inner class it can reach the editor's model, which setType uses to
     * announce changes to its children.
     */
    private final class Node extends TreeTableNode {
        
        private String name;
        private ValueType type;
        private String value;
        
        
        Node(String name, ValueType type, String value) {
            super(Collections.emptyList());
            this.name = name;
            this.type = type;
            this.value = value;
        }
        
        
        ValueType getType() {
            return type;
        }
        
        
        /**
         * The root has no parent, so it is unnamed as well; emit uses this test to decide whether
         * to write a name.
         */
        private boolean canNameChange() {
            // Members of an array have no name, so it can't be changed.
            Node parent = (Node) getParent();
            return parent != null && parent.type != ValueType.ARRAY;
        }
        
        
        /**
         * Column 0 feeds the tree column, 1 the Type combo and 2 the value; any other index
         * returns the node itself.
         */
        public Object getValueAt(int column) {
            switch (column) {
                case 0:
                    return name;

                case 1:
                    return type;

                case 2:
                    return value;

                default:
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
        

        /**
         * A blank name is ignored and any other name is trimmed. A blank value is stored as null,
         * which emits as "" for STRING and as the text null for UNQUOTED, since StringBuilder
         * appends a null String that way.
         */
        public void setValueAt(Object in, int column) {
            String text = in == null ? null : in.toString();
            
            switch (column) {
                case 0:
                    if (!StrUtil.isEmpty(text)) {
                        name = text.trim();
                    }
                    break;
                    
                case 1:
                    // The combo editor registered for ValueType.class supplies a ValueType here.
                    setType((ValueType) in);
                    break;
                    
                case 2:
                    if (type == ValueType.STRING || type == ValueType.UNQUOTED) {
                        value = StrUtil.isEmpty(text) ? null : text;
                    }
                    break;
            }
        }
        
        
        /**
         * Converts the node to newType and adjusts its value, children and child names so the
         * result still emits sensibly. type is assigned only after the branch has run. A container
         * turned into a scalar keeps a null value until one is typed in.
         */
        void setType(ValueType newType) {
            if (type == newType) {
                // No change in type
                return;
            }
            else if ((type == ValueType.STRING && newType == ValueType.UNQUOTED) ||
                (type == ValueType.UNQUOTED && newType == ValueType.STRING))
            {
                // The value is kept as is, a string is just taken net of quotes.
            }
            else if ((type == ValueType.STRING || type == ValueType.UNQUOTED) &&
                    (newType == ValueType.OBJECT || newType == ValueType.ARRAY))
            {
                // Changing a scalar to a container.  Remove the value.
                value = null;
            }
            else if ((type == ValueType.OBJECT || type == ValueType.ARRAY) &&
                    (newType == ValueType.STRING || newType == ValueType.UNQUOTED))
            {
                // Changing a container to a scalar.  Remove any children.
                while (getChildCount() > 0) {
                    // Each removal goes through the model so the tree table is told, and index 0
                    // is taken each time as the list shrinks.
                    model.removeNodeFromParent((Node) getChildAt(0));
                }
            }
            else if (type == ValueType.OBJECT && newType == ValueType.ARRAY) {
                // Array members carry no names; nodeChanged repaints each row that is cleared.
                for (int loop = 0; loop < getChildCount(); loop++) {
                    Node child = (Node) getChildAt(loop);
                    child.name = null;
                    model.nodeChanged(child);
                }
            }
            else if (type == ValueType.ARRAY && newType == ValueType.OBJECT)
            {
                // Names are numbered in child order, so a three-element array becomes field_1,
                // field_2 and field_3.
                int suffix = 1;
                
                for (int loop = 0; loop < getChildCount(); loop++) {
                    Node child = (Node) getChildAt(loop);
                    child.name = ("field_" + suffix);
                    model.nodeChanged(child);
                    suffix++;
                }
            }
            
            type = newType;
        }
        
        
        /**
         * Writes this node and its subtree as JSON without whitespace, with a name and colon first
         * unless this is the root or an array member. An object whose children are STRING a = x
         * and UNQUOTED b = 1 emits {"a":"x","b":1}.
         */
        void emit(StringBuilder buffer) {
            if (canNameChange()) {
                emitString(name, buffer);
                buffer.append(':');
            }
            
            switch (type) {
                case OBJECT:    emitChildren('{', '}', buffer);    break;
                case ARRAY:     emitChildren('[', ']', buffer);    break;
                case STRING:    emitString(value, buffer);         break;
                case UNQUOTED:  buffer.append(value);              break;
            }
        }
        
        
        /**
         * Commas go only between entries, so an empty container gives {} or [].
         */
        void emitChildren(char left, char right, StringBuilder buffer) {
            buffer.append(left);

            for (int loop = 0; loop < getChildCount(); loop++) {
                Node child = (Node) getChildAt(loop);
                
                if (loop > 0) {
                    buffer.append(',');
                }
                
                child.emit(buffer);
            }

            buffer.append(right);
        }

        
        /**
         * JTree's default text conversion shows this name, and addItem compares against it to find
         * a free field name.
         */
        public String toString() {
            return name;
        }
    }
    
    
    /**
     * Column headers; their count sets getColumnCount, and their order matches Node.getValueAt.
     */
    private final static String[] COLUMN_NAMES = {
        "Name", "Type", "Value"
    };
            
    
    /**
     * Passes cell reads, edit checks and writes to the Node shown on each row.
     */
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


        /**
         * TreeTableModel.class marks column 0 as the tree column, ValueType.class selects the
         * combo editor registered in the constructor, and values use the String editor.
         */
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
            return ((Node) node).isEditable(column);
        }


        public void setValueAt(Object value, Object node, int column) {
            ((Node) node).setValueAt(value, column);
            // Fires a change so that the row repaints, then sizes the outer table's columns to the
            // new content.
            nodeChanged((Node) node);
            SwingMisc.autoResize(table);
        }
        
    }
    
    
    private final class JSONTreeTable extends JTreeTable {
        
        JSONTreeTable(JSONTreeTableModel model) {
            super(model);
            
            // A standard JTable client property that ends a cell edit when focus leaves the table,
            // so a value typed before clicking elsewhere is not left open.
            putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        }

        
        /**
         * Maps a visible row to its Node through the tree; getPathForRow gives null for rows out
         * of range, and the callers check for that.
         */
        public Node getNodeForRow(int row) {
            JTree tree = getTree();
            TreePath treePath = tree.getPathForRow(row);
            return treePath == null ? null : (Node) treePath.getLastPathComponent();
        }

        
        /**
         * Captures the editing cell, calls the super-class to remove the
         * editor and then selects that cell again.
         *  @see #restoreSelection
         */
        public void removeEditor() {
            int       rowToSelect;
            int       columnToSelect;

            // Save the current selection.
            rowToSelect = getEditingRow();
            columnToSelect = getEditingColumn();

            // The editing row and column are read before this call, because JTable.removeEditor
            // resets them to -1.
            super.removeEditor();
            restoreSelection(rowToSelect, columnToSelect);
        }

        /**
         * Selects the passed in row and column, if they are within the table.
         *  @see #removeEditor
         */
        public void restoreSelection(int rowToSelect, int columnToSelect) {
            if (rowToSelect > -1 && rowToSelect < getRowCount() ) {
                setRowSelectionInterval(rowToSelect, rowToSelect);
            }
            
            if (columnToSelect > -1 && columnToSelect < getColumnCount()) {
                setColumnSelectionInterval(columnToSelect, columnToSelect);
            }
        }
        
        
        /**
         * Recolours each cell after the default setup. Selected cells take the look-and-feel
         * selection colours, or a fixed grey on macOS when the table lacks focus. Unselected cells
         * alternate between BG_EVEN and BG_ODD by row parity.
         */
        public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
            Component result = super.prepareRenderer(renderer, row, column);
            boolean focused = hasFocus();
            boolean selected = isCellSelected(row, column);

            if (selected) {
                if (isMacOS() && !focused) {
                    result.setBackground(MAC_UNFOCUSED_SELECTED_CELL_BACKGROUND_COLOR);
                    result.setForeground(UIManager.getColor("Table.foreground"));
                }
                else {
                    result.setBackground(UIManager.getColor("Table.selectionBackground"));
                    result.setForeground(UIManager.getColor("Table.selectionForeground"));
                }
            }
            else {
                result.setBackground(row % 2 == 0 ? BG_EVEN : BG_ODD);
                result.setForeground(UIManager.getColor("Table.foreground"));
            }

            if (result instanceof JComponent) {
                JComponent jc = (JComponent) result;

                // Check boxes under GTK are made opaque so the background set above is painted.
                if (isGTK() && (jc instanceof JCheckBox)) {
                    jc.setOpaque(true);
                }
                
                // Remove the borders from cell renderers when not in selection
                // mode. Otherwise they remain on top of the editor field.
                if (!getCellSelectionEnabled() && !isEditing()) {
                    // On macOS a replacement border is drawn instead of none, so grid lines stay
                    // visible.
                    if (isMacOS()) {
                        fixMacOsCellRendererBorder(jc, selected, focused);
                    }
                    else {
                        jc.setBorder(null);
                    }
                }
            }
            
            return result;
        }
        
        
        protected boolean isGTK() {
            // Matches on the class name of the look and feel currently installed.
            return UIManager.getLookAndFeel().getClass().getName().indexOf("GTK") >= 0;
        }
        
        
        private boolean isMacOS() {
            // Tests the os.name system property on each call.
            return System.getProperty("os.name").indexOf("Mac") >= 0;
        }


        /**
         * Gives the renderer a one-pixel bottom border, coloured when selected and empty
         * otherwise. When vertical grid lines are shown, it adds a one-pixel right line whose
         * colour depends on selection and focus.
         */
        private void fixMacOsCellRendererBorder(JComponent renderer, boolean selected, boolean focused) {
            Border horizontalBorder = selected
                ? BorderFactory.createMatteBorder(0, 0, 1, 0, focused
                    ? MAC_FOCUSED_SELECTED_CELL_HORIZONTAL_LINE_COLOR
                    : MAC_UNFOCUSED_SELECTED_CELL_HORIZONTAL_LINE_COLOR)
                : BorderFactory.createEmptyBorder(0, 0, 1, 0);

            Border border;

            if (!getShowVerticalLines()) {
                // Keep the horizontal bottom border only
                border = horizontalBorder;
            }
            else {
                // Add the vertical right border
                Color verticalLineColor;
                
                if (focused) {
                    verticalLineColor = selected
                        ? MAC_FOCUSED_SELECTED_VERTICAL_LINE_COLOR
                        : MAC_FOCUSED_UNSELECTED_VERTICAL_LINE_COLOR;
                }
                else {
                    verticalLineColor = selected
                        ? MAC_UNFOCUSED_SELECTED_VERTICAL_LINE_COLOR
                        : MAC_UNFOCUSED_UNSELECTED_VERTICAL_LINE_COLOR;
                }

                Border verticalBorder = BorderFactory.createMatteBorder(0, 0, 0, 1, verticalLineColor);
                
                border = BorderFactory.createCompoundBorder(horizontalBorder, verticalBorder);
            }

            renderer.setBorder(border);
        }
    }


    /**
     * Draws the tree column with one icon per ValueType and colours the label to match the tree.
     */
    private class NodeCellRenderer extends DefaultTreeCellRenderer {
        
        /**
         * Icons are loaded once, when the renderer is built in the constructor.
         */
        private final Icon simpleIcon = ResourceLoader.loadIcon("greyball.gif");
        private final Icon quotedIcon = ResourceLoader.loadIcon("jsonquoted.png");
        private final Icon arrayIcon  = ResourceLoader.loadIcon("jsonarray.png");
        private final Icon objectIcon = ResourceLoader.loadIcon("jsonobject.png");

        
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            JLabel label = (JLabel) super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            // The node is found from the row rather than from value; a row with no path gives
            // null, and the default icon stays.
            Node node = table.getNodeForRow(row);
            
            if (node != null) {
                switch (node.getType()) {
                    case OBJECT:
                        label.setIcon(objectIcon);
                        break;

                    case ARRAY:
                        label.setIcon(arrayIcon);
                        break;

                    case STRING:
                        label.setIcon(quotedIcon);
                        break;

                    case UNQUOTED:
                        label.setIcon(simpleIcon);
                        break;
                }
            }

            // The label takes the tree's colours so that it matches the table row.
            label.setBackground(tree.getBackground());
            label.setForeground(tree.getForeground());
            label.setOpaque(true);
            
            return label;
        }
    }
    
}
