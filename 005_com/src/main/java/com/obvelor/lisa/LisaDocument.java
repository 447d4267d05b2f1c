package com.obvelor.lisa;

import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * A document of the program (suite, staging, audit, ...) with the file it was read from; a
 * document made in memory has no file.
 */
public class LisaDocument implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Document doc;
	private final String pathAndFile;

	/**
	 * Reads the document from a file; the extension is added when the name is given without it.
	 */
	public LisaDocument(String spec, String ext) throws IOException, SAXException {
		File f = new File(spec);
		if (ext != null && !f.exists() && !spec.endsWith(ext)) {
			f = new File(spec + ext);
		}
		this.pathAndFile = f.getAbsolutePath();
		this.doc = XMLUtils.openXMLDoc(f.getPath());
	}

	/** A document made in memory; ext is the extension it would be saved with. */
	public LisaDocument(Document doc, String ext) {
		this.doc = doc;
		this.pathAndFile = null;
	}

	public Document getDoc() {
		return doc;
	}

	public String getPathAndFile() {
		return pathAndFile;
	}

	/** @return the file's name, or null for a document made in memory */
	public String getFileName() {
		return pathAndFile == null ? null : new File(pathAndFile).getName();
	}

	/** @return the root of the project the file is in, or null for a document made in memory */
	public String getProjectRoot() {
		return pathAndFile == null ? null : ProjectManager.getProjectRoot(pathAndFile);
	}

	/** Puts where the document came from into a launch state (LISA_DOC_PATH, LISA_DOC_URL). */
	public void addSourceInfoToLaunchState(Map<String, Object> state) {
		if (pathAndFile == null) {
			return;
		}
		File f = new File(pathAndFile);
		state.put("LISA_DOC_PATH", f.getParentFile().getAbsolutePath());
		state.put("LISA_DOC_URL", f.toURI().toString());
	}
}
