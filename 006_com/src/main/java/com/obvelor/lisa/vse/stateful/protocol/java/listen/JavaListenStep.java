/*
 * Runs a test step that waits for Java calls captured by agents and hands each call to the rest of
 * the test as a request. initialize reads agents, classes, protocols and protocol settings from
 * the step XML, and prepare resolves those settings against launch state. The first execute builds
 * a playback facade from them, starts playback and registers the targets. Each execute then polls
 * the facade's request queue, switching the facade between validation and playback as the
 * execution mode changes, and stores the call's frame and queues in test state. destroy sets a
 * flag that ends polling and stops playback.
 */
package com.obvelor.lisa.vse.stateful.protocol.java.listen;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.remote.vse.VSEFrame;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.vse.ExecutionMode;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.BaseListenStep;
import com.obvelor.lisa.vse.stateful.VSRouterStep;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.protocol.java.JavaProtocolHandler;
import com.obvelor.lisa.vse.stateful.protocol.java.LisaAgentPlaybackFacade;
import com.obvelor.lisa.vse.stateful.protocol.java.LisaSelectedAgentList;
import com.obvelor.lisa.vse.stateful.protocol.java.VSEFrameParser;
import com.obvelor.lisa.vse.stateful.protocol.java.VSEFrameWrapper;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

@Step(
        nameKey = "com.obvelor.lisa.vse.stateful.protocol.java.listen.JavaListenStep.name", 
        descriptionKey = "com.obvelor.lisa.vse.stateful.protocol.java.listen.JavaListenStep.description", 
        moduleKey = "com.obvelor.lisa.vse.ModuleVSE", 
        category = "virtServEnvNodes", 
        controller = "com.obvelor.lisa.vse.stateful.protocol.java.listen.JavaListenStepController", 
        editor = "com.obvelor.lisa.vse.stateful.protocol.java.listen.JavaListenStepEditor", 
        iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse", 
        iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse.lg")
public class JavaListenStep extends BaseListenStep {
	@NonNls
	public static final String copyrightNotice = "Copyright 2014 Example Corp.  All rights reserved";

    /**
     * State keys under which execute stores the captured frame and its result and response queues,
     * so later steps in the same execution can read them.
     */
    public static final String LISA_VSE_JAVA_CALL_FRAME            = "lisa.vse.java.call.frame";
    public static final String LISA_VSE_JAVA_CALL_RESULTQUEUE      = "lisa.vse.java.call.resultqueue";
    public static final String LISA_VSE_JAVA_CALL_RESPONSEQUEUE    = "lisa.vse.java.call.responsequeue";

    private static final Logger log    = LoggerFactory.getLogger(JavaListenStep.class);

    private Set<String> targetClasses;
    private Set<String> targetProtocols;
    /**
     * Maps each protocol name to its raw parameter list as read from the step XML; the values are
     * resolved only in prepareConfiguration.
     */
    private Map<String, ParameterList> protocolConfiguration;
    /**
     * Holds per-protocol key/value settings resolved against launch state and rebuilt on every
     * prepare; being transient, Java serialization skips it.
     */
    private transient Map<String, Map<String,String>> configuration;
    private LisaSelectedAgentList targetAgents;
    private static final String TYPE_NAME = ModuleLegacy.resources.get("vse.java.listen.node.name");
    /**
     * Taken from the facade on the first execute and kept for later calls.
     */
    private LinkedBlockingQueue<VSEFrameWrapper> requestQueue;
    /**
     * Holds the mode last applied to the facade, so startValidation or startPlayback is called
     * only when the mode actually changes.
     */
    private ExecutionMode currentMode;
    /**
     * Built lazily by execute with double-checked locking; volatile so other threads see the
     * finished facade. shutdown sets it back to null.
     */
    private volatile LisaAgentPlaybackFacade playbackFacade = null;
    /**
     * Set by destroy and cleared by prepare; the polling loop in execute checks it, so it exits
     * within one poll timeout.
     */
    private AtomicBoolean shuttingDown = new AtomicBoolean(false);

    @Override
    public String getTypeName() throws Exception {
        return TYPE_NAME;
    }

    public JavaListenStep() {
        this.targetClasses = new HashSet<String>();
        this.targetProtocols = new HashSet<String>();
        this.targetAgents = new LisaSelectedAgentList();
        this.protocolConfiguration = new HashMap<String, ParameterList>();
    }

    @Override
    public void prepare(TestCase test) throws LisaException {
        if (log.isDebugEnabled()) {
            log.debug("JavaListenStep.prepare - entered");
        }
        // Clearing the flag lets a step that was destroyed run again.
        shuttingDown.set(false);
        prepareConfiguration(test.getLaunchState());
    }

    /**
     * Produces one map per protocol, from parameter key to the value parsed in launch state; when
     * a list repeats a key, the later parameter overwrites the earlier one.
     */
    private void prepareConfiguration(final Map<String, Object> launchState) {
        this.configuration = new HashMap<String, Map<String,String>>();
        for (Map.Entry<String, ParameterList> entry: protocolConfiguration.entrySet()) {
            Map<String, String> work = new HashMap<String, String>();
            for (Parameter parameter: entry.getValue()) {
                String value = TestExec.parseInState(parameter.getValue(), launchState);
                work.put(parameter.getKey(), value);
            }
            configuration.put(entry.getKey(), work);
        }
    }

    @Override
    protected void execute(TestExec testExec) throws TestRunException {
        // Once destroy has run, return at once without setting a request.
        if (this.shuttingDown.get()) {
            return;
        }
        // Reads the volatile field once. The second check inside the lock stops two threads from
        // each building a facade.
        LisaAgentPlaybackFacade facade = playbackFacade;
        if (facade == null) {
            synchronized(this) {
                facade = playbackFacade;
                if (facade == null) {
                    facade = new LisaAgentPlaybackFacade(this.targetAgents, this.targetClasses, this.targetProtocols, this.configuration);   
                    playbackFacade = facade;
                }
            }
            // Runs whenever this call found no facade on its first read, even if another thread
            // built it inside the lock. The mode starts as EFFICIENT to match startPlayback.
            facade.startPlayback();
            currentMode = ExecutionMode.EFFICIENT;
            facade.registerClassesAndProtocols();
        }
        
        if (requestQueue == null) {
			requestQueue = facade.getRequestQueue();	
        }
        
        if (log.isDebugEnabled()){
            log.debug("JavaListenStep.execute - targetAgentNames = {}", Arrays.toString(this.targetAgents.getAllSelectedAgentInfoNames().toArray()));
            log.debug("JavaListenStep.execute - targetClasses = {}", Arrays.toString(this.targetClasses.toArray()));
			log.debug("JavaListenStep.execute - watching request queue {}", requestQueue != null ? requestQueue.hashCode() : "null");
        }
        
        VSEFrameWrapper frameWrapper = null;
        try {
            // Polls with a two-second timeout, so a shutdown is noticed within about two seconds.
            // The mode is checked again before every poll, so a change takes effect while no calls
            // arrive.
            while (frameWrapper == null && !shuttingDown.get()) {
                toggleAgentStateBasedOnExecutionMode(testExec);
                frameWrapper = requestQueue.poll(2, TimeUnit.SECONDS);
            }
            // The loop ends only on a frame or on shutdown, so a null here means the step is
            // shutting down.
            if (frameWrapper == null) {
            	if (log.isDebugEnabled()){
            		log.debug("JavaListenStep.execute - Got null frameWrapper from queue {}, must be shutting down", requestQueue.hashCode());
            	}
            	return;
            }
            VSEFrame frame = frameWrapper.getFrame();
   			if (log.isDebugEnabled()){
				log.debug("JavaListenStep.execute - Got {} from request queue {}", frame, requestQueue.hashCode());
            }
            frame.setUseCode(false);
            final Request request = VSEFrameParser.makeRequestFromFrame(frame);
            if (log.isDebugEnabled()){
            	log.debug("JavaListenStep.execute - Putting response queue {} into testExec", frameWrapper.getResponseQueue().hashCode());
            }
            // Puts the call's response queue, result queue and frame into test state under the
            // keys above, then sets the request built from the frame.
            testExec.setStateObject(LISA_VSE_JAVA_CALL_RESPONSEQUEUE, frameWrapper.getResponseQueue());
            testExec.setStateObject(LISA_VSE_JAVA_CALL_RESULTQUEUE, frameWrapper.getResultQueue());
            testExec.setStateObject(LISA_VSE_JAVA_CALL_FRAME, frame);
            setRequest(testExec, request);
        } catch (InterruptedException e) {
            raiseNodeFailedEvent(testExec, getOnError(), getName(), ModuleVSE.resources.get("autogen.vse.stateful.protocol.java.listen.JavaListenStep.str.0"), e);
            return;
		} finally {
			if (log.isDebugEnabled()){
				log.debug("JavaListenStep.execute - done, shuttingDown = {}", this.shuttingDown);
            }
		}
    }

    /**
     * DYNAMIC, VALIDATION, LEARNING and LIVE all switch the facade to validation, and EFFICIENT
     * and TRACK switch it to playback; any other mode leaves it as it is. For example, with
     * currentMode EFFICIENT and mode LIVE, startValidation is called once; later polls under
     * LEARNING call nothing. Nothing happens before the facade exists or after shutdown clears it.
     */
    private void toggleAgentStateBasedOnExecutionMode(final TestExec testExec) {
        final LisaAgentPlaybackFacade facade = playbackFacade;
        if (facade == null) {
            return;
        }
        final ExecutionMode mode = getExecutionModeFromTestExec(testExec);
        if (mode == ExecutionMode.DYNAMIC || mode == ExecutionMode.VALIDATION                   // any of those 
                || mode == ExecutionMode.LEARNING || mode == ExecutionMode.LIVE) {
            if (currentMode != ExecutionMode.VALIDATION) {
	            currentMode = ExecutionMode.VALIDATION;
	            facade.startValidation();
            }
        }
        else if (mode == ExecutionMode.EFFICIENT || mode == ExecutionMode.TRACK) {
            if (currentMode != ExecutionMode.EFFICIENT) {
	            currentMode = ExecutionMode.EFFICIENT;
	            facade.startPlayback();
            }
        }
    }
    
    /**
     * If the mode can't be determined, the error is logged and EFFICIENT is used, so the facade
     * falls back to playback.
     */
    private ExecutionMode getExecutionModeFromTestExec(final TestExec testExec) {
        ExecutionMode mode;
        try {
            mode = VSRouterStep.determineExecutionMode(testExec);
        } catch (final Exception ex) {
            log.error("JavaListenStep.getExecutionModeFromTestExec() - Could not get execution mode", ex);
            mode = ExecutionMode.EFFICIENT;
        }
        return mode;
    }

    /**
     * Takes serialized information and parses it
     * 
     * @param test
     * @param element
     */
    @Override
    public void initialize(TestCase test, Element element) {
        super.initialize(test, element);
        if (log.isDebugEnabled()) {
            log.debug("JavaListenStep.initialize - entered");
        }
        // Class names and protocols are added to the existing sets, while the protocol
        // configuration map is replaced outright.
        final Set<String> agentNames = JavaProtocolHandler.getTargetAgentInfoNames(element);
        targetAgents.initialize(agentNames);
        final Set<String> classNames = JavaProtocolHandler.getTargetClasses(element);
        targetClasses.addAll(classNames);
        final Set<String> protocols = JavaProtocolHandler.getTargetProtocols(element);
        targetProtocols.addAll(protocols);
        this.protocolConfiguration = JavaProtocolHandler.getProtocolConfiguration(element);
        // With no agents the resource name is the unknown label. Otherwise the agent names are
        // joined with " : " in set iteration order, so agents A and B give "A : B", and the result
        // goes into the resource-name template.
        if (agentNames.isEmpty()) {
            setVSResourceName(ModuleVSE.resources.get("com.obvelor.lisa.vse.stateful.protocol.java.listen.JavaListenStep.unknown"), null);
        } else {
            final Iterator<String> iterator = agentNames.iterator();
            final StringBuffer sb = new StringBuffer();
            while (iterator.hasNext()) {
                if (sb.length() > 0) {
                    sb.append(" : ");
                }
                sb.append(iterator.next());
            }
            setVSResourceName(ModuleVSE.resources.get("com.obvelor.lisa.vse.stateful.protocol.java.listen.JavaListenStep.vs.resource.name", new String[] {sb.toString()}), null);
        }
    }

    @Override
    public void destroy(TestExec ts) {
    	if (log.isDebugEnabled()){
    		log.debug("JavaListenStep.destroy - entered");
    	}
        super.destroy(ts);
        // The flag is set before the facade is stopped, so a polling execute stops waiting and the
        // mode toggle stops touching the facade.
        shuttingDown.set(true);
        this.shutdown();
    }

    /**
     * Stops playback and drops the facade, so the next execute after prepare builds and starts a
     * new one.
     */
    private void shutdown() {
        if (playbackFacade != null) {
        	if (log.isDebugEnabled()){
        		log.debug("JavaListenStep.shutdown - stopping playback");
        	}
            synchronized(playbackFacade) {
                playbackFacade.stopPlayback();
                playbackFacade = null;
            }
        }
    }

    @Override
    public void writeSubXML(PrintWriter out) {
        // Writes the same four items that initialize reads back through JavaProtocolHandler.
        super.writeSubXML(out);
        JavaProtocolHandler.writeTargetAgentInfoNames(out, this.targetAgents);
        JavaProtocolHandler.writeTargetClasses(out, this.targetClasses);
        JavaProtocolHandler.writeTargetProtocols(out, this.targetProtocols);
        JavaProtocolHandler.writeProtocolConfiguration(out, this.protocolConfiguration);
    }

    /**
     * These setters replace the whole collection; the editor's save calls the four target setters.
     */
    public void setTargetAgents(final LisaSelectedAgentList agents) {
        this.targetAgents = agents;
    }

    public LisaSelectedAgentList getTargetAgents() {
        return this.targetAgents;
    }

    public void setTargetClasses(final Set<String> targetClasses) {
        this.targetClasses = targetClasses;
    }

    public Set<String> getTargetClasses() {
        return this.targetClasses;
    }

    public Set<String> getTargetProtocols() {
        return targetProtocols;
    }

    public void setTargetProtocols(final Set<String> targetProtocols) {
        this.targetProtocols = targetProtocols;
    }

    public Map<String, ParameterList> getProtocolConfiguration() {
        return protocolConfiguration;
    }

    public void setProtocolConfiguration(final Map<String, ParameterList> protocolConfiguration) {
        this.protocolConfiguration = protocolConfiguration;
    }

    /**
     * Null until the first execute has fetched the queue from the facade.
     */
    public LinkedBlockingQueue<VSEFrameWrapper> getRequestQueue() {
        return requestQueue;
    }

    @Override
    public String generateName() {
        return ModuleVSE.resources.get("autogen.vse.stateful.protocol.java.listen.JavaListenStep.str.1");
    }
}
