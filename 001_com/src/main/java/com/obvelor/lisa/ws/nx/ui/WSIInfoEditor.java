/*
 * Builds a Swing form for a web-service step's WS-I checks: a result-type combo box, WSDL and
 * message check boxes, and a dropdown of test-case nodes for failure handling. display copies the
 * step's WSIInfo into these controls, and save writes the same four values back. display fills the
 * node dropdown from the current testCaseInfo, so that value must be set and non-null before
 * display runs.
 */
package com.obvelor.lisa.ws.nx.ui;

import com.obvelor.lisa.dynexec.axis.WSGlobalInfo;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.lisa.ws.nx.NxWSStep;
import com.obvelor.lisa.ws.nx.WSIInfo;
import com.obvelor.util.swing.controls.LisaLabel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** This panel is used to edit WSI Info attributes for the input test step.
  */
public class WSIInfoEditor extends JPanel {
    private static final Log log = LogFactory.getLog("com.obvelor.lisa.ws.nx.ui.WSIInfoEditor");

    private JCheckBox wsiWSDL, wsiMessage;

    private JComboBox wsiResultType;

    private NodeListDropdown onError;
    
    private TestCaseInfo testCaseInfo;

    public WSIInfoEditor(TestCaseInfo testCaseInfo) {
        this(testCaseInfo, false);
    }

    public WSIInfoEditor(TestCaseInfo testCaseInfo, boolean gettingStarted) {
        this.testCaseInfo = testCaseInfo;
        setup();
    }

    public void setTestCaseInfo(TestCaseInfo testCaseInfo) {
        this.testCaseInfo = testCaseInfo;
    }

    private void setup() {
        setLayout(new GridBagLayout());

        wsiWSDL = new JCheckBox("WSDL");
        wsiMessage = new JCheckBox(ModuleWS.resources.get("autogen.ws.nx.ui.WSIInfoEditor.str.0"));
        wsiResultType = new JComboBox(WSGlobalInfo.WSI_ASSERTION_RESULT_TYPES);

        onError = new NodeListDropdown(false, true);
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 0;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(0, 5, 5, 0);
        gbc.fill = GridBagConstraints.HORIZONTAL;

        add(new LisaLabel(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.28")), gbc);
        gbc.gridy++;
        add(new LisaLabel(ModuleWS.resources.get("autogen.ws.nx.ui.WSIInfoEditor.str.1")), gbc);
        gbc.gridy++;
        add(new LisaLabel(ModuleWS.resources.get("autogen.ws.nx.ui.WSIInfoEditor.str.2")), gbc);

        // Controls in column 1 keep their preferred width instead of stretching like the labels in
        // column 0.
        gbc.fill = GridBagConstraints.NONE;
        // right hand fields...
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1;
        // Column 1: the result type spans row 0; row 1 puts WSDL in column 1 and message in column
        // 2; the node dropdown spans row 2.
        gbc.gridx++;
        gbc.gridy = 0;
        add(wsiResultType, gbc);
        gbc.gridwidth = 1;
        gbc.gridy++;
        gbc.weightx = 0;
        add(wsiWSDL, gbc);
        gbc.gridx++;
        gbc.weightx = 1;
        add(wsiMessage, gbc);
        // Going back to column 1 lines the node dropdown up under the WSDL check box rather than
        // the message check box.
        gbc.gridx--;

        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridy++;
        add(onError, gbc);
        gbc.insets = new Insets(0, 0, 0, 0);
        // eat remaining space...
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        gbc.weighty = 1;
        // The empty strut takes weighty 1, so it absorbs all spare height and keeps the three rows
        // packed at the top-left.
        JPanel strut = new JPanel(null);
        strut.setOpaque(false);
        add(strut, gbc);

    }

    /**
      * Display data connected to the node on the GUI.
      */
    public void display(NxWSStep node) {
        WSIInfo info = node.getWSIInfo();
        wsiWSDL.setSelected(info.isCheckWSDL());
        wsiMessage.setSelected(info.isCheckMessage());
        wsiResultType.setSelectedItem(info.getWsiType());
        // The dropdown list is reloaded from the test case on each display before the name is
        // selected, so nodes added since the last display can be matched.
        onError.setList(testCaseInfo.getNodes());
        onError.setCurrentNodeName(info.getOnWSIFailNode());
    }

    /**
      * Does the displayed data represent a valid configuration?
      */
    public String isEditorValid() {
        // nothing to validate...
        return null;
    }

    /**
      * Save the data in this panel to the node.
      */
    public void save(NxWSStep node) {
        // Writes back the same four values display reads, so a display followed by a save with no
        // edits leaves the step unchanged.
        WSIInfo info = node.getWSIInfo();
        info.setCheckWSDL(isCheckWSDL());
        info.setCheckMessage(wsiMessage.isSelected());
        info.setWsiType(getWsiType());
        info.setOnWSIFailNode(getOnWSIFailNode());
    }

    public WSGlobalInfo.WSIAssertionResultType getWsiType() {
        // The cast holds because the combo box is built only from WSI_ASSERTION_RESULT_TYPES; with
        // no selection this returns null.
        return (WSGlobalInfo.WSIAssertionResultType)wsiResultType.getSelectedItem();
    }

    public String getOnWSIFailNode() {
        return onError.getCurrentNodeName();
    }

    public boolean isCheckWSDL() {
        return wsiWSDL.isSelected();
    }


}
