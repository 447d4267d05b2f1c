/*
 * Swing editor for the listen step that copies six configuration fields between the widgets and
 * the step's unparsed settings. display builds the panel lazily on first use, then fills every
 * field from the step; save reads the same six fields back. The configuration editor gets this
 * class's simple name as its layout file name, together with the list of fields to show. A second
 * panel with the XML and on-error controls is placed below it.
 */
package com.ca.sv.protocol.jcoidoc.listen;

import com.ca.sv.protocol.jcoidoc.JcoIdocProtocolConfigurationEditor;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JcoIdocListenStepEditor extends CustomEditor {

    private static final Logger log = LoggerFactory.getLogger(JcoIdocListenStepEditor.class);

    private JcoIdocProtocolConfigurationEditor configEditor;

    private JcoIdocStepEditor stepEditor;

    /**
     * Evaluates to JcoIdocListenStepEditor, which the configuration editor uses as its layout file
     * name.
     */
    private final String layoutFileName = JcoIdocListenStepEditor.class.getSimpleName();

    /**
     * Always returns null; the entered values are not checked.
     */
    @Override
    public String isEditorValid () {
        return null;
    }

    /**
     * Places the configuration editor at the top, stretched to the parent's right edge, and the
     * step panel 4 pixels below its bottom.
     */
    private void setup () {
        setLayout(new ExpressionLayout());
        setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));

        // These six names choose which configuration fields appear; display fills the same six and
        // save reads them back.
        List<String> componentNames = Arrays.asList(new String[] { "clientRFCDestinationPropsFile",
        "clientRFCDestinationName", "clientSystemPropsFile", "clientSystemName", "requestIdentifierXpathExpressions",
        "responseIdentifierXpathExpressions" });
        configEditor = new JcoIdocProtocolConfigurationEditor(layoutFileName, componentNames);
        add(configEditor, "name = 'configEditor';place: rx = parent.rx");

        stepEditor = new JcoIdocStepEditor();
        add(stepEditor, "name = 'stepEditor';y = configEditor.by + 4");
    }

    @Override
    public void display () {
        JcoIdocListenStepController controller = (JcoIdocListenStepController) getController();
        JcoIdocListenStep step = controller.getStep();

        // setup runs only on the first display; later calls reuse the built widgets and just
        // refill them.
        if (configEditor == null || stepEditor == null) {
            setup();
        }

        // The two props files use file selectors set by name, while the names and xpaths go into
        // plain text fields.
        configEditor.getClientRFCDestinationPropsFile().setSelectedFileName(
            step.getClientRFCDestinationPropsFileUnparsed());
        configEditor.getClientRFCDestinationName().setText(step.getClientRFCDestinationNameUnparsed());
        configEditor.getClientSystemPropsFile().setSelectedFileName(step.getClientSystemPropsFileUnparsed());
        configEditor.getClientSystemName().setText(step.getClientSystemNameUnparsed());
        configEditor.getRequestIdentifierXpathExpressions().setText(
            step.getRequestIdentifierXpathExpressionsUnparsed());
        configEditor.getResponseIdentifierXpathExpressions().setText(
            step.getResponseIdentifierXpathExpressionsUnparsed());
    }

    @Override
    public void save () {
        // Relies on display having run first, since only display builds configEditor.
        JcoIdocListenStepController controller = (JcoIdocListenStepController) getController();
        JcoIdocListenStep step = controller.getStep();

        step.setClientRFCDestinationNameUnparsed(configEditor.getClientRFCDestinationName().getText());
        // Props files are read back as the selected asset, not as the file name that display set.
        step.setClientRFCDestinationPropsFileUnparsed(configEditor.getClientRFCDestinationPropsFile()
            .getSelectedAsset());
        step.setClientSystemNameUnparsed(configEditor.getClientSystemName().getText());
        step.setClientSystemPropsFileUnparsed(configEditor.getClientSystemPropsFile().getSelectedAsset());
        step.setRequestIdentifierXpathExpressionsUnparsed(configEditor.getRequestIdentifierXpathExpressions()
            .getText());
        step.setResponseIdentifierXpathExpressionsUnparsed(configEditor.getResponseIdentifierXpathExpressions()
            .getText());
    }

    @NonNls
    public static final String CLASS = "com.ca.sv.protocol.jcoidoc.listen.JcoIdocListenStepEditor";

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

}
