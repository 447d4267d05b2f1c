package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.LisaDocument;

import java.io.IOException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * A staging (run) document; one made in memory (a quick stage) has no file.
 */
public class RunDocument extends LisaDocument {

	private static final long serialVersionUID = 1L;

	public RunDocument(String spec, String ext) throws IOException, SAXException {
		super(spec, ext);
	}

	public RunDocument(Document doc, String ext) {
		super(doc, ext);
	}
}
