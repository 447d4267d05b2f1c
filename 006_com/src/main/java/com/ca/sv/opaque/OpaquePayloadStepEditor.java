/*
 * Shows and edits the settings of an opaque payload step: the chosen service image, the request
 * property name, an output-format checkbox, and a read-only text summary of the step's ODP
 * configuration. The widgets are built lazily on the first display(). display() copies values from
 * the step into the widgets, and save() copies the editable ones back. The summary text is only
 * ever written by display(), never read back. The open button loads the selected service image
 * into an editor.
 */
package com.ca.sv.opaque;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.CustomEditor;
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
import javax.swing.JTextArea;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Editor for the opaque payload step. Shows the selected service image, the request property name
 * and a read-only summary of the ODP configuration of the step.
 */
public final class OpaquePayloadStepEditor extends CustomEditor implements ActionListener {

    /**
     * Fully qualified class name, also used as the logger name.
     */
    @NonNls
    public static final String CLASS = "com.ca.sv.opaque.OpaquePayloadStepEditor";
    
    private static final Log log = LogFactory.getLog(CLASS);

    /**
     * All widget fields stay null until setup() runs from the first display(), so isEditorValid()
     * and save() depend on display() having been called first.
     */
    private ProjectAssetComboBox vsiSource;
    private JButton open;
    private PrefillCombo requestPropertyName;
    private JCheckBox outputAsXML;
    private JTextArea odpConfigProps;

    @Override
    public void display() {
        // requestPropertyName serves as the "already built" marker, so later calls skip setup()
        // and only refresh the values.
        if (requestPropertyName == null) {
            setup();
        }

        OpaquePayloadStepController controller = (OpaquePayloadStepController) getController();
        OpaquePayloadStep step = controller.getStep();

        // config props
        String odpConfigData = "NUMBER OF CLUSTERS = " + step.getOdpConfig().getNumberOfClusters() + "\n";
        // Each setting adds one "LABEL = value" line ending in a newline, building a display-only
        // summary that save() never writes back to the step.
        odpConfigData = odpConfigData.concat("CLUSTER DISTANCE METHOD = " + step.getOdpConfig().getClusterDistanceMethod() + "\n");
        odpConfigData = odpConfigData.concat("SCALING LEVEL = " + step.getOdpConfig().getScalingLevel() + "\n");
        odpConfigData = odpConfigData.concat("USE FIXED WIDTH = " + step.getOdpConfig().getUseFixedWidth() + "\n");
        odpConfigData = odpConfigData.concat("IS BINARY TRANSACTIONS = " + step.getOdpConfig().getIsBinaryTransactions() + "\n");
        odpConfigData = odpConfigData.concat("USE MAGIC STRINGS = " + step.getOdpConfig().getUseMagicStrings() + "\n");
        odpConfigData = odpConfigData.concat("MAGIC STRING DELIMITER = " + step.getOdpConfig().getMagicStringDelimiter() + "\n");
        odpConfigData = odpConfigData.concat("MAGIC STRING MINIMUM LENGTH = " + step.getOdpConfig().getMagicStringMinLength() + "\n");
        // The padding character is wrapped in double quotes so a space or empty value still shows
        // up visibly in the text area.
        odpConfigData = odpConfigData.concat("MAGIC STRING PADDING CHARACTER = \"" + step.getOdpConfig().getMagicStringPaddingChar() + "\"\n");
        odpConfigData = odpConfigData.concat("IS CLUSTERING = " + step.getOdpConfig().getIsClustering() + "\n");
        // The extra newline leaves a blank line between the ODP settings and the step's own
        // transaction store and cluster file lines.
        odpConfigData = odpConfigData.concat("MATCH ON SPECIFIC TRANSACTIONS = " + step.getOdpConfig().getMatchOnSpecificTransactions() + "\n\n");
        odpConfigData = odpConfigData.concat("TRANSACTION STORE = " + step.getTransactionStore() + "\n");
        odpConfigData = odpConfigData.concat("CLUSTER FILE = " + step.getClustersFile() + "\n");

        vsiSource.setSelectedItem(step.getVSISource());
        requestPropertyName.setText(step.getRequestPropertyName());
        // The checkbox holds the inverse of the step flag: outputAsObject true gives an unchecked
        // box, and outputAsObject false gives a checked "as XML" box.
        outputAsXML.setSelected(!step.isOutputAsObject());
        odpConfigProps.setText(odpConfigData);
    }

    private void setup() {
        // ExpressionLayout places each component through a constraint string that refers to other
        // components by the names those strings assign.
        setLayout(new ExpressionLayout());
        setBorder(BorderFactory.createEmptyBorder(4, 4, 0, 4));

        LisaLabel lbl;

        vsiSource = ProjectAssetComboBox.createVSIsCB();
        open = new JButton(ModuleLegacy.resources.get("vse.conversational.editor.open", new String[0]));
        requestPropertyName = new PrefillCombo("lisa.vse.conversational.request.name", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
        ComboUtils.setupCombo(requestPropertyName.getCombo());
        outputAsXML = new JCheckBox(ModuleLegacy.resources.get("vse.conversational.editor.asXML", new String[0]));

        lbl = new LisaLabel(ModuleLegacy.resources.get("vse.conversational.editor.vsi.source", new String[0]));
        // The label width is the larger of its own width and rnl's, and rnl copies tdl's width, so
        // both labels share one column width.
        add(lbl, "name = 'tdl'; w = max(w, rnl.w); h = max(h, td.h, open.h)");

        // The combo starts 4 pixels right of its label and stretches to end 4 pixels left of the
        // open button, which sits against the parent's right edge.
        add(vsiSource, "name = 'td'; x = tdl.rx + 4; y = tdl.y; h = tdl.h; place: rx = open.x - 4");
        add(open, "name = 'open'; y = tdl.y; h = tdl.h; size: x = td.rx + 4; place: x = parent.rx - w");

        lbl = new LisaLabel(ModuleLegacy.resources.get("vse.conversational.editor.request.property", new String[0]));
        add(lbl, "name = 'rnl'; y = tdl.by + 4; w = tdl.w; h = max(h, rn.h)");
        add(requestPropertyName.getComponent(), "name = 'rn'; x = rnl.rx + 4; y = rnl.y; place: rx = parent.rx");

        add(outputAsXML, "name = 'asXML'; x = rn.x; y = rnl.by + 4");

        // add odp configurations text area
        odpConfigProps = new JTextArea();
        // The text area spans the width of the label column plus the request combo, has a fixed
        // height of 350, and is made read-only right after it is added.
        add(odpConfigProps, "name = 'oel'; y = asXML.by + 4; w = rnl.w + rn.w; h = (350)");
        odpConfigProps.setEditable(false);

        // The open button is the only component that gets this editor as its listener, so
        // actionPerformed only has to check for that one source.
        open.addActionListener(this);

        SwingMisc.repaintContainer(this);
    }

    @Override
    public String isEditorValid() {
        // Returns null when the input is valid and otherwise a localized message; a missing
        // service image is reported before an empty request property name.
        if (vsiSource.getSelectedAsset() == null)
            return ModuleLegacy.resources.get("vse.conversational.editor.missing.vsi", new String[0]);
        if (StrUtil.isEmpty(requestPropertyName.getText()))
            return ModuleLegacy.resources.get("vse.conversational.editor.bad.request.property", new String[0]);
        return null;
    }

    @Override
    public void save() {
        // Writes back only the three editable values, using the same step that display() read
        // from.
        OpaquePayloadStepController controller = (OpaquePayloadStepController) getController();
        OpaquePayloadStep step = controller.getStep();

        step.setVSISource(vsiSource.getSelectedAsset());
        step.setRequestPropertyName(requestPropertyName.getText());
        // Inverts the checkbox again, so checked "as XML" stores outputAsObject as false.
        step.setOutputAsObject(!outputAsXML.isSelected());
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == open)
            openServiceImage();
    }

    private void openServiceImage() {
        String source = vsiSource.getSelectedFileName();
        // A blank or null file name means no image is selected, so clicking the button does
        // nothing.
        if (!StrUtil.isEmpty(source))
            UIUtils.loadVSImageIntoEditor(source);
    }

}
