/*
 * Editor controller for the Java protocol companion: it asks for a compact editor and writes
 * nothing when params or ci is null. Otherwise it hands XML writing to the companion's own
 * writeSubXML when ci is a JavaProtocolCompanion, and to the superclass for anything else.
 */
package com.obvelor.lisa.vse.stateful.protocol.java.companion;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.CompanionController;

import java.io.PrintWriter;

public class JavaProtocolCompanionController extends CompanionController {
	@NonNls
	public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.java.companion.JavaProtocolCompanionController";

	@Override
	public boolean isEditorCompact() {
		return true;
	}

	@Override
	public void writeSubXML(PrintWriter ps) {
		if (params == null || ci == null) {
			return;
		}
		if ((Object) ci instanceof JavaProtocolCompanion) {
			((JavaProtocolCompanion) (Object) ci).writeSubXML(ps);
		} else {
			super.writeSubXML(ps);
		}
	}
}
