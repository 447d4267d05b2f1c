/*
 * Abstract base for steps that build a comparison string from the control content and test it
 * against the subclass's rows in order. The first row whose compare returns true produces the
 * response through getResponseText; when no row matches, execution goes to noMatchStep. A matching
 * row's delay spec is either slept on here or stored in the exec state under
 * LISA_DELAYED_RESPONSE_SPEC, depending on a global flag. The settings are read from and written
 * to the same XML child names. Any throwable raised while matching or responding is reported as a
 * node failure, using the onError setting.
 */
package com.obvelor.lisa.vse;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.vse.stateful.BaseRespondStep;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import com.obvelor.lisa.test.TestEvent;

/**
 * Base for steps that select the next step by matching the control content
 * against a table of cases.
 */

public abstract class SwitchCaseStep extends TestNode implements Serializable,
        StepWithErrorHandler {

    /**
     * This key is removed at the start of every execute, so a delay left by an earlier run never
     * carries over to a non-matching run or to a row without a delay.
     */
    public static final String LISA_DELAYED_RESPONSE_SPEC = "lisa.delayed.response.spec";
    @NonNls
    private static final String CONTROL = "control";
    @NonNls
    private static final String START = "start";
    @NonNls
    private static final String END = "end";
    @NonNls
    private static final String NO_MATCH_STEP = "noMatchStep";
    @NonNls
    private static final String ON_EXCEPTION_STEP = "onExceptionStep";
    @NonNls
    protected static final String TABLE = "table";

    private String controlContent = ""; //$NON-NLS-1$

    private String regionStart = ""; //$NON-NLS-1$

    private String regionEnd = ""; //$NON-NLS-1$

    private String noMatchStep = ""; //$NON-NLS-1$

    /**
     * The value "abort" applies only to steps that are never initialized from XML.
     */
    private String onError = "abort"; //$NON-NLS-1$

    private static Logger log = Logger.getLogger(SwitchCaseStep.class);

    public void initialize(@SuppressWarnings("unused") TestCase tc, Element e) {
        controlContent = StrUtil.safeString(XMLUtils.findChildGetItsText(e,
                CONTROL));
        regionStart = StrUtil.safeString(XMLUtils.findChildGetItsText(e, START));
        regionEnd = StrUtil.safeString(XMLUtils.findChildGetItsText(e, END));
        noMatchStep = StrUtil.safeString(XMLUtils.findChildGetItsText(e,
                NO_MATCH_STEP));
        // When the element is absent, the error setting falls back to "fail", not the field's
        // initial "abort".
        onError = StrUtil.safeString(XMLUtils.findChildGetItsText(e,
                ON_EXCEPTION_STEP), "fail");
    }

    public String getControlContent() {
        return controlContent;

    }

    public void setControlContent(String controlContent) {
        this.controlContent = controlContent;
    }

    public String getRegionStart() {
        return regionStart;
    }

    public void setRegionStart(String regionStart) {
        this.regionStart = regionStart;
    }

    public String getRegionEnd() {
        return regionEnd;
    }

    public void setRegionEnd(String regionEnd) {
        this.regionEnd = regionEnd;
    }

    public String getNoMatchStep() {
        return noMatchStep;
    }

    public void setNoMatchStep(String noMatchStep) {
        this.noMatchStep = noMatchStep;
    }

    public String getOnError() {
        return onError;
    }

    public void setOnError(String onError) {
        this.onError = onError;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.obvelor.lisa.test.TestNode#execute(com.obvelor.lisa.test.TestExec)
     */
    protected void execute(TestExec parent) throws TestRunException {
        // The comparison string, already trimmed to its region, is what the request event reports
        // and what every row is compared against.
        String test = makeCompareTo(parent);
        parent.raiseEvent(TestEvent.EVENT_REQUEST, getName(), test, false);
        parent.removeState(LISA_DELAYED_RESPONSE_SPEC);
        
        try {
            CaseEntry matchingCase = null;
            for (CaseEntry ce : getEntries()) {
                if (ce.compare(parent, test)) {
                    matchingCase = ce;
                    break;
                }
            }

            String r;
            if (matchingCase == null) // if didn't find a match, go to noMatchStep
            {
                parent.log(
                        getName(),
                        ModuleVSE.resources.get(
                                "autogen.vse.SwitchCaseStep.str.4", test)); //$NON-NLS-1$
                // The no-match target may be empty, and it is passed to setNextNode unchanged.
                parent.setNextNode(noMatchStep);
                r = ModuleVSE.resources.get("autogen.vse.SwitchCaseStep.str.5", new String[] { //$NON-NLS-1$
                        test, noMatchStep });
            } else {
                // The delay spec is read before getResponseText, which in a subclass may set the
                // next node.
                String thinkSpec = matchingCase.getDelaySpec();
                r = getResponseText(parent, matchingCase);
                // This flag is static and global, so it selects sleeping or deferring for every
                // switch-case step at once.
                if (BaseRespondStep.PROCESS_RESPONSE_STEP_THINK_TIME) {
                    // sleep here
                    if (!StrUtil.isEmpty(thinkSpec)) {
                        try {
                            processThinkTime(parent,
                                             thinkSpec,
                                             getName(),
                                             ModuleVSE.resources.get("autogen.vse.SwitchCaseStep.str.6", thinkSpec), //$NON-NLS-1$
                                             quiet);
                        } catch (InterruptedException eek) {
                            // An interrupted delay is only logged as a warning; the response is
                            // still raised below.
                            parent.warn(getName(), "Delay was interrupted", eek);
                        }
                    }
                } else {
                    // don't sleep here; just put the delay spec in the test exec state
                    if (log.isDebugEnabled())
                        log.debug("Delayed response " + thinkSpec);

                    // The computed delay is used only to decide whether to store anything. What is
                    // stored is the spec string itself, not the number.
                    long delay = calcThinkTimeFromSpec(parent, thinkSpec);
                    if (delay > 0)
                        parent.setStateObject(LISA_DELAYED_RESPONSE_SPEC, thinkSpec);
                    else
                        log.debug("not bothering to put the delay spec in the test exec coz it's <= 0");
                    
                }
            }

            // write the results
            parent.raiseEvent(TestEvent.EVENT_NODERESPONSE, getName(), r);
            // r has been set on both the match and the no-match paths by this point.
            parent.setLastResponse(r);
        } catch (Throwable ex) {
            // Errors from compare, getResponseText or the delay handling all end up here and are
            // passed on together with the onError setting.
            raiseNodeFailedEvent(
                    parent,
                    getOnError(),
                    getName(),
                    ModuleVSE.resources.get(
                            "autogen.vse.SwitchCaseStep.str.7", ex.toString()), ex); //$NON-NLS-1$
        }
    }

    private String makeCompareTo(TestExec parent) {
        // Both region settings are resolved through getStateInt with 0 as the default, and 0 means
        // no bound.
        int rs = parent.getStateInt(regionStart, 0);
        int re = parent.getStateInt(regionEnd, 0);
        String buff = parent.parseInState(controlContent);
        // The start index is 0-based and the end is exclusive; an end below 1 means the end of the
        // string, and a larger end is clipped to the length. For example, with "ABCDEFGH": start 2
        // and end 0 give "CDEFGH", start 0 and end 3 give "ABC", and end 20 is cut to 8. The start
        // is not clipped, so a start past the end makes substring throw, and execute reports that
        // as a node failure.
        if (rs >= 1 || re >= 1) {
            re = (re < 1) ? buff.length() : Math.min(re, buff.length());
            return buff.substring(rs, re);
        }
        return buff;
    }

    /**
     * Called only with a row that matched. It returns the response text and may choose the next
     * node.
     */
    protected abstract String getResponseText(TestExec parent, CaseEntry ate);

    /**
     * Rows are tried in the order of this list.
     */
    protected abstract List<? extends CaseEntry> getEntries();



    /**
     * Write the step settings to the PrintWriter.
     * 
     * @param pw
     */
    public void writeSubXML(PrintWriter pw) {
        // The tags and their order mirror initialize; subclasses append their own tables after
        // these.
        XMLUtils.streamTagAndChild(pw, CONTROL, controlContent);
        XMLUtils.streamTagAndChild(pw, START, regionStart);
        XMLUtils.streamTagAndChild(pw, END, regionEnd);
        XMLUtils.streamTagAndChild(pw, NO_MATCH_STEP, noMatchStep);
        XMLUtils.streamTagAndChild(pw, ON_EXCEPTION_STEP, onError);
    }
}
