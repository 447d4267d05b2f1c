/*
 * Prepares and runs a JavaScript page-capture script on Perfecto devices, and turns recorded
 * target paths into ByMobile locators. A static initializer loads the script template once.
 * computeBrowserOffset uploads an unscaled copy and reads the webview bounds from the native page
 * source. computeBrowserScale runs that copy to derive a scale, and setBrowserOffsetAndScale fills
 * the template's placeholders for computePhonegapPagesource. The uploaded scripts sit in static
 * fields shared by all sessions, so the calls must run in that order, and each upload replaces the
 * previous one.
 */
package com.obvelor.lisa.mobile.perfecto;

import com.obvelor.lisa.mobile.appium.ScreenJson;
import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.perfectomobile.selenium.api.IMobileWebDriver;
import com.perfectomobile.selenium.by.ByMobile;

import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.openqa.selenium.WebDriverException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Helper class to work around some quirks specific to the Perfecto Mobile Cloud
 */

public class PerfectoHelper {

    private static final String BUILD_JSON_SCRIPT = "com/obvelor/lisa/mobile/resources/buildscreenjson_perfecto.js"; 

  
    private static PerfectoRemoteScript prscript_;
    private static PerfectoRemoteScript prscriptUnscaled_;
    private static final String JSON_PGSRC_KEY = "JSON_PGSRC_KEY";
    private static final String JSON_PGSRC_UNSCALED_KEY = "UNSCALED_PGSRC_SCRIPT_KEY";
    /**
     * Both hold the same template text with its quoted placeholders still in place. They stay null
     * if the resource could not be read.
     */
    public static String jsonCaptureScriptUnscaled = null , jsonCaptureScript = null;
	static {
		ClassLoader classloader = MobileSession.class.getClassLoader();
		try {
			InputStream is = classloader.getResourceAsStream(BUILD_JSON_SCRIPT);
			try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
				StringBuilder sb = new StringBuilder();
				String line = null;
				// Lines are joined without any separator, so the script's statements must not
				// depend on line breaks. Empty lines are dropped.
				while ((line = br.readLine()) != null) {
				    line = line.replaceAll("(\\r|\\n)", "");
				    if (line.length() > 0)
				    	sb.append(line);
				}
				jsonCaptureScriptUnscaled = sb.toString();
				jsonCaptureScript = jsonCaptureScriptUnscaled;
			}
		} catch(Exception ex) { ex.printStackTrace(); }		
	}
    
    /**
     * Adjusts a recorded XPath: a leading //window becomes //view[1] and
     * tableview becomes table
     */

    public static String fixXPath(String xpath) {
        String res = xpath;
        // For example, xpath(//window/button) becomes xpath(//view[1]/button). The tableview
        // replacement then applies anywhere in the result, prefix or not.
        if (xpath.startsWith("xpath(//window"))
        	res = "xpath(//view[1]" + xpath.substring("xpath(//window".length());
        res = res.replace("tableview", "table");
        return res;
    }

    public static void uploadUnscaledJsonScript(PerfectoMobileSession session) {
        String script1 = jsonCaptureScriptUnscaled;
        // Each quoted placeholder, quotes included, becomes a bare number, giving zero offset and
        // unit scale. computeBrowserScale later runs this copy through prscriptUnscaled_.
        script1 = script1.replace("'%BROWSER_OFFSET_X%'", "0");
        script1 = script1.replace("'%BROWSER_OFFSET_Y%'", "0");
        script1 = script1.replace("'%BROWSER_SCALE%'", "1");
        prscriptUnscaled_ = new PerfectoRemoteScript(session, JSON_PGSRC_UNSCALED_KEY);
        prscriptUnscaled_.addScriptPart(script1);
    }

    

    public static boolean isPerfectoXpath(String xpath) {
        return xpath.contains("device");
    }

    /**
     * convert a target path to Perfecto's "ByMobile" object
     * 
     */

    public static ByMobile decideHowToFindInPerfecto(String targetPath,
            PerfectoMobileSession session) {
        ByMobile result;
        if (targetPath.startsWith("id(")) {
            String expression = targetPath.replaceFirst("id\\(", "");
            // Drops the last character, assumed to be the closing parenthesis. For example,
            // id(login) yields login.
            expression = expression.substring(0, expression.length() - 1);
            result = ByMobile.id(expression);
        } else if (targetPath.startsWith("xpath(")) {
            String expression = targetPath.replaceFirst("xpath\\(", "");
            expression = expression.substring(0, expression.length() - 1);
            result = ByMobile.xpath(expression);
        } else if (targetPath.startsWith("//")) {
            result = ByMobile.xpath(targetPath);
        } else if (targetPath.startsWith("name(")) {
            String name = targetPath.replaceFirst("name\\(", "");
            // Unlike the id and xpath forms, the trailing parenthesis is removed only if present.
            if (name.endsWith(")"))
                name = name.substring(0, name.length() - 1);
            result = ByMobile.name(name);
        } else {
            // A plain string is treated as visible text: iOS elements are matched on their name
            // attribute, others on their text content.
            if (session.isIOS()) {
                result = ByMobile.xpath("//*[@name=" + toXPathLiteral(targetPath) + "]");
            } else {
                result = ByMobile.xpath("//*[text()=" + toXPathLiteral(targetPath) + "]");
            }
        }
        return result;
    }

    /**
     * Quotes text as an XPath string literal, using concat() when it holds
     * both kinds of quote
     */
    private static String toXPathLiteral(String text) {
        if (!text.contains("'"))
            return "'" + text + "'";
        if (!text.contains("\""))
            return "\"" + text + "\"";
        // For example, a'b"c becomes concat('a',"'",'b"c'), so each single quote becomes its own
        // double-quoted piece.
        return "concat('" + text.replace("'", "',\"'\",'") + "')";
    }

    /**
     * Executes a phonegap script through the Perfecto driver, retrying once
     * after a WebDriver failure, and returns its result as a string
     */

    public static String executePhonegapScript(
            IMobileWebDriver driver, String script) {
        Object ret = null;
        try {
            ret = driver.executeScript(script, new Object[0]);
        } catch (WebDriverException wdx) {
            // retry once after a short pause
            try {
                Thread.sleep(2000);
            } catch (Exception ex) {
            }
            ;
            System.out.println("executeScript-retrying");
            // A second WebDriverException is not caught and reaches the caller.
            ret = driver.executeScript(script, new Object[0]);
        }
        String json = ret != null ? ret.toString() : null;
        try {
            JSONObject jsonObj = (JSONObject) JSONSerializer.toJSON(json, null);
        } catch (Exception ex) {
        }
        if (ret != null)
            return ret.toString();
        return null;
    }

    /*
     * START OF JSON METHODS
     */

    public static Rectangle computeBrowserOffset(PerfectoMobileSession session) {
        Rectangle ret = null;
        try {
            PerfectoHelper.uploadUnscaledJsonScript(session);
            String outerSource = session.getNativePageSource();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // External entities and external DTD loading are turned off, so parsing uses only the
            // page source string.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(outerSource));
            Document doc = db.parse(is);
            NodeList nodes = doc.getElementsByTagName("webview");
            if (nodes.getLength() < 1)
                throw new Exception("failed to locate WebView in page Source");
            // Only the first webview in document order is used.
            Element webview = (Element) nodes.item(0);
            if (webview == null)
                throw new Exception("failed to locate WebView in page Source");

            // A missing attribute gives an empty string, and parseInt throws. Like every other
            // failure in this block, that leaves the method returning null.
            ret = new Rectangle(Integer.parseInt(webview.getAttribute("x")
                    .toString()), Integer.parseInt(webview.getAttribute("y")
                    .toString()), Integer.parseInt(webview.getAttribute("width")
                    .toString()), Integer.parseInt(webview.getAttribute(
                    "height").toString()));
        } catch (Exception ex) {
        }
        return ret;
    }

    public static double computeBrowserScale(PerfectoMobileSession session,
            Rectangle browserOffset) {
        double scale = 1.0;
        // now we can compute the scale factor
        String unscaled = prscriptUnscaled_.execute();
        JSONObject json = (JSONObject) JSONSerializer.toJSON(unscaled);
        ScreenJson screenJson = new ScreenJson(json);
        JSONObject browser = screenJson.findBrowserElement();
        if (browser != null) {
            Rectangle browserFrame = screenJson.getObjectRect(browser);
            // Native webview width over the width the script reports. For example, 750 over 375
            // gives 2.0. The scale stays 1.0 when no browser element is found.
            scale = browserOffset.getWidth()
                    / browserFrame.getWidth();
        }
        return scale;
    }

    public static void setBrowserOffsetAndScale(Rectangle browser_offset_,
            double browser_scale, PerfectoMobileSession session) {
        String script1 = jsonCaptureScript;
        script1 = script1.replace("'%BROWSER_OFFSET_X%'",
                String.valueOf(browser_offset_.getX()));
        script1 = script1.replace("'%BROWSER_OFFSET_Y%'",
                String.valueOf(browser_offset_.getY()));
        script1 = script1.replace("'%BROWSER_SCALE%'",
                String.valueOf(browser_scale));
        prscript_ = new PerfectoRemoteScript(session, JSON_PGSRC_KEY);
        prscript_.addScriptPart(script1);
    }

    public static String computePhonegapPagesource() {
        // Runs the script built by the latest setBrowserOffsetAndScale call, which must come
        // first.
        return prscript_.execute();
    }

   
}
