/*
 * Builds a Swing panel that edits a WSAddressing model. The controls are a master checkbox, a
 * group of four version radios, and six PrefillCombo value rows, each with an override checkbox.
 * There are also four send-default checkboxes and a mustUnderstand box. display copies a model
 * into the controls and then recomputes which controls are enabled. save writes the controls back
 * and records each combo's current text in its preference history. Listeners wired in setup keep a
 * value combo editable only while both its override box and the master box are selected, and they
 * keep override and send-default from both being clicked on for the to, from, action and msg rows.
 */
package com.obvelor.lisa.dynexec.axis;

import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.controls.ComboUtils;
import com.obvelor.util.swing.controls.LisaLabel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * editor for WS-A data
 */
public class WSAddressingEditor extends JPanel {
    /**
     * Master switch: setUIEnabledState enables every other control only while this is selected,
     * and this box itself is never disabled.
     */
    private JCheckBox useAddressing;
    private JCheckBox mustUnderstand;
    /**
     * Kept in one ButtonGroup. save turns the selected radio into a namespace string, so the radio
     * chosen here decides the addressing version written to the model.
     */
    private JRadioButton versionFinal;
    private JRadioButton versionSubmission;
    private JRadioButton version200403;
    private JRadioButton version200303;

    private PrefillCombo to;
    /**
     * Each override box controls whether the combo beside it can be edited; the combo is enabled
     * only when its box and useAddressing are both selected.
     */
    private JCheckBox toOverride;
    /**
     * Send-default boxes exist only for to, from, action and msg; replyTo and faultTo have none.
     */
    private JCheckBox toSendDefault;
    private PrefillCombo from;
    private JCheckBox fromOverride;
    private JCheckBox fromSendDefault;
    private PrefillCombo action;
    private JCheckBox actionOverride;
    private JCheckBox actionSendDefault;
    private PrefillCombo msg;
    private JCheckBox msgOverride;
    private JCheckBox msgSendDefault;
    private PrefillCombo replyTo;
    private JCheckBox replyToOverride;
    private PrefillCombo faultTo;
    private JCheckBox faultToOverride;

    /**
     * main constructor
     * 
     */
    public WSAddressingEditor() {
        // setUIEnabledState does not run until display is called or useAddressing is toggled, so a
        // fresh editor keeps Swing's default enabled state on every control.
        setup();
    }

    // prefix for the preference keys of the combo histories
    public static final String KEY_BASE = "wsa";

    /**
     * Lays the controls out in a four-column grid. Column 0 holds labels. Column 1 holds the
     * master box, version panel, send-default boxes and mustUnderstand. Column 2 holds the
     * override boxes, and column 3 holds the combos. Rows 3 to 8 are the six value rows (to, from,
     * action, msg, replyTo, faultTo) in every column.
     */
    private void setup() {
        JPanel p = new JPanel(new GridBagLayout());
        p.setOpaque(false);
        GridBagConstraints gbc = new GridBagConstraints();

        // The four radios share a ButtonGroup, so selecting one clears the others; none is
        // selected until display runs.
        versionSubmission = new JRadioButton(ModuleWS.resources.get("autogen.dynexec.axis.WSAddressingEditor.str.0", new String[0]));
        versionFinal = new JRadioButton(ModuleWS.resources.get("autogen.dynexec.axis.WSAddressingEditor.str.1", new String[0]));
        version200403 = new JRadioButton(ModuleWS.resources.get("autogen.dynexec.axis.WSAddressingEditor.str.2", new String[0]));
        version200303 = new JRadioButton(ModuleWS.resources.get("autogen.dynexec.axis.WSAddressingEditor.str.3", new String[0]));

        ButtonGroup bg = new ButtonGroup();
        bg.add(versionSubmission);
        bg.add(versionFinal);
        bg.add(version200403);
        bg.add(version200303);

        versionFinal.setToolTipText("http://www.w3.org/2005/08/addressing");
        versionSubmission.setToolTipText("http://schemas.xmlsoap.org/ws/2004/08/addressing");
        version200403.setToolTipText("http://schemas.xmlsoap.org/ws/2004/03/addressing");
        version200303.setToolTipText("http://schemas.xmlsoap.org/ws/2003/03/addressing");

        JPanel versionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        versionPanel.setOpaque(false);
        versionPanel.add(versionFinal);
        versionPanel.add(versionSubmission);
        versionPanel.add(version200403);
        versionPanel.add(version200303);

        // Each combo gets a preference key made from KEY_BASE plus a suffix, for example "wsa.to";
        // the replyTo combo uses "wsa.reply", not "wsa.replyTo".
        to = new PrefillCombo(KEY_BASE + ".to", null, null, LisaPrefs.getLisaPrefsObj(), false, this);
        from = new PrefillCombo(KEY_BASE + ".from", null, null, LisaPrefs.getLisaPrefsObj(), false, this);
        action = new PrefillCombo(KEY_BASE + ".action", null, null, LisaPrefs.getLisaPrefsObj(), false, this);
        msg = new PrefillCombo(KEY_BASE + ".msg", null, null, LisaPrefs.getLisaPrefsObj(), false, this);
        replyTo = new PrefillCombo(KEY_BASE + ".reply", null, null, LisaPrefs.getLisaPrefsObj(), false, this);
        faultTo = new PrefillCombo(KEY_BASE + ".faultTo", null, null, LisaPrefs.getLisaPrefsObj(), false, this);

        // One GridBagConstraints object is reused for every add, so each setting carries over to
        // later adds until it is changed, and the order of these statements decides where each
        // control lands.
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 0;
        gbc.insets = new Insets(5, 10, 0, 0);
        gbc.gridwidth = 1;

        // Column 0 places one label at row 1, beside the version panel, and six labels at rows 3
        // to 8, one per value row.
        gbc.gridx = 0;
        gbc.gridy = 0;

        gbc.gridy++;
        p.add(new LisaLabel(ModuleWS.resources.get("autogen.dynexec.axis.WSAddressingEditor.str.10", new String[0])), gbc);
        gbc.gridy++;
        gbc.gridy++;
        p.add(new LisaLabel(ModuleWS.resources.get("autogen.dynexec.axis.WSAddressingEditor.str.11", new String[0])), gbc);
        gbc.gridy++;
        p.add(new LisaLabel(ModuleWS.resources.get("autogen.dynexec.axis.WSAddressingEditor.str.12", new String[0])), gbc);
        gbc.gridy++;
        p.add(new LisaLabel(ModuleWS.resources.get("autogen.dynexec.axis.WSAddressingEditor.str.13", new String[0])), gbc);
        gbc.gridy++;
        p.add(new LisaLabel(ModuleWS.resources.get("autogen.dynexec.axis.WSAddressingEditor.str.14", new String[0])), gbc);
        gbc.gridy++;
        p.add(new LisaLabel(ModuleWS.resources.get("autogen.dynexec.axis.WSAddressingEditor.str.15", new String[0])), gbc);
        gbc.gridy++;
        p.add(new LisaLabel(ModuleWS.resources.get("autogen.dynexec.axis.WSAddressingEditor.str.16", new String[0])), gbc);

        gbc.gridy++;
        // Moving to column 1 resets gridy to 0, which overrides the increment just before it.
        gbc.gridx++;
        gbc.gridy = 0;
        gbc.weightx = 0;

        // add the options
        gbc.gridwidth = 3;
        p.add(useAddressing = new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSAddressingEditor.str.17", new String[0])), gbc);
        
        gbc.gridy++;
        p.add(versionPanel, gbc);

        gbc.gridy++;
        // Row 2 gets a header, then rows 3 to 6 get the send-default boxes, centered and
        // unstretched, level with the to, from, action and msg rows.
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.NONE;
        p.add(new JLabel(ModuleWS.resources.get("autogen.dynexec.axis.WSAddressingEditor.str.18", new String[0])), gbc);
        gbc.gridy++;
        p.add(toSendDefault = new JCheckBox(), gbc);
        gbc.gridy++;
        p.add(fromSendDefault = new JCheckBox(), gbc);
        gbc.gridy++;
        p.add(actionSendDefault = new JCheckBox(), gbc);
        gbc.gridy++;
        p.add(msgSendDefault = new JCheckBox(), gbc);
        // Three increments move from row 6 to row 9, so mustUnderstand sits below the faultTo row
        // at 8 and spans three columns.
        gbc.gridy++;
        
        gbc.gridy++;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridy++;
        gbc.gridwidth = 3;
        p.add(mustUnderstand = new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSAddressingEditor.str.19", new String[0])), gbc);

        gbc.gridx++;
        gbc.gridy = 0;
        gbc.weightx = 0;
        gbc.gridwidth = 1;
        // The increments bring gridy to 3, so the override boxes fill rows 3 to 8 in column 2,
        // level with the combos.
        gbc.gridy++;
        gbc.gridy++;
        gbc.gridwidth = 2;
        gbc.gridy++;

        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        p.add(toOverride = new JCheckBox(), gbc);
        gbc.gridy++;
        p.add(fromOverride = new JCheckBox(), gbc);
        gbc.gridy++;
        p.add(actionOverride = new JCheckBox(), gbc);
        gbc.gridy++;
        p.add(msgOverride = new JCheckBox(), gbc);
        gbc.gridy++;
        p.add(replyToOverride = new JCheckBox(), gbc);
        gbc.gridy++;

        p.add(faultToOverride = new JCheckBox(), gbc);
        gbc.gridy++;

        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(5, 3, 0, 10);
        gbc.gridx++;
        gbc.gridy = 0;
        // Only column 3 has weightx 1, so it takes all extra horizontal width and the combos
        // stretch while the other columns keep their preferred sizes.
        gbc.weightx = 1;
        gbc.gridwidth = 1;
        gbc.gridy++;
        gbc.gridy++;

        gbc.gridwidth = 2;
        p.add(new JLabel(ModuleWS.resources.get("autogen.dynexec.axis.WSAddressingEditor.str.20", new String[0])), gbc);
        gbc.gridy++;

        gbc.gridwidth = 1;

        p.add(to.getComponent(), gbc);
        gbc.gridy++;
        p.add(from.getComponent(), gbc);
        gbc.gridy++;
        p.add(action.getComponent(), gbc);
        gbc.gridy++;
        p.add(msg.getComponent(), gbc);
        gbc.gridy++;
        p.add(replyTo.getComponent(), gbc);
        gbc.gridy++;
        p.add(faultTo.getComponent(), gbc);
        gbc.gridy++;

        gbc.gridy++;
        // An empty filler at row 10 with weighty 1 soaks up extra height, which keeps the rows
        // above packed at the top.
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(5, 0, 0, 0);
        p.add(new JPanel(null), gbc);

        // Each combo gets a listener that reacts when its override box changes. The listener reads
        // useAddressing, so the master box must already exist, which it does by this point.
        setupCombo(toOverride, to);
        setupCombo(fromOverride, from);
        setupCombo(actionOverride, action);
        setupCombo(msgOverride, msg);
        setupCombo(replyToOverride, replyTo);
        setupCombo(faultToOverride, faultTo);

        // Only four pairs are linked, because replyTo and faultTo have no send-default box.
        setupCheckBoxInteraction(toOverride, toSendDefault);
        setupCheckBoxInteraction(fromOverride, fromSendDefault);
        setupCheckBoxInteraction(actionOverride, actionSendDefault);
        setupCheckBoxInteraction(msgOverride, msgSendDefault);

        // Toggling the master box reruns the full enabled-state calculation for all controls.
        useAddressing.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                setUIEnabledState();
            }
        });

        setLayout(new BorderLayout());
        add(p, BorderLayout.CENTER);
    }

    /**
     * when one of the checkboxes is checked - set the other checkbox state to false
     * 
     * @param one
     * @param two
     */
    private void setupCheckBoxInteraction(final JCheckBox one, final JCheckBox two) {
        // An ActionListener fires on user clicks, not on setSelected calls. So when display loads
        // a model with both boxes selected, neither is cleared. Example: the user checks
        // toOverride while toSendDefault is on, and toSendDefault becomes unselected. Unchecking
        // either box changes nothing.
        one.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (one.isSelected()) {
                    two.setSelected(false);
                }
            }
        });

        two.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (two.isSelected()) {
                    one.setSelected(false);
                }
            }
        });
    }

    /**
     * set the state of the UI components'
     */
    private void setUIEnabledState() {
        // Radios, mustUnderstand, override and send-default boxes follow the master box alone, but
        // each combo needs both its override box and the master box. Example: master on and
        // toOverride off leaves toOverride enabled but the to combo disabled.
        mustUnderstand.setEnabled(useAddressing.isSelected());
        versionFinal.setEnabled(useAddressing.isSelected());
        versionSubmission.setEnabled(useAddressing.isSelected());
        version200403.setEnabled(useAddressing.isSelected());
        version200303.setEnabled(useAddressing.isSelected());
        toOverride.setEnabled(useAddressing.isSelected());
        to.setEnabled(toOverride.isSelected() && useAddressing.isSelected());
        fromOverride.setEnabled(useAddressing.isSelected());
        from.setEnabled(fromOverride.isSelected() && useAddressing.isSelected());
        actionOverride.setEnabled(useAddressing.isSelected());
        action.setEnabled(actionOverride.isSelected() && useAddressing.isSelected());
        msgOverride.setEnabled(useAddressing.isSelected());
        msg.setEnabled(msgOverride.isSelected() && useAddressing.isSelected());
        replyToOverride.setEnabled(useAddressing.isSelected());
        replyTo.setEnabled(replyToOverride.isSelected() && useAddressing.isSelected());
        faultToOverride.setEnabled(useAddressing.isSelected());
        faultTo.setEnabled(faultToOverride.isSelected() && useAddressing.isSelected());

        toSendDefault.setEnabled(useAddressing.isSelected());
        fromSendDefault.setEnabled(useAddressing.isSelected());
        actionSendDefault.setEnabled(useAddressing.isSelected());
        msgSendDefault.setEnabled(useAddressing.isSelected());
    }

    // setup and attach necessary dependcies for the combobox
    private void setupCombo(final JCheckBox btn, final PrefillCombo cmbo) {
        // An ItemListener fires on setSelected as well as on clicks, so display's setSelected
        // calls also refresh the combo's enabled state.
        btn.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                cmbo.setEnabled(btn.isSelected() && useAddressing.isSelected());
            }
        });
        ComboUtils.setupCombo(cmbo.getCombo());
        Component comp = cmbo.getComponent();
        // The combo's component is made non-opaque when it is a JComponent, matching the
        // non-opaque panel it sits in.
        if (comp instanceof JComponent) {
            ((JComponent) comp).setOpaque(false);
        }
    }

    /**
     * display the raw model in their underlying components
     * 
     * @param wsa
     */
    public void display(WSAddressing wsa) {
        // wsa and its addressing version must be non-null, since equals is called on the version
        // string.
        useAddressing.setSelected(wsa.isUseAddressing());
        // When the version matches none of the four strings, no radio is turned on here. A
        // ButtonGroup ignores setSelected(false), so any radio selected earlier stays selected.
        versionFinal.setSelected(wsa.getAddressingVersion().equals("http://www.w3.org/2005/08/addressing"));
        versionSubmission.setSelected(wsa.getAddressingVersion().equals("http://schemas.xmlsoap.org/ws/2004/08/addressing"));
        version200403.setSelected(wsa.getAddressingVersion().equals("http://schemas.xmlsoap.org/ws/2004/03/addressing"));
        version200303.setSelected(wsa.getAddressingVersion().equals("http://schemas.xmlsoap.org/ws/2003/03/addressing"));
        to.setText(wsa.getTo());
        toOverride.setSelected(wsa.isToOverride());
        from.setText(wsa.getFrom());
        fromOverride.setSelected(wsa.isFromOverride());
        action.setText(wsa.getAction());
        actionOverride.setSelected(wsa.isActionOverride());
        msg.setText(wsa.getMsgId());
        msgOverride.setSelected(wsa.isMsgOverride());
        replyTo.setText(wsa.getReplyTo());
        replyToOverride.setSelected(wsa.isReplyToOverride());
        faultTo.setText(wsa.getFaultTo());
        faultToOverride.setSelected(wsa.isFaultToOverride());

        toSendDefault.setSelected(wsa.isToSendDefault());
        fromSendDefault.setSelected(wsa.isFromSendDefault());
        msgSendDefault.setSelected(wsa.isMsgSendDefault());
        actionSendDefault.setSelected(wsa.isActionSendDefault());

        mustUnderstand.setSelected(wsa.isMust());
        // This runs last so the enabled states reflect the values just loaded, including override
        // boxes whose ItemListeners already fired with the old master state.
        setUIEnabledState();
    }

    /**
     * returns error message is editor is not valid, null otherwise
     * 
     * @return
     */
    public String isEditorValid() {
        // Returns null in every state, so callers see the editor as valid.
        return null;
    }

    /**
     * write the editor state to the model
     * 
     * @param wsa
     */
    public void save(WSAddressing wsa) {
        wsa.setTo(to.getText());
        wsa.setToOverride(toOverride.isSelected());
        wsa.setToSendDefault(toSendDefault.isSelected());
        wsa.setFrom(from.getText());
        wsa.setFromOverride(fromOverride.isSelected());
        wsa.setFromSendDefault(fromSendDefault.isSelected());
        wsa.setAction(action.getText());
        wsa.setActionOverride(actionOverride.isSelected());
        wsa.setActionSendDefault(actionSendDefault.isSelected());
        wsa.setMsgId(msg.getText());
        wsa.setMsgOverride(msgOverride.isSelected());
        wsa.setMsgSendDefault(msgSendDefault.isSelected());
        wsa.setReplyTo(replyTo.getText());
        wsa.setReplyToOverride(replyToOverride.isSelected());
        wsa.setFaultTo(faultTo.getText());
        wsa.setFaultToOverride(faultToOverride.isSelected());
        // The radios are tested in order: Final, Submission, then 2004/03. When none of those is
        // selected, the 2003/03 string is written. Example: with versionSubmission selected the
        // first test fails, the second passes, and the 2004/08 namespace is stored.
        wsa.setAddressingVersion(versionFinal.isSelected() ? "http://www.w3.org/2005/08/addressing"
                : versionSubmission.isSelected() ? "http://schemas.xmlsoap.org/ws/2004/08/addressing" : version200403.isSelected() ? "http://schemas.xmlsoap.org/ws/2004/03/addressing"
                        : "http://schemas.xmlsoap.org/ws/2003/03/addressing");
        wsa.setUseAddressing(useAddressing.isSelected());
        wsa.setMustUnderstand(mustUnderstand.isSelected());

        // Every combo's current text is recorded in its history, including combos disabled because
        // their override box is off.
        to.saveCurrentEntry();
        from.saveCurrentEntry();
        action.saveCurrentEntry();
        msg.saveCurrentEntry();
        replyTo.saveCurrentEntry();
        faultTo.saveCurrentEntry();
    }
}
