/*
 * Provides a Swing form for editing a JcoIdocProtocolConfiguration: client and server
 * properties-file pickers, client and server name combos, and request and response identifier
 * XPath combos. The fields are laid out by name through an ExpressionLayout file. A list of
 * component names fixes which fields are placed on the panel. display copies the stored unparsed
 * values into those fields. save first runs isEditorValid, then copies every field back into the
 * configuration, or shows an error dialog. Field objects are created by the field initializers
 * before either constructor calls initializePanel, so they exist when the panel is assembled.
 */
package com.ca.sv.protocol.jcoidoc;

import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.repo.ProjectAssetComboBox;
import com.obvelor.lisa.utils.XPathValidator;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.recorder.VSERecorderAction;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JcoIdocProtocolConfigurationEditor extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final Logger log = LoggerFactory
			.getLogger(JcoIdocProtocolConfigurationEditor.class);

	/**
	 * Keys handed to each PrefillCombo along with the shared LisaPrefs object. They carry an
	 * "IDocProtocolConfigurationEditor." prefix, which differs from this class's simple name.
	 */
	public static final String CLIENT_RFC_DESTINATION_NAME_KEY = "IDocProtocolConfigurationEditor.clientRFCDestinationNameKey";
	public static final String CLIENT_SYSTEM_NAME_KEY = "IDocProtocolConfigurationEditor.clientSystemNameKey";
	public static final String SERVER_RFC_DESTINATION_NAME_KEY = "IDocProtocolConfigurationEditor.serverRFCDestinationNameKey";
	public static final String SERVER_SYSTEM_NAME_KEY = "IDocProtocolConfigurationEditor.serverSystemNameKey";
	public static final String REQUEST_IDENTIFIER_XPATH_EXPRESSIONS_KEY = "IDocProtocolConfigurationEditor.reqIdentifierXpathExpressionsKey";
	public static final String RESPONSE_IDENTIFIER_XPATH_EXPRESSIONS_KEY = "IDocProtocolConfigurationEditor.rspIdentifierXpathExpressionsKey";
	
	/**
	 * Component names serve three purposes: constraint names for the ExpressionLayout, entries
	 * looked up in uiComponents, and the stem of each label's resource key. Their literal values
	 * equal the configuration's key strings.
	 */
	public static final  String  CLIENT_RFC_DEST_PROPS_FILE   = "clientRFCDestinationPropsFile";
	public static final  String  CLIENT_RFC_DEST_NAME         = "clientRFCDestinationName";
	public static final  String  CLIENT_SYSTEM_PROPS_FILE     = "clientSystemPropsFile";
	public static final  String  CLIENT_SYSTEM_NAME           = "clientSystemName";
	public static final  String  REQUEST_IDENTIFIER_XPATH_EXPRESSIONS 
			                                              = "requestIdentifierXpathExpressions";
	

	/**
	 * Names only the horizontal rule between the client and server fields. It has no label and no
	 * configuration key.
	 */
	public static final  String  SEPARATOR                    = "separator";

	public static final  String  SERVER_RFC_DEST_PROPS_FILE   = "serverRFCDestinationPropsFile";
	public static final  String  SERVER_RFC_DEST_NAME         = "serverRFCDestinationName";
	public static final  String  SERVER_SYSTEM_PROPS_FILE     = "serverSystemPropsFile";
	public static final  String  SERVER_SYSTEM_NAME           = "serverSystemName";
	public static final  String  RESPONSE_IDENTIFIER_XPATH_EXPRESSIONS 
			                                              = "responseIdentifierXpathExpressions";
	
	// client connection parameters
	private ProjectAssetComboBox                 clientRFCDestinationPropsFile 
	                                      = new ProjectAssetComboBox            (".properties");
	
	/**
	 * Each PrefillCombo is built from its own editor key constant, two nulls, the shared LisaPrefs
	 * object, true and null. All six combos share this argument pattern.
	 */
	private PrefillCombo                         clientRFCDestinationName                                                       
	                                      = new PrefillCombo                    (CLIENT_RFC_DESTINATION_NAME_KEY,                   
	                                                                            null,                                 
	                                                                            null,                                         
	                                                                            LisaPrefs.getLisaPrefsObj(),                
	                                                                            true,                                   
	                                                                            null);                                                
	
	/**
	 * Like the other properties-file pickers, it is built with the ".properties" suffix and read
	 * back through getSelectedAsset.
	 */
	private ProjectAssetComboBox                 clientSystemPropsFile              
	                                      = new ProjectAssetComboBox            (".properties");
	
	private PrefillCombo                         clientSystemName                                                       
	                                      = new PrefillCombo                    (CLIENT_SYSTEM_NAME_KEY,    
	                                                                            null,                                                         
	                                                                            null,                                         
	                                                                            LisaPrefs.getLisaPrefsObj(),                
	                                                                            true,                                   
	                                                                            null);                                                

	
	// xpath expressions used for the request identifier
	private PrefillCombo                              requestIdentifierXpathExpressions
	                                      = new PrefillCombo                    (REQUEST_IDENTIFIER_XPATH_EXPRESSIONS_KEY,                   
	                                                                            null,                                 
	                                                                            null,                                         
	                                                                            LisaPrefs.getLisaPrefsObj(),                
	                                                                            true,                                   
	                                                                            null);                                                
	
	/**
	 * Sized and added only when SEPARATOR is in uiComponents.
	 */
	private JSeparator                            connectionSeparator = new JSeparator(SwingConstants.HORIZONTAL);


	// server connection parameters
	private ProjectAssetComboBox                 serverRFCDestinationPropsFile 
	                                      = new ProjectAssetComboBox            (".properties");
	
	/**
	 * The server-side fields mirror the client-side ones one for one. save writes each to the
	 * configuration setter of the matching server key.
	 */
	private PrefillCombo                         serverRFCDestinationName                                                       
	                                      = new PrefillCombo                    (SERVER_RFC_DESTINATION_NAME_KEY,                   
	                                                                            null,                                 
	                                                                            null,                                         
	                                                                            LisaPrefs.getLisaPrefsObj(),                
	                                                                            true,                                   
	                                                                            null);                                                
	
	private ProjectAssetComboBox                 serverSystemPropsFile              
	                                      = new ProjectAssetComboBox            (".properties");
	
	private PrefillCombo                         serverSystemName                                                       
	                                      = new PrefillCombo                    (SERVER_SYSTEM_NAME_KEY,    
	                                                                            null,                                                         
	                                                                            null,                                         
	                                                                            LisaPrefs.getLisaPrefsObj(),                
	                                                                            true,                                   
	                                                                            null);         
	
	
	// xpath expressions used for the response identifier
	private PrefillCombo                              responseIdentifierXpathExpressions
	                                      = new PrefillCombo                    (RESPONSE_IDENTIFIER_XPATH_EXPRESSIONS_KEY,                   
	                                                                            null,                                 
	                                                                            null,                                         
	                                                                            LisaPrefs.getLisaPrefsObj(),                
	                                                                            true,                                   
	                                                                            null);                                                


	
	/**
	 * Decides which fields initializePanel adds and which fields display fills. Only membership
	 * matters, not order.
	 */
	private List<String>                         uiComponents = new ArrayList<String>();


	/**
	 * Name passed to ExpressionLayout. The two-argument constructor overrides it before the layout
	 * is built.
	 */
	private String                               layoutFileName  = "JcoIdocProtocolConfiguration";
	

	/**
	 * Keeps the caller's list by reference, not a copy. Adding or removing names later changes
	 * what display fills, but not what was already placed on the panel.
	 */
	public JcoIdocProtocolConfigurationEditor(String layoutFileName, List<String> componentNames){
		this.uiComponents = componentNames;
		this.layoutFileName = layoutFileName;
		initializePanel();

	}

	/**
	 * Builds the full form: all ten data fields plus the separator, in client, separator, server
	 * order. It uses the default layout name.
	 */
	public JcoIdocProtocolConfigurationEditor(){
		this.uiComponents = Arrays.asList(CLIENT_RFC_DEST_PROPS_FILE,
				                          CLIENT_RFC_DEST_NAME,
				                          CLIENT_SYSTEM_PROPS_FILE,
				                          CLIENT_SYSTEM_NAME,
				                          REQUEST_IDENTIFIER_XPATH_EXPRESSIONS,
				                          SEPARATOR,
				                          SERVER_RFC_DEST_PROPS_FILE,
				                          SERVER_RFC_DEST_NAME,
				                          SERVER_SYSTEM_PROPS_FILE,
				                          SERVER_SYSTEM_NAME,
				                          RESPONSE_IDENTIFIER_XPATH_EXPRESSIONS
		                                  );
		// Runs after uiComponents is set, because initializePanel consults it for every field.
		initializePanel();

	}

	private void initializePanel() {

		// The layout must exist before any add call, since each add below passes a string
		// constraint that the layout resolves by name.
		setLayout(new ExpressionLayout(layoutFileName));

		// Fields are added in this fixed sequence whatever order the list has. Names missing from
		// the list are simply skipped.
		if (uiComponents.contains(CLIENT_RFC_DEST_PROPS_FILE)) {
			addComponentAndLabel(clientRFCDestinationPropsFile, CLIENT_RFC_DEST_PROPS_FILE);
		}
		if (uiComponents.contains(CLIENT_RFC_DEST_NAME)) {
			addComponentAndLabel(clientRFCDestinationName.getComponent(), CLIENT_RFC_DEST_NAME);
		}
		if (uiComponents.contains(CLIENT_SYSTEM_PROPS_FILE)) {
			addComponentAndLabel(clientSystemPropsFile, CLIENT_SYSTEM_PROPS_FILE);
		}
		if (uiComponents.contains(CLIENT_SYSTEM_NAME)) {
			addComponentAndLabel(clientSystemName.getComponent(), CLIENT_SYSTEM_NAME);
		}
		if (uiComponents.contains(REQUEST_IDENTIFIER_XPATH_EXPRESSIONS)) {
			addComponentAndLabel(requestIdentifierXpathExpressions.getComponent(), REQUEST_IDENTIFIER_XPATH_EXPRESSIONS);
		}
        if (uiComponents.contains(SEPARATOR)) {
            // Gives the rule an explicit 50 by 2 size, because a bare JSeparator has no preferred
            // size of its own here.
            connectionSeparator.setSize(50,2);
            add(SEPARATOR, connectionSeparator);
        }

		if (uiComponents.contains(SERVER_RFC_DEST_PROPS_FILE)) {
			addComponentAndLabel(serverRFCDestinationPropsFile, SERVER_RFC_DEST_PROPS_FILE);
		}
		if (uiComponents.contains(SERVER_RFC_DEST_NAME)) {
			addComponentAndLabel(serverRFCDestinationName.getComponent(), SERVER_RFC_DEST_NAME);
		}
		if (uiComponents.contains(SERVER_SYSTEM_PROPS_FILE)) {
			addComponentAndLabel(serverSystemPropsFile, SERVER_SYSTEM_PROPS_FILE);
		}
		if (uiComponents.contains(SERVER_SYSTEM_NAME)) {
			addComponentAndLabel(serverSystemName.getComponent(), SERVER_SYSTEM_NAME);
		}

		if (uiComponents.contains(RESPONSE_IDENTIFIER_XPATH_EXPRESSIONS)) {
			addComponentAndLabel(responseIdentifierXpathExpressions.getComponent(), RESPONSE_IDENTIFIER_XPATH_EXPRESSIONS);
		}

		// Adds four pixels of empty space on the left and right only.
		setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
	}

	/**
	 * Adds two components under two layout names: a right-aligned label named componentName plus
	 * "Label", and the field itself under componentName. For example, clientSystemName yields the
	 * layout name clientSystemNameLabel and the resource key
	 * JcoIdocProtocolConfigurationEditor.clientSystemNameLabel.
	 */
	private void addComponentAndLabel(Component component, String componentName){
		final String componentLabel = componentName + "Label";
		add(componentLabel, new JLabel(ModuleVSE.resources.get(JcoIdocProtocolConfigurationEditor.class.getSimpleName() + "." + componentLabel), JLabel.RIGHT));
		add(componentName, component);
	}

	/**
	 * Returns null when the form passes, otherwise one resource message for the first failed
	 * check. It checks all ten fields whether or not they were placed on the panel.
	 */
	public String isEditorValid() {
		String message = null;

		// Blank means null, empty or only whitespace, per StringUtils.isBlank. Any one blank field
		// produces the single "destination.missing" message. The XPath syntax checks run only once
		// every field is filled.
		if (StringUtils.isBlank(clientRFCDestinationPropsFile.getSelectedAsset()) ||
				StringUtils.isBlank(clientRFCDestinationName.getText()) ||
				StringUtils.isBlank(clientSystemPropsFile.getSelectedAsset()) ||
				StringUtils.isBlank(clientSystemName.getText()) ||
				StringUtils.isBlank(requestIdentifierXpathExpressions.getText()) ||

				StringUtils.isBlank(serverSystemPropsFile.getSelectedAsset()) ||
				StringUtils.isBlank(serverSystemName.getText()) ||
				StringUtils.isBlank(serverRFCDestinationName.getText()) ||

				StringUtils.isBlank(serverRFCDestinationPropsFile.getSelectedAsset()) ||
				StringUtils.isBlank(responseIdentifierXpathExpressions.getText())

				) {
			message = ModuleVSE.resources.get("IDocProtocolConfigurationEditor.destination.missing");
		} 
		else if (!XPathValidator.validate(requestIdentifierXpathExpressions.getText())) {
			message = ModuleVSE.resources.get("IDocProtocolConfigurationEditor.requestIdentifierXpathExpressions.error");
		} 
		else if (!XPathValidator.validate(responseIdentifierXpathExpressions.getText())) {
			message = ModuleVSE.resources.get("IDocProtocolConfigurationEditor.responseIdentifierXpathExpressions.error");
		} 
		return message;
	}

	/**
	 * Fills only the fields named in uiComponents. A null stored value is passed straight to the
	 * field.
	 */
	public void display(JcoIdocProtocolConfiguration config) {

		if (uiComponents.contains(CLIENT_RFC_DEST_PROPS_FILE)) {
			clientRFCDestinationPropsFile.setSelectedItem(config.getClientRFCDestinationPropsFileUnparsed());
		}
		
		if (uiComponents.contains(CLIENT_RFC_DEST_NAME)) {
			// PrefillCombo gets the value twice: once as editor text and once as the selected
			// item. Both setters receive the same string.
			String clientRFCDestinationNameUnparsed = config.getClientRFCDestinationNameUnparsed();
			clientRFCDestinationName.setText(clientRFCDestinationNameUnparsed);
			clientRFCDestinationName.setSelectedItem(clientRFCDestinationNameUnparsed);
		}
		
		if (uiComponents.contains(CLIENT_SYSTEM_PROPS_FILE)) {
			clientSystemPropsFile.setSelectedItem(config.getClientSystemPropsFileUnparsed());
		}
		
		if (uiComponents.contains(CLIENT_SYSTEM_NAME)) {
			String clientSystemNameUnparsed = config.getClientSystemNameUnparsed();
			clientSystemName.setText(clientSystemNameUnparsed);
			clientSystemName.setSelectedItem(clientSystemNameUnparsed);
		}
		
		if (uiComponents.contains(REQUEST_IDENTIFIER_XPATH_EXPRESSIONS)) {
			String reqIdentifierXpathExprUnparsed = config.getRequestIdentifierXpathExpressionsUnparsed();
			requestIdentifierXpathExpressions.setText(reqIdentifierXpathExprUnparsed);
			requestIdentifierXpathExpressions.setSelectedItem(reqIdentifierXpathExprUnparsed);
		}
		
		if (uiComponents.contains(SERVER_RFC_DEST_PROPS_FILE)) {
			serverRFCDestinationPropsFile.setSelectedItem(config.getServerRFCDestinationPropsFileUnparsed());
		}
		
		if (uiComponents.contains(SERVER_RFC_DEST_NAME)) {
			String serverRFCDestinationNameUnparsed = config.getServerRFCDestinationNameUnparsed();
			serverRFCDestinationName.setText(serverRFCDestinationNameUnparsed);
			serverRFCDestinationName.setSelectedItem(serverRFCDestinationNameUnparsed);
		}
		
		if (uiComponents.contains(SERVER_SYSTEM_PROPS_FILE)) {
			serverSystemPropsFile.setSelectedItem(config.getServerSystemPropsFileUnparsed());
		}
		
		if (uiComponents.contains(SERVER_SYSTEM_NAME)) {
			String serverSystemNameUnparsed = config.getServerSystemNameUnparsed();
			serverSystemName.setText(serverSystemNameUnparsed);
			serverSystemName.setSelectedItem(serverSystemNameUnparsed);
		}
		
		if (uiComponents.contains(RESPONSE_IDENTIFIER_XPATH_EXPRESSIONS)) {
			String resIdentifierXpathExprUnparsed = config.getResponseIdentifierXpathExpressionsUnparsed();
			responseIdentifierXpathExpressions.setText(resIdentifierXpathExprUnparsed);
			responseIdentifierXpathExpressions.setSelectedItem(resIdentifierXpathExprUnparsed);
		}
		
		// Focus always goes to the client RFC properties picker at the end.
		clientRFCDestinationPropsFile.requestFocus();
	}

	/**
	 * Returns true only after every setter has run. On a validation failure, it shows an error
	 * dialog titled with VSERecorderAction.TITLE and returns false, leaving the configuration
	 * untouched.
	 */
	public boolean save(JcoIdocProtocolConfiguration config) {

		boolean save = false;
		// Validation runs first, so an invalid form never writes anything into the configuration.
		final String validationMessage = isEditorValid();
		if (StringUtils.isBlank(validationMessage)) {
			// The setters run one after another with no rollback. If one throws, the earlier
			// values are already stored.
			try {
				config.setClientRFCDestinationPropsFileUnparsed(clientRFCDestinationPropsFile.getSelectedAsset());
				config.setClientRFCDestinationNameUnparsed(clientRFCDestinationName.getText());
				config.setClientSystemPropsFileUnparsed(clientSystemPropsFile.getSelectedAsset());
				config.setClientSystemNameUnparsed(clientSystemName.getText());
				config.setRequestIdentifierXpathExpressionsUnparsed(requestIdentifierXpathExpressions.getText());

				config.setServerRFCDestinationPropsFileUnparsed(serverRFCDestinationPropsFile.getSelectedAsset());
				config.setServerRFCDestinationNameUnparsed(serverRFCDestinationName.getText());
				config.setServerSystemPropsFileUnparsed(serverSystemPropsFile.getSelectedAsset());
				config.setServerSystemNameUnparsed(serverSystemName.getText());
				config.setResponseIdentifierXpathExpressionsUnparsed(responseIdentifierXpathExpressions.getText());
				save = true;
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				// The failure is logged and then rethrown unchecked, so the caller sees an
				// exception instead of a false return.
				throw new RuntimeException(e.getMessage(),e);
			}
		} else {
			LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, validationMessage);
		}
		return save;
	}
	/**
	 * These getters and setters expose the field objects themselves. Replacing one after
	 * construction does not swap what is on the panel. The old component stays added, while
	 * display, isEditorValid and save then act on the new one.
	 */
	public ProjectAssetComboBox getClientRFCDestinationPropsFile() {
		return clientRFCDestinationPropsFile;
	}

	/**
	 * The new picker is neither added to the panel nor given a layout name.
	 */
	public void setClientRFCDestinationPropsFile(
			ProjectAssetComboBox clientRFCDestinationPropsFile) {
		this.clientRFCDestinationPropsFile = clientRFCDestinationPropsFile;
	}

	/**
	 * Returns the PrefillCombo wrapper, not the Swing component that initializePanel added through
	 * getComponent.
	 */
	public PrefillCombo getClientRFCDestinationName() {
		return clientRFCDestinationName;
	}

	public void setClientRFCDestinationName(PrefillCombo clientRFCDestinationName) {
		this.clientRFCDestinationName = clientRFCDestinationName;
	}

	public ProjectAssetComboBox getServerRFCDestinationPropsFile() {
		return serverRFCDestinationPropsFile;
	}

	public void setServerRFCDestinationPropsFile(
			ProjectAssetComboBox serverRFCDestinationPropsFile) {
		this.serverRFCDestinationPropsFile = serverRFCDestinationPropsFile;
	}

	public PrefillCombo getServerRFCDestinationName() {
		return serverRFCDestinationName;
	}

	public void setServerRFCDestinationName(PrefillCombo serverRFCDestinationName) {
		this.serverRFCDestinationName = serverRFCDestinationName;
	}

	public ProjectAssetComboBox getClientSystemPropsFile() {
		return clientSystemPropsFile;
	}

	public void setClientSystemPropsFile(
			ProjectAssetComboBox clientSystemPropsFile) {
		this.clientSystemPropsFile = clientSystemPropsFile;
	}

	public PrefillCombo getClientSystemName() {
		return clientSystemName;
	}

	public void setClientSystemName(PrefillCombo clientSystemName) {
		this.clientSystemName = clientSystemName;
	}

	public ProjectAssetComboBox getServerSystemPropsFile() {
		return serverSystemPropsFile;
	}

	public void setServerSystemPropsFile(
			ProjectAssetComboBox serverSystemPropsFile) {
		this.serverSystemPropsFile = serverSystemPropsFile;
	}

	public PrefillCombo getServerSystemName() {
		return serverSystemName;
	}

	public void setServerSystemName(PrefillCombo serverSystemName) {
		this.serverSystemName = serverSystemName;
	}

	/**
	 * The combo whose text isEditorValid requires to be non-blank and XPathValidator-valid before
	 * save proceeds.
	 */
	public PrefillCombo getRequestIdentifierXpathExpressions() {
		return requestIdentifierXpathExpressions;
	}

	public void setRequestIdentifierXpathExpressions(
			PrefillCombo requestIdentifierXpathExpressions) {
		this.requestIdentifierXpathExpressions = requestIdentifierXpathExpressions;
	}

	/**
	 * The same rules apply as for the request expressions. This combo is checked last, so its
	 * error message appears only when every other check passes.
	 */
	public PrefillCombo getResponseIdentifierXpathExpressions() {
		return responseIdentifierXpathExpressions;
	}

	public void setResponseIdentifierXpathExpressions(
			PrefillCombo responseIdentifierXpathExpressions) {
		this.responseIdentifierXpathExpressions = responseIdentifierXpathExpressions;
	}

}
