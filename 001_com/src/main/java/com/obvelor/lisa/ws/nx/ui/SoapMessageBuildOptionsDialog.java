/*
 * Dialog that edits the options used to build a sample SOAP message from a WSDL schema. A caller
 * gets an instance from createDialog, which picks the owner window, and then calls getResult with
 * the current options. getResult copies those options, loads the copy into the controls, shows the
 * dialog and returns the copy once the dialog closes. The OK button writes every control back into
 * that copy before hiding the dialog, while Cancel and Escape hide it without writing, so a
 * cancelled dialog returns an unchanged copy of the input. The controls are package fields shared
 * by init, the OK listener and getResult.
 */
package com.obvelor.lisa.ws.nx.ui;

import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.swing.common.Utils;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.lisa.ws.nx.WSDLSchemaUtils;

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
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SoapMessageBuildOptionsDialog extends JDialog {
    private static final Log log = LogFactory.getLog(SoapMessageBuildOptionsDialog.class);

    /**
     * Set by getResult before the dialog is shown; the OK listener writes into it only once it has
     * been set.
     */
    private WSDLSchemaUtils.BuildSampleOptions buildSampleOptionsResults;
    //@formatter:off
    JCheckBox allChoices = new JCheckBox();
    /**
     * Long-valued model that starts at 5000, is bounded to 1000..500000000, and moves by 500 per
     * arrow click, e.g. 5000 to 5500; the OK listener reads it through Number.longValue.
     */
    JSpinner maxElements = new JSpinner(new SpinnerNumberModel(Long.valueOf(5000L), Long.valueOf(1000L), Long.valueOf(500000000L), Long.valueOf(500L)));
    /**
     * Same bounds and step as maxElements, but starting at 7500.
     */
    JSpinner maxTypes = new JSpinner(new SpinnerNumberModel(Long.valueOf(7500L), Long.valueOf(1000L), Long.valueOf(500000000L), Long.valueOf(500L)));
    JCheckBox usePattern = new JCheckBox();
    JTextField literalValue = new JTextField();
    /**
     * Never added to the grid and disabled in init, so the user cannot change it; getResult still
     * loads it and OK copies its state back, so the input value passes through unchanged.
     */
    JCheckBox useTodaysDate = new JCheckBox();
    JCheckBox comments = new JCheckBox();
    //@formatter:on

    private SoapMessageBuildOptionsDialog(boolean modal) {
        // Used by createDialog when the component has no Window ancestor, so the dialog has no
        // owner.
        super((Frame) null, ModuleWS.resources.get("autogen.ws.nx.ui.SoapMessageBuildOptionsDialog.str.0"), modal);
        init();
    }

    public SoapMessageBuildOptionsDialog(Frame owner, boolean modal) {
        super(owner, ModuleWS.resources.get("autogen.ws.nx.ui.SoapMessageBuildOptionsDialog.str.0"), modal);
        init();
    }

    public SoapMessageBuildOptionsDialog(Dialog owner, boolean modal) {
        super(owner, ModuleWS.resources.get("autogen.ws.nx.ui.SoapMessageBuildOptionsDialog.str.0"), modal);
        init();
    }

    public static SoapMessageBuildOptionsDialog createDialog(Component c) {
        return createDialog(c, true);
    }

    /**
     * Walks up from c to its nearest Window ancestor and picks the constructor that matches its
     * type; e.g. a button inside a JDialog yields a dialog owned by that JDialog, which
     * setLocationRelativeTo later centres over.
     */
    public static SoapMessageBuildOptionsDialog createDialog(Component c, boolean modal) {
        Container window = SwingUtilities.getAncestorOfClass(Window.class, c);
        if (window instanceof Dialog) {
            final Dialog dialog = (Dialog) window;
            return new SoapMessageBuildOptionsDialog(dialog, modal);
        } else if (window instanceof Frame) {
            final Frame frame = (Frame) window;
            return new SoapMessageBuildOptionsDialog(frame, modal);
        } else {
            return new SoapMessageBuildOptionsDialog(modal);
        }
    }

    /**
     * Builds the content pane as a two-column grid of labels and controls in the centre, with a
     * right-aligned OK/Cancel row at the south; it reads no option values, because getResult loads
     * them later.
     */
    private void init() {
        Container container = getContentPane();
        container.setLayout(new BorderLayout());
        // properties grid, wrapped in a JPanel
        JPanel options = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(15, 15, 0, 5);
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        JLabel label1 = new JLabel(ModuleWS.resources.get("autogen.ws.nx.ui.SoapMessageBuildOptionsDialog.str.1"));
        label1.setToolTipText(ModuleWS.resources.get("autogen.ws.nx.ui.SoapMessageBuildOptionsDialog.str.2"));
        JLabel label4 = new JLabel(ModuleWS.resources.get("autogen.ws.nx.ui.SoapMessageBuildOptionsDialog.str.3"));
        label4.setToolTipText(ModuleWS.resources.get("autogen.ws.nx.ui.SoapMessageBuildOptionsDialog.str.4"));
        JLabel label5 = new JLabel(ModuleWS.resources.get("autogen.ws.nx.ui.SoapMessageBuildOptionsDialog.str.5"));
        label5.setToolTipText(ModuleWS.resources.get("autogen.ws.nx.ui.SoapMessageBuildOptionsDialog.str.6"));
        JLabel label2 = new JLabel(ModuleWS.resources.get("autogen.ws.nx.ui.SoapMessageBuildOptionsDialog.str.7"));
        label2.setToolTipText(ModuleWS.resources.get("autogen.ws.nx.ui.SoapMessageBuildOptionsDialog.str.8"));
        JLabel label8 = new JLabel(ModuleWS.resources.get("autogen.ws.nx.ui.SoapMessageBuildOptionsDialog.str.9"));
        label8.setToolTipText(ModuleWS.resources.get("autogen.ws.nx.ui.SoapMessageBuildOptionsDialog.str.10"));
        JLabel label9 = new JLabel(ModuleWS.resources.get("autogen.ws.nx.ui.SoapMessageBuildOptionsDialog.str.11"));
        label9.setToolTipText(ModuleWS.resources.get("autogen.ws.nx.ui.SoapMessageBuildOptionsDialog.str.12"));
        JLabel label10 = new JLabel(ModuleWS.resources.get("autogen.ws.nx.ui.SoapMessageBuildOptionsDialog.str.13"));
        label10.setToolTipText(ModuleWS.resources.get("autogen.ws.nx.ui.SoapMessageBuildOptionsDialog.str.14"));

        // The title panel spans both columns and stretches horizontally; the constraints are then
        // reset for the single-cell label rows.
        c.gridwidth = 2;
        c.weightx = 1;
        c.insets = new Insets(0, 0, 0, 0);
        c.fill = GridBagConstraints.HORIZONTAL;
        options.add(ClientUtils.getTitlePanel(ModuleWS.resources.get("autogen.ws.nx.ui.SoapMessageBuildOptionsDialog.str.15")), c);
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.gridwidth = 1;
        c.insets = new Insets(5, 15, 0, 5);
        // Labels go down column 0 from row 1, one per row, and each lines up with the control
        // added at the same row in column 1, so both sequences must keep the same order.
        c.gridy++;
        options.add(label1, c);
        c.gridy++;
        options.add(label4, c);
        c.gridy++;
        options.add(label2, c);
        c.gridy++;
        options.add(label8, c);
        c.gridy++;
        options.add(label9, c);
        c.gridy++;
        options.add(label10, c);

        // Column 1 restarts at row 0 and is incremented before each add, so the first control
        // lands in row 1 beside the first label.
        c.gridx++;
        c.gridy = 0;
        c.insets = new Insets(5, 5, 0, 15);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.gridy++;
        options.add(usePattern, c);
        c.insets = new Insets(5, 5, 0, 15);
        c.gridy++;
        options.add(literalValue, c);
        c.gridy++;
        options.add(allChoices, c);
        c.gridy++;
        options.add(maxElements, c);
        c.gridy++;
        options.add(maxTypes, c);
        c.gridy++;
        options.add(comments, c);

        useTodaysDate.setEnabled(false);

        // An empty panel in the row below the last control takes all the spare height and width,
        // which keeps the rows packed at the top when the dialog is enlarged.
        JPanel strut = new JPanel();
        c.gridy++;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(0, 0, 0, 0);
        options.add(strut, c);

        // button panel
        JPanel jpnl_buttons = new JPanel(new GridBagLayout());

        c = new GridBagConstraints();
        c.gridy = 0;

        //create an empty panel to push the buttons to the right
        JPanel pnl_button_strut = new JPanel();

        // The stretching strut in the first cell takes the spare width and pushes OK and Cancel to
        // the right edge.
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 0);
        jpnl_buttons.add(pnl_button_strut,c);

        //create side by side buttons on the bottom
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(5, 5, 5, 0);
        JButton okButton = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.PartsDialog.str.8"));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Null when OK is pressed on a dialog shown without getResult, e.g. through open;
                // nothing is written then.
                if (buildSampleOptionsResults != null) {
                    buildSampleOptionsResults.setBuildAllChoices(allChoices.isSelected());
                    buildSampleOptionsResults.setMaxElements(((Number)maxElements.getValue()).longValue());
                    buildSampleOptionsResults.setMaxTypes(((Number)maxTypes.getValue()).longValue());
                    buildSampleOptionsResults.setUsePattern(usePattern.isSelected());
                    buildSampleOptionsResults.setUseTodaysDate(useTodaysDate.isSelected());
                    buildSampleOptionsResults.setLiteralString(literalValue.getText());
                    buildSampleOptionsResults.setShowComments(comments.isSelected());
                }
                // Hiding ends the blocking show call in getResult when the dialog is modal.
                SoapMessageBuildOptionsDialog.this.hide();
            }
        });
        jpnl_buttons.add(okButton,c);

        Action cancel = new AbstractAction(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.PartsDialog.str.9")) {
            public void actionPerformed(ActionEvent e) {
                SoapMessageBuildOptionsDialog.this.hide();
            }
        };

        JButton cancelButton = new JButton(cancel);
        // The same cancel action is registered with the escape-key helper, so both paths only hide
        // the dialog and leave the copy as it was loaded.
        Utils.registerEscapeKeyAction(this, "CloseSampleSoapMessageBuildOptionsDialog", cancel);

        c.insets = new Insets(5, 5, 5, 5);
        jpnl_buttons.add(cancelButton,c);

        container.add(options, "Center");
        container.add(jpnl_buttons, "South");
    }

    public WSDLSchemaUtils.BuildSampleOptions getResult(WSDLSchemaUtils.BuildSampleOptions buildSampleOptions) {

        // Works on a clone so edits never reach the caller's object; the clone is returned whether
        // the user pressed OK or Cancel.
        buildSampleOptionsResults = (WSDLSchemaUtils.BuildSampleOptions) buildSampleOptions.clone();

        allChoices.setSelected(buildSampleOptionsResults.isBuildAllChoices());
        maxElements.getModel().setValue(buildSampleOptionsResults.getMaxElements());
        maxTypes.getModel().setValue(buildSampleOptionsResults.getMaxTypes());
        usePattern.setSelected(buildSampleOptionsResults.isUsePattern());
        literalValue.setText(buildSampleOptionsResults.getLiteralString());
        useTodaysDate.setSelected(buildSampleOptionsResults.isUseTodaysDate());
        comments.setSelected(buildSampleOptionsResults.isShowComments());

        // pack sizes the dialog to its preferred layout first, and each dimension is then raised
        // to at least 350 by 200; e.g. a packed 300x250 becomes 350x250, while 400x260 is left
        // alone.
        pack();
        Dimension d = getSize();
        Dimension preferred = new Dimension(350, 200);

        // Enforce a minimum width and height
        if (preferred.width > d.width || preferred.height > d.height) {
            setSize(Math.max(preferred.width, d.width), Math.max(preferred.height, d.height));
        }
        setLocationRelativeTo(getOwner());
        // For a modal dialog this blocks until OK or Cancel hides it, and dispose then releases
        // the window before the copy is returned.
        show();
        dispose();

        return buildSampleOptionsResults;
    }


    /**
     * Shows the dialog with the same 350 by 200 minimum, but it does not load options, pack or
     * dispose; OK writes only into a copy that an earlier getResult set.
     */
    public void open() {
        Dimension d = getSize();
        Dimension preferred = new Dimension(350, 200);

        // Enforce a minimum width and height
        if (preferred.width > d.width || preferred.height > d.height) {
            setSize(Math.max(preferred.width, d.width), Math.max(preferred.height, d.height));
        }
        setLocationRelativeTo(getOwner());
        show();
    }
}
