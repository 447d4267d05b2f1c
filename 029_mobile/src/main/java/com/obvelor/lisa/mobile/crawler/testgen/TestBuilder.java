/*
 * Turns a crawled page graph into a test case. Each visited page becomes a step carrying its page
 * source, screenshot and a same-screen assertion. Each traversed link's action becomes a parameter
 * on the step it leaves, and that step is then joined to the next one. Construction resolves the
 * mobile asset and creates the start page's step; navigateToPage and exercisePages then extend the
 * chain from the current page along shortest link paths. currentPage and currentStep form the
 * cursor these methods advance, and stepNames keeps step names unique.
 */
package com.obvelor.lisa.mobile.crawler.testgen;

import com.obvelor.lisa.asset.AbstractSpecRuntimeAsset;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetInfo;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.mobile.appium.SameScreenAssertion;
import com.obvelor.lisa.mobile.appium.Screen;
import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.obvelor.lisa.mobile.assets.GenericMobileSessionAsset;
import com.obvelor.lisa.mobile.crawler.CrawlerAction;
import com.obvelor.lisa.mobile.crawler.UIPage;
import com.obvelor.lisa.mobile.crawler.UIPageGraph;
import com.obvelor.lisa.mobile.crawler.UIPageLink;
import com.obvelor.lisa.mobile.utils.AssetUtils;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestBuilder {

    private static final Log logger = LogFactory.getLog(TestBuilder.class);

    private final UIPageGraph pageGraph;
    private final ITestCase testCase;
    private final String testName;
    private final Asset<? extends MobileSession> mobileAsset;
    private final Set<String> stepNames = new HashSet<String>();

    /**
     * Cursor for navigation: the page shown by the last step, and the step that receives the next
     * link's action.
     */
    private UIPage currentPage;
    private IMobileStep currentStep = null;


    public TestBuilder(Project project, UIPageGraph pageGraph, String testName, String deviceName, String deviceVersion) {
        // Creates a fresh test case; the device name and version become part of any asset name
        // that has to be derived.
        this(pageGraph, new TestCaseWrapper(new TestCase(testName)), initAsset(project, pageGraph, deviceName, deviceVersion));
    }

    public TestBuilder(Project project, UIPageGraph pageGraph, TestCaseInfo existingTest) {
        // Extends an existing test; with no device details, a derived asset name is just the app
        // name plus the Voyager suffix.
        this(pageGraph, new TestCaseInfoWrapper(existingTest), initAsset(project, pageGraph, null, null));
    }

    public TestBuilder(UIPageGraph pageGraph, TestCaseInfo existingTest, Asset<? extends MobileSession> asset) {
        this(pageGraph, new TestCaseInfoWrapper(existingTest), asset);
    }


    public TestBuilder(UIPageGraph pageGraph, String testName, Asset<? extends MobileSession> asset) {
        this(pageGraph, new TestCaseWrapper(new TestCase(testName)), asset);
    }

    /**
     * mobileAsset must be assigned before buildFirstStep, because building the start step attaches
     * it to that step.
     */
    public TestBuilder(UIPageGraph pageGraph, ITestCase testCase, Asset<? extends MobileSession> asset) {
        this.pageGraph = pageGraph;
        this.testCase = testCase;
        this.testName = testCase.getName();
        this.currentPage = pageGraph.getStartPage();

        this.mobileAsset = asset;

        buildFirstStep();
    }

    /**
     * Resolution order: first an asset whose URL equals the graph's asset URL, then an asset in
     * the default configuration's database with a derived name, then a newly created and saved
     * generic asset. A failure at one stage is logged or ignored, and the next stage is tried.
     */
    private static Asset<? extends MobileSession> initAsset(Project project, UIPageGraph pageGraph, String deviceName, String deviceVersion) {
        if (pageGraph.getAssetUrl() != null) {
            String url = pageGraph.getAssetUrl();
            AssetInfo selectedAsset = null;
            for (AssetInfo info : AssetUtils.getMobileAssets()) {
                if (info.getUrl().equals(url)) {
                    selectedAsset = info;
                    break;
                }
            }
            if (selectedAsset != null) {
                try {
                    // A LisaException here is logged, and the name-based search below is used
                    // instead.
                    Asset<? extends MobileSession> asset = (Asset<? extends MobileSession>) AssetUtils.getRuntimeAsset(selectedAsset);
                    return asset;
                } catch (LisaException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }

        AssetContext context = DefaultAssetContextFactory.getInstance().getConfigAssetContext(new Configuration[] { project.getDefaultConfig() });

        File app = pageGraph.getAppFile();
        // Cuts the app file name at its first dot, so the name must contain one: My.App.ipa gives
        // My, while with no dot indexOf returns -1 and substring throws.
        String assetName = app.getName().substring(0, app.getName().indexOf('.'));

        if (deviceName != null) {
            assetName = assetName + " - " + deviceName;
        }
        if (deviceVersion != null) {
            assetName = assetName + " - " + deviceVersion;
        }
        // Example: app Demo.app, device dev1 and version 8.1 give Demo - dev1 - 8.1 - Voyager.
        assetName = assetName + " - " + "Voyager";

        AbstractSpecRuntimeAsset<MobileSession> mobileAsset = null;
        AssetInfo matchInfo = new AssetInfo();
        matchInfo.setName(assetName);
        Collection<AssetInfo> assets = context.getAssetDatabase().findMatchingAssets(context, new AssetInfo[] { matchInfo });
        // The first matching asset that loads is returned, and load failures are skipped silently.
        for (AssetInfo info : assets) {
            try {
                mobileAsset = (AbstractSpecRuntimeAsset<MobileSession>) context.getAssetDatabase().loadAsset(context, info.getUrl());
                return mobileAsset;
            } catch (LisaException ignore) {
            }
        }

        try {
            // If saving fails, the error is logged but the unsaved asset is still returned.
            mobileAsset = new GenericMobileSessionAsset();
            if (mobileAsset.getInfo() == null) {
                mobileAsset.setInfo(new AssetInfo());
            }
            mobileAsset.getInfo().setName(assetName);
            // Only payload parameters are filled, keyed by tag; tags not listed are left as they
            // are.
            for (SpecParameter<?, ?> p : mobileAsset.getSpecParameters()) {
                if (p instanceof SpecPayload) {
                    SpecPayload<?> payload = (SpecPayload<?>) p;
                    String tag = payload.getTag();
                    switch (tag) {
                        case "app":
                            payload.setValueInstance(
                                    context,
                                    "{{LISA_PROJ_ROOT}}" + pageGraph.getAppFile().toString().substring(project.getProjectDir().toString().length()));
                            break;
                        case "browserName":
                        case "platform":
                            payload.setValueInstance(context, "iOS");
                            break;
                        case "iosDevice":
                            payload.setValueInstance(context, "iPhone");
                            break;
                        case "target":
                            payload.setValueInstance(context, "simulator");
                            break;
                        case "version":
                            // deviceVersion is null here when the asset is resolved for an
                            // existing test.
                            payload.setValueInstance(context, deviceVersion);
                            break;
                        case "appiumServer":
                            payload.setValueInstance(context, "http://localhost:4723/wd/hub");
                            break;
                        case "Phonegap":
                            payload.setValueInstance(context, "false");
                            break;
                    }
                }
            }

            context.getAssetDatabase().saveAsset(context, mobileAsset);
        } catch (LisaException e) {
            logger.error(e.getMessage(), e);
        }

        return mobileAsset;
    }


    public String getTestName() {
        return testName;
    }

    /**
     * Pages are visited in list order, each reached from wherever the previous navigation left the
     * cursor.
     */
    public void exercisePages(List<String> pageIds) {
        for (String id : pageIds) {
            navigateToPage(id);

            exerciseAllPageTargets();
        }
    }

    private void exerciseAllPageTargets() {
    }

    public void navigateToPage(String id) {
        // Already on the requested page, so no step is added.
        if (id.equals(currentPage.getId())) {
            return;
        }
        List<UIPageLink> path = findShortestPath(id, currentPage.getId());
        // When no path is found, the cursor stays put and nothing is added.
        if (path != null) {
            for (UIPageLink link : path) {
                String pageId = link.getToPageId();
                UIPage newPage = pageGraph.getPage(pageId);
                // The next step is built and named before linking, since setElseNode reads its
                // name. The action goes on the current step, whose screen was added when it was
                // built, so addParameter links that screen to the action.
                IMobileStep nextStep = buildMobileStep(newPage);
                CrawlerAction action = link.getAction();
                currentStep.addParameter(action.getVerb(), action.getParams());
                currentStep.setElseNode(nextStep);
                currentStep = nextStep;
                currentPage = newPage;
            }
        }
    }

    private void buildFirstStep() {
        // Keeps the start step from being created twice.
        if (currentStep == null) {
            currentStep = buildMobileStep(pageGraph.getStartPage());
        }
    }

    private IMobileStep buildMobileStep(UIPage page) {
        IMobileStep step = testCase.newStep();
        step.setAsset(mobileAsset);
        step.setMobileProperty("use.screen.xml", Boolean.toString(true));
        step.setName(uniqueName(page.getTitle()));
        step.setScreenDescriptor(page.getPageSource());
        step.setJsonScreenDescriptor(page.getJsonPageSource());
        step.setScreenshotPng(page.getScreenshotBytes());
        // The same screenshot and sources are kept both as step descriptors and as the step's
        // first screen, which addParameter later links to the outgoing action.
        Screen screen = new Screen(page.getScreenshotBytes(), page.getJsonPageSource(), page.getPageSource());
        step.addScreen(screen);
        // Every step gets this check with zero tolerance, with both the start screen and the
        // screen description considered.
        SameScreenAssertion sameScreen = new SameScreenAssertion();
        sameScreen.setName("Validate Screen");
        sameScreen.setConsiderStartScreen(true);
        sameScreen.setConsiderScreenDescription(true);
        sameScreen.setThen("fail");
        sameScreen.setAssertTrue(false);
        sameScreen.setTolerance(0);
        step.getInnerStep().getAssertions().add(sameScreen);

        testCase.addNode(-1, step);

        return step;
    }

    public void writeXML(PrintWriter pw) throws IOException {
        testCase.writeXML(pw);
    }


    // find shortest path
    private List<UIPageLink> findShortestPath(String toId, String currentId) {
        return findShortestPath(toId, currentId, new ArrayList<UIPageLink>(), null);
    }

    /**
     * Depth-first search with backtracking over one shared path list. best holds the shortest
     * complete path seen so far; it is returned unchanged when nothing shorter turns up, or stays
     * null when no path exists.
     */
    private List<UIPageLink> findShortestPath(String toId, String currentId, List<UIPageLink> path, List<UIPageLink> best) {
        // Stops descending once another link would reach pageCount links, which bounds the search
        // even on cyclic graphs. With 4 pages a path has at most 3 links, and with 1 page the
        // result is null at once.
        if (path.size() + 1 >= pageGraph.getPageCount()) {
            return best;
        }
        UIPage currentPage = pageGraph.getPage(currentId);
        List<UIPageLink> links = currentPage.getOutboundLinks();
        // A direct link from this page is returned before any deeper search, because nothing
        // reached from this prefix can be shorter.
        for (UIPageLink link : links) {
            if (toId.equals(link.getToPageId())) {
                // return a copy so the working path stays untouched for the caller
                List<UIPageLink> found = new ArrayList<UIPageLink>(path);
                found.add(link);
                return found;
            }
        }
        // Example with links A-B, A-C, B-D and C-D, searching D from A: [A-B, B-D] is found first,
        // then [A-C, C-D] replaces it as an equal-length result, so ties go to the later link.
        for (UIPageLink link : links) {
            path.add(link);
            String pageId = link.getToPageId();
            // found it!
            if (toId.equals(pageId)) {
                return path;
            }
            // current path is already as long as or longer than the best, so return the best
            if (best != null && path.size() >= best.size()) {
                // Undoing the add before returning leaves the shared path as the caller expects,
                // since the caller removes its own last link next.
                path.remove(path.size() - 1);
                return best;
            }
            List<UIPageLink> result = findShortestPath(toId, pageId, path, best);
            if (result != null) {
                // Hits are returned as copies, so later backtracking on path does not change best.
                best = result;
            }
            // Removes this hop so the next link starts from the same prefix.
            path.remove(path.size() - 1);
        }
        return best;
    }


    private String uniqueName(String title) {
        String name = title;
        int i = 0;
        // Appends a counter until the name is free: three pages titled Login get Login, Login 0
        // and Login 1.
        while (stepNames.contains(name)) {
            name = title + " " + i++;
        }
        stepNames.add(name);
        return name;
    }

}
