/*
 * Wraps a UDDIBrowser panel in a dialog that closes when the user picks a tModel or cancels. The
 * factory methods look for the window around a given component to use as owner, and every
 * constructor passes its type to init, which builds the layout and registers a listener on the
 * browser. The listener stores the picked tModel and binding template in selection and hides the
 * dialog. getResult clears selection, shows the dialog, disposes it and returns whatever was
 * stored, so null means cancelled, while open only sizes, places and shows it.
 */
package com.obvelor.lisa.uddi.ui;

import com.obvelor.lisa.swing.common.Utils;
import com.obvelor.lisa.uddi.BindingTemplate;
import com.obvelor.lisa.uddi.TModel;
import com.obvelor.lisa.ws.ModuleWS;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UDDIBrowserDialog extends JDialog
{

    private static final Log log = LogFactory.getLog(UDDIBrowserDialog.class);
    /**
     * Set only by the browser listener, so it stays null when the dialog is cancelled or closed.
     */
    private UDDIBrowser.UDDIResult selection = null;

    /**
     * Used when no owner window is found, so the dialog has no owner.
     */
    private UDDIBrowserDialog(UDDIBrowser.Type type, boolean modal)
    {
        super((Frame) null, ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowserDialog.str.0", new String[0]), modal);
        init(type);
    }

    public UDDIBrowserDialog(Frame owner, UDDIBrowser.Type type, boolean modal)
    {
        super(owner, ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowserDialog.str.0", new String[0]), modal);
        init(type);
    }

    public UDDIBrowserDialog(Dialog owner, UDDIBrowser.Type type, boolean modal)
    {
        super(owner, ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowserDialog.str.0", new String[0]), modal);
        init(type);
    }

    public static UDDIBrowserDialog createDialog(Component component, UDDIBrowser.Type type)
    {
        return createDialog(component, type, true);
    }

    /**
     * Walks up from component to its nearest Window: a Dialog or Frame ancestor becomes the owner,
     * and anything else, including no ancestor, yields an ownerless dialog.
     */
    public static UDDIBrowserDialog createDialog(Component component, UDDIBrowser.Type type, boolean modal)
    {
        Container window = SwingUtilities.getAncestorOfClass(Window.class, component);
        if(window instanceof Dialog)
        {
            Dialog dialog = (Dialog) window;
            return new UDDIBrowserDialog(dialog, type, modal);
        }
        if(window instanceof Frame)
        {
            Frame frame = (Frame) window;
            return new UDDIBrowserDialog(frame, type, modal);
        } else
        {
            return new UDDIBrowserDialog(type, modal);
        }
    }

    private void init(UDDIBrowser.Type type)
    {
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        final UDDIBrowser browser = new UDDIBrowser(type);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(5, 5, 0, 5);
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0D;
        constraints.weighty = 1.0D;
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        constraints = new GridBagConstraints();
        constraints.gridy = 0;
        JPanel strut = new JPanel();
        constraints.weightx = 1.0D;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(5, 5, 5, 0);
        buttonPanel.add(strut, constraints);
        constraints.weightx = 0.0D;
        constraints.fill = GridBagConstraints.NONE;
        constraints.insets = new Insets(5, 5, 5, 0);
        // Cancel only hides the dialog and leaves selection null, so getResult returns null.
        Action cancelAction = new AbstractAction(ModuleWS.resources.get("autogen.dynexec.axis.TwoStepWebService1.str.26", new String[0])) {

            public void actionPerformed(ActionEvent event)
            {
                hide();
            }

        };
        JButton cancelButton = new JButton(cancelAction);
        // Escape runs the same cancel action.
        Utils.registerEscapeKeyAction(this, "CloseUDDISearchBrowserDialog", cancelAction);
        constraints.insets = new Insets(5, 5, 5, 5);
        buttonPanel.add(cancelButton, constraints);
        JComponent browserPanel = browser.getPanel();
        contentPane.add(browserPanel, "Center");
        // The Cancel row is shown only for the WSDL and ACCESS_POINT types.
        if(type == UDDIBrowser.Type.WSDL || type == UDDIBrowser.Type.ACCESS_POINT)
        {
            contentPane.add(buttonPanel, "South");
        }
        browser.addUDDIBrowserListener(new UDDIBrowser.UDDIBrowserListener() {

            public void browserPreferredSizedChanged(int adjustWidth, int adjustHeight)
            {
                Dimension preferredSize = getPreferredSize();
                Dimension size = getSize();
                // Resizes by the browser's adjustment but never below the preferred size; for
                // example, preferred 400x300, current 600x500 and an adjustment of 50, -250 give
                // 650x300.
                size = new Dimension(Math.max(preferredSize.width, size.width + adjustWidth), Math.max(preferredSize.height, size.height + adjustHeight));
                setSize(size);
            }

            public void tmodelSelected(TModel model, BindingTemplate bindingTemplate)
            {
                // Hiding a modal dialog lets the show call in getResult return with this
                // selection.
                selection = new UDDIBrowser.UDDIResult(model, bindingTemplate);
                hide();
            }

        });
        ((JComponent) (contentPane)).setDoubleBuffered(true);
    }

    public UDDIBrowser.UDDIResult getResult()
    {
        // Cleared first so a result from an earlier showing is not returned.
        selection = null;
        pack();
        Dimension size = getSize();
        Dimension preferredSize = new Dimension(600, 500);
        // Enforces a minimum of 600x500 in each dimension, so a packed 450x520 becomes 600x520.
        if(preferredSize.width > size.width || preferredSize.height > size.height)
        {
            setSize(Math.max(preferredSize.width, size.width), Math.max(preferredSize.height, size.height));
        }
        setLocationRelativeTo(getOwner());
        // For a modal dialog this blocks until tmodelSelected or cancel hides it, and dispose then
        // frees the window.
        show();
        dispose();
        return selection;
    }

    public void open()
    {
        // Uses the same sizing as getResult, but without pack or clearing selection, and returns
        // as soon as show returns.
        Dimension size = getSize();
        Dimension preferredSize = new Dimension(600, 500);
        if(preferredSize.width > size.width || preferredSize.height > size.height)
        {
            setSize(Math.max(preferredSize.width, size.width), Math.max(preferredSize.height, size.height));
        }
        setLocationRelativeTo(getOwner());
        show();
    }

}
