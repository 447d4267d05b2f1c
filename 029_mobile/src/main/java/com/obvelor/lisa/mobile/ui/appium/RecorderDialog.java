/*
 * Runs an interactive recorder that mirrors a mobile device screen in a Swing dialog and turns the
 * user's clicks, drags, typed keys and popup-menu actions into recorded test steps. setup() must
 * run first: it picks a session (from a session-config dialog or a mobile session asset,
 * optionally on a remote host), fetches the first screen and shows the dialog. While recording,
 * each action is run on the device through a WebElementNode and stored in a doubly linked chain of
 * UIState objects, with a fresh screenshot and screen descriptor for every state. Stopping trims
 * the chain, merges runs of on-screen keyboard taps into one SendKeys state, hands the chain to
 * MobileTestWriter to build steps in the test case editor, and then closes the session on a
 * background thread.
 */
package com.obvelor.lisa.mobile.ui.appium;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetInfo;
import com.obvelor.lisa.asset.AssetRuntimeManager;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.NoopProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.RefAsset;
import com.obvelor.lisa.asset.RuntimeAsset;
import com.obvelor.lisa.asset.ui.AssetListPanel;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.AbstractMobileRecorder;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.mobile.ModuleMobile;
import com.obvelor.lisa.mobile.appium.AbstractScreenHierarchyTracker;
import com.obvelor.lisa.mobile.appium.ScreenHelper;
import com.obvelor.lisa.mobile.appium.ScreenXml;
import com.obvelor.lisa.mobile.appium.UIState;
import com.obvelor.lisa.mobile.appium.UITarget;
import com.obvelor.lisa.mobile.appium.UITargetConstants;
import com.obvelor.lisa.mobile.appium.UITargetUtils;
import com.obvelor.lisa.mobile.appium.Verb;
import com.obvelor.lisa.mobile.appium.WebElementController;
import com.obvelor.lisa.mobile.appium.WebElementNode;
import com.obvelor.lisa.mobile.appium.XPathHelper;
import com.obvelor.lisa.mobile.appium.assets.IAssetSelectHandler;
import com.obvelor.lisa.mobile.appium.assets.MobileAssetSelector;
import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.obvelor.lisa.mobile.appium.gestures.Gesture;
import com.obvelor.lisa.mobile.appium.process.MobileWebDriver;
import com.obvelor.lisa.mobile.appium.utils.Appium;
import com.obvelor.lisa.mobile.assets.GenericMobileSessionAsset;
import com.obvelor.lisa.mobile.assets.Platform;
import com.obvelor.lisa.mobile.assets.RemoteSessionResult;
import com.obvelor.lisa.mobile.assets.RestClient;
import com.obvelor.lisa.mobile.assets.Target;
import com.obvelor.lisa.mobile.config.MobileSessionConfig;
import com.obvelor.lisa.mobile.config.ui.MobileSessionConfigDialog;
import com.obvelor.lisa.mobile.recorder.MobileTestWriter;
import com.obvelor.lisa.mobile.ui.Messages;
import com.obvelor.lisa.mobile.ui.dialogs.AssetSelectionDialog;
import com.obvelor.lisa.mobile.ui.dialogs.MultiLineTextEditor;
import com.obvelor.lisa.mobile.ui.dialogs.SelectionDialog;
import com.obvelor.lisa.mobile.ui.editors.WebElementEditor;
import com.obvelor.lisa.mobile.utils.ActionUtils;
import com.obvelor.lisa.mobile.utils.MobileSessionUtils;
import com.obvelor.lisa.mobile.utils.MobileSettings;
import com.obvelor.lisa.mobile.utils.ProcessTracker;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.worker.MobileWorkerController;
import com.obvelor.lisa.mobile.worker.MobileWorkerNode;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.Parameter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openqa.selenium.By;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.ScreenOrientation;
import org.openqa.selenium.WebElement;

/**
 * Shared state lives in fields read by the event thread, the key timer thread and the screen
 * refresh worker: the driver, the latest screenshot and descriptors, and the UIState chain from
 * initialUIState to currentUIState. getMobileScreen and updateScreenshot synchronize on this
 * instance; the typed-key buffer uses keyLock instead.
 */
public class RecorderDialog extends AbstractMobileRecorder implements RecorderComponent, IAssetSelectHandler, KeyListener, UITargetConstants
{
	/**
	 * Matched exactly and case-sensitively against UITarget.getType(); only targets of these types
	 * get the AssertState popup item.
	 */
	private static final String[] ASSERT_STATE_TARGETS = new String[] { "checkbox", "radio" };

	// Target types whose state can be asserted
	public static boolean canUITargetStateBeAsserted(UITarget crtTarget)
	{
		// The target must not be null, because its type is read directly; showPopupMenu checks for
		// null before calling this.
		return Arrays.asList(ASSERT_STATE_TARGETS).contains(crtTarget.getType());
	}

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Acme Tools Ltd.  All rights reserved";

	/**
	 * Property key read from the active project configuration in initAssetSelector; its value is
	 * the last-resort asset name when no earlier choice is found.
	 */
	@NonNls
	private static final String DEFAULT_ASSET = "DEFAULT_ASSET_NAME";
	/**
	 * Formatted with MessageFormat, with the session type label as its only argument, when
	 * promptForSessionConfig finds no session assets.
	 */
	private static final String ERR_NO_ASSETS = Messages.getString("MobileRecorder.0");

	private static final Log LOGGER = LogFactory.getLog(RecorderDialog.class);

	private static final Messages I18N = Messages.forClass(RecorderDialog.class);

	/**
	 * State key that startRecording sets to the chosen asset name; initAssetSelector reads it back
	 * when recording into a test that already has more than five nodes.
	 */
	@NonNls
	private static final String MOBILE_ASSET_KEY = "MOBILE_ASSET_KEY";
	@NonNls
	private static final String MSG_ASSET_SELECTION_TITLE = Messages.getString("MobileRecorder.AssetSelectionTitle");
	@NonNls
	private static final String MSG_MOBILE_SESSION = Messages.getString("mobile.appium.GenericMobileSession.class");

	// Delay after the last keystroke before the typed keys are sent
	@SuppressWarnings("nls")
	private static final long SCREEN_SHOT_CAP_BETWEEN_KEYSTROKES_MS = 500L;

	/**
	 * The amount of time in milliseconds to wait between actions and transitions.
	 */
	public static final int SCREEN_TRANSITION_TIME_WAIT_MILLIS = 250;

	private static final long serialVersionUID = -2396732510495260408L;

	/**
	 * Set only on the non-asset path by promptForSessionConfig; when non-null, addTestSteps builds
	 * steps from this config instead of from designTimeAsset.
	 */
	private MobileSessionConfig sessionConfig;

	/**
	 * Filled in setup under the same condition that sends promptForSessionConfig down its asset
	 * branch, so that branch can read its size without a null check.
	 */
	private List<AssetInfo> assetInfos;

	private MobileAssetSelector assetSelector;

	private JPanel bottomRow;

	/**
	 * Latest screen descriptor from driver.getPageSource(true); used to hit-test mouse positions,
	 * to get the logical screen size and to detect retina and plus-size screens.
	 */
	private String currentJsonScreenDescriptor;

	/**
	 * Raw screenshot bytes from the driver; getScreenImage replaces them with the
	 * rotation-corrected bytes, and each new UIState copies whichever bytes are here at that
	 * moment.
	 */
	private byte[] currentScreenshot;
	/**
	 * Tail of the recorded chain, which is the state waiting for the next action; volatile because
	 * the key timer thread and the refresh worker read and extend it as well as the event thread.
	 */
	private volatile UIState currentUIState;
	/**
	 * Element under the mouse, found by updateUiTarget only while recording; updateUiTargetValue
	 * also overwrites it when it re-reads a target after an action.
	 */
	private UITarget currentUiTarget;
	private String currentXmlScreenDescriptor;
	/**
	 * Deep copy of the referenced session asset, passed to every WebElementNode and to
	 * MobileTestWriter; it stays null on the session-config path.
	 */
	private RuntimeAsset<? extends MobileSession> designTimeAsset;
	
	/**
	 * Created lazily by getMobileScreen; set back to null after quit in onAssetSelect and in the
	 * close thread, so the next getMobileScreen opens a new session.
	 */
	private MobileSession driver;
	private final ImagePanelImpl imagePanel = new ImagePanelImpl(this);
	/**
	 * Head of the recorded chain, set by the first addCurrentScreenToState; coalesceKeyboardEvents
	 * and MobileTestWriter both walk forward from here.
	 */
	private UIState initialUIState;
	// Screen types whose images are larger than their logical size
	private boolean isPlusSize = false;
	/**
	 * Retina points are halved by compensateForRetina; plus-size is checked first and divides by
	 * three, so it wins when both flags are set.
	 */
	private boolean isRetina = false;
	private final Object keyLock = new Object(); // guards the typed keys

	/**
	 * Last mouse position on the image panel after retina compensation but before zoom scaling;
	 * PreciseTap applies the zoom when it builds its coordinates.
	 */
	private Point lastKnownMousePoint;

	/**
	 * Stamped by updateScreenshot after each screenshot; timeSinceLastScreenUpdate measures from
	 * here.
	 */
	private long lastScreenUpdate = System.currentTimeMillis();

	private JPanel pane;

	/**
	 * While true, mouse moves and drags are ignored so the target under an open popup menu does
	 * not change before an item is chosen.
	 */
	private boolean popupMenuVisible = false;

	private final JButton recordButton = new JButton(ModuleMobile.resources.get("autogen.mobile.appium.MobileRecorder.str.12"));

	/**
	 * Gates hit-testing, the popup menu and the after-action value read; startRecording and
	 * stopRecording are the only places that set it to true or back, apart from close.
	 */
	private boolean recording = false;

	/**
	 * Zoom factor from WebElementEditor.scales; panel coordinates are divided by it to reach image
	 * coordinates, so at 0.5 a mouse x of 100 maps to 200.
	 */
	private double scale = 1.0;

	/**
	 * Started in setup and again by execute when none is running; after each execute it is told to
	 * finish once the screen is stable and the field is cleared.
	 */
	private ScreenRefreshWorker screenUpdater_;
	/**
	 * Its isProcessingClick flag stops drags from being recorded while a click is still being
	 * handled.
	 */
	private RecorderMouseListener mouseListener = new RecorderMouseListener(this);
	private JScrollPane scrollPane;
	// Keys typed but not yet sent to the device
	private String sendKeys = "";
	// Keys already sent to the device
	private final Set<String> sentKeys = new HashSet<>();
	/**
	 * Device element located by getTarget and cached until setValue clears it; executeOnDevice
	 * also stores it in the test state, where keyTyped reads it back to send keys.
	 */
	private WebElement target;
	private final TestCaseEditor tce;

	// Delays sending the typed keys until typing pauses
	private Timer timer = null;

	/**
	 * Read once at construction; decides whether XML page source is fetched, and is passed to the
	 * session and to MobileTestWriter so both use the same setting.
	 */
	private final boolean useScreenXml = ScreenXml.useScreenXml();
	/**
	 * Once true, getMobileScreen returns at once; nothing resets it, so a stopped or closing
	 * recorder never fetches another screen.
	 */
	private boolean stopping = false;

	/**
	 * A non-empty value sends getDriverFromAsset down the remote-session branch; it and the two
	 * credential fields below come only from the asset selection dialog.
	 */
	private String remoteHost = null;
	private String remoteUser = null;
	private String remotePassword = null;
	/**
	 * Id returned by the remote host; close stops that remote session after quitting the driver,
	 * and only if both host and id are set.
	 */
	private String remoteSessionId = null;
	/**
	 * Step that starts remote Appium, built in getDriverFromAsset; addTestSteps puts it before the
	 * recorded steps and chains it to them.
	 */
	private MobileWorkerController remoteAppiumController = null;

	/**
	 * True when the chosen session config matches the last mobile step's properties; only then
	 * does getDriverFromAsset reuse the test's active session instead of creating one.
	 */
	private boolean continueRecording = false;

	/**
	 * The editor must sit inside a JFrame, since its window ancestor is cast to one; all other
	 * building happens in setup().
	 */
	public RecorderDialog(TestCaseEditor tce)
	{
		super((JFrame) SwingUtilities.getWindowAncestor(tce), ModuleMobile.resources.get("autogen.mobile.appium.MobileRecorder.str.0"));
		this.tce = tce;
	}

	/**
	 * Appends a new UIState carrying the current screenshot and descriptors; the first call makes
	 * it the head, later calls link it after the old tail in both directions.
	 */
	private void addCurrentScreenToState()
	{
		UIState state = new UIState();
		if (initialUIState == null)
		{
			initialUIState = state;
		}
		else
		{
			state.setPreviousUIState(currentUIState);
			currentUIState.setNextUIState(state);
		}
		currentUIState = state;
		state.setScreenshot(currentScreenshot);
		state.setScreenshotJson(currentJsonScreenDescriptor);
		state.setScreenXml(currentXmlScreenDescriptor);
	}

	/**
	 * The remote controller is added before the writer builds steps, and is linked afterwards to
	 * the node at index 1, guarded by a size check. The writer needs an open driver because it
	 * asks for its Appium version.
	 */
	private void addTestSteps()
	{
		// prefix the steps with a "start remote Appium" mobile controller step
		if (remoteAppiumController != null){
			tce.getTestCaseInfo().addNode(remoteAppiumController, -1);
		}
		
		// sessionConfig is set only on the non-asset path, so its presence picks the config-based
		// writer; otherwise the asset-based writer gets designTimeAsset.
		MobileTestWriter recorder = sessionConfig != null ? //
				new MobileTestWriter(tce, sessionConfig, driver.getAppiumVersion(), useScreenXml) : //
				new MobileTestWriter(tce, designTimeAsset, driver.getAppiumVersion(), useScreenXml);

		recorder.buildTestSteps(initialUIState);
		
		// Chain the remote Appium Steps to the rest of the test
		if (remoteAppiumController != null){
			List<TestNodeInfo> nodes = tce.getTestCaseInfo().getNodes();
			if (nodes != null && nodes.size() > 1){
				remoteAppiumController.setNextNode(nodes.get(1));
			}
		}	
	}

	/**
	 * Iterate through the steps, find the first mobile step and return the name of its asset
	 * 
	 * @return asset name or null if none found
	 */
	private String assetNameFromFirstMobileStepFound()
	{
		List<TestNodeInfo> nodes = tce.getTestCaseInfo().getNodes();

		TestExec ts = tce.getTestCaseInfo().getTestExec();
		AssetRuntimeManager manager = DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(ts);
		AssetContext context = manager.getModelContext();

		for (TestNodeInfo tni : nodes)
		{
			if (tni instanceof WebElementController)
			{
				WebElementController wc = (WebElementController) tni;
				WebElementNode step = wc.getStep();

				Asset<? extends MobileSession> asset = step.getAsset();
				RuntimeAsset<? extends MobileSession> clone;
				try
				{
					clone = (RuntimeAsset<? extends MobileSession>) AssetUtils.cloneAndEvaluateAsset(context, ts, asset, null);
					String name = clone.getInfo().getName();
					return name;
				}
				catch (LisaException e)
				{
					LOGGER.error("Error resolving asset ", e);
				}
			}
		}

		return null;
	}

	/**
	 * Controls whether the TypeKeyboard popup item is enabled; it holds only for Selendroid
	 * sessions.
	 */
	private boolean canTypeKeyboard()
	{
		return driver.isSelendroid();
	}

	/**
	 * Controls the HideKeyboard popup item: enabled for Appium sessions where isPerfecto() is
	 * false.
	 */
	private boolean canHideKeyboard()
	{
		return driver.isAppium() && !driver.isPerfecto();
	}

	/**
	 * Both flags are cleared first so mouse hit-testing stops and getMobileScreen refuses new
	 * fetches. Quitting runs on a separate thread joined by a second one, so the caller never
	 * blocks; the dialog is disposed and the editor notified after at most five seconds even if
	 * quit has not returned.
	 */
	private void close()
	{
		recording = false;
		stopping = true;
		if (screenUpdater_ != null)
		{
			screenUpdater_.cancel(true);
		}
		// Quit the driver on its own thread and wait at most five seconds before disposing
		final Thread t = new Thread("Close Recording")
		{
			@Override
			public void run()
			{
				// The driver is null if no session was ever opened, for example when setup was
				// cancelled.
				if (driver != null)
				{
					driver.quit();
					driver = null;
					if (StrUtil.isNotEmpty(remoteHost) && StrUtil.isNotEmpty(remoteSessionId)){
						RestClient.stopRemoteSession(remoteHost, remoteSessionId);	
					}
				}
			}
		};

		final Thread k = new Thread("Kill Appium")
		{
			@Override
			public void run()
			{
				t.start();
				try
				{
					// 1000 * 5 gives a wait of 5000 ms before dispose runs whether or not the quit
					// thread has ended.
					t.join(1000 * 5);
				}
				catch (InterruptedException e)
				{
					LOGGER.error("An error occurred while closing the recorder", e);
				}
				dispose();
				tce.postMobileRecorder(RecorderDialog.this);
			}
		};
		k.start();
	}

	/**
	 * Each run of consecutive states whose target type is "UIAKey" becomes one SendKeys state
	 * whose subject is built key by key through interpretKey. For subjects "path=H", "path=i",
	 * "path=space", "path=Delete" the text grows "H", "Hi", "Hi " and ends as "Hi". The new state
	 * keeps the first key's screenshot and descriptors and takes over the run's outer links; each
	 * key state is expected to have a predecessor.
	 */
	private void coalesceKeyboardEvents()
	{
		UIState state = initialUIState;
		while (state != null)
		{
			if (state.uiTarget != null && "UIAKey".equals(state.uiTarget.getType()))
			{
				String subject = pathValueFromPathDurationPair(state.getSubject());
				subject = interpretKey(subject, "");
				UIState coalesced = new UIState(Verb.SendKeys, subject);
				coalesced.setPreviousUIState(state.getPreviousUIState());
				state.getPreviousUIState().setNextUIState(coalesced);
				coalesced.setScreenshot(state.getScreenshot());
				coalesced.setScreenshotJson(state.getScreenshotJson());
				coalesced.setScreenXml(state.getScreenshotXml());
				// Stops at the first following state that is not a key tap, leaving state on the
				// last key of the run.
				while (state.getNextUIState() != null)
				{
					if (state.getNextUIState().uiTarget == null || !"UIAKey".equals(state.getNextUIState().uiTarget.getType()))
					{
						break;
					}
					state = state.getNextUIState();
					String key = pathValueFromPathDurationPair(state.getSubject());
					coalesced.setSubject(interpretKey(key, coalesced.getSubject()));

				}
				// Moves past the run and splices the coalesced state in front of the next state,
				// or makes it the tail when the run ended the chain.
				state = state.getNextUIState();
				coalesced.setNextUIState(state);
				if (state != null)
				{
					state.setPreviousUIState(coalesced);
				}
			}
			else
			{
				state = state.getNextUIState();
			}
		}
	}
	
	/**
	 * Changes lastKnownMousePoint in place with integer division: a plus-size point (301, 600)
	 * becomes (100, 200), a retina point becomes (150, 300).
	 */
	private void compensateForRetina()
	{
		// Scale the mouse point down to the logical size of retina and plus-size screens
		LOGGER.trace("Is retina: " + isRetina);
		if (isPlusSize)
		{
			lastKnownMousePoint.x /= 3;
			lastKnownMousePoint.y /= 3;
			LOGGER.debug("Compensated " + lastKnownMousePoint);
		}
		else if (isRetina)
		{
			lastKnownMousePoint.x /= 2;
			lastKnownMousePoint.y /= 2;
			LOGGER.debug("Compensated " + lastKnownMousePoint);
		}
	}

	/**
	 * Each item replaces the event source with its Verb, because rightClickAction casts the source
	 * to Verb to pick the action.
	 */
	private JMenuItem createContactsMenu()
	{
		JMenu menu = new JMenu(ModuleMobile.resources.get("autogen.mobile.appium.MobileRecorder.str.6"));

		JMenuItem item = new JMenuItem(Verb.AssertContactByName.getName());
		item.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				e.setSource(Verb.AssertContactByName);
				rightClickAction(e);
			}
		});
		menu.add(item);

		return menu;
	}

	// Menu without items
	private JMenuItem createDeviceInfoMenu()
	{
		JMenu menu = new JMenu(ModuleMobile.resources.get("autogen.mobile.appium.MobileRecorder.str.5"));

		return menu;
	}

	/**
	 * Groups the contacts and device-info submenus; showPopupMenu adds it after a separator.
	 */
	private JMenu createOtherAssertsMenu()
	{
		JMenu menu = new JMenu(ModuleMobile.resources.get("autogen.mobile.appium.MobileRecorder.str.4"));

		JMenuItem item;

		item = createContactsMenu();
		menu.add(item);

		item = createDeviceInfoMenu();
		menu.add(item);

		return menu;
	}

	// Record the typed keys as a SendKeys step
	private void createSendKeysMiniStepDuringRecording(String keys)
	{
		if (currentUIState == null)
			throw new IllegalStateException("Expected a current UI State!");

		// Set the current UISate attributes now
		currentUIState.setVerb(Verb.SendKeys);
		currentUIState.setSubject(keys);
		
		// Now, create a new blank UIState to receive whatever comes next
		UIState next = new UIState();
		next.setScreenshot(currentScreenshot);
		next.setScreenshotJson(currentJsonScreenDescriptor);
		next.setScreenXml(currentXmlScreenDescriptor);
		next.setPreviousUIState(currentUIState);
		currentUIState.setNextUIState(next);
		currentUIState = next;
	}

	/**
	 * No target under the mouse means the ScrollTo item is disabled.
	 */
	private boolean currentUiTargetCanScrollTo()
	{
		if (getCurrentUiTarget() == null)
		{
			return false;
		}
		return getCurrentUiTarget().canScrollTo();
	}

	/**
	 * No target under the mouse means the SetValue item is disabled.
	 */
	private boolean currentUiTargetCanSetValue()
	{
		if (getCurrentUiTarget() == null)
		{
			return false;
		}
		return getCurrentUiTarget().canSetValue();
	}

	/**
	 * Shows the wait cursor, parses the verb from the parameter key with Verb.valueOf and stamps
	 * the current tail with verb, subject and target. Assertions are recorded but not run on the
	 * device. Afterwards the target of the state before the tail is re-read so its value after the
	 * action is kept as postValue and as an end-state parameter keyed by its XPath.
	 */
	@Override
	public void execute(final Parameter param)
	{
		try {
			onBeginExecuteGesture();

			// Verb.valueOf throws IllegalArgumentException if the key is not the name of a Verb
			// constant.
			final Verb verb = Verb.valueOf(param.getKey());

			currentUIState.setVerb(verb);
			currentUIState.setSubject(param.getValue());
			currentUIState.uiTarget = currentUiTarget;
			final WebElementNode worker = new WebElementNode(true, driver);
			if (verb != Verb.AssertValue && verb != Verb.AssertState)
				executeOnDevice(param, worker);
			// A new refresh worker is started only when none exists or the previous one finished
			// or was cancelled.
			if (screenUpdater_ == null || screenUpdater_.isDone() || screenUpdater_.isCancelled()){
				screenUpdater_ = new ScreenRefreshWorker(this);
				screenUpdater_.execute();
			}
			UITarget updatedTarget = currentUIState.getPreviousUIState().uiTarget;
			if (updatedTarget != null){
				updateUiTargetValue(updatedTarget);
				worker.getEndStates().addParameter(new Parameter(updatedTarget.getXpath(), updatedTarget.getPostValue()));
			}
		}
		finally {
			// In fast mode the cursor is restored right away; otherwise the screen
			// refresh worker restores it once the screen is stable.
			if (MobileSettings.isFastRecorder()){
				// In the other mode the cursor stays busy until the refresh worker's stable-screen
				// callback runs.
				onEndExecuteGesture();
			}
			if (screenUpdater_ != null){
				screenUpdater_.executeOnEndWhenStable();
				screenUpdater_= null;
			}
		}
	}
	
	/**
	 * In fast mode the worker gets the screen data already held. The located element is stored in
	 * the test state under the hidden target key, where keyTyped later reads it. A
	 * TestRunException is shown in an error dialog and not rethrown, so the action stays recorded;
	 * a fixed 250 ms pause follows either way.
	 */
	private void executeOnDevice(Parameter param, WebElementNode worker)
	{
		if (MobileSettings.isFastRecorder()){
			worker.setScreenshotPng(currentScreenshot);
			worker.setJsonScreenDescriptor(currentJsonScreenDescriptor);
			worker.setXmlScreenDescriptor(currentXmlScreenDescriptor);
		}
		
		worker.setAsset(designTimeAsset);
		worker.getParameters().addParameter(param);

		try
		{
			TestExec ts = tce.getTestCaseInfo().getTestExec();
			ts.setStateObject("lisa.hidden.mobile.target", target);
			MobileSessionUtils.setActiveSession(ts, driver);
			worker.execute(ts);
		}
		catch (TestRunException e1)
		{
			LOGGER.error("An error occurred while executing on device", e1);
			LisaGuiPanel.errorMsg(null, "TestRunException", "TestRunException", e1);
		}

		// Give the screen a moment to transition
		try
		{
			Thread.sleep(SCREEN_TRANSITION_TIME_WAIT_MILLIS);
		}
		catch (InterruptedException e)
		{
			// intentionally empty
		}
	}

	private List<AssetInfo> getAssetInfos()
	{
		return assetInfos;
	}

	/**
	 * Returns null when there is no target, when the target is not inside a browser, or when the
	 * screen tracker is missing; the inner driver must be a MobileWebDriver for the cast to hold.
	 */
	@Override
	public UITarget getBrowser()
	{
		if (currentUiTarget == null || currentUiTarget.getBrowser() == null)
			return null;

		AbstractScreenHierarchyTracker tracker = ((MobileWebDriver) driver.getInnerWebDriver()).getScreenTracker();
		if (tracker == null)
			return null;

		return tracker.browserTarget(currentUiTarget.getBrowser());
	}

	public UIState getCurrentUIState()
	{
		return currentUIState;
	}

	@Override
	public UITarget getCurrentUiTarget()
	{
		return currentUiTarget;
	}

	@Override
	public MobileSession getDriver() throws LisaException
	{
		return driver;
	}

	/**
	 * On the session-config path the test's active session is reused only when continueRecording
	 * is true, otherwise a new one is created from sessionConfig. On the asset path the referenced
	 * asset is cloned and evaluated, optionally rerouted to a remote host, and then opened. Both
	 * paths set the use.screen.xml property on the session before returning it.
	 */
	@SuppressWarnings("boxing")
	private MobileSession getDriverFromAsset(TestExec ts) throws LisaException
	{
		MobileSession session;
		if (!MobileSettings.isUseAssets())
		{
			session = MobileSessionUtils.getActiveSession(ts);
			
			if (session == null || !continueRecording){
				session = MobileSessionUtils.createSession(sessionConfig, null);
			}

		}
		else
		{
			AssetRuntimeManager manager = DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(ts);
			AssetContext context = manager.getModelContext();
			// Cleared before anything can throw, so a failure leaves it null instead of holding an
			// asset from an earlier selection.
			designTimeAsset = null;
			RefAsset<? extends MobileSession> refAsset = assetSelector.getRefAsset();

			Asset<? extends MobileSession> runtimeAsset = AssetUtils.cloneAndEvaluateAsset(context, ts, refAsset, ProgressUtils.wrapIndeterminate(NoopProgressCallback.instance));

			// Check if the recording should run on a remote host
			if (StrUtil.isNotEmpty(remoteHost)){
				// Throws before any remote session is started if nothing answers on the remote
				// host's port.
				verifyRemoteHostIsValid(remoteHost);
				
				GenericMobileSessionAsset sessionAsset = (GenericMobileSessionAsset)runtimeAsset;
				Target target = sessionAsset.getTarget(context);
				Platform platform = sessionAsset.getPlatform(context);
				// Only emulator, simulator and attached-device targets are started remotely; other
				// targets are opened as configured and the remote fields stay unused.
				if (target == Target.EMULATOR || target == Target.SIMULATOR || target == Target.ATTACHED_DEVICE){
					String appiumStr = sessionAsset.getAppiumURL(context);
					try
					{
						RemoteSessionResult remoteRes = RestClient.startRemoteSession(remoteHost, sessionAsset.getApplication(context), //
								sessionAsset.getVersion(context), //
								target, //
								platform,
								remoteUser, remotePassword);
						// Wipe the password once we no longer need it
						remotePassword = null;
						// Any result other than "OK" throws with the host's error message, before
						// a session id is stored.
						if (!remoteRes.getResult().equals("OK"))
						{
							throw new LisaException(remoteRes.getErrorMessage(), new Exception());
						}
						// Cache off the Session ID
						remoteSessionId = remoteRes.getSessionId();
						// Point the Appium URL at the remote host and port
						URL appiumURL = new URL(appiumStr);
						appiumURL = new URL(appiumURL.getProtocol(), remoteHost, remoteRes.getRemoteAppiumPort(), appiumURL.getFile());
						sessionAsset.setAppiumURL(context, appiumURL.toString());
						sessionAsset.setRemoteApplication(remoteRes.getPathOfRemoteApp());
						
						// Mark the asset as a remote session
						sessionAsset.setRemoteSession(true);
						
						// Build the step that starts the remote Appium server at the start of the test
						String mobileStepName = ModuleMobile.resources.get("autogen.mobile.ui.appium.RecorderDialog.str.1");
						// This step records the host, application, version, platform and target,
						// so a later test run can start the same remote Appium server first.
						MobileWorkerNode worker = new MobileWorkerNode();
						worker.setName(mobileStepName);
						worker.setAction("startRemoteAppium");
						worker.addParameter("host", remoteHost);
						worker.addParameter("application", sessionAsset.getApplication(context));
						worker.addParameter("version", sessionAsset.getVersion(context));
						worker.addParameter("platform", platform.toString());
						worker.addParameter("target", target.toString());
						
						remoteAppiumController = (MobileWorkerController)TestNodeInfo.factory(MobileWorkerNode.class);
						remoteAppiumController.setTestCaseInfo(tce.getTestCaseInfo());
						remoteAppiumController.setStep(worker);
						remoteAppiumController.setName(mobileStepName);
					}
					catch (MalformedURLException mx){
						// A bad Appium URL stops the remote session just started and clears its id
						// before the error is rethrown.
						RestClient.stopRemoteSession(remoteHost, remoteSessionId);
						remoteSessionId = null;
						throw new LisaException(mx.getMessage(), mx);
					} 
				}
			}

			// Taken from the referenced asset itself, not from the evaluated runtime copy that the
			// remote branch edited.
			designTimeAsset = (RuntimeAsset<? extends MobileSession>) refAsset.getAsset(context).deepClone();

			session = (MobileSession) context.getAssetRuntime().openAsset(context, runtimeAsset, ProgressUtils.wrapIndeterminate(NoopProgressCallback.instance));
		}
		session.setMobileProperty("use.screen.xml", Boolean.toString(useScreenXml));
		return session;
	}

	@Override
	public ImagePanelImpl getImagePanel()
	{
		return imagePanel;
	}

	public String getJsonScreenDescriptor()
	{
		return currentJsonScreenDescriptor;
	}

	// Return the midpoint of the screen in logical units, as Appium knows them,
	// taken from the screen descriptor rather than the image size
	protected Point getLogicalScreenMidpoint()
	{
		Rectangle r = ScreenHelper.windowsSize(currentJsonScreenDescriptor);
		Point p = new Point(r.width / 2, r.height / 2);
		return p;
	}

	/**
	 * Inside the lock it opens and connects the driver on first use, waits for a Cordova app when
	 * needed and fetches the descriptors; outside it, refreshScreen takes the screenshot and
	 * updates the panel, and a new UIState is appended. A cancelled progress dialog turns into
	 * ProcessingDialogCancelledException; other failures are shown and rethrown.
	 */
	public void getMobileScreen() throws Exception
	{
		synchronized (this)
		{
			if (stopping){
				return;
			}
			
			LOGGER.debug("getMobileScreen: begin");
			// Null on the first call and after onAssetSelect or close has dropped the session.
			if (driver == null)
			{
				try
				{
					driver = getDriverFromAsset(tce.getTestCaseInfo().getTestExec());
					if (!driver.isConnected())
					{
						driver.connect();
					}
				}
				catch (NullPointerException npx) {
					throw npx;
				}
				catch (LisaException e)
				{
					// Only a cancellation wrapped in the LisaException is rethrown this way,
					// without the error dialog.
					if (e.getCaught() instanceof ProcessingDialogCancelledException)
					{
						// we throw a special exception that will unwind the stack past the UI
						// exception handler
						throw new ProcessingDialogCancelledException();
					}

					LisaGuiPanel.errorMsg(null, ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.9"), ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.9"), e);
					throw e;
				}
				catch (Exception e)
				{
					LOGGER.error(e, e);

					LisaGuiPanel.errorMsg(null, ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.9"), ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.9"), e);
					throw e;
				}
				
				// Help Cordova get started.
				if (driver.isPhonegap() && driver.isSelendroid()){
	
					// Wait for the ready message in logcat, then for the <body> to show up
					// in the page source, and stop right away if logcat shows that Cordova broke.
					LogCat logcat = new LogCat("CordovaWebView:* CordovaActivity:* CordovaLog:* CordovaWebViewClient:* *:S");
					logcat.start();

					MobileWebDriver mobileWebDriver = null;
					if (driver.getInnerWebDriver() instanceof MobileWebDriver)
						mobileWebDriver = (MobileWebDriver)driver.getInnerWebDriver();

					CordovaReadyPredicate readyPredicate = new CordovaReadyPredicate();
					boolean ready = false;
					// Up to 15 logcat checks two seconds apart, about 30 seconds, for the ready
					// message.
					for (int maxWait = 15 ; maxWait > 0 ; maxWait--){
						if (logcat.testPredicate(readyPredicate)){
							ready = true;
							break;
						}
						safeSleep(2000);
					}
	
					// Abort if we see Cordova broke
					CordovaErrorPredicate cordovaPredicate = new CordovaErrorPredicate();
					boolean waiting = false;
					// Runs only if logcat never reported ready: up to 15 more polls, two seconds
					// apart, that treat the page source as ready once it contains "</body>" in any
					// case.
					for (int maxWait = 15 ; !ready && maxWait > 0 ; maxWait--){
						// Check the screen source as well: the screen may be ready even if
						// logcat did not report it.
						try {
						    // Uses the native page source when the inner driver is a
						    // MobileWebDriver; any exception just means another poll.
						    String src = mobileWebDriver == null ? driver.getInnerWebDriver().getPageSource() : mobileWebDriver.getPageSourceNative();
						    ready = src.toLowerCase().contains("</body>");
						    
						    if (ready) break;
						}
						catch (Throwable t){
							// DO NOTHING - we aren't ready yet
						}
						
						// Our status flag keeps us from spamming the console with this message
						if (!waiting){
							waiting = true;
							LOGGER.info("getMobileScreen: waiting for phonegap to initialize...");
						}
						
						// Let's abort now if we see Cordova choking
						if (logcat.testPredicate(cordovaPredicate)){
							logcat.stop();
							StringBuffer errLog = logcat.getReadLog();
							String errMsg = "Cordova failed when starting app:" + System.lineSeparator() + errLog.toString();
							logcat.releaseReadLog();
							throw new RuntimeException(errMsg);
						}
						
						safeSleep(2000);
					}
					
					// A timeout is only logged; the screen fetch goes on with ready still false.
					if (waiting){
						LOGGER.info(ready ? "getMobileScreen: phonegap is ready" : "Timed out waiting for Phonegap");
					}
					logcat.stop();
				}
	
				// Remove the implicit wait when fast recording; not done on Selendroid.
				if (MobileSettings.isFastRecorder() && !driver.isSelendroid()){
					// Sets the implicit wait to zero for fast recording on every session type
					// except Selendroid.
					driver.manage().timeouts().implicitlyWait(0, TimeUnit.SECONDS);
				}
			}
			
			LOGGER.info("getMobileScreen: getting screen pixels and json");
			currentJsonScreenDescriptor = driver.getPageSource(true);
			if (useScreenXml)
			{
				currentXmlScreenDescriptor = driver.getPageSourceAsXml();
			}
		}
		// Runs outside the lock; updateScreenshot takes the same monitor again for the screenshot
		// itself.
		refreshScreen();
		addCurrentScreenToState();
		LOGGER.debug("getMobileScreen: end");
	}

	/**
	 * Replaces the stored bytes with the rotation-corrected ones, so addCurrentScreenToState and
	 * later states copy the corrected image.
	 */
	private ImageIcon getScreenImage()
	{
		currentScreenshot = driver.fixScreenRotation(currentScreenshot, currentJsonScreenDescriptor);
		return new ImageIcon(currentScreenshot);
	}

	/**
	 * Reuses the cached element until setValue clears it. With XPath augmentation on an Appium 1.x
	 * session the path is rebuilt against the current descriptor first, and XPathHelper picks the
	 * locator strategy.
	 */
	private void getTarget()
	{
		if (target == null)
		{
			String targetName = currentUiTarget.getTarget();
			if (driver.augmentXPaths() && Appium.isVersion1x(driver.getAppiumVersion()))
				targetName = UITargetUtils.getCurrentUITargetPath(targetName, getJsonScreenDescriptor(), getJsonScreenDescriptor());
			By by = XPathHelper.decideHowToFind(targetName);
			target = driver.findElement(by);
			LOGGER.debug("new target" + target);
		}
		else
		{
			LOGGER.debug("Existing target" + target);
		}
	}

	/**
	 * With five or fewer test nodes the project default is used only when nothing is selected yet.
	 * With more nodes the order is the asset name in the test state, then the first mobile step's
	 * asset, then the project default. A name that matches no mobile session asset leaves the
	 * selection unchanged.
	 */
	private void initAssetSelector() throws TestDefException
	{
		String assetName = null;

		// When recording in the middle of a test, reuse the asset of the earlier steps
		// (if there is one)

		String defaultAssetName = tce.getLisaMainPanel().getCurrentProject().getActiveConfig().getProps(null).get(DEFAULT_ASSET);

		// With more nodes than this we assume that we are mid-flight;
		// this is not a perfect metric
		int offset = 5;

		// Node count is the only signal used to tell a new test from recording into an existing
		// one.
		if (tce.getTestCaseInfo().getNodes().size() <= offset)
		{
			// Proceed to select the configuration asset
			if (assetSelector.getSelectedAsset() == null)
			{
				assetName = defaultAssetName;
			}
		}
		else
		{
			assetName = (String) tce.getTestCaseInfo().getTestExec().getStateValue(MOBILE_ASSET_KEY);
			// fall back to the asset of the first mobile step
			if (StrUtil.isEmpty(assetName))
			{
				assetName = assetNameFromFirstMobileStepFound();
			}
			// only if all else fails do we default to the project default
			if (StrUtil.isEmpty(assetName))
			{
				assetName = defaultAssetName;
			}
		}

		if (assetName != null)
		{
			AssetInfo assetInfo = assetSelector.getAssetInfoByNameAndType(assetName, "com.obvelor.lisa.mobile.appium.assets.MobileSession");
			if (assetInfo != null)
			{
				assetSelector.setSelectedAsset(assetInfo);
			}
		}
	}

	/**
	 * Return the session properties from the last mobile step prior to this test run
	 * 
	 * @return the session properties, or null if that step uses an asset
	 * @throws TestDefException
	 */
	private Properties getSessionPropertiesFromLastMobileStep() throws TestDefException
	{
		List<TestNodeInfo> testNodes = tce.getTestCaseInfo().getNodes();
		// If we're inserting at the very beginning of a test, there's no previous node to take from
		if (testNodes.size() > 5)
		{
			// First check if we're in "Insert Step" mode - if we are, ignore the last node in the
			// test sequence, and actually find the one just before the selected one
			TestNodeInfo selectedStep = tce.getModelEditor().getSelectedStep();
			WebElementNode prevNode;

			if (selectedStep == null || !(selectedStep instanceof WebElementController))
			{
				WebElementNode lastStep = null;

				TestNodeInfo endNodeInfo = tce.getTestCaseInfo().findNode("end");
				// lastStep follows every mobile step, so without one that leads straight to the
				// end node the result is the last mobile step in list order.
				for (TestNodeInfo tni : testNodes)
				{
					if (!(tni instanceof WebElementController))
					{
						continue;
					}
					lastStep = ((WebElementController) tni).getStep();

					// this way we take the *last* Appium step immediately before the end step
					if (tni.getNextNode().equals(endNodeInfo))
					{
						break;
					}
				}
				prevNode = lastStep;
			}
			else
			{
				prevNode = ((WebElementController) selectedStep).getStep();
			}

			if (prevNode != null)
			{
				// A step that uses an asset gives no session properties
				if (prevNode.getAsset() != null)
				{
					return null;
				}
				return prevNode.getSessionProperties();
			}
		}
		return new Properties();
	}

	/**
	 * Tries each zoom scale of 1.0 or less in order and keeps the first whose panel, plus the
	 * bottom row and the screen insets, fits the screen. Selecting the combo index fires its
	 * listener, which sets scale to match; if nothing fits, a fixed preferred size is used.
	 */
	private void initSensiblePanelSize(JPanel pane, JPanel bottomRow, JComboBox<String> zoomCombo)
	{
		Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(getGraphicsConfiguration());
		int menuPixels = insets.top + insets.bottom;
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		screenSize.height -= menuPixels; // minus the menu bar

		boolean foundGoodStartSize = false;
		int i = 0;
		for (double scale : WebElementEditor.scales)
		{
			if (scale > 1.0)
				continue;
			i++;
			imagePanel.setScale(scale);
			Dimension idealScrollViewSize = imagePanel.getPreferredSize();
			Dimension idealPanelSize = new Dimension(idealScrollViewSize.width, idealScrollViewSize.height + bottomRow.getPreferredSize().height + menuPixels);
			if (screenSize.width >= idealPanelSize.width && screenSize.height > idealPanelSize.height)
			{
				scrollPane.setPreferredSize(idealScrollViewSize);
				foundGoodStartSize = true;
				zoomCombo.setSelectedIndex(i);
				break;
			}
		}

		if (!foundGoodStartSize)
		{
			scrollPane.setPreferredSize(WebElementEditor.IPHONE_3GS_SIZE);
		}

		// Set frame to auto size based on contents
		setResizable(true);
		setContentPane(pane);
		pack();
		Dimension size = getSize();
		setSize(size.width + 4, size.height + 8);

		// Center the window
		SwingMisc.centerWindow(this);
	}

	/**
	 * Adds a key label to the text built so far: "space" adds a blank, "Delete" drops the last
	 * character (leaving empty text empty), keyboard mode and shift keys add nothing, and any
	 * other label is added literally, so ("Delete", "ab") gives "a".
	 */
	private String interpretKey(String key, String coalescedSoFar)
	{
		switch (key)
		{
			case "space":
				return coalescedSoFar + " ";
			
			case "Delete":
				if (!StrUtil.isEmpty(coalescedSoFar))
				{
					coalescedSoFar = coalescedSoFar.substring(0, coalescedSoFar.length() - 1);
				}
				return coalescedSoFar;

			case "more, numbers":
			case "more, symbols":
			case "more, letters":
			case "shift":
				return coalescedSoFar;

			default:
				return coalescedSoFar + key;
		}
	}

	@Override
	public boolean isPopupMenuVisible()
	{
		return popupMenuVisible;
	}

	@Override
	public boolean isRecording()
	{
		return recording;
	}

	@Override
	public void keyPressed(KeyEvent e)
	{
		// intentionally empty

	}

	@Override
	public void keyReleased(KeyEvent e)
	{
		// intentionally empty
	}

	/**
	 * The first key of a burst seeds the buffer with the field's current text when that text was
	 * sent earlier, so editing continues from it. Backspace trims the buffer and other characters
	 * are added. Every key restarts a 500 ms timer, so "a" and "b" typed within that time go to
	 * the device as one sendKeys("ab").
	 */
	@Override
	public void keyTyped(KeyEvent e)
	{
		// Collect the typed keys; they are sent once typing pauses
		LOGGER.debug("Key typed");
		TestExec ts = tce.getTestCaseInfo().getTestExec();
		final WebElement element = (WebElement) ts.getStateObject("lisa.hidden.mobile.target");

		synchronized (keyLock)
		{
			// Seeding happens only while the buffer is empty, at the start of a burst.
			if (element != null && sendKeys.length() == 0)
			{
				String currentText = "";
				String tagName = element.getTagName();
				if ("input".equalsIgnoreCase(tagName))
				{
					currentText = element.getAttribute("value");
				}
				else
				{
					currentText = element.getText();
				}
				// if the current text matches a previous entry in the sent keys, we start
				// with that one; this helps prevent mangling text when keys are typed
				// for multiple edit fields
				if (sentKeys.contains(currentText))
				{
					sendKeys = currentText;
				}
			}
			char ch = e.getKeyChar();
			// A backspace on an empty buffer is ignored.
			if (ch != KeyEvent.VK_BACK_SPACE)
			{
				sendKeys = sendKeys + String.valueOf(ch);
			}
			else if (sendKeys.length() > 0)
			{
				sendKeys = sendKeys.substring(0, sendKeys.length() - 1);
			}
		}
		// Cancelling the previous timer drops its pending send, so only the last keystroke's task
		// runs.
		if (timer != null)
		{
			timer.cancel();
			LOGGER.debug("Cancelled timer");
		}
		// A daemon timer thread does not keep the JVM alive if the dialog goes away with a send
		// still pending.
		timer = new Timer("UI updater", true);
		LOGGER.debug("Created new timer");
		timer.schedule(new TimerTask()
		{
			@SuppressWarnings("synthetic-access")
			@Override
			public void run()
			{
				LOGGER.debug("Timer fired, getting screen shot");
				TestExec ts = tce.getTestCaseInfo().getTestExec();
				final WebElement element = (WebElement) ts.getStateObject("lisa.hidden.mobile.target");
				boolean enter = false;

				synchronized (keyLock)
				{
					// Keys are sent under the lock so keyTyped cannot change the buffer during the
					// send.
					if (element != null && sendKeys.length() > 0)
					{
						enter = true;
						element.sendKeys(sendKeys);
					}
				}
				// The pause and the screen refresh run outside the lock; the step is then recorded
				// and the buffer cleared under it again.
				if (enter)
				{
					// give the keys a moment to hit the screen
					try
					{
						Thread.sleep(SCREEN_TRANSITION_TIME_WAIT_MILLIS);
					}
					catch (InterruptedException ie)
					{

					}
					refreshScreen();
					synchronized (keyLock)
					{
						createSendKeysMiniStepDuringRecording(sendKeys);
						// put this in the "sent" list so we can check for it later
						sentKeys.add(sendKeys);
						sendKeys = "";
					}
				}
			}
		}, SCREEN_SHOT_CAP_BETWEEN_KEYSTROKES_MS);
	}

	/**
	 * Drops the old session so getMobileScreen opens one for the new asset; failures are
	 * swallowed. Only the image panel's screen-type flags are updated here, while the isRetina and
	 * isPlusSize fields used by compensateForRetina keep their earlier values.
	 */
	@Override
	public void onAssetSelect(AssetInfo asset)
	{
		LOGGER.debug("Asset selection changed");
		if (driver != null)
		{
			driver.quit();
			driver = null;
		}
		try
		{
			getMobileScreen();
		}
		catch (Exception e)
		{
			// do nothing
		}

		// Detect the screen type so mouse clicks are scaled accordingly
		imagePanel.setRetina(ScreenHelper.detectRetinaScreen(currentJsonScreenDescriptor, imagePanel.getImageIcon()), //
				ScreenHelper.detectPlusSizeScreen(currentJsonScreenDescriptor, imagePanel.getImageIcon()));

	}
	
	// Set the cursor to the Wait cursor
	// RETURNS : the original cursor
	public Cursor onBeginExecuteGesture()
	{
		LOGGER.warn("Gesture Begin");
		Cursor savedCursor = getCursor();
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		return savedCursor;
	}

	public void onEndExecuteGesture()
	{
		LOGGER.warn("Gesture Complete");
		setCursor(Cursor.getDefaultCursor());
	}

	// the source string may carry a duration which we need to filter out to identify the
	// value
	private String pathValueFromPathDurationPair(String source)
	{
		if (StrUtil.isEmpty(source))
		{
			throw new IllegalArgumentException("unexpected empty string");
		}

		if (!source.startsWith("path=") && !source.contains("element="))
		{
			throw new IllegalArgumentException("unexpected string format " + source);
		}

		if (source.startsWith("path="))
		{
			int i = source.indexOf(",duration=");
			if (i > -1)
			{
				source = source.substring(0, i);
			}
			return source.substring("path=".length());
		}
		return source.substring(source.indexOf("element=") + 8);
	}

	/**
	 * On the config path the dialog is seeded with the last step's properties and a null selection
	 * means cancel. On the asset path no assets gives a warning and false, one asset is taken
	 * silently unless experimental mode is on, and otherwise a dialog preselects the current asset
	 * and may supply remote host credentials.
	 */
	private boolean promptForSessionConfig(Properties lastSessionProperties)
	{
		if (!MobileSettings.isUseAssets() && lastSessionProperties != null)
		{
			MobileSessionConfigDialog sessionConfigDialog = new MobileSessionConfigDialog(LisaFrame.getMe(), lastSessionProperties, LisaFrame.getLisaMainPanel().getCurrentProject().getProjectDir());
			SwingMisc.centerIn(LisaFrame.getMe(), sessionConfigDialog);

			sessionConfigDialog.setVisible(true);

			sessionConfig = sessionConfigDialog.getSelection();
			// Continue the existing session if the session target matches up
			if (sessionConfig != null)
			{
				continueRecording = sessionConfig.isSameSession(lastSessionProperties);
			}

			return sessionConfig != null;
		}
		else
		{
			List<AssetInfo> assets = getAssetInfos();
			AssetInfo selection = null;
			if (assets.size() == 0)
			{
				JOptionPane.showMessageDialog(LisaFrame.getMe(), //
						MessageFormat.format(ERR_NO_ASSETS, MSG_MOBILE_SESSION), //
						MSG_ASSET_SELECTION_TITLE, JOptionPane.WARNING_MESSAGE);
			}
			// only bypass this dialog if NOT in Experimental mode and there is JUST one asset
			else if (assets.size() == 1 && !MobileSettings.isExperimental())
			{
				selection = assets.get(0);
			}
			// prompt for a selection
			else
			{
				AssetSelectionDialog dialog = new AssetSelectionDialog(LisaFrame.getMe(), assets, null);
				dialog.setTitle(MSG_ASSET_SELECTION_TITLE);
				dialog.create();

				if (assetSelector != null && assetSelector.getSelectedAsset() != null)
				{
					dialog.setSelection(assetSelector.getSelectedAsset());
				}
				dialog.pack();
				dialog.setLocationRelativeTo(this);
				dialog.setVisible(true);

				if (dialog.getResult() != SelectionDialog.Result.OK)
				{
					return false;
				}
				selection = dialog.getSelection();
				
				// REMOTE EXECUTION
				if (dialog.isRemote()){
					remoteHost = dialog.getRemoteHost();
					remoteUser = dialog.getRemoteUser();
					remotePassword = dialog.getRemotePassword();
				}
				
			}
			if (selection != null)
			{
				// use the selected asset in the (hidden) asset selector
				assetSelector.setSelectedAsset(selection);
				return true;
			}
		}
		return false;
	}

	/**
	 * A null gesture records nothing; otherwise the gesture's verb and action string go through
	 * execute like any menu action.
	 */
	@Override
	// play back a simulated gesture
	public void recordComplexGesture(Gesture gesture)
	{
		if (gesture == null)
			return;
		final Parameter param = new Parameter(getName(), gesture.getActionVerb(), gesture.getActionString());
		execute(param);
	}

	/**
	 * The screenshot is taken on the calling thread, then the panel image is swapped on the event
	 * thread and the caller waits for it. The sample icon is set to the old image before the new
	 * one replaces it; interruption or an exception in the runnable is only logged.
	 */
	public void refreshScreen()
	{
		updateScreenshot();

		try
		{
			Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
					MobileWebDriver.setSampleIcon(imagePanel.getImageIcon());
					ImageIcon image = getScreenImage();
					imagePanel.setImageIcon(image);
				}
			};

			if (SwingUtilities.isEventDispatchThread())
			{
				runnable.run();
			}
			else
			{
				SwingUtilities.invokeAndWait(runnable);
			}
		}
		catch (InvocationTargetException | InterruptedException e)
		{
			LOGGER.error(e, e);
		}
	}

	@Override
	public void refreshSize()
	{
		// intentionally empty

	}

	/**
	 * Changes the passed Dimension in place: 400 x 700 with a 60 px bottom row becomes 412 x 787.
	 */
	public void refreshSize(Dimension dim)
	{
		pane.setPreferredSize(dim);
		Dimension bottomDims = bottomRow.getSize();
		// 13 trailing space
		// 14 title bar
		dim.height += bottomDims.height + 13 + 14;
		dim.width += 12; // trailing inset
		setSize(dim);
	}

	@Override
	public void refreshVisuals()
	{
		// intentionally empty

	}

	/**
	 * Turns a popup verb into the parameter string execute records. crtValue is the target's
	 * value, or its name when the value is empty, or "" without a target.
	 */
	private void rightClickAction(ActionEvent e)
	{
		Verb action = (Verb) e.getSource();
		String crtValue = currentUiTarget == null ? "" : StrUtil.isNotEmpty(currentUiTarget.getValue()) ? currentUiTarget.getValue() : currentUiTarget.getName();
		String title;
		switch (action)
		{
			case ScrollTo:
				// Uses the "element=" prefix that pathValueFromPathDurationPair also accepts.
				execute(new Parameter(getName(), action.toString(), "element=" + currentUiTarget.getTarget()));
				break;

			case DoubleTap:
				if (currentUiTarget == null) break;
				// Recorded as a TapElement action with tapCount=2 on the target's assert path.
				execute(new Parameter(Verb.DoubleTap.getName(), Verb.TapElement.toString(), "path=" + currentUiTarget.getAssertTarget() + ",tapCount=2"));
				break;

			// a more "exact" tap at the mouse position
			case PreciseTap:
				Point midpoint = getLogicalScreenMidpoint();
				Point tapPt = scale(lastKnownMousePoint);
				// Zoom is applied to the mouse point and the logical midpoint is appended: mouse
				// (300, 400) at scale 0.5 with midpoint (187, 333) gives "ptap=600,800,187,333".
				execute(new Parameter(getName(), action.toString(), "ptap=" + tapPt.x + "," + tapPt.y + "," + midpoint.x + "," + midpoint.y));
				break;

			case Back:
				execute(new Parameter(getName(), action.toString(), null));
				break;

			case Shake:
				execute(new Parameter(getName(), action.toString(), null));
				break;

			case ChangeOrientation:
				ScreenOrientation currentOrientation = driver.getOrientation();
				// Only portrait turns into landscape; any other orientation turns into portrait.
				ScreenOrientation newOrientation = currentOrientation == ScreenOrientation.PORTRAIT ? ScreenOrientation.LANDSCAPE : ScreenOrientation.PORTRAIT;
				execute(new Parameter(getName(), action.toString(), newOrientation.toString()));
				break;

			case Background:
				execute(new Parameter(getName(), action.toString(), null));
				break;
				
			case AssertValueRegex:
				if (currentUiTarget == null) break;
				// Line breaks are turned into the two characters backslash and n before the value
				// is offered as the default expression.
				if (crtValue != null) crtValue = crtValue.replace("\n", "\\n");
				
				title = ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.44");
				String expression = (String) JOptionPane.showInputDialog(this, title, title, JOptionPane.PLAIN_MESSAGE, null, null, crtValue);
				if (expression != null)
				{
					execute(new Parameter(getName(), action.toString(), "path=" + currentUiTarget.getAssertTarget() + ",value=" + expression));
				}
				break;
				
			case AssertState:
				String[] options = new String[] { //
						ModuleMobile.resources.get("autogen.mobile.appium.MobileRecorder.str.14"), // true
							ModuleMobile.resources.get("autogen.mobile.appium.MobileRecorder.str.15") // false
				};
				String ttl = ModuleMobile.resources.get("autogen.mobile.appium.MobileRecorder.str.16");
				// The default choice is true only when the @checked attribute is exactly "true".
				String defOpt = currentUiTarget.getAttribute("@checked");
				if (defOpt != null && defOpt.equals("true"))
				{
					defOpt = options[0]; // true
				}
				else
				{
					defOpt = options[1]; // false
				}
				String compState = (String) JOptionPane.showInputDialog(this, ttl, ttl, JOptionPane.PLAIN_MESSAGE, null, options, defOpt);
				if (compState != null)
				{
					boolean status = compState.equals(options[0]);
					execute(new Parameter(getName(), action.toString(), "path=" + currentUiTarget.getAssertTarget() + ",value=" + status));
				}
				break;

			case AssertContactByName:
				title = ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.7");
				String contactName = (String) JOptionPane.showInputDialog(this, title, title, JOptionPane.PLAIN_MESSAGE, null, null, crtValue);
				if (contactName != null)
				{
					execute(new Parameter(getName(), action.toString(), "name=" + contactName));
				}
				break;
				
			case SetValue:
				if (currentUiTarget == null) break;
				// Handle "null" values
				if ("\"null\"".equals(crtValue)) crtValue = ""; 
				String newValue = crtValue;
				String type = currentUiTarget.getType();
				title = ModuleMobile.resources.get("autogen.mobile.appium.MobileRecorder.str.11");

				// Special handling for secure password fields.
				if ("secure".equals(type)){
					//showInputDialog does NOT support password entry, provide one just for this purpose
					JPasswordField pf = new JPasswordField();
					int ok = JOptionPane.showConfirmDialog(this, pf, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
					if (ok == JOptionPane.OK_OPTION) {
						newValue = new String(pf.getPassword());
					}
				}
				else if ("textview".equals(type)){
					// Let's provide a dedicated edit windows for multi-line values
					MultiLineTextEditor dialog = new MultiLineTextEditor(this);
					dialog.setTitle(title);
					dialog.setSelection(crtValue);
					dialog.pack();
					dialog.setLocationRelativeTo(this);
					dialog.setVisible(true);
					if (dialog.getValue() == MultiLineTextEditor.Value.OK){
						newValue = dialog.getSelection();
					}
				}
				else {
					newValue = (String) JOptionPane.showInputDialog(this, title, title, JOptionPane.PLAIN_MESSAGE, null, null, crtValue);
				}

				// A cancelled dialog (null) or an unchanged value records nothing.
				if (newValue != null && !StringUtils.equal(crtValue, newValue))
				{
					setValue(newValue);
				}
				break;
				
			case TypeKeyboard:
				if (currentUiTarget == null) break;
				// Handle "null" values
				if ("\"null\"".equals(crtValue)) crtValue = ""; 
				newValue = crtValue;
				type = currentUiTarget.getType();
				title = ModuleMobile.resources.get("autogen.mobile.appium.MobileRecorder.str.13");
				
				if ("textview".equals(type)){
					// Let's provide a dedicated edit windows for multi-line values
					MultiLineTextEditor dialog = new MultiLineTextEditor(this);
					dialog.setTitle(title);
					dialog.setSelection(crtValue);
					dialog.pack();
					dialog.setLocationRelativeTo(this);
					dialog.setVisible(true);
					if (dialog.getValue() == MultiLineTextEditor.Value.OK){
						newValue = dialog.getSelection();
					}
				}
				else {
					newValue = (String) JOptionPane.showInputDialog(this, title, title, JOptionPane.PLAIN_MESSAGE, null, null, crtValue);
				}

				if (newValue != null && !StringUtils.equal(crtValue, newValue))
				{
					typeValue(newValue);
				}
				break;
				
			case HideKeyboard:
				execute(new Parameter(Verb.HideKeyboard.toString(), action.toString()));
				break;

			default:
				break;
		}
	}

	private void safeSleep(long duration)
	{
		try
		{
			Thread.sleep(duration);
		}
		catch (Throwable t)
		{
			//Do nothing
		}
	}
	
	private Point scale(Point mousePosition)
	{
		return new Point((int) (mousePosition.x / scale), (int) (mousePosition.y / scale));
	}

	/**
	 * The order matters: the window listener and test state come first, then the panel and
	 * listeners, the session choice, the zoom row, the first screen fetch, screen-type detection,
	 * sizing and the refresh worker. Cancelling the session prompt or failing to fetch the screen
	 * returns false and schedules close on the event thread.
	 */
	@Override
	public boolean setup()
	{
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				close();
			}
		});

		setTitle(ModuleMobile.resources.get("autogen.mobile.appium.MobileRecorder.str.3"));

		TestCaseInfo tci = tce.getTestCaseInfo();
		// Refreshes the test's initial state into its TestExec before any session or asset lookup
		// reads from it.
		tci.refreshInitStateIntoTestExec();

		getOwner().setIconImage(ModuleLegacy.resources.getIcon("icon.mobilerecorder").getImage());

		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pane = new JPanel(new BorderLayout());
		scrollPane = new JScrollPane(imagePanel);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		pane.add(scrollPane, BorderLayout.CENTER);
		imagePanel.setFocusable(true);

		imagePanel.addMouseListener(mouseListener);

		imagePanel.addMouseMotionListener(new MouseMotionListener()
		{
			@Override
			public void mouseDragged(MouseEvent e)
			{
				// Drags are recorded only while no popup menu is open and no click is being
				// handled.
				imagePanel.updateUI();
				if (!RecorderDialog.this.isPopupMenuVisible())
				{
					if (!RecorderDialog.this.mouseListener.isProcessingClick())
						imagePanel.addMouseDrag(e);
				}
			}

			@Override
			public void mouseMoved(MouseEvent e)
			{
				if (!RecorderDialog.this.isPopupMenuVisible())
				{
					// Each move stores the point, scales it down for retina or plus-size screens
					// and hit-tests it against the current descriptor.
					RecorderDialog.this.lastKnownMousePoint = e.getPoint();
				
					compensateForRetina();
					
					updateUiTarget(lastKnownMousePoint);
					if (LOGGER.isTraceEnabled())
					{
						LOGGER.trace("Mouse moved at " + e.getPoint() + " scale " + RecorderDialog.this.scale + " scaled point" + RecorderDialog.this.lastKnownMousePoint
								+ " image x " + RecorderDialog.this.imagePanel.getImageIcon().getIconWidth() + " Y " + RecorderDialog.this.imagePanel.getImageIcon().getIconHeight());
					}
				}
			}
		});

		imagePanel.addKeyListener(new ImagePanelKeyListener(imagePanel));
		imagePanel.addKeyListener(this);

		bottomRow = new JPanel(new BorderLayout());
		// Refetches the screen with the wait cursor shown; failures are logged and the cursor is
		// restored in finally.
		JButton button = new JButton(ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.11"));
		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					// Show the Wait cursor while refreshing
					onBeginExecuteGesture();
					getMobileScreen();
				}
				catch (Exception ex)
				{
					LOGGER.error("An error occurred while executing gesture", ex);
					return;
				}
				finally {
					onEndExecuteGesture();
				}
			}
		});
		bottomRow.add(button, BorderLayout.WEST);
		recordButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				RecorderDialog.this.toggleRecording();
			}
		});
		bottomRow.add(recordButton, BorderLayout.EAST);

		Properties lastSessionProperties = null;
		// If we fail to get the session properties of the earlier steps, we fall back to
		// selecting an asset
		try
		{
			lastSessionProperties = getSessionPropertiesFromLastMobileStep();
		}
		catch (TestDefException e)
		{
			// intentionally empty
		}

		// A null result means the last mobile step used an asset, so the asset selector is built
		// even when assets are not the default mode.
		if (MobileSettings.isUseAssets() || lastSessionProperties == null)
		{
			AssetContext context = AssetListPanel.getConfigAssetContext(LisaFrame.getLisaMainPanel().getCurrentProject());

			assetSelector = new MobileAssetSelector(context, new String[] { "com.obvelor.lisa.mobile.appium.assets.MobileSession", "com.obvelor.lisa.mobile.appium.assets.MobileSession" });
			assetInfos = new ArrayList<AssetInfo>(context.getAssetDatabase().listAssetsByType(context, new String[] { "com.obvelor.lisa.mobile.appium.assets.MobileSession" }));

			try
			{
				initAssetSelector();
			}
			catch (Exception e)
			{
				LOGGER.error(e, e);

				LisaGuiPanel.errorMsg(null, ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.9"), ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.9"), e);
			}
		}

		// no recording is possible without an asset or session, so we return a "bad" state
		if (!promptForSessionConfig(lastSessionProperties))
		{
			LOGGER.debug("setup: promptForAsset returned false, closing");

			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					close();
				}
			});

			return false;
		}

		JPanel assetAndZoom = new JPanel(new BorderLayout());
		// In asset mode the selector is shown; otherwise it stays hidden but
		// promptForSessionConfig still stores the selection in it.
		if (MobileSettings.isUseAssets())
		{
			assetAndZoom.add(assetSelector, BorderLayout.CENTER);
		}

		JPanel zoom = new JPanel(new FlowLayout());
		zoom.add(new JLabel(ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.13")));
		final JComboBox<String> zoomCombo = new JComboBox<String>(WebElementEditor.zooms);
		zoomCombo.addActionListener(new ActionListener()
		{
			@Override
			@SuppressWarnings("synthetic-access")
			public void actionPerformed(ActionEvent e)
			{
				scale = WebElementEditor.scales[zoomCombo.getSelectedIndex()];
				imagePanel.setScale(scale);
			}
		});
		// Fires the zoom listener, so scale starts at the second zoom entry until
		// initSensiblePanelSize picks a better fit.
		zoomCombo.setSelectedIndex(1);
		zoom.add(zoomCombo);
		assetAndZoom.add(zoom, BorderLayout.EAST);

		bottomRow.add(assetAndZoom, BorderLayout.NORTH);

		pane.add(bottomRow, BorderLayout.SOUTH);

		try
		{
			getMobileScreen();
		}
		catch (Exception e)
		{
			LOGGER.error("An error occurred while opening the recording window", e);

			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					// Open processes tracked by ProcessTracker are killed before the dialog closes
					// after a failed first fetch.
					ProcessTracker.killOpenPids();
					close();
				}
			});

			return false;
		}

		// Phonegap apps skip the screen type detection
		if (!driver.isPhonegap())
		{
			isRetina = ScreenHelper.detectRetinaScreen(currentJsonScreenDescriptor, imagePanel.getImageIcon());
			isPlusSize = ScreenHelper.detectPlusSizeScreen(currentJsonScreenDescriptor, imagePanel.getImageIcon());
		}

		// Mouse clicks are scaled according to the screen type
		imagePanel.setRetina(isRetina, isPlusSize);

		initSensiblePanelSize(pane, bottomRow, zoomCombo);

		screenUpdater_ = new ScreenRefreshWorker(this);
		screenUpdater_.execute();

		imagePanel.setImageIcon(getScreenImage());
		
		// Made visible later on the event thread, so setup returns true before the dialog shows.
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run()
			{
				setVisible(true);
			}
		});
		
		return true;
	}

	/**
	 * Clears and relocates the cached element, then builds "path=<target>,value=<value>". Text
	 * fields, secure fields, picker wheels and sliders always record SendKeys; other types record
	 * SendKeys only for sessions where isPhonegap() or isPerfecto() holds, and SetValue otherwise.
	 */
	public void setValue(String value)
	{
		if (getCurrentUiTarget() == null)
		{
			return;
		}
		
		target = null;
		getTarget();
		String verbValue = "path=" + currentUiTarget.getTarget() + ",value=" + value;
		switch (getCurrentUiTarget().getType())
		{
			case "textfield":
			case "secure":
			case "UIAPickerWheel":
			case "UIASlider":
				execute(new Parameter(Verb.SendKeys.toString(), verbValue));
				break;
			case "textview":
			case "timepicker":
			default:
				// Phonegap and Perfecto sessions send the keys; others set the value
				if (driver.isPhonegap() || driver.isPerfecto())
				{
					execute(new Parameter(Verb.SendKeys.toString(), verbValue));
				}
				else
				{
					execute(new Parameter(Verb.SetValue.toString(), verbValue));
				}
				break;
		}
	}

	/**
	 * Shown only while recording. The target is captured when the menu opens, and items are
	 * enabled from that target and from the session type.
	 */
	@Override
	public void showPopupMenu(Component component, Point location)
	{
		if (!isRecording())
		{
			return;
		}
		final UITarget target= getCurrentUiTarget();
		JPopupMenu popup = new JPopupMenu();

		final String bestXPath = target == null ? null : ActionUtils.stripXPathWrapper(target.getTarget());
		if (bestXPath != null)
		{
			JMenuItem menuItem = new JMenuItem(ModuleMobile.resources.get("WebElementEditor.copyXPath"));
			menuItem.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent ev)
				{
					StringSelection stringSelection = new StringSelection(bestXPath);
					Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
					clipboard.setContents(stringSelection, stringSelection);
				}
			});
			popup.add(menuItem);
			popup.addSeparator();
		}

		JMenuItem menuItem;

		// Back is left out for iOS sessions and when no driver is open.
		if (driver != null && !driver.isIOS()) // N/A for iOS
		{
			menuItem = new JMenuItem(Verb.Back.getName());
			menuItem.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					e.setSource(Verb.Back);
					rightClickAction(e);
				}
			});
			popup.add(menuItem);
		}
		menuItem = new JMenuItem(Verb.Shake.getName());
		menuItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				ev.setSource(Verb.Shake);
				rightClickAction(ev);
			}
		});
		popup.add(menuItem);
		menuItem = new JMenuItem(Verb.ChangeOrientation.getName());
		menuItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				ev.setSource(Verb.ChangeOrientation);
				rightClickAction(ev);
			}
		});
		popup.add(menuItem);

		menuItem = new JMenuItem(Verb.Background.getName());
		menuItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				ev.setSource(Verb.Background);
				rightClickAction(ev);
			}
		});
		popup.add(menuItem);

		menuItem = new JMenuItem(Verb.SetValue.getName());
		menuItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				ev.setSource(Verb.SetValue);
				rightClickAction(ev);
			}
		});
		menuItem.setEnabled(currentUiTargetCanSetValue());
		popup.add(menuItem);

		menuItem = new JMenuItem(Verb.TypeKeyboard.getName());
		menuItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				ev.setSource(Verb.TypeKeyboard);
				rightClickAction(ev);
			}
		});
		menuItem.setEnabled(canTypeKeyboard());
		popup.add(menuItem);

		menuItem = new JMenuItem(Verb.HideKeyboard.getName());
		menuItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				ev.setSource(Verb.HideKeyboard);
				rightClickAction(ev);
			}
		});
		menuItem.setEnabled(canHideKeyboard());
		popup.add(menuItem);

		menuItem = new JMenuItem(Verb.DoubleTap.getName());
		menuItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				ev.setSource(Verb.DoubleTap);
				rightClickAction(ev);
			}
		});
		popup.add(menuItem);

		menuItem = new JMenuItem(Verb.PreciseTap.getName());
		menuItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				ev.setSource(Verb.PreciseTap);
				rightClickAction(ev);
			}
		});
		popup.add(menuItem);

		menuItem = new JMenuItem(Verb.ScrollTo.getName());
		menuItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				ev.setSource(Verb.ScrollTo);
				rightClickAction(ev);
			}
		});
		menuItem.setEnabled(currentUiTargetCanScrollTo());
		popup.add(menuItem);

		menuItem = new JMenuItem(I18N.get("ScrollToBottom"));
		menuItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				// no-op
			}

		});
		popup.add(menuItem);
		
		menuItem = new JMenuItem(Verb.AssertValueRegex.getName());
		menuItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				ev.setSource(Verb.AssertValueRegex);
				rightClickAction(ev);
			}
		});
		popup.add(menuItem);

		// If the target type can be asserted, provide a menu option
		if (target != null && canUITargetStateBeAsserted(target))
		{
			menuItem = new JMenuItem(Verb.AssertState.getName());
			menuItem.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent ev)
				{
					ev.setSource(Verb.AssertState);
					rightClickAction(ev);
				}
			});
			popup.add(menuItem);
		}
		
		// More Asserts
		popup.addSeparator();
		popup.add(createOtherAssertsMenu());

		// Tracks visibility so mouse moves and drags are ignored while the menu is open.
		popup.addPopupMenuListener(new PopupMenuListener()
		{
			@Override
			public void popupMenuCanceled(PopupMenuEvent e)
			{
				popupMenuVisible = false;
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
			{
				popupMenuVisible = false;
			}

			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e)
			{
				popupMenuVisible = true;
			}
		});

		popup.show(component, (int) location.getX(), (int) location.getY());
	}

	/**
	 * Nothing changes unless a fresh screen and descriptor can be fetched first. In asset mode the
	 * selector is locked and the asset name is saved as a state variable and a TestExec state
	 * value, for initAssetSelector on a later recording.
	 */
	private void startRecording()
	{
		if (recording)
		{
			return;
		}
		// do NOT start recording unless and until we can get the screen and json
		try
		{
			getMobileScreen();
		}
		catch (Exception ex)
		{
			LOGGER.error("An error occurred while starting recording", ex);
			return;
		}
		
		// Phonegap apps skip the screen type detection
		if (!driver.isPhonegap())
		{
			isRetina = ScreenHelper.detectRetinaScreen(currentJsonScreenDescriptor, imagePanel.getImageIcon());
			isPlusSize = ScreenHelper.detectPlusSizeScreen(currentJsonScreenDescriptor, imagePanel.getImageIcon());

			// Mouse clicks are scaled according to the screen type
			imagePanel.setRetina(isRetina, isPlusSize);
		}

		recording = true;
		recordButton.setText(ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.29"));
		if (MobileSettings.isUseAssets())
		{
			assetSelector.setEnabled(false);
			if (assetSelector.getAssetInfo() != null)
			{
				tce.getTestCaseInfo().getAllStateVariables().addParameter(new Parameter(MOBILE_ASSET_KEY, assetSelector.getAssetInfo().getName()));
				tce.getTestCaseInfo().getTestExec().setStateValue(MOBILE_ASSET_KEY, assetSelector.getAssetInfo().getName(), true);
			}
		}
	}

	/**
	 * Sets stopping first so refresh work still running cannot fetch more screens, then trims,
	 * coalesces, writes steps and closes.
	 */
	private void stopRecording()
	{
		if (!recording)
			return;

		stopping = true;
		recording = false;
		recordButton.setText(ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.30"));

		// The tail is the blank state waiting for the next action; unlinking it keeps it out of
		// the written steps.
		if (currentUIState.getPreviousUIState() != null)
		{
			currentUIState.getPreviousUIState().setNextUIState(null);
		}
		coalesceKeyboardEvents();
		addTestSteps();
		close();
	}

	/**
	 * Milliseconds since updateScreenshot last stamped lastScreenUpdate.
	 */
	public long timeSinceLastScreenUpdate()
	{
		return System.currentTimeMillis() - lastScreenUpdate;
	}

	private void toggleRecording()
	{
		if (recording)
		{
			stopRecording();
		}
		else
		{
			startRecording();
		}
	}

	private void typeValue(String newValue)
	{
		execute(new Parameter(Verb.TypeKeyboard.toString(), newValue));
	}

	/**
	 * Shares this instance's monitor with getMobileScreen. For sessions where isPhonegap() and
	 * isIOS() both hold, the screenshot is taken in native mode and the driver switched back to
	 * web mode afterwards; a failed switch back is only logged.
	 */
	private synchronized void updateScreenshot()
	{
		LOGGER.trace("Getting screenshot");
		
		// Phonegap on iOS: take the screenshot in native mode
		if (driver.isPhonegap() && driver.isIOS()){
			((MobileWebDriver)driver.getInnerWebDriver()).setNativeMode();
		}
		
		currentScreenshot = driver.getScreenshotAs(OutputType.BYTES);
		
		if (driver.isPhonegap() && driver.isIOS()){
			try {
				((MobileWebDriver)driver.getInnerWebDriver()).setWebMode(driver.getPlatform());
			} catch (LisaException e) {
				LOGGER.error("An error occurred while switching to web mode", e);
			}
		}
		
		lastScreenUpdate = System.currentTimeMillis();
		LOGGER.trace("updated UI");
	}

	/**
	 * Hit-tests the zoom-scaled point; a null result clears the panel highlight but leaves the
	 * previous tooltip in place.
	 */
	private void updateUiTarget(Point p)
	{
		if (isRecording())
		{
			String lastTargetName = currentUiTarget == null ? null : currentUiTarget.getName();
			UITarget localTarget = UITargetUtils.locateUITargetFromScreenshotPosition(scale(p), currentJsonScreenDescriptor, currentXmlScreenDescriptor,
					driver.getScreenTracker());
			currentUiTarget = localTarget;
			if (LOGGER.isDebugEnabled() && localTarget != null && !StringUtils.equal(localTarget.getName(), lastTargetName))
			{
				LOGGER.debug("current UI Target: " + localTarget.getName());
			}
			if (localTarget != null)
				imagePanel.setToolTipText(localTarget.getType() + " " + localTarget.getTarget() + "\n" + (localTarget.getValue() != null ? " value=" + localTarget.getValue() : ""));
			imagePanel.setUITarget(localTarget);
			
		}
	}

	// this retains the changed value of a UI target so it appears in the scripted test
	// step
	private void updateUiTargetValue(UITarget prevTarget)
	{
		if (prevTarget != null && isRecording() && !driver.isPerfecto())
		{
			Point p = prevTarget.getPoint();
			currentUiTarget = UITargetUtils.locateUITargetFromScreenshotPosition(scale(p), currentJsonScreenDescriptor, currentXmlScreenDescriptor,
					((MobileWebDriver) driver.getInnerWebDriver()).getScreenTracker());
			
			// No current UI Target found - we can't update the one that existed
			if (currentUiTarget != null)
			{
				prevTarget.setPostValue(currentUiTarget.getValue());
			}
		}
	}
	
	/**
	 * Opens and closes a TCP connection to the host on the port from the lisa.webserver.port
	 * property, or its default; any failure, including an unparsable port, becomes a
	 * LisaException.
	 */
	private void verifyRemoteHostIsValid(String remoteHost) throws LisaException {
		Socket socket = null;
		try {
			String port = Environment.getProperty("lisa.webserver.port", "1505");
			socket = new Socket(remoteHost, Integer.parseInt(port));
			socket.close();
		}
		catch (Exception ex){
			throw new LisaException ("That remote address is not listening.", ex);
		}
	}
}
