package com.obvelor.lisa.repo;

import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.ParameterList;

import java.io.File;

/**
 * Common {@link Project} helpers.
 */
public final class ProjectUtils {

	/**
	 * Make a new test exec configured according to the current project.
	 * <p>
	 * If the project cannot be detected or we are not in GUI mode, a test exec
	 * with no project settings or project configuration will be returned.
	 * 
	 * @return the test exec
	 * @see #createTestExec(Project)
	 */
	public static TestExec createTestExec() {
		// Outside the GUI, or before the main panel exists, no project is used.
		Project project = LicenseHelper.isGUI() && LisaFrame.getLisaMainPanel() != null ?
			LisaFrame.getLisaMainPanel().getCurrentProject() : null;
		return createTestExec(project);
	}

	/**
	 * Make a new test exec configured according to a project's settings.
	 * <p>
	 * If the project is <code>null</code>, a test exec with no project settings
	 * or project configuration will be returned.
	 * 
	 * @param project
	 *            the {@link Project} to use as configuration
	 * @return the test exec
	 */
	public static TestExec createTestExec(Project project) {
		TestCase testCase = new TestCase();
		TestExec testExec = new TestExec(testCase, "run", null, 1, 0);
		if (project != null) {
			testExec.setStateObject("LISA_RELATIVE_PROJ_ROOT", project.getAbsoluteProjectPath());
			// A LISA_PROJ_ROOT that is already defined is left as it is; the relative root is
			// always overwritten.
			if (!TestExec.hasState("LISA_PROJ_ROOT")) {
				testExec.setStateObject("LISA_PROJ_ROOT", project.getAbsoluteProjectPath());
			}

			// The default configuration is applied first so the active configuration's values then
			// take precedence.
			applyConfiguration(testCase, testExec, project.getDefaultConfig());
			Configuration activeConfig = project.getActiveConfig();
			applyConfiguration(testCase, testExec, activeConfig);
			testCase.setRealTimeConfig(activeConfig);
		}
		return testExec;
	}

	/**
	 * Make a new test exec configured according to a configuration file's
	 * settings.
	 * <p>
	 * If the file is <code>null</code>, a test exec with no project settings or
	 * project configuration will be returned.
	 * 
	 * @param configFile
	 *            the configuration {@link File} to use as configuration
	 * @return the test exec
	 */
	public static TestExec createTestExec(File configFile) {
		TestCase testCase = new TestCase();
		TestExec testExec = new TestExec(testCase, "run", null, 1, 0);
		if (configFile == null) {
			return testExec;
		}

		String configName = configFile.getAbsolutePath();
		String projectRoot = ProjectManager.getProjectRoot(configName);
		if (projectRoot == null) {
			// config is not in a project
			Configuration config = new Configuration();
			config.setName(configFile.getName());
			config.setExternal(true);
			config.setLocation(configName);
			try {
				config.reloadExternalProps(null);
			} catch (Throwable t) {
				// ok, we tried
			}
			applyConfiguration(testCase, testExec, config);
		} else {
			// config is in a project
			Project project = Project.loadProject(new File(projectRoot));
			boolean isDefault = ProjectManager.isDefaultProjectConfig(configFile, project);

			testExec.setStateObject("LISA_RELATIVE_PROJ_ROOT", projectRoot);
			if (!TestExec.hasState("LISA_PROJ_ROOT")) {
				testExec.setStateObject("LISA_PROJ_ROOT", project.getAbsoluteProjectPath());
			}

			applyConfiguration(testCase, testExec, project.getDefaultConfig());
			// The default configuration is already applied above, so loading it again is skipped.
			if (!isDefault) {
				Configuration config = Configuration.loadConfig(projectRoot, configName, null);
				applyConfiguration(testCase, testExec, config);
			}
		}
		return testExec;
	}

	/**
	 * A null configuration, or one that cannot be read, is skipped silently, leaving the test
	 * exec's state unchanged.
	 */
	private static void applyConfiguration(TestCase testCase, TestExec testExec, Configuration configuration) {
		if (configuration != null) {
			try {
				ParameterList pl = configuration.getProps(testCase.getLaunchState());
				if (pl != null) {
					testExec.setStateValues(pl.getAllKeyValuePairs(), false, false);
				}
			} catch (Throwable t) {
				// configuration that cannot be read is skipped
			}
		}
	}
}
