/*
 * Gives Java code access to the Mozilla XPCOM cookie services for adding, removing, clearing and
 * setting cookies. Each operation, including the constructor's service lookup, is queued with
 * Xpcom.invokeLater, so every method returns before the work runs. The constructor's task fills
 * the service fields that the later tasks read, so those tasks depend on it having run first.
 */
package com.obvelor.lisa.web.jxbrowser;

import com.teamdev.xpcom.Xpcom;

import org.mozilla.interfaces.nsIChannel;
import org.mozilla.interfaces.nsIComponentManager;
import org.mozilla.interfaces.nsICookieManager;
import org.mozilla.interfaces.nsICookieManager2;
import org.mozilla.interfaces.nsICookieService;
import org.mozilla.interfaces.nsIIOService;
import org.mozilla.interfaces.nsIPrompt;
import org.mozilla.interfaces.nsIServiceManager;
import org.mozilla.interfaces.nsIURI;
import org.mozilla.interfaces.nsIWindowWatcher;
import org.mozilla.xpcom.Mozilla;

class CookieManagerImpl {
	nsICookieManager2 add;
	nsICookieManager rem;
	nsICookieService cookieService;
    private nsIIOService io;
    
	public CookieManagerImpl() {
	    Xpcom.invokeLater(new Runnable() {
	        public void run() {
	            nsIServiceManager sm = Mozilla.getInstance().getServiceManager();
	            
	            add = (nsICookieManager2)sm.getServiceByContractID("@mozilla.org/cookiemanager;1", "{d1e9e50f-b78b-4e3b-a474-f3cbca59b013}");
	            // The remove interface is taken from the same service object as the add interface,
	            // so both fields reach one cookie manager.
	            rem = (nsICookieManager)add.queryInterface("{aaab6710-0f2c-11d5-a53b-0010a401eb10}");
	            cookieService = (nsICookieService)sm.getServiceByContractID("@mozilla.org/cookieService;1", "{2aaa897a-293c-4d2b-a657-8c9b7136996d}");
	            io = (nsIIOService)sm.getServiceByContractID("@mozilla.org/network/io-service;1", "{bddeda3f-9020-4d12-8c70-984ee9f7935e}");
	        }
	    });
	}
	
	/**
	 * The cookie's fields are read inside the queued task, when it runs, not when add is called.
	 */
	public void add(final JxCookie cookie) {
	    Xpcom.invokeLater(new Runnable() {
	        public void run() {
	            add.add(
	                    cookie.getDomain(),
	                    cookie.getDomainsPath(),
	                    cookie.getName(),
	                    cookie.getValue(),
	                    cookie.isSecure(),
	                    cookie.isHttpOnly(), 
	                    cookie.isSession(),
	                    cookie.getExpiry());
	            }
	        });
	}

    /**
     * Removal is queued, so the cookie may still exist right after this returns; blocked is passed
     * through unchanged.
     */
    public void remove(final String domain, final String name, final String path, final Boolean blocked) {
	    Xpcom.invokeLater(new Runnable() {
	        public void run() {
	            rem.remove(domain, name, path, blocked);
	        }
	    });
	}
	
	public void removeAll() {
	    Xpcom.invokeLater(new Runnable() {
	        public void run() {
	           rem.removeAll();
	        }
	    });
	}

    void setCookieString(final String uri, final String cookie) {
        Xpcom.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The URI string is parsed into a URI object with no charset or base URI, and a
                // channel is opened on it for the cookie service.
                nsIURI uriObj = io.newURI(uri, null, null);
                nsIChannel ch = io.newChannelFromURI(uriObj);
                nsIComponentManager cm = Mozilla.getInstance().getComponentManager();
                nsIWindowWatcher watcher = (nsIWindowWatcher)cm.createInstanceByContractID("@mozilla.org/embedcomp/window-watcher;1", null, "{002286a8-494b-43b3-8ddd-49e3fc50622b}");
                // A prompter with no parent window is handed to the cookie service with the cookie
                // string.
                nsIPrompt promt = watcher.getNewPrompter(null);
                
                cookieService.setCookieString(uriObj, promt, cookie, ch);
            }
        });
    }
}
