/*
 * Editor panel for the companion that shows only its localized description text, filling the panel
 * through a one-by-one grid.
 */
package com.obvelor.lisa.pathfinder;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.FailTestCaseCompanionEditor;
import com.obvelor.lisa.editor.MultiLineDisplay;

import java.awt.GridLayout;

public final class PFDataFromVSCompanionEditor extends FailTestCaseCompanionEditor {
	
	/**
	 * Must equal this class's fully qualified name, since the companion annotation refers to it.
	 */
	public static final @NonNls 
	String CLASS = "com.obvelor.lisa.pathfinder.PFDataFromVSCompanionEditor";

	public @NonNls 
	void display() {
		MultiLineDisplay ta = new MultiLineDisplay(
				ModulePathfinder.resources.get("pathfinder.from.vs.companion.text")
		);
		this.setLayout(new GridLayout(1, 1));
		this.add(ta);
	}
}
