package com.obvelor.lisa.gui;

/**
 * The window that manages the workstation's panels ({@link LisaFrame}); panels get it through
 * {@link LisaGuiPanel#getManager()}.
 */
public interface LisaUIManager {

	/** The stack trace of a throwable as text, for showing it to the user. */
	String getStackTraceAsString(Throwable ex);
}
