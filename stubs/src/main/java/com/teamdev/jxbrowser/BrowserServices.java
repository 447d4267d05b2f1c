// Stand-in for TeamDev JxBrowser, which no registry serves: the browser engine is not present;
// creating a browser reports that. Only the members the program calls.
package com.teamdev.jxbrowser;

import com.teamdev.jxbrowser.prompt.PromptService;
import com.teamdev.jxbrowser.proxy.ProxyConfig;

public final class BrowserServices {
    private static final BrowserServices INSTANCE = new BrowserServices();

    private final ProxyConfig proxyConfig = new ProxyConfig();
    private PromptService promptService;
    private NewWindowManager newWindowManager;

    public static BrowserServices getInstance() {
        return INSTANCE;
    }

    public ProxyConfig getProxyConfig() {
        return proxyConfig;
    }

    public void setPromptService(PromptService service) {
        promptService = service;
    }

    public void setNewWindowManager(NewWindowManager manager) {
        newWindowManager = manager;
    }
}
