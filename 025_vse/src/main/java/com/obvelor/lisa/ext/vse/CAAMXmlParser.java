package com.obvelor.lisa.ext.vse;

import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Used for parsing XML from CA
 *
 */
public class CAAMXmlParser {


	private static Logger logger = Logger.getLogger(CAAMXmlParser.class);
	private static DocumentBuilderFactory sFactory;

	static {
		sFactory = DocumentBuilderFactory.newInstance();
		// Namespace awareness keeps prefixes in node names, so an element written as "int:key"
		// keeps that prefix in its name.
		sFactory.setNamespaceAware(true);
		sFactory.setIgnoringComments(true);
		// request bodies are untrusted, so no DTDs or external entities
		try {
			// Not every parser knows this feature; if it is refused, only a warning is logged and
			// parsing goes on with DOCTYPE allowed.
			sFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			logger.warn("Could not disable DOCTYPE declarations", e);
		}
		sFactory.setExpandEntityReferences(false);
	}

	/**
	 * Compiled once and shared; it selects every element that has at least one direct text child,
	 * whitespace-only ones included.
	 */
	private static final XPathExpression xmlElementPath;

	static {
		XPathFactory xPathFactory = XPathFactory.newInstance();
		try {
			xmlElementPath = xPathFactory.newXPath().compile("//*[text()]");
		} catch (XPathExpressionException e) {
			// A bad expression here would fail class loading, so no instance could ever exist.
			throw new RuntimeException("Bad XPath syntax", e);
		}
    }

	/**
	 * For Testing
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		StringBuffer sb = new StringBuffer();
		try (FileReader file = new FileReader("C:\\GA.txt");
				BufferedReader br = new BufferedReader(file)) {
			String str = null;
			while ((str = br.readLine()) != null) {
				sb.append(str);
			}
			CAAMXmlParser att = new CAAMXmlParser();
			att.parseElements(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method take the SL Request and parse through the Request
	 * XML body
	 * and return the text values of its elements as a Parameter List
	 * @param request
	 * @param body
	 * @return ParameterList - List of name value pairs
	 */
	public ParameterList parseElements(Request request, String body ) {

		// On any parse failure this stays empty, so callers add nothing rather than getting an
		// exception.
		ParameterList targetList = new ParameterList(); // list to return

		try {

			// get the list of attributes/parameters that were parsed out of the request body
			ParameterList list = parseElements( body );

			// keep only the parameters not already among the request arguments
			ParameterList srcList = request.getArguments();
			for ( Parameter parameter : list ) {
				// A name already present in the request arguments wins; only new names from the
				// body are added.
				if ( !srcList.containsKey( parameter.getKey() ) ) {
					targetList.addParameter( parameter );
				}
			}

		} catch ( ParserConfigurationException pce ) {
			logger.error( "ParserConfigurationException Error", pce);
		} catch ( XPathExpressionException xe ) {
			logger.error( "XPathExpressionException Error", xe);
		} catch ( SAXException se ) {
			logger.error( "SAXException Error", se);
		} catch ( IOException ie ) {
			logger.error( "IOException Error", ie);
		}
		return targetList;
	}

	/**
	 * 
	 * @param request - Body of Request
	 * @return
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws XPathExpressionException
	 */
	public ParameterList parseElements(String request ) throws ParserConfigurationException, SAXException, IOException, XPathExpressionException {

		ParameterList paramList = new ParameterList();
		// Trimming drops leading whitespace, which would otherwise make the parser reject an XML
		// declaration that is not first.
		request = request.trim();
		DocumentBuilder parser = sFactory.newDocumentBuilder();
		Document doc = parser.parse(new InputSource(new StringReader(request)));
		NodeList nodes;
		synchronized (xmlElementPath) {
			nodes = (NodeList)xmlElementPath.evaluate(doc, XPathConstants.NODESET);
		}
		for(int i=0; i<nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// The XPath only yields elements, so this is a guard against anything else in the
			// result.
			if(node==null || node.getNodeType()!=Node.ELEMENT_NODE)
				continue;
			String parentName = node.getNodeName();

			// an element with exactly one attribute is named by that attribute's value
			if(node.getAttributes()!=null && node.getAttributes().getLength()==1)
				parentName = node.getAttributes().item(0).getNodeValue();

			// Each non-blank text child becomes its own parameter, so mixed content such as
			// <a>x<b/>y</a> gives two "a" entries.
			NodeList alist = node.getChildNodes();
			for (int x = 0; x < alist.getLength(); x++) {
				Node aChildNode = alist.item(x);
				
				if (Node.TEXT_NODE == aChildNode.getNodeType()) {					
					String cValue = aChildNode.getNodeValue();
					
					// Values under elements named "key" or "int:key" are never emitted; the check
					// uses the name after the attribute rule.
					if ((cValue != null) && (cValue.trim().length() > 0)
							&& (!parentName.equals("key"))
							&& (!parentName.equals("int:key"))) {
						
						// The untrimmed text is stored, so surrounding whitespace stays in the
						// value.
						Parameter p = new Parameter(parentName, cValue);		
						paramList.addParameter(p);						
					}
				}
			}
		}
		return paramList;
	}
}
