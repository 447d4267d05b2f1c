// Stand-in for TeamDev JxBrowser, which no registry serves: the browser engine is not present;
// creating a browser reports that. Only the members the program calls.
package com.teamdev.jxbrowser;

import com.teamdev.jxbrowser.events.*;

import java.awt.Component;

import org.w3c.dom.Document;

public interface Browser {
    BrowserType getType();

    Document getDocument();

    String getContent();

    Component getComponent();

    void navigate(String url);

    void waitReady();

    void goBack();

    void goForward();

    void stop();

    void refresh();

    boolean isDisposed();

    void dispose();

    void addNavigationListener(NavigationListener l);

    void removeNavigationListener(NavigationListener l);

    void addTitleListener(TitleListener l);

    void removeTitleListener(TitleListener l);

    void addStatusListener(StatusListener l);

    void removeStatusListener(StatusListener l);

    void addProgressListener(ProgressListener l);

    void removeProgressListener(ProgressListener l);

    void addHistoryChangeListener(HistoryChangeListener l);

    void removeHistoryChangeListener(HistoryChangeListener l);

    void addDisposeListener(DisposeListener l);
}
