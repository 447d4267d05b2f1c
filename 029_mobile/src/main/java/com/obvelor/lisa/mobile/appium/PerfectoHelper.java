/*
 * Static helpers for a ByMobile-based driver: choosing a locator from a target path string,
 * rewriting xpath target strings, and running a script with a single retry.
 */
package com.obvelor.lisa.mobile.appium;

import com.perfectomobile.selenium.api.IMobileWebDriver;
import com.perfectomobile.selenium.by.ByMobile;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.openqa.selenium.WebDriverException;

public class PerfectoHelper
{
	public static boolean isPerfectoXpath(String xpath) 
	{
		// Always false, whatever the input.
		return false;
	}

	public static ByMobile decideHowToFindInPerfecto(String targetPath)
	{
		ByMobile by;

		if (targetPath.startsWith("id("))
		{
			// Strips the leading "id(" and the last character, so "id(login)" gives "login"; the
			// xpath( and name( branches below do the same with their own prefixes.
			String expression = targetPath.replaceFirst("id\\(", "");
			expression = expression.substring(0, expression.length() - 1);
			by = ByMobile.id(expression);
		}
		else if (targetPath.startsWith("xpath("))
		{
			String expression = targetPath.replaceFirst("xpath\\(", "");
			expression = expression.substring(0, expression.length() - 1);
			by = ByMobile.xpath(expression);
		}
		else if (targetPath.startsWith("//"))
	    {
	        by = ByMobile.xpath(targetPath);
	    }
	    else if (targetPath.startsWith("name("))
	    {
	        String name = targetPath.replaceFirst("name\\(", "");
	        name = name.substring(0, name.length() - 1);
	        by = ByMobile.name(name);
	    }
	    else  // default looks for label
	    {
	        by = ByMobile.xpath("//*[@label='" + targetPath + "']");
	    }

	    return by;
	}

	public static String fixXPath(String xpath) 
	{
		String res = xpath;
		// Replaces a leading "//window" with "//view[1]", so "xpath(//window/button)" becomes
		// "xpath(//view[1]/button)". substring(14) keeps everything after the fourteen characters of
		// "xpath(//window".
		if (xpath.startsWith("xpath(//window"))
		{
			res = "xpath(//view[1]" + xpath.substring(14);
		}
		// Replaces every "tableview" in the string, not only the one in the prefix.
		res = res.replace("tableview", "table");
		return res;
	}
	
	public static String executePhonegapScript(IMobileWebDriver driver, String script) {
		Object ret = null;
		try {
			// One retry after a two-second pause; a second WebDriverException propagates to the
			// caller.
			ret = driver.executeScript(script);
		} catch(WebDriverException wdx) {
			try {
				Thread.sleep(2000);
			} catch (Exception ex) {
			}
			System.out.println("executeScript-retrying");
			ret = driver.executeScript(script);
		}
		
		String json = String.valueOf(ret);
		try {
			JSONObject jsonObj = (JSONObject) JSONSerializer.toJSON( json, null );
		} catch( Exception ex ) {
		}

		// The script result as text, or null when the script returned null.
		if (ret != null) {
			return ret.toString();
		}

		return null;
	}
}
