/*
 * Swing editor for the step. On the first display it builds one shared configuration editor for
 * the five named fields and then copies the step's unparsed values into them. save copies the
 * field contents back through the step's setters. Property-file fields are set by file name and
 * read back as selected assets.
 */
package com.ca.sv.protocol.jcoidoc.liveinvocation;

import com.ca.sv.protocol.jcoidoc.JcoIdocProtocolConfigurationEditor;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JcoIdocLiveInvocationStepEditor  extends CustomEditor {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Vendor Corp.  All rights reserved";
    private static final Logger log = LoggerFactory.getLogger(JcoIdocLiveInvocationStepEditor.class);

    @NonNls
    public static final String CLASS = "com.ca.sv.protocol.jcoidoc.liveinvocation.JcoIdocLiveInvocationStepEditor";

    private JcoIdocProtocolConfigurationEditor configEditor;
    /**
     * The simple class name doubles as the layout name given to the configuration editor together
     * with the component list.
     */
    private final String layoutFileName = JcoIdocLiveInvocationStepEditor.class.getSimpleName();

    private void setup() {
        setLayout(new ExpressionLayout());
        setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        // These names pick which fields the configuration editor shows; the display and save
        // methods read and write exactly these five.
        List<String> componentNames = Arrays.asList(new String[]{"clientRFCDestinationName", "serverRFCDestinationPropsFile", "serverRFCDestinationName", "serverSystemPropsFile", "serverSystemName"});
        configEditor = new JcoIdocProtocolConfigurationEditor(layoutFileName, componentNames);
        // The constraint ties the configuration editor's right edge to its parent's.
        add(configEditor, "name = 'configEditor';place: rx = parent.rx");
    }

    @Override
    public String isEditorValid() {
        return null;
    }

    @Override
    public void display() {
        // setup runs only on the first display; save uses configEditor without a null check, so it
        // relies on display having run first.
        if (configEditor == null) {
            setup();
        }
        JcoIdocLiveInvocationStepController controller = (JcoIdocLiveInvocationStepController)super.getController();
        JcoIdocLiveInvocationStep step = controller.getStep();
        controller.getTestCaseInfo().getTestExec();

        configEditor.getClientRFCDestinationName().setText(step.getClientRFCDestinationNameUnparsed());
        // File fields are filled by name here but read back in save through getSelectedAsset, so
        // the stored value is whatever asset the chooser reports.
        configEditor.getServerRFCDestinationPropsFile().setSelectedFileName(step.getServerRFCDestinationPropsFileUnparsed());
        configEditor.getServerRFCDestinationName().setText(step.getServerRFCDestinationNameUnparsed());
        configEditor.getServerSystemPropsFile().setSelectedFileName(step.getServerSystemPropsFileUnparsed());
        configEditor.getServerSystemName().setText(step.getServerSystemNameUnparsed());
    }

    @Override
    public void save() {
        // Values are written straight to the step; isEditorValid returns null, and this method
        // runs no checks of its own.
        JcoIdocLiveInvocationStepController controller = (JcoIdocLiveInvocationStepController)super.getController();
        JcoIdocLiveInvocationStep step = controller.getStep();

        step.setClientRFCDestinationNameUnparsed(configEditor.getClientRFCDestinationName().getText());
        step.setServerRFCDestinationNameUnparsed(configEditor.getServerRFCDestinationName().getText());
        step.setServerRFCDestinationPropsFileUnparsed(configEditor.getServerRFCDestinationPropsFile().getSelectedAsset());
        step.setServerSystemPropsFileUnparsed(configEditor.getServerSystemPropsFile().getSelectedAsset());
        step.setServerSystemNameUnparsed(configEditor.getServerSystemName().getText());
    }

}
