/*
 * Builds and runs the first step of a recording wizard. The user names the service image file and
 * chooses to create it or merge into it, and picks an optional traffic file to import, a transport
 * protocol, navigation tolerances, an export file, and a model file with its output style. setup
 * lays out a two-tab form, and the Fields constants can hide some of its rows; each visible row is
 * chained below the one before it. activate loads the controls from the wizard's recording session
 * and transport protocol, while crossVerify keeps the create/merge choices and the tolerance boxes
 * in step with the typed file name and the stateless checkbox. save writes the controls back into
 * the session configuration and validates them, asks for confirmation where needed, then builds or
 * reads the service image and hands it and the protocol to the session.
 */
package com.obvelor.lisa.vse.stateful.recorder;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.TestCaseTypeData;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.NavigationTolerance;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.xml.DiscoveryContext;
import com.obvelor.lisa.vse.stateful.model.xml.MergeDataContext;
import com.obvelor.lisa.vse.stateful.model.xml.RawTrafficContext;
import com.obvelor.lisa.vse.stateful.model.xml.ServiceImageContext;
import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.sieditor.ServiceImageEditor;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.TextMessage;
import com.obvelor.util.swing.controls.BrowseForStreamButton;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Serves as its own ActionListener for the stateless checkbox and the load-session button; every
 * other control gets an anonymous listener inside setup.
 */
public final class InitializePanel extends WizardStep implements ActionListener {
    
    @NonNls
    public static final String copyrightNotice = "Copyright 2014 Example Vendor.  All rights reserved";

    /**
     * Read once when the class loads and lower-cased, so "XML" also counts as xml; any other
     * value, or a missing property's default other than xml, selects the plain editor through
     * EDITOR_TYPE.
     */
    private static final String editorType = System.getProperty("lisa.response.editor.type", "xml").toLowerCase();

    @NonNls
    public static final EditorType EDITOR_TYPE =
        "xml".equals(editorType) ? EditorType.XML : EditorType.PLAIN;

    /**
     * Filter shared by the import and export browse buttons; the service image and model buttons
     * use their own type-specific filters.
     */
    static final SimpleFileFilter XML_FILES = new SimpleFileFilter(new String []{"xml" }, ModuleVSE.resources.get("autogen.vse.stateful.recorder.InitializePanel.str.1"));
    /**
     * Protocol categories offered in the protocol combo, passed to ProtocolInfo.getProtocolInfos
     * together with true.
     */
    private static final ProtocolInfo.Type []TRANSPORTS = { ProtocolInfo.Type.TRANSPORT, ProtocolInfo.Type.HYBRID, ProtocolInfo.Type.STANDALONE };
    
    /**
     * Layout names of every right-aligned row label except nameLabel itself; createNLConstraint
     * makes nameLabel as wide as the widest of those still shown, so all label columns line up.
     */
    @NonNls
    private static final List<String> LABEL_NAMES =
        Arrays.asList(new String[] { "importLabel", "protocolLabel", "navLabel", "exportLabel", "modelLabel", "styleLabel" });
    
    /**
     * History keys for the PrefillCombo controls; entries are added through saveThisEntry during
     * save.
     */
    private static final String IMPORT_FILES_KEY = "lisa.vse.recorder.import.files";
    private static final String EXPORT_FILES_KEY = "lisa.vse.recorder.export.files";
    private static final String MODEL_FILES_KEY = "lisa.vse.recorder.model.files";

    /**
     * Owning wizard, which supplies the recording session, the transport protocol, the test exec
     * used to expand file names, and the Next/Finish buttons.
     */
    private RecordingWizard wizard;
    
    private TextMessage header;
    private PrefillCombo fileName;
    private JRadioButton createReplace;
    private JRadioButton mergeInto;
    private PrefillCombo importFileName;
    private JComboBox<ProtocolInfo> protocol;
    private JCheckBox desensitize;
    private JCheckBox treatAllAsStateless;
    private JComboBox<NavigationTolerance> nonLeafTolerance;
    private JComboBox<NavigationTolerance> leafTolerance;
    private PrefillCombo exportFileName;
    private PrefillCombo modelFileName;
    private JRadioButton useFlexible;
    private JRadioButton useEfficient;
    private JButton loadVRS;
    private JCheckBox allowDupSpecificTransactions;
    private NetBeansEditorPanel notes;
    
    /**
     * Assigned by createOrUpdateServiceImage during save and then given to the session; it stays
     * null until a save gets that far.
     */
    private ServiceImage serviceImage;

    /**
     * inst becomes the header text. The rows named in fieldsToHide are left out once, here, and
     * nothing in this class adds them back later.
     */
    InitializePanel(RecordingWizard w, String inst, Fields... fieldsToHide) {
        wizard = w;
        header = new TextMessage(inst, true);
        setup(fieldsToHide);
    }

    private void setup(Fields... fieldsToHide) {
        setLayout(new GridLayout(1, 1));

        JTabbedPane tabs = new JTabbedPane();
        ButtonGroup outputGroup = new ButtonGroup();
        ButtonGroup styleGroup = new ButtonGroup();
        
        // Each optional row below checks this list; a constant not in the array leaves its row
        // visible.
        List<Fields> hideThese = Arrays.asList(fieldsToHide);

        JPanel basics = new JPanel(new ExpressionLayout());

        // Uses its own history key rather than one of the three constants above; the other
        // PrefillCombos are built the same way.
        fileName = new PrefillCombo("lisa.vse.si.editor.prefill", null, null, LisaPrefs.getLisaPrefsObj(), false, this);
        createReplace = new JRadioButton(ModuleLegacy.resources.get("vse.recorder.init.create"), true);
        mergeInto = new JRadioButton(ModuleLegacy.resources.get("vse.recorder.init.merge"), false);
        importFileName = new PrefillCombo(IMPORT_FILES_KEY, null, null, LisaPrefs.getLisaPrefsObj(), false, this);
        protocol = new JComboBox<ProtocolInfo>(ProtocolInfo.getProtocolInfos(true, TRANSPORTS));
        desensitize = new JCheckBox(ModuleLegacy.resources.get("vse.recorder.init.desensitize"));
        treatAllAsStateless = new JCheckBox(ModuleLegacy.resources.get("vse.recorder.init.all.stateless"), false);
        allowDupSpecificTransactions = new JCheckBox(ModuleVSE.resources.get("vse.recorder.java.classestorecord.allow.dups"), false);
        nonLeafTolerance = new JComboBox<NavigationTolerance>(NavigationTolerance.values());
        leafTolerance = new JComboBox<NavigationTolerance>(NavigationTolerance.values());
        exportFileName = new PrefillCombo(EXPORT_FILES_KEY, null, null, LisaPrefs.getLisaPrefsObj(), false, this);
        modelFileName = new PrefillCombo(MODEL_FILES_KEY, null, null, LisaPrefs.getLisaPrefsObj(), false, this);
        useFlexible = new JRadioButton(ModuleLegacy.resources.get("vse.recorder.init.use.flexible"), false);
        useEfficient = new JRadioButton(ModuleLegacy.resources.get("vse.recorder.init.use.efficient"), true);
        loadVRS = ButtonManager.makeIconButton(ModuleLegacy.resources.get("vse.recorder.init.load.vrs.tip"), 
                                               ModuleLegacy.resources.getIcon("vse.recorder.init.load.vrs.icon"), "loadVRS");
        notes = createTextEditor();
        
        // Only the import button passes true as its first argument and keeps classpath and URL
        // sources available; for the other three, those sources are switched off by the
        // setDoClasspath and setDoURL calls below.
        BrowseForStreamButton sib = new BrowseForStreamButton(false, ServiceImageEditor.FILE_FILTER, fileName.getComponent(), false);
        BrowseForStreamButton inb = new BrowseForStreamButton(true, XML_FILES, importFileName.getComponent(), false);
        BrowseForStreamButton enb = new BrowseForStreamButton(false, XML_FILES, exportFileName.getComponent(), false);
        BrowseForStreamButton mnb = new BrowseForStreamButton(false, TestCaseTypeData.getFileFilterForType(TestCaseTypeData.Type.VS_MODEL), 
                                                              modelFileName.getComponent(), false);
        
        sib.setIcons(GuiMenuBar.fileSysIcon, GuiMenuBar.classPathIcon, GuiMenuBar.urlIcon);
        sib.setDoClasspath(false);
        sib.setDoURL(false);
        inb.setIcons(GuiMenuBar.fileSysIcon, GuiMenuBar.classPathIcon, GuiMenuBar.urlIcon);
        enb.setIcons(GuiMenuBar.fileSysIcon, GuiMenuBar.classPathIcon, GuiMenuBar.urlIcon);
        enb.setDoClasspath(false);
        enb.setDoURL(false);
        mnb.setIcons(GuiMenuBar.fileSysIcon, GuiMenuBar.classPathIcon, GuiMenuBar.urlIcon);
        mnb.setDoClasspath(false);
        mnb.setDoURL(false);
        
        desensitize.setToolTipText(ModuleLegacy.resources.get("vse.recorder.init.desensitize.tooltip"));
        
        // Starting defaults only; activate calls prepopulateComponents, which replaces them with
        // the session's default tolerances.
        nonLeafTolerance.setSelectedItem(NavigationTolerance.WIDE);
        leafTolerance.setSelectedItem(NavigationTolerance.LOOSE);
        
        // A tiny preferred size stops the notes editor from driving the tab pane's preferred size;
        // the single-cell GridLayout still stretches the tabs to fill the panel.
        notes.setPreferredSize(new Dimension(10, 10));
        
        // Groups make each pair of radio buttons mutually exclusive: create/replace versus merge,
        // and flexible versus efficient output.
        outputGroup.add(createReplace);
        outputGroup.add(mergeInto);
        
        styleGroup.add(useFlexible);
        styleGroup.add(useEfficient);
        
        // The width expression names the other row labels, so createNLConstraint builds it only
        // from labels that are actually added.
        basics.add(new JLabel(ModuleLegacy.resources.get("vse.recorder.init.si.file.name"), SwingConstants.RIGHT), createNLConstraint(fieldsToHide));
        // The name field runs from just right of nameLabel up to 4 pixels before the browse
        // button, which is pinned to the parent's right edge.
        basics.add(fileName.getComponent(), "name = 'name'; x = nameLabel.rx + 4; h = nameLabel.h; place: rx = sib.x - 4");
        basics.add(sib.getComponent(), "name = 'sib'; y = nameLabel.y; h = nameLabel.h; " +
                                       "size: x = name.rx + 4; place: x = parent.rx - w");
        
        basics.add(createReplace, "name = 'cr'; x = name.x; y = nameLabel.by + 2");
        basics.add(mergeInto, "name = 'mi'; x = cr.rx + 4; y = cr.y");
        
        // prev holds the layout name of the lowest row so far. Each optional row is placed at
        // prev.by + 2 and then becomes prev. For example, hiding IMPORT and PROTOCOL puts
        // desensitize directly under the create/replace button.
        String prev = "cr";
        if (! hideThese.contains(Fields.IMPORT)) {
            basics.add(new JLabel(ModuleLegacy.resources.get("vse.recorder.init.import.traffic"), SwingConstants.RIGHT), 
                    "name = 'importLabel'; y = " + prev + ".by + 2; w = nameLabel.w; h = max(h, import.h, inb.h)");
            basics.add(importFileName.getComponent(), "name = 'import'; x = importLabel.rx + 4; " + 
                    "y = importLabel.y; h = importLabel.h; place: rx = inb.x - 4");
            basics.add(inb.getComponent(), "name = 'inb'; y = importLabel.y; h = importLabel.h; size: x = import.rx + 4; place: x = parent.rx - w");

            prev = "import";
        }
        
        if (! hideThese.contains(Fields.PROTOCOL)) {
            basics.add(new JLabel(ModuleLegacy.resources.get("vse.recorder.init.transport.protocol"), SwingConstants.RIGHT), 
                    "name = 'protocolLabel'; y = " + prev + ".by + 2; w = nameLabel.w; h = max(h, protocol.h)");
            basics.add(protocol, "name = 'protocol'; x = protocolLabel.rx + 4; " + 
                              "y = protocolLabel.y; h = protocolLabel.h; place: rx = parent.rx");
            
            prev = "protocol";
        }

        if (! hideThese.contains(Fields.DESENSITIZE)) {
            basics.add(desensitize, "name = 'desensitize'; x = name.x; y = " + prev + ".by + 2");
        
            prev = "desensitize";
        }
        
        if (! hideThese.contains(Fields.STATELESS)) {
            basics.add(treatAllAsStateless, "name = 'stateless'; x = name.x; y = " + prev + ".by + 2");
            
            prev = "stateless";
        }

        if (! hideThese.contains(Fields.ALLOWDUPESPECTXNS)) {
            basics.add(allowDupSpecificTransactions, "name = 'allowdst'; x = name.x; y = " + prev + ".by + 2");
            
            prev = "allowdst";
        }
        
        if (! hideThese.contains(Fields.NAVIGATION)) {
            basics.add(new JLabel(ModuleLegacy.resources.get("vse.recorder.init.default.nav"), SwingConstants.RIGHT), 
                    "name = 'navLabel'; y = " + prev + ".by + 2; w = nameLabel.w; h = max(h, nlt.h, ll.h, lt.h)");
            basics.add(nonLeafTolerance, "name = 'nlt'; x = navLabel.rx + 4; " + 
                                    "y = navLabel.y; h = navLabel.h; place: w = (parent.rx - x - ll.w - 8) / 2");
            basics.add(new JLabel(ModuleLegacy.resources.get("vse.recorder.init.default.last.nav")), 
                       "name = 'll'; x = nlt.rx + 4; y = navLabel.y; h = navLabel.h");
            basics.add(leafTolerance, "name = 'lt'; x = ll.rx + 4; " + 
                                      "y = navLabel.y; h = navLabel.h; place: rx = parent.rx");
            // The navigation row's four components share navLabel.y, so the bottom of nlt stands
            // for the whole row when the next row is placed.
            prev = "nlt";
        }
        
        if (! hideThese.contains(Fields.EXPORT)) {
            basics.add(new JLabel(ModuleLegacy.resources.get("vse.recorder.init.export.traffic"), SwingConstants.RIGHT), 
                    "name = 'exportLabel'; y = " + prev + ".by + 2; w = nameLabel.w; h = max(h, export.h, enb.h)");
            basics.add(exportFileName.getComponent(), "name = 'export'; x = exportLabel.rx + 4; " + 
                       "y = exportLabel.y; h = exportLabel.h; place: rx = enb.x - 4");
            basics.add(enb.getComponent(), "name = 'enb'; y = exportLabel.y; h = exportLabel.h; " +  
                       "size: x = export.rx + 4; place: x = parent.rx - w");
            
            prev = "export";
        }
        
        // The separator sits below whichever optional row is last; the model and style rows after
        // it are always shown.
        basics.add(new JSeparator(SwingConstants.HORIZONTAL), "name = 'sep'; y = " + prev + ".by + 2; place: rx = parent.rx");

        basics.add(new JLabel(ModuleLegacy.resources.get("vse.recorder.init.model.label"), SwingConstants.RIGHT), 
                   "name = 'modelLabel'; y = sep.by + 2; w = nameLabel.w; h = max(h, model.h, mnb.h)");

        basics.add(modelFileName.getComponent(), "name = 'model'; x = modelLabel.rx + 4; " + 
                                                 "y = modelLabel.y; h = modelLabel.h; place: rx = mnb.x - 4");
        basics.add(mnb.getComponent(), "name = 'mnb'; y = modelLabel.y; h = modelLabel.h; " +  
                                       "size: x = model.rx + 4; place: x = parent.rx - w");
        
        basics.add(new JLabel(ModuleLegacy.resources.get("vse.recorder.init.vsm.style"), SwingConstants.RIGHT),
                                       "name = 'styleLabel'; y = modelLabel.by + 2; w = nameLabel.w; h = max(h, flexible.h, efficient.h)");
        
        basics.add(useFlexible, "name = 'flexible'; x = styleLabel.rx + 4; y = styleLabel.y; h = styleLabel.h");
        basics.add(useEfficient, "name = 'efficient'; x = flexible.rx + 4; y = styleLabel.y; h = styleLabel.h");
        
        // Pinned to the bottom of the parent, but never placed less than 4 pixels below the style
        // row.
        basics.add(loadVRS, "name = 'loadVRS'; size: y = styleLabel.by + 4; place: y = parent.by - h");
        
        tabs.add(ModuleLegacy.resources.get("vse.recorder.init.basics"), basics);
        tabs.add(ModuleLegacy.resources.get("vse.recorder.init.notes"), notes);

        setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));

        add(tabs);

        // Sets the radio button states for whatever the name combo holds before any listener is
        // attached; from here on, the document listener below repeats this on every edit.
        crossVerify();
        
        // Every insert, removal or attribute change in the service image name re-runs crossVerify,
        // so the create/replace label and the merge option track the file's existence as the user
        // types.
        fileName.addDocumentListener(new DocumentListener() {

            @Override
            public void changedUpdate(DocumentEvent e) {
                crossVerify();
            }
    
            @Override
            public void insertUpdate(DocumentEvent e) {
                crossVerify();
            }
    
            @Override
            public void removeUpdate(DocumentEvent e) {
                crossVerify();
            }
            
        });

        // Both are routed through actionPerformed, which tells them apart by event source.
        treatAllAsStateless.addActionListener(this);
        loadVRS.addActionListener(this);

        // The wizard's Enter key binding is active only while the Basics tab (index 0) is showing
        // and is released while the Notes tab (index 1) is showing.
        tabs.addChangeListener(new ChangeListener() {
            
            @Override
            public void stateChanged(ChangeEvent event) {
                switch (tabs.getSelectedIndex()) {
                case 0:
                    wizard.bindEnterKey(InitializePanel.this);
                    break;
                    
                case 1:
                    wizard.unbindEnterKey(InitializePanel.this);
                    break;
                }
            }
        });

        // The allow duplicate specific transaction names box needs to be synced with the protocol type.
        // Certain protocols don't allow it.  If the protocol does not allow it, the checkbox should be
        // disabled, and not set.  If a value is selected and saved, but the new/selected protocol does
        // not want it, the box needs to be cleared.
        allowDupSpecificTransactions.setEnabled(false);
       
        // JComboBox.setSelectedItem fires this listener too, even when the same item is
        // reselected. For that reason prepopulateComponents sets the checkbox only after it
        // selects the protocol, or the restored value would be cleared.
        protocol.addActionListener(new ActionListener(){
           @Override
           public void actionPerformed(ActionEvent e){
              @SuppressWarnings("unchecked")
              JComboBox<ProtocolInfo> cb = (JComboBox<ProtocolInfo>) e.getSource();
              ProtocolInfo info = (ProtocolInfo) cb.getSelectedItem();
              
              allowDupSpecificTransactions.setSelected(false);
              // A null selection or a protocol whose info has the NODST flag set leaves the box
              // disabled as well as cleared.
              allowDupSpecificTransactions.setEnabled(info != null && ! info.isSet("NODST"));
           } 
        });
        
    }
    
    /**
     * Builds the ExpressionLayout constraint for nameLabel. Example: hiding IMPORT and DESENSITIZE
     * removes "importLabel" (DESENSITIZE's label name is null, so nothing is removed for it),
     * giving "name = 'nameLabel'; w = max(w, protocolLabel.w, navLabel.w, exportLabel.w,
     * modelLabel.w, styleLabel.w); h = max(h, name.h, sib.h)".
     */
    private String createNLConstraint(Fields... fieldsToHide) {
        StringBuilder buf = new StringBuilder();
        List<String> work = new ArrayList<String>(LABEL_NAMES);
        
        for (Fields fld : fieldsToHide) {
            work.remove(fld.getLabelName());
        }
        
        buf.append("name = 'nameLabel'; w = max(w");

        for (String name : work) {
            buf.append(", ").append(name).append(".w");
        }

        buf.append("); h = max(h, name.h, sib.h)");
        return buf.toString();
    }
    
    /**
     * Decides the create/merge options from the expanded file name. An existing file switches the
     * label to replace and enables both options. A path that does not exist but whose parent is an
     * existing directory enables create only. An empty name, a directory, or a path without an
     * existing parent enables neither.
     */
    private void crossVerify() {
        String vsiSource = fileName.getText().trim();
        String crKey = "vse.recorder.init.create";
        boolean crEnabled = false;
        boolean miEnabled = false;
        
        if (! StrUtil.isEmpty(vsiSource)) {
            // it is safe to parse it here.  All we are doing is checking
            // if the file exists.
            vsiSource = wizard.getTestExec().parseInState(vsiSource);
            
            File file = new File(vsiSource);
            
            if (file.isFile()) {
                crKey = "vse.recorder.init.replace";
                crEnabled = true;
                miEnabled = true;
            }
            else if (! file.isDirectory() && file.getParentFile() != null && file.getParentFile().isDirectory()) {
                crEnabled = true;
            }
        }
        
        createReplace.setText(ModuleLegacy.resources.get(crKey));
        createReplace.setEnabled(crEnabled);
        mergeInto.setEnabled(miEnabled);
        // Only runs when merge is selected but no longer allowed, to withdraw that choice.
        if (! miEnabled && mergeInto.isSelected()) {
            createReplace.setSelected(crEnabled);
            mergeInto.setSelected(false);
        }
        
        // Tolerances are disabled while every transaction is treated as stateless; save also skips
        // storing them in that case.
        nonLeafTolerance.setEnabled(! treatAllAsStateless.isSelected());
        leafTolerance.setEnabled(! treatAllAsStateless.isSelected());
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        
        if (source == treatAllAsStateless) {
            crossVerify();
        }
        else if (source == loadVRS) {
            loadRecordingSession();
        }
    }

    /**
     * Asks for a session file, loads it into the wizard's existing recording session, and
     * refreshes the controls from it. A cancelled dialog or a non-file selection does nothing, and
     * any exception from loading or refreshing is shown in an error dialog.
     */
    private void loadRecordingSession() {
        JFileChooser fc = BuildProgressPanel.createFileChooser(ModuleLegacy.resources.get("vse.recorder.init.load.vrs.title"), JFileChooser.FILES_ONLY);
        
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            try {
                File file = fc.getSelectedFile();
                
                if (file != null && file.isFile()) {
                    wizard.getRecordingSession().load(file);

                    prepopulateComponents();

                    // Stored only after load and prepopulateComponents both succeed, because a
                    // throw jumps straight to the catch.
                    LisaPrefs.setPersistentPref("lisa.vse.vrs.file.dir", file.getParentFile().getAbsolutePath());
                }
            }
            catch (Throwable th) {
                LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("vse.recorder.init.load.vrs.title"), 
                                      ModuleLegacy.resources.get("vse.recorder.init.load.vrs.error"), th);
            }
        }
    }

    /**
     * Static, so other classes can build an editor of the same type, chosen by the system
     * property, without an InitializePanel.
     */
    public static NetBeansEditorPanel createTextEditor() {
        NetBeansEditorPanel nbp = new NetBeansEditorPanel(EDITOR_TYPE);
        nbp.setEditable(true);

        return nbp;
    }    
    
    /**
     * Header text supplied to the constructor, returned for the wizard to place outside this
     * panel.
     */
    public Component getHeaderComponent() {
        return header.getComponent();
    }

    @Override
    public void activate() {
        wizard.prune(this);
        
        prepopulateComponents();
        
        // Queued on the event thread so the focus request runs after the current event has
        // finished.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                fileName.requestFocus();
            }
            
        });

        // Needed after prepopulation because setSelected on the stateless checkbox does not fire
        // action listeners, so the tolerance boxes would otherwise keep their old enabled state.
        crossVerify();
        
        // Finish stays disabled on this step, so the wizard can only move forward through Next.
        wizard.getNext().setEnabled(true);
        wizard.getFinish().setEnabled(false);
    }

    /**
     * Fills the controls from the unparsed config values, so property expressions appear as stored
     * rather than expanded. Protocol-specific controls are touched only when the wizard already
     * has a transport protocol.
     */
    private void prepopulateComponents() {
        TransportProtocol transportProtocol = wizard.getTransportProtocol();
        RecordingSession session = wizard.getRecordingSession();
        
        fileName.setText(session.getConfig().getServiceImageFileUnparsed());
        importFileName.setText(session.getConfig().getImportFileUnparsed());
        
        if (transportProtocol != null) {
            String className = transportProtocol.getClass().getName();
            ProtocolInfo info = ProtocolInfo.getProtocolInfo(className);

            // For protocols with the NOSEL flag, the combo is reduced to that single entry so no
            // other protocol can be chosen; nothing in this class refills the list afterwards.
            if (info.isSet("NOSEL")) {
                protocol.removeAllItems();
                protocol.addItem(info);
            }

            protocol.setSelectedItem(info);
            desensitize.setSelected(transportProtocol.isDesensitize());
            allowDupSpecificTransactions.setSelected(transportProtocol.isAllowingDupeSpecifics());
            treatAllAsStateless.setSelected(transportProtocol.isTreatAllAsStateless());
            exportFileName.setText(transportProtocol.getConfig().getExportFileUnparsed());
        }

        // Tolerances and the model file are loaded even when there is no transport protocol yet.
        nonLeafTolerance.setSelectedItem(session.getDefaultNonLeafTolerance());
        leafTolerance.setSelectedItem(session.getDefaultLeafTolerance());
        modelFileName.setText(session.getConfig().getModelFileUnparsed());
        
        // The two radio buttons mirror isOutputAsObject: true selects efficient, false selects
        // flexible.
        useFlexible.setSelected(! session.isOutputAsObject());
        useEfficient.setSelected(session.isOutputAsObject());
    }
    
    /**
     * checks the SessionConfiguration in the actual Recording Session.
     * @return returns null if no error or returns the error message.
     */
    private String validateSessionConfig() {
        RecordingSessionConfiguration config = wizard.getRecordingSession().getConfig();
        
        String message = validateServiceImageFile(config.getServiceImageFileParsed(wizard.getTestExec()));
        
        // Checks run in order: service image, then import file, then model file. Each later check
        // runs only if the earlier ones passed, so only the first problem is reported.
        if (message == null) {
            message = validateImportFile(config.getImportFileParsed(wizard.getTestExec()));
        }

        if (message == null) {
            message = validateModelFileName(config.getModelFileParsed(wizard.getTestExec()));
        }
        
        return message;
    }
    
    /**
     * Returns null when the name is usable. It rejects an empty name, a directory, or a name with
     * invalid characters, and it also rejects a parent directory that neither exists nor can be
     * created. The caller passes an already parsed name, which is parsed once more here.
     */
    private String validateServiceImageFile(String vsiSource) {
        String message = null;
        
        if (StrUtil.isEmpty(vsiSource)) {
            message = ModuleLegacy.resources.get("vse.recorder.init.missing.sifn");
        }
        else {
            File file = new File(wizard.getTestExec().parseInState(vsiSource));
            
            if (file.isDirectory()) {
                message = ModuleLegacy.resources.get("vse.recorder.init.dir.missing.sifn");
            }
            else {
            
                // make sure everything is ready
                File parent = file.getParentFile();
                
                // Short-circuit order matters: mkdirs runs only when the characters are valid and
                // the parent is not already a directory, so validation can create missing
                // directories as a side effect.
                if (! StreamHelp.containsValidCharacters(file) || ! (parent.isDirectory() || parent.mkdirs())) {
                    message = ModuleLegacy.resources.get("vse.recorder.init.bad.dir");
                }
            }
        }
        
        return message;
    }
    
    /**
     * An empty import name is allowed. A non-empty one must have a root tag that the raw-traffic
     * or merge-data context can process, as decided by isolateImportTag.
     */
    private String validateImportFile(String importName) {
        String importTag = isolateImportTag(importName);
        
        if (! StrUtil.isEmpty(importName) && importTag == null) {
            return ModuleLegacy.resources.get("vse.recorder.init.not.importable");
        }

        return null;
    }

    /**
     * An empty model name passes, since a model file is optional. Unlike the service image check,
     * this one never creates directories.
     */
    private String validateModelFileName(String modelName) {
        if (StrUtil.isNotEmpty(modelName)) {
            File smFile = new File(wizard.getTestExec().parseInState(modelName));
            
            if (smFile.isDirectory()) {
                return ModuleLegacy.resources.get("vse.recorder.init.dir.missing.smfn");
            }

            if (! StreamHelp.containsValidCharacters(smFile)) {
                return ModuleLegacy.resources.get("vse.recorder.init.bad.model.file");
            }
        }
        
        return null;
    }

    @Override
    public boolean save() {
        RecordingSessionConfiguration config = wizard.getRecordingSession().getConfig();

        // setup the session config so we can use the live settings
        setupSessionConfig();

        ProtocolInfo info = (ProtocolInfo) protocol.getSelectedItem();
        // No directory is given, so only the extension is added: "traffic" becomes "traffic.xml"
        // before conversion to property form.
        String exportName = parseAndNormalizeFileName(null, exportFileName.getText().trim(), ".xml");
        String notesText = notes.getText();

        String message = validatePanel(info, exportName);
        
        if (message != null) {
            LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, message);
            return false;
        }
        
        if (! shouldContinueWithSuppliedModelName()) {
            return false;
        }
        
        if (! shouldContinueWithExistingFileName()) {
            return false;
        }
        
        RecordingSession session = wizard.getRecordingSession();
        TransportProtocol transportProtocol;
        
        try {
            // Reuses the wizard's protocol when its class matches the selection; a constructor
            // failure is reported as a protocol creation error.
            transportProtocol = acquireProtocol(info);
        }
        catch (Throwable th) {
            LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, 
                                  ModuleLegacy.resources.get("vse.recorder.init.protocol.create.error"), th);
            return false;
        }
        
        try {
            // build the service image from the live values that we setup earlier
            createOrUpdateServiceImage(config.getServiceImageFileParsed(wizard.getTestExec()), notesText, transportProtocol);
        }
        catch (Throwable th) {
            LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, 
                                  ModuleLegacy.resources.get("vse.recorder.init.protocol.create.error"), th);
            return false;
        }

        try {
            // The export name is set only after the service image is built, and a rejected name
            // aborts the save before the session is changed.
            transportProtocol.setExportFileName(exportName);
        }
        catch (Throwable th) {
            LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, 
                                  ModuleLegacy.resources.get("vse.recorder.init.bad.export.file"), th);
            return false;
        }
        
        // values processed.  let's start saving stuff based on the live values (which the config points to...)
        fileName.saveThisEntry(config.getServiceImageFileUnparsed());
        
        // Empty names are not added to the history, so the import and export lists only collect
        // real entries.
        String importName = config.getImportFileUnparsed();
        if (! StrUtil.isEmpty(importName)) {
            importFileName.saveThisEntry(importName);
        }
        
        if (! StrUtil.isEmpty(exportName)) {
            exportFileName.saveThisEntry(exportName);
        }

        // copy everything we collected to the various objects
        session.setServiceImage(serviceImage);
        // The service image and protocol are handed to the session only after every check and
        // creation step above has succeeded.
        session.setTransportProtocol(transportProtocol);
        
        // The session is told whether the wizard will include its recording step.
        if (wizard.willDoRecordingStep()) {
            session.doRecordStep();
        }
        else {
            session.skipRecordStep();
        }

        // Protocol flags come from the checkboxes, while output-as-object comes from the session,
        // whose config was set from the style buttons in setupSessionConfig.
        transportProtocol.setDesensitize(desensitize.isSelected());
        transportProtocol.setAllowingDupeSpecifics(allowDupSpecificTransactions.isSelected());
        transportProtocol.setOutputAsObject(session.isOutputAsObject());
        transportProtocol.setTreatAllAsStateless(treatAllAsStateless.isSelected());

        // When all transactions are stateless, the tolerance combos are ignored and the session
        // keeps its previous defaults.
        if (! treatAllAsStateless.isSelected()) {
            session.setDefaultNonLeafTolerance((NavigationTolerance) nonLeafTolerance.getSelectedItem());
            session.setDefaultLeafTolerance((NavigationTolerance) leafTolerance.getSelectedItem());
        }
        
        // The wizard is notified only on a fully successful save, just before returning true.
        wizard.initializePanelDone();
        
        return true;
    }

    /**
     * Returns null for an empty name. A name ending in "/" or the platform separator is returned
     * unchanged, with no extension added and no project anchoring. Any other name is normalized
     * relative to the project's VS model directory, then converted to property form.
     */
    private String prepareFileName(ProjectManager pm, String fileName,
            String fileExt) {
        String parsed = null;
        if (StrUtil.isNotEmpty(fileName)) {
            if (fileName.endsWith("/") || fileName.endsWith(File.separator)) {
                parsed = fileName;
            } else {
                parsed = parseAndNormalizeFileName(pm.getVSModelDir(), fileName, fileExt);
            }
        }
        
        return parsed;
    }

    /**
     * Copies the live control values into the session config, turning empty names into null so
     * that later checks can test for absence.
     */
    private void setupSessionConfig() {
        RecordingSessionConfiguration config = wizard.getRecordingSession().getConfig();
        ProjectManager pm = ProjectManager.getInstance();

        String imageFile = prepareFileName(pm, fileName.getText().trim(),".vsi");
        config.setServiceImageFileUnparsed(StrUtil.isEmpty(imageFile) ? null : imageFile);
        String modelFile = prepareFileName(pm, modelFileName.getText().trim(), ".vsm");
        config.setModelFileUnparsed(StrUtil.isEmpty(modelFile) ? null : modelFile);

        // Stored as the text "true" or "false", taken from the efficient radio button.
        config.setAsObjectUnparsed(Boolean.toString(useEfficient.isSelected()));

        // An empty extension never changes the name, because every string ends with "", and the
        // null directory skips anchoring, so the import path is only converted to property form.
        String importFile = parseAndNormalizeFileName(null, importFileName.getText().trim(), "");
        config.setImportFileUnparsed(StrUtil.isEmpty(importFile) ? null : importFile);
    }
    
    /**
     * When no model is named, the user must agree to continue through a first-time yes/no prompt;
     * answering no cancels the save. A named model is added to the history at once, even if a
     * later step of save then fails.
     */
    private boolean shouldContinueWithSuppliedModelName() {
        // if the user wants to continue, we are fine.
        // if the user wants to cancel out of this save, cancel.
        // if there is a model, process it.

        String modelName = wizard.getRecordingSession().getConfig().getModelFileUnparsed();
        
        if (StrUtil.isEmpty(modelName)) {
            if (! LisaGuiPanel.doFirstTimeAskYesNo(this, "lisa.vse.first.time.no.vsm", VSERecorderAction.TITLE, 
                                                   ModuleLegacy.resources.get("vse.recorder.init.no.vsm"), true)) {
                return false;
            }
        }
        else {
            // prepopulate it on the next session since it was good.
            modelFileName.saveThisEntry(modelName);
        }
        
        return true;
    }
    
    private boolean shouldContinueWithExistingFileName() {
        // if the user wants to continue, we are fine.
        // if the user wants to cancel out of this save, cancel.
        
        String modelName = wizard.getRecordingSession().getConfig().getModelFileUnparsed();
        String imageName = wizard.getRecordingSession().getConfig().getServiceImageFileUnparsed();
        
        // The image name has already passed validation, so it is non-empty here; the model file is
        // optional and may be null.
        File imageFile = new File(wizard.getTestExec().parseInState(imageName));
        File modelFile = null;
        
        if (modelName != null) {
            modelFile = new File(wizard.getTestExec().parseInState(modelName));
        }
        
        // If either target file already exists, the user must confirm replacing it, and answering
        // no cancels the save. imageFile is never null here, so its null test has no effect.
        if ((imageFile != null && imageFile.exists() ) ||
            (modelFile != null && modelFile.exists() )) {
            // if yes is selected, we are fine.
            // if no is selected, we need to abort.
            if (! LisaGuiPanel.askYesNo(this, VSERecorderAction.TITLE, 
                                        ModuleLegacy.resources.get("vse.recorder.same.vsivsm.name"))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Stops at the first message: session config first, then a missing protocol selection, then
     * the export file.
     */
    private String validatePanel(ProtocolInfo info, String exportName) {
        String message = validateSessionConfig();
        
        if (message == null && info == null) {
            message = ModuleLegacy.resources.get("vse.recorder.init.missing.tp");
        }
        
        if (message == null) {
            message = validateExportFile(exportName);
        }
        
        return message;
    }
    
    /**
     * An empty export name passes. Otherwise the expanded name must have a directory part:
     * "traffic.xml" alone has no parent File and is rejected. It must also pass the character
     * check.
     */
    private String validateExportFile(String exportName) {
        String exportFile = wizard.getTestExec().parseInState(exportName);

        if (! StrUtil.isEmpty(exportFile)) {
            File file = new File(exportFile);
            
            if (file.getParentFile() == null) {
                return ModuleLegacy.resources.get("vse.recorder.init.bad.export.dir");
            }
            
            if (! StreamHelp.containsValidCharacters(new File(exportFile))) {
                return ModuleLegacy.resources.get("vse.recorder.init.bad.export.file");
            }
        }

        return null;
    }
    
    /**
     * Normalizes the name and then lets ProjectManager rewrite the path into its property-string
     * form, which is what the session config stores.
     */
    private String parseAndNormalizeFileName(@NonNls final String preferredDir, @NonNls final String fileName, @NonNls final String ext) {
        String normalized = normalizeFileName(preferredDir, fileName, ext);
        return ProjectManager.convertPathToPropertyString(normalized);
    }
    
    /**
     * Adds the extension if missing, then anchors a relative name under the current project's
     * directory. The name is returned unchanged in any of these cases: no directory is given, it
     * starts with "/" or "\", it contains ":\", it is a property expression, or there is no main
     * panel or current project. Example: "orders" with ".vsm" and directory d in project P becomes
     * the canonical path of P/d/orders.vsm.
     */
    private String normalizeFileName(@NonNls final String directory, @NonNls String fileName, @NonNls String ext) {
        if (! StrUtil.isEmpty(fileName)) {
            // The comparison lower-cases only the file name, so "Orders.VSI" counts as already
            // ending in ".vsi", while "orders.txt" becomes "orders.txt.vsi".
            if (! fileName.toLowerCase().endsWith(ext)) {
                fileName += ext;
            }
        
            if (directory != null && ! fileName.startsWith("/") && ! fileName.startsWith("\\") && 
                    ! fileName.contains(":\\") && ! isPropertyPath(fileName)) {
                if (LisaFrame.getLisaMainPanel() != null) {
                    Project project = LisaFrame.getLisaMainPanel().getCurrentProject();

                    if (project != null) {
                        String dirPath = directory;
                        
                        // On platforms whose separator is not "/", the forward slashes in the
                        // directory are converted before the path is built.
                        if (! "/".equals(File.separator)) {
                            dirPath = StrUtil.replaceString(dirPath, "/", File.separator);
                        }

                        File file = new File(project.getAbsoluteProjectPath() + File.separator + dirPath);
                        file = new File(file, fileName);
                        
                        try {
                            // If the canonical path cannot be resolved, the absolute path is used
                            // instead, so anchoring never fails outright.
                            fileName = file.getCanonicalPath();
                        } catch (Throwable th) {
                            fileName = file.getAbsolutePath();
                        }
                    }
                }
            }
        }
        
        return fileName;
    }
    
    /**
     * True when parseInState changes the text, meaning it holds something the test exec expands; a
     * plain path comes back equal and yields false.
     */
    private boolean isPropertyPath(String fileName) {
        String parsed = wizard.getTestExec().parseInState(fileName);
        return ! fileName.equals(parsed);
    }
    
    /**
     * Returns the root tag that DiscoveryContext finds in the source. The result is null when the
     * name is empty, nothing is discovered, or neither the raw-traffic nor the merge-data context
     * can process the tag.
     */
    private String isolateImportTag(String sourceName) {
        String tag = null;
        
        if (! StrUtil.isEmpty(sourceName)) {
            DiscoveryContext context = DiscoveryContext.discoverTagAndAttributes(sourceName);
            
            if (context != null) {
                tag = context.getTag();
            }
            
            if (tag != null && ! RawTrafficContext.canProcess(tag) && ! MergeDataContext.canProcess(tag)) {
                tag = null;
            }
        }
        
        return tag;
    }
    
    /**
     * Keeps the wizard's current protocol, with its settings, when its class name matches the
     * selected info; otherwise it creates a fresh one. validatePanel has already rejected a null
     * info before save gets here.
     */
    private TransportProtocol acquireProtocol(ProtocolInfo info) {
        TransportProtocol protocol = wizard.getTransportProtocol();
        
        if (protocol == null || ! info.getClassName().equals(protocol.getClass().getName())) {
            protocol = info.createTransportProtocol();
        }
        
        return protocol;
    }
    
    /**
     * With merge selected, the existing image is read and timestamped, and any new notes are added
     * to its old ones. Otherwise a new image is named after the file without its extension and
     * takes its unknown-request responses from the transport protocol.
     */
    private void createOrUpdateServiceImage(String vsiSource, String notes, TransportProtocol transportProtocol) {
        if (mergeInto.isSelected()) {
            serviceImage = ServiceImageContext.readServiceImage(vsiSource);
            serviceImage.setLastModified(new Date());
            
            // Empty new notes leave the stored notes untouched.
            if (! StrUtil.isEmpty(notes)) {
                String oldNotes = serviceImage.getNotes();
                
                if (! StrUtil.isEmpty(oldNotes)) {
                    if (! oldNotes.contains(notes)) {
                        // Example: old notes "a" and new notes "b" give "a\nb"; new notes "a" are
                        // already contained, so the old text is kept as is.
                        notes = oldNotes + "\n" + notes + "";
                    }
                }
                
                serviceImage.setNotes(notes);
            }
        }
        else {
            // ext runs from the last dot to the end, for example ".vsi" for "/x/orders.vsi"; with
            // no dot it is null.
            int p = vsiSource.lastIndexOf('.');
            String ext = p < 0 ? null : vsiSource.substring(p);
            
            serviceImage = new ServiceImage();
            serviceImage.setName(StreamHelp.stripNameAway(vsiSource, ext));
            serviceImage.setNotes(notes);
            serviceImage.setUnknownConversationalRequestResponse(transportProtocol.getUnknownConversationalResponse());
            serviceImage.setUnknownStatelessRequestResponse(transportProtocol.getUnknownStatelessResponse());
        }
    }
    
    // GUI fields that can be hidden on this panel.
    public static enum Fields {
        /**
         * Each constant holds the layout name of its row label (null for checkbox rows, which have
         * none), followed by the layout names of the row's components; only the label name is
         * read, by createNLConstraint.
         */
        @NonNls IMPORT("importLabel", "import", "inb"), 
        @NonNls PROTOCOL("protocolLabel", "protocol"),
        @NonNls DESENSITIZE(null, "desensitize"), 
        @NonNls STATELESS(null, "stateless"),
        @NonNls ALLOWDUPESPECTXNS(null, "allowdst"),
        @NonNls NAVIGATION("navLabel", "nlt", "ll", "lt"),
        @NonNls EXPORT("exportLabel", "export", "enb");
        
        private String labelField;
        @SuppressWarnings("unused")
        private String [] fields;
        
        Fields(String labelField, String... fields) {
            this.labelField = labelField;
            this.fields = fields;
        }
        
        /**
         * Returns null for the checkbox rows; ArrayList.remove(null) then removes nothing, because
         * LABEL_NAMES holds no null.
         */
        String getLabelName() {
            return labelField;
        }
    }
}
