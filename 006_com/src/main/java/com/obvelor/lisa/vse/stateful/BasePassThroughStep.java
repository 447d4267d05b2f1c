/*
 * Extends the listen step with two configurable test-state property names, one for the incoming
 * request and one for the response. initialize reads both names from the step XML after the parent
 * has read its own settings, and writeSubXML writes them back after the parent's output.
 * getRequest uses the request name to fetch the request from the running test's state.
 */
package com.obvelor.lisa.vse.stateful;

import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Streamer;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

public abstract class BasePassThroughStep extends BaseListenStep
{
    private static final Log log = LogFactory.getLog(BasePassThroughStep.class.getName());

    protected static final String REQUEST_PROP_NAME_TAG = "requestPropertyName";
    protected static final String RESPONSE_PROP_NAME_TAG = "responsePropertyName";

    private String requestPropertyName = "lisa.vse.request";
    private String responsePropertyName = "lisa.vse.response";

    public void initialize(TestCase ts, Element pull)
    {
        super.initialize(ts, pull);
        // Both setters assign whatever findChildGetItsText returns, so after initialize the field
        // defaults hold only if that call returns them.
        setRequestPropertyName(XMLUtils.findChildGetItsText(pull, REQUEST_PROP_NAME_TAG));
        setResponsePropertyName(XMLUtils.findChildGetItsText(pull, RESPONSE_PROP_NAME_TAG));
    }

    public String getRequestPropertyName()
    {
        return requestPropertyName;
    }

    public void setRequestPropertyName(String requestPropertyName)
    {
        this.requestPropertyName = requestPropertyName;
    }

    public String getResponsePropertyName()
    {
        return responsePropertyName;
    }

    public void setResponsePropertyName(String responsePropertyName)
    {
        this.responsePropertyName = responsePropertyName;
    }

    protected Request getRequest(TestExec ts)
    {
        // The request may be stored either as an object or as XML text; text is turned back into
        // an object by Streamer, a missing value yields null, and any other non-Request value
        // fails the cast.
        Object req = ts.getStateObject(getRequestPropertyName());
        if (req instanceof String) {
            req = Streamer.fromXML((String) req);
        }
        return (Request)req;
    }

    @Override
    public void writeSubXML(PrintWriter out)
    {
        super.writeSubXML(out);
        // The response name is written before the request name.
        XMLUtils.streamTagAndChild(out, RESPONSE_PROP_NAME_TAG, getResponsePropertyName());
        XMLUtils.streamTagAndChild(out, REQUEST_PROP_NAME_TAG, getRequestPropertyName());
    }
}
