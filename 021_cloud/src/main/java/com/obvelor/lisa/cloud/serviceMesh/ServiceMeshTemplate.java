package com.obvelor.lisa.cloud.serviceMesh;

import com.obvelor.lisa.cloud.ModuleCloud;
import com.obvelor.lisa.coordinator.LabException;
import com.servicemesh.agility.api.v1_0.Link;
import com.servicemesh.agility.api.v1_0.Task;
import com.servicemesh.agility.api.v1_0.Template;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Wraps an Agility template fetched through the lab manager; its instances are loaded lazily on
 * first request.
 */
public class ServiceMeshTemplate {
	/** Link to the template in Agility */
	private Link _templateLink;
	/** Reference to the Manager */
	private ServiceMeshLabManager _manager;
	/** Represents a ServiceMesh Agility template */
	private Template _template;
	/** Hashmap of instances keyed by instance link href */
	private HashMap<String, ServiceMeshInstance> _instances = null;

	/**
	 * Constructor that associates the ServiceMeshLabManager and the Service Mesh Link
	 *
	 * @param manager
	 *            The ServiceMeshLabManager
	 * @param templateLink
	 *            The Service Mesh Link
	 */
	public ServiceMeshTemplate(ServiceMeshLabManager manager, Link templateLink) {
		setTemplateLink(templateLink);
		_manager = manager;
		buildTemplate(getTemplateLink());
	}

	/**
	 * Builds a template based on a Service Mesh Link
	 *
	 * @param template
	 *            the template link
	 */
	private void buildTemplate(Link template) {
		setTemplate(_manager.getObjectFromLink(template, Template.class));
	}

	/**
	 * Builds the instances of the template
	 */
	private void buildInstances() {
		// Runs only inside the synchronized getInstances, which holds the lock.
		_instances.clear();
		List<Link> instanceLinks = getTemplate().getInstances();
		for (Link instance : instanceLinks) {
			ServiceMeshInstance i = new ServiceMeshInstance(_manager, instance);
			// Instances are keyed by their link href, which is unique per instance.
			_instances.put(instance.getHref(), i);
		}
	}

	/**
	 * Gets Collection of instances affiliated the template
	 *
	 * @return the instances
	 */
	public synchronized Collection<ServiceMeshInstance> getInstances() {
		// The instance map is created and filled only on the first call; later calls return the
		// cached set even after refresh().
		if (_instances == null) {
			_instances = new HashMap<String, ServiceMeshInstance>();
			buildInstances();
		}
		@SuppressWarnings("unchecked")
		HashMap<String, ServiceMeshInstance> clone = (HashMap<String, ServiceMeshInstance>) _instances.clone();
		return clone.values();
	}

	/**
	 * @return the template name
	 */
	public String getName() {
		return getTemplate().getName();
	}

	/**
	 * @return the link representing the template in Agility
	 */
	public Link getTemplateLink() {
		return _templateLink;
	}

	/**
	 * Sets the link to the template in Agility
	 *
	 * @param templateLink
	 *            the link to be associated to the template
	 */
	public void setTemplateLink(Link templateLink) {
		this._templateLink = templateLink;
	}

	/**
	 * @return the Agility template
	 */
	public Template getTemplate() {
		return _template;
	}

	/**
	 * Sets the Agility template
	 *
	 * @param template
	 *            the Agility template
	 */
	public void setTemplate(Template template) {
		this._template = template;
	}

	/**
	 * Refresh refetches only the template; instances already cached are not rebuilt.
	 */
	public void refresh() {
		buildTemplate(getTemplateLink());
	}

	public void start() throws LabException {
		String method = _templateLink.getHref() + "/start";
		// Send REST post to Agility
		_manager.getServer().invokePost(method, getTemplate(), Task.class);
	}

	/**
	 * Sends the template to Agility as an update
	 *
	 * @throws LabException
	 */
	public void update() throws LabException {
		// Update goes to a path built from the template id, while start and kill use the template
		// link's href.
		String resourcePath = "/template/" + getTemplate().getId();
		_manager.getServer().invokePut(resourcePath, getTemplate(), Template.class);
	}

	/**
	 * Any failure of the delete is rethrown as a LabException carrying the original message.
	 */
	public void kill() throws LabException {
		try {
			_manager.getServer().invokeDelete(getTemplateLink().getHref(), Task.class);
		} catch (Exception ex) {
			throw new LabException(String.format(
					ModuleCloud.resources.get("autogen.cloud.serviceMesh.ServiceMeshTemplate.str.0"), ex.getMessage()));
		}
	}

}
