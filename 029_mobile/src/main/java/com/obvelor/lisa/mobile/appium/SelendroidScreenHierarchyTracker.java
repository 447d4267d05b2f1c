/*
 * Keeps the current Selendroid screen hierarchy as JSON text, indexes every WebView node in it and
 * switches the driver between native and web contexts. getPageSource converts the native page
 * source only when no cached copy exists; Reset and the context switches clear the active browser
 * so the next call falls back to the native tree. WebViews are named WEBVIEW_0, WEBVIEW_1 and so
 * on in depth-first document order, and each reload restarts the numbering.
 */
package com.obvelor.lisa.mobile.appium;

import com.obvelor.lisa.mobile.appium.process.MobileWebDriver;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.openqa.selenium.WebDriverException;

public class SelendroidScreenHierarchyTracker extends
        AbstractScreenHierarchyTracker {
    
    int iwebview;

    public SelendroidScreenHierarchyTracker(MobileWebDriver driver) 
    {
        super(driver);
    }
    
    @Override
    public String getActiveBrowser()
    {
        return activeBrowser_;
    }

    /**
     * Dropping the cached source forces the next getPageSource to reload and re-index WebViews.
     */
    @Override
    public synchronized void Reset()
    {
        activeSrc_ = null;
    
        if (activeBrowser_ != null)
            goNative();
        
        // reset the webview name
        activeBrowser_ = null;
    }

    /**
     * returns the active webview's source if one is selected, otherwise the native pagesource.
     */
    @Override
    public synchronized String getPageSource()
    {
        // With a selected browser that was indexed, returns only that WebView's JSON subtree
        // instead of the full native tree.
        if (activeBrowser_ != null) 
        {
            WebViewWrapper browser = webViews_.get(activeBrowser_);
            if(browser != null) 
                return webViews_.get(activeBrowser_).viewJson_.toString();
        }
        
        // get the pagesource in the native context, retrying on driver errors
        int nRetries = 0;
        // Up to four attempts; a WebDriverException while fetching retries, and if every attempt
        // fails the previous cached source, possibly null, is returned.
        while (nRetries++ <= 3)
        {
            try
            {
                String pgsrc = driver_.getPageSourceNative();
                // refresh on first try or after goweb where activeSrc_ == null
                if (activeSrc_ == null)
                    activeSrc_ = load(pgsrc);
            }
            catch(WebDriverException ex)
            {
                continue;
            }
            break;
        }
        return activeSrc_;
    }

    private String load(String pgsrc) {
        JSONObject pgJson = SelendroidPageSrcConverter.convertPageSrc(pgsrc, driver_);
        // Index and map are rebuilt together, so names always start again at WEBVIEW_0 for each
        // freshly loaded page.
        webViews_ = new Hashtable<String, WebViewWrapper>();
        iwebview = 0;
        indexWebViews(pgJson, webViews_);
        return pgJson.toString(1);
    }

    private void indexWebViews(JSONObject pgJson,
            Dictionary<String, WebViewWrapper> webViews) 
    {
        JSONArray children = pgJson.getJSONArray("children");
        if (children == null || children.size() <= 0)
            return;
        
        // Each child is checked before its own children are descended into, so an outer WebView
        // gets a lower number than any nested one.
        Iterator<JSONObject> childIt = children.iterator();
        while(childIt.hasNext())
        {
            JSONObject childJson = childIt.next();
            parseWebView(childJson, webViews);
            indexWebViews(childJson, webViews);
        }
    }

    private void parseWebView(JSONObject childJson,
            Dictionary<String, WebViewWrapper> webViews) {
        if (!childJson.get("name").equals("WebView"))
            return;
        // Only nodes whose name is exactly "WebView" are indexed; the counter advances once per
        // match across the whole tree.
        String webViewName = String.format("WEBVIEW_%d", iwebview++);
        WebViewWrapper wrapper = new WebViewWrapper(webViewName, childJson);

        webViews.put(webViewName, wrapper);
    }

    @Override
    public synchronized void goWeb(String browser)
    {
        // save the web context browser.
        // this will be the default browser for later calls that do not provide one.
        activeBrowser_ = browser;
        driver_.switchTo().window(activeBrowser_);
    }
    
    @Override
    public synchronized void goWeb()
    {
        // Without a previously chosen browser there is nothing to switch back to, so the call does
        // nothing.
        if (activeBrowser_ == null)
            return;
        driver_.switchTo().window(activeBrowser_);
    }
    
    @Override
    public synchronized void goNative()
    {
        try
        {
            driver_.switchTo().window("NATIVE_APP");
        }
        catch(Exception ex)
        {
            // ignore failures to switch
        }
        finally
        {
            // Cleared even when the switch fails, so the tracker always treats itself as native
            // after this call.
            activeBrowser_ = null;
        }
    }
}
