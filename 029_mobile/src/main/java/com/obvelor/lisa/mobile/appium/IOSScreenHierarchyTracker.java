/*
 * Caches the native page source as JSON and indexes each UIAWebView node under a generated name
 * WEBVIEW_0, WEBVIEW_1 and so on, in depth-first order. getPageSource returns the stored JSON of
 * the active web view if one is set, otherwise loads the native source once and keeps it in
 * activeSrc_ until Reset. goWeb and goNative move the driver between web and native windows, and
 * all these methods are synchronized so switching and caching do not interleave.
 */
package com.obvelor.lisa.mobile.appium;

import com.obvelor.lisa.mobile.appium.process.MobileWebDriver;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.openqa.selenium.WebDriverException;

/**
 * Tracks changes in screen hierarchy
 * 
 * In particular, tracks navigation between native app and web views,
 * which are switched to through the window interface.
 * 
 */
public class IOSScreenHierarchyTracker extends AbstractScreenHierarchyTracker {

	public IOSScreenHierarchyTracker(MobileWebDriver driver) {
		super(driver);
	}

	/**
	 * Rebuilds the web view map and resets the counter so names restart at WEBVIEW_0; returns the
	 * JSON indented by one space.
	 */
	private String load( String pgsrc ) {
		// Convert page source into JSONObject
		JSONObject pgJson = IosPageSrcConverter.convertPageSrc( pgsrc, driver_);
		
		// Create mappings of window names to wrappers
		webViews_ = new Hashtable<String, WebViewWrapper>();
		
		// Find all webViews
		iwebview = 0;
		indexWebViews( pgJson, webViews_ );
		
		return pgJson.toString(1);
	}

	/**
	 * Shared by indexWebViews and parseWebView; each web view found takes the current value, then
	 * it is incremented.
	 */
	int iwebview=0;
	private void indexWebViews(JSONObject pgJson, Dictionary<String, WebViewWrapper> webViews_) {
		
		// Get the children of this object
		JSONArray children = pgJson.getJSONArray("children");

		if( children != null && children.size() > 0 ) {
			  Iterator childIt = children.iterator();
			  while( childIt.hasNext() ) {
				  JSONObject childJson = (JSONObject)childIt.next();
				  // Children of a web view are not searched, so a web view nested inside another
				  // is not indexed.
				  if( !parseWebView(childJson, webViews_) ) {
					  indexWebViews( childJson, webViews_ );
				  }
			  }
		}
	}

	private boolean parseWebView(JSONObject childJson, Dictionary<String, WebViewWrapper> webViews_) {
		if(!childJson.get("type").equals("UIAWebView")) return false;
		String webViewName = String.format("WEBVIEW_%d", iwebview++);
		WebViewWrapper wrapper = new IOSWebViewWrapper(webViewName, childJson);
		webViews_.put(webViewName, wrapper);
		return true;
	}

	@Override
	public synchronized String getPageSource() {
		
		if( activeBrowser_ != null ) {
			WebViewWrapper browser = webViews_.get( activeBrowser_ );
			if( browser != null ) {
				return webViews_.get(activeBrowser_).viewJson_.toString();
			}
		}

        String pgsrc;
        int nRetries = 0;
        // The post-increment test lets up to four attempts run, each retried only on
        // WebDriverException. When activeSrc_ is already set, the fresh source is read but the
        // cached value is returned.
        while( nRetries++ <= 3 ) {
        	try {
            	pgsrc = driver_.getPageSourceNative();
                if( activeSrc_ == null ) {
                	// Update our mapping of web views and return native view
                    activeSrc_ = load( pgsrc );
                }
                break;
        	} catch(WebDriverException ex) {
        	}
        }
        
        return activeSrc_;
		
	}

	@Override
	public synchronized void Reset() {
		activeSrc_ = null;
		// Switches the driver back to native before the active name is dropped.
		if( activeBrowser_ != null ) {
			goNative();
		}
		activeBrowser_ = null;
	}

	@Override
	public synchronized void goNative() {
		try {
			driver_.setNativeMode();
		} finally {
			activeBrowser_ = null;
		}
	}

	@Override
	public synchronized void goWeb( String browser ) {
		activeBrowser_ = browser;
		driver_.switchTo().window( browserIndex(activeBrowser_) );
	}

	@Override
	public synchronized void goWeb() {
		if( activeBrowser_ == null ) return;
		driver_.getWindowHandles();
		driver_.switchTo().window( browserIndex(activeBrowser_) );
	}

	private String browserIndex(String browser) {
		// Maps a name to a window handle one higher than its suffix: WEBVIEW_0 gives "1",
		// WEBVIEW_3 gives "4". Names not starting with WEBVIEW, or lacking '_', give "-1"; a
		// non-numeric suffix throws NumberFormatException.
		if( !browser.startsWith("WEBVIEW") ) return "-1";
		String res = "-1";
		int index1 = browser.indexOf('_');
		if( index1 >= 0 ) {
			res = browser.substring( index1+1 );
			int ires = Integer.parseInt( res );
			res = String.valueOf( ires + 1 );
		}
		return res;
	}
}
