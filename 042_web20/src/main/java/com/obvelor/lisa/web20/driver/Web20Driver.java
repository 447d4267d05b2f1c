/*
 * Runs web 2.0 recording and playback by sending each event bucket to a browser client process and
 * copying state between the test run and that client. Shared state sits in static fields set up
 * once in the static block. That block checks the platform, reads pooled user names from
 * properties and builds one common client whose adapter forwards saves and property sets to the
 * editor that showRecorder last stored. step takes one of three paths: a per-run Swing client, the
 * common client when the thread's ITR property is true, or a per-run launched client counted
 * against MAX_INSTANCES. destroy and the stop-signal listener from registerForTestEvents shut
 * launched clients down, return pooled users and lower the count.
 */
package com.obvelor.lisa.web20.driver;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.Instance;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.jdbridge.JDInvoker;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.web20.ModuleWeb20;
import com.obvelor.lisa.web20.types.EventBucket;
import com.obvelor.lisa.web20.types.IEventsList;
import com.obvelor.util.Utilities;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Web20Driver {
  private static final Log s_logger = LogFactory.getLog(Web20Driver.class.getName());

  /**
   * Separator used to build the framework directory paths below, which are checked relative to the
   * windir directory.
   */
  private static final String SEP = System.getProperty("file.separator");//$NON-NLS-1$
  @NonNls private static final String DN2DIR = "Microsoft.NET" + SEP + "Framework" + SEP + "v2.0.50727"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
  @NonNls private static final String DN30DIR = "Microsoft.NET" + SEP + "Framework" + SEP + "v3.0"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ 
  @NonNls private static final String DN35DIR = "Microsoft.NET" + SEP + "Framework" + SEP + "v3.5"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ 
  private static final String BROWSER_HOME_KEY = "BROWSER_HOME";//$NON-NLS-1$
  /**
   * Stored unchanged in a run's state under BROWSER_HOME_KEY when its Swing client is first
   * created.
   */
  @NonNls private static final String BROWSER_HOME = "{{LISA_HOME}}bin\\browser";//$NON-NLS-1$

  /**
   * State key read after every merge of browser state to set the run's last response.
   */
  @NonNls private static final String LISA_EVENT_RESPONSE = "event.response";//$NON-NLS-1$
  /**
   * Browser state keys with this prefix end in a numeric event id and are raised as test events
   * instead of being copied into state.
   */
  @NonNls private static final String LISA_EVENT_PREFIX = "event.lisa.";//$NON-NLS-1$
  /**
   * Key under which a launched client is kept, both in the run's state and as a thread property
   * when sharing is on.
   */
  private static final String WEB_CLIENT_KEY = "lisa.browser.client.key";//$NON-NLS-1$
  /**
   * A property named with this prefix adds a pooled user: the rest of the name is the user and the
   * property value is the password, so "lisa.browser.client.user.u1" adds user "u1".
   */
  private static final String WEB_USER_PREFIX = "lisa.browser.client.user.";//$NON-NLS-1$
  private static final String WEB_BASE_PORT_KEY = "lisa.browser.base.port";//$NON-NLS-1$
  private static final String WEB_COMMON_CLIENT_KEY = "lisa.browser.client.common.key";//$NON-NLS-1$
  private static final String WEB_SWING_CLIENT_KEY = "lisa.browser.client.swing.key";//$NON-NLS-1$

  private static final String WEB_CLIENT_SINGLE_USER_KEY = "lisa.browser.client.user.single";//$NON-NLS-1$

  /**
   * Every read defaults to true; when true, a launched client is also published as a thread
   * property for later runs on the thread, and destroy leaves it running.
   */
  private static final String WEB_SHARE_SUPBROCESS_STATE_KEY = "lisa.browser.share.subprocess.state";//$NON-NLS-1$

  /**
   * Set for runs handed off from a parent test; in ITR mode destroy then skips resetting the
   * common client while sharing is on.
   */
  private static final String WEB_IS_SUBPROCESS_KEY = "lisa.browser.is.subprocess";//$NON-NLS-1$

  /**
   * Launch wait in milliseconds; on a valid platform anything below 1000 is raised, so a setting
   * of 500 becomes 1000.
   */
  private static int WEB_TIMEOUT = Integer.parseInt(Environment.lisaProps.getProperty("lisa.browser.launch.timeout", "20000")); //$NON-NLS-1$ //$NON-NLS-2$

  private static int MAX_INSTANCES = Integer.parseInt(Environment.lisaProps.getProperty("lisa.browser.max.instances", "25")); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * The default of -1 means no port is passed to clients unless the property sets one above 1024.
   */
  private static int BASE_PORT = Integer.parseInt(Environment.lisaProps.getProperty(WEB_BASE_PORT_KEY, "-1")); //$NON-NLS-1$

  /**
   * Defaults to true, giving each launched client the JVM user.name and an empty password; when
   * false, users come from s_webUsers.
   */
  private static boolean SINGLE_USER_MODE = Boolean.parseBoolean(Environment.lisaProps.getProperty(WEB_CLIENT_SINGLE_USER_KEY, "true")); //$NON-NLS-1$

  /**
   * Is web 2.0 testing valid on this platform?
   */
  private static boolean s_validEnvironment = false;
  /**
   * Created only when the environment is valid; the recorder and ITR playback both use this one
   * process.
   */
  private static Web20Client s_commonClient = null;
  /**
   * Editor last passed to showRecorder; the common client's save and property callbacks do nothing
   * while it is null.
   */
  private static TestCaseEditor s_currentEditor = null;
  /**
   * Launched clients counted by this class; raised only after a launch responds and lowered on
   * release, and step corrects it from the real process count.
   */
  private static int s_clientsCount = 0;

  /**
   * User names not in use by any client; every read and write synchronizes on the set itself.
   */
  private static final Set<String> s_webUsers = new HashSet<String>();
  static {
    if (!Utilities.isWindows()) {
      s_validEnvironment = false;
    }

    // Validity depends only on whether any of the three framework directories exists under windir.
    String sysDir = System.getenv("windir"); //$NON-NLS-1$

    s_validEnvironment = new File(sysDir + SEP + DN2DIR).exists() || new File(sysDir + SEP + DN30DIR).exists() || new File(sysDir + SEP + DN35DIR).exists();

    if (s_validEnvironment) {
      if (WEB_TIMEOUT < 1000) {
        WEB_TIMEOUT = 1000;
      }

      // Collects pooled user names from every property key that has the user prefix.
      for (Object key: Environment.lisaProps.keySet()) {
        String name = (String) key;
        if (name.startsWith(WEB_USER_PREFIX)) {
          s_webUsers.add(name.substring(WEB_USER_PREFIX.length()));
        }
      }

      // make sure that the CLR environment is available for .NET controls
      JDInvoker.startCLR();
      if (BASE_PORT > 1024)
        Web20Client.setGlobal("-p", BASE_PORT); //$NON-NLS-1$
      // Test events from the common client are ignored; saves and property sets go to the current
      // editor.
      s_commonClient = new Web20Client(new Web20ClientEventAdapter() {
        @Override
        public void onTestEvent(Web20Client source, int id, String shortDesc, String longDesc, String gotoNode) {
        }

        @Override
        public void onSave(IEventsList events) {
          if (s_currentEditor != null) {
            // Recorded events are written into the editor's test case info before the editor is
            // notified and the recorder hidden.
            Web20Marshaller.migrate(events, s_currentEditor.getTestCaseInfo());
            s_currentEditor.postWeb20Recorder();
            s_commonClient.hideRecorder();
          }
        }

        @Override
        public void onSetProp(String key, String value) {
          if (s_currentEditor != null) {
            // Recorder property changes land as state values of the editor's test exec.
            s_currentEditor.getTestCaseInfo().getTestExec().setStateValue(key, value);
          }
        }
      });
    }
  }

  /**
   * Return true if this platform supports web 2.0 testing
   */
  public static boolean isValidEnvironment() {
    return s_validEnvironment;
  }

  public static void showRecorder(TestCaseEditor tce) {
    showRecorder(tce, null);
  }

  public static void showRecorder(TestCaseEditor tce, String url) {
    showRecorder(tce, url, null);
  }

  /**
   * Reports an error and returns on an unsupported platform; otherwise it starts or shows the
   * recorder and loads the editor's events with their launch state.
   */
  public static void showRecorder(TestCaseEditor tce, String url, String recAppType) {
    if (!isValidEnvironment()) {
      LisaGuiPanel.errorMsg(null, "" //$NON-NLS-1$
          , ModuleWeb20.resources.get("autogen.web20.driver.Web20Driver.str.3") //$NON-NLS-1$
          , new UnsupportedOperationException(ModuleWeb20.resources.get("autogen.web20.driver.Web20Driver.str.4")));//$NON-NLS-1$
      return;
    }
    // Stored before the recorder starts so that save and property callbacks act on this editor.
    s_currentEditor = tce;

    if (s_commonClient.isRunning()) {
      s_commonClient.showRecorder();
    }
    else {
      s_commonClient.launchRecorder();
      // A timeout is only logged; the events are still loaded.
      if (!s_commonClient.waitForServer(WEB_TIMEOUT)) {
        s_logger.error("Web 2.0 Timeout waiting for common recorder..."); //$NON-NLS-1$
      }
    }
    TestCaseInfo tci = tce.getTestCaseInfo();

    IEventsList events = Web20Marshaller.unmigrate(tci);

    Map<String, Object> state = Web20Marshaller.getLaunchState(tci);

    s_commonClient.loadEvents(events, state);

    // A null url or app type leaves the recorder as loaded.
    if (url != null) {
      s_commonClient.navigateRecorder(url);
    }
    if (recAppType != null) {
      s_commonClient.setRecordingForAppType(recAppType);
    }
  }

  /**
   * Used internally
   */
  public static void step(TestExec ts, EventBucket bucket) {
    // Swing buckets skip the platform check and use a Swing client created lazily, one per run
    // state.
    if (bucket.isSwing()) {
      Web20SwingClient sclient = (Web20SwingClient) ts.getStateValue(WEB_SWING_CLIENT_KEY);
      if (sclient == null) {
        sclient = new Web20SwingClient();
        ts.setStateValue(WEB_SWING_CLIENT_KEY, (Object) sclient, false);
        ts.setStateValue(BROWSER_HOME_KEY, BROWSER_HOME);
      }
      sclient.step(ts, bucket);
      return;
    }

    // On an unsupported platform the dialog appears only when a frame exists; the step always
    // raises an error and goes to the "fail" node.
    if (!isValidEnvironment()) {
      if (LisaFrame.getMe() != null) {
        LisaGuiPanel.errorMsg(null, "" //$NON-NLS-1$
            , ModuleWeb20.resources.get("autogen.web20.driver.Web20Driver.str.3") //$NON-NLS-1$
            , new UnsupportedOperationException(ModuleWeb20.resources.get("autogen.web20.driver.Web20Driver.str.4")));//$NON-NLS-1$
      }
      s_logger.error(bucket.toString() + ": Windows and Microsoft.NET 2.0 or newer are required for web 2.0 testing"); //$NON-NLS-1$
      ts.raiseEvent(TestEvent.EVENT_ERROR, bucket.toString(), ModuleWeb20.resources.get("autogen.web20.driver.Web20Driver.str.4")); //$NON-NLS-1$
      ts.setNextNode("fail"); //$NON-NLS-1$
      return;
    }

    // Marks a handed-off run so that destroy can leave the common client unreset for it.
    if (ts.isPassedFromParentTest()) {
      // if we inherited hand-off from a parent, set this state
      ts.setStateValue(WEB_IS_SUBPROCESS_KEY, true);
    }

    // A true ITR thread property selects the common client; null or false uses per-run clients.
    Boolean itrProp = (Boolean) Environment.getThreadProperty("ITR"); //$NON-NLS-1$
    if (itrProp != null && itrProp.booleanValue() == true) {
      if (s_commonClient.isRunning()) {
        s_commonClient.showPlayback();
      }
      else {
        s_commonClient.launchLocal();
        if (!s_commonClient.waitForServer(WEB_TIMEOUT)) {
          s_logger.error("Web 2.0 Timeout waiting for common playback engine..."); //$NON-NLS-1$
          ts.raiseEvent(TestEvent.EVENT_ERROR, ModuleWeb20.resources.get("autogen.web20.driver.Web20Driver.str.6"), ModuleWeb20.resources.get("autogen.web20.driver.Web20Driver.str.7", new Object[] { //$NON-NLS-1$ //$NON-NLS-2$
                    Integer.valueOf(WEB_TIMEOUT) }));
          ts.setNextNode("fail"); //$NON-NLS-1$
          return;
        }
      }
      // Events are reloaded when this run has not stored the common client yet or its cached test
      // case id belongs to another run. Keys from the test case launch state only fill gaps, so if
      // both maps hold a key K the marshaller's value is kept.
      if (ts.getStateValue(WEB_COMMON_CLIENT_KEY) == null || !ts.getUniqueId().equals(s_commonClient.getTestCaseID())) {
        try {
          TestCaseInfo tci = new TestCaseInfo();
          tci.initFromTestCase(ts.getTestCase());
          IEventsList events = Web20Marshaller.unmigrate(tci);
          Map<String, Object> state = Web20Marshaller.getLaunchState(tci);
          Map<String, Object> ls = ts.getTestCase().getLaunchState();
          Iterator<String> it = ls.keySet().iterator();
          while (it.hasNext()) {
            String key = it.next();
            if (!state.containsKey(key)) {
              state.put(key, ls.get(key));
            }
          }
          s_commonClient.loadEvents(events, state);
          ts.setStateValue(WEB_COMMON_CLIENT_KEY, (Object) s_commonClient, false);
          // Caching the run's id lets later steps of the same run skip the reload.
          s_commonClient.setTestCaseID(ts.getUniqueId());
        }
        catch (TestDefException e) {
          s_logger.error("step " + bucket.getShortDesc(), e); //$NON-NLS-1$
          ts.raiseEvent(TestEvent.EVENT_ERROR, bucket.toString(), e.toString());
          ts.setNextNode("fail"); //$NON-NLS-1$
          return;
        }
      }
      // The bucket's guid and the filtered run state go to the client; the returned state is
      // merged back into the run.
      Map<String, Object> newState = s_commonClient.step(bucket.getGuid(), testExecToBrowser(ts));
      browserToTestExec(ts, newState);
    }
    else {
      // The counter is only an estimate kept by this class, so it is checked against the running
      // process count before a launch is refused. The check is strict, so up to MAX_INSTANCES + 1
      // clients can start before the limit applies. A step that reuses a client is not checked.
      if (s_clientsCount > MAX_INSTANCES && ts.getStateValue(WEB_CLIENT_KEY) == null
          && (!ts.getStateBoolean(WEB_SHARE_SUPBROCESS_STATE_KEY, true) || Environment.getThreadProperty(WEB_CLIENT_KEY) == null)) {
        // recheck actual clients count, maybe it does not reflect process
        // lifetime correctly
        Web20Client counter = new Web20Client(null);
        // A temporary client exists here only to read the process count. With a count of 27 and 20
        // running, the count resets to 20 and, with the default limit of 25, the launch goes
        // ahead.
        int actualCount = counter.getRunningInstances();
        counter.exit();
        if (s_clientsCount != actualCount) {
          s_logger.debug("Discrepancy between actual browser instances count and registered browser isntances count... resetting."); //$NON-NLS-1$
          s_clientsCount = actualCount;
        }
        if (s_clientsCount > MAX_INSTANCES) {
          s_logger.error("Web 2.0 Max Instances exceeded. A maximum of " + MAX_INSTANCES + " concurrent users is allowed"); //$NON-NLS-1$ //$NON-NLS-2$
          ts.raiseEvent(TestEvent.EVENT_ERROR, ModuleWeb20.resources.get("autogen.web20.driver.Web20Driver.str.8"), ModuleWeb20.resources.get("autogen.web20.driver.Web20Driver.str.9", new Object[] { //$NON-NLS-1$ //$NON-NLS-2$
                Integer.valueOf(MAX_INSTANCES) }));
          ts.setNextNode("fail"); //$NON-NLS-1$
          return;
        }
      }
      // Lookup order: the run's own client, then the thread-shared one when sharing is on, then a
      // new launch.
      Web20Client client = (Web20Client) ts.getStateValue(WEB_CLIENT_KEY);
      if (client == null) {
        boolean shareState = ts.getStateBoolean(WEB_SHARE_SUPBROCESS_STATE_KEY, true);
        if (shareState) {
          // check for a shared, thread local client
          client = (Web20Client) Environment.getThreadProperty(WEB_CLIENT_KEY);
          if (client != null) {
            // A shared client is copied into the run state without being counted again and without
            // a new listener.
            ts.setStateValue(WEB_CLIENT_KEY, client);
          }
        }
        if (client == null) {
          client = new Web20Client(null);
          // In multi-user mode an empty pool leaves both the user and the password empty.
          String username = "";//$NON-NLS-1$
          String password = "";//$NON-NLS-1$
          if (SINGLE_USER_MODE) {
            username = System.getProperty("user.name");//$NON-NLS-1$
          }
          else {
            // The name is taken and removed under one lock so two threads cannot get the same
            // user.
            synchronized (s_webUsers) {
              if (s_webUsers.size() > 0) {
                username = s_webUsers.iterator().next();
                password = Environment.lisaProps.getProperty(WEB_USER_PREFIX + username);
                s_webUsers.remove(username);
              }
            }
          }
          client.launch(username, password);
          if (!client.waitForServer(WEB_TIMEOUT)) {
            s_logger.error("Web 2.0 Timeout waiting for playback engine " + client.getName() + "..."); //$NON-NLS-1$ //$NON-NLS-2$
            ts.raiseEvent(TestEvent.EVENT_ERROR, ModuleWeb20.resources.get("autogen.web20.driver.Web20Driver.str.10"), ModuleWeb20.resources.get("autogen.web20.driver.Web20Driver.str.7", new Object[] { //$NON-NLS-1$ //$NON-NLS-2$
                    Integer.valueOf(WEB_TIMEOUT) }));
            ts.setNextNode("fail"); //$NON-NLS-1$
            // A client that did not start in time is exited here and never counted. Any pooled
            // user it took is put back.
            client.exit();
            if (!SINGLE_USER_MODE && username.length() > 0) {
              synchronized (s_webUsers) {
                s_webUsers.add(username);
              }
            }
            return;
          }
          // The client is counted only once its server has answered.
          s_clientsCount++;
          ts.setStateValue(WEB_CLIENT_KEY, (Object) client, false);
          if (shareState) {
            Environment.setThreadProperty(WEB_CLIENT_KEY, client);
          }
          // The listener shuts this client down when the thread's test gets its stop signal.
          registerForTestEvents(ts);
        }
      }
      // As in the ITR path, events reload when the client's cached id is another run's; only the
      // two project-root keys come from the test case launch state, and they overwrite the
      // marshaller's values.
      if (client != null && (!ts.getUniqueId().equals(client.getTestCaseID()))) {
        try {
          TestCaseInfo tci = new TestCaseInfo();
          tci.initFromTestCase(ts.getTestCase());
          IEventsList events = Web20Marshaller.unmigrate(tci);
          Map<String, Object> state = Web20Marshaller.getLaunchState(tci);
          Map<String, Object> ls = ts.getTestCase().getLaunchState();
          String key = "LISA_RELATIVE_PROJ_ROOT";//$NON-NLS-1$
          if (ls.containsKey(key)) {
            state.put(key, ls.get(key));
          }
          String rootKey = "LISA_PROJ_ROOT";//$NON-NLS-1$
          if (ls.containsKey(rootKey)) {
            state.put(rootKey, ls.get(rootKey));
          }
          client.loadEvents(events, state);
          client.setTestCaseID(ts.getUniqueId());
        }
        catch (TestDefException e) {
          s_logger.error("step " + bucket.getShortDesc(), e); //$NON-NLS-1$
          ts.raiseEvent(TestEvent.EVENT_ERROR, bucket.toString(), e.toString());
          ts.setNextNode("fail"); //$NON-NLS-1$
          return;
        }
      }
      // and run the event...
      synchronized (ts) {      
        // Checked again under the run lock because destroy or the stop listener may have removed
        // the client; the step is then skipped without error.
        if (ts.getStateValue(WEB_CLIENT_KEY) != null) {
          try { 
            Map<String, Object> newState = client.step(bucket.getGuid(), testExecToBrowser(ts));
            browserToTestExec(ts, newState);
          } catch (RuntimeException e) {
            // The crash is detected from the message text; the exception is rethrown either way.
            if (e.getMessage() != null && e.getMessage().indexOf("SocketException") != -1) {
              // a socket exception likely means the browser crashed
              client.screenshot("");
            }
            throw e;
          }
        }
      }
    }
  }

  /**
   * Used internally
   */
  public static void destroy(TestExec ts, EventBucket bucket) {
    // Locks on the run, the same lock that step and the stop listener hold while using or removing
    // the client.
    synchronized (ts) {
      boolean shareState = ts.getStateBoolean(WEB_SHARE_SUPBROCESS_STATE_KEY, true);
      boolean isSubProcess = ts.getStateBoolean(WEB_IS_SUBPROCESS_KEY, false);

      Boolean itrProp = (Boolean) Environment.getThreadProperty("ITR"); //$NON-NLS-1$
      if (itrProp != null && itrProp.booleanValue() == true) {
        if (isSubProcess && shareState) {
          // only send reset for leaf node in hand-off call chain
        }
        else {
          if (!bucket.isSwing() && s_commonClient.isRunning()) {
            s_commonClient.reset();
          }
        }
        // reset the cached test case id regardless
        if (!bucket.isSwing()) {
          s_commonClient.setTestCaseID(null);
        }
      }

      Web20Client client = (Web20Client) ts.getStateValue(WEB_CLIENT_KEY);
      // A shared client is left running in both run and thread state; otherwise it gets exit, a
      // 100 ms pause, then kill, and its state is removed.
      if (client != null && !shareState) {
        client.exit();
        try {
          Thread.sleep(100);
        }
        catch (InterruptedException e) {
          e.printStackTrace();
        }
        client.kill();
        ts.removeState(WEB_CLIENT_KEY);
        Environment.removeThreadProperty(WEB_CLIENT_KEY);
        // The user name goes back to the pool unless the client reports a dynamic user.
        if (!SINGLE_USER_MODE && !client.isDynamicUser()) {
          synchronized (s_webUsers) {
            s_webUsers.add(client.getName());
          }
        }
        s_clientsCount--;
      }
      Web20SwingClient sclient = (Web20SwingClient) ts.getStateValue(WEB_SWING_CLIENT_KEY);
      // The Swing client is also closed only when sharing is off.
      if (sclient != null && !shareState) {
        sclient.exit(ts);
        ts.removeState(WEB_SWING_CLIENT_KEY);
      }
    }
  }

  /**
   * Builds the state sent to the browser: keys starting with "lisa.", "event." or "instance." are
   * dropped, and the rest are kept only for String, Number or Boolean values. For example, "user"
   * = "x" is sent, while "lisa.foo" and a key holding a list are not.
   */
  private static Map<String, Object> testExecToBrowser(TestExec ts) {
    Map<String, Object> state = new HashMap<String, Object>();
    for (Map.Entry<String, Object> e : ts.getAllState().entrySet()) {
      String key = e.getKey();
      Object value = e.getValue();
      // This key would be dropped by the prefix filter, so it is sent as a string on its own.
      if (key.equals("lisa.http.persistentHeader")) {//$NON-NLS-1$
        state.put(key, value.toString());
      }

      if (!key.startsWith("lisa.") && !key.startsWith("event.") && !key.startsWith("instance.") && !key.equals("event.pathfinder")) {//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        if ((value instanceof String) || (value instanceof Number) || (value instanceof Boolean)) {
          state.put(key, value);
        }
      }
    }
    return state;
  }

  /**
   * Merges browser state back into the run: event keys raise events and may choose the next node,
   * and the persistent header is skipped. Every other key overwrites the run's value.
   */
  private static void browserToTestExec(TestExec ts, Map<String, Object> state) {
    for (Map.Entry<String, Object> e : state.entrySet()) {
      if (e.getKey().startsWith(LISA_EVENT_PREFIX)) {
        int evtId = Integer.parseInt(e.getKey().substring(LISA_EVENT_PREFIX.length()));
        // A value "A:::B:::next" under "event.lisa.5" raises event 5 with short text A and long
        // text B, then goes to node next; missing parts become empty, or no jump.
        String[] evtTokens = e.getValue().toString().split(":::");//$NON-NLS-1$
        String shortDesc = evtTokens.length > 0 ? evtTokens[0] : ""; //$NON-NLS-1$
        String longDesc = evtTokens.length > 1 ? evtTokens[1] : ""; //$NON-NLS-1$
        String gotoNode = evtTokens.length > 2 ? evtTokens[2] : null;
        ts.raiseEvent(evtId, shortDesc, longDesc);
        if (gotoNode != null) {
          // gotoNode is already parsed, find the node whose parsed name matches
          for (String tnodeName : ts.getTestCase().getNodes().keySet()) {
            if (ts.parseInState(tnodeName).equals(gotoNode)) {
              gotoNode = tnodeName;
              break;
            }
          }
          ts.setNextNode(gotoNode);
        }
      }
      else if (e.getKey().equals("lisa.http.persistentHeader")) {//$NON-NLS-1$
        // not copied back into the test state
      }
      else {
        ts.setStateValue(e.getKey(), e.getValue(), false);
      }
    }
    // set the last response from the browser's response state value
    ts.setLastResponse(ts.getStateValue(LISA_EVENT_RESPONSE));
  }

  /**
   * The listener goes on the thread's own test exec, which may differ from ts, and fires on the
   * stop signal for that test's name. With no test exec on the thread, nothing is registered and
   * only destroy can release the client.
   */
  private static void registerForTestEvents(TestExec ts) {
    // Captured now so the listener acts on this client even if the run's state changes later.
    final Web20Client client = (Web20Client) ts.getStateValue(WEB_CLIENT_KEY);
    final TestExec pts = Instance.getThisThreadsTestExec();
    if (pts == null) {
      // no test exec registered for this thread
      return;
    }
    pts.getTestEventMgr().addListener(new TestEventListener() {
      public void testEvent(TestEvent e) throws Exception {
        // on test completion, shut down the browser client
        if(e.getEventId() == TestEvent.EVENT_STOPTESTSIGNAL && e.getTestName().equals(pts.getTestCase().getName())){
          synchronized (ts) {
            // Skips a client that destroy already removed, so the count is not lowered twice.
            if (ts.getStateValue(WEB_CLIENT_KEY) == null){
              return;
            }
            // Unlike destroy, shutdown here does not depend on the sharing setting and also clears
            // the thread property.
            client.exit();
            try {
              Thread.sleep(100);
            }
            catch (InterruptedException ex) {
              ex.printStackTrace();
            }
            client.kill();
            ts.removeState(WEB_CLIENT_KEY);
            Environment.removeThreadProperty(WEB_CLIENT_KEY);
            if (!SINGLE_USER_MODE && !client.isDynamicUser()) {
              synchronized (s_webUsers) {
                s_webUsers.add(client.getName());
              }
            }
            s_clientsCount--;
          }        }
      }
    }, TestEvent.terseFilter);
  }
}
