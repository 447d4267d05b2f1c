/*
 * Edits the connection settings of an APMDataProvider: service URL, agent regex, metric regex,
 * username and password, in a Swing panel. display must run first, since it binds the provider and
 * fills the fields from it. isEditorValid checks the three required fields. save reuses that check
 * and either copies the trimmed field texts back into the bound provider or shows the collected
 * messages in an error dialog.
 */
package com.obvelor.lisa.vse.observed.apm;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.observed.DataProviderEditor;
import com.obvelor.lisa.vse.observed.ObservedSystemDataProvider;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * GUI host panel for CA APM data provider editor
 * 
 */
public class APMDataProviderEditor extends DataProviderEditor implements ActionListener {
	private static final Log log = LogFactory.getLog(APMDataProviderEditor.class);
	private static final String DIALOG_TITLE = "com.obvelor.lisa.vse.observed.apm.APMDataProviderEditor.dialogTitle";
	/**
	 * Preference keys, each passed to one PrefillCombo together with the shared LisaPrefs object.
	 */
	public static final String SERVICE_URL_KEY = "com.obvelor.lisa.vse.observed.apm.serviceUrl";
	public static final String AGENT_REGEX_KEY = "com.obvelor.lisa.vse.observed.apm.agentRegex";
	public static final String METRIC_REGEX_KEY = "com.obvelor.lisa.vse.observed.apm.metricRegex";
	public static final String USER_NAME_KEY = "com.obvelor.lisa.vse.observed.apm.username";
	public static final String PASSWORD_KEY = "com.obvelor.lisa.vse.observed.apm.password";

	/**
	 * Set only by display; save writes into whatever provider was last displayed.
	 */
	private APMDataProvider provider;
	private PrefillCombo serviceUrlField;
	private PrefillCombo agentRegexField;
	private PrefillCombo metricRegexField;
	private PrefillCombo usernameField;
	private JTextField passwordField;

	public APMDataProviderEditor() {
		super();
		setup();
	}

	/**
	 * Called once from the constructor; each add call pairs a name from the
	 * "APMDataProviderEditor" expression layout with a label or field.
	 */
	protected void setup() 
	{
		this.setLayout(new ExpressionLayout("APMDataProviderEditor"));

		serviceUrlField = new PrefillCombo(SERVICE_URL_KEY,null,LisaPrefs.getLisaPrefsObj(),true,null);
		agentRegexField = new PrefillCombo(AGENT_REGEX_KEY, null, LisaPrefs.getLisaPrefsObj(), true, null);
		metricRegexField = new PrefillCombo(METRIC_REGEX_KEY, null,  LisaPrefs.getLisaPrefsObj(), true, null);
		usernameField = new PrefillCombo(USER_NAME_KEY, null, LisaPrefs.getLisaPrefsObj(), true, null);
		// Held as a JTextField so display and save can use setText and getText like the other
		// fields.
		passwordField = new JPasswordField();

		add("serviceUrlLabel", new JLabel(ModuleLegacy.resources.get("com.obvelor.lisa.vse.observed.apm.APMDataProviderEditor.webServiceLabel", new String[] {}), JLabel.RIGHT));
		add("serviceUrlField", serviceUrlField.getComponent());

		add("agentRegexLabel", new JLabel(ModuleLegacy.resources.get("com.obvelor.lisa.vse.observed.apm.APMDataProviderEditor.agentRegexLabel", new String[] {}), JLabel.RIGHT));
		add("agentRegexField", agentRegexField.getComponent());
		
		add("metricRegexLabel", new JLabel(ModuleLegacy.resources.get("com.obvelor.lisa.vse.observed.apm.APMDataProviderEditor.metricRegexLabel", new String[] {}), JLabel.RIGHT));
		add("metricRegexField", metricRegexField.getComponent());
		
		add("usernameLabel", new JLabel(ModuleLegacy.resources.get("com.obvelor.lisa.vse.observed.apm.APMDataProviderEditor.usernameLabel", new String[] {}), JLabel.RIGHT));
		add("usernameField", usernameField.getComponent());
		
		add("passwordLabel", new JLabel(ModuleLegacy.resources.get("com.obvelor.lisa.vse.observed.apm.APMDataProviderEditor.passwordLabel", new String[] {}), JLabel.RIGHT));
		add("passwordField", passwordField);
	}

	/**
	 * Rejects any provider that is not an APMDataProvider, null included, because instanceof fails
	 * for null.
	 */
	@Override
	public void display(ObservedSystemDataProvider dp) 
	{
		if (!(dp instanceof APMDataProvider)) {
			throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.observed.apm.APMDataProviderEditor.str.11", new String[] { APMDataProvider.class.getName()}));
		}
		
		provider = (APMDataProvider)dp;
		// Null settings become empty strings so setText gets no null and the fields start blank.
		String serviceUrl = StrUtil.safeString(provider.getServiceUrl(), "");
		String agentRegex = StrUtil.safeString(provider.getAgentRegex(), "");
		String metricRegex = StrUtil.safeString(provider.getMetricRegex(), "");
		String username = StrUtil.safeString(provider.getUsername(), "");
		String password = StrUtil.safeString(provider.getPassword(), "");

		serviceUrlField.setText(serviceUrl);
		agentRegexField.setText(agentRegex);
		metricRegexField.setText(metricRegex);
		usernameField.setText(username);
		passwordField.setText(password);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {}

	/**
	 * Runs every check instead of stopping at the first, so the user sees all problems at once.
	 * Username and password are optional. For example, a blank URL and a blank agent regex give
	 * two messages, each ending in a newline.
	 */
	@Override
	public String isEditorValid() 
	{
		String retVal = null;
		String serviceUrl = serviceUrlField.getText().trim();
		String agentRegex = agentRegexField.getText().trim();
		String metricRegex = metricRegexField.getText().trim();
		
        // Collects one line per failed check; retVal only holds the latest message.
        StringBuilder sb = new StringBuilder();
        if(StringUtils.isBlank(serviceUrl)){
        	retVal = ModuleLegacy.resources.get("com.obvelor.lisa.vse.observed.apm.APMDataProviderEditor.emptyUrlError", new String[]{});
        	sb.append(retVal).append("\n");
        }
        if (StringUtils.isBlank(agentRegex)) {
        	retVal = ModuleLegacy.resources.get("com.obvelor.lisa.vse.observed.apm.APMDataProviderEditor.emptyAgentError", new String[]{});
        	sb.append(retVal).append("\n");
		}
        if (StringUtils.isBlank(metricRegex)) {
        	retVal = ModuleLegacy.resources.get("com.obvelor.lisa.vse.observed.apm.APMDataProviderEditor.emptyMetricError", new String[]{});
        	sb.append(retVal).append("\n");
		}
        retVal = sb.toString();

        // Null means valid; callers such as save treat a null or blank result as success.
        return retVal.length() > 0 ? retVal : null;
	}
	
	/**
	 * Writes to the provider only when validation passes, so a failed save leaves the provider
	 * unchanged. Any exception while copying, such as a save before display left the provider
	 * null, is logged and rethrown unchecked.
	 */
	@Override
	public void save() 
	{
		String isValid = isEditorValid();
		if (StringUtils.isBlank(isValid)) {
			try {
				String serviceUrl = serviceUrlField.getText().trim();
				String agentRegex = agentRegexField.getText().trim();
				String metricRegex = metricRegexField.getText().trim();
				String username = usernameField.getText().trim();
				// Trimming here also drops leading and trailing spaces from the password. A blank
				// username or password is stored as an empty string, not null.
				String password = passwordField.getText().trim();

				provider.setServiceUrl(serviceUrl);
				provider.setAgentRegex(agentRegex);
				provider.setMetricRegex(metricRegex);
				provider.setUsername(username);
				provider.setPassword(password);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				throw new RuntimeException(e.getMessage(), e);
			}
		} else {
			// The dialog shows the newline-separated messages from isEditorValid under a localized
			// title.
			String title = ModuleLegacy.resources.get(DIALOG_TITLE, new String[] {});
			LisaGuiPanel.errorMsg(this, title, isValid);
		}
	}
}
