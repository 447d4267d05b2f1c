package com.obvelor.lisa.swing.common;

import java.io.Serializable;

/**
 * What the application under test sends back after an action was played back: the information
 * (properties, image) of the component the action was played on.
 */
public class SwingTestActionExecutionResults implements Serializable {

	private static final long serialVersionUID = 1L;

	private ComponentInfo componentInfo;

	public ComponentInfo getComponentInfo() {
		return componentInfo;
	}

	public void setComponentInfo(ComponentInfo componentInfo) {
		this.componentInfo = componentInfo;
	}

	@Override
	public String toString() {
		return "SwingTestActionExecutionResults[componentInfo=" + componentInfo + "]";
	}
}
