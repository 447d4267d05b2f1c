package com.obvelor.lisa.cloud.serviceMesh;

import com.obvelor.lisa.cloud.ModuleCloud;
import com.servicemesh.agility.api.v1_0.Link;
import com.servicemesh.agility.api.v1_0.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents a Service Mesh Agility Project
 */
public class ServiceMeshProject {
	private static Log log = LogFactory.getLog(ServiceMeshProject.class);
	/** Link containing Agility REST API reference */
	Link _projectLink;
	/** Reference to the Lab Manager for this project */
	private final ServiceMeshLabManager _manager;
	/** Represents a ServiceMesh Agility project */
	private Project _project;
	/** HashMap of environments */
	private HashMap<Integer, ServiceMeshEnvironment> _environments = new HashMap<Integer, ServiceMeshEnvironment>();

	/**
	 * Constructor that associates the ServiceMeshLabManager and the Service Mesh Link
	 *
	 * @param manager
	 *            The ServiceMeshLabManager
	 * @param projectLink
	 *            The Service Mesh Link
	 */
	public ServiceMeshProject(ServiceMeshLabManager manager, Link projectLink) {
		_manager = manager;
		_projectLink = projectLink;
		buildProject(_projectLink);
	}

	/**
	 * Gets the environments from the project
	 *
	 * @param project
	 *            The project
	 * @return Links representing the environments
	 */
	private ArrayList<Link> getEnvironmentsFromProject(Project project) {
		ArrayList<Link> list = new ArrayList<Link>();
		/* Collect environments of the any, fixed and manual startup orders */
		for (Link link : project.getAnyOrders()) {
			addEnvironmentToList(list, link);
		}
		for (Link link : project.getFixedOrders()) {
			addEnvironmentToList(list, link);
		}
		for (Link link : project.getManualStartups()) {
			addEnvironmentToList(list, link);
		}
		return list;
	}

	/**
	 * Only links whose type contains the configured resource string are kept; all other links in
	 * the order lists are ignored.
	 */
	private void addEnvironmentToList(ArrayList<Link> list, Link link) {
		if (link.getType().contains(ModuleCloud.resources.get("autogen.cloud.serviceMesh.ServiceMeshProject.str.0"))) {
			list.add(link);
		}
	}

	/**
	 * Builds the project based on the Link representing the project
	 *
	 * @param projectLink
	 *            the project link
	 */
	private void buildProject(Link projectLink) {
		_project = _manager.getObjectFromLink(projectLink, Project.class);
		// The latch is counted down once per environment link built, but nothing here waits on it,
		// so construction does not block on it.
		CountDownLatch latch = new CountDownLatch(_project.getEnvironments().size());
		final ServiceMeshProject me = this;
		/* Build environment hashlist based on links */
		synchronized (_environments) {
			_environments.clear();
			for (Link link : getEnvironmentsFromProject(_project)) {
				ServiceMeshEnvironment env = null;
				// A link that fails to build is logged and skipped, so one bad environment leaves
				// the rest of the project usable.
				try {
					env = new ServiceMeshEnvironment(_manager, me, link);
					_environments.put(env.getId(), env);
				} catch (Exception ex) {
					log.error("Environment with link: " + link.getHref() + " is invalid. " + ex.getMessage(), ex);
				} finally {
					latch.countDown();
				}
			}
		}
	}

	public String getName() {
		return getProject().getName();
	}

	public Project getProject() {
		return _project;
	}

	/**
	 * Lookup is a linear scan under the map's lock; the first environment whose name matches
	 * wins, and null means no match.
	 */
	public ServiceMeshEnvironment getEnvironment(String environmentName) {
		synchronized (_environments) {
			for (ServiceMeshEnvironment env : _environments.values()) {
				if (env.getName().equals(environmentName)) {
					return env;
				}
			}
		}
		return null;
	}

	public Collection<ServiceMeshEnvironment> getEnvironments() {
		// Returns values of a shallow copy so callers can iterate while the live map is rebuilt;
		// the environments themselves are shared.
		synchronized (_environments) {
			@SuppressWarnings("unchecked")
			HashMap<String, ServiceMeshEnvironment> map = (HashMap<String, ServiceMeshEnvironment>) _environments.clone();
			return map.values();
		}
	}

	/**
	 * Refresh refetches the project and rebuilds every environment from scratch.
	 */
	public void refresh() {
		buildProject(getProjectLink());
	}

	public Link getProjectLink() {
		return _projectLink;
	}

	/**
	 * @param env
	 *            adds environment to hash
	 */
	public void putEnvironment(ServiceMeshEnvironment env) {
		synchronized (_environments) {
			_environments.put(env.getId(), env);
		}
	}

	/**
	 * Lookup is a linear scan by id; null means no environment with that id.
	 */
	public ServiceMeshEnvironment getEnvironment(int labId) {
		synchronized (_environments) {
			for (ServiceMeshEnvironment env : _environments.values()) {
				if (env.getId() == labId) {
					return env;
				}
			}
		}
		return null;
	}

	public void removeEnvironment(int envId) {
		synchronized (_environments) {
			_environments.remove(envId);
		}

	}
}
