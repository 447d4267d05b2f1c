package com.obvelor.lisa;

import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.util.ParameterList;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * What a run, suite or audit document starts with: the launch state its expressions are resolved
 * against, and the project it belongs to ({{LISA_PROJ_ROOT}}, {{LISA_PROJ_PATH}}, {{LISA_PROJ_URL}}
 * and the properties of the project's Configs/project.config).
 */
public abstract class LisaDocInfo {

	private static final Log log = LogFactory.getLog(LisaDocInfo.class);

	private final Map<String, Object> launchState = new HashMap<String, Object>();
	private String projectRoot;

	public Map<String, Object> getLaunchState() {
		return launchState;
	}

	public void addToLaunchState(ParameterList params) {
		launchState.putAll(params.getAllKeyValuePairs());
	}

	public void addToLaunchState(Map<String, Object> state) {
		launchState.putAll(state);
	}

	public String getProjectRoot() {
		return projectRoot;
	}

	public void setProjectRoot(String projectRoot) {
		this.projectRoot = projectRoot;
	}

	/** Puts the project's location and its project.config properties into the launch state. */
	public void addProjectConfigPropsToLaunchState(String projectRoot) {
		if (projectRoot == null) {
			return;
		}
		launchState.put("LISA_PROJ_ROOT", projectRoot);
		launchState.put("LISA_PROJ_PATH", calculateProjectPath(projectRoot));
		launchState.put("LISA_PROJ_URL", calculateProjectURL(projectRoot));
		File config = new File(new File(projectRoot, "Configs"), "project.config");
		if (config.isFile()) {
			ParameterList props = new ParameterList();
			try {
				props.readPropertyFile(config.getPath());
				addToLaunchState(props);
			} catch (IOException e) {
				log.warn("Cannot read " + config + ": " + e.getMessage());
			}
		}
	}

	/** The same for an open project. */
	public void addProjectConfigPropsToLaunchState(Project project) throws TestDefException {
		if (project != null) {
			addProjectConfigPropsToLaunchState(calculateProjectRoot(project));
		}
	}

	public static String calculateProjectRoot(Project project) {
		return project.getAbsoluteProjectPath();
	}

	/** The project's directory with forward slashes. */
	public static String calculateProjectPath(String projectRoot) {
		return projectRoot == null ? null : new File(projectRoot).getAbsolutePath().replace('\\', '/');
	}

	public static String calculateProjectURL(String projectRoot) {
		return projectRoot == null ? null : new File(projectRoot).toURI().toString();
	}
}
