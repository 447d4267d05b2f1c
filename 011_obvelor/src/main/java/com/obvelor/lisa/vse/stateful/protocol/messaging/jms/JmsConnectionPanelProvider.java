/*
 * Holds the Swing controls for a JMS connection over JNDI (JNDI factory, server URL, connection
 * factory name, user and password), a table of custom connection properties, and a second-level
 * JMS user and password. It builds three panels from these controls lazily, on first request.
 * readFromDestinationProperties fills the controls from a JmsDestinationProperties, and
 * writeToDestinationProperties copies them back into that object and into its proxy destination,
 * creating the proxy when it is absent. The last used properties object can be saved to and
 * restored from persistent preferences under one fixed key, and failures there are only logged.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging.jms;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.util.ParameterList;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.PrefillCombo;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JPasswordField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JmsConnectionPanelProvider {

    private static Log logger = LogFactory.getLog(JmsConnectionPanelProvider.class);

    /*
     * jms connection props
     */
    private PrefillCombo jndiFactoryCB = new PrefillCombo("lisa.prefill.jndiFactories", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
    private PrefillCombo jndiServerURLCB = new PrefillCombo("lisa.prefill.jndiServerURLs", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
    @NonNls
    private PrefillCombo jndiConnFactCB = new PrefillCombo("JMSNodeEditor.connFactory", System.getProperties(), new String[] { "TopicFactory", "QueueFactory" }, LisaPrefs.getLisaPrefsObj(), true, null);  //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    private PrefillCombo userCB = new PrefillCombo("lisa.prefill.jndiServerUsers", null, null, LisaPrefs.getLisaPrefsObj(), true, null);
    private JPasswordField passwordTF = new JPasswordField(8);
    private ParametersJTablePanel customConnPropertiesTable;
    /**
     * customConnectionProps is the working list behind the custom properties table; it is refilled
     * on read and copied out on write.
     */
    private ParameterList customConnectionProps = new ParameterList();
    protected PrefillCombo secondLevelJMSUser = new PrefillCombo("lisa.secondLevelJMSUser", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
    protected JPasswordField secondLevelJMSPassword = new JPasswordField();
    private JPanel panel;
    private JPanel propsPanel;
    private JPanel authPanel;

    /**
     * readFromPreferences and writeToPreferences share this fixed key, so the last saved value is
     * the one restored.
     */
    private static final String lastUsedPrefsKey = "lisa.vse.protocol.jms.req.dest.props.lastused";

    public JmsConnectionPanelProvider() {
    }

    /**
     * Provides the {@link JPanel} for the JMS connection, creating it on first use.
     * @return JPanel the panel for JMS connection
     */
    public JPanel getPanel() {

        // The panel is built on the first call only, because building it again would move the
        // shared combo and password components into a new panel; a Swing component has only one
        // parent.
        if (panel == null) {
            panel = getJMSConnectionPanel();
        }
        return panel;
    }

    /**
     * Provides the {@link JPanel} holding the custom connection properties table.
     * @return JPanel the panel for the custom connection properties
     */
    public JPanel getPropsPanel() {

        if (propsPanel == null) {
            propsPanel = makeConnectionPropsPanel();
        }
        return propsPanel;
    }

    /**
     * Provides the {@link JPanel} for the second level auth.
     * @return JPanel the panel for the second level auth
     */
    public JPanel getAuthPanel() {

        if (authPanel == null) {
            authPanel = makeAuthPanel();
        }
        return authPanel;
    }

    public void readFromDestinationProperties(JmsDestinationProperties dp) {
        jndiFactoryCB.setText(dp.getJndiFactory());
        jndiServerURLCB.setText(dp.getJndiServerURL());
        jndiConnFactCB.setText(dp.getConnectionFactoryName());
        userCB.setText(dp.getUser());
        passwordTF.setText(dp.getPassword());
        // Clearing before addAll replaces the list's contents instead of appending to entries left
        // from an earlier read.
        customConnectionProps.clear();
        customConnectionProps.addAll(dp.getCustomConnectionProps());
        secondLevelJMSUser.setText(dp.getJmsUsername());
        secondLevelJMSPassword.setText(dp.getJmsPassword());
    }

    public void writeToDestinationProperties(JmsDestinationProperties dp) {

        writeToSingleDestinationProperties(dp);
        // The destination and its proxy receive the same connection values. For example, a dp
        // without a proxy gets a new JmsDestinationProperties whose JNDI factory, URL, user and
        // custom properties equal dp's.
        if (dp.getProxyDestination() == null) dp.setProxyDestination(new JmsDestinationProperties());
        writeToSingleDestinationProperties((JmsDestinationProperties) dp.getProxyDestination());
    }

    private void writeToSingleDestinationProperties(JmsDestinationProperties dp) {
        dp.setJndiFactory(jndiFactoryCB.getText());
        dp.setJndiServerURL(jndiServerURLCB.getText());
        dp.setConnectionFactoryName(jndiConnFactCB.getText());
        dp.setUser(userCB.getText());
        // getPassword returns a char array, so it is turned into a String for the properties
        // object.
        dp.setPassword(new String(passwordTF.getPassword()));
        // The target's own list is cleared and refilled, so it must not be null, and each target
        // receives the same entries from the working list.
        dp.getCustomConnectionProps().clear();
        dp.getCustomConnectionProps().addAll(customConnectionProps);
        dp.setJmsUsername(secondLevelJMSUser.getText());
        dp.setJmsPassword(new String(secondLevelJMSPassword.getPassword()));

    }


    private JPanel getJMSConnectionPanel() {

        GridPanel gp = new GridPanel();
        JPanel cfp = new JPanel(new BorderLayout(0, 0));
        // Placing the combo in the centre of a BorderLayout panel lets it stretch to the full
        // width of its grid cell.
        cfp.add(jndiConnFactCB.getComponent(), BorderLayout.CENTER);
        gp.add(ModuleLegacy.resources.get("jms.editor.jndifactoryL", new String[0]), jndiFactoryCB.getComponent());
        gp.add(ModuleLegacy.resources.get("jms.editor.jndiurlL", new String[0]), jndiServerURLCB.getComponent());
        gp.add(ModuleLegacy.resources.get("jms.editor.connfactnameL", new String[0]), cfp);
        gp.add(ModuleLegacy.resources.get("jms.editor.jndiuserL", new String[0]), userCB.getComponent());
        gp.add(ModuleLegacy.resources.get("jms.editor.jndipwdL", new String[0]), passwordTF);

        return gp.getPanel();
    }

    private JPanel makeConnectionPropsPanel() {

        JPanel p = new JPanel(new BorderLayout(0, 0));
        p.add(ClientUtils.getTitlePanel(ModuleLegacy.resources.get("jms.editor.customconnectionpropstitle", new String[0])), BorderLayout.NORTH);
        customConnPropertiesTable = new ParametersJTablePanel(false);
        customConnPropertiesTable.setPopupCommandsEnabled(true);
        p.add(customConnPropertiesTable, BorderLayout.CENTER);
        // This binds the working list to the table just created; displayCustomConnPropertiesPanel
        // does nothing while the table is still null.
        displayCustomConnPropertiesPanel();

        return p;
    }


    private void displayCustomConnPropertiesPanel() {

        if (customConnPropertiesTable != null) {
            customConnPropertiesTable.setParameters(customConnectionProps);
        }
    }

    protected JPanel makeAuthPanel() {
        GridPanel gp = new GridPanel();
        gp.add(ModuleESB.resources.get("autogen.esb.jndi.GeneralJndiJmsStepEditor.str.3"), secondLevelJMSUser.getComponent());
        gp.add(ModuleESB.resources.get("autogen.esb.jndi.GeneralJndiJmsStepEditor.str.4"), secondLevelJMSPassword);
        JPanel holder = new JPanel(new BorderLayout(0, 0));
        holder.add(ClientUtils.getTitlePanel(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsConnectionPanelProvider.str.0")), BorderLayout.NORTH);
        holder.add(gp.getPanel(), BorderLayout.CENTER);
        return holder;
    }


    public JmsDestinationProperties readFromPreferences() {

        try {
            // Any Throwable, including a stored value of another type failing the cast, yields
            // null, so callers must handle a missing last-used value.
            return (JmsDestinationProperties) LisaPrefs.getPersistentPref(lastUsedPrefsKey);
        } catch (Throwable t) {
            logger.debug("Failing to init last used conn info.  Not a fatal error, just a usability hit.", t);
            return null;
        }
    }

    public void writeToPreferences(JmsDestinationProperties dp) {

        try {
            // Failures to save are logged at debug level and swallowed, so the caller gets no
            // signal of them.
            LisaPrefs.setPersistentPref(lastUsedPrefsKey, dp);
        } catch (Throwable t) {
            logger.debug("Failing to save last used conn info.  Not a fatal error, just a usability hit.", t);
        }
    }

}
