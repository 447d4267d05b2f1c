/*
 * Modal dialog that shows the services of a WSDL Definition and their ports as a two-level tree
 * and lets the user choose one port. The tree is built once from the definition during
 * construction. The OK button, or a double-click on a port node, stores that port and its parent
 * service in the fields and hides the dialog; Cancel or Escape just hides it. selectPort shows the
 * dialog, which blocks because it is modal, then disposes it and returns whatever the listeners
 * stored, wrapped in a ServiceAndPort.
 */
package com.obvelor.lisa.ws;

import com.obvelor.lisa.swing.common.Utils;
import com.obvelor.util.swing.controls.ITKOTree;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Iterator;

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
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The dialog to allow the user to browse the WSDLs services and ports
 * 
 */

public class WSDLServicePortBrowserDialog extends JDialog {

    /**
     * Value Object to hold a Service and Port.
     * 
     */
    public static class ServiceAndPort {
        /**
         * Either value may be null when the dialog was closed without a complete selection.
         */
        private Service service;
        private Port port;

        /**
         * 
         * @param service javax.wsdl.Service the service
         * @param port javax.wsdl.Port the port
         */
        public ServiceAndPort(Service service, Port port) {
            this.service = service;
            this.port = port;
        }

        public Service getService() {
            return service;
        }

        public Port getPort() {
            return port;
        }
    }

    private static final Log log = LogFactory.getLog("com.obvelor.lisa.ws.WSDLServicePortBrowserDialog");

    private Definition definitions;
    /**
     * Both stay null unless a listener stores a selection, and selectPort returns them as they
     * are.
     */
    private Service service = null;
    private Port port = null;

    /**
     * Construction
     * 
     * @param owner java.awt.Window the owning window
     * @param wsdl javax.wsdl.Definition
     */
    public WSDLServicePortBrowserDialog(Window owner, Definition wsdl) {
        // DEFAULT_MODALITY_TYPE makes the dialog application-modal, which is what lets selectPort
        // block inside show().
        super(owner, ModuleWS.resources.get("autogen.ws.WSDLServicePortBrowserDialog.str.0"), DEFAULT_MODALITY_TYPE);
        definitions = wsdl;
        init();
    }

    private void init() {
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        JPanel treePanel = new JPanel(new GridBagLayout());
        // Final so that the OK and mouse listeners can read its selection.
        final JTree tree = buildTree();

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 0, 5);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        gbc.weighty = 1;
        JScrollPane scroll = new JScrollPane(tree);
        // Gives the tree a 250 by 300 starting size before pack().
        scroll.setPreferredSize(new Dimension(250, 300));
        treePanel.add(scroll, gbc);

        JPanel buttonPanel = new JPanel(new GridBagLayout());
        gbc = new GridBagConstraints();
        gbc.gridy = 0;

        // This empty panel takes all the spare width (weightx 1), which pushes the OK and Cancel
        // buttons to the right edge.
        JPanel strut = new JPanel();
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5, 5, 5, 0);
        buttonPanel.add(strut, gbc);

        /* Ok and Cancel buttons */
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = new Insets(5, 5, 5, 0);
        final JButton okButton = new JButton(ModuleWS.resources.get("autogen.ws.WSDLServicePortBrowserDialog.str.1"));
        okButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The dialog closes only when a Port node under a Service node is selected; with a
                // service node or no selection it stays open. The port is stored before the parent
                // is checked.
                TreePath selectionPath = tree.getSelectionPath();
                if (selectionPath != null) {
                    Object lastPathComponent = selectionPath.getLastPathComponent();
                    if (lastPathComponent instanceof DefaultMutableTreeNode) {
                        DefaultMutableTreeNode node =
                            (DefaultMutableTreeNode)lastPathComponent;
                        if (node.getUserObject() instanceof Port) {
                            port = (Port)node.getUserObject();
                            TreeNode parent = node.getParent();
                            if (parent instanceof DefaultMutableTreeNode) {
                                DefaultMutableTreeNode parentNode =
                                    (DefaultMutableTreeNode)parent;
                                if (parentNode.getUserObject() instanceof Service) {
                                    service = (Service)parentNode.getUserObject();
                                    hide();
                                }
                            }
                        }
                    }
                }
            }
        });
        buttonPanel.add(okButton, gbc);

        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double-click applies the same rule as OK, using the selection that the first
                // click of the pair made.
                if (e.getClickCount() == 2) {
                    TreePath selectionPath = tree.getSelectionPath();
                    if (selectionPath != null) {
                        Object lastPathComponent = selectionPath.getLastPathComponent();
                        if (lastPathComponent instanceof DefaultMutableTreeNode) {
                            DefaultMutableTreeNode node =
                                (DefaultMutableTreeNode)lastPathComponent;
                            if (node.getUserObject() instanceof Port) {
                                port = (Port)node.getUserObject();
                                TreeNode parent = node.getParent();
                                if (parent instanceof DefaultMutableTreeNode) {
                                    DefaultMutableTreeNode parentNode =
                                        (DefaultMutableTreeNode)parent;
                                    if (parentNode.getUserObject() instanceof Service) {
                                        service = (Service)parentNode.getUserObject();
                                        hide();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });

        // Cancel hides without changing the fields, so cancelling before any choice returns null
        // for both service and port.
        Action cancelAction = new AbstractAction(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.PartsDialog.str.9")) {

            @Override
            public void actionPerformed(ActionEvent e) {
                hide();
            }
        };
        JButton cancelButton = new JButton(cancelAction);
        // Binds Escape to the same cancel action, so the key and the button behave the same way.
        Utils.registerEscapeKeyAction(this, "CloseWSDLServicePortBrowserDialog", cancelAction);

        gbc.insets = new Insets(5, 5, 5, 5);
        buttonPanel.add(cancelButton, gbc);

        contentPane.add(treePanel, BorderLayout.CENTER);
        contentPane.add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * @return ServiceAndPort value object
     */
    public ServiceAndPort selectPort() {
        // show() does not return until a listener calls hide(); dispose() then releases the
        // window, and the fields read afterwards hold the listeners' choice.
        pack();
        setLocationRelativeTo(getOwner());
        show();
        dispose();
        return new ServiceAndPort(service, port);
    }

    @SuppressWarnings("unchecked")
    private JTree buildTree() {
        // The root label is never shown because setRootVisible(false) below hides it; it only
        // groups the service nodes.
        DefaultMutableTreeNode root =
            new DefaultMutableTreeNode(ModuleWS.resources.get("autogen.ws.WSDLServicePortBrowserDialog.str.2"));
        Collection services = definitions.getServices().values();
        Iterator serviceIterator = services.iterator();
        while (serviceIterator.hasNext()) {
            Service service = (Service)serviceIterator.next();
            // The user objects are the WSDL Service and Port objects themselves, which the OK and
            // double-click handlers read back with instanceof.
            DefaultMutableTreeNode serviceNode = new DefaultMutableTreeNode(service);
            root.add(serviceNode);
            Collection ports = service.getPorts().values();
            Iterator portIterator = ports.iterator();
            while (portIterator.hasNext()) {
                Port port = (Port)portIterator.next();
                DefaultMutableTreeNode portNode = new DefaultMutableTreeNode(port);
                serviceNode.add(portNode);
            }
        }
        TreeModel model = new DefaultTreeModel(root);
        JTree tree = new ITKOTree(model);
        tree.setRootVisible(false);
        expandAll(tree);
        return tree;
    }

    /**
     * getRowCount is read on every pass, so rows uncovered by an expansion are visited too. For
     * example, with two services of two ports each, there are 2 rows at first; expanding row 0
     * makes 4 rows, rows 1 and 2 are leaf ports, and expanding row 3 brings the total to 6.
     */
    private static void expandAll(JTree tree) {
        int row = 0;
        while (row < tree.getRowCount()) {
            tree.expandRow(row++);
        }
    }
}
