package com.obvelor.lisa.swing.common.testactions;

import java.awt.event.MouseEvent;

/**
 * A mouse event on a component: where (x, y in the component) and how many clicks.
 */
public class MouseSwingTestAction extends InputSwingTestAction {

	private static final long serialVersionUID = 1L;

	private int version = 1;
	private int clickCount;
	private int x;
	private int y;

	public MouseSwingTestAction() {
	}

	/** The action of a recorded mouse event. */
	public MouseSwingTestAction(MouseEvent event) {
		super(event);
		this.clickCount = event.getClickCount();
		this.x = event.getX();
		this.y = event.getY();
	}

	public int getClickCount() {
		return clickCount;
	}

	public void setClickCount(int clickCount) {
		this.clickCount = clickCount;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	@Override
	public int getVersion() {
		return version;
	}

	@Override
	public String paramString() {
		return "clickCount=" + clickCount + ",x=" + x + ",y=" + y + "," + super.paramString();
	}

	@Override
	public String toString() {
		return MouseEvent.class.getSimpleName() + " " + getId() + " on " + getComponentId();
	}
}
