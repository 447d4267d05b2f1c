package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.IControlPanel;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ProjectAssetPanel;
import com.obvelor.lisa.gui.ViewPatternModelPanel;
import com.obvelor.lisa.gui.ViewPropertyModelPanel;
import com.obvelor.lisa.gui.quickstart.QuickStartPanel;
import com.obvelor.lisa.repo.ProjectUtils;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.xml.ServiceImageContext;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.ParameterListUtils;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.controls.BrowseForStreamButton;
import com.obvelor.util.swing.controls.Gutter;
import com.obvelor.util.swing.controls.GutterButton;
import com.obvelor.util.swing.controls.TrayOrientation;
import com.obvelor.util.swing.controls.TrayPanel;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.versioneddata.Version;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * The editor panel for viewing the information in a service image. This is also
 * the entrance into editing service image details.
 * 
 */
@SuppressWarnings("serial")
public final class ServiceImageEditor extends ProjectAssetPanel {

    /** the window title */
    public static String TITLE = ModuleLegacy.resources.get("vse.trafficeditor.title", new String[0]);
    
    /** the tray pane we use to contain everything else */
    private TrayPanel trayPanel;

    /** the properties tray */
    private TrayPanel topTrayPanel;

    /** system property panel */
    private ViewPropertyModelPanel sysPropsPanel;

    /** system properties button */
    private GutterButton sysPropsButton;

    /** property panel */
    private ViewPropertyModelPanel propertyPanel;

    /** properties button */
    private GutterButton propertiesButton;

    /** pattern panel */
    private ViewPatternModelPanel patternPanel;

    /** patterns button */
    private GutterButton patternsButton;

    /** property title */
    private ClientUtils.LisaPlainTitlePanel propertyTitle;

    /** system property title */
    private ClientUtils.LisaPlainTitlePanel systemPropertyTitle;
    
    /** file filter for service image files */
    public static SimpleFileFilter FILE_FILTER = new SimpleFileFilter(new String[] { "vsi" }, 
        ModuleLegacy.resources.get("vse.trafficeditor.selector.title", new String[0]));

    /** for prefill entry */
    public static final String SERVICE_IMAGE_PREFILL_KEY = "lisa.vse.si.editor.prefill";
    
    /** for GUI preferences */
    private static final String MEMORY_PREF_KEY = "lisa.vse.si.editor.types.memory";
    
    /** property naming how many service images to remember */
    private static final String MEMORY_SIZE_PROPERTY = "lisa.vse.si.editor.max.mem.entries";
    
    /** how many service images to remember */
    private static final int MAX_MEMORY_SIZE = TestExec.convertStateInt(Environment.getProperty(MEMORY_SIZE_PROPERTY), 20);
    
    /** hold memory */
    private static Map<String, Entry> MEMORY;
    static {
        // The persisted map is kept only if it is non-empty and its first key is a String; an
        // empty, null, unreadable or wrongly keyed value is replaced by a fresh LinkedHashMap so
        // later lookups by file name work.
        boolean create = false;
        try {
            MEMORY = (Map<String, Entry>) LisaPrefs.getPersistentPref(MEMORY_PREF_KEY);
            // sanity check, make sure the map is the right type
            if (MEMORY == null || MEMORY.size() == 0) {
                create = true;
            } else {
                Object refkey = MEMORY.keySet().iterator().next();
                // Only the first key is checked, so a map whose first key is a String is trusted
                // as a whole.
                create = !String.class.equals(refkey.getClass());
            }
        } catch (Throwable t) {
            create = true;
        }
        
        if (create) {
            // LinkedHashMap keeps insertion order, which updateMemory relies on to drop the oldest
            // entries first.
            MEMORY = new LinkedHashMap<String, Entry>();
        }
    }
    
    /**
     * Forgets the remembered settings for a deleted file and persists the map at once.
     */
    public static void serviceImageDeleted(String fileName) {
        MEMORY.remove(fileName);
        LisaPrefs.setPersistentPref(MEMORY_PREF_KEY, (Serializable) MEMORY);
    }

    /** the actual model we are editing */
    private ServiceImage serviceImage;
    
    /** the name of the file we are editing */
    private String fileName;
    
    /** where you edit key information about a service image */
    private ServiceImagePanel serviceImagePanel;
    
    private TransactionsPanel transactionsPanel;

    /** memory key for the editor protocol */
    @NonNls
    private static final String EDITOR_PROTOCOL = "editorProtocol";

    /** memory key for the validation style */
    @NonNls
    private static final String VALIDATION_STYLE = "validationStyle";

    /**
     * look through the control panel tabs to find an editor for the given file
     * @return that editor, or null
     */
    public static ServiceImageEditor findExistingEditor(String serviceImageFile) {
        // The match is by exact file name string, so two spellings of one path are seen as
        // different editors.
        IControlPanel cp = LisaFrame.getLisaMainPanel().getControlPanel();
        for (Component comp : cp.getComponents()) {
            if (comp instanceof ServiceImageEditor) {
                ServiceImageEditor stepEditor = (ServiceImageEditor) comp;
                if (stepEditor.fileName.equals(serviceImageFile)) {
                    return stepEditor;
                }
            }
        }
        return null;
    }

    /**
     * get the service image file to open from the user.
     */
    public static String fileOpen(int mode) {
        return getSIFile(ModuleVSE.resources.get("autogen.vse.stateful.sieditor.ServiceImageEditor.str.1"), mode, null, true, "");
    }

    /**
     * get the service image file from the user.
     */
    public static String fileSave(String defaultFilename) {
        return getSIFile(ModuleVSE.resources.get("autogen.vse.stateful.sieditor.ServiceImageEditor.str.2"), 1, null, false, defaultFilename);
    }

    /**
     * get the service image file from the user.
     */
    private static String getSIFile(String title, int mode, String help, boolean open, String defaultSaveFileName) {
        return BrowseForStreamButton.doBrowserDialog(mode, open, title, "", FILE_FILTER, LisaFrame.getInstance(), defaultSaveFileName);
    }

    /**
     * we need to know which editor (if any) this component is a child of.
     * 
     * @param comp
     *            a gui component
     * @return the enclosing editor, or null if there is none
     */
    /**
     * Compares two texts as the editors do: null and empty count as the same.
     */
    static boolean areDifferent(String s1, String s2) {
        return ParameterListUtils.areDifferent(s1, s2);
    }

    static ServiceImageEditor getEditor(Component comp) {
        // Walks up the Swing parents, so it returns null for a component not inside an editor.
        return (ServiceImageEditor) SwingUtilities.getAncestorOfClass(ServiceImageEditor.class, comp);
    }

    /**
     * start up everything
     * @param fileName
     *            the file name
     */
    public ServiceImageEditor(String fileName) {
        init(fileName);
    }

    private void init(String fileName) {
        this.fileName = fileName;

        // If the file does not belong to the right project the panel is closed at once and nothing
        // is loaded; closePanel then finds no panels and reports no changes.
        if (!ensureProperProject(fileName)) {
            closePanel(true);
            return;
        }
        
        startStuffUp();

        // add it to the prefill, this is because all the code that opens
        // files is not inside a project aware scope and does not know about its
        // file
        PrefillCombo.addPrefillEntry(SERVICE_IMAGE_PREFILL_KEY, LisaPrefs.getLisaPrefsObj(), fileName);

        QuickStartPanel qsp = LisaFrame.getLisaMainPanel().getControlPanel().getQuickStartPanel();
        if (qsp != null) {
            qsp.resetNeeded();
        }
    }

    private void startStuffUp() {
        try {
            LisaGuiPanel.doProcessingDialog(TITLE, LisaFrame.getInstance(), ModuleLegacy.resources.get("vse.trafficeditor.loading.image", new String[0]),
                new ProcessingCallback() {
                    public void doCallback(Object inparm) {
                        Transaction initialTxn = null;
                        serviceImage = ServiceImageContext.readServiceImage(fileName);
                        processVSIVersion();
                        // The file time is recorded after reading, so a later outside change can
                        // be told apart from this load.
                        lastModifiedTime = new File(fileName).lastModified();
                        // make sure we are mostly loaded.
                        if (serviceImage.getConversations().size() > 0) {
                            initialTxn = serviceImage.getConversations().get(0).getStarter();
                        } else if (serviceImage.getStatelessTransactions().size() > 0) {
                            initialTxn = serviceImage.getStatelessTransactions().get(0);
                        }
                        
                        if (initialTxn != null && initialTxn.getResponses().size() > 0) {
                            Response rr = initialTxn.getResponses().get(0);
                            // Waits in 25 ms steps until the first response body of the first
                            // transaction is available, so the editor opens on a mostly loaded
                            // image. There is no timeout, and an interrupt is ignored and the wait
                            // goes on.
                            while (!rr.isBodyAvailable()) {
                                try {
                                    Thread.sleep(25);
                                } catch (InterruptedException inte) {
                                    /* dont care */
                                }
                            }
                        }
                    }
                }, false);

            setup();
        } catch (Throwable t) {
            String msg = ModuleLegacy.resources.get("vse.trafficeditor.loading.failed", new String[0]);
            LisaGuiPanel.errorMsg(this, TITLE, msg, t);
            // The error is shown to the user and then rethrown, so construction fails instead of
            // leaving an editor with no panels.
            throw new RuntimeException(msg, t);
        }
    }

    private void processVSIVersion() {
        if (isVSINewerThanLISA()) {
            LisaGuiPanel.infoMsg(this, 
                    ModuleVSE.resources.get("autogen.vse.stateful.sieditor.ServiceImageEditor.vsi.newer.than.lisa.title"), 
                    ModuleVSE.resources.get("autogen.vse.stateful.sieditor.ServiceImageEditor.vsi.newer.than.lisa.msg"));
        }
    }
    
    private boolean isVSINewerThanLISA() {
        Version ourV = new Version(Environment.getVersionNumber());
        Version devBuildV = new Version("0.0.0.0");
        if (ourV.equals(devBuildV)) {
            // ignore for dev build
            return false;
        }
        if (serviceImage.getVersion() != null) {
            Version vsiV = new Version(serviceImage.getVersion());
            // Only a service image version strictly greater than the running version gives true; a
            // missing version counts as not newer.
            if (vsiV.compareTo(ourV) == 1) {
                return true;
            }
        }
        return false;
    }

    private void setup() {
        JTabbedPane tabbedPane = new JTabbedPane();
        serviceImagePanel = new ServiceImagePanel(this, serviceImage);
        transactionsPanel = new TransactionsPanel(this, serviceImage);
        tabbedPane.addTab(ModuleLegacy.resources.get("vse.trafficeditor.basicinfo", new String[0]), serviceImagePanel);
        tabbedPane.addTab(ModuleLegacy.resources.get("vse.trafficeditor.transactions", new String[0]), transactionsPanel);
        // Index 1 is the transactions tab, so the editor opens there instead of on the basic info.
        tabbedPane.setSelectedIndex(1);

        setLayout(new BorderLayout(4, 4));
        JPanel content = new JPanel(new BorderLayout());
        content.add(tabbedPane, BorderLayout.CENTER);

        trayPanel = new TrayPanel(ClientUtils.getTitlePanel(TITLE), content);

        topTrayPanel = new TrayPanel(trayPanel);
        topTrayPanel.setTrayDocked(true);
        topTrayPanel.setTrayPinned(true);
        topTrayPanel.setTrayUserPinable(false);
        topTrayPanel.setTrayUserDockable(false);
        trayPanel.setTrayPinned(true);
        trayPanel.setTrayUserPinable(false);

        add(topTrayPanel, BorderLayout.CENTER);

        Gutter gidgetBar = new Gutter(topTrayPanel, TrayOrientation.RIGHT);
        propertyTitle = new ClientUtils.LisaPlainTitlePanel(ModuleCore.resources.get("autogen.ViewPropertyModelDialog.str.0"));
        propertyTitle.setName("PropertiesComponent");
        propertyPanel = new ViewPropertyModelPanel(this);
        propertyPanel.setName("PropertiesComponent");
        propertiesButton = ButtonManager.makeGutterButton(ModuleCore.resources.get("autogen.ViewPropertyModelDialog.str.0"), "", ModuleCore.resources.getIcon("icon.gutter.properties"), propertyPanel, propertyTitle);
        propertiesButton.setName("PropertiesComponent");
        gidgetBar.add(propertiesButton);

        patternPanel = new ViewPatternModelPanel();
        patternPanel.setName("PropertiesComponent");
        patternsButton = ButtonManager.makeGutterButton(ModuleCore.resources.get("autogen.ViewPropertyModelDialog.str.1"), "", ModuleCore.resources.getIcon("icon.gutter.patterns"), patternPanel, patternPanel.getPatternTitlePanel());
        patternsButton.setName("PropertiesComponent");
        gidgetBar.add(patternsButton);

        systemPropertyTitle = new ClientUtils.LisaPlainTitlePanel(ModuleCore.resources.get("autogen.ViewPropertyModel.category.str.6"));
        systemPropertyTitle.setName("PropertiesComponent");
        sysPropsPanel = new ViewPropertyModelPanel();
        sysPropsPanel.setName("PropertiesComponent");
        sysPropsButton = ButtonManager.makeGutterButton(ModuleCore.resources.get("autogen.ViewPropertyModel.category.str.6"), "", ModuleCore.resources.getIcon("icon.gutter.properties"), sysPropsPanel, systemPropertyTitle);
        sysPropsButton.setName("PropertiesComponent");
        gidgetBar.add(sysPropsButton);

        add(gidgetBar, BorderLayout.EAST);
        addComponentsMouseListener();
    }

    /**
     * @return the name of the service image we are editing.
     */
    public String getServiceImageName() {
        return serviceImage.getName();
    }
    
    /**
     * @see com.obvelor.lisa.gui.ProjectAssetPanel#getAppName()
     */
    public String getAppName() {
        return ModuleLegacy.resources.get("vse.trafficeditor.title", new String[0]);
    }

    /**
     * @return {@link #fileName}
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @see com.obvelor.lisa.gui.ProjectAssetPanel#getContextHelpPage()
     */
    public String getContextHelpPage() {
        return ModuleLegacy.resources.get("gui.help.traffic.editor.page", new String[0]);
    }
    
    /**
     * @see com.obvelor.lisa.gui.ProjectAssetPanel#setupFileMenu(JMenuItem, JMenuItem, JMenuItem, JMenuItem, JMenuItem)
     */
    @Override
    public void setupFileMenu(JMenuItem open, JMenuItem save, JMenuItem saveAs, JMenuItem close, JMenuItem closeAll) {
        open.setEnabled(false);
        boolean canModify = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.EDIT_VSI, false);
        if (canModify) {
            save.setEnabled(true);
            save.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // Save stops if the file was changed outside the editor; Save As goes on
                    // regardless because it can write to another file.
                    if (detectFileModification()) {
                        return;
                    }
                    
                    saveChanges(false);
                }});
            saveAs.setEnabled(true);
            saveAs.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    detectFileModification();
                    saveChanges(true); 
                }});
        }
        
        close.setEnabled(true);
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                closePanel(false);
            }});
        closeAll.setEnabled(true);
    }
    
    /**
     * can we be used for anything we were constructed for
     * @return true if we are ready for gc
     */
    public boolean isClosed() {
        // The model is null only before loading finishes or during a reload.
        return serviceImage == null;
    }
    
    /**
     * delegate refresh
     */
    void refresh() {
        serviceImagePanel.refresh();
        transactionsPanel.refresh();
    }

    public void refreshMeta() {
        transactionsPanel.refreshMeta();
    }

    /**
     * Get all state variables of a newly created TestExec for
     * use with variable retrieval or reference.
     */
    public ParameterList getAllStateVariables() {
        ParameterList state = new ParameterList(false);
        TestExec exec = ProjectUtils.createTestExec();
        // Only the first value for each key is kept; later duplicates are skipped.
        for (Map.Entry<String, Object> entry : exec.getAllState().entrySet()) {
            if (!state.containsKey(entry.getKey())) {
                state.addParameter(new Parameter(entry.getKey(), StrUtil.safeString(entry.getValue())));
            }
        }
        return state;
    }

    /**
     * open property panel
     */
    public void openProperties() {
        propertiesButton.open();
    }
    
    /** 
     * Show the match analysis since sometimes we edit stuff that caused
     * trouble.
     * @param ma the MatchAnalysis
     */
    void showMatchAnalysis(final MatchAnalysis ma) {
        // Deferred to the event thread so it runs after the current Swing work.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                transactionsPanel.showMatchAnalysis(ma);
            }});
    }

    /**
     * Checks whether something has changed. This is used to warn user on quit.
     * @return true if somethings has been changed,otherwise false.
     */
    protected boolean hasChanged() {
        // Panels are null before setup or after destroy, and then nothing counts as changed.
        if (serviceImagePanel == null || transactionsPanel == null) {
            return false;
        } else {
            return serviceImagePanel.hasChanged() || transactionsPanel.hasChanged();
        }
    }

    public boolean closePanel(boolean prompt) {
        boolean success = true;
        if (hasChanged()) {
            // When prompt is true there is no Cancel, and the panel is destroyed whatever the
            // answer, since the caller demands a close.
            int mode = prompt ? JOptionPane.YES_NO_OPTION : JOptionPane.YES_NO_CANCEL_OPTION;

            String msg = getErrorMessage();

            // A null message means both panels are valid; otherwise the user is only asked whether
            // to discard the invalid changes.
            if (msg == null) {
                int i = JOptionPane.showConfirmDialog(LisaFrame.getInstance(), 
                    ModuleLegacy.resources.get("vse.trafficeditor.unsaved.changes", new String[0]), TITLE, mode);

                switch (i) {
                case JOptionPane.YES_OPTION:
                    // Saving is checked against the edit permission here, because the Yes answer
                    // asks for a save the user may not be allowed to make.
                    boolean canModify = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.EDIT_VSI, false);
                    if (!canModify) {
                        User usr = LisaSecurityManager.getCurrentUser();
                        String accessMsg = LisaSecurityManager.getAccessDeniedMessage(usr, ITKOActivity.EDIT_VSI);
                        LisaGuiPanel.errorMsg(this, TITLE, accessMsg);
                        return false;
                    }

                    if (!saveChanges(false)) {
                        success = false;
                    }
                    break;
                case JOptionPane.NO_OPTION:
                    break;
                case JOptionPane.CANCEL_OPTION:
                    // leave the editor open
                    success = false;
                    break;
                // Closing the dialog without a choice returns false and keeps the editor open.
                default:
                    return false;
                }
            } else {
                msg = ModuleLegacy.resources.get("vse.trafficeditor.unsaved.bad.changes", new String[] { msg });
                success = LisaGuiPanel.askYesNo(LisaFrame.getInstance(), TITLE, msg);
            }
        }

        // Closing happens when prompting was forced or when the save or discard succeeded.
        if (prompt || success) {
            // close, don't care or user agreed
            destroy();
        }

        return success;
    }

    /**
     * helper for closePanel
     */
    @Override
    protected void destroy() {
        // The panels are set to null after destroying so hasChanged and a second close see no
        // changes.
        if (serviceImagePanel != null) {
            serviceImagePanel.destroy();
        }
        if (transactionsPanel != null) {
            transactionsPanel.destroy();
        }
        serviceImagePanel = null;
        transactionsPanel = null;
        super.destroy();
    }

    private String getErrorMessage() {
        // Editing is stopped first so any value still in a cell editor is committed before
        // validation.
        transactionsPanel.stopEditing();
        String msg = serviceImagePanel.isEditorValid();
        if (msg == null) {
            msg = transactionsPanel.isEditorValid();
        }
        
        return msg;
    }

    /**
     * save your persisted state.
     */
    boolean saveChanges(final boolean saveAs) {
        String issues = getErrorMessage();

        boolean success = true;
        if (issues == null) {
            try {
                if (saveAs) {
                    // A null file name means the user cancelled the dialog, and nothing is saved.
                    String saveAsFileName = fileSave(this.fileName);
                    
                    if (saveAsFileName == null) {
                        return false;
                    }

                    fileName = saveAsFileName;
                    // The image name follows the new file name without its .vsi ending.
                    serviceImage.setName(StreamHelp.stripNameAway(fileName, ".vsi"));
                    // add it to the prefill, this is because all the
                    // code that opens files is not inside a project aware
                    // scope and does not know about its file
                    PrefillCombo.addPrefillEntry(SERVICE_IMAGE_PREFILL_KEY, LisaPrefs.getLisaPrefsObj(), fileName);
                    
                    ensureProperProject(fileName);
                }
                LisaGuiPanel.doProcessingDialog(TITLE, LisaFrame.getInstance(), 
                    ModuleVSE.resources.get("autogen.vse.stateful.sieditor.ServiceImageEditor.str.3", new String[] { new File(fileName).getName() }),
                    new ProcessingCallback() {
                        public void doCallback(Object inparm) throws Throwable {
                            // Panel changes are copied into the model before the version and build
                            // are stamped and the XML is written.
                            persistOurChanges();

                            master.getControlPanel().getQuickStartPanel().resetNeeded();

                            serviceImage.setVersion(Environment.getVersionNumber());
                            serviceImage.setBuildNumber(Environment.getBuildNumber());
                            ServiceImageContext.writeXML(fileName, serviceImage);
                            master.setTabTitle(serviceImage.getName(), fileName, ServiceImageEditor.this);

                            // Change flags are cleared only after the write succeeded, so a failed
                            // save still counts as unsaved.
                            clearChanges();
                        }
                    }, false);
            } catch (Throwable t) {
                if (!nicerWriteErrorMsg(t)) {
                    LisaGuiPanel.errorMsg(this, TITLE, ModuleVSE.resources.get("autogen.vse.stateful.sieditor.ServiceImageEditor.str.4"), t);
                }
                success = false;
            }
        } else {
            success = false;
            LisaGuiPanel.errorMsg(this, TITLE, issues);
        }
        if (success) {
            // avoid stale time
            setLastModified(fileName);
        }
        return success;
    }

    private void persistOurChanges() {
        if (serviceImagePanel.hasChanged()) {
            serviceImagePanel.saveChanges();
        }

        if (transactionsPanel.hasChanged()) {
            transactionsPanel.saveChanges();
        }

        Date now = new Date();
        serviceImage.setLastModified(now);
        // This reads the file time before the write; saveChanges refreshes it afterwards on
        // success.
        lastModifiedTime = new File(fileName).lastModified();
    }

    private void clearChanges() {
        transactionsPanel.clearChanges();
        serviceImagePanel.clearChanges();
    }

    /**
     * Get the remembered value for this panel
     * @return the remembered editor protocol class name, or null
     */
    String getEditorProtocolClassName() {
        // Remembered values are keyed by file name, so a Save As under a new name starts with no
        // memory.
        Entry e = MEMORY.get(this.fileName);
        return e == null ? null : e.get(EDITOR_PROTOCOL);
    }
    
    void editorProtocolChanged(String val) {
        updateMemory(EDITOR_PROTOCOL, val);
    }

    /**
     * Get the remembered value for this panel
     * @return the remembered validation style class name, or null
     */
    String getROVSClassName() {
        Entry e = MEMORY.get(this.fileName);
        return e == null ? null : e.get(VALIDATION_STYLE);
    }
    
    void rovsChanged(String val) {
        updateMemory(VALIDATION_STYLE, val);
    }
    
    private void updateMemory(String key, String val) {
        Entry e = MEMORY.get(this.fileName);
        if (e == null) {
            // remember this
            MEMORY.put(this.fileName, e = new Entry());
            
            
            // Insertion order means the first iterator entry is the least recently updated file,
            // so trimming removes from the front until the size is at most MAX_MEMORY_SIZE (20
            // unless the property overrides it). With 20 remembered files, adding a 21st drops the
            // oldest one.
            while (MEMORY.size() > MAX_MEMORY_SIZE) {
                // remove any extra entries
                Iterator<?> kids = MEMORY.entrySet().iterator();
                kids.next();
                kids.remove();
            }
        }
        
        // A null value removes the key instead of storing null.
        if (val == null) {
            e.remove(key);
        } else {
            e.put(key, val);
        }
        
        // keep the latest memories at the end of the map
        MEMORY.remove(this.fileName);
        MEMORY.put(this.fileName, e);
        
        // Every change is written straight to the persistent preferences, so the memory survives
        // restarts.
        LisaPrefs.setPersistentPref(MEMORY_PREF_KEY, (Serializable) MEMORY);
    }

    /**
     * needed for GUI prefs
     */
    private static final class Entry extends LinkedHashMap<String, String> { }

    /**
     * Reloads editor if service image was modified outside of editor
     * @return <code>true</code> if editor was reloaded, <code>false</code> if not
     */
    public boolean reloadEditor() {
        switch (JOptionPane.showConfirmDialog(LisaFrame.getInstance(), 
                ModuleLegacy.resources.get(
                        hasChanged() ? "lisa.gui.editor.file.modified.1" : "lisa.gui.editor.file.modified.2", new String[] { getFileName() }),
                        TITLE, JOptionPane.YES_NO_OPTION)) {
            case JOptionPane.NO_OPTION:
                return false;
            default:
                // Any answer other than No reloads, dropping unsaved changes; the file time is
                // taken first so the reload is not reported again.
                lastModifiedTime = new File(getFileName()).lastModified();
                serviceImage = null;
                serviceImagePanel.destroy();
                transactionsPanel.destroy();
                serviceImagePanel = null;
                transactionsPanel = null;
                removeAll();

                // init reads the file again and rebuilds all components, which removeAll cleared.
                init(getFileName());
                return true;
        }
    }

}
