/*
 * Adds one configured HTTP header to REST, URL, web service, NX and raw SOAP steps just before
 * they run, unless the step is the configured skip step or reaches it through its chain of else
 * steps. initialize reads the header key, value and skip step name from XML, and getParameters
 * exposes the same three values under the same tags for the editor. On each pre-filter call
 * subPreFilter resolves the key and value with testExec.parseInState into shared fields, then a
 * per-type helper hands them to setHeaderFields or setCustomHTTPHeaders. The skippedNodes list
 * keeps the step names already judged skipped for as long as the filter instance lives, until
 * initialize clears it.
 */
package com.obvelor.lisa.ws;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.axis.CustomHTTPHeaderInfo;
import com.obvelor.lisa.dynexec.axis.WebServiceNode;
import com.obvelor.lisa.test.FilterBaseImpl;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.test.URLTransBase;
import com.obvelor.lisa.ws.nx.NxWSStep;
import com.obvelor.lisa.ws.rest.RESTNode;
import com.obvelor.lisa.ws.rest.RESTNodeBase;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * This filter will add a header to all HTTP and WebService Test Steps (RESTNode, URLTransBase, WebServiceNode, NxWSStep and RawSOAPNode)
 */
@Filter(nameKey = "com.obvelor.lisa.ws.HTTPInjectHeaderFilter.name",
		descriptionKey = "com.obvelor.lisa.ws.HTTPInjectHeaderFilter.description",
		moduleKey = "com.obvelor.lisa.core.ModuleCore",
		category = { "html", "html_favorites" },
		controller = "com.obvelor.lisa.ws.HTTPInjectHeaderFilterController",
		editor = "com.obvelor.lisa.editor.DefaultFilterEditor")
public class HTTPInjectHeaderFilter  extends FilterBaseImpl{

    private final static Log    logger    = LogFactory.getLog(HTTPInjectHeaderFilter.class.getName());

    private static final String TYPE_NAME = ModuleLegacy.resources.get("test.finjecthttphdr.typeNameMsg");

    // Marks an else target that ends the test; skipNode stops walking the else chain when it meets
    // this name.
    private static final String END_NODE_NAME = "end";

    private static final long serialVersionUID = 1L;

    public static final String SKIP_STEP_DESC = ModuleCore.resources.get("autogen.test.HTTPInjectHeaderFilter.str.0");

    // Tag shared by initialize, getParameters and HTTPInjectHeaderFilterController, which finds
    // the skip-step parameter by this tag when a step is renamed.
    public static final String SKIP_STEP_TAG = "skipStep";

    private static final String HEADER_KEY_DESC = ModuleCore.resources.get("autogen.test.HTTPInjectHeaderFilter.str.1");

    private static final String HEADER_KEY_TAG = "headerKey";

    private static final String HEADER_VALUE_DESC = ModuleCore.resources.get("autogen.test.HTTPInjectHeaderFilter.str.2");

    private static final String HEADER_VALUE_TAG = "headerValue";

    private String              headerKey;

    private String              headerValue;

    private String              skipStep;

    // Key and value after parseInState, set in subPreFilter before any header helper runs; the
    // helpers read these two fields, never headerKey and headerValue.
    private String              parsedHeaderKey;

    private String              parsedHeaderValue;

    // Step names already decided as skipped, so a later run of the same step is skipped without
    // walking the else chain again; emptied only by initialize.
    private List<String>        skippedNodes = new ArrayList<String>();

    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }

    public String getHeaderKey() {
        return headerKey;
    }

    public void setHeaderKey(String key) {
        headerKey = key;
    }

    public String getHeaderValue()
    {
        return headerValue;
    }

    public void setHeaderValue(String value)
    {
        headerValue = value;
    }

    public String getSkipStep()
    {
        return skipStep;
    }

    public void setSkipStep(String step)
    {
        skipStep = step;
    }

    /**
     * @see com.obvelor.lisa.test.FilterBaseImpl#subPreFilter(com.obvelor.lisa.test.TestExec)
     */
    @Override
    public boolean subPreFilter(TestExec testExec) throws TestRunException
    {
        logger.debug("HTTPInjectHeaderFilter:subPreFilter entering...");
        TestNode node = testExec.getCurrentNode();
        // Only these five step types receive the header; any other step matters here only when it
        // is the skip step itself, which the else branch below records.
        if (node instanceof RESTNode
              || node instanceof URLTransBase
              || node instanceof WebServiceNode
              || node instanceof NxWSStep
              || node instanceof RawSOAPNode)
        {
            logger.debug("HTTPInjectHeaderFilter found a HTTP Node");
            // A skipped step returns before parsing, so it gets no header and the parsed fields
            // keep their earlier values.
            if (skipNode(node, testExec.getTestCase()))
            {
                logger.debug("HTTPInjectHeaderFilter current node [" + node.getName() + "] is the skip step.");
                return false;
            }
            // Parsed again for each matching step, so the header reflects the test state at the
            // moment that step runs.
            parsedHeaderKey = testExec.parseInState(headerKey);
            parsedHeaderValue = testExec.parseInState(headerValue);
            // RESTNodeBase is tested before URLTransBase, so a step matching both gets its header
            // through the REST branch.
            if (node instanceof RESTNodeBase)
            {
                RESTNodeBase restNode = (RESTNodeBase)node;
                setRESTNodeHeader(restNode);
            }
            else if (node instanceof URLTransBase)
            {
                URLTransBase urlTrans = (URLTransBase)node;
                setURLTransHeader(urlTrans);
            }
            else if (node instanceof WebServiceNode)
            {
                WebServiceNode wsNode = (WebServiceNode)node;
                setWSNodeHeader(wsNode);
            }
            else if (node instanceof NxWSStep)
            {
                NxWSStep wsStep = (NxWSStep)node;
                setWSStepHeader(wsStep);
            }
            else if(node instanceof RawSOAPNode) {

            	final RawSOAPNode soapNode =  (RawSOAPNode) node;
            	
            	setSoapNodeHeader(soapNode);
            }
        }
        else if (node.getName().equals(skipStep) && !skippedNodes.contains(node.getName()))
        {
            skippedNodes.add(node.getName());
        }
        logger.debug("HTTPInjectHeaderFilter exiting...");

        // Returns false on every path, whether or not a header was added.
        return false;
    }

    /**
     * @see com.obvelor.lisa.test.FilterBaseImpl#subPostFilter(com.obvelor.lisa.test.TestExec)
     */
    @Override
    public boolean subPostFilter(TestExec ts) throws TestRunException
    {
        // do nothing
        return false;
    }

    @Override
    public void initialize(Element element)
    {
        // Each value may come from an attribute or from a child element of the same name.
        headerKey = XMLUtils.getAttributeOrChildText(element, HEADER_KEY_TAG);
        headerValue = XMLUtils.getAttributeOrChildText(element, HEADER_VALUE_TAG);
        skipStep = XMLUtils.getAttributeOrChildText(element, SKIP_STEP_TAG);
        // Drops skip decisions made under the previous settings.
        skippedNodes.clear();
    }

    @Override
    public ParameterList getParameters()
    {
        ParameterList plist = new ParameterList();

        Parameter pHeaderKey = new Parameter(HEADER_KEY_DESC, HEADER_KEY_TAG, headerKey, String.class);
        Parameter pHeaderValue = new Parameter(HEADER_VALUE_DESC, HEADER_VALUE_TAG, headerValue, String.class);
        // Typed as TestNode so the editor offers a step, while the stored value is the step's name
        // string.
        Parameter pSkipStep = new Parameter(SKIP_STEP_DESC, SKIP_STEP_TAG, skipStep, TestNode.class);

        plist.addParameter(pHeaderKey);
        plist.addParameter(pHeaderValue);
        plist.addParameter(pSkipStep);

        if (logger.isDebugEnabled())
        {
            logger.debug("HTTPInjectHeaderFilter:getParameters is returning: " + plist.toString());
        }
        return plist;
    }

    /**
     * @see com.obvelor.lisa.test.FilterBaseImpl#supportsDesignTimeExecution()
     */
    @Override
    public boolean supportsDesignTimeExecution()
    {
        return false;
    }

    /**
     * @see com.obvelor.lisa.test.FilterBaseImpl#supportsDynamicResponseToFilter()
     */
    @Override
    public boolean supportsDynamicResponseToFilter()
    {
        return false;
    }

    public boolean isScopeLocal()
    {
        return false;
    }

    public boolean isScopeGlobal()
    {
        return true;
    }

    // Returns true at once for a recorded name; otherwise walks from node along getElseNode,
    // stopping at null, at the end marker, at a name already visited or at a recorded name.
    // Example: A's else is B, B's else is C and skipStep is C; a call for A checks A, B, then C,
    // records A and returns true, and the next call for A returns true from the first check.
    private boolean skipNode(TestNode node, TestCase testCase)
    {
        TestNode skipNode = node;
        if (skippedNodes.contains(skipNode.getName()))
        {
            return true;
        }
        List<String> nodeList = new ArrayList<String>();
        while (skipNode != null && !skippedNodes.contains(skipNode.getName()))
        {
            if (skipNode.getName().equals(skipStep))
            {
                // The starting step's name is recorded, not the matching one, so the shortcut at
                // the top applies to node next time.
                skippedNodes.add(node.getName());
                return true;
            }
            else if (skipNode.getElseNode() != null && !END_NODE_NAME.equals(skipNode.getElseNode()) && !nodeList.contains(skipNode.getName()))
            {
                nodeList.add(skipNode.getName());
                // A name that testCase.getNode cannot resolve gives null, which ends the loop.
                skipNode = testCase.getNode(skipNode.getElseNode());
            }
            else
            {
                break;
            }
        }
        return false;
    }

    private void setRESTNodeHeader(RESTNodeBase restNode)
    {
        setHeaderFields(restNode, restNode.getHeaderFields());
    }

    private void setURLTransHeader(URLTransBase urlTrans)
    {
        setHeaderFields(urlTrans, urlTrans.getHeaderFields());
    }

    // Used by REST and URL steps, whose header list is changed in place; a step without a list
    // gets no header, only a debug message.
    private void setHeaderFields(TestNode node, ParameterList headers)
    {
        if (headers == null)
        {
            logger.debug("HTTPInjectHeaderFilter no header fields were found: " + node.getName());
            return;
        }
        headers.put(parsedHeaderKey, parsedHeaderValue);
        logger.debug("HTTPInjectHeaderFilter added header: " + parsedHeaderKey + ":" + parsedHeaderValue);
    }

    private void setWSNodeHeader(WebServiceNode wsNode)
    {
        setCustomHTTPHeaders(wsNode, wsNode.getCustomHTTPHeaders());
    }

    private void setWSStepHeader(NxWSStep wsStep)
    {
        setCustomHTTPHeaders(wsStep, wsStep.getHeaderInfo());
    }

    private void setSoapNodeHeader(RawSOAPNode soapNode)
    {
        setCustomHTTPHeaders(soapNode, soapNode.getCustomHTTPHeaders());
    }

    // Used by web service, NX and raw SOAP steps. Without a header info object no header is added;
    // a missing header list is created, filled and set back on the header info, so the header is
    // attached either way.
    private void setCustomHTTPHeaders(TestNode node, CustomHTTPHeaderInfo headerInfo)
    {
        if (headerInfo == null)
        {
            logger.info("HTTPInjectHeaderFilter no header info were found: " + node.getName());
            return;
        }
        ParameterList headers = headerInfo.getHeaders();
        if (headers == null)
        {
            headers = new ParameterList();
        }
        headers.put(parsedHeaderKey, parsedHeaderValue);
        headerInfo.setHeaders(headers);
        logger.debug("HTTPInjectHeaderFilter added header: " + parsedHeaderKey + ":" + parsedHeaderValue);
    }

}
