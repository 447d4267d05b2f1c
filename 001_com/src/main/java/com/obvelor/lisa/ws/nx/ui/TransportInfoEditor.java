/*
 * Panel that edits the transport settings of a web-service step: the SOAP version, the HTTP
 * version, the web method and a call timeout. display copies a step's TransportInfo into the
 * controls and save writes the controls back into the same object, so callers pair the two around
 * user editing; update instead sets the SOAP version from a WSDL binding operation. The SOAP
 * version can be 1.1, 1.2 or free text from a property combo. In getting-started mode the SOAP row
 * is not shown and save leaves the stored SOAP version untouched. The POST/GET choice is enabled
 * only while SOAP 1.2 is selected.
 */
package com.obvelor.lisa.ws.nx.ui;

import com.obvelor.lisa.dynexec.axis.WSGlobalInfo;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.lisa.ws.nx.NxWSStep;
import com.obvelor.lisa.ws.nx.TransportInfo;
import com.obvelor.lisa.ws.nx.WSDLSchemaUtils;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.panels.BaselinePanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.wsdl.BindingOperation;

import org.apache.axis.transport.http.HTTPConstants;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TransportInfoEditor extends JPanel {
    private static final Log log = LogFactory.getLog("com.obvelor.lisa.dynexec.axis.WSGlobalInfoEditor");
    //@formatter:off
    private JRadioButton soap11, soap12, soapProperty;
    private PrefillCombo soapFromProp;
    private JRadioButton http11, http10;
    private JRadioButton webMethodPost, webMethodGet;
    private JSpinner callTimeout;
    /**
     * Read in setup to supply the state properties for the property combo; setting it later
     * through setTestCaseInfo does not rebuild that combo.
     */
    private TestCaseInfo testCaseInfo;
    //@formatter:on
    private boolean gettingStarted;

    public TransportInfoEditor(TestCaseInfo testCaseInfo) {
        this(testCaseInfo, false);
    }

    public TransportInfoEditor(TestCaseInfo testCaseInfo, boolean gettingStarted) {
        super();
        this.testCaseInfo = testCaseInfo;
        this.gettingStarted = gettingStarted;
        this.setup();
    }

    public void setTestCaseInfo(TestCaseInfo testCaseInfo) {
        this.testCaseInfo = testCaseInfo;
    }

    private void setup() {
        // init controls
        callTimeout = new JSpinner(new SpinnerNumberModel(30000, 10, 3600000, 10));
        // - soap radio buttons
        soap11 = new JRadioButton("1.1");
        soap12 = new JRadioButton("1.2");
        soapProperty = new JRadioButton("");
        // The three SOAP buttons share one group, so choosing the property option clears 1.1 and
        // 1.2, and the reverse.
        ButtonGroup bg = new ButtonGroup();
        bg.add(soap11);
        bg.add(soap12);
        bg.add(soapProperty);
        soapFromProp = new PrefillCombo("xml2obj.loadProp", null, testCaseInfo.getTestExec().getStateProps(), LisaPrefs.getLisaPrefsObj(), true, null);
        soapFromProp.setShowPropertyIndicators(true);
        // Focusing the combo selects the property radio button, so typing a value implies that
        // choice without an extra click.
        soapFromProp.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                soapProperty.setSelected(true);
            }

            public void focusLost(FocusEvent e) {
            } // ignore
        });
        // - http radio buttons
        http11 = new JRadioButton("1.1");
        http10 = new JRadioButton("1.0");

        bg = new ButtonGroup();
        bg.add(http11);
        bg.add(http10);

        webMethodPost = new JRadioButton("POST");
        webMethodGet = new JRadioButton("GET");

        bg = new ButtonGroup();
        bg.add(webMethodPost);
        bg.add(webMethodGet);

        // form the properties UI
        boolean defaultSoapIs11 = WSGlobalInfo.DEFAULT_SOAP_VERSION.equals("1.1");
        boolean defaultHttpIs11 = WSGlobalInfo.DEFAULT_HTTP_VERSION.equals(HTTPConstants.HEADER_PROTOCOL_V11);

        GridPanel gp = new GridPanel();

        // soap version property panel
        // - properties
        JPanel soapPropPanel = new BaselinePanel(new GridBagLayout());
        soapPropPanel.setOpaque(false);
        GridBagConstraints layoutConstraints = new GridBagConstraints();
        layoutConstraints.anchor = GridBagConstraints.WEST;
        layoutConstraints.gridy = 0;
        layoutConstraints.weightx = 0;
        layoutConstraints.fill = GridBagConstraints.VERTICAL;
        soapPropPanel.add(defaultSoapIs11 ? soap11 : soap12, layoutConstraints);
        layoutConstraints.insets = new Insets(0, 20, 0, 0);
        soapPropPanel.add(defaultSoapIs11 ? soap12 : soap11, layoutConstraints);
        layoutConstraints.insets = new Insets(0, 20, 0, 0);
        soapPropPanel.add(soapProperty, layoutConstraints);
        layoutConstraints.weightx = 1;
        layoutConstraints.fill = GridBagConstraints.HORIZONTAL;
        layoutConstraints.insets = new Insets(0, 0, 0, 0);
        soapPropPanel.add(soapFromProp.getComponent(), layoutConstraints);

        // http version property panel
        JPanel httpPropPanel = new BaselinePanel(new GridBagLayout());
        httpPropPanel.setOpaque(false);
        layoutConstraints = new GridBagConstraints();
        layoutConstraints.anchor = GridBagConstraints.WEST;
        layoutConstraints.gridy = 0;
        layoutConstraints.weightx = 0;
        layoutConstraints.fill = GridBagConstraints.VERTICAL;
        httpPropPanel.add(defaultHttpIs11 ? http11 : http10, layoutConstraints);
        layoutConstraints.insets = new Insets(0, 20, 0, 0);
        httpPropPanel.add(defaultHttpIs11 ? http10 : http11, layoutConstraints);
        layoutConstraints.weightx = 1;
        layoutConstraints.fill = GridBagConstraints.HORIZONTAL;
        layoutConstraints.insets = new Insets(0, 0, 0, 0);
        // A null-layout panel takes the spare width so the HTTP buttons stay at the left.
        JPanel strut = new JPanel(null);
        strut.setOpaque(false);
        httpPropPanel.add(strut, layoutConstraints);

        gp.add(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.23"), httpPropPanel);
        // Omitting the SOAP row here matches save, which skips the SOAP version in the same mode.
        if (!gettingStarted) {
            gp.add(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.26"), soapPropPanel);
        }
        gp.add(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.27"), callTimeout);


        JPanel editor = gp.getPanel();
        editor.setOpaque(false);
        setLayout(new BorderLayout());
        add(editor, BorderLayout.CENTER);

        // enable GET for actual SOAP 1.2 case
        webMethodPost.setEnabled(false);
        webMethodGet.setEnabled(false);
        soap12.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (!soap12.isSelected()) {
                    webMethodPost.setSelected(true); // POST is default
                }
                webMethodPost.setEnabled(soap12.isSelected());
                webMethodGet.setEnabled(soap12.isSelected());
            }
        });

    }

    /**
     * The web method is set before the SOAP version, so the soap12 listener, firing as soap12
     * loses its selection, can then reset it to POST. Any SOAP version other than 1.1 or 1.2,
     * including null, selects the property option and shows the value as combo text.
     */
    public void display(NxWSStep node) {
        TransportInfo info = node.getTransportInfo();
        webMethodPost.setSelected("POST".equals(info.getWebMethod()));
        webMethodGet.setSelected("GET".equals(info.getWebMethod()));
        soap12.setSelected("1.2".equals(info.getSoapVersion()));
        soap11.setSelected("1.1".equals(info.getSoapVersion()));
        soapProperty.setSelected(!"1.1".equals(info.getSoapVersion()) && !"1.2".equals(info.getSoapVersion()));
        if (soapProperty.isSelected()) {
            soapFromProp.setText(info.getSoapVersion());
        }
        http10.setSelected(HTTPConstants.HEADER_PROTOCOL_V10.equals(info.getHttpVersion()));
        http11.setSelected(HTTPConstants.HEADER_PROTOCOL_V11.equals(info.getHttpVersion()));
        callTimeout.setValue(new Integer(info.getCallTimeout()));
    }

    public String isEditorValid() {
        return null;
    }


    public void save(NxWSStep node) {
        TransportInfo info = node.getTransportInfo();
        if (!gettingStarted) {
            // The buttons take priority over the combo; the combo text is saved only when neither
            // 1.1 nor 1.2 is selected.
            info.setSoapVersion(soap11.isSelected() ? "1.1" : soap12.isSelected() ? "1.2" : soapFromProp.getText());
        }
        // Anything other than HTTP 1.1 is saved as 1.0, including the case where neither button is
        // selected.
        info.setHttpVersion(http11.isSelected() ? HTTPConstants.HEADER_PROTOCOL_V11 : HTTPConstants.HEADER_PROTOCOL_V10);
        // GET is saved whenever POST is not selected.
        info.setWebMethod(webMethodPost.isSelected() ? "POST" : "GET");
        // Read through Number so the spinner's value becomes the int timeout.
        info.setCallTimeout(((Number) callTimeout.getValue()).intValue());
    }

    /**
     * Selects 1.1 or 1.2 from the SOAP version derived from the operation; a version that matches
     * neither requests no selection, and the property combo is left as it is.
     */
    public void update(BindingOperation operation) {
        String soapVersion = WSDLSchemaUtils.getSoapVersion(operation);
        log.debug("updating soap version to " + soapVersion);
        soap12.setSelected("1.2".equals(soapVersion));
        soap11.setSelected("1.1".equals(soapVersion));
    }

    /**
     * Reports 1.1 whenever 1.2 is not selected, including when the property option is chosen.
     */
    public String getSoapVersion() {
        return soap12.isSelected() ? "1.2" : "1.1";
    }
}
