/*
 * Runs an automated crawl of a mobile app through an Appium session and records the screens it
 * reaches as a page graph. The static startAppCrawler shows a setup dialog, builds a walker and
 * calls start, which opens the session and launches a daemon thread. That thread loops in crawl:
 * updateAppState waits for a stable page source and screenshot, the screen is added to the
 * UIPageGraph, and one not-yet-tried action is executed on it. halt clears the thread field, which
 * ends the loop, then closes the session and saves the graph. A graph listener can write a test
 * for each newly found page.
 */
package com.obvelor.lisa.mobile.crawler;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetInfo;
import com.obvelor.lisa.asset.NoopProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.mobile.MobileContext;
import com.obvelor.lisa.mobile.appium.ScreenXml;
import com.obvelor.lisa.mobile.appium.UITargetUtils;
import com.obvelor.lisa.mobile.appium.Verb;
import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.obvelor.lisa.mobile.appium.gestures.ExecutableGesture;
import com.obvelor.lisa.mobile.appium.gestures.Gesture;
import com.obvelor.lisa.mobile.appium.gestures.GestureContext;
import com.obvelor.lisa.mobile.appium.pagesource.IOSPageSourceConstants;
import com.obvelor.lisa.mobile.appium.process.MobileWebDriver;
import com.obvelor.lisa.mobile.appium.utils.Appium;
import com.obvelor.lisa.mobile.crawler.testgen.TestBuilder;
import com.obvelor.lisa.mobile.crawler.ui.SetupCrawlerDialog;
import com.obvelor.lisa.mobile.crawler.ui.VoyagerDashboardDialog;
import com.obvelor.lisa.mobile.utils.ActionUtils;
import com.obvelor.lisa.mobile.utils.AssetUtils;
import com.obvelor.lisa.mobile.utils.xml.DOMTraversal;
import com.obvelor.lisa.test.DataSet;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.Base64;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openqa.selenium.By;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.UnreachableBrowserException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UIWalker implements IOSPageSourceConstants {

    private static Log logger = LogFactory.getLog(UIWalker.class);

    /**
     * Preference keys holding the last choices made in the setup dialog, so the next run starts
     * with them.
     */
    private static final String RECENT_APP_FILE_KEY = "Voyager.recentAppFile";
    private static final String RECENT_DEVICE_KEY = "Voyager.recentDevice";
    private static final String RECENT_GRAPH_FILE_KEY = "Voyager.recentGraphFile";
    private static final String RECENT_AUTOGEN_DIR_KEY = "Voyager.recentAutoGenDir";
    private static final String RECENT_AUTOGEN_ENABLED_KEY = "Voyager.recentAutoGenEnabled";

    /**
     * Every crawler thread is created in this group.
     */
    private static final ThreadGroup threadGroup = new ThreadGroup("UI Crawler");
    /**
     * The walker whose crawl was last started. It is cleared by halt or stopAppCrawler, and all
     * access from the static methods is synchronized.
     */
    private static UIWalker instance = null;

    private VoyagerDashboardDialog dashboard;
    private Thread thread;

    private Throwable error = null;
    private File app;
    private File graphFile;
    private File autoGenDir;
    private String deviceName;
    private String deviceVersion;

    private Project project = null;
    private UIPageGraph uiPageGraph;
    /**
     * One ActionContext per page id, so a page's remaining actions carry over when the crawler
     * comes back to it.
     */
    private Map<String, ActionContext> pageIdToContext = new HashMap<String, ActionContext>();

    private AssetInfo assetInfo = null;
    private MobileSession appiumSession = null;
    private String pageSource;
    private ScreenXml screenXml;
    private String jsonPageSource;
    private String screenshot;
    /**
     * Screen bounds, taken once from the first screenshot and then reused for every gesture.
     */
    private Rectangle screenRect = null;

    private String userAccount = null;
    private char[] userPassword = null;
    private DataSet dataSet;
    private Map<String, ?> currentRecord;
    /**
     * Passed to each DataSet.getRecord call; it is the dataset's own state between record fetches.
     */
    private Map<Serializable, Serializable> dataSetState = new HashMap<>();

    public UIWalker(Project project, File app, AssetInfo assetInfo, File graphFile) {
        this.project = project;
        this.app = app;
        this.assetInfo = assetInfo;
        // The corrected name is used both for saving and for loading the graph below.
        this.graphFile = UIPageGraph.correctGraphFilename(graphFile);
        uiPageGraph = new UIPageGraph();
        uiPageGraph.setAppFile(app);
        uiPageGraph.setAssetUrl(assetInfo.getUrl());
        // A graph saved by an earlier run is loaded and extended. A load failure is only logged,
        // and crawling goes on with whatever the graph holds.
        if (this.graphFile.isFile()) {
            try (FileInputStream in = new FileInputStream(this.graphFile)) {
                uiPageGraph.loadPageGraph(in);
            } catch (IOException e) {
                logger.error(this.graphFile.getAbsolutePath() + " " + e.getMessage(), e);
            }
        }
        uiPageGraph.addListener(new UIPageGraph.UIPageGraphListener() {
            @Override
            public void visitedPage(UIPage page, boolean isRoot, boolean isNew) {
                // Tests are generated only for pages not seen before, only when auto-generation
                // set a directory, and never for the start page.
                if (isNew && autoGenDir != null && !page.isStartPage()) {
                    autoGenTest(page);
                }
            }
        });
    }

    public void setAutoGenDir(File autoGenDir) {
        this.autoGenDir = autoGenDir;
    }

    public void setAccountCredentials(String user, char[] password) {
        this.userAccount = user;
        this.userPassword = password;
    }

    public void setDataSet(final DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public Thread getCrawlerThread() {
        return thread;
    }

    public Throwable getError() {
        return error;
    }

    public File getGraphFile() {
        return graphFile;
    }

    public UIPageGraph getPageGraph() {
        return uiPageGraph;
    }

    String getUserAccount() {
        return userAccount;
    }

    char[] getUserPassword() {
        return userPassword;
    }

    DataSet getDataSet() {
        return this.dataSet;
    }

    Map<String, ?> getCurrentRecord() {
        // The record is fetched lazily and cached until consumeRecord clears it. If fetching
        // fails, the stack trace is printed and null is returned.
        if (this.currentRecord == null && getDataSet() != null) {
            try {
                this.currentRecord = getDataSet().getRecord(this.dataSetState);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (TestRunException e) {
                e.printStackTrace();
            }
        }
        return this.currentRecord;
    }

    void consumeRecord() {
        this.currentRecord = null;
    }

    MobileSession getMobileSession() {
        return appiumSession;
    }

    ActionContext getActionContext(UIPage page) {
        // Contexts are created on first use and cached by page id.
        ActionContext context = pageIdToContext.get(page.getId());
        if (context == null) {
            context = new ActionContext(this, page);
            pageIdToContext.put(page.getId(), context);
        }
        return context;
    }

    public static synchronized boolean startAppCrawler(JFrame parent) {
        // Only one crawler dashboard at a time: if one is open it is brought forward, and false
        // means no new crawl was started.
        if (instance != null && instance.dashboard != null) {
            instance.dashboard.toFront();
            instance.dashboard.recenter();
            return false;
        }
        Project project = LisaFrame.getLisaMainPanel().getCurrentProject();

        File appFile = (File) LisaPrefs.getPersistentPref(RECENT_APP_FILE_KEY);
        String device = (String) LisaPrefs.getPersistentPref(RECENT_DEVICE_KEY);
        File graphFile = (File) LisaPrefs.getPersistentPref(RECENT_GRAPH_FILE_KEY);
        File autoGenDir = (File) LisaPrefs.getPersistentPref(RECENT_AUTOGEN_DIR_KEY);
        Boolean autoGenEnabledBoxed = (Boolean) LisaPrefs.getPersistentPref(RECENT_AUTOGEN_ENABLED_KEY);
        // A missing preference counts as auto-generation disabled.
        boolean autoGenEnabled = autoGenEnabledBoxed == null ? false : autoGenEnabledBoxed.booleanValue();
        String userAccount = null;
        char[] userPassword = null;

        SetupCrawlerDialog setupCrawler = new SetupCrawlerDialog(parent, project.getProjectDir(), appFile, graphFile, autoGenDir, autoGenEnabled);
        SwingMisc.centerIn(parent, setupCrawler);
        setupCrawler.setVisible(true);
        // The dialog's choices are read after setVisible returns; if the dialog is not confirmed,
        // nothing is started.
        if (setupCrawler.isOK()) {
            AssetInfo asset = setupCrawler.getSelectedAsset();
            appFile = setupCrawler.getAppFile();
            device = setupCrawler.getDevice();
            graphFile = setupCrawler.getGraphFile();
            autoGenDir = setupCrawler.getAutoGenDirectory();
            autoGenEnabled = setupCrawler.getAutoGenEnabled();
            userAccount = setupCrawler.getAccount();
            userPassword = setupCrawler.getPassword();
            DataSet dataSet = setupCrawler.getDataSet();

            // Only non-null choices overwrite the remembered ones, but the auto-generation flag is
            // always stored.
            if (appFile != null) {
                LisaPrefs.setPersistentPref(RECENT_APP_FILE_KEY, appFile);
            }
            if (device != null) {
                LisaPrefs.setPersistentPref(RECENT_DEVICE_KEY, device);
            }
            if (graphFile != null) {
                LisaPrefs.setPersistentPref(RECENT_GRAPH_FILE_KEY, graphFile);
            }
            if (autoGenDir != null) {
                LisaPrefs.setPersistentPref(RECENT_AUTOGEN_DIR_KEY, autoGenDir);
            }
            LisaPrefs.setPersistentPref(RECENT_AUTOGEN_ENABLED_KEY, autoGenEnabled);

            // Setting the directory to null when disabled is what stops the graph listener from
            // writing tests.
            autoGenDir = autoGenEnabled ? autoGenDir : null;

            // Both an app file and a graph file are needed. Otherwise the choices are saved but no
            // crawl starts.
            if (appFile != null && graphFile != null) {
                UIWalker newWalker = new UIWalker(project, appFile, asset, graphFile);
                newWalker.setAutoGenDir(autoGenDir);
                newWalker.setAccountCredentials(userAccount, userPassword);
                newWalker.setDataSet(dataSet);
                // start runs before the dashboard is built. If building or showing the dashboard
                // throws, halt stops the crawl that was just started.
                newWalker.start();
                if (newWalker != null) {
                    try {
                        newWalker.dashboard = new VoyagerDashboardDialog(parent, newWalker);
                        newWalker.dashboard.setVisible(true);
                        return true;
                    } catch (Throwable t) {
                        newWalker.halt();
                        return false;
                    }
                }
            }
        }
        return false;
    }

    public static synchronized void stopAppCrawler() {
        if (instance != null) {
            instance.halt();
            instance = null;
        }
    }

    public static synchronized int getVisitedPageCount() {
        if (instance != null) {
            return instance.uiPageGraph.getPageCount();
        }
        // -1 means no crawler is running, as distinct from a crawler with zero pages.
        return -1;
    }

    public void start() {
        // Any walker already running is halted, and its graph saved, before this one opens its own
        // session.
        stopAppCrawler();
        initSession();
        Thread t = new Thread(threadGroup, "UI Crawler Root") {
            @Override
            public void run() {
                try {
                    runCrawler(app);
                } finally {
                    // The field is cleared on every exit so callers see no live crawler thread.
                    thread = null;
                }
            }
        };
        // As a daemon, the crawler thread does not keep the JVM alive.
        t.setDaemon(true);
        thread = t;
        t.start();

        // Set only after the thread starts, so the stopAppCrawler call above cannot halt this
        // walker.
        instance = this;
    }

    public File getApp() {
        return app;
    }

    public void halt() {
        // halt can run on the crawler thread, from runCrawler's finally block or from crawl when
        // the session drops, or on another thread such as the UI.
        if (instance == this) {
            instance = null;
        }
        Thread oldThread = thread;
        // Clearing the field is what ends the loop in crawl. The thread is interrupted only when
        // another thread calls halt, so the crawler never interrupts itself.
        thread = null;
        if (oldThread != null && Thread.currentThread() != oldThread) {
            oldThread.interrupt();
        }
        if (appiumSession != null) {
            appiumSession.close();
        }
        if (this.dashboard != null) {
            this.dashboard.setVisible(false);
            this.dashboard = null;
        }
        // The graph is written on every halt, overwriting the graph file; parent directories are
        // created first.
        if (graphFile != null && uiPageGraph != null) {
            graphFile.getParentFile().mkdirs();
            try (PrintWriter pw = new PrintWriter(graphFile)) {
                uiPageGraph.writeXML(pw);
                logger.info("Saved to " + graphFile);
            } catch (FileNotFoundException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    private void initSession() {
        try {
            MobileContext.setProject(project);
            AssetContext context = AssetUtils.getAssetContext(project);
            Asset<? extends MobileSession> runtimeAsset = AssetUtils.getRuntimeAsset(project, assetInfo);
            appiumSession = (MobileSession) context.getAssetRuntime().openAsset(context, runtimeAsset, ProgressUtils.wrapIndeterminate(NoopProgressCallback.instance));
            // Turns on the mobile property "use.screen.xml" for this session.
            appiumSession.setMobileProperty("use.screen.xml", "true");
        } catch (Exception e) {
            // A failure leaves appiumSession null, so runCrawler returns at once and the cause
            // stays available from getError.
            error = e;
            logger.error(e.getMessage(), e);
        }
    }

    private void runCrawler(File app) {
        if (appiumSession == null) {
            return;
        }
        this.app = app;
        logger.info("Running " + app.getName());
        try {

            // Connects only if needed; crawl runs only if the session then reports being
            // connected.
            if (!appiumSession.isConnected()) {
                appiumSession.connect();
            }

            if (appiumSession.isConnected()) {
                crawl();
            }

        } catch (UnreachableBrowserException e) {
            logger.error(e.getMessage());
        } catch (LisaException e) {
            // A cancelled processing dialog is logged at info level and not treated as a failure.
            if (e.getCaught() instanceof ProcessingDialogCancelledException) {
                // Suppress stack trace
                logger.info(e.getMessage());
            } else {
                error = e;
            }
        } catch (Throwable t) {
            error = t;
        } finally {
            if (error != null) {
                logger.error("Crawler fail...", error);
            }
            // The thread field is cleared before halt, so halt does not interrupt the thread it is
            // running on.
            thread = null;
            try {
                halt();
            } catch (Throwable e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    private void crawl() {
        // State carried from one loop pass to the next: the last screen's view state, the action
        // that left it, its page, the actions still to try there, and whether a data record was
        // used.
        String prevViewState = null;
        CrawlerAction lastAction = null;
        UIPage prevPage = null;
        List<CrawlerAction> actions = null;
        boolean consumeRecord = false;

        try {
            // Give app its first chance...
            Thread.sleep(3000L);
        } catch (InterruptedException e1) {
            return;
        }

        ActionContext actionContext;

        // Each pass reads the screen once and tries at most one action; halt ends the loop by
        // clearing thread.
        while (thread != null) {
            if (!appiumSession.isConnected()) {
                // Force cancel crawler which will close all assets
                halt();
                break;
            }
            updateAppState();

            ScreenProcessor proc = new ScreenProcessor();
            String viewState = proc.parseViewState(screenXml);

            // An empty view state records no page and runs no action; the loop simply reads the
            // screen again.
            if (viewState.length() > 0) {
                String prev;
                if (prevViewState != null) {
                    prev = prevViewState;
                } else {
                    prev = null;
                }
                // Adds the screen to the graph, or returns the page already known for this state.
                // Graph listeners run here and may generate a test.
                UIPage page = uiPageGraph.addPage(pageSource, jsonPageSource, viewState, screenshot, prev, lastAction);
                // A different page becomes a link from the previous page labelled with the action
                // taken. The same page means the action only changed things locally.
                if (prevPage != null && page != prevPage) {
                    if (prevPage.addLink(page.id, lastAction)) {
                        logger.info("Added Link: " + prevPage.id + " -> " + page.id + " by " + lastAction);
                    }
                }
                if (page == prevPage) {
                    if (page.addLocalAction(lastAction)) {
                        logger.info("Added Local Action: " + page.id + " " + lastAction);
                    }
                } else {
                    // A page change drops the old action list so the new page's actions are loaded
                    // below.
                    actions = null;
                }

                // Catches a halt that happened while the page was added, for example from a
                // listener or another thread.
                if (thread == null) {
                    logger.info("Crawler was halted by a page listener");
                    return;
                }

                prevPage = page;
                List<UIDataProperty> dataProperties = proc.parseDataProperties(screenXml, page.getId());
                uiPageGraph.mergeDataProperties(dataProperties);

                // This local copy shadows the field and holds the page's stored XML, which is used
                // below for the iOS visibility check.
                ScreenXml screenXml = page.getScreenXml();
                actionContext = getActionContext(page);
                // The list is refilled when the page changed or every action in it was used. That
                // is also when a record used by a value-taking gesture is dropped, so one record
                // serves the gestures executed until the list runs out.
                if (actions == null || actions.isEmpty()) {
                    if (consumeRecord) {
                        consumeRecord();
                        consumeRecord = false;
                    }
                    actions = actionContext.getSortedActions();
                }
                boolean execCompleted = false;
                // Actions are taken from the front of the list, and each is removed whether or not
                // it runs. Actions whose target is missing or hidden are skipped with continue, so
                // an all-skipped list ends empty and is reloaded on a later pass.
                while (!execCompleted && !actions.isEmpty()) {
                    lastAction = actions.remove(0);
                    /*
                     * Check if target element is visible.
                     */
                    if (lastAction.hasParams()) {
                        try {
                            Gesture gesture = lastAction.getGesture();
                            if (gesture instanceof ExecutableGesture) {
                                ExecutableGesture execGesture = (ExecutableGesture) gesture;
                                // On Appium 0.18.x the target path is converted against the
                                // current page source. The converted path is stored back on the
                                // gesture and used from then on.
                                if (Appium.isVersion018x(appiumSession.getAppiumVersion())) {
                                    String path = UITargetUtils.convertTo018XPath(gesture.getTargetPath(), pageSource);
                                    gesture.setTargetPath(path);
                                }
                                String xpath = ActionUtils.stripXPathWrapper(gesture.getTargetPath());
                                if (xpath != null) {
                                    // A one-second implicit wait makes findElements fail quickly
                                    // when the target is absent.
                                    getDriver().manage().timeouts().implicitlyWait(1L, TimeUnit.SECONDS);
                                    List<WebElement> found = getDriver().findElements(By.xpath(xpath));
                                    if (found.isEmpty()) {
                                        logger.warn("Failed to find element " + xpath);
                                        continue;
                                    }
                                    WebElement webElement = found.get(0);
                                    Element pageTarget = screenXml.findElementByXPath(xpath);
                                    // On iOS, visibility is decided from the screen XML. Otherwise
                                    // the driver's isDisplayed is used.
                                    if (appiumSession.isIOS()) {
                                        if (!screenXml.isTargetVisible(pageTarget)) {
                                            continue;
                                        }
                                    } else {
                                        if (!webElement.isDisplayed()) {
                                            continue;
                                        }
                                    }
                                }
                                logger.info("Executing gesture " + lastAction.getActionString());
                                GestureContext context = new GestureContext(screenRect, jsonPageSource, pageSource);
                                execGesture.execute(appiumSession, context);
                                // Marks the current data record as used, so it is dropped the next
                                // time the action list is reloaded.
                                if (lastAction.gestureTemplate.requiresValue()) {
                                    consumeRecord = true;
                                }
                            } else {
                                logger.warn("Unsupported gesture " + gesture);
                            }
                        } catch (IllegalArgumentException e) {
                            logger.error(e.getMessage(), e);
                        }
                    } else {
                        // Actions without parameters are verbs run on the driver; only Back is
                        // carried out here.
                        logger.info("Executing gesture " + lastAction.getActionString());
                        Verb verb = lastAction.getVerbEnum();
                        switch (verb) {
                        // TODO: Add supported verbs here
                        case Back:
                            getDriver().back();
                            break;
                        default:
                            logger.warn("Unsupported verb " + verb);
                        }
                    }
                    // Set after any attempted action, including an unsupported or failed one, so
                    // each screen refresh runs at most one action.
                    execCompleted = true;
                }
            }

            // Updated even when the view state is empty. An empty state then becomes the previous
            // state, which addPage receives on the next recorded screen.
            prevViewState = viewState;
        }
    }

    private void updateAppState() {
        boolean busyState = false;
        // On iOS, up to 10 extra waits of 2.5 s each (25 s in all) are allowed while a busy
        // indicator is showing.
        int maxBusyWait = 10;

        String newPageSource = "";
        // The old value is compared with a fresh read, which is then stored. The loop ends once
        // two reads in a row match and no busy indicator was seen. For example, reads A then A
        // cost one 500 ms sleep before exit. Reads A, B, B cost two sleeps.
        while (!newPageSource.equals(newPageSource = appiumSession.getPageSourceAsXml()) || busyState) {
            long delay = 500L;
            busyState = false;
            if (getMobileSession().isIOS()) {
                if (maxBusyWait > 0) {
                    try {
                        // The cheap contains check avoids parsing the XML when no activity
                        // indicator is present.
                        if (newPageSource.contains("UIAActivityIndicator")) {
                            ScreenXml tmpScreenXml = new ScreenXml(newPageSource);
                            NodeList busyNodes = tmpScreenXml.findElementsByXPath("//UIAActivityIndicator[@value='1' and @visible='true']");
                            if (busyNodes.getLength() > 0) {
                                for (Element busy : DOMTraversal.eachNode(busyNodes)) {
                                    DOMTraversal.logElement(logger, busy);
                                }
                                // A busy indicator forces another pass even when the source has
                                // stopped changing.
                                busyState = true;
                                maxBusyWait--;
                                delay = 2500L;
                            }
                        }
                    } catch (Throwable t) {
                        logger.error(t.getMessage(), t);
                    }
                }
            }
            try {
                Thread.sleep(delay);
            } catch (Throwable t) {
                // An interrupt during the wait escapes as a RuntimeException, which ends
                // runCrawler through its Throwable handler.
                throw new RuntimeException(t);
            }
        }

        // final update
        this.pageSource = newPageSource;
        try {
            // If parsing fails, the old screenXml field is kept while pageSource already holds the
            // new text.
            this.screenXml = new ScreenXml(pageSource);
        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
        }

        // The JSON page source and the screenshot are read after the XML settles; both are given
        // to addPage and to gestures.
        this.jsonPageSource = appiumSession.getPageSource();
        byte[] screenshotBytes = appiumSession.getScreenshotAs(OutputType.BYTES);
        this.screenshot = Base64.encodeBytes(screenshotBytes);
        // Bounds come from the first screenshot's image size and are not measured again.
        if (screenRect == null) {
            ImageIcon img = new ImageIcon(screenshotBytes);
            screenRect = new Rectangle(new Dimension(img.getIconWidth(), img.getIconHeight()));
        }
    }

    private void autoGenTest(UIPage page) {
        //TODO use appName and appVersion with ios/android
        String appName = app.getName();
        int dot = appName.indexOf('.');
        // The test name is the app file name up to its first dot plus the page title. For example,
        // "Shop.app" with title "Login" gives "ShopLogin"; a name without a dot is used whole.
        String testName = dot >= 0 ? appName.substring(0, dot) : appName;
        testName += page.getTitle();
        logger.info("Generating test " + testName);

        TestBuilder builder = null;
        // With an asset the builder is made from its runtime asset, and a failure there skips
        // generation. Without an asset, the project and the device name and version fields are
        // used.
        if (assetInfo != null) {
            try {
                Asset<? extends MobileSession> asset = AssetUtils.getRuntimeAsset(project, assetInfo);
                builder = new TestBuilder(uiPageGraph, testName, asset);
            } catch (LisaException e) {
                logger.error(e.getMessage(), e);
            }
        } else {
            builder = new TestBuilder(project, uiPageGraph, testName, deviceName, deviceVersion);
        }
        if (builder == null) {
            return;
        }
        // The builder is given the steps needed to reach this page.
        builder.navigateToPage(page.getId());
        if (!autoGenDir.isDirectory()) {
            autoGenDir.mkdirs();
        }
        // Any earlier test with the same name in the directory is overwritten.
        File testFile = new File(autoGenDir, testName + ".tst");
        try (PrintWriter pw = new PrintWriter(testFile)) {
            builder.writeXML(pw);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    private MobileWebDriver getDriver() {
        // The cast assumes the session's inner driver is a MobileWebDriver.
        return (MobileWebDriver) appiumSession.getInnerWebDriver();
    }

}
