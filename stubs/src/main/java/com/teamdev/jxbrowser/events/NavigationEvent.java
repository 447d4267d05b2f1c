// Stand-in for TeamDev JxBrowser, which no registry serves: the browser engine is not present;
// creating a browser reports that. Only the members the program calls.
package com.teamdev.jxbrowser.events;

import com.teamdev.jxbrowser.Browser;

public class NavigationEvent extends BrowserEvent {
    private static final long serialVersionUID = 1L;
    private final String url;

    public NavigationEvent(Browser browser, String url) {
        super(browser);
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
