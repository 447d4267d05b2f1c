package com.obvelor.lisa.web.jxbrowser.embedded;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.web.BrowserWrapper;
import com.obvelor.lisa.web.jxbrowser.JxBrowser;
import com.obvelor.lisa.web.jxbrowser.JxBrowserUtils;
import com.obvelor.util.StrUtil;
import com.jniwrapper.PlatformContext;
import com.teamdev.jxbrowser.Browser;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base control for all JxBrowser instances.
 */
public class EmbeddedBrowserControl {

    private static Logger log = LoggerFactory.getLogger(EmbeddedBrowserControl.class);

    @NonNls
    public static final String aboutBlank = "about:blank";

    private static boolean initialized = false;

    /**
     * The location change is queued on the Swing event thread, so it runs after the panel has been
     * built and returned to the caller.
     */
    private static void navigateWebBrowser(final BrowserWrapper bw, final String url) {

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                bw.setLocation(url);
            }
        });
    }

    /**
     * Builds a tab panel around the report viewer browser and starts loading the URL when one is
     * given; a null or empty URL leaves the page unloaded.
     */
    public static LisaGuiPanel getLisaReportGuiPanelView(final String URL, final String appName) {

        setupPopups();
        final JxBrowserUtils jxu = new JxBrowserUtils();
        BrowserWrapper bw = jxu.getReportViewerBrowserWrapper(false);

        // The cast assumes every wrapper handed out by JxBrowserUtils is a JxBrowser; any other
        // wrapper type throws ClassCastException.
        final Browser brwsr = ((JxBrowser) bw).getBrowser();
        final LisaGuiPanel lgp = new LisaEmbeddedBrowserGuiTabPanel(appName, brwsr);

        // Add our browser panel to the LisaGPanel
        lgp.setLayout(new BorderLayout(0, 0));
        lgp.add(bw.getBrowserPanel(), BorderLayout.CENTER);

        // If we have a non-empty URL, lets go!
        if (!StrUtil.isEmpty(URL)) {
            navigateWebBrowser(bw, URL);
        }

        // Return our Lisa GUI Panel
        return lgp;
    }

    /**
     * Same as the report view but uses the general viewer browser wrapper.
     */
    public static LisaGuiPanel getLisaGeneralGuiPanelView(final String URL, final String appName) {

        setupPopups();
        final JxBrowserUtils jxu = new JxBrowserUtils();
        BrowserWrapper bw = jxu.getGeneralViewerBrowserWrapper(false);

        final Browser brwsr = ((JxBrowser) bw).getBrowser();
        final LisaGuiPanel lgp = new LisaEmbeddedBrowserGuiTabPanel(appName, brwsr);

        // Add our browser panel to the LisaGPanel
        lgp.setLayout(new BorderLayout(0, 0));
        lgp.add(bw.getBrowserPanel(), BorderLayout.CENTER);

        // If we have a non-empty URL, lets go!
        if (!StrUtil.isEmpty(URL)) {
            navigateWebBrowser(bw, URL);
        }

        // Return our Lisa GUI Panel
        return lgp;
    }

    /**
     * Same as the report view but uses the recorder browser wrapper, requested with true where the
     * viewers pass false.
     */
    public static LisaGuiPanel getLisaGuiPanelView(final String URL, final String appName) {

        setupPopups();
        final JxBrowserUtils jxu = new JxBrowserUtils();
        BrowserWrapper bw = jxu.getRecorderBrowserWrapper(true);

        final Browser brwsr = ((JxBrowser) bw).getBrowser();
        final LisaGuiPanel lgp = new LisaEmbeddedBrowserGuiTabPanel(appName, brwsr);

        // Add our browser panel to the LisaGPanel
        lgp.setLayout(new BorderLayout(0, 0));
        lgp.add(bw.getBrowserPanel(), BorderLayout.CENTER);

        // If we have a non-empty URL, lets go!
        if (!StrUtil.isEmpty(URL)) {
            navigateWebBrowser(bw, URL);
        }

        // Return our Lisa GUI Panel
        return lgp;
    }

    /**
     * One-time runtime setup: clears the disk cache, sets the Linux look and feel, extends the Mac
     * class path and forces heavyweight popups.
     */
    private static void init() {

        // NOTE: Logging available here ONLY if user sets debug (or when exception)
        if (log.isDebugEnabled()) {
            log.debug("Initializing jx runtime...");
            log.debug("\tOS: {}", System.getProperty("os.name"));
            log.debug("\tJava vendor: {}", System.getProperty("java.vendor"));
            log.debug("\tJava version: {}", System.getProperty("java.version"));
            log.debug("\tExecution data model: {}bit", System.getProperty("sun.arch.data.model"));
        }

        // The cache is cleared before any other setup step runs.
        bruteForceClearCache();

        // Set LF
        setupLF();

        // If the platform is OSX, add some extra CP.
        if (PlatformContext.isMacOS()) {

            final String currentCP = System.getProperty("java.class.path");
            final String appleJavaExtentions = ":/System/Library/Java";
            // Appends to the existing class path with the Unix separator, so earlier entries are
            // kept.
            System.setProperty("java.class.path", currentCP + appleJavaExtentions);
        }

        setupPopups();
    }

    /**
     * Run for every panel, without the rest of init: the look and feel stays the one LisaFrameSwing
     * chose (a saved choice wins there).
     */
    private static void setupPopups() {
        // Heavyweight popups and tooltips are needed here, otherwise lightweight ones are painted
        // underneath the native browser component.
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);
        ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
    }

    /**
     * Recursively deletes the JxBrowser cache from the default cache location.  This method destroys the
     * entire directory structure beneath the cache.
     */
    private static void bruteForceClearCache() {

        try {
            final String userDir = System.getProperty("user.home");
            // Only the default cache under the user's home directory is deleted; a cache placed
            // elsewhere is left alone.
            final File dir = new File("" + userDir + "/.JxBrowser/Cache");
            FileUtils.deleteDirectory(dir);
        } catch (Throwable t) {
            // Any failure, including a missing directory or a locked file, is only logged at debug
            // level and never stops startup.
            log.debug("Failed to brutally destroy the cache.  NON-FATAL " + "problem though: {}", t.getMessage());
        }
    }

    private static void setupLF() {

        try {
            // Only set the Look and Feel if we are in Linux:
            // use the CrossPlatform L&F there.
            if (PlatformContext.isLinux()) {
                UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
            }
        } catch (Exception e) {
            // A failed look-and-feel change is logged, and the default look and feel stays in
            // place.
            log.error("", e);
        }
    }

    /**
     * Lets the cache be cleared from the command line without starting the UI.
     */
    public static void main(String[] args) {
        bruteForceClearCache();
    }
}
