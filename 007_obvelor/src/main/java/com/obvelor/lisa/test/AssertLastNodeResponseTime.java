/*
 * An assertion on the last node's response time as reported by TestExec. The low and high
 * thresholds are kept as strings so they can hold property references. evaluate expands them with
 * parseInState and parses them as longs. If high is -1 or lower, only the low bound applies and it
 * is strict. Otherwise the time must lie between low and high inclusive. initialize requires text
 * for both thresholds.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

@com.obvelor.lisa.annotations.Assertion(moduleKey = "com.obvelor.lisa.core.ModuleCore", nameKey = "com.obvelor.lisa.test.AssertLastNodeResponseTime.name", descriptionKey = "com.obvelor.lisa.test.AssertLastNodeResponseTime.description", category = {
        "other", "xml" }, controller = "com.obvelor.lisa.editor.DefaultAssertController", editor = "com.obvelor.lisa.editor.DefaultAssertEditor")
public class AssertLastNodeResponseTime extends CheckResult {
    private static Log log = LogFactory.getLog(AssertLastNodeResponseTime.class.getName());

    @com.obvelor.lisa.annotations.NonNls
    public static final String LOWTRESH = "lowthresh";

    @com.obvelor.lisa.annotations.NonNls
    public static final String HIGHTHRESH = "highthresh";

    public static final String LOWTRESH_DESC = ModuleLegacy.resources.get("test.asslnr.lowthresh.desc");

    public static final String HIGHTHRESH_DESC = ModuleLegacy.resources.get("test.asslnr.highthresh.desc");

    // The default low of 0 passes any positive response time when there is no high bound.
    String lowThresh = "0";

    // The default of -1 means no upper bound.
    String highThresh = "-1";

    public AssertLastNodeResponseTime() {
        super();
    }

    public String getTypeName() {
        return ModuleLegacy.resources.get("test.asslnr.typeNameMsg");
    }

    public void setLowThresh(String param) {
        lowThresh = param;
    }

    public String getLowThresh() {
        return lowThresh;
    }

    public void setHighThresh(String param) {
        highThresh = param;
    }

    public String getHighThresh() {
        return highThresh;
    }

    public ParameterList getCustomParameters() {
        ParameterList pl = new ParameterList();
        pl.addParameter(new Parameter(LOWTRESH_DESC, LOWTRESH, lowThresh, String.class));
        pl.addParameter(new Parameter(HIGHTHRESH_DESC, HIGHTHRESH, highThresh, String.class));

        return pl;
    }

    protected boolean evaluate(TestExec ts, Object result) {
        try {
            long rspt = ts.getLastNodeResponseTime();
            // A time of zero or less fails unless this is a global assertion; a global one goes on
            // to compare that value against the thresholds.
            if (rspt <= 0 && !isGlobalAssertion()) // if global, no value
                                                   // available
            {
                setFailDetail(ModuleCore.resources.get("autogen.test.AssertLastNodeResponseTime.str.2"));
                return false;
            }

            String slow = ts.parseInState(lowThresh);
            String shi = ts.parseInState(highThresh);
            // A value that does not parse as a long throws here, and the catch below turns that
            // into a failure.
            long low = Long.parseLong(slow);
            long hi = Long.parseLong(shi);
            // Example with low 100 and high 500: times of 100 and 500 pass, while 99 and 501 fail.
            if (hi > -1) // then hi property exists, evaluate it
            {
                if (low > rspt) // fail
                {
                    setFailDetail(ModuleCore.resources.get("autogen.test.AssertLastNodeResponseTime.str.3",
                            new Object[] { Long.valueOf(rspt), slow }));
                    return false;
                }
                if (hi < rspt) // fail
                {
                    setFailDetail(ModuleCore.resources.get("autogen.test.AssertLastNodeResponseTime.str.4",
                            new Object[] { Long.valueOf(rspt), shi }));
                    return false;
                }
                return true; // we are between...
            }
            // Example with no high bound and low 100: a time of 100 fails and 101 passes.
            if (low < rspt) {
                return true; // we are above the low threshold
            }
            setFailDetail(ModuleCore.resources.get("autogen.test.AssertLastNodeResponseTime.str.3",
                    new Object[] { Long.valueOf(rspt), slow }));
            return false;

        } catch (final Throwable t) {
            // The detail is the localized failure prefix followed by the throwable's text; the
            // error is also logged with its stack trace.
            setFailDetail(
                    new StringBuffer(ModuleLegacy.resources.get("test.asslnr.failing")).append(t.toString()).toString());
            log.error(ModuleLegacy.resources.get("test.asslnr.failing"), t);
        }
        return false;
    }

    public boolean supportsDynamicResponseToAssertion() {
        return false;
    }

    public boolean isScopeGlobal() {
        return true;
    }

    public void initialize(Element rNode) throws TestDefException {
        lowThresh = XMLUtils.getChildText(XMLUtils.findChildElement(rNode, LOWTRESH));
        highThresh = XMLUtils.getChildText(XMLUtils.findChildElement(rNode, HIGHTHRESH));
        // A null text for either threshold stops loading with a TestDefException that names the
        // assertion by its "name" attribute.
        if (lowThresh == null) {
            throw new TestDefException(rNode.getAttribute("name"),
                    ModuleLegacy.resources.get("test.asslnr.musthavelow"), null);
        }
        if (highThresh == null) {
            throw new TestDefException(rNode.getAttribute("name"),
                    ModuleLegacy.resources.get("test.asslnr.musthavehigh"), null);
        }

    }

}
