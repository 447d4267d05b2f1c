/*
 * Collects the settings for building a virtual service from a directory of request/response pair
 * files and stores them on the VSFromRRPairsTransportProtocol handed to the constructor. The panel
 * holds a working transport protocol, which the Configure button can replace and configure in a
 * nested RecordingWizard. activate loads the directory and protocol from the handler into the
 * fields. save runs isEditorValid first and writes directory, protocol, binary flag and encoding
 * back to the handler only when validation passes. modelCreated clears the fields so the next
 * wizard run starts empty.
 */
package com.obvelor.lisa.vse.stateful.protocol.rrpairs;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.VSERecorderAction;
import com.obvelor.lisa.vse.stateful.recorder.WizardPhase;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.TextMessage;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as both the wizard step and the single action listener for the protocol combo and the
 * Configure button; actionPerformed tells them apart by event source.
 */
public class VSFromRRPairsDefinitionsPanel extends WizardStep implements ActionListener {

    private static final Logger log = LoggerFactory.getLogger(VSFromRRPairsDefinitionsPanel.class);

    /**
     * Preference key under which the directory combo remembers earlier entries between sessions.
     */
    private static final String RR_PREFILL_KEY = "vse.rr.dir.key";

    /**
     * Protocol categories offered in the transport combo; only protocols of these types are
     * listed.
     */
    private static final ProtocolInfo.Type[] TRANSPORTS = {ProtocolInfo.Type.TRANSPORT, ProtocolInfo.Type.HYBRID, ProtocolInfo.Type.STANDALONE };

    private static final TextMessage header = new TextMessage(ModuleVSE.resources.get("rrpairs.VSFromRRPairsDefinitionsPanel.LABEL.header"), true);

    @NonNls
    private PrefillCombo rrDir;

    @NonNls
    private JComboBox protocol;

    @NonNls
    private JButton configure;

    @NonNls
    private JCheckBox isBinary;

    @NonNls
    private PrefillCombo encoding;

    private VSFromRRPairsTransportProtocol protocolHandler;
    /**
     * Working copy of the delegate protocol, initially taken from the handler; it reaches the
     * handler only through save, so Configure changes are discarded if save is never called.
     */
    private TransportProtocol transportProtocol;
    private RecordingWizard wizard;

    @NonNls
    public VSFromRRPairsDefinitionsPanel(RecordingWizard wizard, VSFromRRPairsTransportProtocol protocolHandler) {
        super();
        this.protocolHandler = protocolHandler;
        this.wizard = wizard;
        setLayout(new ExpressionLayout("VSFromRRPairsDefinitionsPanel"));
        setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));

        // Directory field backed by stored preferences; saveCurrentEntry in save and modelCreated
        // adds the typed value to its history.
        rrDir = new PrefillCombo(RR_PREFILL_KEY, null, null, LisaPrefs.getLisaPrefsObj(), false, null);
        protocol = new JComboBox(ProtocolInfo.getProtocolInfos(true, TRANSPORTS));
        configure = new JButton(ModuleVSE.resources.get("rrpairs.VSFromRRPairsDefinitionsPanel.LABEL.configure"));
        rrDir.addAction(ModuleVSE.resources.get("rrpairs.VSFromRRPairsDefinitionsPanel.LABEL.browse.fs"),
                        ModuleVSE.resources.getIcon("rrpairs.VSFromRRPairsDefinitionsPanel.icon.browse"),
                        new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                File dir = LisaBrowseForStreamButton
                                                .browseForDirectory(ModuleVSE.resources.get("rrpairs.VSFromRRPairsDefinitionsPanel.LABEL.chooser.title"), 
                                                                     rrDir.getText(), rrDir.getComponent());
                                if (dir != null) {
                                    String dirName = dir.getAbsolutePath();
                                    // The field changes only when the chooser returns a non-blank
                                    // path; a cancelled chooser leaves the existing text as it
                                    // was.
                                    if (StringUtils.isNotBlank(dirName)) { rrDir.setText(dirName); }
                                }
                            }
                        });

        protocol.addActionListener(this);
        configure.addActionListener(this);
        // Configure starts enabled only if the handler already has a delegate protocol; afterwards
        // the combo listener enables it whenever an item is selected.
        transportProtocol = protocolHandler.getTransportProtocol();
        if (transportProtocol == null) {
            configure.setEnabled(false);
        } else {
            configure.setEnabled(true);
        }
        isBinary = new JCheckBox(ModuleVSE.resources.get("rrpairs.VSFromRRPairsDefinitionsPanel.LABEL.isBinary"));
        isBinary.setSelected(false);
        // The encoding combo has its own preference key, so its history is kept apart from the
        // directory history.
        encoding = new PrefillCombo("vse.vsfromrrpairs.encoding.key", null, null, LisaPrefs.getLisaPrefsObj(), false, null);
        
        add("rrLabel", new JLabel(ModuleVSE.resources.get("rrpairs.VSFromRRPairsDefinitionsPanel.LABEL.rrpairs.dir"), SwingConstants.RIGHT));
        add("rr", rrDir.getComponent());
        add("protocolLabel", new JLabel(ModuleVSE.resources.get("rrpairs.VSFromRRPairsDefinitionsPanel.LABEL.transport.protocol"), SwingConstants.RIGHT));
        add("protocol", protocol);
        add("configure", configure);
        add("isBinary", isBinary);
        add("encodingLabel",
                        new JLabel(ModuleVSE.resources.get("rrpairs.VSFromRRPairsDefinitionsPanel.LABEL.encoding"),
                                        SwingConstants.RIGHT));
        add("encoding", encoding.getComponent());
    }

    /**
     * Called when this panel is shown.
     */
    public void activate() {
        // Selects the combo entry whose class name matches the working protocol, so the combo
        // reflects a protocol that is already configured; with no protocol the current selection
        // stays.
        rrDir.setText(protocolHandler.getRrDir());
        if (transportProtocol != null)
            protocol.setSelectedItem(ProtocolInfo.getProtocolInfo(transportProtocol.getClass().getName()));
    }

    public Component getHeaderComponent() {
        return header.getComponent();
    }

    public boolean save() {
        String rrVal = rrDir.getText();
        String err = isEditorValid();
        if (err == null) {
            try {
                rrDir.saveCurrentEntry();
                // Saves the directory as a property string relative to the current project's
                // canonical directory; getCanonicalPath can throw, which the catch below reports
                // as an error dialog with the result false.
                protocolHandler.setRrDir(ProjectManager.convertPathToPropertyString(rrVal,
                                                                                    LisaFrame.getLisaMainPanel()
                                                                                            .getCurrentProject().getProjectDir().getCanonicalPath()));
                // Pushes the working protocol, which may be a new instance created by Configure
                // rather than the one the handler started with.
                protocolHandler.setTransportProtocol(transportProtocol);
                protocolHandler.setBinary(isBinary.isSelected());
                protocolHandler.setEncoding(encoding.getText());
                return true;
            } catch (Exception e1) {
                LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, e1.getMessage(), e1);
                return false;
            }
        } else {
            LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, err);
            return false;
        }
    }

    /**
     * Returns null if the values in the fields make sense for saving, otherwise the validation message.
     */
    protected String isEditorValid() {
        // Validation requires a configured protocol before it looks at the directory, so choosing
        // a protocol in the combo without pressing Configure is not enough when none was set.
        if (transportProtocol == null) {
            return ModuleVSE.resources.get("rrpairs.VSFromRRPairsDefinitionsPanel.VALIDATION.no.configured.transport.protocol");
        }

        String rrVal = rrDir.getText();

        if (StrUtil.isEmpty(rrVal)) {
            return ModuleVSE.resources.get("rrpairs.VSFromRRPairsDefinitionsPanel.VALIDATION.rrdir.not.selected");
        }

        // The directory text may contain properties, so it is expanded against the wizard's
        // TestExec; if parsing returns null, the raw text is used as the path.
        String parsedRRVal = wizard.getTestExec().parseInState(rrVal);
        String pathVal = (parsedRRVal == null) ? rrVal : parsedRRVal;
        Path rrFilesPath = Paths.get(pathVal);
        try {
            // Besides existing, the directory must pass RRPairUtils.isValidRRPairDir, so a
            // directory with no pair files is rejected with its own message.
            if (!RRPairUtils.isValidRRPairDir(rrFilesPath)) return ModuleVSE.resources.get("rrpairs.VSFromRRPairsDefinitionsPanel.VALIDATION.no.rrs.in.rrdir");
        } catch (IOException ioe) {
            log.error(ioe.getMessage(), ioe);
            // A read failure is logged and reported with the resolved path, not the raw text, so
            // the user sees which directory was actually read.
            return ModuleVSE.resources.get("rrpairs.VSFromRRPairsDefinitionsPanel.EX.dir_read_failed", pathVal);
        }
        return null;
    }

    protected void modelCreated(TestCaseEditor ted) {
        // Records the last entry in the combo history before clearing it, then resets binary and
        // encoding to their empty defaults.
        rrDir.saveCurrentEntry();
        rrDir.setText(null);
        isBinary.setSelected(false);
        encoding.setText(null);
    }

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source.equals(findTextField(rrDir.getComponent()))) {
            // nothing to do for now
        } else if (source.equals(protocol)) {
            // transport protocol selection changed
            configure.setEnabled(protocol.getSelectedItem() != null);
        } else if (source.equals(configure)) {
            ProtocolInfo pi = (ProtocolInfo) protocol.getSelectedItem();
            TransportProtocol tpTemp = pi.createTransportProtocol();
            // A throwaway instance is created just to compare class names; the existing working
            // protocol and its settings are kept when the same protocol type is selected again,
            // and are replaced only when the type changes or none exists.
            if (transportProtocol == null || !StringUtils.equals(tpTemp.getClass().getName(), transportProtocol.getClass().getName())) {
                transportProtocol = pi.createTransportProtocol();
                if (transportProtocol != null) {
                    // A new delegate inherits the handler's desensitize, output-as-object and
                    // treat-all-as-stateless flags, so it records under the same options as the
                    // handler.
                    transportProtocol.setDesensitize(protocolHandler.isDesensitize());
                    transportProtocol.setOutputAsObject(protocolHandler.isOutputAsObject());
                    transportProtocol.setTreatAllAsStateless(protocolHandler.isTreatAllAsStateless());
                }
            }

            // The nested wizard gets the delegate's configuration-phase steps and skips its
            // recording step, so it only configures the delegate, which is the object the nested
            // steps edit in place.
            RecordingWizard tempWizard = new RecordingWizard();
            tempWizard.getRecordingSession().setTransportProtocol(transportProtocol);
            tempWizard.skipStep("RecordingStep");
            WizardStep[] wizardSteps = transportProtocol.getWizardSteps(tempWizard, WizardPhase.CONFIGURATION);
            for (WizardStep wizardStep : wizardSteps) { tempWizard.addPanel(wizardStep, false); }
            tempWizard.skipStep("RecordingStep");
            tempWizard.showRecordingWizard(ModuleVSE.resources.get("rrpairs.VSFromRRPairsDefinitionsPanel.LABEL.config.title"), 0);
        }
    }

    /**
     * Depth-first search that returns the first JTextField inside a component tree, or null if
     * there is none; actionPerformed uses it to recognise events from the editor inside the
     * directory combo.
     */
    final static JTextField findTextField(Component c) {
        if (c instanceof JTextField) {
            return (JTextField) c;
        } else if (c instanceof Container) {
            Container bc = (Container) c;
            for (int i = 0; i < bc.getComponentCount(); i++) {
                JTextField tf = findTextField(bc.getComponent(i));
                if (tf != null) { return tf; }
            }
        }
        return null;
    }
}
