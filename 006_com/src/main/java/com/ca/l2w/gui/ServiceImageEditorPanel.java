/*
 * Abstract base for the editor panels, each of which must react to read-only changes and release
 * its resources in destroy. By default it reports no app name, no help page and no changes, and
 * closePanel returns false.
 */
package com.ca.l2w.gui;

import com.ca.l2w.L2WProjectAssetPanel;

import java.awt.Component;
import java.util.EventListener;

public abstract class ServiceImageEditorPanel extends L2WProjectAssetPanel implements EventListener {

	protected abstract void editorModeChanged(boolean isReadOnly);
	
	protected abstract void destroy();

	public Component getComponent() {
		return this;
	}
	
	@Override
	public String getAppName() {
		return null;
	}
	
	@Override
	protected boolean hasChanged() {
		return false;
	}
	
	@Override
	public boolean closePanel(boolean mustClose) {
		return false;
	}
	
	@Override
	public String getContextHelpPage() {
		return null;
	}
	
}
