/*
 * A Swing panel that edits the shared settings of a web service call held in a WSGlobalInfo: SOAP
 * and HTTP versions, web method, call timeout, send and deserialize flags, WS-I checks, the node
 * to go to on failure, the SSL keystore, and UDDI access point lookup. The constructor builds
 * every widget once through setup, wiring listeners that keep related controls consistent. display
 * copies a WSGlobalInfo into the widgets and also keeps the caller's access point field and node
 * info. save writes the widgets back and stores UDDI state as node info attributes, so display
 * must run before save or the UDDI button.
 */
package com.obvelor.lisa.dynexec.axis;

import com.ca.lisa.core.config.util.ConfigUtils;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.http.SSLInfo;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.uddi.ui.UDDIBrowser;
import com.obvelor.lisa.uddi.ui.UDDIBrowserDialog;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.panels.BaselinePanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

import org.apache.axis.transport.http.HTTPConstants;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Generic Global Web Service editor panel.
 */
@SuppressWarnings("serial")
public class WSGlobalInfoEditor extends JPanel 
{
	/**
	 * Used only to warn when a UDDI access point cannot be turned into a parameterized URL.
	 */
	private static final Log log = LogFactory.getLog(WSGlobalInfoEditor.class);
	
	/**
	 * soap11, soap12 and soapProperty share one button group; soapProperty means the version is
	 * taken from the text of soapFromProp.
	 */
	private JRadioButton soap11;
	private JRadioButton soap12;
	private JRadioButton soapProperty;
	private PrefillCombo soapFromProp;
	private JRadioButton http11;
	private JRadioButton http10;
	private JRadioButton webMethodPost;
	private JRadioButton webMethodGet;
	private JCheckBox enableMTOM;
	private JSpinner callTimeout;
	private JCheckBox dontSend;
	private JCheckBox dontDeserialize;
	private JCheckBox allowNonNillable;
	private JCheckBox wsiWSDL;
	private JCheckBox wsiMessage;
	private JComboBox wsiResultType;
	private NodeListDropdown onError;
	private TestCaseInfo testCaseInfo;

	//ssl fields
	private PrefillCombo  sslKeystoreFile;
	private JButton	  sslKeystoreFileBrowse;
	private JPasswordField sslKeystorePassword;
	private JPasswordField sslKeyPassword;
    private PrefillCombo  sslAlias;
    private String lastPath;


	//UDDI fields
	private JTextField accessPointField;
	private WebServiceNode wsNode;
    private JCheckBox uddiAccessPtLookup = new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.0", new String[0]));;
    private JLabel uddiInquiryURL = new JLabel();
    private JLabel uddiBindTempKey = new JLabel();
    private UDDIBrowserDialog uddiBrowser;
    /**
     * Node info passed to display; the UDDI button reads its test case info, and display and save
     * read and write the UDDI attributes on it.
     */
    private TestNodeInfo ni;
    
    /**
     * Last UDDI selection, loaded from the node attribute in display or set by the browse button;
     * save stores it only when it is non-null.
     */
    private UDDIBrowser.UDDIResult uddiResults;

	private JButton uddiDialogButton;
	private WSS4JInfoEditor.KeystoreLog ksLog = new WSS4JInfoEditor.KeystoreLog();
    private JButton sslVerify;

	/**
	 * Create new instance.
	 * 
	 * @param testCaseInfo tci
	 */
	public WSGlobalInfoEditor(TestCaseInfo testCaseInfo)
	{
		// Must be assigned before setup, which reads the test exec from it for the property combo
		// and the keystore verify listener.
		this.testCaseInfo = testCaseInfo;
		setup();
	}

	/**
	 * Set new test case info.
	 * 
	 * @param tci tci
	 */
	public void setTestCaseInfo(TestCaseInfo tci)
	{
		// Only later display calls see the new value (through getNodes); the property combo and
		// verify listener keep the test exec taken at construction.
		testCaseInfo = tci;
	}

	private void setup()
	{
		// Default 30000, minimum 10, maximum 3600000, step 10.
		callTimeout = new JSpinner(new SpinnerNumberModel(30000, 10, 3600000, 10));
		
		enableMTOM = new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.1", new String[0])); // --> NLS 
		enableMTOM.setEnabled(false);	// MTOM option stays disabled in the UI.
		
		dontSend = new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.2", new String[0])); // --> NLS
		dontSend.setToolTipText(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.3", new String[0])); // --> NLS		
		dontDeserialize = new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.4", new String[0])); // --> NLS
		dontDeserialize.setToolTipText(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.5", new String[0])); // --> NLS
		allowNonNillable = new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.6", new String[0])); // --> NLS
		allowNonNillable.setToolTipText(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.7", new String[0])); // --> NLS
		
		// SOAP group
		soap11 = new JRadioButton("1.1");
		soap12 = new JRadioButton("1.2");
		soapProperty = new JRadioButton(""); // --> NLS
		ButtonGroup soapGroup = new ButtonGroup();
		soapGroup.add(soap11);
		soapGroup.add(soap12);
		soapGroup.add(soapProperty);
		// Prefilled from the test exec's state properties, so the SOAP version can be given as a
		// property instead of a literal.
		soapFromProp = new PrefillCombo("xml2obj.loadProp", null, testCaseInfo.getTestExec().getStateProps(), LisaPrefs.getLisaPrefsObj(), true, null); // --> NLS
		soapFromProp.setShowPropertyIndicators(true);
		// Focusing the combo selects the property radio, so typing a value there switches the SOAP
		// version to property mode.
		soapFromProp.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) { soapProperty.setSelected(true); }
			@Override
			public void focusLost(FocusEvent e)   { }
		});
		
		// HTTP group
		http11 = new JRadioButton("1.1");
		http10 = new JRadioButton("1.0");
		ButtonGroup httpGroup = new ButtonGroup();
		httpGroup.add(http11);
		httpGroup.add(http10);
		
		// Method
		webMethodPost = new JRadioButton("POST"); // --> NLS
		webMethodGet = new JRadioButton("GET"); // --> NLS
		ButtonGroup methodGroup = new ButtonGroup();
		methodGroup.add(webMethodPost);
		methodGroup.add(webMethodGet);		
		
		wsiWSDL = new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.11", new String[0])); // --> NLS
		wsiMessage = new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.12", new String[0])); // --> NLS
        wsiResultType = new JComboBox(WSGlobalInfo.WSI_ASSERTION_RESULT_TYPES);

		onError = new NodeListDropdown(false, true);
		
		// These defaults only decide which radio button is placed first in each row.
		boolean defaultSoapIs11 = WSGlobalInfo.DEFAULT_SOAP_VERSION.equals("1.1"); // --> NLS
		boolean defaultHttpIs11 = WSGlobalInfo.DEFAULT_HTTP_VERSION.equals(HTTPConstants.HEADER_PROTOCOL_V11);
		
		//SSL fields
        sslKeystoreFile = new PrefillCombo("WSS4JInfoEditor.keystoreFile", null, LisaPrefs.getLisaPrefsObj(), false, this); // --> NLS
        sslKeystoreFileBrowse = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.14", new String[0])); // --> NLS
		sslKeystoreFileBrowse.addActionListener(
			new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					JFileChooser fileChooser = new JFileChooser();
				    fileChooser.setDialogTitle(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.15", new String[0])); // --> NLS
				    fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
				    // The filter accepts every file; it only supplies the description shown in the
				    // chooser.
				    fileChooser.setFileFilter(new FileFilter() {
				        public boolean accept(File f) {
				            return true;
				        }
	
				        public String getDescription() {
				            return ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.16", new String[0]); // --> NLS
				        }
				    });
				    // lastPath holds the full path of the last chosen file; JFileChooser uses a
				    // non-directory's parent as the current directory.
				    if (lastPath != null) {
					    fileChooser.setCurrentDirectory(new File(lastPath));
				    }
				    fileChooser.setMultiSelectionEnabled(false);
				    int result = fileChooser.showDialog(WSGlobalInfoEditor.this, ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.17", new String[0])); // --> NLS
				    if(result == JFileChooser.APPROVE_OPTION) {
				        File fileRef = fileChooser.getSelectedFile();
				        if(fileRef != null) {
				            // Only existing regular files are taken; cancelling or picking a
				            // directory leaves the keystore field unchanged.
				            if(fileRef.isFile()){
					            String fn = fileRef.getPath();
					            lastPath = fn;
					            sslKeystoreFile.setText(fn);
				            }
				        }
				    }
				}
			}
		);
		sslKeystorePassword = 	new JPasswordField();
		sslKeyPassword      =	new JPasswordField();
        sslAlias = new PrefillCombo("WSS4JInfoEditor.sslAlias", null, LisaPrefs.getLisaPrefsObj(), false, this); // --> NLS
        sslVerify = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.18", new String[0])); // --> NLS
		// The verify listener is handed the keystore log, the test exec and all four SSL fields.
		sslVerify.addActionListener(
			new WSS4JInfoEditor.KeystoreVerifyActionListener(
				ksLog, testCaseInfo.getTestExec(),
				sslKeystoreFile, sslKeystorePassword, sslKeyPassword, sslAlias
			)
		);

		GridPanel gp = new GridPanel();
		
		// ---------------- UDDI ------------------------
		
		// checkbox for UDDI access point lookup for this Web Service 
		gp.add(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.19", new String[0]), uddiAccessPtLookup); // --> NLS
		
		//pop up button for UDDI browse. 	
		uddiDialogButton = ButtonManager.makeIconButton(ModuleWS.resources.get("autogen.dynexec.axis.TwoStepWebService1.str.22", new String[0]), ModuleLegacy.resources.getIcon("icon.magnifier", new Object[0]), "uddilookup");		 //$NON-NLS-2$
		// Lets the user browse UDDI for an access point and copies the selection into the node's
		// access point field and the two UDDI labels.
		uddiDialogButton.addActionListener(new ActionListener()
		{
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog is created on the first click and reused afterwards.
				if(uddiBrowser == null){
	        		uddiBrowser = UDDIBrowserDialog.createDialog(uddiDialogButton, UDDIBrowser.Type.ACCESS_POINT);
	        	}
				// This local shadows the field; the field is updated only when a selection comes
				// back.
				UDDIBrowser.UDDIResult uddiResults = uddiBrowser.getResult();
				if (uddiResults != null) {
					String accessPointVal = uddiResults.getUddiSelection().getAccessPoint();
					try {
						// If parameterizing fails, the warning is logged and the raw access point
						// from UDDI is still used.
						accessPointVal = ConfigUtils.autoPropURL(accessPointVal, ni.getTestCaseInfo());
					} catch (TestDefException tde) {
						log.warn("Unable to parameterize access point " + accessPointVal, tde);
					}
	        		accessPointField.setText(accessPointVal);
            		uddiInquiryURL.setText(uddiResults.getUddiSelection().getInquiryURL());
            		uddiBindTempKey.setText(uddiResults.getUddiSelection().getBindingTemplateKey());
					WSGlobalInfoEditor.this.uddiResults = uddiResults;
				} else {
            		// With no selection only the labels fall back to placeholder texts; the access
            		// point field and the stored result stay as they were.
            		uddiBindTempKey.setText(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.21", new String[0])); // --> NLS
            		uddiInquiryURL.setText(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.22", new String[0])); // --> NLS
				}
			}
		});
		uddiAccessPtLookup.addChangeListener(
				new ChangeListener() 
				{
					@Override
					public void stateChanged(ChangeEvent e) 
					{
						setUddiEnabledState();
					}					
				});
		
		// While "don't send" is checked the deserialize box is disabled, but its selected state is
		// kept and is still saved.
		dontSend.addChangeListener(
			new ChangeListener()
			{
				@Override
				public void stateChanged(ChangeEvent e)
				{
					dontDeserialize.setEnabled(!dontSend.isSelected());
				}
			}
		);
		
		// SOAP Panel
		JPanel soapPropPanel = new BaselinePanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridy = 0;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.VERTICAL;
		// The default SOAP version comes first; each later button gets a 20-pixel left inset.
		soapPropPanel.add((defaultSoapIs11 ? soap11 : soap12), gbc);
		gbc.insets = new Insets(0, 20, 0, 0);
		soapPropPanel.add((defaultSoapIs11 ? soap12 : soap11), gbc);
		gbc.insets = new Insets(0, 20, 0, 0);
		soapPropPanel.add(soapProperty, gbc);
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(0, 0, 0, 0);
		// The property combo gets all extra width (weightx 1.0) and fills horizontally.
		soapPropPanel.add(soapFromProp.getComponent(), gbc);
		
		// HTTP panel
		JPanel httpPropPanel = new BaselinePanel(new GridBagLayout());
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridy = 0;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.VERTICAL;
		httpPropPanel.add((defaultHttpIs11 ? http11 : http10), gbc);
		gbc.insets = new Insets(0, 20, 0, 0);
		httpPropPanel.add((defaultSoapIs11 ? http10 : http11), gbc);
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(0, 0, 0, 0);
		// An empty transparent panel takes the spare width so the HTTP radios stay packed to the
		// left.
		JPanel strut = new JPanel(null);
		strut.setOpaque(false);
		httpPropPanel.add(strut, gbc);
		
		// A null label leaves the label column empty, placing the inquiry URL under the lookup
		// checkbox with the browse button beside it.
		gp.add((Component) null, uddiInquiryURL, uddiDialogButton);
		gp.add(uddiBindTempKey);
		gp.add(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.23", new String[0]), httpPropPanel); // --> NLS
		gp.add(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.24", new String[0]), sslKeystoreFile.getComponent(), sslKeystoreFileBrowse); // --> NLS
		gp.add(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.25", new String[0]), sslKeystorePassword, sslVerify); // --> NLS
		gp.add(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.33", new String[0]), sslKeyPassword, null); // --> NLS
		gp.add(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.34", new String[0]), sslAlias.getComponent(), null); // --> NLS
		gp.add(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.26", new String[0]), soapPropPanel); // --> NLS
		gp.add(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.27", new String[0]), callTimeout); // --> NLS
		gp.add(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.28", new String[0]), wsiResultType); // --> NLS
		gp.add(wsiWSDL);
		gp.add(wsiMessage);
		
		JPanel onErrorPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
		onErrorPanel.add(new LisaLabel(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.29", new String[0]))); // --> NLS
		onErrorPanel.add(onError);
		gp.add(onErrorPanel);

		gp.add(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.30", new String[0]), allowNonNillable); // --> NLS
		gp.add(dontSend);
		gp.add(dontDeserialize);
		
		JPanel editor = gp.getPanel();

		setLayout(new BorderLayout());
		add(editor, BorderLayout.CENTER);

		// The method buttons start disabled; the listener below enables them only while SOAP 1.2
		// is selected.
		webMethodPost.setEnabled(false);
		webMethodGet.setEnabled(false);
		
		soap12.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Leaving SOAP 1.2 forces POST. Because display sets the method before the SOAP
				// version, a change away from 1.2 there replaces a loaded GET with POST.
				if (!soap12.isSelected()) {
					webMethodPost.setSelected(true);
				}
				webMethodPost.setEnabled(soap12.isSelected());
				webMethodGet.setEnabled(soap12.isSelected());
			}			
		});
	}    
	/**
	 * Enables the UDDI labels and browse button only while access point lookup is checked. Called
	 * from the checkbox listener and at the end of display.
	 */
	private void setUddiEnabledState(){
		uddiBindTempKey.setEnabled(uddiAccessPtLookup.isSelected());
    	uddiDialogButton.setEnabled(uddiAccessPtLookup.isSelected());
    	uddiInquiryURL.setEnabled(uddiAccessPtLookup.isSelected());
	}
	
	/**
	 * Display given values.
	 * 
	 * @param info info
	 * @param accessPointField field that contains access point string
	 */
	public void display(WSGlobalInfo info, JTextField accessPointField, WebServiceNode wsNode, TestNodeInfo ni) {
		// Case-sensitive prefix test; it only decides whether the SSL tooltips are shown.
		String webServiceURL=accessPointField.getText();
		boolean isHttps = webServiceURL.startsWith("https:"); //$NON-NLS-1$

		this.wsNode = wsNode;
		this.accessPointField = accessPointField;
		this.ni = ni;
		webMethodPost.setSelected("POST".equals(info.getWebMethod())); // --> NLS
		webMethodGet .setSelected("GET" .equals(info.getWebMethod())); // --> NLS
		soap12.setSelected("1.2".equals(info.getSoapVersion())); // --> NLS
		soap11.setSelected("1.1".equals(info.getSoapVersion())); // --> NLS
		// Any value other than exactly "1.1" or "1.2" selects property mode; for example "2.0"
		// selects soapProperty and is copied into the combo.
		soapProperty.setSelected(!"1.1".equals(info.getSoapVersion()) && !"1.2".equals(info.getSoapVersion())); // --> NLS
		if (soapProperty.isSelected()) {
			soapFromProp.setText(info.getSoapVersion());
		}
		// If the stored HTTP version matches neither constant, neither radio is selected, and save
		// will then write version 1.0.
		http10.setSelected(HTTPConstants.HEADER_PROTOCOL_V10.equals(info.getHttpVersion()));
		http11.setSelected(HTTPConstants.HEADER_PROTOCOL_V11.equals(info.getHttpVersion()));
		enableMTOM.setSelected(info.isEnableMtom());
		dontSend.setSelected(info.isDontSend());
		dontDeserialize.setSelected(info.isDontDeseralize());
		allowNonNillable.setSelected(info.isAllowNonNillable());
		callTimeout.setValue(new Integer(info.getCallTimeout()));
		wsiWSDL.setSelected(info.isCheckWSDL());
		wsiMessage.setSelected(info.isCheckMesage());
		wsiResultType.setSelectedItem(info.getWsiType());
        // The node list is refreshed from the current test case on every display, before the
        // stored failure node is selected in it.
        onError.setList(testCaseInfo.getNodes());
        onError.setCurrentNodeName(info.getOnWSIFailNode());

        // Only the keystore path and password come from the SSL info; without SSL info both fields
        // are cleared.
        SSLInfo ssl = info.getSSLInfo();
        if (ssl != null) {
            sslKeystoreFile.setText(ssl.getKeystorePath());
            sslKeystorePassword.setText(ssl.getKeystorePassword());
        } else {
            sslKeystoreFile.setText("");
            sslKeystorePassword.setText("");
        }
		// The tooltips are set for non-HTTPS URLs and cleared for HTTPS URLs.
		String sslTip = isHttps ? null : ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.31", new String[0]); // --> NLS
		sslKeystoreFile.setTooltipText(sslTip);
		sslKeystorePassword.setToolTipText(sslTip);
		sslKeystoreFileBrowse.setToolTipText(sslTip);
		sslVerify.setToolTipText(sslTip);
		//UDDI settings
		this.uddiResults = (UDDIBrowser.UDDIResult)ni.getAttribute("WebSerivceNodeEditor.uddiResult");
		// A missing or unparsable flag falls back to the false given here.
		this.uddiAccessPtLookup.setSelected(StrUtil.safeBooleanValue((String)ni.getAttribute("WebSerivceNodeEditor.uddiLookupAccessPoint"), false));
		if (uddiResults != null) {
			String bindingTemplateKey = uddiResults.getUddiSelection().getBindingTemplateKey();
        	// A null or empty binding template key shows the placeholder text instead.
        	uddiBindTempKey.setText(bindingTemplateKey==null||(bindingTemplateKey.length()==0) ? ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.21", new String[0]):bindingTemplateKey); // --> NLS
    		String inquiryURL = uddiResults.getUddiSelection().getInquiryURL();
        	uddiInquiryURL.setText(inquiryURL==null||(inquiryURL.length()==0) ? ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.22", new String[0]):inquiryURL); // --> NLS
		} else {
        	uddiBindTempKey.setText(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.21", new String[0])); // --> NLS
        	uddiInquiryURL.setText(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.22", new String[0])); // --> NLS
		}
		// Runs after the lookup checkbox is set so the UDDI widgets match the loaded state even
		// when the checkbox value did not change.
		setUddiEnabledState();
	}
	
	/**
	 * Check if dialog is ok to save.
	 * 
	 * @return error message or null 
	 */
	public String isEditorValid()
	{
		// The failure node is the only input checked; null means the editor may be saved.
		if (!onError.isNodeValid()) {
			return ModuleLegacy.resources.get("axis.wsnodeed.neednodeMsg", new String[0]); // --> NLS
		}
		
		return null;
	}

	/**
	 * Save to given object.
	 * 
	 * @param info info
	 */
	public void save(WSGlobalInfo info) {
		// 1.1 takes priority, then 1.2; otherwise the combo text is saved even if no SOAP radio is
		// selected.
		info.setSoapVersion(soap11.isSelected() ? "1.1" : soap12.isSelected() ? "1.2" : soapFromProp.getText()); // --> NLS
		// Any state other than HTTP 1.1 selected, including neither, saves 1.0.
		info.setHttpVersion(http11.isSelected() ? HTTPConstants.HEADER_PROTOCOL_V11 : HTTPConstants.HEADER_PROTOCOL_V10);
		// GET is saved only when POST is not selected, so with neither selected GET is written.
		info.setWebMethod(webMethodPost.isSelected() ? "POST" : "GET"); // --> NLS
		info.setEnableMtom(enableMTOM.isSelected());
		info.setDontSend(dontSend.isSelected());
		info.setDontDeseralize(dontDeserialize.isSelected());
		info.setAllowNonNillable(allowNonNillable.isSelected());
		// The spinner value is read as a Number and cut to int.
		info.setCallTimeout(((Number)callTimeout.getValue()).intValue());
		info.setCheckWSDL(wsiWSDL.isSelected());
		info.setCheckMesage(wsiMessage.isSelected());
		info.setWsiType((WSGlobalInfo.WSIAssertionResultType)wsiResultType.getSelectedItem());
		info.setOnWSIFailNode(onError.getCurrentNodeName());
		info.setSSLKeystorePath(sslKeystoreFile.getText());
		// The char array from the password field is turned into a String for storage.
		info.setSSLKeystorePassword(new String(sslKeystorePassword.getPassword()));
        sslKeystoreFile.saveCurrentEntry();

		//UDDI Save providers
		if (uddiResults != null) {
	       	ni.putAttribute("WebSerivceNodeEditor.uddiResult", uddiResults); 
		}
       	ni.putAttribute("WebSerivceNodeEditor.uddiLookupAccessPoint", Boolean.toString(uddiAccessPtLookup.isSelected()));

	}	
}
