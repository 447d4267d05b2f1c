// Stand-in for TeamDev JxBrowser, which no registry serves: the browser engine is not present;
// creating a browser reports that. Only the members the program calls.
package com.teamdev.jxbrowser.events;

import com.teamdev.jxbrowser.Browser;

public class ProgressChangedEvent extends BrowserEvent {
    private static final long serialVersionUID = 1L;
    private final long currentProgress;
    private final long maxProgress;

    public ProgressChangedEvent(Browser browser, long currentProgress, long maxProgress) {
        super(browser);
        this.currentProgress = currentProgress;
        this.maxProgress = maxProgress;
    }

    public long getCurrentProgress() {
        return currentProgress;
    }

    public long getMaxProgress() {
        return maxProgress;
    }
}
