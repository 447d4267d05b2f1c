package com.obvelor.util.swing;

import javax.swing.JFrame;

/**
 * Base of the workstation's main window: holds the one frame of the running program so that
 * dialogs anywhere can find their owner.
 */
public abstract class LisaFrameBase extends JFrame {

	private static final long serialVersionUID = 1L;

	/** the main frame, set by the subclass constructor */
	protected static LisaFrameBase me;

	protected LisaFrameBase() {
		super();
	}

	/**
	 * The main frame, or null when no workstation window is up (servers, command line tools).
	 */
	public static LisaFrameBase getInstance() {
		return me;
	}

	/**
	 * A persistent user preference.
	 */
	public abstract Object getPersistentPref(String name);

	/**
	 * Whether the frame runs inside the Eclipse plugin.
	 */
	public boolean isEclipsePlugin() {
		return false;
	}
}
