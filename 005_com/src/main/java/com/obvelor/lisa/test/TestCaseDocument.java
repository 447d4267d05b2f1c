package com.obvelor.lisa.test;

import com.obvelor.util.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The parsed XML of a test case (or virtual service model) with the path it came from.
 */
public class TestCaseDocument implements Serializable {

	private static final long serialVersionUID = 1L;

	private transient Document doc;
	private final String pathAndFile;

	public TestCaseDocument(Document doc, String pathAndFile) {
		this.doc = doc;
		this.pathAndFile = pathAndFile;
	}

	/**
	 * Reads and parses the file.
	 */
	public TestCaseDocument(String pathAndFile) throws IOException, SAXException {
		this.pathAndFile = pathAndFile;
		InputStream in = new FileInputStream(new File(pathAndFile));
		try {
			this.doc = XMLUtils.newXMLDocument(new InputSource(in));
		} finally {
			in.close();
		}
	}

	public static TestCaseDocument fromString(String xml, String pathAndFile) throws IOException, SAXException {
		return new TestCaseDocument(XMLUtils.newXMLDocument(new InputSource(new StringReader(xml))), pathAndFile);
	}

	public Document getDoc() {
		return doc;
	}

	public String getPathAndFile() {
		return pathAndFile;
	}

	@Override
	public String toString() {
		return String.valueOf(pathAndFile);
	}
}
