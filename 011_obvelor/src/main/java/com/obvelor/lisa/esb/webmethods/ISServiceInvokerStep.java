package com.obvelor.lisa.esb.webmethods;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.esb.webmethods.idata.IDataUtils;
import com.obvelor.lisa.esb.webmethods.idata.IDataWrapper;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisaint.PathfinderSupport;
import com.obvelor.lisaint.webmethods.IntegrationServerFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.wm.app.b2b.client.Context;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.PrintWriter;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

@Step(nameKey = "com.obvelor.lisa.esb.webmethods.ISServiceInvokerStep.name",
        descriptionKey = "com.obvelor.lisa.esb.webmethods.ISServiceInvokerStep.description",
        moduleKey = "com.obvelor.lisa.esb.ModuleESB",
        category = "webMethods",
        controller = "com.obvelor.lisa.esb.webmethods.ISServiceInvokerStepController",
        editor = "com.obvelor.lisa.esb.webmethods.ISServiceInvokerStepEditor",
        iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms",
        iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms.lg")
public class ISServiceInvokerStep extends TestNode implements StepWithErrorHandler {
    /**
     * Step that calls a webMethods Integration Server service and stores the reply as the last
     * response, either as an IDataWrapper or as XML.
     */
    @NonNls
    public static final String NAME = "IntegrationServerInvoker";
    private static final String HOST_TAG = "hostUrl";
    @NonNls
    private static final String HOST_USER = "hostUser";
    @NonNls
    private static final String HOST_PWD = "hostPwd";
    @NonNls
    private static final String HOST_IFC = "ifc";
    @NonNls
    private static final String HOST_SVC = "svc";
    private static final String IDATA_KEY = "idataKey";
    @NonNls
    private static final String ERROR_NODE = "onError";

    /**
     * Tag used as the container of the version attribute.
     */
    private static final String VERSION_TAG = "issversion";

    /**
     * Tag to hold the response handling flag.
     */
    private static final String RSP_TYPE_TAG = "responseType";
    /**
     * Tag to hold the input handling flag.
     */
    private static final String INPUT_TYPE_TAG = "inputType";
    /**
     * Tag to hold the stored input pipeline.
     */
    private static final String INPUT_PIPELINE_TAG = "inputPipeline";


    @NonNls
    public static final String RSP_XML = "XML";
    @NonNls
    public static final String RSP_IDATA = "IDATA";
    @NonNls
    public static final String INPUT_PROPERTY_TYPE = "PROP";
    @NonNls
    public static final String INPUT_IDATA_TYPE = "IDATA";


    private String host;
    private String user;
    private String password;
    private String ifc;
    private String svc;
    private String idataPropertyKey;
    private String onError = "abort";

    /**
     * Identifier for the version of the step. Used for backwards compatibility. Default to 2.
     */
    private String issversion = "2";
    /**
     * Response type indicator used to control the format we store in memory. XML or IDATA are the currently supported
     * types. Default is to leave the IData object in tact.
     */
    private String repsonseType = RSP_IDATA;
    /**
     * Input type indicator used to control what we take as the input for executing the service. PROP, IDATA are the
     * currently supported types.
     */
    private String inputType = INPUT_IDATA_TYPE;
    /**
     * If the input type is IDATA then this is where we store the values directly. If input type is property we won't
     * use this field.
     */
    private IData inputPipeline;

    public String getTypeName() {
        return ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStep.str.9");
    }

    @Override
    public void initialize(TestCase test, Element node) throws TestDefException {
        host = XMLUtils.findChildGetItsText(node, HOST_TAG);
        user = XMLUtils.findChildGetItsText(node, HOST_USER);
        password = XMLUtils.findChildGetItsText(node, HOST_PWD);
        ifc = XMLUtils.findChildGetItsText(node, HOST_IFC);
        svc = XMLUtils.findChildGetItsText(node, HOST_SVC);
        // backwards compatibility: the misspelled tag is read first
        idataPropertyKey = XMLUtils.findChildGetItsText(node, "idatdKey");

        if (StrUtil.isEmpty(idataPropertyKey)) {
            idataPropertyKey = XMLUtils.findChildGetItsText(node, IDATA_KEY);
        }

        // Always accept this param
        onError = XMLUtils.findChildGetItsText(node, ERROR_NODE);

        // Lookup our version flag. If null we are loading something older.
        String tmp = XMLUtils.findChildGetItsText(node, VERSION_TAG);
        // Files written before the version tag existed are recognised by having a host but no
        // version, and are loaded as version 1.
        if (StrUtil.isEmpty(tmp) && !StrUtil.isEmpty(host)) {
            // There is a host but no version? Set version 1.
            issversion = "1";
        } else if (!StrUtil.isEmpty(tmp)) {
            // There was a version set us to that.
            issversion = tmp;
        } // else we leave the default which is version2


        // Applies to both version 1 and version 2
        tmp = XMLUtils.findChildGetItsText(node, RSP_TYPE_TAG);
        if (StrUtil.isEmpty(tmp)) {
            // Version 1 files had no type tags: their response defaults to IDATA and their input
            // defaults to a state property, while version 2 keeps the field defaults.
            if (issversion.equals("1")) {
                repsonseType = RSP_IDATA;
            }// else leave the default
        } else {
            repsonseType = tmp;
        }

        tmp = XMLUtils.findChildGetItsText(node, INPUT_TYPE_TAG);
        if (StrUtil.isEmpty(tmp)) {
            if (issversion.equals("1")) {
                inputType = INPUT_PROPERTY_TYPE;
            } // else leave the default
        } else {
            inputType = tmp;
        }

        tmp = XMLUtils.findChildGetItsText(node, INPUT_PIPELINE_TAG);
        if (StrUtil.isEmpty(tmp)) {
            inputPipeline = null;
        } else {
            try {
                // The pipeline is stored as encoded IData XML; writeSubXML encodes it the same
                // way, so both sides must change together.
                inputPipeline = IDataUtils.getIDataFromXML(XMLUtils.decodeString(tmp));
            } catch (Exception e) {
                throw new TestDefException(ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStep.str.10"), e);
            }
        }
    }

    public void writeSubXML(PrintWriter pw) {
        XMLUtils.streamTagAndChild(pw, HOST_TAG, host);
        XMLUtils.streamTagAndChild(pw, HOST_USER, user);
        XMLUtils.streamTagAndChild(pw, HOST_PWD, password);
        XMLUtils.streamTagAndChild(pw, HOST_IFC, ifc);
        XMLUtils.streamTagAndChild(pw, HOST_SVC, svc);
        XMLUtils.streamTagAndChild(pw, IDATA_KEY, idataPropertyKey);
        XMLUtils.streamTagAndChild(pw, ERROR_NODE, onError);

        // Write the VERSION
        XMLUtils.streamTagAndChild(pw, VERSION_TAG, issversion);

        // Write the output data handler
        XMLUtils.streamTagAndChild(pw, RSP_TYPE_TAG, repsonseType);

        // Write the input data handler
        XMLUtils.streamTagAndChild(pw, INPUT_TYPE_TAG, inputType);

        // store the input pipeline as encoded IData XML
        if (inputPipeline != null) {
            try {
                String xml = IDataUtils.getXMLFromIData(inputPipeline);
                XMLUtils.streamTagAndChild(pw, INPUT_PIPELINE_TAG, XMLUtils.encodeString(xml));
            } catch (Exception e) {
                // A pipeline that fails to serialize is only logged, so the saved test drops the
                // pipeline without any error reaching the caller.
                cat.error("Failed writing IData object to test case. ", e);
            }
        }

    }

    public void execute(TestExec ts) throws TestRunException {
        if (!verifyClassesAvailable()) {
            throw new TestRunException(ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStep.str.11"), null);
        }

        try {
            String phost = ts.parseInState(host);
            String puser = ts.parseInState(user);
            String ppassword = ts.parseInState(password);
            String pifc = ts.parseInState(ifc);
            String psvc = ts.parseInState(svc);
            String pidataPropertyKey = idataPropertyKey;

            // Host is not parsed through state here, so the event shows the raw value while the
            // call itself uses phost.
            ts.raiseEvent(TestEvent.EVENT_NODE_TARGET, name, host + "/" + pifc + ":" + psvc);
            IData pipelineIN = null;

            // if the flag to learn the input is hardcoded, then grab it from the test step
            if (getInputType().equals(INPUT_IDATA_TYPE)) {
                // When input type is IDATA, the property key is ignored even if it is set, and a
                // null stored pipeline falls through to an empty one.
                pipelineIN = inputPipeline;
            } else if (!StrUtil.isEmpty(pidataPropertyKey)) // The idataPropertyKey is the name of a property in the state
            // the value of which should be an object of type IData
            {
                Object o = ts.getStateObject(pidataPropertyKey);
                if (o instanceof IData) {
                    pipelineIN = (IData) o;
                } else if (o instanceof IDataWrapper) {
                    pipelineIN = ((IDataWrapper) o).getIdata();
                } else if (o instanceof String) {
                    // the string may hold XML generated from an IData object
                    String xd = (String) o;
                    // Only a string containing an IDataXMLCoder element is parsed; any other
                    // string or object type leaves the pipeline empty, with only a warning logged.
                    if (xd.indexOf("<IDataXMLCoder") >= 0) {
                        IData idata = IDataUtils.getIDataFromXML(xd);
                        // prepare the IData parsed from the string for invocation
                        pipelineIN = IDataUtils.preparePipeline2Invoke(idata, ts);
                    } else {
                        cat.warn("Attempting to load a String property that cannot be converted to an IData pipeline object so we default to an empty pipeline.");
                    }
                } else {
                    cat.warn("Attempting to load an Object property that cannot be converted to an IData pipeline object so we default to an empty pipeline.");
                }
            }

            // Use an empty IData object if we could not resolve one
            if (pipelineIN == null) {
                pipelineIN = IDataFactory.create();
            }

            // Optionally add the lisaInt field to the pipeline
            addLisaInt(pipelineIN, ts, getName());

            ts.raiseEvent(TestEvent.EVENT_REQUEST, getName(), buildRequestString(pipelineIN));

            // Prepare the pipeline to be used for invoking the service
            pipelineIN = IDataUtils.preparePipeline2Invoke(pipelineIN, ts);

            long start = System.currentTimeMillis();
            IDataWrapper out = openExec(phost, puser, ppassword, pifc, psvc, pipelineIN);
            long stop = System.currentTimeMillis();

            // Elapsed wall-clock milliseconds of the connect, invoke and disconnect together.
            ts.raiseEvent(TestEvent.EVENT_EXECTIME, getName(), String.valueOf(stop - start));

            // XML stores the converted response; otherwise the IData wrapper is kept and only converted
            // to XML for the response event when that event is not filtered.
            if (getRepsonseType().equals(RSP_XML)) {
                String xml = IDataUtils.getXMLFromIData(out.getIdata());
                ts.setLastResponse(xml);
                if (!TestEvent.isEventFiltered(ts, 17)) {
                    ts.raiseEvent(TestEvent.EVENT_NODERESPONSE, getName(), xml, false);
                }
            } else {
                // IDATA (default) and any other unknown response type
                ts.setLastResponse(out);
                if (!TestEvent.isEventFiltered(ts, 17)) {
                    ts.raiseEvent(TestEvent.EVENT_NODERESPONSE, getName(), IDataUtils.getXMLFromIData(out.getIdata()), false);
                }
            }

        } catch (Exception ioe) {
            String msg = LisaException.exceptionToString(getTypeName(), ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStep.str.13"), getName(), ioe);
            raiseNodeFailedEvent(ts, onError, getName(), msg, null);
            ts.setLastResponse(msg);
        }
    }

    /**
     * Does the actual send/receive
     */
    public static IDataWrapper openExec(String host, String user, String password, String ifc, String svc, IData pipelineIn) throws Exception {
        Context ctx = new com.wm.app.b2b.client.Context();
        IDataWrapper idw = null;
        try {
            // With an empty user the connection is made without credentials and the password is
            // ignored.
            if (StrUtil.isEmpty(user)) {
                ctx.connect(host);
            } else {
                ctx.connect(host, user, password);
            }
            IData out = ctx.invoke(ifc, svc, pipelineIn);

            idw = new IDataWrapper(out);

        } catch (Exception e) {
            throw e;
        } finally {
            // Disconnect and cleanup run even when the invoke throws, so no connection is left
            // open whatever the outcome.
            ctx.disconnect();
            ctx.cleanUpConnection();
        }

        return idw;
    }

    /*
     * Add Lisa Integration Support
     */
    public static void addLisaInt(IData pipeline, TestExec ts, String nodeName) {
        // notify the transaction client if Pathfinder support is on
        if (PathfinderSupport.isOn()) {
            AgentClient.getInstance().getTransactionClient().onMessageSent(pipeline);
        }

        // if LISA integration is available, set the filtering to ON for this step...
        if (FeatureMatrix.canLisaInt()) {
            cat.debug("Forcing LISA integration support in request pipeline");

            boolean fli = IntegrationServerFilter.isLisaIntFilterInTest(ts, nodeName);
            // The lisa.int flag is added only when the integration filter is enabled for this node
            // in the test; the Pathfinder notification above is sent regardless.
            if (pipeline == null || !fli) {
                return;
            }

            IDataCursor cursor = pipeline.getCursor();
            // The cursor is moved to the end so that lisa.int is put after the existing pipeline
            // fields.
            cursor.last();

            IDataUtil.put(cursor, "lisa.int", "on");
            cursor.destroy();
        }
    }

    /**
     * Build the request string being invoked.
     */
    private String buildRequestString(IData pipeline) {
        StringBuffer sb = new StringBuffer(256);
        // The user name is followed by a fixed resource text rather than the password, so the
        // password does not appear in the request event.
        sb.append(user).
                append(":").
                append(ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStep.str.15")).
                append("@");
        sb.append(host);
        sb.append("/");
        sb.append(ifc);
        sb.append("/");
        sb.append(svc);
        try {
            sb.append(ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStep.str.17"));
            // does not correct for possible secure data being embedded in pipeline
            sb.append(IDataUtils.getXMLFromIData(pipeline));
        } catch (Exception e) {
            sb.append(ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStep.str.18", e.getMessage()));

        }

        String s = sb.toString();
        return s;
    }

    /**
     * See if the webMethods client classes are available
     */
    public static boolean verifyClassesAvailable() {
        try {
            // The class is loaded with the environment class loader, so the check passes only when
            // the webMethods client jar is visible to that loader.
            Class.forName("com.wm.app.b2b.client.Context", true, Environment.getClassLoader());
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Version used exclusively for this step.
     */
    public String getISStepVersion() {
        return issversion;
    }

    // external property exposed for completeness. not required, but not blocked either
    public void setISStepVersion(String version) {
        issversion = version;
    }

    // public getters and setters
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getIfc() {
        return ifc;
    }

    public void setIfc(String ifc) {
        this.ifc = ifc;
    }

    public String getSvc() {
        return svc;
    }

    public void setSvc(String svc) {
        this.svc = svc;
    }

    public String getIdataPropertyKey() {
        return idataPropertyKey;
    }

    public void setIdataPropertyKey(String idataPropertyKey) {
        this.idataPropertyKey = idataPropertyKey;
    }

    public String getOnError() {
        return onError;
    }

    public void setOnError(String onError) {
        this.onError = onError;
    }

    public String getRepsonseType() {
        return repsonseType;
    }

    public void setRepsonseType(String repsonseType) {
        this.repsonseType = repsonseType;
    }

    public String getInputType() {
        return inputType;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    public IData getInputPipeline() {
        return inputPipeline;
    }

    public void setInputPipeline(IData inputPipeline) {
        this.inputPipeline = inputPipeline;
    }

    /**
     * Name format would be "IntegrationServerInvoker <SVC Name>@<Host Name>"
     */
    public String generateName() {
        // For example, svc "a:b" and host "srv:5555" give "IntegrationServerInvoker a:b@srv:5555";
        // an empty part is left out together with its separator.
        StringBuilder buf = new StringBuilder(NAME);
        if (!StringUtils.isEmpty(getSvc())) {
            buf.append(" ").append(getSvc());
        }
        if (!StringUtils.isEmpty(getHost())) {
            buf.append("@").append(getHost());
        }

        return buf.toString();
    }
}
