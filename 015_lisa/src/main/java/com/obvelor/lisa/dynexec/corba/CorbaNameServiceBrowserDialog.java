/*
 * Shows a modal dialog where the user picks one name-service entry from a tree. The tree is built
 * from the given list, and every NSContext item is expanded into its children. Pressing OK, or
 * double-clicking an NSBinding, records that binding's full name. selectName shows the dialog,
 * blocks until it is hidden, disposes it and returns the recorded name. Cancel and Escape close
 * the dialog without recording anything, so the result stays null.
 */
package com.obvelor.lisa.dynexec.corba;

import com.obvelor.lisa.ejb.ModuleJ2EE;
import com.obvelor.lisa.swing.common.Utils;
import com.obvelor.util.swing.controls.ITKOTree;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Supports selecting a CORBA name from the name service.
 */
public class CorbaNameServiceBrowserDialog
  extends JDialog {
private static final Log log=LogFactory.getLog("com.obvelor.lisa.dynexec.corba.CorbaNameServiceBrowserDialog");
    private List contextList;
    /**
     * Stays null unless a binding is confirmed, so null tells the caller that nothing was chosen.
     */
    private String name = null;
    
   /**
     * Constructor.
     */
    public CorbaNameServiceBrowserDialog(Dialog owner, List ctxList) {
        // The true flag makes the dialog modal, which is what lets selectName block on show().
        super(owner,ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaNameServiceBrowserDialog.str.0"), true);
        this.contextList = ctxList;
        // init builds the tree from contextList, so the list must be assigned before this call.
        init();
    }

    private void init() {
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        JPanel treePanel = new JPanel(new GridBagLayout());
        final JTree tree = buildTree();
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 0, 5);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        JScrollPane scroll = new JScrollPane(tree);
        scroll.setPreferredSize(new Dimension(250, 300));
        treePanel.add(scroll, gbc);

        // button panel
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        gbc = new GridBagConstraints();
        gbc.gridy = 0;
        // The empty panel takes all the extra width (weightx 1.0), which pushes the OK and Cancel
        // buttons to the right edge.
        JPanel strut = new JPanel();
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5, 5, 5, 0);
        buttonPanel.add(strut, gbc);

        gbc.weightx = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = new Insets(5, 5, 5, 0);
        JButton okButton = new JButton(ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaNameServiceBrowserDialog.str.1"));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                TreePath selectionPath = tree.getSelectionPath();
                if (selectionPath != null) {
                    Object lastPathComponent = selectionPath.getLastPathComponent();
                    if (lastPathComponent instanceof DefaultMutableTreeNode) {
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode) lastPathComponent;
                        // Only NSBinding entries set the name. If a context or nothing is
                        // selected, OK still closes the dialog and the name stays null.
                        if (node.getUserObject() instanceof NSBinding) {
                            NSBinding binding = (NSBinding) node.getUserObject();
                            name = binding.getFullName();
                        }
                    }
                }
                hide();
            }
        });
        buttonPanel.add(okButton, gbc);
        
        tree.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
               // Unlike OK, a double-click closes the dialog only when the selected node holds an
               // NSBinding; otherwise the dialog stays open.
               if (e.getClickCount() == 2) {
                  TreePath selectionPath = tree.getSelectionPath();
                  if (selectionPath != null) {
                     Object lastPathComponent = selectionPath.getLastPathComponent();
                     if (lastPathComponent instanceof DefaultMutableTreeNode) {
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode) lastPathComponent;
                        if (node.getUserObject() instanceof NSBinding) {
                           NSBinding binding = (NSBinding) node.getUserObject();
                           name = binding.getFullName();
                           hide();
                        }
                     }
                  }
               }
            }
        });

        Action cancelAction = new AbstractAction(ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaClientGeneratorDialog.str.21")) {
            public void actionPerformed(ActionEvent e) {
                hide();
            }
        };
        JButton cancelButton = new JButton(cancelAction);
        // Escape runs the same action as Cancel, so it also closes the dialog without setting a
        // name.
        Utils.registerEscapeKeyAction(this, "CloseCorbaNameServiceBrowserDialog", cancelAction);
        
        gbc.insets = new Insets(5, 5, 5, 5);
        buttonPanel.add(cancelButton, gbc);

        contentPane.add(treePanel, BorderLayout.CENTER);
        contentPane.add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Displays the GUI and allows the user to select a name. Upon selection,
     * it return the name.
     * 
     * @return the name
     */
    public String selectName() {
        pack();
        setLocationRelativeTo(getOwner());
        // Because the dialog is modal, show() returns only after one of the hide() calls above.
        show();
        // dialog will block until the user completes their interaction.
        dispose();
        return name;
    }

    private JTree buildTree() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaNameServiceBrowserDialog.str.2"));
        iterateContextList(root,this.contextList);
        TreeModel model = new DefaultTreeModel(root);
        JTree tree = new ITKOTree(model);
        // Hiding the placeholder root makes the top-level entries of the list appear as the roots
        // of the tree.
        tree.setRootVisible(false);
        expandAll(tree);
        return tree;
    }

    private static void expandAll(JTree tree) {
        // getRowCount() is read again on every pass, because expanding a row adds its children as
        // new rows. For example, with 2 rows, expanding row 0 (3 children) gives 5 rows, and the
        // loop goes on to expand those nested rows too.
        for (int i = 0; i < tree.getRowCount();) {
            tree.expandRow(i++);
        }
    }

    /**
     * Every list element becomes a child node that holds the element itself as its user object,
     * kept in list order. An empty list adds nothing.
     */
    private void iterateContextList(DefaultMutableTreeNode parent, List contextList) {
        for (int i = 0; i < contextList.size(); i++) {
            Object o = contextList.get(i);
            DefaultMutableTreeNode newChild = new DefaultMutableTreeNode(o);
            parent.add(newChild);
            // Only NSContext elements are recursed into, so bindings and any other objects become
            // leaves.
            if (o instanceof NSContext) {
                NSContext context = (NSContext) o;
                iterateContextList(newChild, context.getChildren());
            }
        }
    }
}
