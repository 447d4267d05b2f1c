// Stand-in for TeamDev JExplorer (the Internet Explorer control on JNIWrapper), which no registry serves: a
// Windows-only native browser; creating one reports that it is not present. Only the members the program calls.
package com.jniwrapper.win32.ie;

import com.jniwrapper.win32.ie.dom.Cookie;
import com.jniwrapper.win32.ie.event.NavigationEventListener;
import com.jniwrapper.win32.ie.event.NewWindowEventHandler;
import com.jniwrapper.win32.ie.event.StatusEventListener;
import com.jniwrapper.win32.ie.event.WebBrowserEventsHandler;
import com.jniwrapper.win32.ie.proxy.ProxyConfiguration;
import com.jniwrapper.win32.ole.OleMessageLoop;

import java.net.URL;
import java.util.Collections;
import java.util.Set;

import javax.swing.JComponent;

import org.w3c.dom.html.HTMLDocument;

public class Browser extends JComponent implements WebBrowser {
    private static final long serialVersionUID = 1L;

    public Browser() {
        notPresent();
    }

    private static void notPresent() {
        throw new UnsupportedOperationException("The Internet Explorer control (JExplorer) is not present");
    }

    public HTMLDocument getDocument() {
        return null;
    }

    public String getContent() {
        return null;
    }

    public String getLocationURL() {
        return null;
    }

    public void setCookies(URL url, Set cookies) {
    }

    public void setContent(String content) {
    }

    public void navigate(String url) {
    }

    public void waitReady() {
    }

    public void goBack() {
    }

    public void goForward() {
    }

    public void stop() {
    }

    public void refresh() {
    }

    public void close() {
    }

    public void setSilent(boolean silent) {
    }

    public Object executeScript(String script) {
        return null;
    }

    public Object getBrowserPeer() {
        return null;
    }

    public OleMessageLoop getOleMessageLoop() {
        return null;
    }

    public WebBrowserEventsHandler getEventHandler() {
        return null;
    }

    public void setEventHandler(WebBrowserEventsHandler handler) {
    }

    public void setNewWindowHandler(NewWindowEventHandler handler) {
    }

    public void setContextMenuProvider(ContextMenuProvider provider) {
    }

    public void addNavigationListener(NavigationEventListener l) {
    }

    public void removeNavigationListener(NavigationEventListener l) {
    }

    public void addStatusListener(StatusEventListener l) {
    }

    public void setProxy(ProxyConfiguration proxy) {
    }

    public void setCookie(String url, Cookie cookie) {
    }

    public Set getCookies(String url) {
        return Collections.EMPTY_SET;
    }
}
