package com.obvelor.lisa.gui;

/**
 * A window or panel that gives its own context help text; {@link ContextHelpMgr} walks up from the
 * focused component to the first one that does.
 */
public interface ContextHelpSupport {

	String getHelpString();
}
