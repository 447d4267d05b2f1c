/*
 * Turns each query row map into ComponentAttribute data: it either loads the row into one existing
 * instance, as ComponentAttribute's filter constructors do with themselves, or builds a fresh
 * instance per row for a ComponentAttributeObjectReceiver, as the static select methods do.
 */
package com.obvelor.lisa.dradis.object;

import com.obvelor.lisa.dradis.db.QueryReceiver;

import java.util.Map;

class ComponentAttributeReceiver implements QueryReceiver {

	private ComponentAttribute componentAttribute;
	private ComponentAttributeObjectReceiver receiver;
	
	public ComponentAttributeReceiver(ComponentAttribute componentAttribute) {
		super();
		this.componentAttribute = componentAttribute;
		this.receiver = null;
	}

	public ComponentAttributeReceiver(ComponentAttributeObjectReceiver receiver) {
		super();
		this.componentAttribute = null;
		this.receiver = receiver;
	}

	@Override
	public boolean receive(Map<String, Object> props) {
		// A null receiver selects single-instance mode, which loads the row and then answers
		// false.
		if (receiver == null) {
			componentAttribute.fromMap(props);
			return false;
		} else {
			ComponentAttribute inst = ComponentAttributeReceiver.this.fromMap(props);
			return receiver.receive(inst);
		}
	}
	
	private ComponentAttribute fromMap(Map<String, Object> props) {
		ComponentAttribute attribute = new ComponentAttribute();
		attribute.fromMap(props);
		return attribute;
	}

}
