package com.obvelor.lisa.mobile;

import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaMainPanel;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestExecHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static holder for the lazily filled current project and the test exec; all access is
 * synchronized on the class.
 */
public class MobileContext {
    private static final Log LOGGER = LogFactory.getLog(MobileContext.class);

    private static Project project = null;
    private static TestExec testExec = null;

    /**
     * The project's active config wins; the test case's real-time config is used only when there
     * is no project or it returns null.
     */
    public static synchronized Configuration getActiveConfiguration() {
        LOGGER.debug("getActiveConfiguration: begin");

        Configuration configuration = null;
        Project project = getProject();
        TestCase testCase = getTestCase();
        LOGGER.debug(String.format("getActiveConfiguration: project: %s", project));
        LOGGER.debug(String.format("getActiveConfiguration: testCase: %s", testCase));


        //Get The Active Config For The Current Project
        if (configuration == null) {
            if (project != null) {
                configuration = project.getActiveConfig();
            }
        }

        //Get The Real Time Config For The Test Case
        if (configuration == null) {
            if (testCase != null) {
                configuration = testCase.getRealTimeConfig();
            }
        }

        LOGGER.debug(String.format("getActiveConfiguration: end, returning %s", configuration));

        return configuration;
    }
    /**
     * Same fallback order as getActiveConfiguration: project default first, then the test case
     * default.
     */
    public static synchronized Configuration getDefaultConfiguration() {
        Configuration configuration = null;
        Project project = getProject();
        TestCase testCase = getTestCase();

        //Get The Default Config For The Current Project
        if (configuration == null) {
            if (project != null) {
                configuration = project.getDefaultConfig();
            }
        }

        //Get The Default Config For The Test Case
        if (configuration == null) {
            if (testCase != null) {
                configuration = testCase.getDefaultConfig();
            }
        }

        return configuration;
    }



    /**
     * Looked up only on a workstation and cached once found; elsewhere it stays null unless
     * setProject is called.
     */
    private static synchronized Project getProject() {
        if (project == null) {
            if (Environment.isWorkstation()) {
                LisaMainPanel mainPanel = LisaFrame.getLisaMainPanel();
                project = mainPanel.getCurrentProject();
            }
        }
        return project;
    }
    public static synchronized TestCase getTestCase() {
        TestExec testExec = getTestExec();

        return testExec == null ? null : testExec.getTestCase();
    }

    public static synchronized TestExec getTestExec() {
        // A TestExec given to setTestExec wins; otherwise the current thread's TestExec is looked
        // up on each call.
        TestExec current = testExec;
        if (current == null) {
            current = TestExecHelper.getCurrentThreadContextTestExec(false);
        }

        return current;
    }

    public static synchronized void setProject(Project project) {
        MobileContext.project = project;
    }

    public static synchronized void setTestExec(TestExec testExec) {
        MobileContext.testExec = testExec;
    }
}
