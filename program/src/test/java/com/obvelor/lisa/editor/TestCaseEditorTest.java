package com.obvelor.lisa.editor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestRuns;

/**
 * What the workstation's actions rest on, headless: a project folder opens, a test case of it opens
 * into the test case editor's model, and the interactive test run steps through it recording events and
 * properties.
 * A test case that ends in an explicit end step opens too, and runs as the editor writes it.
 */
class TestCaseEditorTest {

    @Test
    void opensAProjectItsTestCaseInTheEditorAndStepsThroughItInTheITR(@TempDir File root) throws Exception {
        File tests = new File(ProjectManager.getTestsPath(ProjectManager.createNewProject("demo", root.getPath())));
        for (String n : new String[] { "run-sample.tst", "run-sample.properties" })
            Files.copy(getClass().getResourceAsStream("/com/obvelor/lisa/test/" + n), new File(tests, n).toPath());
        File dir = ProjectManager.isAProject(new File(root, "demo"));
        Project p = ProjectManager.loadProject(dir);
        String tst = new File(tests, "run-sample.tst").getPath();
        assertEquals("demo", p.getName());
        assertArrayEquals(new String[] { tst }, ProjectManager.getAllTests(p));

        TestCaseEditor tce = new TestCaseEditor(null, tst, true, null, dir);
        TestCaseInfo tci = tce.getTestCaseInfo();
        List<String> model = new ArrayList<>();
        for (TestNodeInfo n : tci.getVisibleNodes())
            model.add(n.getElementName() + " " + n.getClass().getSimpleName() + " " + n.makeEditor().getClass().getSimpleName());
        assertEquals(List.of("read PropReaderNodeController PropReaderNodeEditor", "log LoggerNodeController LoggerNodeEditor"), model);
        TestNodeInfo log = tci.getVisibleNodes().get(1);
        assertEquals(1, log.getFilters().size());
        assertEquals(1, log.getAssertions().size());
        tce.getModelEditor().selectController(log);
        assertSame(log, tce.getModelEditor().getShownController());

        // the tab's Actions menu opens the interactive run (off with no user logged in) in the editor's tray,
        // and the mobile recorder
        JMenu actions = new JMenu();
        tce.add2CommandsMenu(actions);
        assertEquals("itr.title", actions.getItem(0).getText());
        assertFalse(actions.getItem(0).isEnabled());
        assertEquals("editor.mobile.recorder", actions.getItem(1).getText());
        try {
            tce.openITR();
        } catch (RuntimeException e) {
            // headless: the run is set up before its panels are built, and the message about them finds no window
        }
        WalkThruPanel itr = (WalkThruPanel) tce.getModelEditor().getShownController();
        tce.add2CommandsMenu(actions = new JMenu());
        assertEquals("itr.comm.nextNode", actions.getItem(3).getText());
        WalkThruInfo wi = itr.getWalkThruInfo();
        for (boolean more = true; more;) {
            more = wi.getTest().executeNextNode(wi.getTs());
            itr.finishNodeExec();
            if (more)
                itr.createNodeExec();
        }
        List<?> history = wi.getNodeExecHistory();
        assertEquals(2, history.size());
        WalkThruNodeExecInfo ran = (WalkThruNodeExecInfo) history.get(1);
        assertEquals("log", ran.node.getName());
        assertEquals("Hello world", ran.result);
        assertEquals("world", ran.postState.get("copy"));
        assertTrue(ran.events.stream().anyMatch(e -> e.getEventId() == TestEvent.EVENT_ASSERT_EVALUATED));
    }

    @Test
    void aChangedInitialStateOfTheShownStepIsShownAgain(@TempDir File root) throws Exception {
        File tests = new File(ProjectManager.getTestsPath(ProjectManager.createNewProject("demo", root.getPath())));
        for (String n : new String[] { "run-sample.tst", "run-sample.properties" })
            Files.copy(getClass().getResourceAsStream("/com/obvelor/lisa/test/" + n), new File(tests, n).toPath());
        WalkThruPanel itr = new TestCaseEditor(null, new File(tests, "run-sample.tst").getPath(), true, null,
                new File(root, "demo")).openITR();
        WalkThruInfo wi = itr.getWalkThruInfo();
        for (boolean more = true; more;) {
            more = wi.getTest().executeNextNode(wi.getTs());
            itr.finishNodeExec();
            if (more)
                itr.createNodeExec();
        }
        SwingUtilities.invokeAndWait(() -> {
            itr.nl.nodeList.setListData(wi.getNodeExecHistory());
            itr.nl.nodeList.setSelectedIndex(1);
        });
        wi.getTs().setStateValue("added", "by hand");
        itr.refreshInitStateChange();
        SwingUtilities.invokeAndWait(() -> { });

        Field f = WalkThruPanel.class.getDeclaredField("stateTable");
        f.setAccessible(true);
        List<String[]> rows = ((WalkThruPropStateTable) f.get(itr)).getOurData();
        assertTrue(rows.stream().anyMatch(r -> r[0].equals("added") && r[2].equals("by hand")));
    }

    @Test
    void opensATestCaseEndingInAnEndStepAndRunsItAsWritten(@TempDir File root) throws Exception {
        File tests = new File(ProjectManager.getTestsPath(ProjectManager.createNewProject("demo", root.getPath())));
        File tst = new File(tests, "report-run.tst");
        Files.copy(getClass().getResourceAsStream("/com/obvelor/lisa/coordinator/report-run.tst"), tst.toPath());

        TestCaseInfo tci = new TestCaseEditor(null, tst.getPath(), true, null, new File(root, "demo")).getTestCaseInfo();
        List<String> model = new ArrayList<>();
        for (TestNodeInfo n : tci.getVisibleNodes())
            model.add(n.getElementName() + " " + n.getClass().getSimpleName() + " " + n.makeEditor().getClass().getSimpleName());
        assertEquals(List.of("log LoggerNodeController LoggerNodeEditor", "end EndNodeController EndNodeEditor"), model);

        List<Integer> events = new ArrayList<>();
        List<String> steps = new ArrayList<>();
        TestRuns.run(tci.makeTestCase(tci.getTestCaseXML()), events, steps);
        assertEquals(List.of("log", "end"), steps);
        assertTrue(events.contains(TestEvent.EVENT_NORMALEND));
    }
}
