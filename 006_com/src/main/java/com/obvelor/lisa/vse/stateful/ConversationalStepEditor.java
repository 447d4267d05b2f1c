/*
 * Edits a ConversationalStep's settings in a Swing panel. The first display() builds the controls,
 * and every display() copies the step's values into them. isEditorValid() checks the VSI source,
 * request property name and on-exception step in that order, and save() writes every control back
 * into the step. The Open button loads the selected service image into its own editor through
 * actionPerformed. The old-traffic field is read-only and shown only when the step has an old
 * traffic name.
 */
package com.obvelor.lisa.vse.stateful;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.repo.ProjectAssetComboBox;
import com.obvelor.lisa.utils.ui.UIUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ComboUtils;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class ConversationalStepEditor extends CustomEditor implements ActionListener {
    @NonNls
    public static final String copyrightNotice = "Copyright 2014 Example Vendor Inc.  All rights reserved";
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.vse.stateful.ConversationalStepEditor";

    private static final Log log = LogFactory.getLog(CLASS);

    private ProjectAssetComboBox vsiSource;
    private JButton open;
    private PrefillCombo requestPropertyName;
    private JCheckBox outputAsXML;
    private NodeListDropdown liveInvocationStep;
    private NodeListDropdown onExceptionStep;

    private JLabel otnLabel;
    /**
     * Read-only text field for the step's old traffic name, hidden together with otnLabel when
     * that name is empty.
     */
    private JTextField otn;

    @Override
    public void display() {
        // A null requestPropertyName marks the controls as not yet built, so setup runs once, on
        // the first display, and creates every field before any of them is used below.
        if (requestPropertyName == null) {
            setup();
        }

        ConversationalStepController controller = (ConversationalStepController) getController();
        ConversationalStep step = controller.getStep();
        String oldTrafficName = step.getOldTrafficName();

        vsiSource.setSelectedItem(step.getVSISource());
        requestPropertyName.setText(step.getRequestPropertyName());
        // The checkbox shows the inverse of the stored flag: a step with output-as-object false
        // appears checked, and save() inverts it again.
        outputAsXML.setSelected(!step.isOutputAsObject());

        // Both dropdowns are refilled from the test case's current nodes on every display, so
        // steps added or renamed since the last display can be chosen. The current selection is
        // then set from the step, with a null name passed through StrUtil.safeString.
        liveInvocationStep.setList(controller.getTestCaseInfo().getNodes());
        liveInvocationStep.setCurrElement(StrUtil.safeString(step.getLiveInvocationStep()));

        onExceptionStep.setList(controller.getTestCaseInfo().getNodes());
        onExceptionStep.setCurrElement(StrUtil.safeString(step.getOnError()));

        // The field and its label are shown only for a non-empty old traffic name, and the text is
        // set only while visible.
        otnLabel.setVisible(!StrUtil.isEmpty(oldTrafficName));
        otn.setVisible(otnLabel.isVisible());
        if (otn.isVisible()) {
            otn.setText(oldTrafficName);
        }
    }

    private void setup() {

        LisaLabel lisLabel = new LisaLabel(ModuleLegacy.resources.get("vse.conversational.editor.live.step"));
        lisLabel.setToolTipText(ModuleLegacy.resources.get("vse.conversational.editor.live.step.tip"));

        // ExpressionLayout places each component with the constraint string given to add, and
        // these strings refer to other components by their 'name' values.
        setLayout(new ExpressionLayout());
        setBorder(BorderFactory.createEmptyBorder(4, 4, 0, 4));

        vsiSource = ProjectAssetComboBox.createVSIsCB();
        open = new JButton(ModuleLegacy.resources.get("vse.conversational.editor.open"));

        requestPropertyName = new PrefillCombo(
                "lisa.vse.conversational.request.name",
                System.getProperties(),
                null,
                LisaPrefs.getLisaPrefsObj(),
                true,
                null);
        ComboUtils.setupCombo(requestPropertyName.getCombo());

        outputAsXML = new JCheckBox(ModuleLegacy.resources.get("vse.conversational.editor.asXML"));

        liveInvocationStep = new NodeListDropdown(true, true);

        onExceptionStep = new NodeListDropdown(false, true);

        otnLabel = new LisaLabel(ModuleLegacy.resources.get("vse.conversational.editor.old.traffic"));
        otn = new JTextField(10);

        // The combo box gets the same tooltip as its label, so hovering over either shows the help
        // text.
        liveInvocationStep.getComboBox().setToolTipText(lisLabel.getToolTipText());

        otn.setEditable(false);

        // This label's width is the widest of all five row labels, and the other labels copy it,
        // so every field starts at the same x.
        add(new LisaLabel(ModuleLegacy.resources.get("vse.conversational.editor.vsi.source")), "name = 'tdl'; w = max(w, rnl.w, lisl.w, oel.w, otnl.w); h = max(h, td.h, open.h)");
        // The VSI combo stretches from its label to 4 pixels left of the Open button, which is
        // pinned to the panel's right edge.
        add(vsiSource, "name = 'td'; x = tdl.rx + 4; y = tdl.y; h = tdl.h; place: rx = open.x - 4");
        add(open, "name = 'open'; y = tdl.y; h = tdl.h; size: x = td.rx + 4; place: x = parent.rx - w");
        add(new LisaLabel(ModuleLegacy.resources.get("vse.conversational.editor.request.property")), "name = 'rnl'; y = tdl.by + 4; w = tdl.w; h = max(h, rn.h)");
        add(requestPropertyName.getComponent(), "name = 'rn'; x = rnl.rx + 4; y = rnl.y; place: rx = parent.rx");
        add(outputAsXML, "name = 'asXML'; x = rn.x; y = rnl.by + 4");
        add(lisLabel, "name = 'lisl'; y = asXML.by + 4; w = rnl.w; h = max(h, lis.h)");
        add(liveInvocationStep, "name = 'lis'; x = lisl.rx + 4; y = lisl.y; h = lisl.h; place: rx = parent.rx");
        add(new LisaLabel(ModuleLegacy.resources.get("vse.conversational.editor.on.exception")), "name = 'oel'; y = lisl.by + 4; w = rnl.w; h = max(h, oe.h)");
        add(onExceptionStep, "name = 'oe'; x = oel.rx + 4; y = oel.y; h = oel.h; place: rx = parent.rx");
        add(otnLabel, "name = 'otnl'; y = oel.by + 4; w = rnl.w; h = max(h, otn.h)");
        add(otn, "name = 'otn'; x = otnl.rx + 4; y = otnl.y; h = otnl.h; place: rx = parent.rx");

        // Only the Open button reports actions to this editor.
        open.addActionListener(this);

        SwingMisc.repaintContainer(this);
    }

    @Override
    public String isEditorValid() {
        // Checks run in order, and the first failure's message is returned; null means the editor
        // is valid. The live-invocation choice is not checked here.
        if (vsiSource.getSelectedAsset() == null) {
            return ModuleLegacy.resources.get("vse.conversational.editor.missing.vsi");
        }
        if (StrUtil.isEmpty(requestPropertyName.getText())) {
            return ModuleLegacy.resources.get("vse.conversational.editor.bad.request.property");
        }
        if (!onExceptionStep.isNodeValid()) {
            return ModuleLegacy.resources.get("vse.conversational.editor.bad.on.exception");
        }
        return null;
    }

    @Override
    public void save() {
        ConversationalStepController controller = (ConversationalStepController) getController();
        ConversationalStep step = controller.getStep();

        // Writes each control into the step; the checkbox is inverted to match how display() read
        // it.
        step.setVSISource(vsiSource.getSelectedAsset());
        step.setRequestPropertyName(requestPropertyName.getText());
        step.setOutputAsObject(!outputAsXML.isSelected());
        step.setLiveInvocationStep(liveInvocationStep.getCurrentNodeName());
        step.setOnError(onExceptionStep.getCurrentNodeName());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object srcObj = e.getSource();
        if (srcObj == open) {
            openServiceImage();
        }
    }

    private void openServiceImage() {
        String name = vsiSource.getSelectedFileName();
        // Nothing is opened when no file name is selected.
        if (!StrUtil.isEmpty(name)) {
            UIUtils.loadVSImageIntoEditor(name);
        }
    }
}
