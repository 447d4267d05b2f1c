/*
 * Records and plays back mainframe program calls as a transport protocol. It talks to a bridge
 * through a CICSMessageHandler, which sends request PDUs and calls back the rsp methods here with
 * each reply. A table of programs to virtualize, one row per program, is loaded from XML or from
 * portal configuration and written back by writeSubXML. When recording starts or stops, that table
 * becomes one ProgramUpdate per matching connected agent. Each reply goes to the registered
 * CICSProtocolUser caller or, when there is none, onto a blocking queue that Callable tasks on a
 * single-thread executor drain under the link timeout. Begin and end requests are tracked by
 * correlation ID under a lock on pendingRPRequests, and a scheduled timer reports agents that
 * never answered; recorded images become Transactions, and playback images are answered through
 * PlaybackReply and reqPlayback.
 */
package com.obvelor.lisa.vse.stateful.protocol.cics;

import com.ca.lisa.core.json.JSONSerializer;
import com.ca.sv.vsbuilder.VSBuilderTransport;
import com.ca.sv.vsbuilder.VSTransportRecorder;
import com.obvelor.jms.JMSException;
import com.obvelor.lisa.adaptable.Adaptable;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.vse.TPH;
import com.obvelor.lisa.annotations.vse.TPHEditor;
import com.obvelor.lisa.annotations.vse.TPHEditorType;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.remote.mainframe.pdu.AbstractMainframePDU;
import com.obvelor.lisa.remote.mainframe.pdu.ConnectionList;
import com.obvelor.lisa.remote.mainframe.pdu.ConnectionList.Connections;
import com.obvelor.lisa.remote.mainframe.pdu.MainframePDUHeader;
import com.obvelor.lisa.remote.mainframe.pdu.ProgramList;
import com.obvelor.lisa.remote.mainframe.pdu.ProgramStatus;
import com.obvelor.lisa.remote.mainframe.pdu.ProgramUpdate;
import com.obvelor.lisa.remote.mainframe.pdu.ProgramUpdate.Programs;
import com.obvelor.lisa.remote.mainframe.pdu.ProgramUpdate.Programs.DTPProgramFilters;
import com.obvelor.lisa.remote.mainframe.pdu.ProgramUpdate.Programs.DTPProgramFilters.ConnectionType;
import com.obvelor.lisa.remote.mainframe.pdu.ProgramUpdate.Programs.LinkProgramFilters;
import com.obvelor.lisa.remote.mainframe.pdu.ProgramUpdate.Programs.ProgramType;
import com.obvelor.lisa.remote.mainframe.pdu.ProgramUpdate.Usage;
import com.obvelor.lisa.remote.mainframe.pdu.SystemInformation;
import com.obvelor.lisa.remote.mainframe.pdu.SystemInformation.SysInfoType;
import com.obvelor.lisa.remote.mainframe.pdu.cicsimagecommand.AbstractCICSImageCommand;
import com.obvelor.lisa.remote.mainframe.pdu.cicsimagecommand.AbstractCICSImageCommand.CICSCommandType;
import com.obvelor.lisa.remote.mainframe.pdu.cicsimagecommand.AbstractCICSImageCommand.LisaFunctionType;
import com.obvelor.lisa.remote.mainframe.pdu.cicsimagecommand.FactoryCICSImageCommand;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.lisa.vse.TransportProtocolConfig;
import com.obvelor.lisa.vse.VSRecordingDetails;
import com.obvelor.lisa.vse.VSRecordingValidationMessage;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.lisa.vse.stateful.protocol.IPortalRecordingEnabled;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.protocol.cics.ManuallyAddPrograms.GroupType;
import com.obvelor.lisa.vse.stateful.protocol.rrpairs.RequestResponseUpdater;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.WizardPhase;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Implement a TransportProtocol to capture CICS messages
 */
@TPH(moduleKey = "com.obvelor.lisa.vse.ModuleVSE", nameKey = "CICSProtocolHandler.name",
     descriptionKey = "CICSProtocolHandler.description", dataNameKey = "CICSProtocolHandler.dataname", id = "CICS",
     editors = @TPHEditor(type = TPHEditorType.PRE_RECORDING_CONFIG,
                          fqcn = "com.obvelor.lisa.vse.stateful.protocol.cics.CICSLinkWizardPanel"), supportsPcap = true)
public final class CICSProtocolHandler extends TransportProtocol
        implements Runnable, RequestResponseUpdater, Adaptable, IPortalRecordingEnabled, VSBuilderTransport, VSTransportRecorder {

    @NonNls
    final static public String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";

    /**
     * Same value as the id given in the TPH annotation above.
     */
    public final static String PROTOCOL_ID = "CICS";

    private static final Logger log = LoggerFactory.getLogger(CICSProtocolHandler.class);

    /**
     * Child element holding the resource name; setResourceName(Element) reads it and writeSubXML
     * writes it.
     */
    @NonNls
    private static final String RESOURCE_NAME = "resource_name";
    /**
     * Wrapper element whose program children are read by setProgramsToVirtualize(Element) and
     * written by writeSubXML; reading and writing must use the same tag names for a saved
     * configuration to load back.
     */
    @NonNls
    private static final String PROGRAMS_TO_VIRTUALIZE_TAG = "programsToVirtualize";
    /**
     * Attribute names on each program element, mapped one-to-one to row columns 0 to 4 in both
     * directions.
     */
    @NonNls
    private static final String PROGRAM_TAG = "program";
    @NonNls
    private static final String PROGRAM_NAME_TAG = "name";
    @NonNls
    private static final String PROGRAM_TYPE_TAG = "program_type";
    @NonNls
    private static final String REGION_TAG = "region";
    @NonNls
    private static final String GROUP_TAG = "group";
    @NonNls
    private static final String GROUP_TYPE_TAG = "group_type";
    /**
     * Optional child of a program element; its attributes are the filter values that get packed
     * into column 5 of the row.
     */
    @NonNls
    private static final String FILTERS_TAG = "filters";
    /**
     * The next four names are the LINK filter attributes; eib_transid is shared with DTP filters.
     */
    @NonNls
    private static final String LINK_TRANS_ID_TAG = "link_transid";
    @NonNls
    private static final String LINK_SYS_ID_TAG = "link_sysid";
    @NonNls
    private static final String EIB_TRANS_ID_TAG = "eib_transid";
    @NonNls
    private static final String USER_ID_TAG = "userid";

    /**
     * DTP filter attributes; the connection type is written only when it is not
     * ConnectionType.NONE.
     */
    @NonNls
    private static final String DTP_CONN_NAME = "dtp_conn_name";
    @NonNls
    private static final String DTP_CONN_TYPE = "dtp_conn_type";
    @NonNls
    private static final String DTP_TRANS_ID = "dtp_transid";

    /**
     * Metadata key under which buildTransactionRequest stores the agent's application ID on each
     * recorded request.
     */
    @NonNls
    private static final String REGION_NAME = "Region_name";

    /**
     * Step names are looked up from module resources once, when the class loads.
     */
    private static final String LISTEN_STEP_NAME =
            ModuleVSE.resources.get("Mainframe.CICSLink.ProtocolHandler.ListenStep.Name");
    private static final String RESPOND_STEP_NAME =
            ModuleVSE.resources.get("Mainframe.CICSLink.ProtocolHandler.RespondStep.Name");

    private CICSMessageHandler messageHandler;             //receives/sends requests to Mainframe Bridge
    /**
     * Columns are read by position everywhere (0 program, 1 type, 2 region, 3 group name, 4 group
     * type, 5 packed filters), so the order must not change; a row whose type is neither LINK nor
     * DTP can end after column 4.
     */
    private ArrayList<ArrayList<Object>> programsToVirtualize;    //list of field data for programs to virtualize; used for XML streaming
    private ArrayList<SystemInformation> connectedAgents;  //list of connected agents

    /**
     * Keys are the correlation IDs returned by sendMessage, values the agent each ProgramUpdate
     * went to; this map is also the lock for pendingRPErrors and pendingRPTimeouts.
     */
    private HashMap<Integer, SystemInformation> pendingRPRequests =
            new HashMap<Integer, SystemInformation>(); //correlation IDs/regions for pending begin recording or playback requests
    private HashMap<SystemInformation, ArrayList<Programs>> pendingRPErrors =
            new HashMap<SystemInformation, ArrayList<Programs>>(); //failure list for begin recording or playback requests
    /**
     * Filled only by run() when the timer fires, from whatever is still pending, then cleared in
     * the same locked block.
     */
    private ArrayList<SystemInformation> pendingRPTimeouts =
            new ArrayList<SystemInformation>(); //regions that did not respond to begin recording or playback requests

    /**
     * One thread is enough because only one timeout, this object's run(), is scheduled per begin
     * or end batch.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private ScheduledFuture<?>
            timer; //timer used for determining which regions did not respond to begin recording or playback requests

    /**
     * While non-null, replies are pushed to it and nothing is put on the queue, so the
     * queue-draining tasks only receive data when this is null.
     */
    private CICSProtocolUser caller = null; //form calling this object; allows responses from child objects of this class

    /**
     * Holds mixed types: handshake strings, SystemInformation PDUs and error maps. Each waiting
     * task casts what it takes to the type it expects, so only one kind of wait may be in progress
     * at a time.
     */
    private BlockingQueue<Object> queue = new LinkedBlockingQueue<Object>(); //responses used when there is no caller
    /**
     * Single thread, so the handshake, agent-list and error waits run strictly one after another.
     */
    private final ExecutorService executor =
            Executors.newSingleThreadExecutor(); //used to create callable objects for use with futures

    /**
     * Each constant carries a display text; initMessageHandler maps exception messages onto two of
     * them by exact text match.
     */
    @NonNls
    public static enum State {
        OK("OK"), Initial("Initial"), MessageHandlerJMSError("MessageHandler JMS Error"), NoBridge("No Mainframe Bridge"),
        JMSConsoleClientError("JMS Console Client Error"), NullMainframeEndpoints(
                "Null Mainframe Bridge Endpoints"), GeneralError("General Error");

        private final String state;

        private State(String state) {
            this.state = state;
        }

        public String getValue() {
            return state;
        }

        /**
         * Linear search over the display texts, not the constant names; returns null when nothing
         * matches exactly.
         */
        public static State getType(String value) {
            for (State v : State.values()) {
                if (v.getValue().equals(value)) {
                    return v;
                }
            }
            return null;
        }
    }

    /**
     * Initial lets the first initMessageHandler call send a handshake.
     */
    private State state = State.Initial;
    private String resourceName = "";
    private boolean startedRecording = false;  //started CICS image recording
    private boolean
            zeroTransactionsRecorded = false; //CICS image recording started, but no transactions were recorded (no activity)
    /**
     * Only ever assigned in catch blocks, so it keeps the most recent initialization failure even
     * after later successes.
     */
    private Exception lastEx; //last exception from initializing the message handler

    private static final String
            MSG_ERROR_INITIALIZING_MESSAGE_HANDLER = "Error initializing message handler.";
    private static final String
            MSG_EXECUTION_ERROR_HANDSHAKE = "Error waiting for server response from handshake.";
    private static final String
            MSG_EXECUTION_ERROR_AGENTS = "Error waiting for server response from agent list.";

    /**
     * With no caller, replies are queued for the internal waiting tasks.
     */
    public CICSProtocolHandler() {
        this((CICSProtocolUser) null);
    }

    /**
     * Builds from a file through the superclass; the caller stays null, so replies go to the
     * queue.
     */
    public CICSProtocolHandler(File tmfile) {
        super(tmfile, null);

        connectedAgents = new ArrayList<SystemInformation>(50);
        programsToVirtualize = new ArrayList<ArrayList<Object>>(20);
    }

    /**
     * Uses the implicit no-argument superclass constructor; the lists are created here because the
     * field declarations leave them null.
     */
    public CICSProtocolHandler(CICSProtocolUser caller) {
        connectedAgents = new ArrayList<SystemInformation>(50);
        programsToVirtualize = new ArrayList<ArrayList<Object>>(20);

        this.caller = caller;
    }

    /**
     * Creates the message handler once and, in states Initial, NoBridge or OK, waits 500 ms and
     * sends EchoRequest. The reply arrives later through rspHandshake, so the returned state is
     * the state before that reply. A JMSException sets MessageHandlerJMSError; a LisaException
     * whose message equals a State text sets that state; both are rethrown wrapped in a new
     * LisaException.
     */
    public CICSProtocolHandler.State initMessageHandler() throws LisaException {
        final String
                ERRMSG = "The protocol handler encountered an error creating the message handler.";

        try {
            if (messageHandler == null) {
                messageHandler = new CICSMessageHandler(this);
            }

            if (getState() == State.Initial || getState() == State.NoBridge || getState() == State.OK) {
                try { //give JMS some settling time
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

                messageHandler.sendMessage("EchoRequest"); //force a handshake
            }
        } catch (JMSException ex) {
            log.error(ERRMSG);
            state = State.MessageHandlerJMSError;
            throw new LisaException(ERRMSG, ex);
        } catch (LisaException ex) {
            log.error(ERRMSG);

            if (ex.getMessage().equals(State.JMSConsoleClientError.getValue())) {
                state = State.JMSConsoleClientError;
            }

            if (ex.getMessage().equals(State.NullMainframeEndpoints.getValue())) {
                state = State.NullMainframeEndpoints;
            }

            throw new LisaException(ERRMSG, ex);
        }

        return state;
    }

    //Called when response to EchoRequest is received
    public void rspHandshake(String msg) {
        // Only a bad reply changes state, to NoBridge; the waiting tasks in beginRecordProcess and
        // commonPortalConfig set OK when they see the expected text.
        boolean goodHandshake = msg.equals("EchoResponse");
        if (!goodHandshake) {
            state = State.NoBridge;
        }

        if (caller != null) {
            caller.respHandshake(goodHandshake);
        } else {
            queue.offer(msg);                                               //for use in a task only
        }
    }

    /**
     * The superclass reads its part first; then the resource name and program table are loaded
     * from the same element.
     */
    @Override
    public void initialize(Element el) {
        super.initialize(el);
        setResourceName(el);
        setProgramsToVirtualize(el);
    }

    @Override
    public VSTransportRecorder getTransportRecorder() {
        return this;
    }

    @Override
    public JSONSerializer getJSONSerializer() {
        return new CICSProtocolJsonSerializer(this, getBaseJSONSerializer());
    }

    /**
     * Only the configuration phase gets a panel; every other phase gets null.
     */
    @Override
    public WizardStep[] getWizardSteps(RecordingWizard wizard, WizardPhase phase) {
        return phase == WizardPhase.CONFIGURATION ?
                new WizardStep[]{new CICSLinkWizardPanel(wizard, this)} : null;
    }

    public void setCaller(CICSProtocolUser caller) {
        this.caller = caller;
    }

    public ArrayList<SystemInformation> getConnectedAgents() {
        return connectedAgents;
    }

    /**
     * Replaces the list reference, so later findRegions calls and agent requests use the list
     * passed in.
     */
    public void setConnectedAgents(ArrayList<SystemInformation> connectedAgents) {
        this.connectedAgents = connectedAgents;
    }

    public void clearConnectedAgents() {
        connectedAgents.clear();
    }

    /**
     * Get a list of all currently configured programs to virtualize.
     *
     * @return ArrayList with each row being a listing of (format corresponds to table on Recording panel):
     * program, program type, region, group, group type, filters
     */
    public ArrayList<ArrayList<Object>> getProgramsToVirtualize() {
        return programsToVirtualize;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName0) {
        resourceName = resourceName0;
    }

    /**
     * If the child element is absent, the result depends on what XMLUtils returns for a null
     * element.
     */
    public void setResourceName(Element parent) {
        resourceName = XMLUtils.getChildText(XMLUtils.findChildElement(parent, RESOURCE_NAME));
    }

    public void setProgramsToVirtualize(ArrayList<ArrayList<Object>> programsToVirtualize) {
        this.programsToVirtualize = programsToVirtualize;
    }

    /**
     * A missing wrapper element leaves the current table as it was; otherwise the table is cleared
     * and rebuilt from the program elements in document order.
     */
    public void setProgramsToVirtualize(Element parent) {
        //Read programs to virtualize element
        Element programsToVirtualizeEl = XMLUtils.findChildElement(parent, PROGRAMS_TO_VIRTUALIZE_TAG);
        if (programsToVirtualizeEl == null) {
            return;
        }

        // Clearing only after the wrapper is found means a configuration without programs never
        // wipes a table set in code.
        programsToVirtualize.clear();

        //Now read the programs to virtualize
        Element[] programElements = XMLUtils.findChildElements(programsToVirtualizeEl, PROGRAM_TAG);

        // A fresh row per element, because each row object is added to the table as is.
        for (Element el : programElements) {
            ArrayList<Object>
                    v = new ArrayList<Object>();            //reset each time; used to create the table model

        /*
         * Add data in same order as that used for the table's definition
         */

            //Program name
            String data = el.getAttribute(PROGRAM_NAME_TAG);
            // Positional adds fill columns 0 to 4 in the order the rest of the class reads them.
            v.add(0, data == null ? new String() : data);

            //Program type
            data = el.getAttribute(PROGRAM_TYPE_TAG);
            v.add(1, data == null ? new String() : data);
            ProgramType pgmType = ProgramType.getType(data);

            //Region
            data = el.getAttribute(REGION_TAG);
            v.add(2, data == null ? new String() : data);

            //Group name
            data = el.getAttribute(GROUP_TAG);
            v.add(3, data == null ? new String() : data);

            //Group type
            data = el.getAttribute(GROUP_TYPE_TAG);
            v.add(4, data == null ? new String() : data);

            //Filters
            Element filterEl = XMLUtils.findChildElement(el, FILTERS_TAG);
            // No filters element yields an empty column 5; a filters element on a program that is
            // neither LINK nor DTP adds no column 5, leaving a five-column row.
            if (filterEl == null) {
                v.add(5, "");
            } else {
                // Missing filter attributes become empty strings before packing.
                if (pgmType.equals(ProgramType.LINK)) {
                    String lnk_transID = StrUtil.safeString(filterEl.getAttribute(LINK_TRANS_ID_TAG), "");
                    String lnk_sysID = StrUtil.safeString(filterEl.getAttribute(LINK_SYS_ID_TAG), "");
                    String eib_transID = StrUtil.safeString(filterEl.getAttribute(EIB_TRANS_ID_TAG), "");
                    String userID = StrUtil.safeString(filterEl.getAttribute(USER_ID_TAG), "");
                    Programs.LinkProgramFilters filters =
                            new Programs.LinkProgramFilters(lnk_transID, lnk_sysID, eib_transID, userID);
                    // Packs the four filters into one string; LinkProgramFilters(String) unpacks
                    // it again in reqRecordingOrPlaybackStartOrStopMessages and writeSubXML.
                    v.add(5, filters.toFormatString());
                } else if (pgmType.equals(ProgramType.DTP)) {
                    String connName = StrUtil.safeString(filterEl.getAttribute(DTP_CONN_NAME), "");
                    String sType = StrUtil.safeString(filterEl.getAttribute(DTP_CONN_TYPE), "");
                    Programs.DTPProgramFilters.ConnectionType connType =
                            Programs.DTPProgramFilters.ConnectionType.getType(sType);
                    String transID = StrUtil.safeString(filterEl.getAttribute(DTP_TRANS_ID), "");
                    String eibTransID = StrUtil.safeString(filterEl.getAttribute(EIB_TRANS_ID_TAG), "");
                    Programs.DTPProgramFilters filters =
                            new Programs.DTPProgramFilters(connName, connType, transID, eibTransID);
                    v.add(5, filters.toFormatString());
                }
            }

            // Rows are added in element order, which is also the order writeSubXML writes them
            // back in.
            programsToVirtualize.add(v);
        }
    }

    /**
     * Log messages from the message handler are accepted and discarded.
     */
    public void rspLogMessage(String logMessage) {
    }

    /**
     * Send request for all currently connected agents
     */
    public int reqConnectedAgents() {
        // Initializes the handler lazily; on failure the exception is kept in lastEx and -1 is
        // returned in place of a correlation ID.
        if (messageHandler == null) {
            try {
                initMessageHandler();
            } catch (LisaException ex) {
                lastEx = ex;
                return -1;
            }
        }

        // Emptied before sending so the list is rebuilt only from the replies that
        // rspConnectedAgents receives for this request.
        connectedAgents.clear();

        SystemInformation pdu = new SystemInformation();
        return messageHandler.sendMessage(pdu);
    }

    /**
     * Agent details
     */
    public void rspConnectedAgents(int correlationID, SystemInformation pdu) {
        // Agents arrive one PDU each. The CONTROL entry is not stored, but it is still forwarded
        // or queued, and the waiting tasks treat it as the end of the list.
        if (pdu.getSysType() != SysInfoType.CONTROL) {
            connectedAgents.add(pdu);
        }

        if (caller != null) {
            caller.respConnectedAgents(pdu);
        } else {
            queue.offer(pdu);
        }
    }

    /**
     * Send request for agent connection list by LUW token, etc.
     */
    public int reqConnectionsForRegion(byte[] link, String agent) {
        // The PDU is built before initialization, but nothing is sent if initialization fails; -1
        // is returned then.
        ConnectionList pdu = new ConnectionList();
        pdu.setLinkID(link);
        pdu.setAgentSysID(agent);

        if (messageHandler == null) {
            try {
                initMessageHandler();
            } catch (LisaException ex) {
                lastEx = ex;
                return -1;
            }
        }
        return messageHandler.sendMessage(pdu);
    }

    /**
     * Response providing connected agents for the particular LUW token, etc.
     * This method is used by the GUIs and is not intended for other use.
     */
    public void rspConnectionsForRegion(int correlationID, ConnectionList pdu) {
        // Copied into a list for the caller; with no caller the reply is dropped, not queued.
        ArrayList<Connections> connectionList = new ArrayList<Connections>();
        for (ConnectionList.Connections c : pdu.getConnections()) {
            connectionList.add(c);
        }

        if (caller != null) {
            caller.respConnectionsForRegion(pdu.getLinkID(), pdu.getAgentSysID(), connectionList);
        }
    }

    /**
     * Send request for programs on a region
     */
    public int reqProgramsForRegion(byte[] link, String agent, String prefix, int nbr) {
        // Returns the correlation ID from sendMessage, or -1 when the handler cannot be
        // initialized.
        ProgramList pdu = new ProgramList();
        pdu.setLinkID(link);
        pdu.setAgentSysID(agent);
        // The prefix is upper-cased before sending; nbr is passed through as the maximum count.
        pdu.setPrefix(prefix.toUpperCase());
        pdu.setMaxNbr(nbr);

        if (messageHandler == null) {
            try {
                initMessageHandler();
            } catch (LisaException ex) {
                lastEx = ex;
                return -1;
            }
        }

        return messageHandler.sendMessage(pdu);
    }

    /**
     * Program list response
     */
    public void rspProgramsForRegion(int correlationID, ProgramList pdu) {
        // Delivered only to a caller; with none the list is discarded.
        ArrayList<String> programList = new ArrayList<String>();
        for (String program : pdu.getPrograms()) {
            programList.add(program);
        }

        if (caller != null) {
            caller.respProgramsForRegion(pdu.getLinkID(), pdu.getAgentSysID(), programList);
        }
    }

    /**
     * Send request for programs on all agents
     */
    public int reqProgramsForAllRegions(String prefix, int nbr) {
        // Sends one request per connected agent and returns the correlation ID of the last send: 0
        // for no agents, -1 if the last one failed to initialize.
        int correlationID = 0;

        for (SystemInformation si : connectedAgents) {
            correlationID = reqProgramsForRegion(si.getLinkID(), si.getAgentSysID(), prefix, nbr);

            //TODO Send the correlation ID list back
        }

        return correlationID;
    }

    /**
     * Send request for currently virtualized programs by region, etc.
     * This is not recording regions; allows to check anywhere
     */
    public void reqVirtualizedPrograms(String region, String lpar) {
        //Find regions
        ArrayList<SystemInformation> agents = findRegions(region, lpar, "", "");

        //Send request for each region
        for (SystemInformation agent : agents) {
            // Agents were matched on region and lpar only, since cicsplex and user are passed
            // blank; this sends a ProgramStatus per agent using getSysID as the agent system ID.
            ProgramStatus pdu = new ProgramStatus();
            pdu.setLinkID(agent.getLinkID());
            pdu.setAgentSysID(agent.getSysID());

            messageHandler.sendMessage(pdu);
        }
    }

    /**
     * Virtualized program list response
     */
    public void rspVirtualizedPrograms(int correlation, ProgramStatus pdu) {
        // Only a registered caller sees virtualized-program replies.
        if (caller != null) {
            caller.respVirtualizedPrograms(pdu);
        }
    }

    /**
     * Re-parses the stored request body as an image command, rebuilds the request arguments and
     * metadata, and replaces all responses with ones rebuilt from the same image.
     */
    @Override
    public void updateTransactionFromRequestResponsePair(Transaction transaction) {
        Request request = transaction.getRequest();
        byte[] data = request.getBodyAsByteArray();

        AbstractCICSImageCommand pdu = FactoryCICSImageCommand.getCICSImage(data, data.length);
        buildTransactionRequest(pdu, request);

        String thinkTimeText = getThinkTimeText(pdu.getBeforeClock(), pdu.getAfterClock());

        // Cleared first because buildTransactionResponse only appends.
        transaction.getResponses().clear();
        buildTransactionResponse(pdu, transaction, thinkTimeText);
    }

    /**
     * Only RequestResponseUpdater is supported; every other type yields null.
     */
    @Override
    public <T> T adaptTo(Class<T> adapterType) {
        if (adapterType == RequestResponseUpdater.class) {
            return (T) this;
        }

        return null;
    }

    /**
     * Call messaging service to begin CICS image recording targeting specific programs
     *
     * @param testExec the test execution
     */
    @Override
    protected void beginRecordProcess(TestExec testExec) throws Exception {
        // In this mode the handshake and agent wait are skipped and the agent list from the
        // earlier run is reused.
        if (zeroTransactionsRecorded) { //special mode to run agent recording with no images recorded on previous run
            reqRecordingOrPlaybackStartOrStopMessages(Programs.Mode.BEGIN_RECORDING);
            return;
        }

        // A second call while recording is active does nothing.
        if (startedRecording) {
            return;
        }

        // Initialization errors propagate as LisaException; a non-OK state only logs and returns
        // without starting recording.
        initMessageHandler();
        if (state != State.OK) {
            String err = "Error initializing JMS messaging. " + state.getValue();
            log.error(err);
            return;
        }

        //RECEIVE handshake response; allow for network transit time
        Future<Object> handshakeWait = executor.submit(new Callable<Object>() {
            @Override
            //wait for the handshake response
            public Object call() throws Exception {
                final String DELIMITER = "<<";
                final String SUFFIX = ">>";

                // Blocks until rspHandshake queues the reply, which happens only when no caller is
                // set; with a caller, the get below ends by timeout.
                String handshakeResp = (String) queue.take();
                //Expecting EchoResponse
                final String E_RESP = "EchoResponse";
                if (!handshakeResp.equals(E_RESP)) {
                    setState(State.NoBridge);
                    log.error(
                            "Invalid handshake response. Expecting: " + DELIMITER + E_RESP + SUFFIX + " Got: " +
                            DELIMITER +
                            handshakeResp + SUFFIX);
                } else {
                    setState(State.OK);
                }

                return null;
            }
        });

        // Timeout and execution failures leave this method as exceptions, so recording does not
        // begin when the bridge is silent.
        handshakeWait.get(Rules.getCICSLinkTimeout(), TimeUnit.SECONDS);

        //SEND agent update request
        reqConnectedAgents();

        //RECEIVE agent list; allow for network transit time
        Future<Object> agentListWait = executor.submit(new Callable<Object>() {
            @Override
            //wait until the whole agent list has arrived
            public Object call() throws Exception {
                // Consumes agent PDUs queued by rspConnectedAgents.
                SystemInformation pdu = (SystemInformation) queue.take();

                //Last of them is always the control
                while (pdu.getSysType() != SysInfoType.CONTROL) {
                    // Keeps taking until the CONTROL entry, which ends the list.
                    pdu = (SystemInformation) queue.take();
                }

                return null;
            }
        });

        // Begin requests are sent only after the agent list has arrived, because findRegions
        // matches against connectedAgents.
        agentListWait.get(Rules.getCICSLinkTimeout(), TimeUnit.SECONDS);

        //Call messaging service for begin recording messages
        reqRecordingOrPlaybackStartOrStopMessages(Programs.Mode.BEGIN_RECORDING);

        //Process errors
        Future<Object> startOrStopErrors = executor.submit(new Callable<Object>() {
            @Override
            //collect the errors reported for the begin recording requests
            public Object call() throws Exception {
                // Takes the error map offered either by rspBeginRecordingOrPlayback once every
                // agent has answered, or by run() on timeout.
                String errorString = "";
                @SuppressWarnings("unchecked")
                HashMap<SystemInformation, ArrayList<Programs>> errors =
                        (HashMap<SystemInformation, ArrayList<Programs>>) queue.take();

                for (SystemInformation systemInformation : errors.keySet()) {
                    for (Programs program : errors.get(systemInformation)) {
                        if (!errorString.isEmpty()) {
                            errorString += " ";
                        }

                        // Only responses whose text is "In Use" produce a message; other failures
                        // are not reported here. Two such programs give "P1 already in use on A1.
                        // P2 already in use on A2." with one space between.
                        if (program.getResponse().toString().equals("In Use")) //TODO Move this translation; GUI use
                        {
                            errorString += program.getProgram().trim() + " already in use on " +
                                           systemInformation.getApplID().trim() + ".";
                        }
                    }
                }

                return errorString;
            }
        });

        // The wait shares the link timeout with the begin timer, which fires two seconds earlier,
        // so a timed-out batch still delivers its map in time.
        String errors = (String) startOrStopErrors.get(Rules.getCICSLinkTimeout(),
                TimeUnit.SECONDS);
        // Any in-use conflict aborts the begin with all the messages in one exception.
        if (!errors.isEmpty()) {
            throw new Exception(errors);
        }
    }

    /**
     * Build request for beginning or ending CICS image recording or playback by region, etc.
     * mode selects whether recording or playback is started or stopped
     *
     * @return Correlation ID of last message sent
     */
    public int reqRecordingOrPlaybackStartOrStopMessages(Programs.Mode mode) {
        //Sort by region name
        HashMap<SystemInformation, ArrayList<Programs>> regionsToUpdate =
                new HashMap<SystemInformation, ArrayList<Programs>>();

        // Groups programs by target agent so that each agent receives a single ProgramUpdate
        // listing all of its programs.
        for (ArrayList<Object> programs : programsToVirtualize) {
            String program = programs.get(0).toString();
            ProgramType pgmType = ProgramType.getType(programs.get(1).toString());
            String region = programs.get(2).toString();

            String lpar = null;
            String cicsplex = null;
            String user = null;

            // The group type column decides which of lpar, cicsplex or user the group name fills;
            // any other value leaves all three null, so only the region filters.
            if (programs.get(4).toString().equals(GroupType.LPAR.getValue())) {
                lpar = programs.get(3).toString();
            }

            if (programs.get(4).toString().equals(GroupType.CICSPLEX.getValue())) {
                cicsplex = programs.get(3).toString();
            }

            if (programs.get(4).toString().equals(GroupType.USER.getValue())) {
                user = programs.get(3).toString();
            }

            //Find agent, or if region/lpar blank, agent list
            ArrayList<SystemInformation> agents = findRegions(region, lpar, cicsplex, user);

            //Add to list
            for (SystemInformation agent : agents) {
                // An agent matched by several rows collects all their programs. Types other than
                // LINK and DTP add nothing, and for a new agent they create no entry.
                if (regionsToUpdate.containsKey(agent)) {
                    if (pgmType.equals(ProgramType.LINK)) {
                        LinkProgramFilters filters = new LinkProgramFilters((String) programs.get(5));
                        regionsToUpdate.get(agent).add(
                                new Programs(program, pgmType, filters.getLnkTransID(), filters.getLnkSysID(),
                                        filters.getEIBTransID(), filters.getUserID(), mode));
                    } else if (pgmType.equals(ProgramType.DTP)) {
                        DTPProgramFilters filters = new DTPProgramFilters((String) programs.get(5));
                        regionsToUpdate.get(agent).add(
                                new Programs(program, pgmType, filters.getConnName(), filters.getConnType(),
                                        filters.getTransID(), filters.getEIBTransID(), mode));
                    }
                } else {
                    // The entry is put only inside the LINK and DTP branches, so an agent reached
                    // only by other types is left out of the batch.
                    ArrayList<Programs> pgms = new ArrayList<Programs>();

                    if (pgmType.equals(ProgramType.LINK)) {
                        LinkProgramFilters filters = new LinkProgramFilters((String) programs.get(5));
                        pgms.add(
                                new Programs(program, pgmType, filters.getLnkTransID(), filters.getLnkSysID(),
                                        filters.getEIBTransID(), filters.getUserID(), mode));
                        regionsToUpdate.put(agent, pgms);
                    } else if (pgmType.equals(ProgramType.DTP)) {
                        DTPProgramFilters filters = new DTPProgramFilters((String) programs.get(5));
                        pgms.add(
                                new Programs(program, pgmType, filters.getConnName(), filters.getConnType(),
                                        filters.getTransID(), filters.getEIBTransID(), mode));
                        regionsToUpdate.put(agent, pgms);
                    }
                }
            }
        }

        // Stays 0 if no agent matched, since no message is then sent.
        int correlationID = 0;

        //Add info to list of pending requests and send message
        synchronized (pendingRPRequests) {
            // Drops any earlier batch so that only this batch's correlation IDs are awaited.
            pendingRPErrors.clear();
            pendingRPRequests.clear();

            // Initialization happens inside the lock. On failure, -1 returns before the timer
            // starts or the flag changes.
            if (messageHandler == null) {
                try {
                    initMessageHandler();
                } catch (LisaException ex) {
                    lastEx = ex;
                    return -1;
                }
            }

            // One PDU per agent with Usage.USE_LIST; each correlation ID is recorded before the
            // lock is released, so a reply cannot be checked before its entry exists.
            for (Map.Entry<SystemInformation, ArrayList<Programs>> region : regionsToUpdate.entrySet()) {
                ProgramUpdate pdu = new ProgramUpdate();
                pdu.setLinkID(region.getKey().getLinkID());
                pdu.setAgentSysID(region.getKey().getAgentSysID());
                pdu.setUsage(Usage.USE_LIST);
                pdu.setPrograms(region.getValue().toArray(new Programs[0]));
                correlationID = messageHandler.sendMessage(pdu);
                // Boxed key; rspBeginRecordingOrPlayback looks it up with an autoboxed int that
                // compares equal.
                pendingRPRequests.put(new Integer(correlationID), region.getKey());
            }
        }

        //Start timer to remove region responses that don't respond; 2 second buffer
        timer = scheduler.schedule(this, Math.max(Rules.getCICSLinkTimeout() - 2, 0), TimeUnit.SECONDS);

        // The timer just scheduled fires after the link timeout minus two seconds, floored at
        // zero: a 10-second timeout gives 8, a 1-second timeout gives 0. The flag is set for END
        // modes too; endRecordProcess clears it afterwards.
        startedRecording = true;

        return correlationID;
    }

    /**
     * Cancel waiting on timer; necessary for GUI to clean up
     */
    public void cancelTimer() {
        // cancel(true) may interrupt run() if it is already executing.
        if (timer != null) {
            timer.cancel(true);
        }
    }

    /**
     * Timer expired; process pending requests and take actions; must be canceled if response received; called on thread called by timer
     */
    @Override
    public void run() {
        // Runs on the scheduler thread. An empty map means every agent already answered, or the
        // batch was empty or cleared, so there is nothing to report.
        synchronized (pendingRPRequests) {
            if (pendingRPRequests.size() == 0) {
                return;
            }
            // Every agent still pending at expiry counts as timed out.
            for (SystemInformation region : pendingRPRequests.values()) {
                pendingRPTimeouts.add(region);
            }

            // The caller receives copies of both errors and timeouts; the queue receives only the
            // error map, which is what the error task in beginRecordProcess expects.
            if (caller != null) {
                caller.respBeginRecordingOrPlayback(deepCopyErrors(pendingRPErrors), deepCopyTimeouts(pendingRPTimeouts));
            } else if (caller == null) {
                queue.offer(deepCopyErrors(pendingRPErrors));
            }

            //Clean up
            timer = null;
            // Clearing here makes any later reply for this batch fail the containsKey check and be
            // ignored.
            pendingRPRequests.clear();
            pendingRPErrors.clear();
            pendingRPTimeouts.clear();
        }
    }

    /**
     * Respond to begin recording or playback response
     */
    public void rspBeginRecordingOrPlayback(int correlationID, ProgramUpdate pdu) {
        // Copies only the non-SUCCESS entries before taking the lock, so the PDU is not referenced
        // after this method.
        ArrayList<Programs> errorList = new ArrayList<Programs>();
        for (Programs programs : pdu.getPrograms()) {
            if (programs.getResponse() != Programs.Response.SUCCESS) {
                errorList.add(new Programs(programs));
            }
        }

        synchronized (pendingRPRequests) {
            // An unknown ID means the timer already reported this batch, or a newer batch replaced
            // it.
            if (!pendingRPRequests.containsKey(correlationID)) {
                return; //timer already went off and removed entries
            }

            //Regions with errors
            if (errorList.size() > 0) {
                // Errors are kept per agent; an agent whose programs all succeeded leaves no
                // entry.
                SystemInformation region = pendingRPRequests.get(correlationID);
                pendingRPErrors.put(region, errorList);
            }

            //Remove entry for this correlation ID
            pendingRPRequests.remove(correlationID);

            //Check to see if all regions have responded
            if (pendingRPRequests.size() > 0) {
                // Only the reply that empties the map goes on to notify.
                return;
            }
        }

        //Cancel timer; notify about all requests received (possibly) with errors
        if (timer != null) {
            // The last reply cancels the timeout so run() does not report the same batch again.
            timer.cancel(true);
        }

        synchronized (pendingRPRequests) {
            // Timeouts are null on this path because every agent answered. The error map is not
            // cleared here; the next batch or endRecordProcess clears it.
            if (caller != null) {
                caller.respBeginRecordingOrPlayback(deepCopyErrors(pendingRPErrors), null);
            } else {
                queue.offer(deepCopyErrors(pendingRPErrors));
            }
        }
    }

    //Clone collection to avoid 'ConcurrentModificationException'
    private ArrayList<SystemInformation> deepCopyTimeouts(ArrayList<SystemInformation> list) {
        // Makes a new list; the SystemInformation elements are shared with the source.
        ArrayList<SystemInformation> retList = new ArrayList<SystemInformation>();
        for (SystemInformation s : list) {
            retList.add(s);
        }

        return retList;
    }

    //Clone collection to avoid 'ConcurrentModificationException'
    private HashMap<SystemInformation, ArrayList<Programs>> deepCopyErrors(
            HashMap<SystemInformation, ArrayList<Programs>> map) {
        // New map and new lists, with each Programs rebuilt through its copy constructor. Keys
        // stay shared, so receivers get contents that outlive the clears in run().
        HashMap<SystemInformation, ArrayList<Programs>>
                retMap = new HashMap<SystemInformation, ArrayList<Programs>>();

        for (Map.Entry<SystemInformation, ArrayList<Programs>> e : map.entrySet()) {
            ArrayList<Programs> v = new ArrayList<Programs>();
            for (Programs p : e.getValue()) {
                // Copy per entry, so the receiver's list is independent of pendingRPErrors.
                Programs np = new Programs(p);
                v.add(np);
            }

            retMap.put(e.getKey(), v);
        }

        return retMap;
    }

    /**
     * Send cancellation message for all currently configured programs targeted for virtualization regardless if done from current client
     */
    public void cancelRecordedPrograms() {
        //Send a message to each listed program
        for (ArrayList<Object> programs : programsToVirtualize) {
            // Uses the same group-type mapping as reqRecordingOrPlaybackStartOrStopMessages to
            // choose the agents for each row.
            String region = programs.get(2).toString();
            String lpar = null;
            String cicsplex = null;
            String user = null;

            if (programs.get(4).toString().equals(GroupType.LPAR.getValue())) {
                lpar = programs.get(3).toString();
            }

            if (programs.get(4).toString().equals(GroupType.CICSPLEX.getValue())) {
                cicsplex = programs.get(3).toString();
            }

            if (programs.get(4).toString().equals(GroupType.USER.getValue())) {
                user = programs.get(3).toString();
            }

            ArrayList<SystemInformation> agents = findRegions(region, lpar, cicsplex, user);

            // An initialization failure stops the loop and leaves startedRecording unchanged.
            if (messageHandler == null) {
                try {
                    initMessageHandler();
                } catch (LisaException ex) {
                    lastEx = ex;
                    return;
                }
            }

            for (SystemInformation agent : agents) {
                ProgramUpdate pdu = new ProgramUpdate();
                pdu.setLinkID(agent.getLinkID());
                pdu.setAgentSysID(agent.getAgentSysID());
                // END_ALL_FROM_CLIENT carries no program list; an agent matched by several rows
                // receives it once per row. These sends are not tracked as pending and start no
                // timer.
                pdu.setUsage(Usage.END_ALL_FROM_CLIENT);
                messageHandler.sendMessage(pdu);
            }
        }

        // Cleared only when every row was processed.
        startedRecording = false;
    }

    /**
     * Search of systems based on attributes
     */
    private ArrayList<SystemInformation> findRegions(String region, String lpar, String cicsplex, String user) {
        // A null or blank criterion matches every agent; set criteria must all match exactly after
        // trimming, with case respected. Region "R1 " with nothing else set returns every agent
        // whose trimmed application ID is "R1", and all-blank criteria return every connected
        // agent.
        ArrayList<SystemInformation> retList = new ArrayList<SystemInformation>();

        for (SystemInformation si : connectedAgents) {
            //Does agent meet all criteria?
            if (((region != null && !region.trim().isEmpty()) && !si.getApplID().trim().equals(region.trim())) ||
                ((lpar != null && !lpar.trim().isEmpty()) && !si.getLpar().trim().equals(lpar.trim())) ||
                ((cicsplex != null && !cicsplex.trim().isEmpty()) &&
                 !si.getCicsplex().trim().equals(cicsplex.trim())) ||
                ((user != null && !user.trim().isEmpty()) && !si.getUserGroup().trim().equals(user.trim()))) {
                // An agent that fails any non-blank criterion is skipped.
                continue;
            }

            retList.add(si);
        }

        return retList;
    }

    /**
     * Setup transaction request from PDU
     */
    public void buildTransactionRequest(AbstractCICSImageCommand pdu, Request request) {
        // The request's operation, arguments and metadata are all replaced, not merged.
        request.setOperation(pdu.getRequestOperation());

        TreeMap<String, String> tmpMap = pdu.getRequestArguments();
        request.getArguments().clear();
        for (Map.Entry<String, String> reqArg : tmpMap.entrySet()) {
            request.getArguments().put(reqArg.getKey(), reqArg.getValue());
        }

        // The same map is reused: emptied of the arguments, then filled with metadata by
        // getRequestBodyAndMetaData.
        tmpMap.clear();
        byte[] body = pdu.getRequestBodyAndMetaData(tmpMap);
        // Added after the PDU's own metadata, so it overwrites any entry with this key.
        tmpMap.put(REGION_NAME, pdu.getAgentApplID());
        request.setBody(body);
        request.setBinary(true);
        request.getMetaData().clear();

        for (Map.Entry<String, String> reqArg : tmpMap.entrySet()) {
            request.getMetaData().put(reqArg.getKey(), reqArg.getValue());
        }

        //Conversation members share the command correlation ID as session key
        String correlationID = request.getMetaData().get("Command_correlation_id");

        // Only conversation members get a session key, so the requests in one conversation are
        // grouped by their shared command correlation ID; if that metadata is missing, the key is
        // null.
        if (pdu.isPartOfAConversation()) {
            request.getMetaData().put("lisa.vse.session.key", correlationID);
        }
    }

    /**
     * Setup transaction response from PDU
     */
    public void buildTransactionResponse(AbstractCICSImageCommand pdu, Transaction transaction, String thinkTimeText) {
        // The PDU fills two parallel lists, and entry i of respList pairs with entry i of
        // metaList.
        ArrayList<byte[]> respList = new ArrayList<byte[]>();
        ArrayList<TreeMap<String, String>> metaList = new ArrayList<TreeMap<String, String>>();
        pdu.getResponses(respList, metaList);

        // Appends to the transaction, so a caller that rebuilds must clear the responses first.
        for (int i = 0; i < respList.size(); i++) {
            Response response = new Response();
            response.setBody(respList.get(i));
            response.setBinary(true);

            // Every response of one image gets the same think time.
            response.setThinkTimeSpec(thinkTimeText);

            for (Map.Entry<String, String> metaData : metaList.get(i).entrySet()) {
                response.getMetaData().put(metaData.getKey(), metaData.getValue());
            }

            transaction.addResponse(response);
        }
    }

    /**
     * Replace a think time below zero or above 5 seconds with 100 and log it
     */
    private String getThinkTimeText(long start, long end) {
        // Before 1000 and after 1250 gives "250"; before 2000 and after 1500 gives -500, which
        // becomes "100" and is logged, as does a gap of 6000.
        long thinkTime = end - start;
        if (thinkTime < 0 || thinkTime > 5000) {
            int tt = 100;
            log.error(MessageFormat.format("A think time of {0} was generated. Value changed to {1}.",
                    thinkTime, tt));
            thinkTime = tt;
        }

        return Long.toString(thinkTime);
    }

    /**
     * CICS image received which needs processed
     */
    public void rspCICSImage(int correlationID, AbstractCICSImageCommand pdu) {
        //Check for playback request
        if (pdu.isPlayback()) {
            // Playback images go only to a caller; with none they are dropped, and no transaction
            // is recorded.
            if (caller != null) {
                caller.respPlaybackImage(pdu);
            }

            return;
        }

        //Received recorded image
        Transaction transaction = new Transaction();
        Request request = transaction.getRequest();
        String thinkTimeText = getThinkTimeText(pdu.getBeforeClock(), pdu.getAfterClock());
        // Allows duplicate specifics, so repeated identical calls are each kept when the
        // transaction is added.
        transaction.setAllowDupSpecifics(true);

        buildTransactionRequest(pdu, request);
        buildTransactionResponse(pdu, transaction, thinkTimeText);

        //Notify listener that transaction has occurred so it gets added to test case
        addTransaction(transaction);
    }

    /**
     * Snapshot of everything reqPlayback needs, so a reply can be sent after the test execution's
     * state objects have moved on. As an inner class, it is bound to the handler that created it.
     */
    public class PlaybackReply {
        private CICSCommandType type;
        private byte[] token;
        private byte[] agentSysID;
        private byte[] linkID;
        private ParameterList reqMetaList;
        private List<TransientResponse> responses;
        private boolean metaMatch;

        /**
         * Goes through the synchronized reqPlayback of the owning handler.
         */
        public void sendReply() {
            CICSProtocolHandler.this.reqPlayback(this);
        }
    }

    /**
     * Build a playback reply from the playback state objects of the test execution.
     */
    public PlaybackReply createPlaybackReply(TestExec testExec, List<TransientResponse> responses, boolean metaMatch) {

        // Reads the command type, tokens and request metadata from the state objects the execution
        // holds for the current playback request.
        PlaybackReply playbackReply = new PlaybackReply();
        playbackReply.type = CICSCommandType
                .getType((Byte) testExec.getStateObject("lisa.vse.cics.command.type"));

        byte[]
                token = (byte[]) testExec.getStateObject("lisa.vse.cics.playback.token");
        // Byte arrays are copied so later changes to the state objects cannot alter this reply.
        playbackReply.token = new byte[token.length];
        System.arraycopy(token, 0, playbackReply.token, 0, token.length);

        byte[]
                agentSysID = (byte[]) testExec.getStateObject("lisa.vse.cics.agent.token");
        playbackReply.agentSysID = new byte[agentSysID.length];
        System.arraycopy(agentSysID, 0, playbackReply.agentSysID, 0, agentSysID.length);

        byte[]
                linkID = (byte[]) testExec.getStateObject("lisa.vse.cics.client.token");
        playbackReply.linkID = new byte[linkID.length];
        System.arraycopy(linkID, 0, playbackReply.linkID, 0, linkID.length);

        ParameterList
                reqMetaList = (ParameterList) testExec.getStateObject("lisa.vse.cics.request.metadata");
        // New containers for metadata and responses; the elements themselves are shared.
        playbackReply.reqMetaList = new ParameterList();
        // Keep a copy of the request metadata for when PlaybackReply.sendReply() runs.
        playbackReply.reqMetaList.addAll(reqMetaList);

        playbackReply.responses = new ArrayList<TransientResponse>();
        playbackReply.responses.addAll(responses);

        playbackReply.metaMatch = metaMatch;

        return playbackReply;
    }

    /*
     * Send regular or error playback response back to Control Region
     */
    public synchronized int reqPlayback(PlaybackReply playbackReply) {
        // Synchronized on the handler, so concurrent replies are built and sent one at a time.
        CICSCommandType
                type = playbackReply.type;

        AbstractCICSImageCommand
                respPDU = FactoryCICSImageCommand.getCICSImage(LisaFunctionType.VSE_PLAYBACK_RESPONSE, type);

        byte[] token = playbackReply.token;
        byte[] agentSysID = playbackReply.agentSysID;
        byte[] linkID = playbackReply.linkID;

        ArrayList<byte[]> respList = new ArrayList<byte[]>();
        ArrayList<TreeMap<String, String>> metaList = new ArrayList<TreeMap<String, String>>();
        TreeMap<String, String> reqMetaMap = new TreeMap<String, String>();

        ParameterList reqMetaList = playbackReply.reqMetaList;
        // Metadata values are converted with toString into sorted maps, the form
        // buildPlaybackResponse takes.
        if (reqMetaList.size() > 0) {
            for (Map.Entry<String, Object> metaData : reqMetaList.getAllKeyValuePairs().entrySet()) {
                reqMetaMap.put(metaData.getKey(), metaData.getValue().toString());
            }
        }

        TreeMap<String, String> metaMap = null;
        for (TransientResponse response : playbackReply.responses) {
            byte[] body = response.getBodyAsByteArray();

            // A fresh map per response keeps metaList aligned index by index with respList.
            metaMap = new TreeMap<String, String>();
            for (Map.Entry<String, Object> metaData : response.getMetaData().getAllKeyValuePairs().entrySet()) {
                metaMap.put(metaData.getKey(), metaData.getValue().toString());
            }

            respList.add(body);
            metaList.add(metaMap);
        }

        // The PDU is complete before the handler check, but it is sent only if initialization
        // succeeds; otherwise -1 is returned.
        respPDU.buildPlaybackResponse(reqMetaMap, respList, metaList, token, agentSysID, linkID,
                playbackReply.metaMatch);
        if (messageHandler == null) {
            try {
                initMessageHandler();
            } catch (LisaException ex) {
                lastEx = ex;
                return -1;
            }
        }

        return messageHandler.sendMessage(respPDU);
    }

    /**
     * Stop monitoring
     */
    @Override
    protected void endRecordProcess() {
        // Drops pending begin state, and the end request that follows is fire-and-forget.
        synchronized (pendingRPRequests) {
            pendingRPRequests.clear();
            pendingRPErrors.clear();
        }

        //Call messaging service for end recording messages; no waiting for response
        reqRecordingOrPlaybackStartOrStopMessages(Programs.Mode.END_VIRTUALIZATION);

        // The END request has just set startedRecording, so it is reset here.
        // zeroTransactionsRecorded is then set from the line judge: with no transactions, the next
        // beginRecordProcess only resends BEGIN_RECORDING using the existing agent list.
        startedRecording = false;

        //check for later cancellation of recording
        zeroTransactionsRecorded = getLineJudge().getTransactionCount() <= 0;
    }

    /**
     * Clean up the caller and disconnect the message handler
     */
    @Override
    public void cleanup() {
        // The caller is cleaned up along with the handler.
        super.cleanup();

        if (caller != null) {
            caller.cleanup();
        }

        // Clean up message handler
        if (messageHandler != null) {
            // The disconnect is sent before the handler is torn down, while it can still send.
            MainframePDUHeader pdu = new MainframePDUHeader(AbstractMainframePDU.MsgType.ClientDisconnect);
            messageHandler.sendMessage(pdu);

            messageHandler.cleanup();
            // Set to null so the next request initializes a new handler.
            messageHandler = null;
        }
    }

    /**
     * Create a new listen recording step.
     *
     * @see com.obvelor.lisa.vse.stateful.protocol.TransportProtocol#createListenStep(com.obvelor.lisa.test.TestCase)
     */
    @Override
    public TestNode createListenStep(TestCase parent) {
        // The listen step is bound to this handler instance.
        CICSListenStep step = RecordingSession.createStep(parent, LISTEN_STEP_NAME,
                CICSListenStep.class);
        step.setProtocolHandler(this);
        return step;
    }

    /**
     * Create a new respond recording step.
     *
     * @see com.obvelor.lisa.vse.stateful.protocol.TransportProtocol#createRespondStep(com.obvelor.lisa.test.TestCase)
     */
    @Override
    public TestNode createRespondStep(TestCase parent) {
        CICSRespondStep step = RecordingSession.createStep(parent,
                RESPOND_STEP_NAME,
                CICSRespondStep.class);
        // The respond step is not bound to a handler, and quiet is off.
        step.setQuiet(false);
        return step;
    }

    //Add subXML data for output XML customizable data
    @Override
    public void writeSubXML(PrintWriter out) {
        // Writes the resource name, then the programs in the element and attribute layout that
        // setProgramsToVirtualize(Element) reads back.
        super.writeSubXML(out);

        //Resource name
        XMLUtils.streamTagAndChild(out, RESOURCE_NAME, resourceName);

        //Programs to be virtualized
        if (programsToVirtualize.size() > 0) {
            //Stream program group
            XMLUtils.streamOpenTag(out, PROGRAMS_TO_VIRTUALIZE_TAG);

            //Stream each program to be virtualized
            HashMap<String, String> attrs = new HashMap<String, String>();
            // One attribute map is reused, cleared before each program and again before its
            // filters.
            for (ArrayList<Object> programs : programsToVirtualize) {
                //Stream initial open tag
                attrs.clear();
                attrs.put(PROGRAM_NAME_TAG, (String) programs.get(0));
                attrs.put(PROGRAM_TYPE_TAG, (String) programs.get(1));
                attrs.put(REGION_TAG, (String) programs.get(2));
                attrs.put(GROUP_TAG, (String) programs.get(3));
                attrs.put(GROUP_TYPE_TAG, (String) programs.get(4));
                // Column values are cast to String, so every cell in columns 0 to 4 must be a
                // String.
                XMLUtils.streamOpenTag(out, PROGRAM_TAG, attrs, true);

                //Now handle data from filters
                ProgramType pgmType = ProgramType.getType((String) programs.get(1));

                // Rows without column 5, or with a blank one, produce no filters element.
                if (programs.size() > 5) {
                    if (!programs.get(5).toString().trim().isEmpty()) {
                        if (pgmType.equals(ProgramType.LINK)) {
                            attrs.clear();
                            LinkProgramFilters filters = new LinkProgramFilters((String) programs.get(5));

                            if (!filters.getLnkTransID().trim().isEmpty()) {
                                attrs.put(LINK_TRANS_ID_TAG, filters.getLnkTransID().trim());
                            }

                            if (!filters.getLnkSysID().trim().isEmpty()) {
                                attrs.put(LINK_SYS_ID_TAG, filters.getLnkSysID().trim());
                            }

                            if (!filters.getEIBTransID().trim().isEmpty()) {
                                attrs.put(EIB_TRANS_ID_TAG, filters.getEIBTransID().trim());
                            }

                            if (!filters.getUserID().trim().isEmpty()) {
                                attrs.put(USER_ID_TAG, filters.getUserID().trim());
                            }
                        } else if (pgmType.equals(ProgramType.DTP)) {
                            attrs.clear();
                            DTPProgramFilters filters = new DTPProgramFilters((String) programs.get(5));

                            if (!filters.getConnName().trim().isEmpty()) {
                                attrs.put(DTP_CONN_NAME, filters.getConnName().trim());
                            }

                            // Blank filter values are omitted, and NONE is omitted for the
                            // connection type, so reading back yields the same empty defaults.
                            if (!filters.getConnType().equals(ConnectionType.NONE)) {
                                attrs.put(DTP_CONN_TYPE, filters.getConnType().toString());
                            }

                            if (!filters.getTransID().trim().isEmpty()) {
                                attrs.put(DTP_TRANS_ID, filters.getTransID().trim());
                            }

                            if (!filters.getEIBTransID().trim().isEmpty()) {
                                attrs.put(EIB_TRANS_ID_TAG, filters.getEIBTransID().trim());
                            }
                        }

                        // Written as a child of the program element, before the program's closing
                        // tag.
                        XMLUtils.streamOpenTag(out, FILTERS_TAG, attrs, false);
                    }
                }

                //Stream end tag to match
                XMLUtils.streamCloseTag(out, PROGRAM_TAG);
            }

            //Stream closing tag
            XMLUtils.streamCloseTag(out, PROGRAMS_TO_VIRTUALIZE_TAG);
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Handlers for Recording GUI">
    public State getState() {
        // Read by the GUI and by initMessageHandler to decide whether to send a handshake.
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    /*
     * Handlers for CICSLinkWizardPanel
     *
     * checkForDuplicates is called before changing or adding
     *  to verify that we don't have the same program in the
     *  list more than once for the same server.  Overlaps
     *  (e.g. lpar/cicsplex/group overlaps with all) will be
     *  caught as well.
     *
     * currentEntry is the row that is skipped in the check;
     *  -1 checks against all rows.
     */
    public static boolean checkForDuplicates(ArrayList<ArrayList<Object>> currentList, String program,
                                             String program_type, String region, String group, String type,
                                             int currentEntry) {
        //Check any existing entries with this program name
        for (int i = 0; i < currentList.size(); i++) {
            // Only rows with the same trimmed program name and program type, ignoring case, are
            // examined further.
            if (i != currentEntry) {
                ArrayList<Object> row = currentList.get(i);

                //Check program name
                String s = row.get(0).toString().trim();
                if (!program.trim().equalsIgnoreCase(s)) {
                    continue;
                }

                //Check program type
                s = row.get(1).toString().trim();
                if (!program_type.trim().equalsIgnoreCase(s)) {
                    continue;
                }

                //Check region
                s = row.get(2).toString().trim();

                // Regions match when equal ignoring case or when either side is null or blank.
                if (region == null ||
                    region.trim().equalsIgnoreCase(s) ||
                    region.trim().isEmpty() ||
                    s.isEmpty()) {
                    // Matches because identical, or not specified and
                    // by sheer virtue of that, everything matches

                    //Check the region group type
                    s = row.get(4).toString().trim();
                    // A differing group type counts as a duplicate at once. Example: row (P1, same
                    // type, region blank, group L1, type A) against (P1, same type, R2, L2, type
                    // B) is a duplicate; with type A it is one only if the groups are equal.
                    if (type != null && !type.trim().equalsIgnoreCase(s)) {
                        return true;
                    }

                    //Last chance, check the group name
                    s = row.get(3).toString().trim();
                    // With the same group type, only an equal group name, ignoring case, is a
                    // duplicate; a null group never matches.
                    if (group != null && group.trim().equalsIgnoreCase(s)) {
                        return true;
                    }
                }
            }
        }

        // No row matched on every checked field.
        return false;
    }
    // </editor-fold>

    /**
     * Retrieve the last exception raised while initializing the message handler
     *
     * @return the last exception, or null if none occurred
     */
    public Exception getLastException() {
        // Also set when the portal configuration fails to initialize messaging.
        return lastEx;
    }

    /**
     * The keystore directory is not used; both portal paths share commonPortalConfig.
     */
    @Override
    public void configureFromPortal(VSRecordingDetails details, File keystoreDir) throws UnrecoverableKeyException,
            CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        commonPortalConfig(details);
    }

    @Override
    public void configureFromPortalForFinish(VSRecordingDetails details) {
        commonPortalConfig(details);
    }

    /**
     * Initialization and the handshake wait run only when no handler exists yet. Failures go into
     * the details object as messages instead of being thrown, and the method goes on to load
     * agents and rows.
     */
    private void commonPortalConfig(VSRecordingDetails details) {
        CICSProtocolConfig config = (CICSProtocolConfig) details.getTransportProtocol();
        //Config messaging
        if (messageHandler == null) {
            try {
                initMessageHandler();
            } catch (LisaException e) {
                //record the error in the details object instead of rethrowing
                lastEx = e;
                // After a failure, the handshake wait below still runs and usually ends by
                // timeout.
                details.addMessage(
                        new VSRecordingValidationMessage("ERROR", "CICSConfiguration", MSG_ERROR_INITIALIZING_MESSAGE_HANDLER));
            }

            // Same wait as in beginRecordProcess; it is fed only when no caller is set.
            Future<Object> handshakeWait = executor.submit(new Callable<Object>() {
                @Override
                //wait for the handshake response
                public Object call() throws Exception {
                    final String DELIMITER = "<<";
                    final String SUFFIX = ">>";

                    String handshakeResp = (String) queue.take();
                    //Expecting EchoResponse
                    final String E_RESP = "EchoResponse";
                    if (!handshakeResp.equals(E_RESP)) {
                        setState(State.NoBridge);
                        log.error(
                                "Invalid handshake response. Expecting: " + DELIMITER + E_RESP + SUFFIX + " Got: " +
                                DELIMITER +
                                handshakeResp + SUFFIX);
                    } else {
                        setState(State.OK);
                    }

                    return null;
                }
            });

            // Interrupts and timeouts are swallowed; only an execution failure adds a message.
            try {
                handshakeWait.get(Rules.getCICSLinkTimeout(),
                        TimeUnit.SECONDS); //do nothing here for this call; okay for fail here
            } catch (InterruptedException e) {
                //do not fail here
            } catch (ExecutionException e) {
                //do not fail here but log message in the details object
                details.addMessage(
                        new VSRecordingValidationMessage("ERROR", "CICSConfiguration", MSG_EXECUTION_ERROR_HANDSHAKE + " " + e.getMessage()));
            } catch (TimeoutException e) {
                //do not fail here
            }
        }

        //retrieve active agent list and populate it into this object
        //SEND agent update request
        reqConnectedAgents();

        //RECEIVE agent list; allow for network transit time
        Future<Object> agentListWait = executor.submit(new Callable<Object>() {
            @Override
            //wait until the whole agent list has arrived
            public Object call() throws Exception {
                SystemInformation pdu = (SystemInformation) queue.take();

                //Last of them is always the control
                while (pdu.getSysType() != SysInfoType.CONTROL) {
                    pdu = (SystemInformation) queue.take();
                }

                return null;
            }
        });

        // Waits for the CONTROL entry as in beginRecordProcess, with the same tolerance for
        // failures.
        try {
            agentListWait.get(Rules.getCICSLinkTimeout(),
                    TimeUnit.SECONDS); //do nothing here for this call; okay for fail here
        } catch (InterruptedException e) {
            //do not fail here
        } catch (ExecutionException e) {
            //do not fail here but log message in the details object
            details.addMessage(
                    new VSRecordingValidationMessage("ERROR", "CICSConfiguration", MSG_EXECUTION_ERROR_AGENTS + " " + e.getMessage()));
        } catch (TimeoutException e) {
            //do not fail here
        }

        //Copy over the data
        for (CICSProtocolConfig.Elements element : config.getElements()) {
            // Rows are appended to the existing table, which is not cleared here.
            ArrayList<Object> v = new ArrayList<Object>();
            v.add(0, element.getName());
            v.add(1, element.getType());
            v.add(2, element.getRegion());
            v.add(3, element.getLpar());
            // Portal rows always use the group type text "LPAR", with the element's lpar value as
            // the group name.
            final String LPAR = "LPAR";
            v.add(4, LPAR);

            if (element.getElementFilters() == null) {
                v.add(5, "");
            } else {
                if (element.getType().equals(ProgramType.LINK.toString())) {
                    CICSProtocolConfig.LinkFilter filter = (CICSProtocolConfig.LinkFilter) element.getElementFilters();
                    String lnk_transID = filter.getTransId();
                    String lnk_sysID = filter.getSysId();
                    String eib_transID = filter.getEibTransId();
                    String userID = filter.getUserId();
                    Programs.LinkProgramFilters filters =
                            new Programs.LinkProgramFilters(lnk_transID, lnk_sysID, eib_transID, userID);
                    v.add(5, filters.toFormatString());
                } else if (element.getType().equals(ProgramType.DTP.toString())) {
                    CICSProtocolConfig.DTPFilter filter = (CICSProtocolConfig.DTPFilter) element.getElementFilters();
                    String connName = filter.getConnectionName();
                    String sType = filter.getConnectionType();
                    Programs.DTPProgramFilters.ConnectionType connType =
                            Programs.DTPProgramFilters.ConnectionType.getType(sType);
                    String transID = filter.getTransId();
                    String eibTransID = filter.getEibTransId();
                    Programs.DTPProgramFilters filters =
                            new Programs.DTPProgramFilters(connName, connType, transID, eibTransID);
                    v.add(5, filters.toFormatString());
                }
            }

            // A filter object whose element type is neither LINK nor DTP leaves the row without
            // column 5.
            programsToVirtualize.add(v);
        }
    }

    /**
     * Don't return any special Thread for this transport
     */
    @Override
    public Thread getRecorderThread() {
        // No dedicated recorder thread; replies arrive through the message handler's callbacks.
        return null;
    }

    /**
     * VSTransportRecorder implementation
     */
    @Override
    public void recordingStopped(TransportProtocolConfig rawConfig) {
    }
}
