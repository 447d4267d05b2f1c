package com.obvelor.lisa.swing.common;

import com.obvelor.lisa.remoteproxy.common.RemoteObjectProperty;

import java.awt.Component;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the bean properties of a component of the tested program.
 */
public class ComponentProperty {

	private ComponentProperty() {
	}

	/**
	 * The readable properties of the component; a property whose getter fails is left out.
	 */
	public static RemoteObjectProperty[] getProperties(Component component) {
		List<RemoteObjectProperty> properties = new ArrayList<RemoteObjectProperty>();
		BeanInfo beanInfo;
		try {
			beanInfo = Introspector.getBeanInfo(component.getClass());
		} catch (IntrospectionException e) {
			return new RemoteObjectProperty[0];
		}
		for (PropertyDescriptor descriptor : beanInfo.getPropertyDescriptors()) {
			Method getter = descriptor.getReadMethod();
			if (getter == null || descriptor.getPropertyType() == null) {
				continue;
			}
			try {
				Object value = getter.invoke(component);
				String className = value != null ? value.getClass().getName() : descriptor.getPropertyType().getName();
				properties.add(new RemoteObjectProperty(descriptor.getName(), String.valueOf(value), className));
			} catch (Exception e) {
				// not readable now
			}
		}
		return properties.toArray(new RemoteObjectProperty[properties.size()]);
	}
}
