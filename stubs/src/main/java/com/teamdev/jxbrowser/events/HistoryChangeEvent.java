// Stand-in for TeamDev JxBrowser, which no registry serves: the browser engine is not present;
// creating a browser reports that. Only the members the program calls.
package com.teamdev.jxbrowser.events;

import com.teamdev.jxbrowser.Browser;

public class HistoryChangeEvent extends BrowserEvent {
    private static final long serialVersionUID = 1L;
    private final HistoryChangeType type;

    public HistoryChangeEvent(Browser browser, HistoryChangeType type) {
        super(browser);
        this.type = type;
    }

    public HistoryChangeType getType() {
        return type;
    }
}
