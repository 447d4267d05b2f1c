package com.obvelor.lisaint;

import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import org.w3c.dom.Element;

/**
 * Integration filter of a web service step: holds the settings sent to the server in the LISA
 * integration header, and reads the integrator of the step's response.
 */
public class FilterLisaInt extends LisaIntFilterBase
{
    private static final String USE_HEADER = "useIntegrationHeader";
    private static final String FORCE_GC = "forceGC";
    private static final String FAIL_ON_LOGGED = "failOnLoggedException";
    private static final String PARENT_LOGGER = "parentLoggerName";
    private static final String PARENT_LEVEL = "parentLoggerLevel";

    private boolean useIntegrationHeader = false;
    private boolean forceGC = false;
    private boolean failTestOnLoggedException = true;
    private String parentLoggerName;
    private String parentLogLevel = "INFO";

    public ParameterList getParameters()
    {
        ParameterList p = new ParameterList();
        p.addParameter(new Parameter(USE_HEADER, USE_HEADER, String.valueOf(useIntegrationHeader)));
        p.addParameter(new Parameter(FORCE_GC, FORCE_GC, String.valueOf(forceGC)));
        p.addParameter(new Parameter(FAIL_ON_LOGGED, FAIL_ON_LOGGED, String.valueOf(failTestOnLoggedException)));
        p.addParameter(new Parameter(PARENT_LOGGER, PARENT_LOGGER, StrUtil.safeString(parentLoggerName)));
        p.addParameter(new Parameter(PARENT_LEVEL, PARENT_LEVEL, StrUtil.safeString(parentLogLevel)));
        return p;
    }

    public void initialize(Element e) throws TestDefException
    {
        useIntegrationHeader = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(e, USE_HEADER), useIntegrationHeader);
        forceGC = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(e, FORCE_GC), forceGC);
        failTestOnLoggedException = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(e, FAIL_ON_LOGGED), failTestOnLoggedException);
        parentLoggerName = XMLUtils.findChildGetItsText(e, PARENT_LOGGER);
        parentLogLevel = XMLUtils.findChildGetItsText(e, PARENT_LEVEL, parentLogLevel);
    }

    public boolean subPostFilter(TestExec ts) throws TestRunException
    {
        Integrator i = PathfinderOneSupport.getPF1IntegratorFromResponse(getValueToFilter(ts));
        if (i == null)
            return false;
        return postFilter(ts, i);
    }

    public boolean isUseIntegrationHeader()
    {
        return useIntegrationHeader;
    }

    public boolean isForceGC()
    {
        return forceGC;
    }

    public boolean isFailTestOnLoggedException()
    {
        return failTestOnLoggedException;
    }

    public String getParentLoggerName()
    {
        return parentLoggerName;
    }

    public String getParentLogLevel()
    {
        return parentLogLevel;
    }
}
