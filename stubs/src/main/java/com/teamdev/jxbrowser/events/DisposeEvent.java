// Stand-in for TeamDev JxBrowser, which no registry serves: the browser engine is not present;
// creating a browser reports that. Only the members the program calls.
package com.teamdev.jxbrowser.events;

import com.teamdev.jxbrowser.Browser;

public class DisposeEvent extends BrowserEvent {
    private static final long serialVersionUID = 1L;

    public DisposeEvent(Browser browser) {
        super(browser);
    }
}
