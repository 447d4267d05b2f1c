// Stand-in for TeamDev JxBrowser, which no registry serves: the browser engine is not present;
// creating a browser reports that. Only the members the program calls.
package com.teamdev.jxbrowser.events;

import com.teamdev.jxbrowser.Browser;

public class StatusChangedEvent extends BrowserEvent {
    private static final long serialVersionUID = 1L;
    private final String statusText;

    public StatusChangedEvent(Browser browser, String statusText) {
        super(browser);
        this.statusText = statusText;
    }

    public String getStatusText() {
        return statusText;
    }
}
