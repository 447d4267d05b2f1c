/*
 * Wizard step that collects connection details and a jar path, lists the services reachable
 * through Layer7Gateway, and exports the selected service's WSDL. The get-services button clears
 * any earlier selection, disables Next, and refills the services panel with one radio button per
 * returned name. Picking a radio button stores serviceName and enables Next. save() then exports
 * that service using the field values current at that moment, records the WSDL path in the
 * wizard's test, and builds the wizard's following panels. serviceName is the state that links
 * listing, selection, activate() and save().
 */
package com.obvelor.lisa.vse.stateful.protocol.layer7;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.protocol.http.WSDLDefinitionsPanel;
import com.obvelor.lisa.vse.stateful.recorder.InitializePanel;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.TextMessage;
import com.obvelor.util.swing.layouts.ExpressionLayout;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileFilter;

public class Layer7Panel extends WizardStep implements ActionListener {

	private static final long serialVersionUID = -6204516407358876131L;
	
	// Prefs key for storing last-used CMT2 Jar file.
	private static final String JAR_FILES_KEY = "lisa.vse.recorder.jar.files";
	
	/**
	 * actionPerformed treats any action command ending with this value as a request to browse for
	 * the jar.
	 */
	private static final String JAR_BROWSE_BUTTON_NAME = "loadCMT2Jar";
	
	private JPanel servicesPanel;	
	private JTextField server;
	private JTextField port;
	private JTextField userName;
	private JPasswordField password;
	private PrefillCombo jarFile;
	/**
	 * Null until a radio button is picked. It is reset on every listing, and activate() enables
	 * Next only while it is non-null.
	 */
	private String serviceName = null;
	
	private RecordingWizard wizard;
	/**
	 * Used both as the button label and to recognise the click, because a JButton's action command
	 * defaults to its text.
	 */
	private String buttonName = ModuleVSE.resources.get("vse.layer7.button.getServices");
	
	public Layer7Panel(RecordingWizard wizard) {
		this.wizard = wizard;
		setup();
	}
	
	private void setup(){
		setLayout(new ExpressionLayout("Layer7Panel"));
			
		// BEGIN SECTION: Layer7InfoPanel
		JTabbedPane layer7InfoTabs = new JTabbedPane(JTabbedPane.TOP);
		JPanel layer7InfoPanel = new JPanel(new ExpressionLayout("Layer7InfoPanel"));		
		JScrollPane layer7ScrollPane = new JScrollPane(layer7InfoPanel);
				
		layer7InfoTabs.add(ModuleVSE.resources.get("vse.layer7.tab.connectionInfo"), layer7ScrollPane);
		
		add("layer7InfoTabs", layer7InfoTabs);
		
		server = new JTextField("", 40);
		port = new JTextField("", 40);
		userName = new JTextField("", 40);
		password = new JPasswordField("", 40);
		JLabel jarFileLabel = new JLabel(ModuleVSE.resources.get("vse.layer7.label.jarFile"),SwingConstants.RIGHT);
		jarFileLabel.setToolTipText(ModuleVSE.resources.get("vse.layer7.tooltip.jarFile"));
		jarFile = new PrefillCombo(JAR_FILES_KEY, null, null, LisaPrefs.getLisaPrefsObj(), false, this);
		
		final JButton browseButton = ButtonManager.makeIconButton(ModuleVSE.resources.get("vse.layer7.button.chooseJar"),
				ModuleLegacy.resources.getIcon("vse.recorder.init.load.vrs.icon"),JAR_BROWSE_BUTTON_NAME);			
		// The panel listens to both buttons itself, and actionPerformed tells them apart by action
		// command.
		browseButton.addActionListener(this);	
	
		layer7InfoPanel.add("serverLabel", new JLabel(ModuleVSE.resources.get("vse.layer7.label.server"),SwingConstants.RIGHT));
		layer7InfoPanel.add("server", server);
		
		layer7InfoPanel.add("portLabel", new JLabel(ModuleVSE.resources.get("vse.layer7.label.port"),SwingConstants.RIGHT));
		layer7InfoPanel.add("port", port);
		
		layer7InfoPanel.add("userNameLabel", new JLabel(ModuleVSE.resources.get("vse.layer7.label.username"),SwingConstants.RIGHT));
		layer7InfoPanel.add("userName", userName);
		
		layer7InfoPanel.add("passwordLabel", new JLabel(ModuleVSE.resources.get("vse.layer7.label.password"),SwingConstants.RIGHT));
		layer7InfoPanel.add("password", password);
		
		layer7InfoPanel.add("jarFileLabel", jarFileLabel);
		layer7InfoPanel.add("jarFile", jarFile.getComponent());
		layer7InfoPanel.add("jarBrowser", browseButton);
		
		JButton getServiceButton = new JButton(buttonName);
		getServiceButton.addActionListener(this);	
		getServiceButton.setHorizontalAlignment(JButton.CENTER);
		add("getServiceButton", getServiceButton);
		// END SECTION: Layer7InfoPanel
		
		// BEGIN SECTION: ServicesPagePanel
		JTabbedPane servicesTabs = new JTabbedPane(JTabbedPane.TOP);
		// Vertical list that is emptied and refilled with radio buttons on each listing.
		servicesPanel = new JPanel();
		servicesPanel.setLayout(new BoxLayout(servicesPanel, BoxLayout.Y_AXIS ));			
		JScrollPane servicesScrollPane = new JScrollPane(servicesPanel);
		
		servicesTabs.add(ModuleVSE.resources.get("vse.layer7.tab.services"), servicesScrollPane);
		
		add("serviceTabs", servicesTabs);
		// END SECTION:ServicesPagePanel
	}

	public void actionPerformed(ActionEvent actionevent) {
		String command = actionevent.getActionCommand();
		if (command.equals(buttonName)) {		
			try {		
				// The listing runs inside a processing dialog. Any Throwable that reaches this
				// call is shown in an error dialog below.
				LisaGuiPanel.doProcessingDialog( "", this, ModuleVSE.resources.get("vse.layer7.dialog.getServices"), new ProcessingCallback() {
					public void doCallback(Object o) throws Throwable {
						// Clearing the selection and disabling Next first means a failed or
						// repeated listing cannot leave an earlier choice usable.
						serviceName = null;
						wizard.getNext().setEnabled(false);
						servicesPanel.removeAll();
						Layer7Gateway gateway = new  Layer7Gateway();
						List<String> services = gateway.getLayer7Services(jarFile.getText(), server.getText(), port.getText(), 
								userName.getText(), new String(password.getPassword()));
						ButtonGroup buttonGroup = new ButtonGroup();
						final StringBuffer wBuffer = new StringBuffer("w = max(w");
								for (int i=0; i < services.size(); i++) {
									wBuffer.append(", service_" + i + ".w");
								}
								wBuffer.append("); ");
						// All buttons share one ButtonGroup, so only one service can be selected.
						// The "Layer7_Service_" prefix is stripped again by
						// radioButtonActionListener.
						for(String service : services) {
							JRadioButton radioButton = new JRadioButton(service);
							radioButton.setActionCommand("Layer7_Service_" + service);
							radioButton.addActionListener(radioButtonActionListener);
							buttonGroup.add(radioButton);
							servicesPanel.add(radioButton);
						}
					}
				} );
				
			}  catch (Throwable e) {
				showErrorMessage(ModuleVSE.resources.get("vse.layer7.message.error"), e.getMessage());	
			}finally{
				// Runs whether or not the listing succeeded, so the emptied or rebuilt services
				// panel is laid out again.
				revalidate();
			}
		}
		
		if (command.endsWith(JAR_BROWSE_BUTTON_NAME)) {
			// Starts in the directory stored in the persistent preference, or in the working
			// directory when none is stored.
			String dir = (String)LisaPrefs.getPersistentPref("lisa.vse.vrs.file.dir");
	
	        JFileChooser result = 
	                new JFileChooser(dir == null ? System.getProperty("user.dir") : dir);
			
			result.setDialogTitle(ModuleVSE.resources.get("vse.layer7.label.jarFileSelectorTitle"));
			result.setDialogType(JFileChooser.OPEN_DIALOG);
			// Shows directories so the user can navigate, plus files whose lower-cased name ends
			// in .jar, so Tool.JAR is accepted and tool.zip is not.
			result.setFileFilter( new FileFilter() {
					// logic to filter *.jar files and directories
					public boolean accept( File file ) {
						if (file.isDirectory()) {
							return true;
						} else {
							// apply name filter
							String fileName = file.getName().toLowerCase();
							if (fileName.endsWith(".jar")) {
								return true;
							} else {
								return false;
							}
						}
					}
		
					// return the description for this filter.
					public String getDescription() {
						return ModuleVSE.resources.get("vse.layer7.jarDescription");
					}
				}
			);
	
			result.setMultiSelectionEnabled(false);
	
			if (result.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
	            try {
	               	File file = result.getSelectedFile();
	               	
					// Only a chosen regular file updates the combo. Cancelling the dialog leaves
					// the previous text unchanged.
					if (file != null && file.isFile()) {
						jarFile.setText(file.getPath());
					}
				} catch (Throwable th) {
					th.printStackTrace();
				}
			}
		}
	}
			
	public Component getHeaderComponent() {
		TextMessage header = new TextMessage(ModuleVSE.resources.get("vse.layer7.header"));				
		return header.getComponent();
	}
	
	/**
	 * Next reflects any selection already made, so coming back to this step keeps a chosen service
	 * usable. Finish stays disabled on this step.
	 */
	public void activate() {
		wizard.prune(this);
		wizard.getNext().setEnabled(serviceName != null);
		wizard.getFinish().setEnabled(false);
	}
	
	/**
	 * Returns false after showing the error when the export fails, which callers can use to stay
	 * on this step. On success, the WSDL path is stored in the test and the following panels are
	 * created with the listed fields.
	 */
	public boolean save(){
			   	
		boolean result = true;
		
		try {
			LisaGuiPanel.doProcessingDialog( "", this, ModuleVSE.resources.get("vse.layer7.dialog.exportWSDL"), new ProcessingCallback() {
				public void doCallback(Object o) throws Throwable {
					Layer7Gateway gateway = new  Layer7Gateway();
					String wsdlPath = gateway.getLayer7WSDL(jarFile.getText(), server.getText(), port.getText(), 
							userName.getText(), new String(password.getPassword()), serviceName);
					WSDLDefinitionsPanel.setWsdlPathInTestExec(wizard.getTestExec(), wsdlPath);
					
					wizard.createFirstPanels(InitializePanel.Fields.IMPORT, InitializePanel.Fields.PROTOCOL,
							InitializePanel.Fields.DESENSITIZE, InitializePanel.Fields.STATELESS,
							InitializePanel.Fields.NAVIGATION, InitializePanel.Fields.EXPORT);
				}
			} );
		} catch (Throwable err) {
			showErrorMessage(ModuleVSE.resources.get("vse.layer7.message.error"), err.getMessage());
			result = false;
		}			
		return result;
	}
			
	// Define a listener for all radio buttons
	private ActionListener radioButtonActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// Removes the prefix, turning "Layer7_Service_Orders" into "Orders".
			serviceName = e.getActionCommand().replace("Layer7_Service_", "");
			wizard.getNext().setEnabled(true);
		}
	}; 
	
	/**
	 * Wraps the message in HTML with a 350px-wide paragraph so that long tool errors wrap inside
	 * the dialog instead of stretching it.
	 */
	private void showErrorMessage(String title, String message) {
		String formattedMessage = "<html><body>"			
						+ "<p style='width: 350px;'>"
						+ message
						+ "</body></html>";
				JOptionPane.showMessageDialog(
						this,
						formattedMessage,	
						title,
						JOptionPane.ERROR_MESSAGE);
	}
}
