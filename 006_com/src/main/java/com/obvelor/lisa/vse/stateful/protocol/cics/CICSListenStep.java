/*
 * Runs the CICS playback side of a virtual service listen step. The first execute sets up the
 * environment: it asks the protocol handler for connected agents and then to begin playback. After
 * each request, it polls AtomicBoolean flags in 500 ms sleeps until callbacks from the handler
 * (respConnectedAgents, respHandshake, respBeginRecordingOrPlayback) clear them or a timeout
 * expires. Incoming playback images are queued by respPlaybackImage. execute blocks on that queue,
 * builds a Request through the handler, and publishes the metadata and tokens as test state.
 * destroy raises the stop flag, sends END_VIRTUALIZATION, pauses, cleans up the handler and
 * interrupts any thread waiting on the queue.
 */
package com.obvelor.lisa.vse.stateful.protocol.cics;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.remote.mainframe.pdu.AbstractMainframePDU;
import com.obvelor.lisa.remote.mainframe.pdu.ConnectionList;
import com.obvelor.lisa.remote.mainframe.pdu.ProgramStatus;
import com.obvelor.lisa.remote.mainframe.pdu.ProgramUpdate;
import com.obvelor.lisa.remote.mainframe.pdu.SystemInformation;
import com.obvelor.lisa.remote.mainframe.pdu.cicsimagecommand.AbstractCICSImageCommand;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.lisa.vse.stateful.BaseListenStep;
import com.obvelor.lisa.vse.stateful.model.Request;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * The CICS VSE "listen" step. Most of CICS communication is in the private CICSProtocolHandler
 * attribute "protocolHandler".
 */
@Step(nameKey = "com.obvelor.lisa.vse.stateful.protocol.cics.CICSListenStep.name",
        descriptionKey = "com.obvelor.lisa.vse.stateful.protocol.cics.CICSListenStep.description",
        moduleKey = "com.obvelor.lisa.vse.ModuleVSE",
        category = "virtServEnvNodes",
        controller = "com.obvelor.lisa.vse.stateful.protocol.cics.CICSListenStepController",
        editor = "com.obvelor.lisa.vse.stateful.protocol.cics.CICSListenStepEditor",
        iconSmall = "com.obvelor.lisa.vse.ModuleVSE#autogen.vse.stateful.protocol.cics.CICSListenStepController.str.1",
        iconLarge = "com.obvelor.lisa.vse.ModuleVSE#autogen.vse.stateful.protocol.cics.CICSListenStepController.str.2")
public final class CICSListenStep extends BaseListenStep implements CICSProtocolUser {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";

    private static final Logger log = LoggerFactory.getLogger(CICSListenStep.class);

    public static final String TYPE_NAME = ModuleLegacy.resources.get("vse.cics.listen.node.name");

    @NonNls
    static final String REQUEST_METADATA_PROPERTY = "lisa.vse.cics.request.metadata";
    @NonNls
    static final String COMMAND_TYPE_PROPERTY = "lisa.vse.cics.command.type";
    @NonNls
    static final String PLAYBACK_TOKEN_PROPERTY = "lisa.vse.cics.playback.token";
    @NonNls
    static final String AGENT_TOKEN_PROPERTY = "lisa.vse.cics.agent.token";
    @NonNls
    static final String CLIENT_TOKEN_PROPERTY = "lisa.vse.cics.client.token";
    @NonNls
    static final String PROTOCOL_HANDLER_PROPERTY = "lisa.vse.cics.protocol.handler";

    private CICSProtocolHandler protocolHandler = null;
    /**
     * Created with no capacity, so offer() fails only at the default Integer.MAX_VALUE capacity.
     */
    private LinkedBlockingQueue<AbstractCICSImageCommand> playbackQueue
            = new LinkedBlockingQueue<AbstractCICSImageCommand>();
    private TestExec testExec;
    /**
     * These flags are cleared by handler callbacks and read by the polling loops in
     * initEnvironment, so they are atomic.
     */
    private AtomicBoolean waitingForHandshake = new AtomicBoolean(true);
    private AtomicBoolean waitingForResponse = new AtomicBoolean(true);
    private AtomicBoolean playbackError = new AtomicBoolean(false);
    /**
     * Read and written only inside synchronized(this), so initialization runs once across
     * concurrent executions.
     */
    private boolean playbackInitialized = false;
    /**
     * Volatile so destroy, on another thread, sees which thread is blocked in take() and can
     * interrupt it.
     */
    private volatile Thread currentThread = null;
    private AtomicBoolean isStopping = new AtomicBoolean(false);

    /**
     * Creates a CICS listen step with its own protocol handler.
     */
    public CICSListenStep() {
        // The handler receives this step as its CICSProtocolUser, so its responses come back to
        // the resp* methods below.
        protocolHandler = new CICSProtocolHandler(this);
    }

    @Override
    public void initialize(final TestCase testCase, final Element element) {
        super.initialize(testCase, element);
        // Restores the handler's resource name and program list from the step's XML element.
        protocolHandler.setResourceName(element);
        protocolHandler.setProgramsToVirtualize(element);
    }

    @Override
    public void prepare(TestCase testCase) throws LisaException {
        super.prepare(testCase);
    }

    /**
     * Perform the Synch/Asynch requests to the agent manager to make sure the agent is still up, to send the
     * agent the programs that are to be played back, and finally to set the agent to playback mode.
     *
     * @return <code>true</code> if initialization failed, <code>false</code> otherwise
     */
    private boolean initEnvironment(final TestExec testExec) {
        // Both flags are re-armed before the request so values left from an earlier attempt are
        // not counted.
        waitingForResponse.set(true);
        waitingForHandshake.set(true);
        protocolHandler.reqConnectedAgents();
        // Each timeout unit is one 500 ms sleep, so a value of N waits about N/2 seconds.
        int tcTimeout = Rules.getCICSLinkTimeout();
        while (waitingForResponse.get()) {
            try {
                // Interruption is ignored; only the flag or the timeout ends the wait.
                Thread.sleep(500);
            } catch (InterruptedException ei) {
            }
            if (--tcTimeout <= 0) {
                break;
            }
        }

        // Handshake failure is checked first, so if neither reply arrived, Error.05 is reported
        // rather than Error.01.
        if (waitingForHandshake.get()) {
            raiseNodeFailedEvent(testExec, this.getOnError(), this.getName(),
                    ModuleVSE.resources.get("Mainframe.CICSLink.ListenStep.Error.05"), null);
            return true;
        }
        if (waitingForResponse.get()) {
            raiseNodeFailedEvent(testExec, this.getOnError(), this.getName(),
                    ModuleVSE.resources.get("Mainframe.CICSLink.ListenStep.Error.01"), null);
            return true;
        }

        //send programs to agent
        waitingForResponse.set(true);
        // Cleared so a failure from an earlier attempt does not abort this one.
        playbackError.set(false);
        protocolHandler.reqRecordingOrPlaybackStartOrStopMessages(ProgramUpdate.Programs.Mode.BEGIN_PLAYBACK);
        tcTimeout = Rules.getCICSLinkTimeout();
        while (waitingForResponse.get()) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ei) {
            }
            if (--tcTimeout <= 0) {
                break;
            }
        }
        if (waitingForResponse.get()) {
            raiseNodeFailedEvent(testExec, this.getOnError(), this.getName(),
                    ModuleVSE.resources.get("Mainframe.CICSLink.ListenStep.Error.02"), null);
            return true;
        }
        // The callback has already logged the errors and raised the failure, so no second event is
        // raised.
        if (playbackError.get()) {
            return true;
        }

        // Set only after both phases succeed, so a failed initialization is retried on the next
        // execute.
        playbackInitialized = true;
        return false;
    }

    @Override
    public void respConnectedAgents(final SystemInformation si) {
        // Only a reply from the CONTROL system ends the first wait; other system types are
        // ignored.
        if (si.getSysType() == SystemInformation.SysInfoType.CONTROL) {
            waitingForResponse.set(false);  // if just connected to control sys notify waitingForResponse
        }
    }

    @Override
    public void respBeginRecordingOrPlayback(final HashMap<SystemInformation, ArrayList<ProgramUpdate.Programs>> errorList, final ArrayList<SystemInformation> timeouts) {
        // Cleared before any error handling so the polling loop in initEnvironment stops waiting
        // even when errors are reported.
        waitingForResponse.set(false);

        // Success requires both the error map and the timeout list to be null or empty.
        if ((errorList == null) || (errorList.size() == 0)) {
            if ((timeouts == null) || (timeouts.size() == 0)) {
                return;
            }
        }

        playbackError.set(true);

        if (timeouts != null && timeouts.size() > 0) {
            log.error(MessageFormat.format("There were timeouts from {0} region(s).", timeouts.size()));

            String fmtMsg = "Region {0}, LPAR {1}, CICSPlex {2}, User {3}";

            for (SystemInformation currRegion : timeouts) {
                log.error(MessageFormat.format(fmtMsg,
                        currRegion.getApplID(),
                        currRegion.getLpar(),
                        currRegion.getCicsplex(),
                        currRegion.getUserGroup()));
            }
        }

        if (errorList != null && errorList.size() > 0) {
            log.error(MessageFormat.format("There were {0} error(s) with Playback start requests.", errorList.size()));
            String fmtMsgRegion = "Region {0}, LPAR {1}, CICSPlex {2}, User {3}";
            String fmtMsgProgram = "     Program {0}: {1}";

            for (Map.Entry<SystemInformation, ArrayList<ProgramUpdate.Programs>> program : errorList.entrySet()) {
                SystemInformation currRegion = program.getKey();

                log.error(MessageFormat.format(fmtMsgRegion,
                        currRegion.getApplID(),
                        currRegion.getLpar(),
                        currRegion.getCicsplex(),
                        currRegion.getUserGroup()));

                for (ProgramUpdate.Programs currProgram : program.getValue()) {
                    log.error(MessageFormat.format(fmtMsgProgram, currProgram.getProgram(), currProgram.getResponse().toString()));
                }
            }
        }
        // Uses the TestExec saved by the latest execute call, since this callback gets none.
        raiseNodeFailedEvent(testExec, this.getOnError(), this.getName(),
                ModuleVSE.resources.get("Mainframe.CICSLink.ListenStep.Error.04"), null);
    }

    /**
     * Waits for the next CICS playback image and turns it into the request of this step.
     *
     * @param testExec    The current {@link TestExec} that will house the {@link Request}.
     * @throws TestRunException if there is an exception simulation the VSD.
     */
    @Override
    protected void execute(final TestExec testExec) throws TestRunException {
        // Saved for callbacks and the interrupt path, which have no TestExec argument.
        this.testExec = testExec;
        traceVSResourceName(getVSResourceName(testExec.getTestCase()));

        // Cleared so destroy does not interrupt this thread while it is outside the queue wait.
        currentThread = null;
        // A stop requested before this run routes straight to the "end" node without initializing.
        if (isStopping.get()) {
            testExec.setNextNode("end");
            return;
        }
        try {
            // Also serializes initialization with the END_VIRTUALIZATION message sent in destroy.
            synchronized (this) {
                //add protocol only once
                if (!playbackInitialized) {
                    if (initEnvironment(testExec)) {
                        return;
                    }
                }
            }

            testExec.setStateValue(PROTOCOL_HANDLER_PROPERTY, protocolHandler);
            AbstractCICSImageCommand pdu = null;

            // Checked again because initialization can take as long as two timeouts.
            if (isStopping.get()) {
                testExec.setNextNode("end");
                return;
            }
            // Published just before blocking so destroy can interrupt exactly this wait.
            currentThread = Thread.currentThread();
            try {
                // Blocks with no timeout until an image arrives or the thread is interrupted.
                pdu = playbackQueue.take();
            } catch (InterruptedException ex) {
                // An interrupt, normally from destroy, ends the run at the "end" node.
                this.testExec.setNextNode("end");
                return;
            }
            currentThread = null;
            //Create an empty request, generate data protocol
            Request request = new Request();
            protocolHandler.buildTransactionRequest(pdu, request);
            // Puts the request metadata, command type and the three tokens into test state under
            // the keys above, where later steps in the same execution can read them.
            testExec.setStateObject(REQUEST_METADATA_PROPERTY, request.getMetaData());
            testExec.setStateObject(COMMAND_TYPE_PROPERTY, pdu.getCICSCommandType().getValue());
            testExec.setStateObject(PLAYBACK_TOKEN_PROPERTY, pdu.getPlaybackToken());
            testExec.setStateObject(AGENT_TOKEN_PROPERTY, pdu.getAgentIdentifier());
            testExec.setStateObject(CLIENT_TOKEN_PROPERTY, pdu.getClientToken());
            setRequest(testExec, request);
        } catch (Throwable th) {
            final String message = th.toString();
            raiseNodeFailedEvent(testExec, this.getOnError(), this.getName(), message, th);
        }
    }

    /**
     * Ends virtualization, calls <code>CICSProtocolHandler.cleanup()</code> and then calls the super's
     * <code>destroy(testExec)</code>
     */
    @Override
    public void destroy(final TestExec testExec) {
        // Set first so execute and respPlaybackImage stop taking new work while shutdown proceeds.
        isStopping.set(true);
        if (protocolHandler != null) {
            synchronized (this) {
                // Synchronized so the stop message cannot interleave with an initialization in
                // progress.
                protocolHandler.reqRecordingOrPlaybackStartOrStopMessages(ProgramUpdate.Programs.Mode.END_VIRTUALIZATION);
            }
            try {
                // A fixed four-second pause runs before the handler is cleaned up; the else branch
                // pauses the same length.
                Thread.sleep(4000);
            } catch (InterruptedException ex) {
            }
            protocolHandler.cleanup();
            // With the handler gone, getVSResourceName returns an empty string.
            protocolHandler = null;
        } else {
            try {
                Thread.sleep(4000);
            } catch (InterruptedException ex) {
            }
        }
        // Releases an execute blocked in take(); it then routes to "end".
        if (currentThread != null) {
            currentThread.interrupt();
        }
        super.destroy(testExec);
    }

    /**
     * Writes the XML for this CICS VSE step plus the "subclass" data
     *
     * @param out Writer to write to
     */
    @Override
    public void writeSubXML(final PrintWriter out) {
        super.writeSubXML(out);
        // The handler's own configuration follows the base step XML.
        protocolHandler.writeSubXML(out);
    }

    /**
     * {@inheritDoc}
     */
    public String getTypeName() {
        return TYPE_NAME;
    }

    /**
     * Accessor for the protocol handler.
     *
     * @return Returns the currently-active protocol handler
     */
    public CICSProtocolHandler getProtocolHandler() {
        return protocolHandler;
    }

    /**
     * Set the protocolHandler
     *
     * @param protocolHandler the protocolHandler to set
     */
    public void setProtocolHandler(CICSProtocolHandler protocolHandler) {
        this.protocolHandler = protocolHandler;
    }

    /**
     * Joins "item 2.item 0" of each target row with " : ". For example, rows [P1, x, R1] and [P2,
     * x, R2] give "R1.P1 : R2.P2", which is passed to the resource string.
     */
    public String getVSResourceName(final TestCase test) {
        if (protocolHandler == null) {
            return "";
        } else {
            ArrayList<ArrayList<Object>> allTargets = protocolHandler.getProgramsToVirtualize();
            StringBuilder targetName = new StringBuilder();
            for (ArrayList<Object> curr : allTargets) {
                if (targetName.length() > 0) {
                    targetName.append(" : ");
                }
                targetName.append(curr.get(2));
                targetName.append(".");
                targetName.append(curr.get(0));
            }
            return ModuleVSE.resources.get("com.obvelor.lisa.vse.stateful.protocol.cics.CICSListenStep.vs.resource.name", targetName.toString());
        }
    }

    // methods that implement CICSProtocolUser
    /**
     * {@inheritDoc}
     */
    @Override
    public void respHandshake(final boolean goodHandshake) {
        // A bad handshake leaves the flag set, so initEnvironment reports Error.05 once its wait
        // ends.
        if (goodHandshake) {
            waitingForHandshake.set(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void respConnectionsForRegion(final byte[] link, final String agent, final ArrayList<ConnectionList.Connections> connectionList) {
        // ignore
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void respProgramsForRegion(final byte[] link, final String region, final ArrayList<String> programList) {
        //ignore
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cleanup() {
        // ignore
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void respPlaybackImage(final AbstractCICSImageCommand pdu) {
        // Images arriving after a stop are dropped rather than queued.
        if (isStopping.get()) {
            return;
        }
        if (!playbackQueue.offer(pdu)) {
            log.error(MessageFormat.format("Playback queue is full... message discarded: {0}", ((AbstractMainframePDU) pdu).toString()));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void respVirtualizedPrograms(final ProgramStatus pdu) {
        //ignore
    }
}
