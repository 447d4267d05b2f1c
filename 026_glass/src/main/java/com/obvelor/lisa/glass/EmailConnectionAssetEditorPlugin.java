/*
 * Builds the Swing form that edits or only displays an EmailConnectionAsset, with one labeled row
 * each for host, security, port, authentication, user and password. getComponent creates the panel
 * once through addToGrid and setUpGUI, which fill the widgets from the asset and connect the
 * listeners. Changing the security combo resets the port to that mode's default, and changing the
 * authentication combo turns the user and password fields on or off. hasChanged, isEditorValid and
 * updatePayload read the widgets, so they need setUpGUI to have run; updatePayload writes the
 * widget values back into the asset.
 */
package com.obvelor.lisa.glass;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ui.DefaultMutableGridManager;
import com.obvelor.lisa.asset.ui.MutableGridManager;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPlugin;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.MutableGrid;
import com.obvelor.util.swing.PrefillCombo;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;

public class EmailConnectionAssetEditorPlugin implements SpecPayloadEditorPlugin {

    @NonNls 
    public static final String copyrightNotice = "Copyright 2014 Example Vendor.  All rights reserved";
    @NonNls 
    public static final String CLASS = "com.obvelor.lisa.glass.EmailConnectionAssetEditorPlugin";

    private EmailConnectionAsset emailAsset;
    private boolean readOnly;
    private JPanel panel;
    private PrefillCombo host;
    private JComboBox<String> security;
    private PrefillCombo port;
    private JComboBox<String> authentication;
    private PrefillCombo user;
    private JPasswordField pwd;
    /**
     * The array index is the value stored as the asset's security, 0 for none and 1 for SSL/TLS,
     * so the order must match createInstance and getPortList.
     */
    private static final String[] encTypes = {
        GlassModule.resources.get("email.security.none"),
        GlassModule.resources.get("email.security.ssltls")
    };
    /**
     * The index is the value stored as the asset's authentication, 0 for off and 1 for password,
     * which is the order enableOrDisableUsrPwd and isEditorValid switch on.
     */
    private static final String[] authenticationTypes = {
        GlassModule.resources.get("email.authentication.off"),
        GlassModule.resources.get("email.authentication.password")
    };


    /**
     * Creates an editor for the given asset, or a viewer when readOnly is set.
     * @param emailAsset the asset shown and edited
     * @param readOnly true to show the fields without allowing changes
     */
    public EmailConnectionAssetEditorPlugin(EmailConnectionAsset emailAsset, boolean readOnly) {
        this.emailAsset = emailAsset;
        this.readOnly = readOnly;
    }

    /**
     * Set up the GUI components for the editor panel
     * @param grid the grid the components are added to
     * @param readOnly true to disable the components
     */
    @SuppressWarnings("serial")
    protected void setUpGUI(MutableGrid<Component> grid, boolean readOnly) {

        // host
        host = new PrefillCombo(getClass().getName() + ".server", null, LisaPrefs.getLisaPrefsObj(), true, null);
        host.setTooltipText(GlassModule.resources.get("email.server.tooltip"));
        host.setText(emailAsset.getHost());
        host.setEnabled(!readOnly);
        grid.add(new Component[] { new JLabel(GlassModule.resources.get("email.server.label"), SwingConstants.RIGHT), null, host.getComponent() });     

        // security
        security = new JComboBox<String>(encTypes);
        security.setEditable(false);
        // JComboBox.setSelectedIndex throws IllegalArgumentException for an index outside 0 to 1,
        // so the asset's security must be one of the two listed types.
        security.setSelectedIndex(emailAsset.getSecurity());
        security.setToolTipText(GlassModule.resources.get("email.security.tooltip"));
        security.setEnabled(!readOnly);
        // The listener is added after the first selection is set, so setting up the form does not
        // fire it. A later change passes an empty port, which replaces the port text with the
        // default of the new type, for example "465" after choosing SSL/TLS.
        security.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                setPortPerSecurity("",security.getSelectedIndex());
            }
        }); 
        grid.add(new Component[] { new JLabel(GlassModule.resources.get("email.security.label"), SwingConstants.RIGHT), null, security });

        // port
        port = new PrefillCombo(getClass().getName() + ".port", null, getPortList(emailAsset.getSecurity()), LisaPrefs.getLisaPrefsObj(), true, null);
        port.setTooltipText(GlassModule.resources.get("email.port.tooltip"));
        port.setEnabled(!readOnly);
        // This call runs after the port combo exists, so a port already stored in the asset is
        // kept; only an empty port falls back to the default for the selected security type.
        setPortPerSecurity(emailAsset.getPort(), security.getSelectedIndex());
        grid.add(new Component[] { new JLabel(GlassModule.resources.get("email.port.label"), SwingConstants.RIGHT), null, port.getComponent() });

        // authentication
        authentication = new JComboBox<String>(authenticationTypes);
        authentication.setEditable(false);
        authentication.setSelectedIndex(emailAsset.getAuthentication());
        authentication.setToolTipText(GlassModule.resources.get("email.authentication.tooltip"));
        authentication.setEnabled(!readOnly);
        authentication.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                enableOrDisableUsrPwd(authentication.getSelectedIndex());
            }
        }); 
        grid.add(new Component[] { new JLabel(GlassModule.resources.get("email.authentication.label"), SwingConstants.RIGHT), null, authentication });

        // user
        user = new PrefillCombo(getClass().getName() + ".user", null, LisaPrefs.getLisaPrefsObj(), true, null);
        user.setTooltipText(GlassModule.resources.get("email.username.tooltip"));
        user.setText(emailAsset.getUser());
        user.setEnabled(!readOnly);
        grid.add(new Component[] { new JLabel(GlassModule.resources.get("email.username.label"), SwingConstants.RIGHT), null, user.getComponent() });

        // password
        pwd = new JPasswordField();
        pwd.setToolTipText(GlassModule.resources.get("email.password.tooltip"));
        pwd.setText(emailAsset.getPassword());
        pwd.setEnabled(!readOnly);
        // This has to run after both user and pwd exist because it touches both. When
        // authentication is off it clears them, so updatePayload then saves empty user and
        // password values.
        enableOrDisableUsrPwd(authentication.getSelectedIndex());
        grid.add(new Component[] { new JLabel(GlassModule.resources.get("email.password.label"), SwingConstants.RIGHT), null, pwd });
    }

    /**
     * Shows the given port, or the default port of the security type when none is given.
     * @param selectedPort the port to show, may be empty
     * @param indx the selected security type
     */
    private void setPortPerSecurity(String selectedPort, int indx){        
        // Returns without doing anything when the port widget has not been built yet.
        if (port == null){
            return;
        }
        if (StrUtil.isNotEmpty(selectedPort)){
            port.setText(selectedPort);
        } else {
            // The static list and the default change only when no port is given; for an unknown
            // type the list is null and the text stays as it was.
            String[] ports = getPortList(indx);
            port.setStaticList(ports);
            if ((ports != null) && (ports.length > 0)){
                port.setText(ports[0]);
            }
        }
    }

    /**
     * Enables the user and password fields for password authentication,
     * otherwise disables and clears them.
     * @param indx the selected authentication type
     */
    private void enableOrDisableUsrPwd(int indx){
        switch (indx){
            case 0:
                // Clearing the text as well as disabling the fields keeps credentials out of the
                // asset once authentication is turned off.
                user.setEnabled(false);
                pwd.setEnabled(false);
                user.setText("");
                pwd.setText("");
                break;
            case 1:
                // Password authentication turns the fields back on only in an editor, so a viewer
                // keeps them disabled.
                user.setEnabled(!readOnly);
                pwd.setEnabled(!readOnly);
                break;
            default:
                break;
        }
    }

    /**
     * @param type the security type
     * @return the default SMTP ports of the security type, or null if it is unknown
     */
    private String[] getPortList(int type){
        // Gives the standard SMTP port for each security type, 25 for none and 465 for SSL/TLS, as
        // a one-element list for the port combo.
        String[] listPort = null;
        switch (type){
            case 0:
                listPort = new String[1];
                listPort[0] = "25";
                break;
            case 1:
                listPort = new String[1];
                listPort[0] = "465";
                break;
            default:
                break;
        }
        return listPort;
    }

    @Override
    public JComponent getOuterControl(boolean largeUI) {
        return null;
    }

    @Override
    public void setPro(boolean cm) {
    }

    @Override
    public void addToGrid(MutableGridManager gman) {
        MutableGrid<Component> grid = gman.getGrid();
        setUpGUI(grid, readOnly);
    }

    @Override
    public JComponent getComponent(boolean withPrettyPrint) {
        // The panel is built on the first call and reused afterward, so later calls get the same
        // widgets that hasChanged and updatePayload read.
        if (panel == null) {
            DefaultMutableGridManager gman = new DefaultMutableGridManager();
            addToGrid(gman);
            panel = gman.getPanel();
        }
        return panel;
    }

    /**
     * Compares two strings, treating null and empty as equal.
     * @param s1 first string
     * @param s2 second string
     * @return true if both are equal
     */
    private static boolean stringEquals(String s1, String s2) {
        return (StrUtil.isEmpty(s1)) ? StrUtil.isEmpty(s2) : s1.equals(s2);
    }

    @Override
    public boolean hasChanged() {
        // Empty and null text count as the same through stringEquals, so a field left blank
        // matches an asset value of null. The password char array is turned into a String so it
        // can be compared.
        return !stringEquals(host.getText(), emailAsset.getHost())
            || (security.getSelectedIndex() != emailAsset.getSecurity())
            || !stringEquals(port.getText(), emailAsset.getPort())
            || (authentication.getSelectedIndex() != emailAsset.getAuthentication())
            || !stringEquals(user.getText(), emailAsset.getUser())
            || !stringEquals(String.valueOf(pwd.getPassword()), emailAsset.getPassword());
    }

    @Override
    public String isEditorValid() {
        String missing = "";
        // The names of missing fields are gathered into a comma-separated list; for example, an
        // empty host with password authentication and an empty user gives the server label, ", ",
        // and then the username label.
        if (StrUtil.isEmpty(host.getText())) {
            missing = GlassModule.resources.get("email.server.missing.label");
        }
        int auth = authentication.getSelectedIndex();
        // User and password are required only for index 1, password authentication.
        switch (auth){
            case 1:
                if (StrUtil.isEmpty(user.getText())) {
                    missing += (missing.isEmpty()) ? "" : ", ";
                    missing += GlassModule.resources.get("email.username.missing.label");
                }
                if (StrUtil.isEmpty(String.valueOf(pwd.getPassword()))) {
                    missing += (missing.isEmpty()) ? "" : ", ";
                    missing += GlassModule.resources.get("email.password.missing.label");
                }
                break;
            default:
                break;
        }
        // Returns null when nothing is missing, and otherwise the required-field message built
        // around the list.
        return missing.isEmpty() ? null : GlassModule.resources.get("email.required.field.missing", missing);
    }

    @Override
    public void updatePayload() {
        // Every widget value is copied back, and the combo indexes become the asset's security and
        // authentication ints with no further mapping.
        emailAsset.setHost(host.getText());
        emailAsset.setSecurity(security.getSelectedIndex());
        emailAsset.setPort(port.getText());
        emailAsset.setAuthentication(authentication.getSelectedIndex());
        emailAsset.setUser(user.getText());
        emailAsset.setPassword(String.valueOf(pwd.getPassword()));
    }

    @Override
    public void assetContextChanged(AssetContext ctx) {
    }  

}
