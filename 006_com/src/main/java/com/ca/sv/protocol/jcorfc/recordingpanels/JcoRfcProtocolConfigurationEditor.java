/*
 * Builds a Swing form for the JCo RFC settings: a repository destination, a client destination and
 * a server destination, each given as a name plus a .properties project asset, along with one
 * function name. A caller first fills the form with initialize and then calls isEditorValid. The
 * recording step in this package reads the getters only after that call returns null. Names come
 * back trimmed, while property files come back as the picker's selected asset. The form keeps no
 * state beyond its own widgets.
 */
package com.ca.sv.protocol.jcorfc.recordingpanels;

import com.ca.sv.protocol.jcoidoc.JcoIdocProtocolConfigurationEditor;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.repo.ProjectAssetComboBox;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JcoRfcProtocolConfigurationEditor extends JPanel {

    private static final long serialVersionUID = 1L;
    private static final Logger log = LoggerFactory.getLogger(JcoIdocProtocolConfigurationEditor.class);
    /**
     * Every user-facing message is fetched from the module resource bundle once, when the class
     * loads; isEditorValid hands one of them back as the error text to show.
     */
    private static final String DEST_CANT_BE_BLANK = ModuleVSE.resources.get("vse.protocol.jcorfc.repository.dest.name.blank");
    private static final String REPOS_PROP_FILE_CANT_BE_BLANK = ModuleVSE.resources.get("vse.protocol.jcorfc.repository.dest.file.blank");
    /**
     * Preference key passed to the repository name combo together with the shared LisaPrefs
     * object; the client, server and function combos are each given a different key.
     */
    private static final String SERVER_RFC_REPOSITORY_NAME_KEY = "rfc.repositoryDestinationKey";
    private static final String CLIENT_CANT_BE_BLANK = ModuleVSE.resources.get("vse.protocol.jcorfc.listen.client.name.blank");
    private static final String CLIENT_PROP_FILE_CANT_BE_BLANK = ModuleVSE.resources.get("vse.protocol.jcorfc.listen.client.file.blank");
    private static final String DEST_PROP_FILE_CANT_BE_BLANK = ModuleVSE.resources.get("vse.protocol.jcorfc.liveinvocation.dest.file.blank");
    @NonNls
    private static final String FUNCTION_KEY = "vse.protocol.jcorfc.recorder.panel.function.key";
    private static final String FUNCTION_CANT_BE_BLANK = ModuleVSE.resources.get("vse.protocol.jcorfc.recorder.panel.function.blank");
    private JLabel reposPropFileLabel = new JLabel(ModuleVSE.resources.get("vse.protocol.jcorfc.repository.dest.file.label"), SwingConstants.RIGHT);
    /**
     * Each property file picker lists only project assets ending in .properties; the three pickers
     * are independent, so the same file may be chosen for more than one destination.
     */
    private ProjectAssetComboBox reposPropertyFile = new ProjectAssetComboBox(".properties");
    private JLabel reposSystemNameLabel = new JLabel(ModuleVSE.resources.get("vse.protocol.jcorfc.repository.dest.name.label"), SwingConstants.RIGHT);
    private PrefillCombo reposSystemName = new PrefillCombo(SERVER_RFC_REPOSITORY_NAME_KEY, null, null, LisaPrefs.getLisaPrefsObj(), true, null);
    private JLabel clientPropFileLabel = new LisaLabel(ModuleVSE.resources.get("vse.protocol.jcorfc.listen.client.file.label"));
    private ProjectAssetComboBox clientPropertyFile = new ProjectAssetComboBox(".properties");
    private JLabel clientSystemNameLabel = new LisaLabel(ModuleVSE.resources.get("vse.protocol.jcorfc.listen.client.name.label"));
    private PrefillCombo clientSystemName = new PrefillCombo("IDocProtocolConfigurationEditor.clientRFCDestinationNameKey", null, null, LisaPrefs.getLisaPrefsObj(), true, null);
    private JLabel destPropFileLabel = new LisaLabel(ModuleVSE.resources.get("vse.protocol.jcorfc.liveinvocation.dest.file.label"));
    private ProjectAssetComboBox destPropertyFile = new ProjectAssetComboBox(".properties");
    private JLabel destSystemNameLabel = new LisaLabel(ModuleVSE.resources.get("vse.protocol.jcorfc.liveinvocation.dest.name.label"));
    private PrefillCombo destSystemName = new PrefillCombo("IDocProtocolConfigurationEditor.serverRFCDestinationNameKey", null, null, LisaPrefs.getLisaPrefsObj(), true, null);
    @NonNls
    private final JLabel functionLabel = new LisaLabel(ModuleVSE.resources.get("vse.protocol.jcorfc.recorder.panel.function"));
    private final PrefillCombo functionName = new PrefillCombo(FUNCTION_KEY, null, null, LisaPrefs.getLisaPrefsObj(), true, null);

    /**
     * Every widget is added under a string name that the expression layout, named after this
     * class, uses to place it; some calls give the name first and some second, and both are forms
     * of Container.add. The three separators split the form into repository, client, server and
     * function sections.
     */
    public JcoRfcProtocolConfigurationEditor() {
        setLayout(new ExpressionLayout("JcoRfcProtocolConfigurationEditor"));
        add(reposPropFileLabel, "reposPropertyFileLabel");
        add(reposSystemNameLabel, "reposSystemNameLabel");
        add(reposSystemName.getComponent(), "reposSystemName");
        add(reposPropertyFile, "reposPropertyFile");
        add("separator1", new JSeparator(JSeparator.HORIZONTAL));
        add(clientPropFileLabel, "clientPropertyFileLabel");
        add(clientSystemNameLabel, "clientSystemNameLabel");
        add(clientSystemName.getComponent(), "clientSystemName");
        add(clientPropertyFile, "clientPropertyFile");
        add("separator2", new JSeparator(JSeparator.HORIZONTAL));
        add("destPropertyFileLabel", destPropFileLabel);
        add("destSystemNameLabel", destSystemNameLabel);
        add(destSystemName.getComponent(), "destSystemName");
        add(destPropertyFile, "destPropertyFile");
        add("separator3", new JSeparator(JSeparator.HORIZONTAL));
        add("functionLabel", functionLabel);
        add("functionName", functionName.getComponent());
    }

    /**
     * Checks the fields in a fixed order: repository name and file, client name and file, server
     * name and file, then the function. It returns the message for the first blank field, or null
     * when none is blank. For example, if every field is filled except the client file and the
     * function, the result is the client file message and the function is never checked.
     */
    public String isEditorValid() {
        if (StrUtil.isEmpty(reposSystemName.getText()))
            return DEST_CANT_BE_BLANK;
        if (StrUtil.isEmpty(reposPropertyFile.getSelectedFileName()))
            return REPOS_PROP_FILE_CANT_BE_BLANK;
        if (StrUtil.isEmpty(clientSystemName.getText()))
            return CLIENT_CANT_BE_BLANK;
        if (StrUtil.isEmpty(clientPropertyFile.getSelectedFileName()))
            return CLIENT_PROP_FILE_CANT_BE_BLANK;
        if (StrUtil.isEmpty(destSystemName.getText()))
            return DEST_CANT_BE_BLANK;
        if (StrUtil.isEmpty(destPropertyFile.getSelectedFileName()))
            return DEST_PROP_FILE_CANT_BE_BLANK;
        if (StrUtil.isEmpty(functionName.getText()))
            return FUNCTION_CANT_BE_BLANK;
        return null;
    }

    /**
     * Copies stored settings into the widgets, setting file pickers by file name and name combos
     * by text. The function name must not be null, since isEmpty is called on it; the recording
     * step passes an empty string when no function is stored.
     */
    public void initialize(String reposSystemName, String reposPropertyFile, String clientSystemName, String clientPropertyFile, String destSystemName, String destPropertyFile, String functionName) {
        this.reposPropertyFile.setSelectedFileName(reposPropertyFile);
        this.reposSystemName.setText(reposSystemName);
        this.clientPropertyFile.setSelectedFileName(clientPropertyFile);
        this.clientSystemName.setText(clientSystemName);
        this.destPropertyFile.setSelectedFileName(destPropertyFile);
        this.destSystemName.setText(destSystemName);
        // An empty function name leaves the combo's current text as it is rather than clearing it.
        if (!functionName.isEmpty()) {
            this.functionName.setText(functionName);
        }
    }

    /**
     * File getters return the picker's selected asset, whereas isEditorValid tests
     * getSelectedFileName; both come from the same picker selection.
     */
    public String getReposPropertyFile() {
        return this.reposPropertyFile.getSelectedAsset();
    }

    /**
     * Name getters strip surrounding whitespace, so " DEV " is returned as "DEV", while validation
     * tests the untrimmed text.
     */
    public String getReposSystemName() {
        return this.reposSystemName.getText().trim();
    }

    public String getClientPropertyFile() {
        return this.clientPropertyFile.getSelectedAsset();
    }

    public String getClientSystemName() {
        return this.clientSystemName.getText().trim();
    }

    public String getDestPropertyFile() {
        return this.destPropertyFile.getSelectedAsset();
    }

    public String getDestSystemName() {
        return this.destSystemName.getText().trim();
    }

    public String getFunctionName() {
        return this.functionName.getText().trim();
    }
}
