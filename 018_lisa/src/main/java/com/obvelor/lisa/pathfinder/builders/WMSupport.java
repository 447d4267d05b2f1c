/*
 * Turns recorded webMethods Integration Server transaction frames into test steps. isRelevant
 * matches two frames by the interface and service parsed from their state XML. createSteps builds
 * an ISServiceInvokerStep, using either the frame's own connection values or {{...}} property
 * placeholders, adds it to the test case and attaches a response-to-XML filter. ignoreNodes is a
 * separate call on a step whose first assertion is a GraphicalXMLDiffAssertion: it adds XPaths for
 * per-message values in the recorded response to that assertion's ignored paths, so those values
 * are not compared.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.dynexec.FilterConvertObjToLastResponse;
import com.obvelor.lisa.esb.webmethods.ISServiceInvokerStep;
import com.obvelor.lisa.esb.webmethods.idata.IDataUtils;
import com.obvelor.lisa.gui.ExecutionResultDiffPanel;
import com.obvelor.lisa.remote.AgentSM;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.trackers.WMInfo;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.xml.payload.XmlPayload;
import com.obvelor.lisa.xml.xmldiff.XMLDiffOptions;
import com.obvelor.lisa.xml.xmldiff.assertion.GraphicalXMLDiffAssertion;
import com.obvelor.lisa.xml.xpath.XPathUtils;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;

import org.apache.axis.utils.XMLUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class WMSupport {
    private static final Log LOG = LogFactory.getLog(WMSupport.class);

    /**
     * Both interface and service must match; StringUtils.equals counts two nulls as equal, so two
     * frames whose state has neither still match.
     */
    static boolean isRelevant(TransactionFrame selectedFrame, TransactionFrame frame) {
        WMInfo templateInfo = new WMInfo().fromXML(selectedFrame.getState());
        WMInfo candidateInfo = new WMInfo().fromXML(frame.getState());
        return StringUtils.equals(templateInfo.getInterface(), candidateInfo.getInterface())
                && StringUtils.equals(templateInfo.getService(), candidateInfo.getService());
    }

    static TestNode createSteps(TestCase testCase, TransactionFrame frame, boolean parametrized) {
        ISServiceInvokerStep step = new ISServiceInvokerStep();
        WMInfo info = new WMInfo().fromXML(frame.getState());
        step.setName(TransactionFrameSupport.getStepName(frame));
        step.setISStepVersion("2");
        step.setInputType(parametrized ? "PROP" : "IDATA");
        step.setRepsonseType("IDATA");
        // The port is appended only when positive: host "is1" with port 5555 gives "is1:5555",
        // while port 0 gives just "is1".
        step.setHost(parametrized ? "{{host}}" : info.getHost() + (info.getPort() > 0 ? ":" + info.getPort() : ""));
        step.setIfc(parametrized ? "{{package}}" : info.getInterface());
        step.setSvc(parametrized ? "{{service}}" : info.getService());
        step.setUser(parametrized ? "{{username}}" : info.getUsername());
        step.setPassword(parametrized ? "{{password}}" : info.getPassword());

        // A still-encrypted password only causes a warning; the step is still built with it.
        if(AgentSM.isEncrypted(step.getPassword()))
            LOG.warn("Password was not decrypted (probably due to lack of decryption key)");

        String request = frame.getRequest();
        if(parametrized) {
            // In parametrized mode the pipeline is read at run time from the "inputPipeline"
            // property, so the recorded request is not parsed.
            step.setIdataPropertyKey("inputPipeline");
        }
        else {
            // A request that cannot be converted to IData is logged, and the step is kept without
            // an input pipeline.
            try { step.setInputPipeline(IDataUtils.getIDataFromXML(request)); }
            catch(Exception ex) { LOG.warn("Unable to create the LISA WM test step input pipeline.", ex); }
        }

        // A TestDefException is swallowed, so the step is still returned and gets its filter even
        // if the test case rejected it.
        try { testCase.addNode(step); }
        catch(TestDefException ignore) { }

        FilterConvertObjToLastResponse filter = new FilterConvertObjToLastResponse();
        filter.setToXML(true);
        filter.setToPFXML(true);
        step.getFilters().add(filter);

        return step;
    }

	/**
	 * Responses that do not look like XML are left alone. A missing first assertion, or one of
	 * another type, throws inside the try and is only logged.
	 */
	public static void ignoreNodes(TransactionFrame frame, TestNode step, Configuration configuration) {
		String response = frame.getResponse();
		if(!XmlPayload.looksLikeXML(response))
			return;

		try {
			GraphicalXMLDiffAssertion assertion = (GraphicalXMLDiffAssertion)step.getAssertions().get(0);
			XMLDiffOptions xmlDiffOptions = 
					GraphicalXMLDiffAssertion.getXMLDiffOptions(assertion.getCustomParameters());

			DocumentBuilder builder = XMLUtils.getDocumentBuilder();
			// never resolve external entities from recorded payloads
			builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			// The response string is encoded as UTF-8 bytes so the parser reads it as a UTF-8 byte
			// stream.
			Document doc = builder.parse(new InputSource(new ByteArrayInputStream(response.getBytes("utf-8"))));

			NodeList nodeList = doc.getElementsByTagName("record");
			List<String> ignoredNodeXPathsList = new ArrayList<>();
			String[] ignoredNodeXPaths = xmlDiffOptions.getIgnoredNodeXPaths();
			// Existing ignored XPaths are kept and new ones are appended after them, without
			// removing duplicates.
			ignoredNodeXPathsList.addAll(Arrays.asList(ignoredNodeXPaths));
			for (int i = 0; i < nodeList.getLength(); ++i) {
				Node node = nodeList.item(i);

				// The javaclass attribute of each record element is ignored.
				Node attribute = node.getAttributes().getNamedItem("javaclass");
				if (attribute != null) {
					ignoredNodeXPathsList.add(XPathUtils.computeXPath(attribute, true));
				}

				NodeList childNodes = node.getChildNodes();
				for (int j = 0; (childNodes != null) && (j < childNodes.getLength()); ++j) {
					Node childNode = childNodes.item(j);
					if (childNode.getAttributes() != null) {
						attribute = childNode.getAttributes().getNamedItem("name");
						if ((attribute != null) && ((attribute.getNodeValue().equals("JMSMessageID")) || (attribute.getNodeValue().equals("JMSTimestamp")))) {
							String xPath = XPathUtils.computeXPath(childNode, true);
							ignoredNodeXPathsList.add(xPath);
							if (node instanceof Element) {
								xPath = xPath + "//*";
								ignoredNodeXPathsList.add(xPath);
							}
						}
					}
				}
			}
			// The options are written back into the assertion's custom parameters, and the
			// configuration's default values are updated from them.
			xmlDiffOptions.setIgnoredNodeXPaths(ignoredNodeXPathsList.toArray(new String[ignoredNodeXPathsList.size()]));
			GraphicalXMLDiffAssertion.setXMLDiffOptions(xmlDiffOptions, assertion.getCustomParameters());
            ExecutionResultDiffPanel.addDefaultValuesToConfig(configuration, xmlDiffOptions);
            } catch (RuntimeException re) {
                // Both handlers log the same text and only the exception message, so the stack
                // trace is not kept.
                LOG.error((new StringBuilder().append("Failed to add ingored nodes for webMehtods Integration Server Service step. Exception").append(re.getMessage())).toString());
            } catch (Exception e) {
                LOG.error((new StringBuilder().append("Failed to add ingored nodes for webMehtods Integration Server Service step. Exception").append(e.getMessage())).toString());
            }
	}
}
