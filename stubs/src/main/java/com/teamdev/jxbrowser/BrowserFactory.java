// Stand-in for TeamDev JxBrowser, which no registry serves: the browser engine is not present;
// creating a browser reports that. Only the members the program calls.
package com.teamdev.jxbrowser;

public final class BrowserFactory {
    private BrowserFactory() {
    }

    public static Browser createBrowser() {
        throw new UnsupportedOperationException("JxBrowser is not present");
    }

    public static Browser createBrowser(BrowserType type) {
        throw new UnsupportedOperationException("JxBrowser is not present");
    }
}
