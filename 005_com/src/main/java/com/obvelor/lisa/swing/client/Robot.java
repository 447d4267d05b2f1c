/*
 * Drives the mouse and keyboard through one shared java.awt.Robot, mostly in terms of Swing
 * components, turning positions given relative to a component into screen coordinates. Each
 * component-relative move first waits up to 30 seconds for the component to show. While waiting it
 * raises the component's window and jitters the pointer over a JMenu that opens a popup; if the
 * component never shows, it throws RobotException. Component-based presses move the pointer one
 * pixel off the target and then onto it before pressing, and click builds single or repeated
 * clicks from presses and releases. Key, idle-wait and delay calls pass straight through to the
 * AWT robot.
 */
package com.obvelor.lisa.swing.client;

import com.obvelor.lisa.swing.client.finder.ComponentFinder;
import com.obvelor.lisa.swing.common.exceptions.RobotException;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Robot {

	private final static Log logger = LogFactory.getLog(Robot.class.getName());

	/**
	 * Default time mouseMove waits for a component to become showing before it gives up.
	 */
	private static final long DEFAULT_WAIT_FOR_COMPONENT_SHOWING_TIME_MILLIS = 30000;

	/**
	 * Pause between checks while waiting for a component to show.
	 */
	private static final int SLEEP_TIME_MILLIS = 250;

	/**
	 * Exceeding this only logs a warning in click; the click still goes ahead.
	 */
	private static final int MULTI_CLICK_INTERVAL = 250; // max interval between
															// two clicks

	private static java.awt.Robot awtRobot = createRobot();

	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * Auto delay and auto wait-for-idle are both turned off, so each call acts at once without
	 * waiting for the event queue to drain. If creation fails, the error is logged and null is
	 * returned.
	 */
	private static java.awt.Robot createRobot() {
		java.awt.Robot awtRobot = null;

		try {
			awtRobot = new java.awt.Robot();
			awtRobot.setAutoDelay(0);
			awtRobot.setAutoWaitForIdle(false);
		} catch (AWTException ae) {
			logger.error("createRobot(): couldn't create AWT robot.", ae);
		}

		return awtRobot;
	}

	/**
	 * Moves one pixel left of x, or one pixel right when x is 0 or negative, so the move to the
	 * target that follows changes the pointer position. For example, x=10 goes to 9 and x=0 goes
	 * to 1.
	 */
	protected void jitter(Component comp, int x, int y) {
		this.mouseMove(comp, (x > 0) ? x - 1 : x + 1, y);
	}

	protected void jitter(int x, int y) {
		this.mouseMove((x > 0) ? x - 1 : x + 1, y);
	}

	/**
	 * Targets the centre using integer halves; for example, a 75x20 component gives the offset
	 * (37, 10).
	 */
	public void mouseMove(Component component) {
		this.mouseMove(component, component.getWidth() / 2, component.getHeight() / 2);
	}

	public void mouseMove(int x, int y) {
		awtRobot.mouseMove(x, y);
	}

	/**
	 * Offsets are measured from the component's top-left corner on screen; for example, a location
	 * of (100, 200) with x=5 and y=3 moves to (105, 203). The hierarchy dump is logged at debug
	 * level before the exception is thrown.
	 */
	public void mouseMove(Component component, int x, int y) {
		if (!this.waitForComponentShowing(component, DEFAULT_WAIT_FOR_COMPONENT_SHOWING_TIME_MILLIS)) {
			logger.debug("mouseMove(): component hierarchy dump:" + LINE_SEPARATOR
					+ ComponentFinder.getInstance().dumpComponentHierarchy());
			throw new RobotException("Component isn't showing, component=" + component);
		}

		Point point = component.getLocationOnScreen();
		if (point != null) {
			point.translate(x, y);
			this.mouseMove(point.x, point.y);
		}
	}

	/**
	 * Returns true at once if the component is already showing. Otherwise it polls every 250 ms,
	 * and each round brings the ancestor window to the front and, for a popup menu opened from a
	 * JMenu, jitters over that menu. It returns false once more than waitTimeMillis has passed. An
	 * interrupt restores the thread's interrupt flag and also returns false.
	 */
	private boolean waitForComponentShowing(Component component, long waitTimeMillis) {
		if (!component.isShowing()) {
			logger.debug("waitForComponentShowing(): waiting for component to show, component=" + component
					+ ", waitTimeMillis=" + waitTimeMillis);

			long startTimeMillis = System.currentTimeMillis();
			while (true) {
				if (component.isShowing()) {
					break;
				}

				Window ancestorWindow = SwingUtilities.getWindowAncestor(component);
				if (ancestorWindow != null) {
					ancestorWindow.toFront();
				}

				if (component instanceof JPopupMenu) {
					Component invoker = ((JPopupMenu) component).getInvoker();
					if (invoker instanceof JMenu) {
						this.jitter(invoker, invoker.getWidth() / 2, invoker.getHeight() / 2);
					}
				}

				if (System.currentTimeMillis() - startTimeMillis > waitTimeMillis) {
					logger.warn("waitForComponentShowing(): component isn't showing, component=" + component
							+ ", waitTimeMillis=" + waitTimeMillis);
					return false;
				}

				try {
					Thread.sleep(SLEEP_TIME_MILLIS);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					return false;
				}
			}
		}

		return true;
	}

	public void mousePress(int buttons) {
		logger.debug("mousePress(): buttons=" + buttons);
		awtRobot.mousePress(buttons);
	}

	public void mousePress(Component comp) {
		this.mousePress(comp, InputEvent.BUTTON1_MASK);
	}

	public void mousePress(Component component, int mask) {
		this.mousePress(component, component.getWidth() / 2, component.getHeight() / 2, mask);
	}

	public void mousePress(Component component, int x, int y) {
		this.mousePress(component, x, y, InputEvent.BUTTON1_MASK);
	}

	public void mousePress(Component comp, int x, int y, int mask) {
		this.jitter(comp, x, y); // move one pixel off the target position first
		this.mouseMove(comp, x, y);

		// The press goes straight to the AWT robot at wherever the pointer now is.
		this.mousePress(mask);
	}

	public void mouseRelease(int buttons) {
		awtRobot.mouseRelease(buttons);
	}

	public final void click(Component component) {
		this.click(component, component.getWidth() / 2, component.getHeight() / 2);
	}

	public final void click(Component component, int mask) {
		this.click(component, component.getWidth() / 2, component.getHeight() / 2, mask);
	}

	public final void click(Component component, int x, int y) {
		this.click(component, x, y, InputEvent.BUTTON1_MASK);
	}

	public final void click(Component component, int x, int y, int mask) {
		this.click(component, x, y, mask, 1);
	}

	/**
	 * Only the first press goes through the component and moves the pointer; later clicks press
	 * and release in place. For example, clickCount 2 gives press, release, press, release, while
	 * a count of 0 or 1 gives a single click. The time since the previous press is compared with
	 * MULTI_CLICK_INTERVAL only to log a warning.
	 */
	public void click(Component component, int x, int y, int mask, int clickCount) {
		logger.debug("click(): mouse click, x=" + x + ", y=" + y + ", component=" + component
				+ ((clickCount > 1) ? ", clickCount=" + clickCount: ""));

		long lastTimeMillis = System.currentTimeMillis();
		this.mousePress(component, x, y, mask);
		while (clickCount-- > 1) {
			this.mouseRelease(mask);

			long deltaTimeMillis = System.currentTimeMillis() - lastTimeMillis;
			if (deltaTimeMillis > MULTI_CLICK_INTERVAL) {
				logger.warn("click(): unexpected delay in multi-click, delta=" + deltaTimeMillis);
			}
			lastTimeMillis = System.currentTimeMillis();

			this.mousePress(mask);
		}
		this.mouseRelease(mask);
	}

	public void keyPress(int keycode) {
		awtRobot.keyPress(keycode);
	}

	public void keyRelease(int keycode) {
		awtRobot.keyRelease(keycode);
	}

	public void waitForIdle() {
		awtRobot.waitForIdle();
	}

	public boolean isAutoWaitForIdle() {
		return awtRobot.isAutoWaitForIdle();
	}

	public void setAutoWaitForIdle(boolean autoWaitForIdle) {
		awtRobot.setAutoWaitForIdle(autoWaitForIdle);
	}

	public int getAutoDelay() {
		return awtRobot.getAutoDelay();
	}

	public void setAutoDelay(int ms) {
		awtRobot.setAutoDelay(ms);
	}

}
