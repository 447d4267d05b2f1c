/*
 * Adapts query row maps to Component objects: it loads every row into one given Component, or
 * builds a new Component per row and passes it to a ComponentObjectReceiver, whose answer becomes
 * the return value.
 */
package com.obvelor.lisa.dradis.object;

import com.obvelor.lisa.dradis.db.QueryReceiver;

import java.util.Map;

class ComponentReceiver implements QueryReceiver {

	private Component component;
	private ComponentObjectReceiver receiver;
	
	public ComponentReceiver(Component component) {
		super();
		this.component = component;
		this.receiver = null;
	}

	public ComponentReceiver(ComponentObjectReceiver receiver) {
		super();
		this.component = null;
		this.receiver = receiver;
	}

	@Override
	public boolean receive(Map<String, Object> props) {
		if (receiver == null) {
			component.fromMap(props);
			return false;
		} else {
			Component inst = ComponentReceiver.this.fromMap(props);
			return receiver.receive(inst);
		}
	}
	
	/**
	 * A fresh instance is made on every call, so each receiver call gets its own object.
	 */
	private Component fromMap(Map<String, Object> props) {
		Component result = new Component();
		result.fromMap(props);
		return result;
	}

}
