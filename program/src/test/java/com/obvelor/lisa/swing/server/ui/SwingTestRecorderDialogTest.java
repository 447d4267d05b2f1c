package com.obvelor.lisa.swing.server.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static com.obvelor.lisa.swing.server.ui.SwingUiTests.find;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.swing.common.testactions.MouseSwingTestAction;
import com.obvelor.lisa.swing.server.SwingTestProgramManager;

/**
 * Recording an applet with the applet editor's "Record mouse movements" ticked.
 */
class SwingTestRecorderDialogTest {

    @Test
    void mouseMovesOfAnAppletAreRecordedWhenItsEditorAsksForThem(@TempDir File dir) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        File tst = new File(dir, "run-sample.tst");
        Files.copy(getClass().getResourceAsStream("/com/obvelor/lisa/test/run-sample.tst"), tst.toPath());
        new TestCaseEditor(null, tst.getPath(), true, null, null);
        JList<?>[] recorded = new JList<?>[1];
        EventQueue.invokeAndWait(() -> {
            SwingTestRecorderDialog dialog = SwingTestRecorderDialog.getInstance();
            dialog.setApplet(true);
            dialog.showStartPanel();
            find(dialog.getContentPane(), AbstractButton.class, "Record mouse movements").setSelected(true);
            dialog.showRecordingPanel();
            recorded[0] = find(dialog.getContentPane(), JList.class, null);
        });
        int[] sizes = new int[2];
        EventQueue.invokeAndWait(() -> sizes[0] = recorded[0].getModel().getSize());

        MouseSwingTestAction move = new MouseSwingTestAction();
        move.setId(MouseEvent.MOUSE_MOVED);
        SwingTestProgramManager.getInstance().testProgramEventDispatched(move);
        EventQueue.invokeAndWait(() -> sizes[1] = recorded[0].getModel().getSize());

        assertEquals(sizes[0] + 1, sizes[1]);
    }
}
