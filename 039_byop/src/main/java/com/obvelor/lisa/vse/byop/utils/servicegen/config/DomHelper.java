package com.obvelor.lisa.vse.byop.utils.servicegen.config;

import com.google.common.base.Preconditions;
import com.obvelor.lisa.vse.byop.ModuleVseByop;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Wraps one DOM Document that all elements it creates belong to.
 */
class DomHelper
{

	private static final Logger log = LoggerFactory.getLogger(DomHelper.class);
	/**
	 * Shared factory; newDocumentBuilder is reached through the synchronized newInstance or the
	 * constructor.
	 */
	private static final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

	private Document doc;

	/**
	 * Get an instance for fresh elements
	 * @return a new DomHelper for generating XML elements.
	 */
	public synchronized static DomHelper newInstance()
	{
		return new DomHelper();
	}

	/**
	 * Construct a newly allocated DOM Document object.
	 */
	public DomHelper()
	{
		try
		{
			DocumentBuilder db = dbf.newDocumentBuilder();
			this.doc = db.newDocument();
		} catch (ParserConfigurationException ignore)
		{
			// The failure is only logged here; the null check below then raises the error.
			log.debug("Creating a DocumentBuilder failed unexpectedly.", ignore);
		}

		// Fails construction if no document could be created, so doc is never null afterwards.
		Preconditions.checkNotNull(doc, ModuleVseByop.resources.get("DomHelper.NPE.nullDoc"));
	}


	/**
	 * A Simple empty element with no attributes or content.
	 * @param name the element name
	 * @return an empty Element
	 */
	public Element getEmptyElement(String name)
	{
		return doc.createElement(name);
	}
}
