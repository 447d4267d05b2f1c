/*
 * Swing editor for a WSDL test step that lets the user enter or find a WSDL URL, pick the node to
 * go to on error, and fetch the WSDL to preview it. The widgets are built on the first display()
 * call and reused after that. display() copies the step's URL, on-error node and stored response
 * into the widgets, and save() writes them back to the step and the test exec. save() reads the
 * widgets directly, so display() must have run at least once before it. The test button loads the
 * WSDL through WSDLNode and both shows and stores the content.
 */
package com.obvelor.lisa.ws;

import com.ca.lisa.core.config.util.ConfigUtils;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ViewXMLResults;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.uddi.ui.UDDIBrowser;
import com.obvelor.lisa.uddi.ui.UDDIBrowserDialog;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.LisaLabel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JButton;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WSDLNodeEditor extends CustomEditor {

    /**
     * Also serves as the logger name below.
     */
    public static final @NonNls String CLASS = "com.obvelor.lisa.ws.WSDLNodeEditor";

    private static final Log log = LogFactory.getLog(CLASS);
    /**
     * Guards protectedInitalize so that repeated display() calls reuse the same widgets and
     * listeners instead of adding a second set to the panel.
     */
    private boolean initialized = false;
    private PrefillCombo wsdl;
    private JButton test;
    private ViewXMLResults results;
    private UDDIBrowserDialog uddiBrowser;
    private NodeListDropdown onError;

    /**
     * Lays out a grid: labels in column 0 (rows 0 and 1), the URL combo on row 0 and the on-error
     * dropdown on row 1 of column 1, the test button in column 2 of row 0, and the results viewer
     * on row 2 across all three columns.
     */
    private void protectedInitalize() {
        if (!initialized) {
            this.setLayout(new GridBagLayout());

            // Entries are kept in the LISA preferences under this key, so earlier URLs are offered
            // again in the combo.
            wsdl = new PrefillCombo("wsdl.url.key", null, LisaPrefs.getLisaPrefsObj(), true, null);
            wsdl.setWidth(20);
            wsdl.addFocusListener(new FocusListener() {

                @Override
                public void focusGained(FocusEvent e) {
                    // Deliberately nothing
                }

                @Override
                public void focusLost(FocusEvent e) {
                    try {
                        // When focus leaves the combo, the typed text is replaced by what
                        // ConfigUtils.autoPropURL returns for this test case; if that throws, the
                        // text stays as typed and only a log entry is written.
                        String newWSDL = ConfigUtils.autoPropURL(wsdl.getText(), getTestCaseInfo());
                        wsdl.setText(newWSDL);
                    } catch (TestDefException exception) {
                        log.error("Unable to mangle url", exception);
                    }
                }
            });
            wsdl.addAction(ModuleWS.resources.get("autogen.dynexec.axis.TwoStepWebService1.str.15"), ModuleLegacy.resources.getIcon("icon.browse"), new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Restricts browsing to xml, wsdl, xsd and zip files; a cancelled or empty
                    // choice leaves the combo text unchanged.
                    String url = LisaBrowseForStreamButton.browseFilesystem(true, ModuleWS.resources.get("autogen.dynexec.axis.TwoStepWebService1.str.16"), null, new SimpleFileFilter(new String[] { "xml", "wsdl", "xsd", "zip" }, ModuleWS.resources.get("autogen.dynexec.axis.TwoStepWebService1.str.21")), WSDLNodeEditor.this, null,
                        true);
                    if (url != null && url.length() > 0) {
                        wsdl.setText(url);
                    }
                }
            });
            wsdl.addAction(ModuleWS.resources.get("autogen.dynexec.axis.TwoStepWebService1.str.22"), ModuleLegacy.resources.getIcon("icon.magnifier"), new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // The UDDI dialog is created on first use and kept, so later lookups reuse the
                    // same dialog instance.
                    if (uddiBrowser == null) {
                        uddiBrowser = UDDIBrowserDialog.createDialog(wsdl.getComponent(), UDDIBrowser.Type.WSDL);
                    }
                    UDDIBrowser.UDDIResult result = uddiBrowser.getResult();
                    // A null result, such as when nothing is chosen, leaves the current URL in
                    // place.
                    if (result != null) {
                        wsdl.setText(result.getWsdlURL());
                    }
                }
            });

            test = new JButton(ModuleWS.resources.get("autogen.ws.nx.ui.NxAttachmentsEditor.URLBinaryAttachmentEditor.str.2"));
            test.setToolTipText(ModuleWS.resources.get("autogen.ws.SAMLNodeEditor.str.14"));
            test.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        // Fetches with the raw combo text and the live test exec, then stores the
                        // content as the node's return value so that it is also kept by a later
                        // save().
                        WSDLNode.Results wsdlResults = WSDLNode.getWSDLResults(getTestCaseInfo().getTestExec(), wsdl.getText());
                        getTestNodeInfo().setRet(wsdlResults.getWsdlContent());
                        results.setResult(wsdlResults.getWsdlContent());
                        results.display();
                    } catch (Exception exception) {
                        results.setResult(null);
                        results.display();
                        LisaGuiPanel.errorMsg(WSDLNodeEditor.this, ModuleWS.resources.get("autogen.ws.wsi.AssertWSDLWSIEditor.str.9"), exception.getMessage(), exception);
                        log.error("Unable to test load of wsdl: " + wsdl.getText(), exception);
                    }
                }
            });

            results = new ViewXMLResults();
            onError = new NodeListDropdown(false, true);

            // wsdl url

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.NONE;
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.insets = new Insets(4, 5, 0, 0);
            this.add(new LisaLabel(ModuleWS.resources.get("autogen.ws.nx.ui.ConnectionInfoEditor.str.17")), gbc);
            gbc.gridy++;
            this.add(new LisaLabel(ModuleWS.resources.get("autogen.ws.WSDLNodeEditor.str.0")), gbc);

            // Column 1 gets all the spare width, so the combo stretches while labels and the
            // button keep their natural size.
            gbc.weightx = 1.0;
            gbc.gridx++;
            gbc.gridy = 0;
            gbc.fill = GridBagConstraints.BOTH;
            this.add(wsdl.getComponent(), gbc);
            gbc.gridy++;
            gbc.weightx = 0.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            this.add(onError, gbc);
            gbc.gridx++;
            gbc.gridy = 0;
            gbc.insets = new Insets(4, 5, 0, 5);
            this.add(test, gbc);

            // test results

            gbc.gridx = 0;
            // Two increments take gridy from 0 to 2, placing the viewer below the on-error row.
            gbc.gridy++;
            gbc.gridy++;
            gbc.weightx = 1.0;
            // The viewer is the only component with weighty, so it takes all the spare height.
            gbc.weighty = 1.0;
            gbc.gridwidth = 3;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.insets = new Insets(0, 0, 0, 0);
            this.add(results, gbc);

            initialized = true;
        }
    }

    @Override
    public String isEditorValid() {
        // Only the on-error choice is checked; returning null means the editor is valid, and any
        // other value is the message to show.
        if (!onError.isNodeValid()) {
            return ModuleLegacy.resources.get("axis.wsnodeed.neednodeMsg");
        }

        return null;
    }

    @Override
    @SuppressWarnings("synthetic-access")
    public void display() {
        protectedInitalize();

        // The URL is loaded before the on-error list because it does not depend on the node list.
        WSDLNode node = getWSDLNode();
        wsdl.setText(node.getWsdlURL());
        results.setResult((Object) getTestNodeInfo().getRet());
        // The list must be set before the current name, so that the step's on-error node can be
        // matched against it.
        onError.setList(getController().getTestNode().getTestCaseInfo().getNodes());
        onError.setCurrentNodeName(node.getOnError());
        // Repaints only a visible panel; a hidden one is painted when it is shown.
        if (isVisible()) {
            SwingMisc.repaintContainer(this);
        }

        results.display();
    }

    @Override
    @SuppressWarnings("synthetic-access")
    public void save() {

        // wsdl url
        WSDLNode node = getWSDLNode();
        node.setWsdlURL(wsdl.getText());
        // The node keeps the URL exactly as typed, while the combo history stores it after
        // parseInState resolves it against the current test exec state.
        wsdl.saveThisEntry(getTestCaseInfo().getTestExec().parseInState(wsdl.getText()));

        node.setOnError(onError.getCurrentNodeName());

        // test results
        String res = results.getCurrentText();
        // When the viewer has no text, the node's stored response is left as it was instead of
        // being cleared.
        if (res != null) {
            TestNodeInfo ni = getTestNodeInfo();
            ni.setRet(res);
            ni.getTestCaseInfo().getTestExec().saveNodeResponse(ni.getName(), ni.getRet());
        }
    }

    /**
     * Assumes the controller's test node is a WSDLNodeController; getWSDLNode and getTestCaseInfo
     * both depend on this cast.
     */
    private TestNodeInfo getTestNodeInfo() {
        return (WSDLNodeController) getController().getTestNode();
    }

    private WSDLNode getWSDLNode() {
        return ((WSDLNodeController) getTestNodeInfo()).getStep();
    }

    private TestCaseInfo getTestCaseInfo() {
        return getTestNodeInfo().getTestCaseInfo();
    }
}
