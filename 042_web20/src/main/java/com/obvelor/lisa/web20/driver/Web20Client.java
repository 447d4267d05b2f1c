package com.obvelor.lisa.web20.driver;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.jdbridge.JDInvoker;
import com.obvelor.lisa.jdbridge.JDProxy;
import com.obvelor.lisa.jdbridge.JDProxyEventListener;
import com.obvelor.lisa.jdbridge.JDTransient;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.web20.types.EventsList;
import com.obvelor.lisa.web20.types.IEventsList;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Client driver API for the web2.0 recorder exe.
 */
@JDTransient
public class Web20Client implements JDProxyEventListener {

    // event list

    /** onEcho event name */
    @NonNls
    public static final String OnEcho = "OnEcho";
    /** onEnd event name */
    @NonNls
    public static final String OnEnd = "OnEnd";

    /** onError event name */
    @NonNls
    public static final String OnError = "OnError";

    /** onExit event name */
    @NonNls
    public static final String OnExit = "OnExit";

    /** onLaunch event name */
    @NonNls
    public static final String OnLaunch = "OnLaunch";

    /** onLoad event name */
    @NonNls
    public static final String OnLoad = "OnLoad";

    /** onSave event name */
    @NonNls
    public static final String OnSave = "OnSave";

    /** onMessage event name */
    @NonNls
    public static final String OnMessage = "OnMessage";

    /** onEvent event name */
    @NonNls
    public static final String OnEvent = "OnEvent";

    /** onRun event name */
    @NonNls
    public static final String OnRun = "OnRun";

    /** onShown event name */
    @NonNls
    public static final String OnShown = "OnShown";

    /** onStart event name */
    @NonNls
    public static final String OnStart = "OnStart";

    /** onStep event name */
    @NonNls
    public static final String OnStep = "OnStep";

    /** onSetProp event name */
    @NonNls
    public static final String OnSetProp = "OnSetProp";

    /** Proxy of the recorder's engine client object. Call methods on that object using the "invoke" methods. */
    private JDProxy m_proxyClient;
    /** user listener */
    private Web20ClientEventListener m_clientListener;
    /** name of the recorder app instance */
    private String m_proxyName;
    /** classloader to apply to callback thread */
    private WeakReference<ClassLoader> m_classLoader;
    /** is recorder in dynamic user mode (no user name given) */
    private boolean m_dynamic;
    /** test case ID */
    private String m_testCaseID;

    /**
     * Set key/value pairs in the recorder app's environment
     * @param key name
     * @param value value
     */
    public static void setGlobal(String key, Object value) {

        // This runs a static call on the recorder executable's Globals class, not on a client
        // instance, so no Web20Client needs to exist. A null value is sent as an empty string.
        JDInvoker.invoke(Environment.LISA_HOME + "bin\\browser\\lbany.exe", "lisa_browser.Globals", "SetGlobal", key, value != null ? value.toString() : "");
    }

    /**
     * The recorder client
     *
     * @param clientListener event listener to be called after event is fired
     */
    public Web20Client(Web20ClientEventListener clientListener) {

        // The recorder executable path is built with Windows backslashes under LISA_HOME, so this
        // constructor only finds it on Windows layouts.
        m_proxyClient = JDProxy.newInstance(Environment.LISA_HOME + "bin\\browser\\lbany.exe", "lisa_browser.Load.EngineClient");
        m_clientListener = clientListener;
        // The user name is a placeholder until one of the launch methods replaces it with the name
        // the recorder returns. It defaults to "" so that hashCode never sees null before a
        // launch.
        m_proxyName = System.getProperty("user.name", "");

        // OnMessage is registered here and removed in exit() like the other events.
        m_proxyClient.addListener(OnEcho, this);
        m_proxyClient.addListener(OnMessage, this);
        m_proxyClient.addListener(OnEnd, this);
        m_proxyClient.addListener(OnError, this);
        m_proxyClient.addListener(OnExit, this);
        m_proxyClient.addListener(OnLaunch, this);
        m_proxyClient.addListener(OnLoad, this);
        m_proxyClient.addListener(OnSave, this);
        m_proxyClient.addListener(OnEvent, this);
        m_proxyClient.addListener(OnRun, this);
        m_proxyClient.addListener(OnShown, this);
        m_proxyClient.addListener(OnStart, this);
        m_proxyClient.addListener(OnStep, this);
        m_proxyClient.addListener(OnSetProp, this);
        // The creator's context class loader is captured so the proxy's callback thread can
        // resolve the same classes in onEvent. It is held weakly so this client does not keep that
        // loader alive.
        m_classLoader = new WeakReference<ClassLoader>(Thread.currentThread().getContextClassLoader());
    }

    /**
     * Get name of the recorder app instance
     */
    public String getName() {
        return m_proxyName;
    }

    /**
     * Show recorder GUI
     */
    public void launchRecorder() {

        // Every launch variant overwrites m_proxyName with the value the recorder returns, which
        // changes hashCode() and equals() results for this object.
        m_proxyName = (String) m_proxyClient.invoke("LaunchRecorder");
    }

    /**
     * Get events recorded so far
     * @return events list
     */
    public IEventsList saveEvents() {
        String xml = (String) m_proxyClient.invoke("SaveToXML");
        // The recorder's typed WebEvent XML must be turned back into plain event elements before
        // EventsList can parse it. This is the inverse of the conversion done in loadEvents.
        xml=SerializationHelper.clientToServerEvent(xml);
        return new EventsList().fromXML(new StringReader(xml));
    }

    /**
     * Start locally
     */
    public void launchLocal() {
        m_proxyName = (String) m_proxyClient.invoke("LaunchLocal");
    }

    /**
     * Launch with empty user and password
     */
    public void launch() {
        // Launching with an empty user always marks the recorder as a dynamic user.
        m_proxyName = (String) m_proxyClient.invoke("Launch", "", "");
        m_dynamic = true;
    }

    /**
     * Launch with the given credentials
     *
     * @param username user
     * @param password pswd
     */
    public void launch(String username, String password) {
        m_proxyName = (String) m_proxyClient.invoke("Launch", username, password);
        // The recorder counts as dynamic exactly when no user name is given, whether it is null or
        // empty.
        m_dynamic = username==null || "".equals(username);
    }

    /**
     * Wait for the recorder app to connect to its server
     * @param timeout to wait
     * @return true when connected OK
     */
    public boolean waitForServer(int timeout) {
        // These casts assume the recorder returns a Boolean. A null result fails with
        // NullPointerException while unboxing.
        return ((Boolean) m_proxyClient.invoke("WaitForServer", new Object[]{timeout})).booleanValue();
    }

    /**
     * @return true if launched without a user name
     */
    public boolean isDynamicUser() {
        return m_dynamic;
    }

    /**
     * @return true if the recorder is currently running
     */
    public boolean isRunning() {
        return ((Boolean) m_proxyClient.invoke("IsRunning")).booleanValue();
    }

    /**
     * @return true if recorder is ready
     */
    public boolean isReady() {
        return ((Boolean) m_proxyClient.invoke("IsReady")).booleanValue();
    }

    /**
     * @return true if recorder GUI is visible
     */
    public boolean isRecorderVisible() {

        return ((Boolean) m_proxyClient.invoke("IsRecorderVisible")).booleanValue();
    }

    /**
     * @return true if playback GUI is visible
     */
    public boolean isPlaybackVisible() {

        return ((Boolean) m_proxyClient.invoke("IsPlaybackVisible")).booleanValue();
    }

    /**
     * @return count of running recorder instances
     */
    public int getRunningInstances() {

        return ((Integer) m_proxyClient.invoke("GetRunningInstances", new Object[]{"lisa_browser"})).intValue();
    }

    /**
     * Activate recorder gui
     */
    public void activate() {

        m_proxyClient.invoke("Activate");
    }

    /**
     * Deactivate recorder gui
     */
    public void deactivate() {

        m_proxyClient.invoke("Deactivate");
    }

    /**
     * Show recorder controls
     */
    public void showRecorder() {

        m_proxyClient.invoke("ShowRecorder");
    }

    /**
     * Hide recorder controls
     */
    public void hideRecorder() {

        m_proxyClient.invoke("HideRecorder");
    }

    /**
     * Show playback controls
     */
    public void showPlayback() {

        m_proxyClient.invoke("ShowPlayback");
    }

    /**
     * Navigate the recorder to given url
     */
    public void navigateRecorder(String url) {

        m_proxyClient.invoke("NavigateRecorder", new Object[]{url});
    }

    /**
     * Set the application type to record
     */
    public void setRecordingForAppType(String recAppType) {

        m_proxyClient.invoke("SetRecordingForAppType", new Object[]{recAppType});
    }

    /**
     * Test comm between app and recorder
     */
    public void echo(String s) {
        m_proxyClient.invoke("Echo", new Object[]{s});
    }

    /**
     * Tell the recorder to load the given file
     * @param file to load
     * @param config configuration name
     */
    public void load(String file, String config) {
        m_proxyClient.invoke("Load", new Object[]{file, config, false});
    }

    /**
     * Load given events into the recorder
     * @param events to play (as event objects)
     * @param state dictionary of data
     */
    public void loadEvents(IEventsList events, Map<String,Object> state) {
        StringWriter sw = new StringWriter();
        events.toXML(sw);
        // Events are serialized with plain element names, then rewritten into the namespaced
        // WebEvent form the recorder expects. The trailing false is passed on like the final flag
        // in the other recorder calls.
        m_proxyClient.invoke("LoadEvents", new Object[]{SerializationHelper.serverToClientEvent(sw.toString()),state, false});
    }

    /**
     * Load state
     * @param state dictionary of data
     */
    public void loadState(Map<String, Object> state) {
        m_proxyClient.invoke("LoadState", new Object[]{state, false});
    }

    /**
     * Get state
     */
    public Map<String, Object> saveState() {
        return (Map<String, Object>) m_proxyClient.invoke("SaveState");
    }

    /**
     * Unload the loaded events
     */
    public void unload() {
        m_proxyClient.invoke("Unload", new Object[]{false});
    }

    /**
     * Reset the recorder
     */
    public void reset() {
        m_proxyClient.invoke("Reset", new Object[]{false});
    }

    /**
     * Start playback
     */
    public void run() {
        m_proxyClient.invoke("Run", new Object[]{false});
    }

    /**
     * Run just one step
     * @param stepKey id of the step
     * @param state state for the step
     * @return resulting state
     */
    public Map<String, Object> step(String stepKey, Map<String, Object> state) {
        return (Map<String, Object>) m_proxyClient.invoke("Step", new Object[]{stepKey, state, false});
    }

    /**
     * Remove listeners, tell recorder to exit and destroy the proxy
     */
    public void exit() {

        // Listeners are removed before Exit so that events fired during shutdown do not reach the
        // user listener. The proxy is destroyed last, so this client cannot be used after exit().
        m_proxyClient.removeListener(OnEcho, this);
        m_proxyClient.removeListener(OnMessage, this);
        m_proxyClient.removeListener(OnEnd, this);
        m_proxyClient.removeListener(OnError, this);
        m_proxyClient.removeListener(OnExit, this);
        m_proxyClient.removeListener(OnLaunch, this);
        m_proxyClient.removeListener(OnLoad, this);
        m_proxyClient.removeListener(OnSave, this);
        m_proxyClient.removeListener(OnEvent, this);
        m_proxyClient.removeListener(OnRun, this);
        m_proxyClient.removeListener(OnShown, this);
        m_proxyClient.removeListener(OnStart, this);
        m_proxyClient.removeListener(OnStep, this);
        m_proxyClient.removeListener(OnSetProp, this);

        m_proxyClient.invoke("Exit");
        m_proxyClient.destroy();
    }

    /**
     * Tell recorder to terminate forcefully
     */
    public void kill() {
        m_proxyClient.invoke("Kill");
    }

    /**
     * Take a screenshot
     * @param toFile path to write the screenshot to
     */
    public void screenshot(String toFile) {

        m_proxyClient.invoke("Screenshot", new Object[]{toFile});
    }
    public Map<String, Object> llnavigate(int hwnd, String windowId, String url, Map<String, Object>state) {
        return (Map<String, Object>) m_proxyClient.invoke("LLNavigate", new Object[]{hwnd, windowId, url, state});
    }
    public Map<String, Object> llexecuteScript(int hwnd, String windowId, String script, Map<String, Object>state) {
        return (Map<String, Object>) m_proxyClient.invoke("LLExecuteScript", new Object[]{hwnd, windowId, script, state});
    }

    // JDProxyEventListener interface

    /**
     * Called when the proxy fires an event; forwards it to the user listener
     *
     * @param source the source proxy
     * @param evt specifies the event that caused this call
     * @param arg the event argument
     */
    public void onEvent(JDProxy source, String evt, Object arg) {

        if (m_clientListener != null) {
            // The weak reference may already be cleared, in which case the callback thread's
            // current loader is left in place.
            ClassLoader cl = m_classLoader.get();
            if (cl != null) {
                Thread.currentThread().setContextClassLoader(cl);
            }
            try {
                // The listener runs on the proxy's callback thread, not on the thread that created
                // this client.
                m_clientListener.onEvent(this, evt, arg);
            }
            catch (Throwable t) { t.printStackTrace(); } // keep listener exceptions from propagating into the callback thread
        }
    }

    // Object implementation

    /**
     * @return pretty name
     */
    public String toString() {

        return Web20Client.class.getName()+"@"+m_proxyName+"";
    }

    /**
     * @return hash code from the proxy and the instance name
     */
    public int hashCode() {

        // This depends on m_proxyName being non-null. It changes whenever a launch assigns a new
        // name, so the object should not sit in hash collections across launches.
        return m_proxyClient.hashCode()+29*m_proxyName.hashCode();
    }

    public boolean equals(Object o) {

        // Equality is decided by the proxy and the instance name, the same values hashCode uses.
        return o instanceof Web20Client && ((Web20Client) o).m_proxyClient.equals(m_proxyClient) && m_proxyName.equals(((Web20Client) o).m_proxyName);
    }

    /**
     * Set test case ID
     *
     * @param testCaseID testcase identifier
     */
    public void setTestCaseID(String testCaseID) {

        this.m_testCaseID = testCaseID;
    }

    /** @return the testcase ID */
    public String getTestCaseID() {

        return m_testCaseID;
    }
}
