/*
 * Shows a tree of elements in a dialog and lets the user pick one Element that is not a Container;
 * its label then appears in a read-only text field. createContentPane builds the description
 * label, the scrolled single-selection JTree, the selection label, the text field and an optional
 * refresh button; create then installs the renderer and model given to the constructor. A tree
 * selection listener keeps the selection field and the text field in step and calls
 * onSelectionChange, which refreshes the buttons. setSelection and onRefresh change the tree's
 * selection in code and so go through the same listener, and double-clicking a selectable element
 * presses OK.
 */
package com.obvelor.lisa.mobile.ui.dialogs;

import com.obvelor.lisa.mobile.ui.labels.LabelProvider;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.model.Container;
import com.obvelor.lisa.mobile.utils.model.Element;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The selection field only ever holds user objects that are an Element but not a Container, cast
 * unchecked to T.
 */
public class TreeSelectionDialog<T extends Element> extends AbstractSelectionDialog<T> {

    /**
     * Longest text setError shows; longer text is cut to this length and "..." is added.
     */
    private static final int            MAX_LENGTH  = 120;
    private static final long           serialVersionUID = -6526647281687424563L;
    private JTree                       tree;
    private JLabel                      labelForDescription;
    private JTextField                  textField;
    private JLabel                      labelForSelection;
    private TreeModel                   model;
    private TreeCellRenderer            renderer;
    /**
     * Last text given to setDescription, kept so setError can show it again once the error is
     * empty.
     */
    private String                      description;
    private String                      error;
    private JScrollPane                 scrollPane;
    private JButton                     buttonForRefresh;
    private boolean                     refreshEnabled      = true;
    /**
     * Null when nothing, a Container or a cleared path is selected; only the tree selection
     * listener writes it.
     */
    private T                           selection;
    private LabelProvider<T>            textFieldLabelProvider;

    public TreeSelectionDialog(JFrame owner, TreeModel model,
            TreeCellRenderer renderer, LabelProvider<T> textFieldLabelProvider) {
        super(owner);
        this.model = model;
        this.renderer = renderer;
        this.textFieldLabelProvider = textFieldLabelProvider;
    }

    @Override
    public void create() {
        // The steps below assume createContentPane has already built tree; if it is null, the
        // resulting exception is caught and only printed.
        super.create();
        try {
            TreeCellRenderer r  = getTreeCellRenderer();
            if (r != null) {
                tree.setCellRenderer(r);
            }
            TreeModel      md = getTreeModel();
            if (md != null) {
                tree.setModel(md);
            }
        }
        catch ( Exception ex) {
            ex.printStackTrace();
        }
        setSize(new Dimension(600, 400));
        // Brings the buttons in line with the starting state, where nothing has been picked yet.
        onSelectionChange();
    }

    @Override
    protected JPanel createContentPane() {
        JPanel contentPanel = new JPanel();
        contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        GridBagLayout gbl_contentPanel = new GridBagLayout();
        gbl_contentPanel.columnWidths = new int[] { 0, 0 };
        gbl_contentPanel.rowHeights = new int[] { 0, 0, 0 };
        gbl_contentPanel.columnWeights = new double[] { 0.0, 1.0 };
        gbl_contentPanel.rowWeights = new double[] { 0.0, 1.0, 0.0 };
        contentPanel.setLayout(gbl_contentPanel);

        labelForDescription = new JLabel("<DESCRIPTION>");
        GridBagConstraints gbc_labelForDescription = new GridBagConstraints();
        gbc_labelForDescription.gridwidth = 2;
        gbc_labelForDescription.fill = GridBagConstraints.HORIZONTAL;
        gbc_labelForDescription.insets = new Insets(5, 5, 5, 5);
        gbc_labelForDescription.anchor = GridBagConstraints.WEST;
        gbc_labelForDescription.gridx = 0;
        gbc_labelForDescription.gridy = 0;
        contentPanel.add(labelForDescription, gbc_labelForDescription);

        scrollPane = new JScrollPane();
        GridBagConstraints gbc_scrollPane = new GridBagConstraints();
        // With the refresh button the tree spans all three columns of the bottom row (label, text
        // field, button); without it, it spans two.
        gbc_scrollPane.gridwidth = refreshEnabled ? 3 : 2;
        gbc_scrollPane.insets = new Insets(0, 5, 5, 5);
        gbc_scrollPane.fill = GridBagConstraints.BOTH;
        gbc_scrollPane.gridx = 0;
        gbc_scrollPane.gridy = 1;
        contentPanel.add(scrollPane, gbc_scrollPane);

        tree = new JTree();
        // Single selection makes the new lead path the one selected node.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.addTreeSelectionListener(new TreeSelectionListener() {

            @Override
            public void valueChanged( TreeSelectionEvent e) {
                // A null lead path means the selection was cleared, for example when the model is
                // replaced, so the text and the selection are reset.
                TreePath newPath = e.getNewLeadSelectionPath();
                if (newPath == null) {
                    getTextField().setText("");
                    selection = null;
                    onSelectionChange();
                    return;
                }
                // Nodes built from DefaultMutableTreeNode carry the element as their user object;
                // other node types are tested as they are.
                Object s = newPath.getLastPathComponent();
                if (s instanceof DefaultMutableTreeNode) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode)s;
                    s = node.getUserObject();
                }
                // Objects that are not an Element leave the text, the selection and the buttons
                // untouched.
                if (s instanceof Element) {
                    // Only non-container elements can be picked: with a Container the text clears
                    // and the selection becomes null. Without a label provider, toString fills the
                    // text field.
                    if (!(s instanceof Container)) {
                        getTextField().setText((textFieldLabelProvider == null) ? s.toString() : textFieldLabelProvider.getText((T)s));   
                        selection = (T)s;
                    }
                    else {
                        getTextField().setText(""); 
                        selection = null;
                    }
                    onSelectionChange();                    
                }
            }
        });
        tree.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked( MouseEvent e) {
                // Acts only on a left double-click; the selection path is read at click time,
                // which the first click of the pair has already set.
                if (SwingUtilities.isLeftMouseButton(e) && (e.getClickCount() == 2)) {
                    TreePath path = tree.getSelectionPath();
                    if (path == null) {
                        return;
                    }
                    Object selection =  path.getLastPathComponent();
                    if (selection instanceof DefaultMutableTreeNode) {
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode)selection;
                        selection = node.getUserObject();
                    }
                    if (selection instanceof Element && !(selection instanceof Container)) {
                        // Pressing OK here gives a double-click on a leaf element the same effect
                        // as choosing it and clicking OK; double-clicking a Container does
                        // nothing.
                        getOkButton().doClick();                        
                    }
                }
            }
        });
        scrollPane.setViewportView(tree);

        labelForSelection = new JLabel("<LABEL>");
        GridBagConstraints gbc_lblAvd = new GridBagConstraints();
        gbc_lblAvd.insets = new Insets(0, 5, 0, 5);
        gbc_lblAvd.anchor = GridBagConstraints.EAST;
        gbc_lblAvd.gridx = 0;
        gbc_lblAvd.gridy = 2;
        contentPanel.add(labelForSelection, gbc_lblAvd);

        textField = new JTextField();
        GridBagConstraints gbc_textField = new GridBagConstraints();
        gbc_textField.insets = new Insets(0, 0, 0, 5);
        gbc_textField.fill = GridBagConstraints.HORIZONTAL;
        gbc_textField.gridx = 1;
        gbc_textField.gridy = 2;
        contentPanel.add(textField, gbc_textField);
        textField.setColumns(10);
        // The field only shows the picked element's label, so typing cannot change the selection.
        textField.setEditable(false);

        
        // The refresh button sits in the third column of the selection row, next to the text
        // field.
        if (refreshEnabled) {
            buttonForRefresh = new JButton(BTN_REFRESH);
            buttonForRefresh.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed( ActionEvent e) {
                    onRefresh();
                }
            });
            GridBagConstraints gbc_buttonForRefresh = new GridBagConstraints();
            gbc_buttonForRefresh.insets = new Insets(0, 0, 0, 0);
            gbc_buttonForRefresh.fill = GridBagConstraints.NONE;
            gbc_buttonForRefresh.gridx = 2;
            gbc_buttonForRefresh.gridy = 2;
            contentPanel.add(buttonForRefresh, gbc_buttonForRefresh);
        }
    
        return contentPanel;
    }

    public String getDescription() {
        return getLabelForDescription().getText();
    }

    /**
     * Null or empty gives "". A 130-character text with maxLength 120 keeps its first 120
     * characters plus "...", 123 characters in all.
     */
    protected String getDescriptionText(String text, int maxLength) {
        if (StringUtils.isEmpty(text)) {
            return "";
        }
        if (text.length() > maxLength) {
            text = (text.substring(0, maxLength)) + "...";
        }
        return text;
    }

    public String getError() {
        return error;
    }

    public String getLabel() {
        return getLabelForSelection().getText();
    }

    protected JLabel getLabelForDescription() {
        return labelForDescription;
    }

    protected JLabel getLabelForSelection() {
        return labelForSelection;
    }

    @Override
    public T getSelection() {
        return selection;
    }

    protected JTextField getTextField() {
        return textField;
    }

    protected JTree getTree() {
        return tree;
    }

    protected TreeCellRenderer getTreeCellRenderer() {
        return renderer;
    }

    protected TreeModel getTreeModel() {
        return model;
    }

    /**
     * The wait cursor is put back in the finally block even if reloading the model or selecting
     * throws.
     */
    protected void onRefresh() {
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // Replacing the model clears the JTree selection, and the listener then sets selection
            // to null, so the old pick must be read first.
            T previous = getSelection();
            tree.setModel(getTreeModel());
            // If the old element is no longer in the new tree, setSelection returns false and
            // nothing stays selected.
            setSelection(previous);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    protected void onSelectionChange() {
        refreshButtons();
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
        // Unlike setError, this shows the text in full without cutting it, and it resets any red
        // error colour.
        getLabelForDescription().setForeground(SystemColor.textText);
        getLabelForDescription().setText((description == null) ? "" : description);
    }

    public void setError(String error) {
        this.error = error;
        // An empty error shows the stored description again in the normal colour; otherwise the
        // error is shown in red. Either text is joined to one line and cut to MAX_LENGTH.
        String text = StringUtils.isEmpty(error) ? description : error;
        getLabelForDescription().setForeground(StringUtils.isEmpty(error) ? SystemColor.textText : SystemColor.red);
        getLabelForDescription().setText(getDescriptionText(StringUtils.toOneLine(text), MAX_LENGTH));
    }

    @Override
    public void setLabel(String label) {
        getLabelForSelection().setText(label);
    }

    @Override
    public boolean setSelection(Object element) {
        // Returns false when there is no model or its root is not a DefaultMutableTreeNode.
        TreeModel model = getTree().getModel();
        if (model == null) {
            return false;
        }
        Object root = getTree().getModel().getRoot();
        if (!(root instanceof DefaultMutableTreeNode)) {
            return false;
        }
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)root;
        // Breadth-first order means the shallowest matching node wins when an element appears more
        // than once.
        Enumeration<?> en = node.breadthFirstEnumeration();
        while (en.hasMoreElements()) {
            // Every node under the root must be a DefaultMutableTreeNode, or this cast throws
            // ClassCastException.
            DefaultMutableTreeNode n = (DefaultMutableTreeNode)en.nextElement();
            if (equal(element, n.getUserObject())) {
                // Selecting the path fires the tree listener, which updates the text field and the
                // selection field. Matching a Container selects it in the tree but leaves the
                // selection null.
                getTree().setSelectionPath(new TreePath(n.getPath()));
                onSelectionChange();
                return true;
            }
        }
        return false;
    }
}
