/*
 * Edits a prepared statement's metadata as a two-element pair: parameter metadata at index 0 and
 * result set metadata at index 1. Each half gets its own sub-editor under a header, stacked
 * vertically. Validation and data extraction both delegate to the two sub-editors in that same
 * order.
 */
package com.obvelor.lisa.vse.stateful.protocol.jdbc;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.Header;
import com.obvelor.lisa.vse.jdbc.driver.ParameterMetaData;
import com.obvelor.lisa.vse.jdbc.driver.RSMetaData;

final class PSMDEditor extends DatumEditor {
	private PMDEditor pmdEditor;
	private RSMDEditor rsmdEditor;

	/**
	 * A null pair starts both sub-editors on new empty metadata objects; a non-null pair must hold
	 * the parameter metadata first and the result set metadata second.
	 */
	PSMDEditor(Object[] pair) {
		pmdEditor = new PMDEditor((ParameterMetaData) (pair == null ? new ParameterMetaData() : pair[0]));
		rsmdEditor = new RSMDEditor((RSMetaData) (pair == null ? new RSMetaData() : pair[1]));

		add(new Header(ModuleLegacy.resources.get("vse.jdbc.psmd.editor.parmTitle")), "name = 'pmdHeader'; place: rx = parent.rx");
		add(pmdEditor, "name = 'pmd'; y = pmdHeader.by + 4");

		add(new Header(ModuleLegacy.resources.get("vse.jdbc.psmd.editor.rsTitle")), "name = 'rsmdHeader'; y = pmd.by + 4; place: rx = parent.rx");
		add(rsmdEditor, "name = 'rsmd'; y = rsmdHeader.by + 4");
	}

	/**
	 * Returns the parameter editor's message if it has one, otherwise the result set editor's
	 * message, so null means both halves are valid.
	 */
	String isEditorValid() {
		String msg = pmdEditor.isEditorValid();
		if (msg == null) {
			msg = rsmdEditor.isEditorValid();
		}
		return msg;
	}

	/**
	 * Builds a new array in the same order the constructor reads, so its result can be passed back
	 * in as the pair.
	 */
	Object getDataObject() {
		return new Object[] {
			pmdEditor.getDataObject(),
			rsmdEditor.getDataObject() };
	}

}
