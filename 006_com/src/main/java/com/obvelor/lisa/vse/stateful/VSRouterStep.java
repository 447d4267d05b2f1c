/*
 * Decides whether a virtual service request stays virtual or goes to a live service, and jumps to
 * a named live-invocation step for the LIVE and FAILOVER modes. The mode comes from the
 * "lisa.vse.execution.mode" property of the test case's real-time configuration. When that
 * property says DYNAMIC, the step works out the mode at run time, either by running its script or
 * by running an embedded sub-process call. The script and the sub-process call exclude each other,
 * because each setter clears the other. initialize reads the supported modes, the live step name
 * and the sub-process call from XML, and writeSubXML writes the same tags back.
 */
package com.obvelor.lisa.vse.stateful;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.ScriptExecHandler;
import com.obvelor.lisa.test.ScriptNode;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.utils.ExecSubProcessNode;
import com.obvelor.lisa.vse.ExecutionMode;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.CloneImplemented;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Test case step that routes the request to either a virtual service or a live service.
 * When the result of the execution is routed to a live service, the request of the virtual
 * service needs to be converted to a request of the live service ({@link #getLiveInvocationStep()}),
 * and LISA needs to obtain a response.
 */
@Step(
	      nameKey = "com.obvelor.lisa.vse.stateful.VSRouterStep.name",
	      descriptionKey = "com.obvelor.lisa.vse.stateful.VSRouterStep.description",
	      moduleKey = "com.obvelor.lisa.vse.ModuleVSE",
	      category = "virtServEnvNodes",
	      controller = "com.obvelor.lisa.vse.stateful.VSRouterStepController",
	      editor = "com.obvelor.lisa.vse.stateful.VSRouterStepEditor",
	      iconSmall = "com.obvelor.lisa.core.ModuleLegacy#" + "icon.tctree.vse",
	      iconLarge = "com.obvelor.lisa.core.ModuleLegacy#" + "icon.tctree.vse.lg"
	    )
public final class VSRouterStep extends ScriptNode implements CloneImplemented {
    @SuppressWarnings({ "UnusedDeclaration", "NonConstantFieldWithUpperCaseName" })
    @NonNls
    public static final String copyrightNotice =
            "Copyright 2014 CA, Inc.  All rights reserved";

    private static final Log log = LogFactory.getLog(VSRouterStep.class);

    static final String TYPE_NAME = ModuleLegacy.resources.get("vse.router.step.name");

    /**
     * Default script text taken from resources. The static block below appends a list of the other
     * ExecutionMode constants, so a new step shows its alternatives.
     */
    private static String DEFAULT_SCRIPT = ModuleVSE.resources.get("autogen.vse.stateful.VSRouterStep.str.1");
    static {
        // The appended list opens a block comment, so the listed constants are only text inside
        // the script and are never evaluated.
        DEFAULT_SCRIPT += "\n\n/* other values: \n";
        for(ExecutionMode mode : ExecutionMode.values()) {
            // DYNAMIC and EFFICIENT are left out of the appended list.
            if(mode != ExecutionMode.DYNAMIC && mode != ExecutionMode.EFFICIENT) {
                DEFAULT_SCRIPT += "\tExecutionMode." + mode.name() + ";\n";
            }
        }
        // Closes the block comment opened above, so the script stays well-formed.
        DEFAULT_SCRIPT += "*/\n";
    }



    // members and XML tags
    private ExecSubProcessNode subProcessCall = null;
    /**
     * Name of the step to jump to when the mode is LIVE or FAILOVER. It is null when unset, and
     * then no tag is written for it.
     */
    private String liveInvocationStep = null;
    /**
     * Stays null unless a supportedModes element was read or a value was set; writeSubXML writes
     * the element only when this is non-null.
     */
    private ExecutionMode[] supportedModes = null;
    
    private static final String LIVE_INVOCATION_STEP_TAG = "liveInvocationStep";
    private static final String SUB_PROCESS_CALL_TAG = "subProcessCall";
    private static final String SUPPORTED_MODES_TAG = "supportedModes";
    private static final String MODE_TAG = "mode";



    //----------------------------------------
    // ctor

    public VSRouterStep() {
        // Goes through the overridden setScript, so a new step starts with the default script and
        // no sub-process call.
        setScript(DEFAULT_SCRIPT);
    }



    //----------------------------------------
    // property accessors
    
    ExecSubProcessNode getSubProcessCall() {
        return subProcessCall;
    }
    
    void setSubProcessCall(ExecSubProcessNode step) {
        subProcessCall = step;
        // Calls the superclass setter directly, because this class's setScript override would null
        // the sub-process call just assigned.
        super.setScript(null);
    }
    @Override public void setScript(String script) {
        // Dropping the sub-process call makes the script the source of the dynamic mode, since
        // determineModeDynamically uses the script only while this field is null.
        subProcessCall = null;
        super.setScript(script);
    }
    
    public String getLiveInvocationStep() { return liveInvocationStep; }
    public void setLiveInvocationStep(String s) { liveInvocationStep = s; }
    /**
     * A null node leaves the current name unchanged, while the String overload stores null.
     */
    public void setLiveInvocationStep(TestNode it) {
        if(it != null) {
            setLiveInvocationStep(it.getName());
        }
    }

    public ExecutionMode[] getSupportedModes() { return supportedModes; }
    public void setSupportedModes(ExecutionMode[] supportedModes) { this.supportedModes = supportedModes; }

    
    
    /**
     * @see com.obvelor.lisa.test.TestNode#getTypeName()
     */
    public String getTypeName() {
        return TYPE_NAME;
    }
    


    //----------------------------------------
    // TestNode interface
    
    
    /**
     * @see com.obvelor.lisa.test.ScriptNode#initialize(com.obvelor.lisa.test.TestCase, org.w3c.dom.Element)
     */
    @Override
    public void initialize(TestCase tc, Element source) throws TestDefException {
        super.initialize(tc, source);
        // Each mode child's text must exactly match an ExecutionMode constant name. Otherwise
        // valueOf throws IllegalArgumentException, and nothing here catches it. The order and any
        // duplicates are kept as they appear.
        Element supportedModes = XMLUtils.findChildElement(source, SUPPORTED_MODES_TAG);
        if(supportedModes != null) {
            List<ExecutionMode> work = new ArrayList<ExecutionMode>();

            for(Element e : XMLUtils.findChildElements(supportedModes, MODE_TAG)) {
                String mode = XMLUtils.getChildText(e);
                work.add(ExecutionMode.valueOf(mode));
            }
            setSupportedModes(work.toArray(new ExecutionMode[work.size()]));
        }
        
        // live call and failover
        setLiveInvocationStep(XMLUtils.findChildGetItsText(source,
                LIVE_INVOCATION_STEP_TAG));
        
        // routing
        Element spc = XMLUtils.findChildElement(source, SUB_PROCESS_CALL_TAG);
        // The sub-process call is built only when the superclass loaded no script. A definition
        // that has both keeps the script and ignores the subProcessCall element.
        if(StrUtil.isEmpty(getScript()) && spc != null) {
            subProcessCall = new ExecSubProcessNode();
            // Assigns the field directly rather than through setSubProcessCall, so the superclass
            // script is not reset again. The call is then given this step's name.
            subProcessCall.initialize(tc, spc);
            subProcessCall.setName(getName());
        }
        
    }

    
    
    
    
    
    /**
     * @see com.obvelor.lisa.test.ScriptNode#execute(com.obvelor.lisa.test.TestExec)
     */
    public void execute(TestExec te) {
        try {
            // Example: the property is "DYNAMIC", so the script runs and returns "LIVE"; the mode
            // becomes LIVE, fireLiveCall is true, and the next node becomes liveInvocationStep.
            // With no property at all the mode is EFFICIENT and the flow is left unchanged.
            ExecutionMode mode = determineExecutionMode(te);
            if(mode == ExecutionMode.DYNAMIC) {
                mode = determineModeDynamically(te);
            }
            
            boolean fireLiveCall = (mode == ExecutionMode.LIVE ||
                                        mode == ExecutionMode.FAILOVER);
            
            

            // store the mode for the sibling servers to use
            te.setStateObject("lisa.vse.execution.mode", mode);
            
            if(fireLiveCall) {
                // push translation step into calling chain
                if(StrUtil.isEmpty(liveInvocationStep)) {
                    // A live or failover mode with no live step configured is an error. It is
                    // caught below and reported as a node failure.
                    throw new TestRunException(getName(), ModuleVSE.resources.get("autogen.vse.stateful.VSRouterStep.str.3"),
                            null);
                }
                
                // The next node is changed only for LIVE or FAILOVER; every other mode leaves the
                // execution flow as it was.
                te.setNextNode(liveInvocationStep);
            }
        }
        catch(Throwable th) {
            // Catches every Throwable, including the TestRunException thrown above. It logs the
            // error and raises a node-failed event, with getOnError() passed as the step to go to
            // on error.
            log.error("An error occurred executing a virtual service routing step.", th);
            raiseNodeFailedEvent(te, getOnError(), getName(), th.toString(), th, true);
        }
    }

    /**
     * Reads the property through the props for the test's launch state. A missing value gives
     * EFFICIENT. Any other value must be an exact, case-sensitive constant name; "live", for
     * example, fails and produces a TestRunException carrying the bad value.
     */
    public static ExecutionMode determineExecutionMode(final TestExec te)
            throws TestDefException, TestRunException {
        TestCase test = te.getTestCase();
        Configuration c = test.getRealTimeConfig();
        String value = c.getProps(test.getLaunchState()).get("lisa.vse.execution.mode");
        
        if(value == null) {
            return ExecutionMode.EFFICIENT;
        }
        
        try {
            return ExecutionMode.valueOf(value);
        }
        catch(IllegalArgumentException iae) {
            throw new TestRunException(te.getCurrentNodeName(),
                                ModuleVSE.resources.get("autogen.vse.stateful.VSRouterStep.str.4", value), null);
        }
    }
    
    
    /**
     * figure out what mode we're going to run with
     */
    private ExecutionMode determineModeDynamically(TestExec te) throws TestRunException {
        // The raw result is the script's return value, or the sub-process call's doFullExec result
        // when a sub-process call is present. A null result maps to EFFICIENT, and a String is
        // parsed as a constant name. Only an ExecutionMode other than DYNAMIC is returned.
        // Anything else, such as "DYNAMIC", an unknown string or a number, falls through to the
        // final throw, which includes the value.
        Object ret = null;
        
        try {
            ret = (subProcessCall == null
                        ? ScriptExecHandler.executeScript(te, te.parseInState(getScript()))
                        : subProcessCall.doFullExec(te));
            
            if(ret == null) {
                ret = ExecutionMode.EFFICIENT;
            }
            else if(ret instanceof String) {
                try {
                    ret = ExecutionMode.valueOf(ret.toString());
                }
                catch(IllegalArgumentException iae) {
                    // skip -- error is in the next if block
                }
            }
            
            // DYNAMIC is rejected here, because the caller resolves DYNAMIC by calling this method
            // once and does not check the mode it gets back.
            if((ret instanceof ExecutionMode) && (ret != ExecutionMode.DYNAMIC)) {
                return (ExecutionMode) ret;
            }
        }
        catch(Throwable th) {
            // Failures from the script or the sub-process are wrapped with their cause. The final
            // throw below sits outside this try, so it is not wrapped.
            throw new TestRunException(getName(),
                    ModuleVSE.resources.get("autogen.vse.stateful.VSRouterStep.str.5"), th);
        }
        
        throw new TestRunException(getName(),
                ModuleVSE.resources.get("autogen.vse.stateful.VSRouterStep.str.6", ret), null);
                
    }
    
    
    
    /**
     * @see com.obvelor.lisa.test.TestNode#writeSubXML(java.io.PrintWriter)
     */
    @Override
    public void writeSubXML(PrintWriter pw) {
        // The three tags are written in this order: supported modes, then the live invocation
        // step, then the sub-process call. Each is skipped when its value is null.
        super.writeSubXML(pw);
        if(supportedModes != null) {
            XMLUtils.streamOpenTag(pw, SUPPORTED_MODES_TAG);
            for(ExecutionMode mode : supportedModes) {
                XMLUtils.streamTagAndChild(pw, MODE_TAG, mode.name());
            }
            XMLUtils.streamCloseTag(pw, SUPPORTED_MODES_TAG);
        }
        if(getLiveInvocationStep() != null) {
            XMLUtils.streamTagAndChild(pw, LIVE_INVOCATION_STEP_TAG, getLiveInvocationStep());
        }
        if(subProcessCall != null) {
            XMLUtils.streamOpenTag(pw, SUB_PROCESS_CALL_TAG);
            // The nested call is written inside a subProcessCall wrapper, which is the tag
            // initialize looks for before it rebuilds the call.
            subProcessCall.writeXML(pw);
            XMLUtils.streamCloseTag(pw, SUB_PROCESS_CALL_TAG);
        }
    }
}
