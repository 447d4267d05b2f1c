/*
 * Runs one mobile step chosen by its Action parameter: either turning a recorded device-event
 * session into a mobile test, or starting a remote Appium session. Parameters are read from the
 * step's params XML element in initialize and written back by writeSubXML, and executeNodeLogic
 * adds call-time values to them before dispatching. Starting a session calls the remote host's
 * REST service with credentials from test state; on a workstation, a NOAUTH reply makes it ask the
 * user again through AuthenticateDialog. A successful start publishes the session ID, remote app
 * path and Appium URL as test state values.
 */
package com.obvelor.lisa.mobile.worker;

import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.helpers.MobileHelper;
import com.obvelor.lisa.mobile.assets.Platform;
import com.obvelor.lisa.mobile.assets.RemoteSessionResult;
import com.obvelor.lisa.mobile.assets.RestClient;
import com.obvelor.lisa.mobile.assets.Target;
import com.obvelor.lisa.mobile.testgen.ondevice.DeviceEventTestGenerator;
import com.obvelor.lisa.mobile.ui.Messages;
import com.obvelor.lisa.test.CustJavaNodeInterface;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.w3c.dom.Element;

@Step(
    nameKey = "com.obvelor.lisa.mobile.worker.MobileWorkerNode.name",
    descriptionKey = "com.obvelor.lisa.mobile.worker.MobileWorkerNode.description",
    moduleKey = "com.obvelor.lisa.core.ModuleCore",
    category = "Mobile",
    controller = "com.obvelor.lisa.mobile.worker.MobileWorkerController",
    editor = "com.obvelor.lisa.mobile.worker.MobileWorkerEditor",
    iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.mobile.node",
    iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.mobile.node.large"
)
public class MobileWorkerNode extends TestNode implements CustJavaNodeInterface {

    private static final long serialVersionUID = 6313543698865134242L;
    private static final String PARAMS_TAGNAME = "params";

    public static final String ACTION = "Action";
    public static final String CONVERT_DEVICE_EVENTS_TO_MOBILE_TEST_ACTION = "convertDeviceEventsToMobileTest";
    public static final String RECORDING_GUID = "RecordingGUID";
    public static final String APP_PATH = "AppPath";
    public static final String OUTPUT_TEST_FILE = "OutputTestFile";
    public static final String START_REMOTE_APPIUM = "startRemoteAppium";
    public static final String STOP_REMOTE_APPIUM = "stopRemoteAppium";
    /**
     * Used by execute, by the editor through getParameters and by writeSubXML; initialize replaces
     * it with a list read from XML.
     */
    private ParameterList parameters = new ParameterList(true);

    @Override
    public String getTypeName() throws Exception {
        return MobileHelper.MOBILE_WORKER_NODE;

    }

    public ParameterList getParameters() {
        return parameters;
    }

    public void setAction(String action) {
        addParameter(ACTION, action);
    }

    public void addParameter(String name, String value) {
        this.parameters.put(name, value);
    }

    public Object executeNodeLogic(TestExec ts, Map params) throws TestRunException {
        // Adds the call's params to this node's own list before dispatch, then returns whatever
        // response the run left on ts.
        parameters.addAll(params);
        execute(ts);
        return ts.getLastResponse();
    }

    @Override
    public void initialize(TestCase test, Element e) throws TestDefException {
        // Replaces any parameters set earlier through setAction or addParameter with those in the
        // params child element.
        Element params = XMLUtils.findChildElement(e, PARAMS_TAGNAME);
        this.parameters = new ParameterList(params);

    }

    protected void execute(TestExec ts) throws TestRunException {
        // A missing Action yields null and is ignored like an unknown action.
        String action = parameters.get(ACTION);
        if (action == null) {
            return;
        }
        // A switch on a String compares with equals, so action names are case-sensitive and
        // unknown names do nothing.
        switch (action) {
            case CONVERT_DEVICE_EVENTS_TO_MOBILE_TEST_ACTION:
                convertDeviceEventsToMobileTest();
                break;
            case START_REMOTE_APPIUM:
                startAppium(ts);
                break;
            case STOP_REMOTE_APPIUM:
                System.out.println("Stop remote appium");
                break;
            default:
                break;
        }
    }

    private void startAppium(TestExec ts) throws TestRunException {
        String remoteHost = parameters.get("host");
        String application = parameters.get("application");
        String version = parameters.get("version");
        String sTarget = parameters.get("target");
        Target target = Target.getTargetById(sTarget);
        String sPlatform = parameters.get("platform");
        Platform platform = Platform.getPlatformById(sPlatform);
        // The first attempt uses credentials from test state; they are replaced only by what the
        // user types after a NOAUTH reply.
        String user = (String) ts.getStateValue("lisa.mobile.remote.user");
        String password = (String) ts.getStateValue("lisa.mobile.remote.password");

        RemoteSessionResult remoteRes;
        boolean exitLoop = false;
        // Retry with credentials from the user until the session starts or authentication is canceled
        do {
            remoteRes = RestClient.startRemoteSession(remoteHost, application, version, target, platform, user, password);
            // Any other result either prompts for credentials or ends the step with the service's
            // error message.
            if (remoteRes.getResult().equals("OK")) {
                try {
                    URL appiumURL = new URL("http://localhost:4723/wd/hub");
                    appiumURL = new URL(appiumURL.getProtocol(), remoteHost, remoteRes.getRemoteAppiumPort(), appiumURL.getFile());
                    ts.setStateValue("remote.play", true, true);
                    ts.setStateValue("remote.app", remoteRes.getPathOfRemoteApp(), true);
                    ts.setStateValue("remote.appium", appiumURL.toString(), true);
                    ts.setStateValue("remote.session", remoteRes.getSessionId(), true);
                    // Success is the only normal way out of the loop; every other path either
                    // retries with new credentials or throws.
                    exitLoop = true;
                } catch (MalformedURLException mux) {
                    throw new TestRunException(remoteRes.getErrorMessage(), mux);
                }
            } else {
                // Off a workstation, NOAUTH is handled like any other failure and ends the step.
                if (Environment.isWorkstation() && remoteRes.getResult().equals("NOAUTH")) {
                    AuthenticateDialog dialog = new AuthenticateDialog(null, remoteHost);
                    if (dialog.canceled()) {
                        // Cancel or closing the dialog stops the retries; otherwise the loop tries
                        // again with the typed credentials and can prompt again if they are
                        // rejected.
                        throw new TestRunException(Messages.getString("MobileDialog.FailedToAuthenticate"), new Exception());
                    }
                    user = dialog.getUser();
                    password = dialog.getPassword();
                } else {
                    throw new TestRunException(remoteRes.getErrorMessage(), new Exception());
                }
            }
        } while (!exitLoop);
    }

    public void writeSubXML(PrintWriter pw) {
        // Wraps the list in the same params tag that initialize looks for, so the written XML can
        // be read back.
        XMLUtils.streamOpenTag(pw, PARAMS_TAGNAME);
        parameters.writeXML(pw, 0);
        XMLUtils.streamCloseTag(pw, PARAMS_TAGNAME);
    }

    private void convertDeviceEventsToMobileTest() {
        String recordingId = parameters.get(RECORDING_GUID);
        // The recording ID comes only from the RecordingGUID parameter and is null if that
        // parameter was never set.
        DeviceEventTestGenerator.marGenerator(recordingId);
    }
}
