package com.obvelor.lisa.vse.stateful.protocol.drda;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.FixedWidthMultiLineDisplay;

import java.awt.BorderLayout;

/**
 * This is the {@link com.obvelor.lisa.editor.CustomEditor} responsible
 * for providing a UI for editing {@link DrdaResponseBuilderStep}.
 * 
 * @see com.obvelor.lisa.editor.CustomEditor
 * @see DrdaResponseBuilderStep
 */
public class DrdaResponseBuilderStepEditor extends CustomEditor {

	/** The class attribute. */
	@NonNls
	public static final String CLASS =
		"com.obvelor.lisa.vse.stateful.protocol.drda.DrdaResponseBuilderStepEditor";

	/**
	 * Construct an instance of {@link DrdaResponseBuilderStepEditor}.
	 */
	public DrdaResponseBuilderStepEditor() {
		// The editor only shows a fixed message, since the step has no editable fields.
		this.setLayout(new BorderLayout());
		this.add(new FixedWidthMultiLineDisplay(ModuleLegacy.resources.get("vse.drda.response.builder.step.message")),
			     BorderLayout.NORTH);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String isEditorValid() {
		// A null return means the editor is always valid.
		return null;
	}

	@Override
	public void display() {
		// Do nothing.
	}

	@Override
	public void save() {
		// Do nothing.
	}

}
