package com.obvelor.lisa.dynexec.docviewer;

import com.obvelor.lisa.test.Environment;
import com.obvelor.util.javadoc.ClassDoc;

/**
 * Points the documentation shown for classes and methods in the call editors at the sources in
 * the hot deploy directory.
 */
public class DocPathHelp {

	/**
	 * Builds the documentation again from the current hot deploy directory (its source folders and
	 * source archives).
	 */
	public static void setupDocViewer() {
		ClassDoc.initialize(new String[] { Environment.getHotDeployPath() });
	}
}
