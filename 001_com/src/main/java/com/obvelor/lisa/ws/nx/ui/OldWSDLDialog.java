/*
 * Shows a table of web services, each row a name and a URL, and reports the value of the row the
 * user picks. The rows come from the persistent preference "registered.web.services.v1", or an
 * empty list when that preference is unset, after WSUtilities.parseHotDeployForJars has processed
 * them. A row is chosen by double-clicking it or by pressing OK; Cancel and Escape close the
 * dialog without a choice. The field selection links the listeners to getSelection: the listeners
 * write it before they hide the dialog, and getSelection returns it once show() returns.
 */
package com.obvelor.lisa.ws.nx.ui;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.axis.WSUtilities;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Dialog for picking one of the previously registered web services.
 *
 */
public class OldWSDLDialog extends JDialog {

    private static final Log log =
        LogFactory.getLog("com.obvelor.lisa.ws.nx.ui.OldWSDLDialog");

    /**
     * Holds the value of the row the user picked, or null; getSelection clears it before showing,
     * so a cancelled dialog reports null.
     */
    private String selection = null;
    private ParametersJTablePanel existingTable;

    /**
     * Builds a dialog with no owner; createDialog uses it when the component is not inside any
     * Dialog or Frame.
     */
    private OldWSDLDialog(boolean modal) {
        super((java.awt.Frame) null, ModuleWS.resources.get("autogen.ws.nx.ui.OldWSDLDialog.str.0"), modal);
        init();
    }

    public OldWSDLDialog(java.awt.Frame owner, boolean modal) {
        super(owner,ModuleWS.resources.get("autogen.ws.nx.ui.OldWSDLDialog.str.0"), modal);
        init();
    }

    public OldWSDLDialog(java.awt.Dialog owner, boolean modal) {
        super(owner,ModuleWS.resources.get("autogen.ws.nx.ui.OldWSDLDialog.str.0"), modal);
        init();
    }

    /**
     * Creates a modal dialog owned by the window that contains the
     * given component, or without an owner if there is none.
     *
     * @param  c  Component
     *
     * @return    The dialog
     */
    public static OldWSDLDialog createDialog(java.awt.Component c) {
        return createDialog(c,true);
    }

    /**
     * Creates a dialog owned by the window that contains the given
     * component, or without an owner if there is none.
     *
     * @param  c  Component
     * @param  modal  modal
     *
     * @return    The dialog
     */
    public static OldWSDLDialog createDialog(java.awt.Component c,boolean modal) {
        // getAncestorOfClass returns null when no enclosing Window exists, and null fails both
        // instanceof tests, so that case reaches the ownerless constructor.
        Container window = SwingUtilities.getAncestorOfClass(Window.class, c);
        if (window instanceof Dialog) {
            Dialog dialog = (Dialog)window;
            return new OldWSDLDialog(dialog,modal);
        } else if (window instanceof Frame) {
            Frame frame = (Frame)window;
            return new OldWSDLDialog(frame,modal);
        } else {
            return new OldWSDLDialog(modal);
        }
    }

    private void init() {
        Container cp = getContentPane();
        cp.setLayout(new BorderLayout());

        // The table is read-only and its Add action is disabled, so rows cannot be edited or added
        // here and the list only offers choices.
        existingTable = new ParametersJTablePanel(false);
        existingTable.getTableModel().setEditable(false);
        existingTable.getTableModel().setColumnNames(
            ModuleLegacy.resources.get("axis.twostep1.wsnameL"),
            ModuleLegacy.resources.get("axis.twostep1.urlL"));
        existingTable.setPopupCommandsEnabled(true);
        existingTable.getBrandedTable().getAddAction().setEnabled(false);
        existingTable.getBrandedTable().getTable().addMouseListener(new MouseAdapter() {
            @Override
			public void mouseClicked(MouseEvent e) {
                // Only a double click with the left button picks a row; a double click that leaves
                // no current row is ignored and the dialog stays open.
                if (e.getClickCount() == 2 && (e.getButton() == MouseEvent.BUTTON1)) {
                    Parameter param = existingTable.getCurrentParameter();
                    if (param != null) {
                        selection = param.getValue();
                        OldWSDLDialog.this.hide();
                    }
                }
            }
        });
        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 5);

        gridBagConstraints.fill = GridBagConstraints.BOTH;

        gridBagConstraints.weightx = 1.0;

        gridBagConstraints.weighty = 1.0;

        JPanel jPanel2 = new JPanel(new GridBagLayout());
        gridBagConstraints = new GridBagConstraints();

        gridBagConstraints.gridy = 0;

        // This empty panel takes all the spare width (weightx 1, horizontal fill), which pushes
        // the OK and Cancel buttons that follow to the right edge of the row.
        JPanel jp5 = new JPanel();
        gridBagConstraints.weightx = 1.0;

        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;

        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 0);


        jPanel2.add(jp5, gridBagConstraints);

        // The constraints object is reused, so weight and fill are reset here, and both buttons
        // keep their natural size.
        gridBagConstraints.weightx = 0.0;

        gridBagConstraints.fill = GridBagConstraints.NONE;

        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 0);

        JButton ok = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.17"));

        ok.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent e) {
                Parameter param = existingTable.getCurrentParameter();
                // With no row selected, OK shows an error message and leaves the dialog open, so
                // OK never closes it with a null selection.
                if (param == null) {
                    LisaGuiPanel.errorMsg(OldWSDLDialog.this,ModuleWS.resources.get("autogen.ws.nx.ui.OldWSDLDialog.str.1"),
                                             ModuleLegacy.resources.get("axis.twostep1.needselectwsMsg"));
                } else {
                    selection = param.getValue();
                    OldWSDLDialog.this.hide();
                }
            }
        });

        jPanel2.add(ok, gridBagConstraints);

        // Cancel only hides the dialog and does not touch selection, which getSelection has
        // already set to null.
        Action ok2 = new AbstractAction(ModuleWS.resources.get("autogen.dynexec.axis.TwoStepWebService1.str.26")) {
            @Override
			public void actionPerformed(ActionEvent e) {
                OldWSDLDialog.this.hide();
            }
        };
        JButton cancel = new JButton(ok2);
        // The same cancel action is bound to the Escape key, so Escape behaves exactly like the
        // Cancel button.
        com.obvelor.lisa.swing.common.Utils.registerEscapeKeyAction(this,"CloseUDDISearchBrowserDialog",ok2);
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);


        jPanel2.add(cancel, gridBagConstraints);
        cp.add(existingTable,BorderLayout.CENTER);
        cp.add(jPanel2,BorderLayout.SOUTH);
        ((JComponent)cp).setDoubleBuffered(true);
    }

    /**
     * Shows the dialog and waits for the user to pick a service.
     *
     * @return the value of the chosen service, or null if none was chosen
     */
    public String getSelection() {
        // Reset first so that a value left from an earlier showing is not returned after a cancel.
        selection = null;

        existingTable.setParameters(buildListOfOldWSDLs());
        pack();

        // fix the size to be bigger if needed
        Dimension currentSize = getSize();
        Dimension wantSize = new Dimension(600,500);
        // Each dimension grows to at least 600 by 500 and is never shrunk; for example, a packed
        // size of 450 by 620 becomes 600 by 620.
        if (wantSize.width > currentSize.width || wantSize.height > currentSize.height) {
            setSize(Math.max(wantSize.width,currentSize.width),Math.max(wantSize.height,currentSize.height));
        }
        setLocationRelativeTo(getOwner());
        // The wait for the user happens only when the dialog is modal; a non-modal dialog returns
        // from show at once and is disposed with selection still null.
        show();
        dispose();
        return selection;
    }


    /**
     * Loads the rows for the table, and a new list is built on every call, so rows registered
     * since the last showing appear.
     */
    private ParameterList buildListOfOldWSDLs() {
        ParameterList svcs =
            (ParameterList)LisaPrefs.getPersistentPref("registered.web.services.v1");
        // When the preference is unset, an empty list that rejects duplicates is used instead, so
        // the table opens empty instead of failing.
        if (svcs == null) {
            svcs = new ParameterList();
            svcs.setAllowDupes(false);
        }

        svcs = WSUtilities.parseHotDeployForJars(svcs);
        return svcs;
    }

    /**
     * Unlike getSelection, this neither packs, resets selection nor disposes; an unpacked dialog
     * still measures 0 by 0, so it opens at exactly 600 by 500.
     */
    public void open() {
        existingTable.setParameters(buildListOfOldWSDLs());

        // fix the size to be bigger if needed
        Dimension currentSize = getSize();
        Dimension wantSize = new Dimension(600,500);
        if (wantSize.width > currentSize.width || wantSize.height > currentSize.height) {
            setSize(Math.max(wantSize.width,currentSize.width),Math.max(wantSize.height,currentSize.height));
        }
        setLocationRelativeTo(getOwner());
        show();
    }
}
