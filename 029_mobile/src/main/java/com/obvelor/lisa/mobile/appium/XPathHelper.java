package com.obvelor.lisa.mobile.appium;

import com.obvelor.util.Parameter;

import org.openqa.selenium.By;

public class XPathHelper {
	
	/**
	 *	@param targetName String
	 *	@return By
	 */
	public static By decideHowToFind(String targetName) {
		
		By by=null;

		// The last character is dropped as the closing parenthesis: "id(foo)" becomes
		// By.id("foo").
		if (targetName.startsWith("id(")) {
			String expression = targetName.replaceFirst("id\\(","");
			expression=expression.substring(0, expression.length()-1);
			by = By.id(expression);
		} else if (targetName.startsWith("xpath(")) {
			String expression = targetName.replaceFirst("xpath\\(","");
			expression=expression.substring(0, expression.length()-1);
			by = By.xpath(expression);
		} else if (targetName.startsWith("//")) {
			by = By.xpath(targetName);
		} else if (targetName.startsWith("name(")) { 
			// Like id( and xpath(, getName drops the trailing ")", so "name(foo)" yields the name
			// "foo".
			by = By.name(getName(targetName));
		}
		else {
			by = By.name(targetName);
		}
		return by;

	}
	
	
	
	 /**
	   * Utility function that returns just the last path element.
	   *
	   * @param pathExpresssion  the path expression to reduce
	   *
	   * @returns only the last path element, or null if the expression is null or empty
	   */
	  public static String getLastPathElement(String pathExpresssion) {
	    if (pathExpresssion == null || pathExpresssion.length() == 0) {
	      return null;
	    }
	    
	    String result = pathExpresssion;
	    if (pathExpresssion.lastIndexOf('/') >= 0) {
	      result = pathExpresssion.substring(pathExpresssion.lastIndexOf('/') + 1);
	    }
	    
	    //ignore index value at the end for now
	    if (result.indexOf('[') > 0) {
	      result = result.substring(0, result.indexOf('['));
	    }
	    
	    return result;
	  }
	  

	  // use last path element to retrieve element type
	  public static String getType(String pathExpresssion) {
		  // An absolute xpath(...) locator has no element type to report.
		  if (pathExpresssion.startsWith("xpath(//")) {
			  return null;
		  } else {
			  return getLastPathElement(pathExpresssion);
		  }
	  }
	  	  
	  
	  // return text expression from a name( string
	  public static String getName(String pathExpresssion) {
		  if (pathExpresssion.startsWith("name(")) {
			  String name = pathExpresssion.replaceFirst("name\\(","");
			  name = name.substring(0, name.length()-1);
			  return name;
		  } else if (pathExpresssion.indexOf("text()='") >= 0) {
			  // 8 is the length of "text()='"; the name runs to the next quote, e.g.
			  // "...text()='OK']" gives "OK".
			  String name = pathExpresssion.substring(pathExpresssion.indexOf("text()='") + 8);
			  name = name.substring(0, name.indexOf("'"));
			  return name;
		  } else {
			  return null;
		  }
	  }
	  
	  public static boolean isCPath(String parameterValue) {
	    return parameterValue.contains("text()='");
	    }
	  
	public static String getCPath(String parameterValue) {
		String cpath = null;
		int index = parameterValue.indexOf("text()='");
		if (index >= 0) {
			cpath = parameterValue.substring(index + "text()='".length());
			// Requires the closing "'])" to follow; without it indexOf returns -1 and substring
			// throws.
			cpath = cpath.substring(0, cpath.indexOf("'])"));
		}
		return cpath;
	}

	public static boolean isSPath(String parameterValue) {
	   	return parameterValue.contains("//HTML");	
	}
	
	
	public static String getSPath(String parameterValue) {
		String spath = null;
		int index = parameterValue.indexOf("xpath(");
		if (index >= 0) {
			spath = parameterValue.substring(index + "xpath(".length());
			// Prefers the "),", ending so a ")" inside a later part is not taken; falls back to
			// the first ")".
			int index2 = spath.indexOf("),");
			if (index2 < 0) {
				index2 = spath.indexOf(")");
			}
			spath = spath.substring(0, index2);
		}
		return spath;
	}

	// Utilities for mixed-mode i.e. webdriver in native context  
	// and should not require driver to access
	
	/**
	 * Queries locator for indeication that it might be a mixed mode locator
	 * @param locator
	 * @return
	 */
	public static boolean isMixedModeLocator(By.ByXPath locator) {
		// mixed mode locators are in the form <view>::<sub-locators>
		String locString = locator.toString();
		// Relies on Selenium's By.xpath toString format "By.xpath: <expr>".
		return locString.startsWith("By.xpath: WEBVIEW");
	}
	
	
	/**
	 * Deternmines intended view from locator
	 * @param locator
	 * @return
	 */
	public static String getActiveBrowserFromLocator(By.ByXPath locator) {
		String packageName = null;
		// mixed mode locators are in the form <view>::<sub-locators>
		String locString = locator.toString();
		int index = locString.indexOf("::");
		if (index > 0) {
			// 10 is the length of "By.xpath: ", so the view name runs from there to "::".
			packageName = locString.substring(10, index);
		}
		
		return packageName;
	}
	
	
	/**
	 * Converts mixed-mode locator to generic web locator
	 * @param locator
	 * @return
	 */
	public static By makeWebViewLocator(By.ByXPath by) {
		By webViewLocator= null;
		String locString = by.toString();
		int index = locString.indexOf("::");
		if (index > 0) {
			// Everything after "::" becomes the web locator: "WEBVIEW_1:://div" gives
			// By.xpath("//div").
			String xpath = locString.substring(index + 2);
			webViewLocator = By.xpath(xpath);
		} else {
			webViewLocator = by;
		}
		return webViewLocator;	
	}
	
	
	/**
	 * Extracts the intended view from a mixed-mode control name in form "WEBVIEW...::"
	 * @param String
	 * @return
	 */
	public String getActiveBrowserFromParameter(Parameter parameter) {
		String browserName = null;
		String val = parameter.getValue();
		int index1 = val.indexOf("WEBVIEW");
		int index2 = val.indexOf("::");
		if (index1 >= 0 && index2 >=0) {
			browserName = val.substring(index1, index2);
		}
		return browserName;
	}
	
	
	/**
	 * Converts mixed-mode control name to generic web locator
	 * @param Parameter
	 * @return new Parameter with view removed from whole xpath
	 */
	public Parameter makeWebViewParameterFromParameter(Parameter parameter) {
		String key = parameter.getKey();
		String val = parameter.getValue();
		int index1 = val.indexOf("WEBVIEW");
		int index2 = val.indexOf("::");
		if (index1 >= 0 && index2 >=0) {
			// Removes "WEBVIEW...::" including the separator; replace removes every occurrence of
			// that text, not only the first.
			String str = val.substring(index1, index2 + 2);
			val = val.replace(str, "");
		}
		Parameter p = new Parameter(key,val);
		return p;
		
	}
	
	
	
	
	/**
	 * Checks whether the control name carries the system prefix "sys::"
	 * @param String
	 * @return
	 */
	public boolean isSystemPath(Parameter parameter) {
		String val = parameter.getValue();
		int index1 = val.indexOf("sys::");
		if (index1 >= 0) {
			return true;
		}
		return false;
	}
	
	
	
	
	/**
	 * Removes system prefix from control name xpath
	 * @param Parameter
	 * @return new Parameter with system prefix removed from whole xpath
	 */
	public Parameter removeSystemPrefix(Parameter parameter) {
		String key = parameter.getKey();
		String val = parameter.getValue();
		int index1 = val.indexOf("sys::");
		if (index1 >= 0) {
			// 5 is the length of "sys::"; every occurrence is removed.
			String str = val.substring(index1, index1 + 5);
			val = val.replace(str, "");
		}
		Parameter p = new Parameter(key,val);
		return p;
		
	}
	
	
	public static boolean isWebAbsolutePathLocator(By by) {
		// TODO validate // with html = web view, not work native view
		return (by.toString().toLowerCase().contains("//html"));
	}
	
    public static boolean isXpath(String xpath) {
    	// Absolute xpaths qualify only when they use no @label, @name or @id attribute.
    	return (xpath.startsWith("xpath(//") || xpath.startsWith("//")) && !xpath.contains("@label") && !xpath.contains("@name") && !xpath.contains("@id");
    }
    
    
}
