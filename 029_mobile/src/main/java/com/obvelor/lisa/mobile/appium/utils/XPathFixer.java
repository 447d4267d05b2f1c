/*
 * Works around XPath handling in web views. A JavaScript XPath library is loaded from the
 * classpath, cached, and injected into the page with a binding call appended. XPath locators
 * starting with //html are marked as fixable. For Selendroid drivers, a probe of //html/body
 * decides whether a rewrite is needed, with the answer cached per driver in static fields. The
 * rewrite turns each path step into a name() test.
 */
package com.obvelor.lisa.mobile.appium.utils;

import com.obvelor.lisa.mobile.appium.process.MobileWebDriver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

public class XPathFixer {

    private static final String ALT_XPATH_PATH = "com/obvelor/lisa/mobile/resources/xpath.min.js";
    private static final String ALT_TEST_XPATH_PATH = "com/obvelor/lisa/mobile/resources/xpath.min.esc.js";

    /**
     * Stays null when loading fails, so the next call tries again.
     */
    private static String xpathImplScript_ = null;

    private static synchronized String getAltXpathImplScript() {
        if (xpathImplScript_ != null)
            return xpathImplScript_;

        ClassLoader classloader = XPathFixer.class.getClassLoader();
        try {
            try (InputStream is = classloader.getResourceAsStream(ALT_XPATH_PATH)) {
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = br.readLine()) != null) {
                    // Empty lines are dropped and the rest are joined with no separator.
                    if (line.length() > 0) {
                        sb.append(line);
                    }
                }
                sb.append("XPathJS.bindDomLevel3XPath();");
                xpathImplScript_ = sb.toString();

                br.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return xpathImplScript_;
    }

    /**
     * Builds the same joined script as the classpath loader, but from a file path.
     */
    static String readFile(String path, Charset encoding) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(path), encoding);

        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            if (line.length() > 0) {
                sb.append(line);
            }
        }

        sb.append("XPathJS.bindDomLevel3XPath();");

        return sb.toString();
    }

    public static void FixXpathImplementation(RemoteWebDriver driver) {

        try {
            driver.executeScript(getAltXpathImplScript());

        } catch (Exception ex) {
            // the replacement XPath implementation is optional; failures are ignored
        }
    }

    public static boolean isFixableXPath(By path) {
        // Selenium's By.xpath toString has the form "By.xpath: //HTML/body"; the text after the
        // colon, trimmed and lowercased, gives "//html/body", which qualifies.
        String s = path.toString();
        return path instanceof By.ByXPath
                && s.substring(s.indexOf(":") + 1).trim().toLowerCase().startsWith("//html");
    }

    /**
     * Holds one driver at a time; asking about a different driver repeats the probe and replaces
     * the cache.
     */
    private static MobileWebDriver driver_ = null;
    static boolean needsA43Fix_;

    public static boolean needsA43SamsungFix(MobileWebDriver driver) {
        if (driver.equals(driver_))
            return needsA43Fix_;

        // Drivers that are not Selendroid are cached as never needing the rewrite.
        if (!MobileWebDriver.isSelendroid((DesiredCapabilities) driver.getCapabilities())) {
            driver_ = driver;
            return (needsA43Fix_ = false);
        }

        synchronized (driver) {
            // The rewrite is assumed necessary until the //html/body lookup succeeds.
            needsA43Fix_ = true;

            try {
                WebElement element = driver.findElementBase(By.xpath("//html/body"));
                if (element != null) {
                    needsA43Fix_ = false;
                }
            } catch (Exception ex) {
                // lookup failure means the fix is needed
            } finally {
                // The driver is cached even when the lookup throws, so the result is not probed
                // again.
                driver_ = driver;
            }

        }
        return needsA43Fix_;
    }

    public static By fixA43SamsungXPath(By xpath) {
        if (!(xpath instanceof By.ByXPath))
            return xpath;

        String origPath = xpath.toString();
        int index = origPath.indexOf(":");
        // Skips the ": " after the locator prefix.
        origPath = origPath.substring(index + 2);
        index = origPath.indexOf("WEBVIEW");
        // Keeps the path from the first WEBVIEW onward, but only when it does not already start
        // there.
        if (index > 0) {
            origPath = origPath.substring(index);
        }
        String[] tokens = origPath.split("/|\\[");
        StringBuilder sb = new StringBuilder();

        for (String token : tokens) {
            if (!token.isEmpty()) {
                if (token.startsWith("WEBVIEW"))
                    sb.append(token).append("/");
                else {
                    if (token.endsWith("]"))
                        sb.append("[").append(token);
                    else
                        sb.append("/*[name()='").append(token.toLowerCase()).append("']");
                }
            }
        }

        return By.xpath(sb.toString());
    }
}
