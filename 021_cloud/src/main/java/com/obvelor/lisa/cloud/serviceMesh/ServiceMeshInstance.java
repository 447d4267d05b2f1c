/*
 * Wraps one Agility Instance. The constructor stores the link first and then fetches the instance
 * through the manager, because buildInstance reads that link. getInstance keeps showing the
 * fetched state unless setInstance replaces it.
 */
package com.obvelor.lisa.cloud.serviceMesh;

import com.servicemesh.agility.api.v1_0.Instance;
import com.servicemesh.agility.api.v1_0.Link;

public class ServiceMeshInstance {
	private ServiceMeshLabManager _manager;
	private Link _instanceLink;
	private Instance _instance;
	
	public ServiceMeshInstance(ServiceMeshLabManager manager, Link instanceLink) {
		_manager = manager;
		setInstanceLink(instanceLink);
		buildInstance(getInstanceLink());
	}

	private void buildInstance(Link instanceLink) {
		setInstance(_manager.getObjectFromLink(instanceLink, Instance.class));
	}

	public Link getInstanceLink() {
		return _instanceLink;
	}

	public void setInstanceLink(Link _instanceLink) {
		this._instanceLink = _instanceLink;
	}

	public Instance getInstance() {
		return _instance;
	}

	public void setInstance(Instance _instance) {
		this._instance = _instance;
	}
}
