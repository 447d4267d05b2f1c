package com.obvelor.lisa.vse.stateful.protocol.java;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.vse.IVSECallback;
import com.obvelor.lisa.remote.vse.VSEFrame;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.ExecutionMode;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.DefaultVSMFactory;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.protocol.VSMFactory;
import com.obvelor.lisa.vse.stateful.protocol.java.listen.JavaListenStep;
import com.obvelor.lisa.vse.stateful.protocol.java.liveinvocation.JavaLiveInvocationStep;
import com.obvelor.lisa.vse.stateful.protocol.java.respond.JavaRespondStep;
import com.obvelor.lisa.vse.stateful.protocol.java.wizardpanels.ClassDirective;
import com.obvelor.lisa.vse.stateful.protocol.java.wizardpanels.JavaClassesToRecordPanel;
import com.obvelor.lisa.vse.stateful.protocol.java.wizardpanels.ProtocolDirective;
import com.obvelor.lisa.vse.stateful.protocol.java.wizardpanels.VirtualizationDirective;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.VSERecorderAction;
import com.obvelor.lisa.vse.stateful.recorder.WizardPhase;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.w3c.dom.Element;

/*****************************************************************************
 * This class implements the recording and playback functionality of CA Agents.
 ****************************************************************************/
public class JavaProtocolHandler extends TransportProtocol {

    @NonNls
    public static final String copyrightNotice = "Copyright 2014 CA, Inc.  All rights reserved";

    /**
     * These are the execution modes supported by this class.
     */
    private static final ExecutionMode[] SUPPORTED_MODES = {ExecutionMode.EFFICIENT, ExecutionMode.TRACK,
                                                            ExecutionMode.LIVE, ExecutionMode.VALIDATION,
                                                            ExecutionMode.LEARNING, ExecutionMode.DYNAMIC};

    /**
     * use to report to the user that the current transaction being recorded
     * has some omitted values in the messages it has captured. 
     */
    private static final String TRANSACTION_CONTAINS_OMITTED =
        ModuleLegacy.resources.get("vse.recorder.java.omitted");

    /**
     * Built in the constructor with this handler and passed to the facade, which delivers recorded
     * frames through it.
     */
    private IVSECallback recordingCallback;

    /** The object of the class that will be used to do the actual recording.
     *  The public methods in this class allow us to access various settings
     *  that must be specified prior to initiating the recording session. */
    protected LisaAgentRecordingFacade recordingFacade;

    protected RecordingWizard wizard;
    
    /**
     * Reset at the start of each recording, so the omitted-value warning appears at most once per
     * session.
     */
    private boolean hasWarnedAboutOmitted;

    /*********************************************************************
     * The list of selected LISA Agents.  It's empty until agents are selected.  The recordingFacade is given this
     * list when it is constructed.  When writing the XML, the selected agent info names are obtained from it.
     */
    private LisaSelectedAgentList targetAgents = new LisaSelectedAgentList();
    
    @NonNls
    public static final String TARGET_AGENTS = "TargetAgents";
    
    @NonNls
    public static final String TARGET_CLASSES = "TargetClasses";
    
    @NonNls
    public static final String TARGET_PROTOCOLS = "TargetProtocols";
    
    @NonNls
    public static final String PROTOCOL_CONFIGURATION_TAG = "ProtocolConfiguration";
    
    @NonNls
    public static final String PROTOCOL_TAG = "Protocol";
    
    @NonNls
    public static final String NAME_ATTR = "name";
    
    @NonNls
    public static final String CONFIGURATION_TAG = "Configuration";

    /*************************************************************************
     * Constructor
     */
    public JavaProtocolHandler() {
        // The callback must exist before the facade, since the facade is built with it; the
        // callback gets the facade lazily.
        recordingCallback = new DefaultJavaRecordingCallback(this);
        // The facade and this handler share the same target agent list, so agent selections made
        // through the facade appear in writeSubXML.
        recordingFacade = new LisaAgentRecordingFacade(recordingCallback, targetAgents);
    }

    /**
     * Initialize anything that needs to be initialized at the beginning of recording.
     * <p/>
     * @param testExec The TestExec object.
     */
    protected void beginRecordProcess(TestExec testExec) throws Exception {
        // The flag is cleared before recording starts so a new session can warn again.
        hasWarnedAboutOmitted = false;
        recordingFacade.setTestExec(testExec);
        
        // Instruct our CA terminator to start the recording process.
        recordingFacade.startRecording();
    }

    /**
     * Perform anything that needs to be done at the end of recording.
     */
    protected void endRecordProcess() {

        // Stop listening for events from the agent.
        recordingFacade.stopRecording();
    }

    /**
     * Nothing needs to be done here for this protocol.
     * <p/>
     * @param testCase The TestCase object.
     */
    public void finalizeModel(TestCase testCase) {
    }

    /**
     * This method creates and returns a new listen step configured with the
     * target agents, classes, protocols and protocol configuration.
     * <p/>
     * @param testCase The TestCase associated to the new Listen Step.
     * @return The TestNode for the new ListenStep.
     */
    public TestNode createListenStep(TestCase testCase) {
        // The listen step receives the facade's current target sets and protocol configuration as
        // they stand when the step is created.
        final JavaListenStep ls = RecordingSession.createStep(testCase, getListenStepName(), JavaListenStep.class);

        //add the targets (classes and protocols) to the step itself 
        ls.setTargetAgents(this.targetAgents);
        ls.setTargetClasses(recordingFacade.getTargetClasses());
        ls.setTargetProtocols(recordingFacade.getTargetProtocols());
        ls.setProtocolConfiguration(recordingFacade.getProtocolConfiguration());

        ls.setName(ls.generateName());
        return ls;
    }

    protected String getListenStepName() {
        return ModuleVSE.resources.get("autogen.vse.stateful.protocol.java.JavaProtocolHandler.str.3");
    }

    /**
     * This method creates and returns a new step that checks for live input.
     * <p/>
     * @param testCase The associated TestCase object.
     * @return The new live invocation step.
     */
    public TestNode createLiveInvocationStep(TestCase testCase) {
        final JavaLiveInvocationStep ls = RecordingSession.createStep(testCase, getLiveInvocationStepName(), JavaLiveInvocationStep.class);
        ls.setName(ls.generateName());
        return ls;
    }

    protected String getLiveInvocationStepName() {
        return ModuleVSE.resources.get("autogen.vse.stateful.protocol.java.JavaProtocolHandler.str.4");
    }

    /*************************************************************************
     * This method creates and returns a new step for responding to a call.
     * <p/>
     * @param testCase The TestCase object.
     * @return The new TestNode.
     */
    public TestNode createRespondStep(TestCase testCase) {

        // Create a new respond step and add it to the new
        // testNode, then return the new TestNode.
        final JavaRespondStep respondStep = RecordingSession.createStep(testCase, getRespondStepName(), JavaRespondStep.class);
        // Recorded respond steps are made non-quiet.
        respondStep.setQuiet(false);
        respondStep.setName(respondStep.generateName());
        return respondStep;
    }

    protected String getRespondStepName() {
        return ModuleVSE.resources.get("autogen.vse.stateful.protocol.java.JavaProtocolHandler.str.5");
    }

    public WizardStep[] getWizardSteps(RecordingWizard wizard, WizardPhase phase) {
        // Kept so that error dialogs raised while recording have the wizard as their parent.
        this.wizard = wizard;
        if (phase == WizardPhase.CONFIGURATION) {
            // Make the wizard panel.
            return new WizardStep[] { createConfiguredRecordPanel() };
            
        } else {
            // Only the configuration phase contributes panels; every other phase gets null instead
            // of an empty array.
            return null;
        }  
    }

    private JavaClassesToRecordPanel createConfiguredRecordPanel() {
        // Preconfigured directives are added before those rebuilt from the facade, so defaults
        // come first in the panel.
        JavaClassesToRecordPanel recordPanel = new JavaClassesToRecordPanel(recordingFacade);
        recordPanel.addVirtualizationDirectives(getPreconfiguredVirtualizationDirectives());
        recordPanel.addVirtualizationDirectives(makeVirtualizationDirectivesFromRecordingFacade());
        return recordPanel;
    }
    
    private Collection<VirtualizationDirective> makeVirtualizationDirectivesFromRecordingFacade() {
        
        // Get the list of classes that are already being virtualized so
        // that they can be displayed in the table.
        Set<String> virtualizedClasses =  recordingFacade.getTargetClasses();
        
        // Get the list of protocols that are already being virtualized so
        // that they can be displayed in the table.
        Set<String> virtualizedProtocols = recordingFacade.getTargetProtocols(); 
        
        // An empty list is returned when both sets are null or empty, so callers can iterate
        // without checking.
        if ((virtualizedClasses == null || virtualizedClasses.isEmpty()) &&
                (virtualizedProtocols == null || virtualizedProtocols.isEmpty())) {
            return Collections.emptyList();
            
        } else {

            Collection<VirtualizationDirective> result = new ArrayList<VirtualizationDirective>();

            // Now that we are initialized, let's add the classes.

            if(virtualizedClasses!=null){
                
                for(String clazz : virtualizedClasses){
                    result.add(new ClassDirective(clazz));
                }
            }

            if(virtualizedProtocols!=null){
                // A protocol with no configuration entry gets a null parameter list in its
                // directive.
                Map<String, ParameterList> configuration = recordingFacade.getProtocolConfiguration();
                for(String protocol : virtualizedProtocols) {
                    result.add(new ProtocolDirective(protocol, configuration.get(protocol)));
                }
            }
            return result;
        }
    }

    /**
     * This method makes virtualization directives to add to the classes to record panel
     * when it is displayed.
     * <p>
     * Directives are returned from this method in the order that they should be applied.
     * <p>
     * Override this method to specify what classes, protocols, and configuration
     * information need to be automatically added to the table the first time it
     * is displayed.  This implementation returns an empty collection.
     * <p>
     * @return A collection of directives which should be added to the table on the
     *         classes to virtualize panel when it is displayed for the first time.
     */
    protected Collection<? extends VirtualizationDirective> getPreconfiguredVirtualizationDirectives() {
        return Collections.emptyList();
    }

    protected Response createUnknownConversationalResponse() {
        // in case of conversational 'unknown' messages, answer with NO_MATCH.
        final Response r = new Response();
        // Unknown requests, whether conversational or stateless, answer with a script that returns
        // NO_MATCH.
        r.setBody("return com.obvelor.lisa.remote.instrument.Rules.NO_MATCH;");
        return r;
    }

    protected Response createUnknownStatelessResponse() {
        // in case of stateless 'unknown' messages, answer with NO_MATCH.
        final Response r = new Response();
        r.setBody("return com.obvelor.lisa.remote.instrument.Rules.NO_MATCH;");
        return r;
    }
    
    public Response createEmptyResponse() {
    	Response response = new Response();
        // The empty response answers NO_HIJACK instead of NO_MATCH.
        response.setBody("return com.obvelor.lisa.remote.instrument.Rules.NO_HIJACK;");
        return response;
    }

    public void recordTransaction(Transaction t) {
        // The omitted-token scan is skipped once a warning has been shown in this session.
        if (!hasWarnedAboutOmitted && transactionContainsOmittedToken(t)) {
            LisaGuiPanel.errorMsg(wizard, VSERecorderAction.TITLE, TRANSACTION_CONTAINS_OMITTED);
            hasWarnedAboutOmitted = true;
        }
        
        // Desensitizing happens after the omitted check, so the check sees the values as they were
        // recorded.
        desensitize(t);

        // At this point, we should have a transaction that contains a request
        // and a response.  Add it to the recording.
        addTransaction(t);
    }
    
    private boolean transactionContainsOmittedToken(Transaction t) {
        Request request = t.getRequest();
        ParameterList args = request.getArguments();
        Iterator<Parameter> it = args.iterator();
        while (it.hasNext()) {
            Parameter parameter = it.next();
            String value = parameter.getValue();
            // A null argument value would throw here; every argument value is expected to be
            // non-null.
            if (value.contains("__OMITTED")) { // this is a very specific 'token' inserted by the agent.
                return true;
            }
        }
        
        // Only the first response is checked; a transaction with no responses throws here.
        Response response = t.getResponses().get(0);
        String value = response.getBodyAsString();
        if (value.contains("__OMITTED")) { // this is a very specific 'token' inserted by the agent.
            return true;
        } 
        
        return false;
    }

    /**
     * @return the recordingFacade
     */
    public LisaAgentRecordingFacade getRecordingFacade() {
        return this.recordingFacade;
    }

    public void initialize(Element e) { 	
        super.initialize(e);
        
        //clear all existing targets in the recording facade
        recordingFacade.clearVirtualizedClasses();
        recordingFacade.clearVirtualizedProtocols();
        recordingFacade.deselectAllAgents();

        // now initialize them to the values specified on the xml document 
        
        Set<String> agentInfos = JavaProtocolHandler.getTargetAgentInfoNames(e);
        Iterator<String> iter = agentInfos.iterator();
        while (iter.hasNext()) {
            String agentInfo = iter.next();
            // Blank entries from the XML are skipped for agents, classes and protocols.
            if (!StrUtil.isEmpty(agentInfo)) {
                recordingFacade.selectAgent(agentInfo);
            }
        }
        
        Set<String> virtualizedClasses = JavaProtocolHandler.getTargetClasses(e);
        iter = virtualizedClasses.iterator();
        while (iter.hasNext()) {
            String className = iter.next();
            if (!StrUtil.isEmpty(className)) {
                recordingFacade.virtualizeClass(className);
            }
        }
        
        Set<String> virtualizedProtocols = JavaProtocolHandler.getTargetProtocols(e);
        Map<String, ParameterList> protocolConfiguration = JavaProtocolHandler.getProtocolConfiguration(e);
        iter = virtualizedProtocols.iterator();
        while (iter.hasNext()) {
            String protocolName = iter.next();
            if (!StrUtil.isEmpty(protocolName)) {
                // A protocol listed without a configuration block is virtualized with a null
                // configuration.
                recordingFacade.virtualizeProtocol(protocolName, protocolConfiguration.get(protocolName));
            }
        }
    }

    /**
     * This method is used by our code as well as plugin code to obtain the
     * XML representation of the class.
     * <p/>
     * @param pw The stream to write the XML
     */
    public void writeSubXML(PrintWriter pw) {
        super.writeSubXML(pw);
        // The write order is agents, classes, protocols, then configuration; initialize reads each
        // one by its own tag, so the order does not matter on read.
        JavaProtocolHandler.writeTargetAgentInfoNames(pw, this.targetAgents);
        JavaProtocolHandler.writeTargetClasses(pw, recordingFacade.getTargetClasses());
        JavaProtocolHandler.writeTargetProtocols(pw, recordingFacade.getTargetProtocols());
        JavaProtocolHandler.writeProtocolConfiguration(pw, recordingFacade.getProtocolConfiguration());
    }
    
    /**
     * This method writes this protocol's configuration to the specified stream.
     * It writes out all non-empty parameter lists.  Protocols that have no
     * configuration are not written to the stream.
     * <p>
     * @param out The output stream to write to.
     */
    public static void writeProtocolConfiguration(PrintWriter out, Map<String, ParameterList> protocolConfiguration) {
        // A null or empty map writes nothing at all, not even an empty wrapper tag.
        if (protocolConfiguration != null && protocolConfiguration.size() > 0) {
            // One attribute map is reused for every protocol; the name entry is overwritten on
            // each pass.
            final Map<String, String> attrs = new LinkedHashMap<String, String>();
            
            XMLUtils.streamOpenTag(out, PROTOCOL_CONFIGURATION_TAG);
            
            Iterator<Map.Entry<String, ParameterList>> iter = protocolConfiguration.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, ParameterList> entry = iter.next();
                String protocolName = entry.getKey();
                ParameterList configuration = entry.getValue();
                
                // Only write the configuration information if we actually
                // have some.
                if (configuration.size() > 0) {
                    attrs.put(NAME_ATTR, protocolName);
                    XMLUtils.streamOpenTag(out, PROTOCOL_TAG, attrs);
                    XMLUtils.streamOpenTag(out, CONFIGURATION_TAG);
                    configuration.writeXML(out, 0);
                    XMLUtils.streamCloseTag(out, CONFIGURATION_TAG);
                    XMLUtils.streamCloseTag(out, PROTOCOL_TAG);
                }
            }
            XMLUtils.streamCloseTag(out, PROTOCOL_CONFIGURATION_TAG);
        }
    }
    
    public static void writeTargetProtocols(PrintWriter out, Set<String> targetProtocols) {
        writeListToXML(out, TARGET_PROTOCOLS, targetProtocols);
    }
    
    public static void writeTargetClasses(PrintWriter out, Set<String> targetClasses) {
        writeListToXML(out, TARGET_CLASSES, targetClasses);
    }
    
    public static void writeTargetAgentInfoNames(PrintWriter out, LisaSelectedAgentList targetAgents) {
        writeListToXML(out, TARGET_AGENTS, targetAgents.getAllSelectedAgentInfoNames());
    }
    
    private static void writeListToXML(PrintWriter out, String tagName, Set<String> items) {
        String[] dummy = null;
        // A null set writes no tag; an empty set still writes the tag with no children.
        if (items != null) {
            dummy = new String[items.size()];
            dummy = items.toArray(dummy);
            XMLUtils.streamTagAndChildren(out, tagName, dummy);
        }
    }
    
    public static Set<String> getTargetAgentInfoNames(Element e) {
        return loadListFromXML(e, TARGET_AGENTS);
    }
    
    public static Set<String> getTargetClasses(Element e) {
        return loadListFromXML(e, TARGET_CLASSES);
    }
    
    public static Set<String> getTargetProtocols(Element e) {
        return loadListFromXML(e, TARGET_PROTOCOLS);
    }
    
    /**
     * This method reads the protocol configuration information from the
     * specified element returning a map containing the configuration information
     * for each protocol that has it.
     * <p>
     * @param element The element to read the configuration information from.
     * @return The map of protocol configuration information.
     */
    public static Map<String, ParameterList> getProtocolConfiguration(Element element) {
        Element e = XMLUtils.findChildElement(element, PROTOCOL_CONFIGURATION_TAG);
        // Protocols with no name or no Configuration child are dropped, so the returned map holds
        // only complete entries.
        Map<String, ParameterList> result = new HashMap<String, ParameterList>();
        if (e != null) {
            for (Element protocolElement : XMLUtils.findChildElements(e, PROTOCOL_TAG)) {
                String protocolName = protocolElement.getAttribute(NAME_ATTR);
                Element configurationElement = XMLUtils.findChildElement(protocolElement, CONFIGURATION_TAG);
                if (!StrUtil.isEmpty(protocolName) && (configurationElement != null)) {
                    final ParameterList configuration = new ParameterList(configurationElement);
                    result.put(protocolName, configuration);
                }
            }
        }
        return result;
    }
    
    private static Set<String> loadListFromXML(Element e, String tagName) {
        String[] dummy = XMLUtils.findChildrenGetTheirText(e, tagName);
        Set<String> loadedSet = new HashSet<String>();
        // Loaded into a HashSet, so duplicate entries collapse and the XML order is lost.
        loadedSet.addAll(Arrays.asList(dummy));
        return loadedSet;
    }

    public Transaction record(TransactionFrame frame) {
        Transaction transaction = record(frame, null);
        return transaction;
    }
    
    public Transaction record(TransactionFrame frame, Log log) {
        Transaction transaction = null;
        // A null frame records nothing and returns null.
        if (frame == null) {
            transaction = null;
        } else {
            VSEFrame vseFrame = frame.toVSEFrame();
            transaction = record(vseFrame, log);
        }
        return transaction;
    }
    
    public Transaction record(VSEFrame frame) {
        Transaction transaction = record(frame, null);
        return transaction;
    }
    
    public Transaction record(VSEFrame frame, Log log) {

        // Whether the request is treated as stateless comes from the handler setting at the time
        // of recording.
        final Request request = VSEFrameParser.makeRequestFromFrame(frame, isTreatAllAsStateless());

        final Response response = VSEFrameParser.makeResponseFromFrame(frame);

        final Transaction transaction = Transaction.promote(request, response);

        String state = frame.getState();
        // The conversation name is read from the VSEConversation element in the frame's state XML.
        String conversationName = XMLUtils.getSimpleElementText(state, "VSEConversation");
        transaction.setConversationName(conversationName);

        // The transaction is added to the recording before trace logging, so the log shows it
        // after desensitizing.
        recordTransaction(transaction);

        if (log != null && log.isTraceEnabled()) {
            log.trace("onFrameRecord - request is " + request);
            log.trace("onFrameRecord - response is " + response);
            log.trace("onFrameRecord - transaction is " + transaction);
        }
        return transaction;
    }

    /**
     * Returns a VSMFactory object to generate various VSEMessages for
     * this protocol, supporting this class's execution modes.
     * <p/>
     * @param outgoingAsObject Passed on to the factory.
     * @return The VSMFactory object that can generate messages unique
     *         to this protocol.
     */
    public VSMFactory getVSMFactory(boolean outgoingAsObject) {
        // A new factory is built on every call, so each one sees the current outgoingAsObject
        // flag.
        final VSMFactory f = new DefaultVSMFactory(this, outgoingAsObject, SUPPORTED_MODES);
        return f;
    }
}
