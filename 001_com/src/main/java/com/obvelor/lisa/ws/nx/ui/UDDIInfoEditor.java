/*
 * Provides a Swing panel for a web service step's UDDI settings: a checkbox turns UDDI
 * access-point lookup on or off, and a search button opens a UDDI browser dialog whose chosen
 * result fills the inquiry URL and binding template key labels. display loads a step's saved flag
 * and result into the panel, preformUDDISearch replaces the held result with a new selection, and
 * save writes the flag and held result back to a step. display must run before a search, because
 * it creates the access point field that the search writes to. When a connection editor has been
 * set, a search also pushes the selected endpoint and WSDL URL into it.
 */
package com.obvelor.lisa.ws.nx.ui;

import com.ca.lisa.core.config.util.ConfigUtils;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.uddi.ui.UDDIBrowser;
import com.obvelor.lisa.uddi.ui.UDDIBrowserDialog;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.lisa.ws.nx.NxWSStep;
import com.obvelor.util.swing.GridPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UDDIInfoEditor extends JPanel {
    private static final Log log = LogFactory.getLog("com.obvelor.lisa.ws.nx.ui.UDDIInfoEditor");
    private JTextField accessPointField;
    /**
     * Toggling this checkbox fires the change listener added in setup, which enables or disables
     * the search button and both labels together.
     */
    private JCheckBox uddiAccessPtLookup = new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.0"));
    private JLabel uddiInquiryURL = new JLabel();
    private JLabel uddiBindTempKey = new JLabel();
    private UDDIBrowserDialog uddiBrowser;
    private TestNodeInfo ni;
    /**
     * Last UDDI selection, loaded from the step in display or replaced by a search; save stores it
     * back even when the checkbox is off.
     */
    private UDDIBrowser.UDDIResult uddiResults;
    private JButton uddiDialogButton;
    private NxWSStep node;
    /**
     * Optional; while it is null, a search updates only this panel.
     */
    private ConnectionInfoEditor connectionInfoEditor;

    public UDDIInfoEditor() {
        setup();
    }

    private void setup() {
        GridPanel gp = new GridPanel();
        gp.add(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.19"), uddiAccessPtLookup);
        this.uddiDialogButton = ButtonManager.makeIconButton(ModuleWS.resources.get("autogen.dynexec.axis.TwoStepWebService1.str.22"), ModuleLegacy.resources.getIcon("icon.magnifier"), "uddilookup");
        this.uddiDialogButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                UDDIInfoEditor.this.preformUDDISearch();
            }
        });
        uddiAccessPtLookup.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                UDDIInfoEditor.this.setUddiEnabledState();
            }
        });
        gp.add((Component) null, uddiInquiryURL, this.uddiDialogButton);
        gp.add(uddiBindTempKey);
        JPanel editor = gp.getPanel();
        editor.setOpaque(false);
        setLayout(new BorderLayout());
        add(editor, BorderLayout.CENTER);
    }

    public void preformUDDISearch() {
        // The dialog is built once, anchored to the search button, and reused for later searches.
        if (uddiBrowser == null) {
            uddiBrowser = UDDIBrowserDialog.createDialog(this.uddiDialogButton, UDDIBrowser.Type.ACCESS_POINT);
        }
        UDDIBrowser.UDDIResult result = uddiBrowser.getResult();
        // A null result leaves the held result untouched but resets both labels to their
        // placeholder texts.
        if (result != null) {
            String accessPoint = result.getUddiSelection().getAccessPoint();
            try {
                if (this.ni != null) {
                    // With test node info present, the access point is passed through
                    // ConfigUtils.autoPropURL against the test case; on TestDefException the raw
                    // value is kept and a warning is logged.
                    accessPoint = ConfigUtils.autoPropURL(accessPoint, this.ni.getTestCaseInfo());
                }
            } catch (TestDefException e) {
                log.warn("Unable to parameterize access point " + accessPoint, e);
            }
            accessPointField.setText(accessPoint);
            this.uddiInquiryURL.setText(result.getUddiSelection().getInquiryURL());
            this.uddiBindTempKey.setText(result.getUddiSelection().getBindingTemplateKey());
            this.uddiResults = result;
            if (connectionInfoEditor != null) {
                // The connection editor gets the raw access point from the selection, not the
                // parameterized text put in the field.
                connectionInfoEditor.setEndpoint(result.getUddiSelection().getAccessPoint());
                connectionInfoEditor.setWSDLUrl(result.getWsdlURL());
            }
            return;
        }
        this.uddiBindTempKey.setText(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.21"));
        this.uddiInquiryURL.setText(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.22"));
    }

    public void setConnectionInfoEditor(ConnectionInfoEditor connectionInfoEditor) {
        this.connectionInfoEditor = connectionInfoEditor;
    }

    /**
     * All three controls follow the checkbox, so they can be used only while UDDI lookup is on.
     */
    private void setUddiEnabledState() {
        this.uddiBindTempKey.setEnabled(this.uddiAccessPtLookup.isSelected());
        this.uddiDialogButton.setEnabled(this.uddiAccessPtLookup.isSelected());
        this.uddiInquiryURL.setEnabled(this.uddiAccessPtLookup.isSelected());
    }

    public void display(NxWSStep node, TestNodeInfo ni) {
        // A fresh read-only field is made on each display call, tinted to match the panel
        // background.
        this.accessPointField = new JTextField(20);
        this.accessPointField.setEditable(false);
        this.accessPointField.setBackground(getBackground());
        this.node = node;
        this.ni = ni;
        this.uddiResults = node.getUDDIResults();
        // setSelected fires no change event when the state is unchanged, so the enabled state is
        // set explicitly at the end of display.
        this.uddiAccessPtLookup.setSelected(node.isUDDIActive());
        if (this.uddiResults != null) {
            String key = this.uddiResults.getUddiSelection().getBindingTemplateKey();
            // A null or empty key shows the placeholder text instead; the inquiry URL below is
            // handled the same way.
            this.uddiBindTempKey.setText((key == null || key.length() == 0) ? ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.21") : key);
            String inquiryURL = this.uddiResults.getUddiSelection().getInquiryURL();
            this.uddiInquiryURL.setText((inquiryURL == null || inquiryURL.length() == 0) ? ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.22") : inquiryURL);
        } else {
            this.uddiBindTempKey.setText(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.21"));
            this.uddiInquiryURL.setText(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.22"));
        }
        setUddiEnabledState();
    }

    public String isEditorValid() {
        return null;
    }

    public void save(NxWSStep node) {
        // Only the flag and the held result are written; the access point field text is not saved
        // here.
        node.setUDDIActive(this.uddiAccessPtLookup.isSelected());
        node.setUDDIResults(this.uddiResults);
    }
}
