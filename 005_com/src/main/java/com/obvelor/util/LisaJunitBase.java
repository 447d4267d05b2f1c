/*
 * Base for JUnit tests that run against a LISA environment: one Environment is built and shared by
 * all subclasses, and each test gets a fresh TestExec whose state holds the project root and the
 * project's config properties. Before each test the root is resolved from state, falling back to a
 * project at the working directory, then the config properties are loaded from that root; after
 * each test the TestExec is dropped.
 */
package com.obvelor.util;

import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestExec;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

public abstract class LisaJunitBase {

	private static final Log log = LogFactory.getLog(LisaJunitBase.class);

	private static Environment environment;

	private TestExec testExec;

	private String lisaProjRoot;

	public static final String NL = System.getProperty("line.separator");

	@BeforeClass
	public static synchronized void setupLisaEnvironment() {
		// Synchronized with a null check so the environment is built only once even if several
		// test classes start at the same time.
		if (environment == null) {
			environment = new Environment("junit");
		}
	}

	@Before
	public void setupTestExec() {
		setTestExec(TestExec.makeSimpleTestExec());
		setupLisaProjRoot();
		setupLisaProjProps();

		if (log.isInfoEnabled()) {
			log.info("LISA_HOME: "
					+ getTestExec().parseInState("{{LISA_HOME}}"));
			log.info("LISA_PROJ_ROOT: " + getLisaProjRoot());
		}
	}

	@After
	public void tearDownTestExec() {
		setTestExec(null);
	}

	protected void setupLisaProjProps() {
		String lpr = getLisaProjRoot();
		if (lpr != null && lpr.trim().length() > 0) {
			ParameterList pl = new ParameterList();
			Project.getProjectConfigProps(lpr, pl);
			getTestExec().setStateValues(pl, false);
		}
	}

	protected void setupLisaProjRoot() {
		setLisaProjRoot(getTestExec().parseInState("{{LISA_PROJ_ROOT}}"));

		// An unchanged placeholder is taken to mean the variable is not set in state.
		if ("{{LISA_PROJ_ROOT}}".equals(getLisaProjRoot())) {
			String projRoot = System.getProperty("user.dir");
			File project = ProjectManager.isAProject(new File(projRoot));
			if (project != null) {
				log.info("{{LISA_PROJ_ROOT}} was not set in the environment, so using the project at the current working directory:"
						+ project.getAbsolutePath());
				try {
					// The canonical path is preferred; if resolving it fails, the absolute path is
					// stored instead.
					getTestExec().setStateObject("LISA_PROJ_ROOT",
							project.getCanonicalPath());
				} catch (IOException e) {
					log.error(e.getMessage(), e);
					log.warn("An exception was thrown while trying to get the canonical path to the project. Using the absolute path instead.");

					getTestExec().setStateObject("LISA_PROJ_ROOT",
							project.getAbsolutePath());
				}
				// Read back through state so the field holds the same value later state lookups
				// resolve to.
				setLisaProjRoot(getTestExec().parseInState("{{LISA_PROJ_ROOT}}"));
			} else {
				// A null root makes setupLisaProjProps skip loading project properties.
				setLisaProjRoot(null);
				log.error("Could not determine the proper value for {{LISA_PROJ_ROOT}} so not setting it in state.  This will probably cause issues.");
			}
		}
	}

	protected TestExec getTestExec() {
		return testExec;
	}

	protected void setTestExec(TestExec testExec) {
		this.testExec = testExec;
	}

	protected String getLisaProjRoot() {
		// The trailing separator is stripped on each read, not when the value is stored.
		return FileHelper.removeTrailingFileSeparator(lisaProjRoot);
	}

	protected void setLisaProjRoot(String lisaProjRoot) {
		this.lisaProjRoot = lisaProjRoot;
	}

	/**
	 * Gets the LISA_HOME variable from the test exec object's state. This is
	 * subtly different than {@link #getLisaProjRoot()} as it is for the LISA
	 * installation rather than the project.
	 */
	protected String getLisaHome() {
		return FileHelper
				.removeTrailingFileSeparator(getTestExec().parseInState(
						"{{" + "LISA_HOME" + "}}"));
	}

}
