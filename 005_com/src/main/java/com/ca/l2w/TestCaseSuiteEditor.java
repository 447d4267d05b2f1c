/*
 * Shows an editor panel for one test-case archive file (the "mar" extension): the constructor runs
 * setup inside a processing dialog that checks the project, then builds a title bar with a
 * properties balloon, a run button, an explorer button and a disabled bundle button, and puts a
 * MarEditor's component in the center. The marFile field is the shared state: the run action reads
 * it on each click, rename swaps in the MarEditor's new file and reports the move, and getFileName
 * derives its result from it. saveViewChanges pushes MarEditor edits and is called before running
 * and before closing. Static helpers scan the master control panel's components for editors of
 * this type.
 */
package com.ca.l2w;

import com.ca.l2w.gui.CircleLabel;
import com.ca.l2w.gui.JFlowSeparator;
import com.ca.l2w.gui.L2WBalloonTip;
import com.ca.lisa.gui.StageHandler;
import com.ca.lisa.gui.StageHandlerUtils;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.VSEHelper;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.IControlPanel;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaMainPanel;
import com.obvelor.lisa.gui.TestAdmin;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.SoftRefActionListener;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.panels.BaselinePanel;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.annotation.Nullable;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import net.java.balloontip.BalloonTip;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestCaseSuiteEditor extends L2WProjectAssetPanel {

    /**
     * Icons are loaded once per class from module resources and shared by every editor instance.
     */
    private static  ImageIcon exploreIconToolBar = ModuleL2W.resources.getIcon("explore.icon.small");
    private static ImageIcon fakeEditIcon = ModuleL2W.resources.getIcon("fake.edit.vs.icon");
    private static  ImageIcon bundleIconToolBar = ModuleL2W.resources.getIcon("bundle.icon.small");
    private static  ImageIcon testIconToolBar = ModuleL2W.resources.getIcon("test.icon.small");
    private static ImageIcon goIconSmall = ModuleL2W.resources.getIcon("go.icon.small");

    private static final VSEHelper VSE_HELPER = ModuleUtils.getModuleHelper(VSEHelper.class);

    private static final Logger log = LoggerFactory.getLogger(TestCaseSuiteEditor.class);

    /**
     * Field initializers run after the superclass constructor, so the inherited manager must
     * already be a JFrame here or the cast throws ClassCastException; the frame then owns the
     * processing dialog.
     */
    private JFrame lisaFrame = (JFrame) manager;
    private String title = ModuleL2W.resources.get("autogen.ca.l2w.TestCaseSuiteEditor.str.0");

    /**
     * Public filter so file choosers elsewhere can limit selection to files ending in "mar".
     */
    public static final SimpleFileFilter fileFilter = new
            SimpleFileFilter(new String[]{"mar"}, "Test Case MARs");
    public static final String PREFILL_KEY = "Test Cases";

    /**
     * Null when no path was given; replaced by the MarEditor's file after a successful rename.
     */
    private File marFile;
    private ClientUtils.LisaPlainTitleEditorPanel titlePanel;
    /**
     * Created lazily by updateMainPanel; null until buildEditorUI reaches that call, which is why
     * updateTitle and saveViewChanges test it first.
     */
    private MarEditor marEditor;

    public static void preflight() {
    }

    /**
     * Passing a null path makes the callback skip the project check and go straight to building
     * the UI.
     */
    public TestCaseSuiteEditor() throws LisaException {
        this(null);
    }

    /**
     * marFile is built before any check and is left null when filePath is null, as it is for the
     * no-argument constructor; the null test in the callback then skips the project check.
     */
    public TestCaseSuiteEditor(String filePath) throws LisaException {
        marFile = filePath == null ? null : new File(filePath);
        try {
            // If this call throws, the catch below shows an error and closes the panel, so the
            // constructor does not rethrow.
            LisaGuiPanel.doProcessingDialog(title, lisaFrame,
                    ModuleL2W.resources.get("autogen.ca.l2w.TestCaseSuiteEditor.str.1"), new ProcessingCallback() {
                        public void doCallback(Object parent) throws Throwable {
                            boolean worked = true;
                            // ensureProperProject is consulted only when a path exists; a false
                            // result closes the panel instead of building it.
                            if (filePath == null || ensureProperProject(filePath)) {
                                if (!worked) {
                                    closePanel(true);
                                } else {
                                    buildEditorUI();
                                }
                            } else {
                                closePanel(true);
                            }
                        }
                    });
        } catch (Throwable t) {
            LisaGuiPanel.errorMsg(LisaFrame.getMe(),
                    ModuleL2W.resources.get("autogen.ca.l2w.TestCaseSuiteEditor.str.2"),
                    ModuleL2W.resources.get("autogen.ca.l2w.TestCaseSuiteEditor.str.3"), t);
            closePanel(true);
        }
    }

    /**
     * Order matters: titlePanel must exist before updateTitle and updateMainPanel, since both call
     * titlePanel.setTitle; updateMainPanel then creates the MarEditor and fills the center.
     */
    private void buildEditorUI() {
        setLayout(new BorderLayout());

        // Right-aligned flow with zero gaps, so the spacing between controls comes from button
        // insets and the wrapper border.
        JPanel buttonPanel = new BaselinePanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        JButton projectInfoButton = setupFont(ButtonManager.makeIconButton(
                ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.4"),
                ModuleL2W.resources.getIcon("project.downmenu")));

        titlePanel = new ClientUtils.LisaPlainTitleEditorPanel(
                ModuleL2W.resources.get("autogen.ca.l2w.BundleEditor.str.0"),
                null, projectInfoButton, buttonPanel);
        titlePanel.setTitleIcon(testIconToolBar);
        setupFont(titlePanel);
        titlePanel.setTitleColor(LAFUtil.getColor("TITLE_PANEL_TITLE"));

        // marEditor is still null on this first build, so the title is actually set by
        // updateMainPanel further down.
        updateTitle();

        // Builds a fresh balloon with a name field on each invocation; shared by the project
        // button and a mouse press on the title.
        ActionListener propertiesAction = e -> {
            JPanel content = new JPanel(new GridBagLayout());
            content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            content.setLayout(new GridBagLayout());
            content.setOpaque(false);
            // The label goes in column 0; gridx++ then moves the text field to column 1, where
            // weightx 1.0 gives it all spare width and a 5-pixel left inset separates it from the
            // label.
            GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0, 0,
                    GridBagConstraints.BASELINE_LEADING, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 0, 0), 0, 0);

            gbc.insets = new Insets(0, 0, 0, 0);
            content.add(new LisaLabel("Name"), gbc);
            gbc.gridx++;

            gbc.weightx = 1.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(0, 5, 0, 0);

            JTextField nameTF = new JTextField(marEditor.getMarName(), 20);
            content.add(nameTF, gbc);

            // Two callbacks go to the balloon: one runs rename with the field, the other restores
            // the field to the current archive name.
            BalloonTip propertiesDialog = new L2WBalloonTip(projectInfoButton, content,
                    () -> rename(nameTF),
                    () -> nameTF.setText(marEditor.getMarName()),
                    BalloonTip.Orientation.RIGHT_BELOW);
            // Pressing Enter in the field renames and hides the balloon when rename reports true.
            nameTF.addActionListener(l -> {
                if (rename(nameTF)) {
                    propertiesDialog.setVisible(false);
                }
            });

            // Focus plus select-all lets typing replace the whole current name at once.
            nameTF.requestFocusInWindow();
            nameTF.selectAll();
            propertiesDialog.setVisible(true);
        };

        projectInfoButton.addActionListener(propertiesAction);

        CircleLabel circleLabel2 = new CircleLabel(LAFUtil.getActiveTextFg());
        circleLabel2.setText(ModuleL2W.resources.get("autogen.ca.l2w.TestCaseSuiteEditor.str.4"));
        JPanel circleLabel2Wrapper = new JPanel(new BorderLayout());
        circleLabel2Wrapper.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 15));
        circleLabel2Wrapper.add(setupFontRegular(circleLabel2), BorderLayout.CENTER);
        buttonPanel.add(circleLabel2Wrapper);

        // The lambda reads the marFile field when clicked, not when built, so a rename made before
        // the click runs the renamed file.
        JButton runButton = ButtonManager.getButton(
                ModuleL2W.resources.get("autogen.ca.l2w.gui.ModelRunPanel.str.1"), null, goIconSmall, null,
                e -> deployLocally(marFile), null, null, new Insets(0, 1, 0, 1), null, null, false);

        buttonPanel.add(BundleEditor.setupTransactionActionButtonNoFont(setupFontRegular(runButton)));
        buttonPanel.add(new JFlowSeparator(runButton));
        // Opens the explorer on the path string from getFileName.
        buttonPanel.add(setupFont(ButtonManager.getButton(null,
                ModuleL2W.resources.get("autogen.ca.l2w.Explorer.str.0"), exploreIconToolBar, null,
                e -> GuiMenuBar.loadExplorer(getFileName()),
                null, null, new Insets(0, 1, 0, 1), null, null, false)));
        // the bundle button has no action yet and stays disabled
        JButton bundleButton = ButtonManager.getButton(null,
                ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.5"), bundleIconToolBar, null,
                e -> {
                },null, null, new Insets(0, 1, 0, 1), null, null, false);
        buttonPanel.add(setupFont(bundleButton));
        bundleButton.setEnabled(false);

        buttonPanel.setOpaque(false);

        titlePanel.setOpaque(false);
        // The title behaves like the project button: a press builds an ActionEvent (id 0, empty
        // command) and runs the same properties action.
        titlePanel.getTitle().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        titlePanel.getTitle().addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                propertiesAction.actionPerformed(new ActionEvent(e.getSource(), 0, ""));
            }
        });

        // A 1-pixel bottom rule in the separator color divides the title bar from the editor, with
        // 10 pixels of padding inside.
        titlePanel.setBorder(new CompoundBorder(
                new MatteBorder(0, 0, 1, 0, LAFUtil.getSeparatorColor()),
                new EmptyBorder(10, 10, 10, 10))
        );

        add(titlePanel, BorderLayout.NORTH);
        updateMainPanel();

        // Components are added after construction has begun, so the container is repainted to show
        // them.
        SwingMisc.repaintContainer(this);
    }

    /**
     * Saving first means the archive opened here holds the latest edits; if ModelArchive
     * construction fails the error is shown, mar stays null and no monitor starts.
     */
    private void deployLocally(File marFile) {

        saveViewChanges();
        ModelArchive mar = null;
        try {
            mar = new ModelArchive(marFile);
        } catch(Exception e) {
            LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.44"), e.getMessage(), e);
        }
        if(mar != null) {
            // The stage handler is picked by the archive's own type from its MAR info.
            StageHandler stageHandler = StageHandlerUtils.getStageHandler(mar.getMARInfo().getType());
            try {
                // Errors from creating the test monitor are reported in a dialog rather than
                // propagated to the button.
                LisaFrame.getLisaMainPanel().createTestMonitor(TestAdmin.getTestRegistry(), mar, stageHandler);
            } catch(Throwable th) {
                LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.44"), ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.21"), th);
            }
        }
    }

    /**
     * A name that StrUtil.isEmpty rejects is shown as "Untitled"; with no MarEditor yet nothing
     * changes.
     */
    private void updateTitle() {
        if (marEditor != null){
            String displayName = marEditor.getMarName();
            if (StrUtil.isEmpty(displayName)) {
                displayName = "Untitled";
            }

            titlePanel.setTitle(displayName);
        }
    }

    /**
     * Runs its body once: later calls, such as from refresh, find marEditor set and only the
     * repaint in refresh has effect.
     */
    private void updateMainPanel() {
        if (marEditor == null){
            marEditor = new MarEditor(marFile);
            add(marEditor.getComponent(), BorderLayout.CENTER);
            titlePanel.setTitle(marEditor.getMarName());
        }
    }

    /**
     * The old file is kept so the navigation manager can be told old and new paths; on success
     * marFile, the title and the project tree are updated, otherwise the field is reset to the
     * editor's current name.
     */
    private boolean rename(JTextField nameTF) {

        String name = nameTF.getText();
        File oldFile = marFile;
        if (marEditor.rename(name)){
            marFile = marEditor.getMarFile();

            updateTitle();

            master.getProjectPanel().refreshProjectTree();

            LisaFrame.getLisaMainPanel().getCurrentProject().getNavigationManager().fileMoved(
                    oldFile.toPath(), marFile.toPath()
            );
        } else {
            nameTF.setText(marEditor.getMarName());
        }

        return true;
    }

    @Override
    public String getAppName() {
        return title;
    }

    @Override
    public String getContextHelpPage() {
        return ModuleLegacy.resources.get("gui.help.editor.page");
    }

    @Override
    public String getHelpString() {
        return ModuleLegacy.resources.get("gui.help.editor.welcome");
    }

    public void refresh() {
        updateMainPanel();
        SwingMisc.repaintContainer(this);
    }

    /**
     * The close item's listener gets this editor through setTarget and casts it back, closing with
     * mustClose set only when the editor is not showing.
     */
    @Override
    public void setupFileMenu(JMenuItem open, JMenuItem save, final JMenuItem saveAs, final JMenuItem close, final JMenuItem closeAll) {
        String nm = "";

        close.setText(ModuleLegacy.resources.get("editor.tced.clsoe", new String[0]) + " " + nm);
        close.setEnabled(true);

        SoftRefActionListener sref = new SoftRefActionListener() {
            public void actionPerformed(Object target, ActionEvent e) {
                TestCaseSuiteEditor tce = (TestCaseSuiteEditor) target;
                tce.closePanel(!tce.isShowing());
            }
        };
        sref.setTarget(this);
        close.addActionListener(sref);
        closeAll.setEnabled(true);
    }

    public void noteNameChange() {
    }

    public boolean isEditorChangeAllowed() {
        return true;
    }

    public boolean isAnyEditorInvalid() {
        return false;
    }

    /**
     * Delegates saving to MarEditor.saveIfUpdated; nothing happens before the MarEditor exists.
     */
    public boolean saveViewChanges() {

        if (marEditor != null) {
            marEditor.saveIfUpdated();
        }

        boolean aok = true;

        return aok;
    }

    @Override
    public boolean hasChanged() {
        // Reports the dirty bit kept by the superclass.
        return getDirtyBit();
    }

    @Override
    public void setDirtyBit() {
    }

    @Override
    public String getFileName() {
        // String form of marFile's path; findExistingEditor matches editors against exactly this
        // string.
        return marFile.toPath().toString();
    }

    /**
     * Returns null when there is no master or no document path; scans only the control panel's
     * direct components, skips ignoreEditor so a caller can leave itself out, and returns the
     * first editor whose path string equals tcDoc, with no normalization of the path.
     */
    public static TestCaseSuiteEditor findExistingEditor(@Nullable TestCaseSuiteEditor ignoreEditor, String tcDoc) {
        if ((master == null) || (tcDoc == null)) {
            return null;
        }

        IControlPanel controlPanel = master.getControlPanel();
        Component[] components = controlPanel.getComponents();
        for (Component c : components) {
            if (c != ignoreEditor) {
                if (c instanceof TestCaseSuiteEditor) {
                    TestCaseSuiteEditor editor = (TestCaseSuiteEditor) c;

                    if (editor.getFileName().equals(tcDoc)) {
                        return editor;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Saves, then destroys and clears the layout; any exception is shown with its text and yields
     * false so the caller keeps the panel open.
     */
    @Override
    public boolean closePanel(boolean mustClose) {

        if (1 == 1) {
            try {
                if (!saveViewChanges()) {
                    return false;
                }

                destroy();
                setLayout(null);
            } catch (Exception ex) {
                String msg = ModuleLegacy.resources.get("editor.tced.badclose", new String[0]) + " ";
                LisaGuiPanel.errorMsg(this, this.title, msg +
                        ex.toString(), ex);
                return false;
            }
        }

        return true;
    }

    public static void showEditor(String name) {
        if (master == null) {
            return;
        }

        IControlPanel controlPanel = master.getControlPanel();
        Component[] components = controlPanel.getComponents();
        for (Component c : components) {
            if (!(c instanceof TestCaseSuiteEditor)) {
                continue;
            }
            //FIXME: this part is not done?
        }
    }

    /**
     * Exposes the inherited master panel that the static helpers also read.
     */
    public LisaMainPanel getLisaMainPanel() {
        return master;
    }

    /**
     * Default title comes from legacy module resources rather than from any open archive.
     */
    public static String getDefaultTitle() {
        return ModuleLegacy.resources.get("editor.tced.title");
    }

    public String getTitle() {
        //FIXME: need a title
        return "todo fill in the test case name here";
    }

    /**
     * Adds nothing of its own; all teardown is in the superclass destroy.
     */
    @Override
    protected void destroy() {
        super.destroy();
    }
}
