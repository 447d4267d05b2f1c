/*
 * Edits a model archive file as a set of side tabs: init opens the archive under marLock and adds
 * one ConfigTab for each entry whose lowercased name ends with project.config and one TestTab for
 * each .tst entry. Tabs read entries from the shared archive and write changes back through
 * replaceMarEntry, which sets marUpdated. saveIfUpdated first asks the tabs to flush, then writes
 * the whole archive to marFile only when that flag is set. Saved config edits are pushed into each
 * test tab's launch state, and rename rewrites the .marinfo entry and saves under a new file name
 * before deleting the old file.
 */
package com.ca.l2w;

import com.ca.l2w.gui.AbstractSideTabContainer;
import com.ca.l2w.gui.AbstractSideTabContainer.SideTab;
import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.PropertiesEditor;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestCaseTypeData;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.ParameterList;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.Icon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MarEditor extends AbstractSideTabContainer<SideTab> {

    private static final Log logger = LogFactory.getLog(MarEditor.class);

    /**
     * Path the archive is written to; rename switches it to the new name and restores it if the
     * save fails.
     */
    private File marFile;
    private ModelArchive mar;
    /**
     * Set by replaceMarEntry and cleared by saveIfUpdated; decides whether the archive is written
     * to disk at all.
     */
    private boolean marUpdated;
    
    /**
     * Guards mar, marFile and marUpdated; being reentrant lets rename call replaceMarEntry and
     * saveIfUpdated while it already holds the lock.
     */
    private Lock marLock = new ReentrantLock();

    /**
     * When several entries match, each still gets its own tab, but this field keeps the last one,
     * which alone feeds getProjectConfig.
     */
    private ConfigTab projectConfigTab;
    
    /**
     * Kept apart from the side tabs so config updates, save and close can reach every test tab.
     */
    private List<TestTab> testTabs = new ArrayList<>();

    public MarEditor(File marFile) {
        this.marFile = marFile;
    }

    @Override
    protected void init() {
        super.init();

        // Held while the archive is opened and scanned, so other locked methods wait until loading
        // is done.
        marLock.lock();
        try {
            mar = new ModelArchive(marFile);
            marUpdated = false;

            // search for properties
            for (String entryName : mar.getEntryNames()) {
                // Matching is on the lowercased suffix, so a name such as dir/Project.Config also
                // counts.
                if (entryName.toLowerCase().endsWith("project.config")) {
                    projectConfigTab = new ConfigTab(entryName);
                    addSideTab(projectConfigTab);
                }
            }

            // find tests
            for (String entryName : mar.getEntryNames()) {
                // Second pass over the same entry names, so test tabs are added after any config
                // tab.
                if (entryName.toLowerCase().endsWith(".tst")) {
                    TestTab testTab = new TestTab(entryName);
                    testTabs.add(testTab);
                    addSideTab(testTab);
                }
            }
        } finally {
            marLock.unlock();
        }
    }

    public File getMarFile() {
        marLock.lock();
        try {
            return marFile;
        } finally {
            marLock.unlock();
        }
    }

    public String getMarName() {
        // Reads the display name stored in the archive info, not the file name; null before init
        // has loaded the archive.
        return mar == null ? null : mar.getMARInfo().getDisplayName();
    }

    /**
     * Rename MAR name and file name.
     *
     * @param newName new name
     *
     * @return rename ok
     */
    public boolean rename(String newName) {
        marLock.lock();
        try {
            // Returns false with nothing changed when no archive is loaded or the name is null or
            // unchanged.
            if (mar == null || newName == null || newName.equals(mar.getMARInfo().getDisplayName())) {
                return false;
            }

            // The target sits beside the current file, e.g. renaming to Orders gives Orders.mar in
            // the same directory; an existing file there aborts the rename.
            File newFile = new File(marFile.getParentFile(), newName + ".mar");
            if (newFile.exists()) {
                return false;
            }

            String oldName = mar.getMARInfo().getDisplayName();
            File oldFile = marFile;
            // Switched before saving so saveIfUpdated writes the archive, with its new .marinfo
            // entry, to the new path.
            marFile = newFile;
            mar.getMARInfo().setDisplayname(newName);
            // replaceMarEntry sets marUpdated, so the following save always writes the archive.
            replaceMarEntry(".marinfo", marInfoToBytes(mar.getMARInfo()));

            try {
                saveIfUpdated();
                // A new file that is still missing after the save is treated as a failure, like
                // any exception.
                if (!marFile.exists()) {
                    throw new Exception(ModuleL2W.resources.get("autogen.ca.l2w.MarEditor.str.0", marFile));
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                // Rollback restores the old display name in .marinfo and the old path; marUpdated
                // stays set, so the next save writes the original name back.
                mar.getMARInfo().setDisplayname(oldName);
                replaceMarEntry(".marinfo", marInfoToBytes(mar.getMARInfo()));
                marFile = oldFile;
                return false;
            }

            // The old file is removed only after the new one exists; if deletion fails it is
            // scheduled for deletion when the JVM exits.
            if (!oldFile.delete()) {
                logger.warn(ModuleL2W.resources.get("autogen.ca.l2w.MarEditor.str.1", oldFile));
                oldFile.deleteOnExit();
            }

            return true;
        } finally {
            marLock.unlock();
        }
    }

    /**
     * Serialises the archive info as XML in memory with the platform default charset; the flush is
     * needed because the writers buffer output.
     */
    private static byte[] marInfoToBytes(ModelArchiveInfo marInfo) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(new OutputStreamWriter(baos));
        marInfo.writeXML(pw);
        pw.flush();
        return baos.toByteArray();
    }

    /**
     * Pushes the project configuration into each test tab's launch state; called after the
     * properties have been saved.
     */
    private void updateTestTabConfigs() {
        Configuration config = projectConfigTab.getConfig();

        for (TestTab testTab : testTabs) {
            testTab.setConfig(config);
        }
    }

    /**
     * Null when the archive had no project.config entry, which TestTab.setConfig treats as nothing
     * to merge.
     */
    protected Configuration getProjectConfig() {
        return projectConfigTab != null ? projectConfigTab.getConfig() : null;
    }

    /**
     * Each entry write goes through here so marUpdated records that the archive now differs from
     * the file on disk.
     */
    protected void replaceMarEntry(String entryName, byte[] bytes) {
        marLock.lock();
        try {
            mar.replaceEntry(entryName, new ByteArrayInputStream(bytes));
            marUpdated = true;
        } finally {
            marLock.unlock();
        }
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Hiding the editor flushes every tab and writes the archive if anything changed.
        if (!visible) {
            saveIfUpdated();
        }
    }

    /**
     * Write out of the mar file to disk.
     */
    public void saveIfUpdated() {
        // Tabs are flushed before the check below so their replaceMarEntry calls have already set
        // marUpdated.
        testTabs.forEach(TestTab::save);
        if (projectConfigTab != null) {
            projectConfigTab.save();
        }
        
        marLock.lock();
        try {
            if (marUpdated) {
                logger.info("writing mar to file = " + marFile);
                mar.writeModelArchive(marFile);
            }
            // Cleared even when nothing was written; if writeModelArchive throws, this line is
            // skipped and the flag stays set.
            marUpdated = false;
        } finally {
            marLock.unlock();
        }
    }

    /**
     *
     * Release any resources used by this mar editor and save the mar file.
     *
     */
    public void close() {
        // Running test executions are ended before the final flush and write.
        testTabs.forEach(TestTab::close);
        saveIfUpdated();
    }

    /**
     * Shows one test case entry as nested tabs, one per step that is not an end node plus one per
     * filter and assertion on it; edits go back to the archive as checkpoint XML.
     */
    private class TestTab extends AbstractSideTabContainer<TestTab.AbstractModelPartTab> implements SideTab {

        /**
         * Name of the test case.
         */
        private final String entryName;
        /**
         * Test case object model.
         */
        private TestCase testCase;
        /**
         * Test case tree model.
         */
        private TestCaseInfo testCaseInfo;
        /**
         * Configuration to be merged with test launch state.
         */
        private Configuration config;

        public TestTab(String entryName) {
            this.entryName = entryName;
        }

        @Override
        public String getName() {
            return ModuleL2W.resources.get("autogen.ca.l2w.MarEditor.TestTab.str.0", entryName);
        }

        @Override
        public Icon getIcon() {
            return null;
        }

        /**
         * Merge configuration with test launch state.
         *
         * @param config configuration to merge
         */
        public void setConfig(Configuration config) {
            // Nothing is merged when there is no config or the test case did not load.
            if (config == null || testCase == null) {
                return;
            }
            try {
                // The config's properties, resolved against the current launch state, are added to
                // it; each launch state entry is then copied into a running TestExec if there is
                // one.
                testCase.addToLaunchState(config.getProps(testCase.getLaunchState()));
                if (testCaseInfo != null) {

                    TestExec testExec = testCaseInfo.getTestExec();
                    if (testExec != null) {
                        testCase.getLaunchState().entrySet().stream().forEach(e -> testExec.setStateValue(e.getKey(), e.getValue(), false));
                    }

                }
                // Remembered only after a successful merge; setVisible hands it to TestCaseEditor
                // when the tab is shown.
                this.config = config;
            } catch (TestDefException e) {
                logger.error(e.getMessage(), e);
            }
        }

        public void close() {
            // Ends any running execution before flushing changes.
            if (testCaseInfo != null) {
                TestExec testExec = testCaseInfo.getTestExec();
                if (testExec != null) {
                    testExec.endTest();
                }
            }
            save();
        }

        @Override
        protected void init() {
            super.init();

            // load test case
            try {

                // The lock covers opening and parsing the entry, not the config merge or tab
                // building that follow.
                marLock.lock();
                try {
                    InputStream in = mar.openEntry(entryName);
                    testCase = TestCaseInfo.createTestCase(in, entryName, TestCaseTypeData.getTestCaseTypeData(TestCaseTypeData.Type.TEST_CASE));
                } finally {
                    marLock.unlock();
                }

                // testCaseInfo is still null here, so this call only merges into the launch state
                // and updates no TestExec.
                setConfig(getProjectConfig());
                testCaseInfo = TestCaseInfo.createTestCaseInfo(testCase);
                testCaseInfo.setTestCaseType(TestCaseTypeData.Type.TEST_CASE);
                List<TestNodeInfo> stepInformation = testCaseInfo.getNodes();

                // add side tabs for each step
                stepInformation.stream().filter((tni) -> !tni.isNodeEndType()).forEach((tni) -> {
                    addSideTab(new StepTab(tni));
                    tni.getFilters().stream().filter((c) -> (c instanceof FilterController)).forEach((c) -> {
                        addSideTab(new FilterTab((FilterController) c));
                    });
                    tni.getAssertions().stream().filter((c) -> (c instanceof AssertControllerBase)).forEach((c) -> {
                        addSideTab(new AssertTab((AssertControllerBase) c));
                    });
                });

            } catch (TestDefException e) {
                logger.error(e.getMessage(), e);
            }
        }

        @Override
        public void setVisible(boolean visible) {
            super.setVisible(visible);
            if (visible) {
                // when a tab becomes visible reapply the config
                TestCaseEditor.setCurrentConfiguration(config);
            } else {
                // flush tab changes
                save();
            }
        }

        /**
         * Update mar if changes exist.
         */
        protected void save() {
            // Writes only when the tree model reports changes; the checkpoint XML replaces the
            // same entry, encoded with the platform default charset.
            if (testCaseInfo != null && testCaseInfo.hasChanged()) {
                String xml = testCaseInfo.saveCheckpoint();
                replaceMarEntry(entryName, xml.getBytes());
            }
        }

        /**
         * Wraps one controller; its editor component is created on the first getComponent call and
         * saved whenever the tab is hidden.
         */
        public abstract class AbstractModelPartTab implements SideTab {

            private final Controller controller;
            private CustomEditor editor;

            public AbstractModelPartTab(Controller controller) {
                this.controller = controller;
            }

            @Override
            public String getName() {
                return controller.getDisplayName();
            }

            /**
             * Save data if changed.
             */
            public void save() {
                if (editor != null) {
                    editor.save();
                }
            }

            @Override
            public Component getComponent() {
                if (editor == null) {
                    // Created once and reused, so later calls return the same component.
                    editor = controller.showEditor();
                }
                return editor;
            }

            @Override
            public void setVisible(boolean visible) {
                if (!visible && editor != null) {
                    editor.save();
                }
            }
        }

        private class StepTab extends AbstractModelPartTab {

            public StepTab(TestNodeInfo stepInfo) {
                super(stepInfo);
            }

            @Override
            public Icon getIcon() {
                return null;
            }

        }

        private class AssertTab extends AbstractModelPartTab {

            public AssertTab(AssertControllerBase stepInfo) {
                super(stepInfo);
            }

            @Override
            public Icon getIcon() {
                return null;
            }
        }

        private class FilterTab extends AbstractModelPartTab {

            public FilterTab(FilterController stepInfo) {
                super(stepInfo);
            }

            @Override
            public Icon getIcon() {
                return null;
            }
        }
    }

    /**
     * Edits the project.config entry as a properties table; the Configuration built from it is the
     * one merged into every test tab.
     */
    private class ConfigTab implements EditorTab {

        private final String entryName;

        private Configuration config;

        private PropertiesEditor editor;

        public ConfigTab(String entryName) {
            this.entryName = entryName;
        }

        @Override
        public String getName() {
            return ModuleL2W.resources.get("autogen.ca.l2w.MarEditor.ConfigTab.str.0", entryName);
        }

        @Override
        public Icon getIcon() {
            return null;
        }

        @Override
        public Component getComponent() {
            // The editor is built on first display; until then save reports success without
            // writing anything.
            if (editor == null) {
                init();
            }
            return editor;
        }

        @Override
        public String isEditorValid() {
            return editor.isEditorValid();
        }

        @Override
        public boolean save() {
            if (editor == null) {
                return true;
            }
            editor.stopEditing();
            return editor.save();
        }

        Configuration getConfig() {
            // Built once from the stored entry; if reading fails it stays null and the next call
            // tries again.
            if (config == null) {
                try {
                    config = new Configuration(entryName, readProperties()) {

                        @Override
                        public void saveExternalConfig() throws FileNotFoundException {
                            try {
                                saveProperties(config.getProps(Collections.emptyMap()));
                            } catch (TestDefException e) {
                                logger.error(e.getMessage(), e);
                            }
                            if (editor != null) {
                                editor.refreshParams();
                            }
                        }

                    };
                    config.setProjectDefault(true);
                    config.setExternal(true);
                } catch (IOException e1) {
                    logger.error(e1.getMessage(), e1);
                }
            }
            return config;
        }

        private ParameterList readProperties() throws IOException {
            InputStream in = mar.openEntry(entryName);
            ParameterList parameterList = new ParameterList();
            parameterList.readEncryptedPropertyStream(in);
            return parameterList;
        }

        /**
         * Stores the list in the archive in encrypted form, updates the shared Configuration and
         * pushes it to every test tab; always returns true.
         */
        private boolean saveProperties(ParameterList parameterList) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(baos);
            parameterList.writeEncryptedPropsFile(pw);
            pw.flush();
            replaceMarEntry(entryName, baos.toByteArray());

            if (config != null) {
                config.setProps(parameterList);
            }
            updateTestTabConfigs();
            return true;
        }

        protected void init() {
            // Reading and saving go to the archive entry rather than to a file; parameters with
            // empty keys are removed before saving.
            editor = new PropertiesEditor(null, true) {

                @Override
                protected ParameterList readFile() throws Exception {
                    return readProperties();
                }

                @Override
                protected boolean doSave(ParameterList parameters) {
                    parameters.removeParamsWithEmptyKey();
                    return saveProperties(parameters);
                }

            };
        }
    }

    /**
     * Side tab that can also report on its editor's validity and save its contents.
     */
    private interface EditorTab extends SideTab {

        String isEditorValid();

        boolean save();
    }

}
