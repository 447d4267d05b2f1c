/*
 * Listen step for a virtual service that receives RFC calls through a JcoPlayback. Its four
 * connection settings are read from and written to the step XML. execute resolves them against the
 * test state and gets the playback from JcoPlaybackCache; on the first run for a client it
 * registers interest and loads the function templates found in the test's service images. It then
 * polls the playback until a pending function arrives, stores its function, response queue and
 * request in the test state, and returns. destroy releases every registered interest and resets
 * the resource name once the playback has stopped.
 */
package com.ca.sv.protocol.jcorfc.listen;

import com.ca.sv.protocol.jcorfc.JcoRfcProtocol;
import com.ca.sv.protocol.jcorfc.connector.JcoPlayback;
import com.ca.sv.protocol.jcorfc.connector.JcoPlaybackCache;
import com.ca.sv.protocol.jcorfc.connector.JcoTemplateToTransaction;
import com.ca.sv.protocol.jcorfc.connector.PendingFunction;
import com.google.common.base.Joiner;
import com.obvelor.lisa.VSE;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.coordinator.VirtualService;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.BaseListenStep;
import com.obvelor.lisa.vse.stateful.ConversationalStep;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionNode;
import com.obvelor.lisa.vse.stateful.model.xml.ServiceImageContext;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;

import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

@Step
(
    nameKey=        "vse.protocol.jcorfc.listen.JcoRfcListenStep.name",
    descriptionKey= "vse.protocol.jcorfc.listen.JcoRfcListenStep.description",
    moduleKey=      "com.obvelor.lisa.vse.ModuleVSE",
    category=       "virtServEnvNodes",
    controller=     "com.ca.sv.protocol.jcorfc.listen" + ".JcoRfcListenStepController",
    editor=         "com.ca.sv.protocol.jcorfc.listen" + ".JcoRfcListenStepEditor",
    iconSmall=      "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse",
    iconLarge=      "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse.lg"
)
public class
    JcoRfcListenStep
extends
    BaseListenStep
{
    @NonNls
    public static final String copyrightNotice =
        "Copyright 2013 Example Vendor.  All rights reserved";

    private static final Logger log =
        LoggerFactory.getLogger(JcoRfcListenStep.class);

    @NonNls
    private static final String TYPE_NAME = ModuleVSE.resources.get
        ("vse.protocol.jcorfc.listen.JcoRfcListenStep.type");

    @NonNls
    public static final String GENERATED_NAME = ModuleVSE.resources.get
        ("com.ca.sv.protocol.jcorfc.listen.JcoRfcListenStep.generatedname");

    @NonNls
    public static final String RESOURCE_NAME = ModuleVSE.resources.get
        ("com.ca.sv.protocol.jcorfc.resourcename");

    @NonNls
    private static final String GENERIC_RESOURCE_NAME = ModuleVSE.resources.get
        ("com.ca.sv.protocol.jcorfc.genericresourcename");

    // State key prefix; the full key is this prefix, a dot and the resolved client name, so client
    // SYS1 gives lisa.vse.jcorfc.registered.interest.SYS1. deregisterInterestInAllPlaybacks
    // depends on that layout to recover the client name.
    @NonNls
    static final String REGISTERED_INTEREST_PROPERTY =
        "lisa.vse.jcorfc.registered.interest";

    // State key under which execute stores the response queue of the pending function.
    @NonNls
    public static final String RESPONSE_QUEUE = "lisa.vse.jcorfc.response.queue";

    // Used both when the playback cannot be obtained and when the playback refuses an interest
    // registration.
    public static final String ERROR_INITIALIZING_JCO_CONNECTION =
        ModuleVSE.resources.get
            ("vse.protocol.jcorfc.listen.JcoRfcListenStep.jco.initialization.error");

    public static final String ERROR_ADDING_TEMPLATES_TO_JCO_REPOSITORY =
        ModuleVSE.resources.get
            ("vse.protocol.jcorfc.listen.JcoRfcListenStep.jco.template.error");

    public static final String COULD_NOT_UPDATE_CAPACITY_ON_JCO_LISTENER =
        ModuleVSE.resources.get
            ("vse.protocol.jcorfc.listen.JcoRfcListenStep.jco.update.capacity.error");

    // volatile so that the write made by destroy is seen by a thread looping in execute.
    private volatile boolean iAmShutdown;
    // These settings hold the raw text from the step XML; execute resolves each through
    // parseInState before use.
    private String     systemName;
    private String     propertyFile;
    private String     repositoryName;
    private String     repositoryPropertyFile;

    public
        JcoRfcListenStep
        ()
    {
        super();
        iAmShutdown = false;
    }

    public
        void
        initialize
        (TestCase testCase,
         Element element)
    {
        // The superclass parses its own part first; each child element name here must match the
        // one writeSubXML writes, or a saved step loses that value when reloaded.
        super.initialize(testCase,element);
        setSystemName
            (XMLUtils.findChildGetItsText(element,"clientRFCDestinationName"));
        setPropertyFile
            (XMLUtils.findChildGetItsText(element,"clientRFCDestinationPropsFile"));
        setRepositoryName
            (XMLUtils.findChildGetItsText(element,"repositoryRFCDestinationName"));
        setRepositoryPropertyFile
            (XMLUtils.findChildGetItsText(element,"repositoryRFCDestinationPropsFile"));
    }

    public
        void
        writeSubXML
        (PrintWriter out)
    {
        super.writeSubXML(out);
        XMLUtils.streamTagAndChild(out,"clientRFCDestinationName",getSystemName());
        XMLUtils.streamTagAndChild(out,"clientRFCDestinationPropsFile",getPropertyFile());
        XMLUtils.streamTagAndChild(out,"repositoryRFCDestinationName",getRepositoryName());
        XMLUtils.streamTagAndChild(out,"repositoryRFCDestinationPropsFile",getRepositoryPropertyFile());
        out.flush();
    }

    public
        void
        prepare
        (TestCase test)
        throws
            LisaException
    {
        super.prepare(test);
        // Until execute knows the client, the service resource name is the generic one.
        setVSResourceName(GENERIC_RESOURCE_NAME, null);
    }

    protected
        void
        execute
        (TestExec testExec)
        throws
            TestRunException
    {
        // All four settings are resolved against this execution's state each time the step runs.
        String clientParsed    = testExec.parseInState(getSystemName());
        String propFile        = testExec.parseInState(getPropertyFile());
        String repoName        = testExec.parseInState(getRepositoryName());
        String repoPropsFile   = testExec.parseInState(getRepositoryPropertyFile());

        log.debug
            ("Instance {} executing for client {}",
             testExec.getInstance(),
             clientParsed);

        JcoPlayback playback = null;

        try {
            // A failure to create or fetch the playback arrives as an ExecutionException and is
            // rethrown as a TestRunException with the initialization message.
            playback =
                JcoPlaybackCache.getOrCreate
                (clientParsed,
                 propFile,
                 repoName,
                 repoPropsFile);
        }
        catch (ExecutionException e) {
            throw new TestRunException
                (ERROR_INITIALIZING_JCO_CONNECTION, e);
        }

        // Registration and template loading happen only on the first execution for a client in
        // this state; later executions find the stored marker and skip both until destroy removes
        // the marker.
        if (!alreadyInterested(testExec, clientParsed)) {
            registerInterest(testExec, clientParsed, playback);
            loadFunctionsFromAllServiceImages(playback, testExec.getTestCase());
        }

        // Capacity and resource name are refreshed on every execution, not only the first.
        updateConcurrentCapacityForPlayback(playback, testExec);

        updateVSResourceName(clientParsed, testExec);

        // Keeps asking the playback for a pending function until one arrives, the playback stops
        // running, or destroy sets iAmShutdown; in the last two cases execute returns without
        // setting a request.
        while (playback.isRunning() && !iAmShutdown) {
            PendingFunction pending = playback.getNextPendingFunction();

            if (pending != null) {
                // The response queue goes under RESPONSE_QUEUE and the function through
                // JcoRfcProtocol, so later steps of the same execution can read both from state.
                setQueueInTestExec(pending.getResponseQueue(), testExec);
                JcoRfcProtocol.setFunctionInTestExec(pending.getFunction(), testExec);
                setRequest(testExec, pending.getRequest());
                return;
            }
        }
    }

    // Looks for the marker stored by registerInterest under the prefix-dot-client key; any
    // non-null value counts.
    private
        boolean
        alreadyInterested
        (TestExec testExec,
         String clientParsed)
    { return testExec.getStateObject(REGISTERED_INTEREST_PROPERTY +
                                     '.' +
                                     clientParsed) != null; }

    private
        void
        registerInterest
        (TestExec testExec,
         String clientParsed,
         JcoPlayback playback)
        throws
            TestRunException
    {
        log.debug
            ("Registering interest for instance {}", testExec.getInstance());

        // This same instance is stored in state and later passed to deregisterInterest, tying the
        // registration to this execution.
        Object interested = new Object();

        // A refused registration is reported as an initialization failure and nothing is stored,
        // so the next execute tries to register again.
        if (!playback.registerInterest(interested)) {
            throw new TestRunException(ERROR_INITIALIZING_JCO_CONNECTION, null);
        }

        testExec.setStateObject
            (REGISTERED_INTEREST_PROPERTY + '.' + clientParsed, interested);
    }

    private
        void
        loadFunctionsFromAllServiceImages
        (JcoPlayback playback,
         TestCase     testCase)
        throws
            TestRunException
    {
        // Each conversational node in the test is checked; its VSI source is resolved against the
        // launch state, and nodes with an empty source are skipped.
        for (TestNode node : testCase.getNodes().values()) {
            if (node instanceof ConversationalStep) {
                final String vsiSource =
                    TestExec.parseInState
                        (((ConversationalStep) node).getVSISource(),
                         testCase.getLaunchState());
                if (!StrUtil.isEmpty(vsiSource)) {
                    loadFunctionsFromServiceImage
                        (playback, ServiceImageContext.readServiceImage(vsiSource));
                }
            }
        }
    }

    private
        void
        loadFunctionsFromServiceImage
        (JcoPlayback playback,
         ServiceImage serviceImage)
        throws
            TestRunException
    {
        // add and register every template transaction found in the
        // stateless transactions of the image
        for (TransactionNode transNode : serviceImage.getStatelessTransactions()) {
            for (Transaction transaction : transNode.getSpecifics()) {
                if (log.isDebugEnabled()) {
                    log.debug("Examining transaction {}", transaction.toJSONString());
                }
                // Non-template transactions are skipped silently; a template that parses to null
                // is logged at debug and skipped, while a registration failure aborts the whole
                // load.
                if (JcoTemplateToTransaction.isATemplate(transaction)) {
                    log.debug("Found a template");
                    JCoFunctionTemplate template =
                        JcoTemplateToTransaction.parse(transaction);

                    if (template != null) {
                        VSE.info(null, "Adding template", template.toString());
                        // Adding comes before registering, and a JCoException from registering is
                        // logged and rethrown as a TestRunException, leaving the remaining
                        // templates unprocessed.
                        playback.addTemplate(template);
                        try {
                            playback.registerFunction(template.getName());
                        }
                        catch (JCoException e) {
                            log.error(ERROR_ADDING_TEMPLATES_TO_JCO_REPOSITORY, e);
                            throw new TestRunException(ERROR_ADDING_TEMPLATES_TO_JCO_REPOSITORY, e);
                        }
                    }
                    else {
                        log.debug("Couldn't create template from the response");
                    }
                }
            }
        }
    }

    private
        void
        updateConcurrentCapacityForPlayback
        (JcoPlayback playback,
         TestExec testExec)
    {
        // Capacity stays unchanged when there is no execution or no VirtualService under
        // LISA_VIRTUAL_SERVICE; a RemoteException is only logged and does not stop the step.
        if (testExec == null) { return; }

        VirtualService vs =
            (VirtualService) testExec.getStateObject
                ("LISA_VIRTUAL_SERVICE");

        if (vs == null) { return; }

        try {
            playback.setCapacity(vs.getConcurrentCapacity());
        }
        catch (RemoteException e) {
            log.error(COULD_NOT_UPDATE_CAPACITY_ON_JCO_LISTENER, e);
        }
    }

    private
        void
        updateVSResourceName
        (String clientParsed,
         TestExec testExec)
    {
        // RESOURCE_NAME is a MessageFormat pattern whose {0} takes the resolved client; a pattern
        // "RFC {0}" with client SYS1 would give "RFC SYS1".
        setVSResourceName(MessageFormat.format(RESOURCE_NAME, clientParsed), testExec);
    }

    private
        void
        setQueueInTestExec
        (BlockingQueue<JCoFunction> responseQueue, TestExec testExec)
    { testExec.setStateValue(RESPONSE_QUEUE, responseQueue); }

    public
        void
        destroy
        (TestExec testExec)
    {
        log.debug("Shutting down instance {}", testExec.getInstance());

        // The flag is set first so that an execute still polling on this step stops at its next
        // loop check.
        iAmShutdown = true;

        //  Deregister interest wherever it was registered.
        deregisterInterestInAllPlaybacks(testExec);

        // Only the playback for the step's own client is checked; if it is missing or not running,
        // the resource name falls back to the generic one.
        JcoPlayback playback =
            JcoPlaybackCache.getInstance(testExec.parseInState(getSystemName()));

        if (playback == null || !playback.isRunning()) {
            setVSResourceName(GENERIC_RESOURCE_NAME, null);
        }

        super.destroy(testExec);
    }

    private
        void
        deregisterInterestInAllPlaybacks
        (TestExec testExec)
    {
        // Every state key with the interest prefix is scanned, so interests registered for several
        // clients are all released.
        List<String> failedToStop = new ArrayList<String>();

        for (String propKey : testExec.getAllState().keySet()) {
            if (propKey.startsWith(REGISTERED_INTEREST_PROPERTY)) {
                Object interested = testExec.getStateObject(propKey);
                if (interested != null) {
                    String client =
                        propKey.substring(REGISTERED_INTEREST_PROPERTY.length() + 1);
                    log.debug
                        ("Instance {} found interest for {}",
                         testExec.getInstance(),
                         client);
                    JcoPlayback playback = JcoPlaybackCache.getInstance(client);
                    if (playback != null) {
                        // A playback that refuses to deregister is collected so that all failures
                        // are logged together after the loop.
                        if (!playback.deregisterInterest(interested)) {
                            failedToStop.add(client);
                        }
                    }
                }
                // The key is removed whether deregistration succeeded or not, and even when no
                // playback was found, so a later execute registers afresh.
                testExec.removeState(propKey);
            }
        }

        if (!failedToStop.isEmpty()) {
            Joiner joiner = Joiner.on(", ");
            log.error
                ("Could not stop {}",
                 joiner.join(failedToStop));
        }
    }

    public
        String
        getTypeName
        ()
        throws
            Exception
    { return TYPE_NAME; }

    // With a client destination set, the name is GENERATED_NAME formatted with that raw,
    // unresolved value; otherwise the superclass name is used.
    public
        String
        generateName
        ()
    { return ((!StrUtil.isEmpty(getSystemName())) ?
                  MessageFormat.format(GENERATED_NAME, getSystemName()) :
                  super.generateName()); }

    public String getPropertyFile() { return propertyFile; }
    public String getSystemName() { return systemName; }
    public void setPropertyFile(String systemName) { propertyFile = systemName; }
    public void setSystemName(String destination) { systemName = destination; }
    public String getRepositoryName() { return repositoryName; }
    public void setRepositoryName(String repositoryName) { this.repositoryName = repositoryName; }
    public String getRepositoryPropertyFile() { return repositoryPropertyFile; }
    public void setRepositoryPropertyFile(String repositoryPropertyFile) { this.repositoryPropertyFile = repositoryPropertyFile; }
}
