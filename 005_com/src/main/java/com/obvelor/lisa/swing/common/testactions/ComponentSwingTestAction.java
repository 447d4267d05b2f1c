package com.obvelor.lisa.swing.common.testactions;

import com.obvelor.lisa.swing.common.ComponentInfo;
import com.obvelor.lisa.swing.common.id.ComponentId;
import com.obvelor.lisa.test.TestExec;

import java.awt.Component;

/**
 * An action on one component of the application under test: the component's id, and the timing
 * of the playback (how long to wait for the component to show, pauses before and after) when it
 * overrides the test's global settings.
 */
public abstract class ComponentSwingTestAction extends SwingTestAction {

	private static final long serialVersionUID = 1L;

	private ComponentId componentId;
	private transient ComponentInfo componentInfo;

	private boolean overrideGlobalWaitForComponentTimeout;
	private long waitForComponentTimeoutMillis;
	private boolean overrideGlobalDelayBeforeTime;
	private long delayBeforeMillis;
	private boolean overrideGlobalDelayAfterTime;
	private long delayAfterMillis;

	protected ComponentSwingTestAction() {
	}

	/** An action on this component (its id and information are taken from it). */
	protected ComponentSwingTestAction(Component component) {
		if (component != null) {
			componentInfo = new ComponentInfo(component, false);
			componentId = componentInfo.getComponentId();
		}
	}

	public ComponentId getComponentId() {
		return componentId;
	}

	public void setComponentId(ComponentId componentId) {
		this.componentId = componentId;
	}

	/** the information about the component, when the action was made from a live component */
	public ComponentInfo getComponentInfo() {
		return componentInfo;
	}

	public boolean isOverrideGlobalWaitForComponentTimeout() {
		return overrideGlobalWaitForComponentTimeout;
	}

	public void setOverrideGlobalWaitForComponentTimeout(boolean override) {
		this.overrideGlobalWaitForComponentTimeout = override;
	}

	public long getWaitForComponentTimeoutMillis() {
		return waitForComponentTimeoutMillis;
	}

	public void setWaitForComponentTimeoutMillis(long millis) {
		this.waitForComponentTimeoutMillis = millis;
	}

	public boolean isOverrideGlobalDelayBeforeTime() {
		return overrideGlobalDelayBeforeTime;
	}

	public void setOverrideGlobalDelayBeforeTime(boolean override) {
		this.overrideGlobalDelayBeforeTime = override;
	}

	public long getDelayBeforeMillis() {
		return delayBeforeMillis;
	}

	public void setDelayBeforeMillis(long millis) {
		this.delayBeforeMillis = millis;
	}

	public boolean isOverrideGlobalDelayAfterTime() {
		return overrideGlobalDelayAfterTime;
	}

	public void setOverrideGlobalDelayAfterTime(boolean override) {
		this.overrideGlobalDelayAfterTime = override;
	}

	public long getDelayAfterMillis() {
		return delayAfterMillis;
	}

	public void setDelayAfterMillis(long millis) {
		this.delayAfterMillis = millis;
	}

	@Override
	public String paramString() {
		StringBuilder buf = new StringBuilder();
		buf.append("componentId=").append(componentId == null ? null : componentId.toDebugString()).append(",");
		buf.append("overrideGlobalWaitForComponentTimeout=").append(overrideGlobalWaitForComponentTimeout).append(",");
		buf.append("waitForComponentTimeoutMillis=").append(waitForComponentTimeoutMillis).append(",");
		buf.append("overrideGlobalDelayBeforeTime=").append(overrideGlobalDelayBeforeTime).append(",");
		buf.append("delayBeforeMillis=").append(delayBeforeMillis).append(",");
		buf.append("overrideGlobalDelayAfterTime=").append(overrideGlobalDelayAfterTime).append(",");
		buf.append("delayAfterMillis=").append(delayAfterMillis);
		return buf.toString();
	}

	/** A copy whose component id has the properties replaced by their values. */
	@Override
	public SwingTestAction parseInState(TestExec exec) {
		ComponentSwingTestAction parsed = (ComponentSwingTestAction) super.parseInState(exec);
		if (parsed.componentId != null) {
			parsed.componentId = parsed.componentId.parseInState(exec);
		}
		return parsed;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		ComponentSwingTestAction clone = (ComponentSwingTestAction) super.clone();
		if (clone.componentId != null) {
			clone.componentId = (ComponentId) clone.componentId.clone();
		}
		return clone;
	}
}
