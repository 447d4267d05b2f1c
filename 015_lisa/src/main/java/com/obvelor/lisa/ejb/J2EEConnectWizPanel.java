/*
 * Wizard step that collects JNDI connection settings: either a known server type from the static
 * server map plus host and port, or a custom factory, package prefixes and URL, always with a user
 * and password. The constructors build the controls through setup(), then pick a mode, and
 * onServerChange() turns that mode into a parameter panel. save() validates the current mode, lets
 * a config edit session rewrite the URL and opens an initial context. Only if the context opens
 * does save() copy the settings into the EJB node and publish the context, its parsed URL and the
 * server name in the shared wizard state map. The panel also puts itself into that map so the
 * static redo() can reconnect later through the same controls.
 */
package com.obvelor.lisa.ejb;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.EJBWizardStep;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.NeedJarPanel;
import com.obvelor.lisa.gui.WizardPanel;
import com.obvelor.lisa.repo.ConfigEditSession;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaURL;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.GridBagHelper;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.TextMessage;
import com.obvelor.util.swing.controls.ComboUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.naming.Context;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Panel for connecting up to an appservers JNDI. Since the results of this
 * panel generate objects needed elsewhere, this panel places its results in
 * the wizard state.
 * <br>
 * <b>Notes on Wizard State:</b><br>
 * The following variables are placed into the state of the wiz pan
 * <ul>
 * <li>ctx.obj - the initial context</li>
 * <li>ctx.base.uri - the selected URL, parsed in the test state</li>
 * <li>serverName - the name of the built-in server used - use getServerInfo() or getNeedClassName() to pull out for processing</li>
 * <li>j2eeconnectwizpanel - this pan</li>
 * </ul>
 */
public class J2EEConnectWizPanel extends EJBWizardStep {
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.ejb.J2EEConnectWizPanel");
    private final static String title = ModuleLegacy.resources.get("ejb.j2eecon.title");
    private WizardPanel wp = null;
    private TestExec ts;
    private TestCaseInfo tc;
    private EJBNode n;
    private String appServerType;
    private String appServerHost;
    private String appServerPort;
    /**
     * Built once when the class loads and shared by every instance and by the static lookups; it
     * maps a server name, as listed in the selection combo, to its ServerInfo (JNDI driver, URL
     * prefix, default port, package prefixes, client jar details).
     */
    private static Map serverList = ServerInfo.buildServerInfoMap();

    /**
     * Key under which each constructed panel stores itself in the wizard state; redo() reads it
     * back, so redo() needs a panel already built on that state map, and a later panel on the same
     * map replaces the earlier one.
     */
    @NonNls
    private static final String ME = "j2eeconnectwizpanel";
    private static final String CONTEXT_KEY = "ctx.obj";
    private static final String SERVER_NAME_KEY = "serverName";
    private static final String CONTEXT_BASEURI_KEY = "ctx.base.uri";

    /**
     * Get the context object
     * 
     * @param state
     *            the wizard state
     * @return the context object
     */
    public static Context getContext(Map state) {
        return (Context) state.get(CONTEXT_KEY);
    }

    /**
     * Get the base URI of the context
     * 
     * @param state
     *            the wizard state
     * @return the base URI
     */
    public static String getContextBaseURI(Map state) {
        return (String) state.get(CONTEXT_BASEURI_KEY);
    }

    /**
     * Allow the user to reconnect
     * 
     * @param state
     *            the wizard state
     * @return connected ok
     */
    public static boolean redo(Map state) {
        // Both entries are removed first, so a failed reconnect leaves no stale context for later
        // steps; the server name entry and the EJB node are not touched here.
        state.remove(CONTEXT_KEY);
        state.remove(CONTEXT_BASEURI_KEY);
        J2EEConnectWizPanel me = (J2EEConnectWizPanel) state.get(ME);
        // Uses whatever mode, host, port and credentials the panel currently shows; for a built-in
        // server this may open the missing-jar dialog.
        Context ctx = me.makeInitContext();
        if (ctx == null) {
            return false;
        } else {
            state.put(CONTEXT_KEY, ctx);
            state.put(CONTEXT_BASEURI_KEY, me.ts.parseInState(me.getSelectedURL()));
            return true;
        }
    }

    /**
     * Check if we need a classname
     * 
     * @param state
     *            the wizard state
     * @return true, if need one, false, nope, null, don't know
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NP", justification = "documented null return")
    public static Boolean getNeedClassName(Map state) {
        // Null whenever no built-in server name is in the state, which is the case after a
        // custom-mode save because saveNeedClassName() removes the name.
        ServerInfo si = getServerInfo(state);
        if (si == null) {
            return null;
        }
        return si.getJndiNeedsClass() ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Get the ServerInfo, null if not there
     * 
     * @param state
     *            the state
     * @return the server info, null if not found
     */
    public static ServerInfo getServerInfo(Map state) {
        String server = (String) state.get(SERVER_NAME_KEY);
        // A missing or empty name returns null, and a name not in serverList also yields null from
        // the map lookup.
        if (StrUtil.isEmpty(server)) {
            return null;
        }
        return (ServerInfo) serverList.get(server);
    }

    /**
     * Steady state entry point
     * 
     * @param wp
     *            the wiz pan
     * @param tc
     *            the tcs
     * @param ts
     *            the tes
     * @param n
     *            the ejbnode to set data in
     */
    public J2EEConnectWizPanel(WizardPanel wp, TestCaseInfo tc, TestExec ts, EJBNode n) {
        // Instance field initializers run before this body, so these combos already exist here
        // even though they are declared further down.
        ComboUtils.setupCombo(otherFactoryCB.getCombo());
        ComboUtils.setupCombo(otherPkgPrefixesCB.getCombo());
        ComboUtils.setupCombo(otherServerURLCB.getCombo());
        ComboUtils.setupCombo(userCB.getCombo());

        this.wp = wp;
        this.ts = ts;
        this.tc = tc;
        this.n = n;
        wp.getState().put(ME, this);
        // setup() creates the radio buttons, the server combo and paramPanel, so it must run
        // before a mode is chosen below.
        this.setup();
        // A node that already holds a JNDI URL reopens in custom mode with its stored values;
        // otherwise built-in mode is shown with the combo on its default entry.
        if (!StrUtil.isEmpty(n.getJndiServerURL())) {
            this.setupOtherServer(n.getJndiFactory(), n.getJndiServerURL(), n.getJndiPkgPrefixes(), n.getUser(), n.getPassword());
        } else {
            // setSelected on a radio button fires no action event, so onServerChange() is called
            // by hand to build the parameter panel.
            this.builtInServer.setSelected(true);
            this.onServerChange();
        }
        // In custom mode setupOtherServer() already set these; in built-in mode this is the only
        // place the node's credentials reach the shared user and password fields.
        this.userCB.setText(n.getUser());
        this.passwordTF.setText(n.getPassword());
    }

    /**
     * Startup with a preselected application server
     * 
     * @param wp
     *            the wiz pan
     * @param tc
     *            the tcs
     * @param ts
     *            the tes
     * @param n
     *            the ejbnode to set data in
     * @param appServerType
     *            the application server type
     * @param appServerHost
     *            the application server host
     * @param appServerPort
     *            the application server port
     */
    public J2EEConnectWizPanel(WizardPanel wp, TestCaseInfo tc, TestExec ts, EJBNode n, String appServerType, String appServerHost, String appServerPort) {
        ComboUtils.setupCombo(otherFactoryCB.getCombo());
        ComboUtils.setupCombo(otherPkgPrefixesCB.getCombo());
        ComboUtils.setupCombo(otherServerURLCB.getCombo());
        ComboUtils.setupCombo(userCB.getCombo());

        this.wp = wp;
        this.ts = ts;
        this.tc = tc;
        this.n = n;
        // These must be set before setup(): setup() preselects appServerType in the combo, and
        // handleBuiltIn() prefills host and port from the other two.
        this.appServerType = appServerType;
        this.appServerHost = appServerHost;
        this.appServerPort = appServerPort;

        wp.getState().put(ME, this);
        this.setup();
        // Unlike the other constructor, the mode follows the given server type, not the node: an
        // empty type opens custom mode with the node's values even when they are empty.
        if (StrUtil.isEmpty(appServerType)) {
            this.setupOtherServer(n.getJndiFactory(), n.getJndiServerURL(), n.getJndiPkgPrefixes(), n.getUser(), n.getPassword());
        } else {
            this.builtInServer.setSelected(true);
            this.onServerChange();
        }
        this.userCB.setText(n.getUser());
        this.passwordTF.setText(n.getPassword());
    }

    /** Do nothing on activation */
    public void activate() {
    }

    /**
     * Created once per panel and handed out by getHeaderComponent().
     */
    private TextMessage hdr = new TextMessage(ModuleLegacy.resources.get("ejb.j2eecon.header"), -1, -1, true);

    /**
     * Get the header component
     * 
     * @return the component
     */
    public Component getHeaderComponent() {
        return hdr.getComponent();
    }

    /**
     * Get the title component
     * 
     * @return the component
     */
    public Component getTitleComponent() {
        return ClientUtils.getTitlePanel(ModuleLegacy.resources.get("ejb.editor.newsetupT"));
    }

    /**
     * Save the data
     * 
     * @return true if we validated ok
     */
    @NonNls
    public boolean save() {
        // The wizard state map is shared with the other wizard steps, which read the context from
        // it through the static accessors.
        Map map = wp.getState();
        Environment.setCurrentThreadContextClassLoader();

        String factory, url, prefixes;

        factory = getSelectedFactory();
        url = getSelectedURL();
        prefixes = getSelectedPkgPrefixes();

        // In built-in mode the factory is null when no server is chosen and the URL is null when
        // the host is empty, so this one check catches both a missing server and a missing host.
        if (builtInServer.isSelected()) {
            if (StrUtil.isEmpty(factory) || StrUtil.isEmpty(url)) {
                LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("ejb.j2eecon.needservertypeMsg"));
                return false;
            }
            // The chosen type, host and port are recorded so the getAppServer getters report them;
            // hostCB and portCB are null unless the built-in panel is showing.
            if (!StrUtil.isEmpty((String) this.serverSelection.getSelectedItem())) {
                this.appServerType = (String) this.serverSelection.getSelectedItem();
            }
            if (hostCB != null)
                this.appServerHost = hostCB.getText();
            if (portCB != null)
                this.appServerPort = portCB.getText();
        } else {
            // Factory and prefixes are expanded against the test state before the check, so a
            // property reference that resolves to empty counts as missing; either one is enough,
            // but the raw URL must be present.
            String factoryStr = ts.parseInState(factory);
            String prefixesStr = ts.parseInState(prefixes);
            if (StrUtil.isEmpty(factoryStr) && StrUtil.isEmpty(prefixesStr)) {
                LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("ejb.j2eecon.needcontextMsg"));
                return false;
            }
            if (StrUtil.isEmpty(url)) {
                LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("ejb.j2eecon.needurl"));
                return false;
            }

            // Clearing these makes the app server getters report no built-in server after a
            // custom-mode save.
            this.appServerPort = null;
            this.appServerHost = null;
            this.appServerType = null;
        }
        try {
            // The session rewrites the URL with the EJBSERVER and EJBPORT property names, and the
            // result is written back into the visible fields, so makeInitContext() below connects
            // with the rewritten host and port. Any failure is only logged, and save continues
            // with the URL as it stood at that point.
            try (ConfigEditSession session = new ConfigEditSession(this.tc)) {
                url = session.toUrlWithProperties(url, "EJBSERVER", "EJBPORT");
                setNewHostAndPortFrom(url);
            }
        } catch (Exception e) {
            cat.info("Could not autoparse for configuration: " + e.getMessage(), e); //$NON-NLS-1$
        }

        // On failure the node and the state stay unchanged; the connect helpers have already shown
        // the error.
        Context ctx = makeInitContext();
        if (ctx == null) {
            return false;
        }
        // The node gets the possibly rewritten URL, while the base URI placed in the state below
        // is rebuilt from the fields and expanded against the test state.
        n.setJndiServerURL(url);
        n.setJndiFactory(factory);
        n.setJndiPkgPrefixes(prefixes);
        n.setUser(userCB.getText());
        n.setPassword(new String(passwordTF.getPassword()));
        // place results in wiz state
        map.put(CONTEXT_KEY, ctx);
        map.put(CONTEXT_BASEURI_KEY, ts.parseInState(getSelectedURL()));
        // The server name is stored only in built-in mode; getServerInfo() and getNeedClassName()
        // depend on it.
        saveNeedClassName(map);

        // save prefills
        userCB.saveCurrentEntry();
        // Prefill history is saved only after a successful connect, so values that failed are not
        // remembered; host and port are skipped in custom mode, where their combos are null.
        if (hostCB != null) hostCB.saveCurrentEntry();
        if (portCB != null) portCB.saveCurrentEntry();
        otherFactoryCB.saveCurrentEntry();
        otherPkgPrefixesCB.saveCurrentEntry();
        otherServerURLCB.saveCurrentEntry();
        return true;
    }

    /**
     * Reads factory, URL and prefixes from the current controls rather than from the node, so
     * save() and redo() both connect with what is on screen.
     */
    private Context makeInitContext() {
        String factory, url, pkgPrefixes;

        factory = getSelectedFactory();
        url = getSelectedURL();
        pkgPrefixes = getSelectedPkgPrefixes();
        Context ctx;

        if (builtInServer.isSelected()) {
            // check for the jars required. if we go ok, return the provided server
            ctx = doConnectCheck((String) this.serverSelection.getSelectedItem(), this.ts, url, factory, pkgPrefixes, userCB.getText(), new String(passwordTF.getPassword()));
        } else {
            // the jars needed for a custom provider are unknown, so just try to connect
            ctx = this.doOtherConnect(url, factory, pkgPrefixes);
        }
        return ctx;
    }

    /**
     * Do the connect with the other options
     */
    private Context doOtherConnect(String url, String factory, String pkgPrefixes) {
        // A class missing at link time, a class missing by name and any other Throwable each get
        // their own message, with no jar dialog; every failure returns null.
        Context ctx;
        try {
            Environment.setCurrentThreadContextClassLoader();
            ctx = EJBNode.getContext(this.ts, url, factory, pkgPrefixes, userCB.getText(), new String(passwordTF.getPassword()));
            return ctx;
        } catch (NoClassDefFoundError ncdf) {
            LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("ejb.j2eecon.connfailedMsg"), ncdf);
        } catch (ClassNotFoundException cnfe) {
            LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("ejb.j2eecon.connfailednotjarsMsg"), cnfe);
        } catch (Throwable ex) {
            LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("ejb.j2eecon.connfailedgeneralMsg") + " " + ex.toString(), ex);
        }
        return null;
    }

    private void saveNeedClassName(Map map) {
        if (builtInServer.isSelected()) {
            String server = (String) this.serverSelection.getSelectedItem();
            map.put(SERVER_NAME_KEY, server);
        } else {
            map.remove(SERVER_NAME_KEY);
        }
    }

    /**
     * In built-in mode the factory is the selected server's JNDI driver; an empty selection, or
     * neither radio selected, gives null, which save() reports as a missing server type.
     */
    private String getSelectedFactory() {
        if (builtInServer.isSelected()) {
            String server = (String) this.serverSelection.getSelectedItem();
            if (StrUtil.isEmpty(server)) {
                return null;
            }
            ServerInfo si = (ServerInfo) serverList.get(server);
            return si.getJndiDriver();
        } else if (otherServer.isSelected()) {
            return otherFactoryCB.getText();
        }
        return null;
    }

    /**
     * In built-in mode the URL is split into host and port; an empty port keeps the port already
     * typed. In custom mode the whole URL replaces the URL combo text.
     */
    private void setNewHostAndPortFrom(String url) {
        if (builtInServer.isSelected()) {
            LisaURL newurl = new LisaURL(url);
            hostCB.setText(newurl.getHost());
            String p = newurl.getPort();
            if (!StrUtil.isEmpty(p)) {
                portCB.setText(p);
            }
        } else {
            otherServerURLCB.setText(url);
        }
    }

    /**
     * Built-in URL is prefix + host + ":" + port, using the server's default port when the port
     * field is empty; for example host "appsrv", empty port and default port 4000 give prefix +
     * "appsrv:4000". An empty host returns null, which save() treats as missing.
     */
    private String getSelectedURL() {
        if (builtInServer.isSelected()) {
            if (StrUtil.isEmpty(hostCB.getText())) {
                return null;
            }
            String server = (String) this.serverSelection.getSelectedItem();
            ServerInfo si = (ServerInfo) serverList.get(server);
            String url = si.getJndiUrlPrefix();
            url = url + hostCB.getText();
            String port = portCB.getText();
            if (!StrUtil.isEmpty(port)) {
                url = url + ":" + port;
            } else {
                url = url + ":" + si.getJndiDefPort();
            }
            return url;
        } else if (otherServer.isSelected()) {
            return otherServerURLCB.getText();
        }
        return null;
    }

    /**
     * Same lookup as getSelectedFactory(), but returning the server's package prefixes or the
     * custom prefixes text.
     */
    private String getSelectedPkgPrefixes() {
        if (builtInServer.isSelected()) {
            String server = (String) this.serverSelection.getSelectedItem();
            if (StrUtil.isEmpty(server)) {
                return null;
            }
            ServerInfo si = (ServerInfo) serverList.get(server);
            return si.getJndiPkgPrefixes();
        } else if (otherServer.isSelected()) {
            return otherPkgPrefixesCB.getText();
        }
        return null;
    }

    /**
     * These combos live as long as the panel and are reused each time the custom panel is rebuilt,
     * so typed values survive switching modes; the keys name their remembered entries in the prefs
     * object.
     */
    private PrefillCombo otherFactoryCB = new PrefillCombo("lisa.prefill.jndiFactories", System.getProperties(), LisaPrefs.getLisaPrefsObj(), true, null);
    private PrefillCombo otherServerURLCB = new PrefillCombo("lisa.prefill.jndiServerURLs", System.getProperties(), LisaPrefs.getLisaPrefsObj(), true, null);
    private PrefillCombo otherPkgPrefixesCB = new PrefillCombo("lisa.prefill.jndiPkgPrefixes", System.getProperties(), LisaPrefs.getLisaPrefsObj(), true, null);
    /**
     * Shared by both mode panels; unlike the custom combos it gets no system properties.
     */
    private PrefillCombo userCB = new PrefillCombo("lisa.prefill.jndiServerUsers", null, LisaPrefs.getLisaPrefsObj(), true, null);
    /**
     * Shared by both mode panels; adding a Swing component to a new parent moves it there, so only
     * the current panel shows it.
     */
    private JPasswordField passwordTF = new JPasswordField(10);
    private JRadioButton builtInServer;
    private JRadioButton otherServer;
    private JComboBox serverSelection;
    private JPanel paramPanel;

    /**
     * Created fresh by handleBuiltIn() on every built-in rebuild and nulled by onServerChange(),
     * so they are null in custom mode and each use outside built-in paths must check.
     */
    private PrefillCombo hostCB;
    private PrefillCombo portCB;

    /**
     * Nulling host and port first means switching to custom mode leaves no old combos behind; with
     * neither radio selected, a prompt label is shown instead.
     */
    private void onServerChange() {
        portCB = null;
        hostCB = null;

        Component c;
        if (builtInServer.isSelected()) {
            c = handleBuiltIn();
        } else if (otherServer.isSelected()) {
            c = handleOther();
        } else {
            c = new JLabel(ModuleLegacy.resources.get("ejb.j2eecon.selectserverL"));
        }

        // The old contents are replaced and the container repainted, so a mode or server switch
        // shows at once.
        paramPanel.removeAll();
        paramPanel.add(c, BorderLayout.CENTER);
        SwingMisc.repaintContainer(paramPanel);
    }

    /**
     * The prefill keys include the server name, so each server type keeps its own host and port
     * history.
     */
    private Component handleBuiltIn() {
        // find the name from the combo box, create unique keys
        String serverName = (String) this.serverSelection.getSelectedItem();
        String hostKey = "J2EEConnectWizPanel." + serverName + ".host";
        String portKey = "J2EEConnectWizPanel" + serverName + ".port";

        // build the pane
        GridPanel gp = new GridPanel();

        // A host passed to the constructor overrides any remembered prefill value.
        hostCB = new PrefillCombo(hostKey, System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
        ComboUtils.setupCombo(hostCB.getCombo());
        // prefill with the given app server host
        if (!StrUtil.isEmpty(this.appServerHost)) {
            hostCB.setText(this.appServerHost);
        }
        gp.add(ModuleLegacy.resources.get("ejb.j2eecon.host") + " ", hostCB.getComponent());

        // A known server offers its default port as a fixed choice in the port combo; an unknown
        // name gives none.
        ServerInfo si = (ServerInfo) serverList.get(serverName);
        String[] staticPorts;
        if (si != null) {
            staticPorts = new String[] { si.getJndiDefPort() };
        } else {
            staticPorts = null;
        }
        portCB = new PrefillCombo(portKey, System.getProperties(), staticPorts, LisaPrefs.getLisaPrefsObj(), true, null);
        ComboUtils.setupCombo(portCB.getCombo());
        // prefill with the given app server port
        if (!StrUtil.isEmpty(this.appServerPort)) {
            portCB.setText(this.appServerPort);
        }
        gp.add(ModuleLegacy.resources.get("ejb.j2eecon.port") + " ", portCB.getComponent());
        gp.add(ModuleLegacy.resources.get("ejb.j2eecon.user") + " ", userCB.getComponent());
        gp.add(ModuleLegacy.resources.get("ejb.j2eecon.pwd") + " ", passwordTF);

        return gp.getPanel();
    }

    /**
     * Reuses the long-lived custom combos instead of creating new ones, so their text persists
     * across rebuilds.
     */
    private Component handleOther() {
        // build the pane
        GridPanel gp = new GridPanel();

        gp.add(ModuleLegacy.resources.get("ejb.j2eecon.factory") + " ", otherFactoryCB.getComponent());
        gp.add(ModuleLegacy.resources.get("ejb.j2eecon.pkgprefixes") + " ", otherPkgPrefixesCB.getComponent());
        gp.add(ModuleLegacy.resources.get("ejb.j2eecon.url") + " ", otherServerURLCB.getComponent());
        gp.add(ModuleLegacy.resources.get("ejb.j2eecon.user") + " ", userCB.getComponent());
        gp.add(ModuleLegacy.resources.get("ejb.j2eecon.pwd") + " ", passwordTF);

        return gp.getPanel();
    }

    /**
     * The mode and panel are switched first, so the custom combos are on screen before their texts
     * are set; setSelected fires no action event, hence the explicit onServerChange().
     */
    private void setupOtherServer(String jndiFactory, String jndiServerURL, String jndiPkgPrefixes, String user, String password) {
        otherServer.setSelected(true);
        onServerChange();

        otherFactoryCB.setText(jndiFactory);
        otherPkgPrefixesCB.setText(jndiPkgPrefixes);
        otherServerURLCB.setText(jndiServerURL);
        userCB.setText(user);
        passwordTF.setText(password);
    }

    /**
     * setup the ui components
     */
    private void setup() {
        // Builds the server chooser (built-in radio beside the server combo, custom radio below)
        // above an empty paramPanel that onServerChange() fills.
        JPanel serverSelectPanel = new JPanel(new GridBagLayout());
        serverSelectPanel.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("ejb.j2eecon.appserverT")));
        ButtonGroup bg = new ButtonGroup();

        // when combo is standing there, and user hits it, turn on the built in choice
        final ActionListener alSSCombo = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Picking a server in the combo switches to built-in mode and rebuilds the panel
                // even if the custom radio was on.
                builtInServer.setSelected(true);
                onServerChange();
            }
        };
        // Shared by both radios; each click rebuilds the panel for the radio now selected.
        final ActionListener al = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onServerChange();
            }
        };

        this.serverSelection = new JComboBox(ServerInfo.getAllNames(serverList));
        this.serverSelection.setEditable(false);
        // The preselection is made before any listener is attached, so it fires no handler that
        // would reach builtInServer before it exists.
        if (!StrUtil.isEmpty(this.appServerType)) {
            this.serverSelection.setSelectedItem(this.appServerType);
        }
        this.serverSelection.addActionListener(alSSCombo);

        builtInServer = new JRadioButton(ModuleLegacy.resources.get("ejb.j2eecon.selectserverRB") + " ");
        bg.add(builtInServer);
        builtInServer.addActionListener(al);

        otherServer = new JRadioButton(ModuleLegacy.resources.get("ejb.j2eecon.otherRB"));
        bg.add(otherServer);
        otherServer.addActionListener(al);

        GridBagHelper.addRow2GB(serverSelectPanel, builtInServer, serverSelection);
        GridBagHelper.addRow2GB(serverSelectPanel, otherServer);

        paramPanel = new JPanel(new BorderLayout());

        // Any components already on this panel are removed before the layout and the two sections
        // are set.
        removeAll();
        setLayout(new BorderLayout());
        add(serverSelectPanel, BorderLayout.NORTH);
        add(paramPanel, BorderLayout.CENTER);
    }

    /**
     * Do the check and display errors
     * 
     * @param server
     *            the selected server name
     * @param ts
     *            the test context
     * @param url
     *            the server url
     * @param factory
     *            the factory classname
     * @param pkgPrefixes
     *            the package prefixes
     * @param user
     *            the user name
     * @param pwd
     *            the password
     * @return null if not found, or the initial context
     */
    private Context doConnectCheck(String server, TestExec ts, String url, String factory, String pkgPrefixes, String user, String pwd) {
        // A missing class is taken to mean the server's client jars are absent; the jar dialog for
        // that server is offered, and choosing to retry repeats the whole check recursively with
        // the same arguments. The loop ends on success, on any other error, or when the user
        // declines, and each retry adds a stack frame.
        boolean showDlg;
        Context ctx;

        try {
            Environment.setCurrentThreadContextClassLoader();
            ctx = EJBNode.getContext(ts, url, factory, pkgPrefixes, user, pwd);
            return ctx;
        } catch (NoClassDefFoundError ncdf) {
            showDlg = true;
        } catch (ClassNotFoundException cnfe) {
            showDlg = true;
        } catch (Throwable ex) {
            // Any other failure shows its message and skips the jar dialog.
            showDlg = false;
            LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("ejb.j2eecon.connfailedgeneralMsg") + " " + ex.toString(), ex);
        }
        if (showDlg) {
            ServerInfo si = (ServerInfo) serverList.get(server);
            boolean tryAgain = NeedJarPanel.doDialog(this, title, si.getClientJarMsg(), si.getJarName());
            if (tryAgain) {
                return doConnectCheck(server, ts, url, factory, pkgPrefixes, user, pwd);
            }
        }
        return null;
    }

    /**
     * @return the selected jndi factory
     */
    public String getJndiFactory() {
        // These getters read the node, so they report the last successful save, or the node's
        // values at construction, not the current controls.
        return n.getJndiFactory();
    }

    /**
     * @return the selected server URL
     */
    public String getJndiServerURL() {
        return n.getJndiServerURL();
    }

    /**
     * @return the selected pkg prefixes
     */
    public String getJndiPkgPrefixes() {
        return n.getJndiPkgPrefixes();

    }

    /**
     * @return the user
     */
    public String getUser() {
        return n.getUser();
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return n.getPassword();
    }

    /**
     * Holds the second constructor's argument until a save, then the saved built-in choice, or
     * null after a custom-mode save.
     */
    public String getAppServerType() {
        return this.appServerType;
    }

    public String getAppServerHost() {
        return this.appServerHost;
    }

    public String getAppServerPort() {
        return this.appServerPort;
    }

    /**
     * Returns false if called before setup() has created the radio.
     */
    public boolean getBuiltInServerOption() {
        if (builtInServer == null) {
            return false;
        }
        return builtInServer.isSelected();
    }

}
