/*
 * Builds a ComponentId for an AWT component, preferring a subclass in this package named after the
 * component's class. createComponentId walks from the component's own class up through its
 * superclasses and, at each step, tries to load a class named by the simple class name plus "Id"
 * and construct it with the component. If no step succeeds, it falls back to a plain ComponentId.
 * ComponentId's constructor calls back here for the parent container, so one call builds IDs for
 * the whole container chain.
 */
package com.obvelor.lisa.swing.common.id;

import java.awt.Component;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Creates specialized instances of <code>ComponentId</code>. */
public class ComponentIdFactory {

	////////////////////////////////////////////////////////////////////////////
	// Static Fields
	////////////////////////////////////////////////////////////////////////////

	/** Class logger. */
	private static final Log logger = LogFactory.getLog("com.obvelor.lisa.swing.common.id.ComponentIdFactory");
	

	public static ComponentId createComponentId(Component component) {
		if (component == null) {
			throw new NullPointerException("component is null");
		}

		ComponentId componentId = null;

		// Check to see if a specialized ID exists
		Class tempClass = component.getClass();
		Class componentIdClass = null;
		// The loop ends once getSuperclass returns null past Object, so the most specific match
		// wins: a JPopupMenu subclass without its own Id class still gets a JPopupMenuId.
		while (tempClass != null) {
			String flatName = tempClass.getName();
			int lastIndex = flatName.lastIndexOf(".");
			if (lastIndex > -1) {
				flatName = flatName.substring(lastIndex + 1);
			}
			// Only the simple name is used, so a class javax.swing.JPopupMenu maps to
			// com.obvelor.lisa.swing.common.id.JPopupMenuId, whatever package it came from.
			String componentIdClassName = "com.obvelor.lisa.swing.common.id." + flatName + "Id";
			componentIdClass = null;
			try {
				componentIdClass = Class.forName(componentIdClassName);
			} catch (ClassNotFoundException notSpecializedId) {;}

			if (componentIdClass != null) {
				try {
					// The constructor must take exactly tempClass, so JPopupMenuId(JPopupMenu) is
					// found only at the JPopupMenu step. Any failure here is logged, and the
					// search goes on with the superclass.
					Constructor constructor = componentIdClass.getConstructor(new Class[] { tempClass });
					try {
						componentId = (ComponentId) constructor.newInstance(new Object[] { component });
						return componentId;
					} catch (InstantiationException e) {
						logger.error("Couldn't instantiate component ID class, componentIdClass=" + componentIdClass, e);
					} catch (IllegalAccessException e) {
						logger.error("Couldn't access component ID class, componentIdClass=" + componentIdClass, e);
					} catch (InvocationTargetException e) {
						logger.error("Couldn't invoke component ID class target, componentIdClass=" + componentIdClass, e);
					}
				} catch (NoSuchMethodException e) {
					logger.error("Unable to get constructor for class, componentIdClass=" + componentIdClass, e);
				}
			}
			
			tempClass = tempClass.getSuperclass();
		}
		
		// A specialized component ID was not found 
		componentId = new ComponentId(component);
		
		return componentId;
	}
	
}
