package com.obvelor.lisa.gui;

import com.obvelor.util.AutoRefreshObject;

/**
 * Makes the dirty flag of a {@link LisaGuiPanel}: whether the panel has changed since it was last saved.
 */
class RefreshDirtyFlag implements AutoRefreshObject.Factory {

	private final LisaGuiPanel panel;

	RefreshDirtyFlag(LisaGuiPanel panel) {
		this.panel = panel;
	}

	public Object makeObject() {
		return Boolean.valueOf(panel.hasChanged());
	}
}
