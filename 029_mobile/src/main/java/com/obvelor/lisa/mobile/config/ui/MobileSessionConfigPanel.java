/*
 * Swing form that builds a mobile session configuration from a chain of dependent combo boxes plus
 * lab-specific credential fields. getPanel lays out the rows once, hides every lab-specific row,
 * and starts a background load of the available apps; when that load finishes, the app combo
 * restores saved choices from the session properties. Each setting change reaches actionPerformed,
 * which reloads the next combo in the settings list so its choices fit the ones above it; after
 * the last combo, the config is built and validated on a worker thread and OK is enabled only when
 * validation reports no error. Choosing a lab shows just that lab's rows.
 */
package com.obvelor.lisa.mobile.config.ui;

import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.TestAdmin;
import com.obvelor.lisa.mobile.config.AppPath;
import com.obvelor.lisa.mobile.config.MobileDeviceFamily;
import com.obvelor.lisa.mobile.config.MobileLabType;
import com.obvelor.lisa.mobile.config.MobilePlatform;
import com.obvelor.lisa.mobile.config.MobileSessionConfig;
import com.obvelor.lisa.mobile.config.MobileTargetType;
import com.obvelor.lisa.mobile.ui.Messages;
import com.obvelor.lisa.mobile.utils.ArrayUtils;
import com.obvelor.lisa.mobile.utils.LisaUtils;
import com.obvelor.lisa.mobile.utils.MobileSessionUtils;
import com.obvelor.lisa.model.mar.ui.CSComboBox;
import com.obvelor.util.swing.MutableGridPanel;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Panel to create a mobile session config
 */
public class MobileSessionConfigPanel extends MutableGridPanel implements ISettingOwner {
	
	private static final Messages I18N = Messages.forClass(MobileSessionConfigPanel.class);
	
	/**
	 * Ordered list of this owner's settings; getComboSetting walks it from a setting's index, so
	 * its order defines which combo depends on which.
	 */
	private final List<Setting<?>> settings = new ArrayList<Setting<?>>();
	
	/// Set current selected app id and version
	private final ComboSetting<AppEntry> appIDSetting = new ComboSetting<AppEntry>(this, "lisa.mobile.target.app.id", true) {
		@Override
	    public List<AppEntry> loadData() {
	    	return AppEntry.loadAppIDs(appPath);
	    }
		// Called once the app list has first been loaded, so saved selections can be matched
		// against real entries.
		@Override
		protected void initialize() {
			super.initialize();
			initializeSettings();
		}
		@Override
		public void setProperties(Properties props) {
			MobileSessionConfigPanel.this.setAppProperties(props, getValue());
		};
		// Returning null makes setValue a no-op for this combo; initializeSettings selects the app
		// by id and version instead.
		@Override
		public AppEntry valueFor(String s) {
			// Do nothing
			return null;
		};
	};
	/// Set target platform
	private final ComboSetting<MobilePlatform> targetPlatformSetting = new ComboSetting<MobilePlatform>(this, "lisa.mobile.target.platform", false) {
		// Platforms offered depend on the selected app.
		@Override
	    public List<MobilePlatform> loadData() {
	    	return MobileSessionUtils.filterPlatforms(appIDSetting.getValue());
	    }
		@Override
		public MobilePlatform valueFor(String s) {
			return MobilePlatform.valueIgnoreCase(s);
		};
	};
	
	/// Set target lab: DevTest, Perfecto, SauceLabs, TestDroid ...
	private final ComboSetting<MobileLabType> targetLabSetting = new ComboSetting<MobileLabType>(this, "lisa.mobile.target.lab", false) {
		// Labs offered depend on the selected app and platform.
		@Override
	    public List<MobileLabType> loadData() {
	    	return MobileSessionUtils.filterLabTypes(appIDSetting.getValue(), targetPlatformSetting.getValue());
	    }
		// Shows the credential rows for the chosen lab and hides the rest.
		@Override
		public void valueChanged(MobileLabType lab) {
		    selectedLab(lab);
		}
		@Override
		public MobileLabType valueFor(String s) {
			return MobileLabType.valueIgnoreCase(s);
		};
	};
	
	/// Set target type
	private final ComboSetting<MobileTargetType> targetTypeSetting = new ComboSetting<MobileTargetType>(this, "lisa.mobile.target.type", false) {
		// Types offered depend on the selected app, platform and lab.
		@Override
	    public List<MobileTargetType> loadData() {
	    	return MobileSessionUtils.filterTargetTypes(appIDSetting.getValue(), targetPlatformSetting.getValue(), targetLabSetting.getValue());
	    }
		@Override
		public MobileTargetType valueFor(String s) {
			return MobileTargetType.valueIgnoreCase(s);
		};
	};
	
	/// Set target device family. It is only stored for iOS, turned into the iOS device family
	private final ComboSetting<MobileDeviceFamily> targetDeviceFamilySetting = new ComboSetting<MobileDeviceFamily>(this, "lisa.mobile.target.device.family", false) {
		@Override
	    public List<MobileDeviceFamily> loadData() {
	    	return ArrayUtils.asList(MobileDeviceFamily.values());
	    }
		// Writes nothing unless a family is selected and the platform is iOS; then the stored
		// value is the iOS form of the family, not its own name.
		@Override
		public void setProperties(Properties props) {
			MobileDeviceFamily value = getValue();
			if (value != null) {
				// Store the iOS device family when the platform is iOS
				if (targetPlatformSetting.getValue() == MobilePlatform.iOS) {
					String iosValue = value.toIOSFamily();
					props.put(getPropertyKey(), iosValue);
				}
			}
		};
		@Override
		public MobileDeviceFamily valueFor(String s) {
			return MobileDeviceFamily.valueIgnoreCase(s);
		};
	};
	
	/// Set target OS version
	private final TextSetting targetOSVersionSetting = new TextSetting(this, "lisa.mobile.target.os.version");
	
	/// Set target device name
	private final TextSetting targetDeviceNameSetting = new TextSetting(this, "lisa.mobile.target.device.name");
	
	/// Set Sauce Labs user
	private final TextSetting sauceLabsUser = new TextSetting(this, "lisa.mobile.saucelabs.user");
	
	/// Set Sauce Labs key
	private final SecureSetting sauceLabsAccessKey = new SecureSetting(this, "lisa.mobile.saucelabs.access.key");
	
	/// Set Perfecto host
	private final TextSetting perfectoHost = new TextSetting(this, "lisa.mobile.perfecto.host");
	
	/// Set Perfecto user
	private final TextSetting perfectoUser = new TextSetting(this, "lisa.mobile.perfecto.user");
	
	/// Set Perfecto password
	private final SecureSetting perfectoPassword = new SecureSetting(this, "lisa.mobile.perfecto.password");
	
	/// Set TestDroid host
	private final TextSetting testDroidHost = new TextSetting(this, "lisa.mobile.testdroid.host");
	
	/// Set TestDroid user
	private final TextSetting testDroidUser = new TextSetting(this, "lisa.mobile.testdroid.user");
	
	/// Set TestDroid password
	private final SecureSetting testDroidPassword = new SecureSetting(this, "lisa.mobile.testdroid.access.key");
	
	/// Set devtest coordinator
	private CSComboBox csComboBox = new CSComboBox(LisaFrame.getLisaMainPanel().getCurrentProject(), null, TestAdmin.generateFactoryList(false));
	
	/**
	 * Grid row indexes of each lab's extra fields, filled by addRow and read by selectedLab.
	 */
	private final Map<MobileLabType, List<Integer>> labSettingsRows = new HashMap<MobileLabType, List<Integer>>();
	
	private final Properties sessionProperties;
	private final AppPath appPath;
	private final File projectRoot;

	private JPanel contentPanel = null;
	private JButton okButton = null;
	/**
	 * Incremented per validation run; a finished run whose id no longer matches is stale and
	 * ignored.
	 */
	private int validationCount = 0;

	public MobileSessionConfigPanel(Properties sessionProperties, File projectRoot) {
		this.sessionProperties = sessionProperties;
        this.projectRoot = projectRoot;

        // Configured app path, or null when the property is unset.
        this.appPath = new AppPath(
				LisaUtils.getProperty("lisa.mobile.app.path", null));
        // The project root is put in front of the configured path.
        appPath.prepend(projectRoot);
	}
	
	public void setOKButton(JButton okButton) {
		this.okButton = okButton;
	}
	
	/**
	 * Each setting writes its own keys into a fresh Properties, so the result reflects current UI
	 * values; the project root is added last under LISA_PROJ_ROOT.
	 */
	public MobileSessionConfig getSessionConfig() {
		Properties props = new Properties();
		for (Setting<?> setting : settings) {
			setting.setProperties(props);
		}
		props.setProperty("LISA_PROJ_ROOT", projectRoot.getAbsolutePath());
		
		MobileSessionConfig sessionConfig = new MobileSessionConfig(props);
		return sessionConfig;
	}
	
	@Override
	public JPanel getPanel() {
		// Rows are added only on the first call; later calls return the cached panel, which
		// actionPerformed relies on when it calls getPanel to find the window.
		if (contentPanel == null) {
	        add(I18N.get("app"),               appIDSetting.getComboBox());
	        add(I18N.get("targetPlatform"),    targetPlatformSetting.getComboBox());
	        add(I18N.get("targetLab"),         targetLabSetting.getComboBox());
	        add(I18N.get("targetType"),        targetTypeSetting.getComboBox());
	        add(I18N.get("deviceFamily"),      targetDeviceFamilySetting.getComboBox());
	        add(I18N.get("targetOSVersion"),   targetOSVersionSetting.getTextField());
	        add(I18N.get("targetDeviceName"),  targetDeviceNameSetting.getTextField());
	        
	        addSeparator();
	        
	        // Lab-specific rows start hidden and appear only once their lab is selected.
	        addRow(MobileLabType.DevTest, I18N.get("coordinator"), csComboBox);
	        
			addRow(MobileLabType.SauceLabs, I18N.get("user"), sauceLabsUser.getTextField());
			addRow(MobileLabType.SauceLabs, I18N.get("accessKey"), sauceLabsAccessKey.getPasswordField());
			
	        addRow(MobileLabType.Perfecto, I18N.get("host"),     perfectoHost.getTextField());
	        addRow(MobileLabType.Perfecto, I18N.get("user"),     perfectoUser.getTextField());
	        addRow(MobileLabType.Perfecto, I18N.get("password"), perfectoPassword.getPasswordField());
	        
	        addRow(MobileLabType.TestDroid, I18N.get("host"),     testDroidHost.getTextField());
	        addRow(MobileLabType.TestDroid, I18N.get("user"),     testDroidUser.getTextField());
	        addRow(MobileLabType.TestDroid, I18N.get("password"), testDroidPassword.getPasswordField());
	        
			contentPanel = super.getPanel();
			
			// Starts only after the grid exists; it runs in the background because the app combo
			// was created with loadInBackground true.
			appIDSetting.load();
		}
		return contentPanel;
	}
	
	/**
	 * The row index is read before add() and stored under the lab so selectedLab can toggle it
	 * later; the row starts hidden.
	 */
	private void addRow(MobileLabType lab, String label, Component c) {
		List<Integer> rows = labSettingsRows.get(lab);
    	if (rows == null) {
    		labSettingsRows.put(lab, rows = new ArrayList<Integer>());
    	}
    	
    	int row = getCurrentRow();
		rows.add(row);
		
		add(label, c);
		setVisible(row, false);
	}
	
	/**
	 * Restores saved choices only when the session properties name an app id and version that
	 * exactly match a loaded entry; the raw version text is compared, so "2" does not match an
	 * entry listed as "2.0". Remaining values are set in chain order, platform, lab, type, family,
	 * so each combo has been reloaded for the choices above it before its own value is applied. A
	 * null value leaves a combo's current selection as is.
	 */
	private void initializeSettings() {
		boolean initRemaining = false;
		
        String appID      = MobileSessionConfig.getProperty(sessionProperties, MobileSessionConfig.APP_ID_KEYS, null);
        String appVersion = MobileSessionConfig.getProperty(sessionProperties, MobileSessionConfig.APP_VERSION_KEYS, null);
        if (appID != null && appVersion != null) {
        	List<AppEntry> values = appIDSetting.getPossibleValues();
        	for (AppEntry appEntry : values) {
				if (appID.equals(appEntry.getId()) &&
					appVersion.equals(appEntry.getVersion())) {
					appIDSetting.getComboBox().setSelectedItem(appEntry);
					initRemaining = true;
					break;
				}
			}
		}
        
        if (!initRemaining) {
        	// Initialize remaining combo box values only if we got the selected app with its version
        	return;
        }
        
		String targetPlatform = MobileSessionConfig.getProperty(sessionProperties, MobileSessionConfig.TARGET_PLATFORM_KEYS, null);
        targetPlatformSetting.setValue(targetPlatform);
        
        String targetLab = sessionProperties.getProperty("lisa.mobile.target.lab");
        targetLabSetting.setValue(targetLab);
        
        String targetType = MobileSessionConfig.getProperty(sessionProperties, MobileSessionConfig.TARGET_TYPE_KEYS, null);
        targetTypeSetting.setValue(targetType);
        
        String targetDeviceFamily = MobileSessionConfig.getProperty(sessionProperties, MobileSessionConfig.DEVICE_FAMILY_KEYS, null);
        targetDeviceFamilySetting.setValue(targetDeviceFamily);
        
        String targetOSVersion = MobileSessionConfig.getProperty(sessionProperties, MobileSessionConfig.OS_VERSION_KEYS, null);
        targetOSVersionSetting.setValue(targetOSVersion);
        
        String targetDeviceName = sessionProperties.getProperty("lisa.mobile.target.device.name");
        targetDeviceNameSetting.setValue(targetDeviceName);
	}
	
	/**
	 * Rows of the chosen lab become visible and every other lab's rows are hidden; a null lab
	 * hides them all.
	 */
	private void selectedLab(MobileLabType lab) {
		for (Map.Entry<MobileLabType, List<Integer>> entry : labSettingsRows.entrySet()) {
			boolean visible = entry.getKey() == lab;
			for (Integer row : entry.getValue()) {
				setVisible(row, visible);
			}
		}
	}
	
	protected void setAppProperties(Properties props, AppEntry value) {
		props.put("lisa.mobile.target.app.id", value.getId());
		props.put("lisa.mobile.target.app.version", value.getVersion());
	}
	
    public void setVisible(int row, boolean visible) {
        super.setVisible(row, visible);
    }

	@Override
	public List<Setting<?>> getSettings() {
		return settings;
	}
	
	@Override
	public Properties getDefaultProperties() {
		return sessionProperties;
	}
	
	/**
	 * The OK button is disabled at once so it cannot be pressed while dependent values are
	 * reloaded or validated.
	 */
	@Override
	public void actionPerformed(Setting<?> onSetting, ActionEvent e) {
		if (okButton != null) {
			okButton.setEnabled(false);
			okButton.setToolTipText("Validating...");
		}
		
		// Text settings are skipped; only the next combo after the changed setting is reloaded,
		// and its own change comes back here, so a change ripples down the chain one combo at a
		// time.
		ComboSetting<?> nextSetting = getComboSetting(onSetting.getIndex() + 1);
		if (nextSetting != null) {
			// If we change an option of the session config, we need to reset the dependent combo box values
			nextSetting.load();
		} else {
			// Lab rows may have been shown or hidden, so the window is resized to fit.
			Window window = (Window)SwingUtilities.getRoot(getPanel());
			window.pack();
			
			// Example: two quick changes start runs 1 and 2; if run 1 finishes after run 2
			// started, its done sees 1 != 2 and leaves the button alone.
			final int validationId = ++validationCount;
			MobileSessionConfig config = null;
			String configError = null;
			// The config is built on the event thread, and any failure is kept as the error text
			// for the worker to report.
			try {
				config = getSessionConfig();
			} catch (Throwable t) {
				configError = messageOf(t);
			}
			final MobileSessionConfig sessionConfig = config;
			final String buildError = configError;
			
			SwingWorker<String, Object> worker = new SwingWorker<String, Object>() {
				@Override
				protected String doInBackground() throws Exception {
					// Runs off the event thread, which keeps the UI responsive while the config is
					// validated. The OK button stays disabled until this completes.
					if (sessionConfig == null) {
						return buildError;
					}
					try {
						sessionConfig.validate();
						return null;
					} catch (Throwable t) {
						return messageOf(t);
					}
				}
				@Override
				protected void done() {
					// done runs on the event thread, as does the increment, so the comparison sees
					// the latest count.
					if (validationId != validationCount) {
						return;
					}
					String error;
					try {
						error = get();
					} catch (Exception e) {
						error = messageOf(e);
					}
					// A null error enables OK and clears the tooltip; otherwise the message
					// becomes the tooltip.
					if (okButton != null) {
						okButton.setEnabled(error == null);
						okButton.setToolTipText(error);
					}
				}
			};
			worker.execute();
		}
	}
	
    /**
     * Falls back to toString when the throwable has no message, so a failure never yields a null
     * error.
     */
    private static String messageOf(Throwable t) {
    	return t.getMessage() != null ? t.getMessage() : t.toString();
    }
    
    /**
     * Returns the first combo at or after the given index, or null when none remains.
     */
    private ComboSetting<?> getComboSetting(int from) {
    	for (int i = from; i < settings.size(); i++) {
			Setting<?> setting = settings.get(i);
			if (setting instanceof ComboSetting) {
				return (ComboSetting<?>)setting;
			}
		}
    	return null;
    }
}
