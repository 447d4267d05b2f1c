// Stand-in for TeamDev JxBrowser, which no registry serves: the browser engine is not present;
// creating a browser reports that. Only the members the program calls.
package com.teamdev.xpcom;

public final class Xpcom {
    private Xpcom() {
    }

    public static void invokeLater(Runnable r) {
        throw new UnsupportedOperationException("JxBrowser is not present");
    }
}
