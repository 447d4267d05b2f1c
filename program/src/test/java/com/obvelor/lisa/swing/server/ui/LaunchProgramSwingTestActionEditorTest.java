package com.obvelor.lisa.swing.server.ui;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.swing.server.SwingTestProgramManager;
import com.obvelor.lisa.swing.server.testactions.LaunchProgramSwingTestAction;

/**
 * A launch worker made without a Launch button takes the test state of the test case being edited.
 */
class LaunchProgramSwingTestActionEditorTest {

    @Test
    void aWorkerWithNoButtonGoesOnToTheLaunch(@TempDir File dir) throws Exception {
        File tst = new File(dir, "run-sample.tst");
        Files.copy(getClass().getResourceAsStream("/com/obvelor/lisa/test/run-sample.tst"), tst.toPath());
        new TestCaseEditor(null, tst.getPath(), true, null, null);
        // a program counts as running, so the launch is refused at once instead of starting a process
        SwingTestProgramManager.getInstance().testProgramStarted();

        assertNull(new LaunchProgramSwingTestActionEditor.LaunchTestProgramSwingWorker(null, new LaunchProgramSwingTestAction()).construct());
    }
}
