package com.obvelor.lisa.gui;

import com.ca.l2w.BetaUtils;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * Helps the user understand if a newer version of DevTest Solutions is available.
 *
 */
public class CheckForUpdate {

    protected static Log cat = LogFactory.getLog(CheckForUpdate.class);

    // system properties defining the
    // key's we want to use to find the version files and how much time
    // has elapsed since the last auto-check
    private static final String URL_KEY = Environment.isL2w() ? "l2w.update.URL" : "lisa.update.URL";
    /**
     * Holds the number of days between automatic checks. Zero means check every time.
     */
    private static final String EVERY_KEY = "lisa.update.every";
    private static final String LAST_DONE_KEY = "lisa.update.last";

    private static final String UPDATE_DOWNLOAD_URL_INDEX = "index.html";

    /**
     * The configured base URL is placed between these two parts and sent to an expansion service,
     * which returns JSON containing a long_url field.
     */
    private static final String URL_GET_JSON_PART1 = "http://po.st/api/expand?shortUrl=";
    private static final String URL_GET_JSON_PART2 = "buildinfo-install.txt&apiKey=YOUR_API_KEY";

    // a shared instance that we can check against to know
    // if we indeed want to show the 'Update Available'
    private static final UpdateResults NO_NEWER = new UpdateResults();

    @NonNls
    private static UpdateResults NEWER_CORE = new UpdateResults("install", true);

    public static class UpdateResults {

        private String newerComponents = "";
        private boolean newer = false;

        public UpdateResults() {
        }

        public UpdateResults(String newerComponents, boolean newer) {
            this.newerComponents = newerComponents;
            this.newer = newer;
        }

        public String getNewerComponents() {
            return newerComponents;
        }

        public boolean isNewer() {
            return newer;
        }

    } /* End: UpdateResults */

    /**
     * Checks for a newer version and tells the user when one is available.
     */
    public static void checkForUpdate(Component owner) {

        UpdateResults updateResults = isUpdateAvailable();

        if (updateResults.isNewer()) {
            final String msg;
            // NEWER_CORE, or an empty component list, gets the generic message. Only a non-empty
            // list gets the detailed one.
            if (updateResults == NEWER_CORE || updateResults.getNewerComponents() == null || updateResults.getNewerComponents().length() == 0) {
                msg = Environment.isL2w() ? ModuleLegacy.resources.get("l2w.check4update.newIsAvail.msg") : ModuleLegacy.resources.get("check4update.newIsAvail.msg");
            } else {
                msg = ModuleLegacy.resources.get("check4update.newIsAvailDetail.msg", new String[]{updateResults.getNewerComponents()});
            }

            // check for L2W and if true
            // just throw up a question dialog asking if they want info about
            // the update page,
            // then if they say yes then launch browser, and if no then forget about it
            // for now
            if (Environment.isL2w()) {
                LisaGuiPanel.infoQuestion(owner, ModuleLegacy.resources.get("check4update.title"), msg,
                        () -> ClientUtils.launchBrowser(owner, System.getProperty(URL_KEY) + UPDATE_DOWNLOAD_URL_INDEX), null);
            } else {
                // if not L2W then just throw up info message
                LisaGuiPanel.infoMsg(owner, ModuleLegacy.resources.get("check4update.title"), msg);
            }

        } else {
            cat.debug("No newer DevTest Solutions version available or did not check.");
        }
    }

    public static UpdateResults isUpdateAvailable() {
        // results should be false because we want to default
        // to having NO DevTest Solutions to update
        boolean results = false;
        try {
            final String s = System.getProperty(URL_KEY);
            // No update URL configured means no check is made and no network access happens.
            if (s == null || s.length() == 0) {
                return NO_NEWER;
            }

            if (!shouldCheck()) {
                return NO_NEWER;
            }

            // the configured URL is expected to hold a buildinfo.txt
            final String pre46buildinfo = goGetBuildInfo(new URL(s + "buildinfo.txt"));
            // Either source reporting a newer build is enough to set the result. The JSON lookup
            // still runs even when the first source already matched.
            if (compareTheTwo(pre46buildinfo)) {
                results = true;
            }

            final JSONObject json = goGetJSON(new URL(URL_GET_JSON_PART1 + s + URL_GET_JSON_PART2));

            // pull the long_url field and start searching for new versions
            final String longUrl = json.get("long_url").toString();

            final String buildinfoInstall = goGetBuildInfo(new URL(longUrl));
            if (compareTheTwo(buildinfoInstall)) {
                results = true;

                // fill out the names of the components that are newer
                // we don't have any right now as URL's for build-info
                // should be directly to the install.zip or buildinfo.txt file
                // pointing to the SAME version

                return new UpdateResults("", results);
            }

            return new UpdateResults("", results);

        } catch (IOException | TestRunException e) {
            cat.debug("Error reading build info.", e);

        } catch (Exception e) {
            cat.debug("Update check failed .. some problem occured", e);
        }

        return results ? new UpdateResults("", true) : NO_NEWER;
    }

    /**
     * Builds with placeholder build and version numbers never check. Otherwise the interval in
     * days comes from EVERY_KEY, defaulting to 7, and beta builds always check.
     */
    private static boolean shouldCheck() {
        // without a real version or build number never check
        if (("0".equals(Environment.getBuildNumber())
                || "0.0.0.0".equals(Environment.getBuildNumber()))
                &&
                ("0.0.0".equals(Environment.getVersionNumber()) || "0.0".equals(Environment.getVersionNumber()))) {
            return false;
        }

        // system property, when set (other than 0) define how many days since the last check
        // to re-check again
        final int every = (BetaUtils.isBeta()) ? 0 : TestExec.convertStateInt(System.getProperty(EVERY_KEY), (BetaUtils.isBeta()) ? 0 : 7);

        if (every == 0) {
            return true;
        }

        // get the current date then reformat to easily use in conjunction when comparing deltas of days
        SimpleDateFormat sdf = new SimpleDateFormat(ModuleLegacy.resources.get("gui.chkup.dateformat"));
        // The date is formatted with a pattern from resources and parsed as a number, so the
        // pattern must give digits only. Day deltas are then plain subtraction, which holds only
        // within one month. For example, 20240131 plus 7 is not February 7.
        long today = Long.valueOf(sdf.format(new Date(System.currentTimeMillis())));

        // preferences tell us the last day the system was checked
        long last = LisaPrefs.getLong(LAST_DONE_KEY, 0);

        // return status based on how many days have passed since the last check
        final boolean check = (last != today && last + every <= today);

        // set the preference only when a check is made
        if (check) {
            LisaPrefs.setPersistentPref(LAST_DONE_KEY, String.valueOf(today));
        }
        return check;
    }

    private static String goGetBuildInfo(URL url) throws IOException, TestRunException {
        final TestExec ts = TestExec.makeSimpleTestExec();
        final CommTrans c = new CommTrans(ts);
        cat.debug("loading " + url.toString());
        c.sendGET(url);
        final String result = c.getResult();
        c.destroy();
        return result;
    }

    private static JSONObject goGetJSON(URL url) throws IOException, TestRunException {
        final TestExec ts = TestExec.makeSimpleTestExec();
        final CommTrans c = new CommTrans(ts);
        cat.debug("loading " + url.toString());
        c.sendGET(url);
        final JSONObject jsonObj = new JSONObject(c.getResult());
        c.destroy();
        return jsonObj;
    }

    private static boolean compareTheTwo(String rbi, String localBuildNumber) throws IOException {
        // NOW the buildinfo from the other location we want to compare
        // first convert the info into a simple Properties object so we can
        // work with it properly
        final ByteArrayInputStream is = new ByteArrayInputStream(rbi.getBytes());
        final Properties remote = new Properties();
        remote.load(is);

        // prefer the product-specific version property and fall back to the
        // generic one; default to 0 when neither is present
        String rver = (Environment.isL2w()) ? remote.getProperty("l2w.version.number", "0") : remote.getProperty("lisa.version.number", "0");

        // A remote version of 0 means the product-specific key was missing, so the generic
        // version.number key is tried next.
        if ("0".equals(rver)) {
            rver = remote.getProperty("version.number", "0");
        }

        // note there are two build numbers we can look for
        final String rbuild = (Environment.isL2w()) ? remote.getProperty("l2w.version.number", "0") : remote.getProperty("lisa.build.number", "0");

        if (cat.isDebugEnabled()) {
            cat.debug("Local build is " + localBuildNumber + " and remote build is " + rbuild);
        }

        return compareVersionStrings(rbuild, rver, localBuildNumber);
    }

    private static boolean compareTheTwo(String rbi) throws IOException {
        return compareTheTwo(rbi, (Environment.isL2w()) ? Environment.getL2wVersionNumber() : Environment.getBuildNumber());
    }

    @NonNls
    private static final String VERSION_0 = "0";

    @NonNls
    private static final String VERSION_0_0_0_0 = "0.0.0.0";

    @NonNls
    private static final String VERSION_0_0_0 = "0.0.0";

    @NonNls
    private static final String VERSION_0_0 = "0.0";

    @NonNls
    private static final String REGEX_DOT = "\\.";

    // a little helper for comparison of build and version numbers
    public static boolean compareVersionStrings(String rbuild, String rver, String localBuild) {

        // If the remote build does not already start with the version, they are joined as version,
        // then .0 when the version is shorter than 5 characters, then build. For example, version
        // 9.1 and build 123 give 9.1.0.123.
        String remoteBuild = rbuild;
        if (!rbuild.startsWith(rver)) {
            remoteBuild = rver;
            if (rver.length() < 5) {
                remoteBuild += ".0";
            }
            remoteBuild += "." + rbuild;
        }

        // A bare "0" means no build information was found remotely, so it is never reported as
        // newer.
        if (VERSION_0.equals(remoteBuild)) {
            return false;
        }

        if (cat.isDebugEnabled()) {
            cat.debug("Comparing Local build of " + localBuild + " against remote build of " + remoteBuild);
        }

        String[] lParts = localBuild.split(REGEX_DOT);
        String[] rParts = remoteBuild.split(REGEX_DOT);

        // Compares the parts numerically from left to right, and a part that is not numeric counts
        // as 0. A local version with more parts than the remote one counts as newer locally.
        for (int i = 0; i < lParts.length; i++) {
            int l = TestExec.convertStateInt(lParts[i], 0);
            if (rParts.length <= i) {
                cat.debug("didn't find any more digits in the remote version so local must be newer");
                return false;
            }
            int r = TestExec.convertStateInt(rParts[i], 0);
            if (r > l) {
                cat.debug("remote " + r + " > local " + l + " so the remote is newer than the local - need to update");
                return true;
            }
            if (r < l) {
                cat.debug("remote " + r + " < local " + l + " so the remote is older than the local - no need to update");
                return false;
            }
        }

        if (rParts.length > lParts.length) {
            // the remote version has extra parts beyond an otherwise equal local version
            cat.debug("we found more remote parts than local, so we must need to update");
            return true;
        }

        cat.debug("we are equal");
        return false;
    }

    // manual test entry point
    public static void main(String[] args) {
        LisaFrame f = new LisaFrameSwing();
        f.setVisible(true);
        checkForUpdate(f);
    }

}  /** End of CheckForUpdate */
