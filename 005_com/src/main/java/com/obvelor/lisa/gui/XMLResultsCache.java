package com.obvelor.lisa.gui;

import com.ca.l2w.HTTPClientUtils;
import com.ca.l2w.HttpRequestResponse;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.axis.CallWrapper;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This stores the results and/or request of an XML message.
 */
public class XMLResultsCache implements HttpRequestResponse, Serializable {
  
	private static final long serialVersionUID = 2496010633100805251L;

	/**
	 * Logger.
	 */
  protected static Log cat = LogFactory.getLog("com.obvelor.lisa.gui.XMLResultsCache");


  /** 
   * raw XML text data
   */
  public String Sxml;
  
  /**
   * XML object rep of the document - will be null on errors, call getDocument() to make sure 
   * you get the document, as other methods may not fill this in in all cases
   */
  public transient Document doc = null;
  
  /**
   * The headers associated with this node's response.
   */
  public String headers = null;
  
  private List<CallWrapper.AttachmentData> attachments;

  /**
   * Constructor.
   * @param xml The raw XML string.
   */
	public XMLResultsCache(String xml) {
    Sxml = xml;
  }
	
	public XMLResultsCache(String xml, String headers) {
    Sxml = xml;
    this.headers = headers;
  }
	
	public XMLResultsCache(String xml, String headers, List<CallWrapper.AttachmentData> attachments) {
    Sxml = xml;
    this.headers = headers;
    this.attachments = attachments;
  }


	/**
	 * Method to return the object as an XML Document.
	 * @return The XML Document representation.
	 */
  public Document getDocument() {
    // The parsed document is cached; it is transient, so after deserialization it is null and gets
    // reparsed from Sxml on first use.
    if(doc == null) {
      try {
      	DOMParser domParser = XMLUtils.getThreadLocalDOMParser();
        // The parser is shared per thread, so it is reset before use and again after, to leave no
        // state or document behind.
        domParser.reset();
     // set parser features to control how the XML data is parsed
      domParser.setFeature("http://xml.org/sax/features/validation", false);
      domParser.setFeature("http://xml.org/sax/features/namespaces", true);
      // External DTDs and external entities are switched off so parsing reads only the string
      // itself.
      domParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      domParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
      domParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // Fatal errors are swallowed here; parse still throws, which sends control to the HTML
      // fallback.
      domParser.setErrorHandler(new DefaultHandler() {
        	public void fatalError(SAXParseException p) throws SAXException {   
        	}
      });
     
      StringReader reader = new StringReader( Sxml );
      InputSource inputSource = new InputSource( reader );
      // parse our XML document
      domParser.parse( inputSource );
      doc = domParser.getDocument();
      domParser.reset();
		} catch (Exception ex) {
			cat.debug(ModuleLegacy.resources.get("gui.xmlres.badconvert")+" assuming XML: "+ex.getMessage(), ex);
			// log the position of the parse error
			if (ex instanceof SAXParseException) {
				SAXParseException p = (SAXParseException) ex;
				cat.debug("Line number="+p.getLineNumber()+", column number="+p.getColumnNumber());
			}
			// Now try to see if the data is HTML that's why the xml reader failed above
			try {
				// When XML parsing fails the text is retried as HTML; if that fails too, doc stays
				// null and null is returned.
				doc = XMLUtils.openHTMLDocFromStrBuffer(Sxml);
			} catch (Exception e) {
				cat.error(ModuleLegacy.resources.get("gui.xmlres.badconvert")+
						" not assuming XML (tried XML and HTML):"+e.getMessage(), e);
			}
		}
    }
    return doc;
  }

  /**
	 * Return the response body of an HTTP Response
	 */
  public String getBody() {
        return getXMLString();
  }

  /**
   * Gets the raw XML string.
   * @return The raw XML string.
   */
  public String getXMLString() {
    // Only fills Sxml from the document when no raw text exists.
    if(Sxml == null && doc != null)
		Sxml = serializeDocument(doc);
    return Sxml;
  }

  private static String serializeDocument(Document d) {
    try {
      StringWriter sw = new StringWriter();
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(d), new StreamResult(sw));
      return sw.toString();
    } catch (TransformerException e) {
      cat.error("Could not serialize XML document: " + e.getMessage(), e);
      return null;
    }
  }

  
  public String getHeaders() {
    return headers;
  }
  
  public void setHeaders(String hs) {
	// Trimming here lets getFullResponse add exactly one separator without doubling blank lines.
	if (hs != null) {
		  hs = hs.trim();
	}
    headers = hs;
  }
  
  public String getFullResponse() {
    String hs = getHeaders(); //trimmed when set through setHeaders()
    if(StrUtil.isNotEmpty(hs)) {
      // Headers and body are joined by a newline in the style the headers already use.
      return hs + HTTPClientUtils.determineNewlineFormat(hs) + getXMLString();
    } else {
    	return getXMLString();
    }
  }
  
  public List<CallWrapper.AttachmentData> getAttachments() {
    return attachments;
  }
  
  /**
   * Return the XML string when .toString() is called on this object.
   * @return The string representation of the object.
   */
  public String toString() {
    return getXMLString();
  }
}
