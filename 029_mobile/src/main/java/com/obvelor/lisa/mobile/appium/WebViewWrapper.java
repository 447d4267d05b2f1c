package com.obvelor.lisa.mobile.appium;

import com.obvelor.lisa.mobile.appium.process.MobileWebDriver;

import java.awt.Point;
import java.awt.Rectangle;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

public class WebViewWrapper
{
	/*  Sample:
	      u'  "context": "", '
          u'  "origin": "", '
          u'  "xpath": "//html", '
          u'  "activationLevel": 1, '
          u'  "shown": true, '
          u'  "isVisibleInHierarchy": false, '
          u'  "activationState": 8, '
  		  u'  "faviconURL": "" '
	 */
	
	
	// Variables
    String viewName_;
	JSONObject viewJson_;
	String screenJson_;
	Rectangle rect_;
	boolean shown_;
	
	public String viewXPath_;
	
	
	/**
	 * The JSON is copied, so later changes to the caller's object do not affect this wrapper.
	 */
	public WebViewWrapper(String name, JSONObject viewJson) {
		viewName_ = name;
		viewJson_ = JSONObject.fromObject(viewJson);
		parseShown();
		// The frame rectangle is parsed only for shown views; for hidden ones rect_ stays null and
		// containsPoint would throw.
		if (shown_) {
			parseLocation();
		}
	}
	
	/**
	 * Reads whether this is the active view, and its xpath
	 */
	private void parseShown() {
		shown_ = false;
		try {
			shown_ = getVisible(viewJson_);
			viewXPath_ = getXpath(viewJson_);
		}
		// sometimes reply causes a JSONException
		catch (JSONException ex) {
			shown_ = false;
		}
	}

	/**
	 * Returns the web view xpath
	 * @param viewJson EXP_PT_JSON
	 * @return xpath
	 */
	protected String getXpath(JSONObject viewJson_) {
        return viewJson_.getString("xpath");
	}

	/**
	 * Returns visible state of web view
	 * @param viewJson EXP_PT_JSON
	 * @return visible
	 */
	protected boolean getVisible(JSONObject viewJson) {
        // Reads the field viewJson_, not the parameter, so the argument passed in is ignored.
        return viewJson_.getBoolean("shown");
	}
	
	
	/**
     * Parse x,y,height,width of frame
     */
    private void parseLocation() {
    	// Expects rect.origin.{x,y} and rect.size.{width,height}; a missing key throws
    	// JSONException, which is not caught here.
    	JSONObject rectJson = (JSONObject)viewJson_.get("rect");
        JSONObject originJson = (JSONObject)rectJson.get("origin");
        JSONObject sizeJson = (JSONObject)rectJson.get("size");
        rect_ = new Rectangle(originJson.getInt("x"), originJson.getInt("y"), sizeJson.getInt("width"), sizeJson.getInt("height"));
    }
    
    
	/**
	 * Checks if webview frame contains point
	 * @param point Point
	 * @return
	 */
	public boolean containsPoint(Point point) {
		return rect_.contains(point);
	}
	
	
    /**
     * Returns webview page source
     * @param driver_
     * @return
     */
    public String getPageSource(MobileWebDriver driver_) {
    	return driver_.getPhonegapPageSource(this);
    }
    
    
    /**
     *
     * @return JSON
     */
    public String getScreenJson() {
    	return screenJson_;
    }
    
    
    /**
     *
     * @param json
     */
    public void setScreenJson(String json) {
    	screenJson_ = json;
    }
    
    
    /**
     *
     * @return Rectangle
     */
	public Rectangle getFrameRectangle() {
		return rect_;
	}
	
	
	public boolean isShown() {
		return shown_;
	}
	
	
	
}
