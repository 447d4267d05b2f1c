// Stand-in for TeamDev JxBrowser, which no registry serves: the browser engine is not present;
// creating a browser reports that. Only the members the program calls.
package com.teamdev.jxbrowser.events;

import com.teamdev.jxbrowser.Browser;

import java.util.EventObject;

public class BrowserEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public BrowserEvent(Browser browser) {
        super(browser);
    }

    public Browser getBrowser() {
        return (Browser) getSource();
    }
}
