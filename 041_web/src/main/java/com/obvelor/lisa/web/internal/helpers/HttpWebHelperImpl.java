/*
 * Implements the core HttpWebHelper interface by forwarding each call to a class in the web
 * module. Code that sees only the interface can reach web recording, instant replay, DOM search,
 * meta-tag parsing and editor dialogs through it. Every method except getAssertionLinkCheckerClass
 * makes one static call or one constructor call and returns the result unchanged. The class has no
 * fields. Several returned objects, such as ReplayEngine and WebRecorder, come from web classes
 * that share a simple name with the declared core type, so those web classes must be assignable to
 * the core types.
 */
package com.obvelor.lisa.web.internal.helpers;

import com.obvelor.lisa.core.helpers.HttpWebHelper;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.editor.WebProxyCompEditor;
import com.obvelor.lisa.editor.replay.ReplayEngine;
import com.obvelor.lisa.gui.GenFilterInfoPanel;
import com.obvelor.lisa.gui.GenRandomInfoPanel;
import com.obvelor.lisa.gui.GenXMLXPathFilterInfoPanel;
import com.obvelor.lisa.gui.ViewHTMLResults;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.web.AssertionLinkChecker;
import com.obvelor.lisa.web.BrowserUtils;
import com.obvelor.lisa.web.DOMSearchEngine;
import com.obvelor.lisa.web.DOMSearchSpecBuilder;
import com.obvelor.lisa.web.MetaTagParser;
import com.obvelor.lisa.web.editor.DynamicWebParser;
import com.obvelor.lisa.web.jxbrowser.JxBrowserUtils;
import com.obvelor.lisa.web.recorder.base.WebRecorder;
import com.obvelor.lisa.web.recorder3.Proxy;
import com.obvelor.lisa.web.recorder3.Request;
import com.obvelor.util.Parameter;

import java.awt.Component;
import java.awt.Frame;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HttpWebHelperImpl
        implements HttpWebHelper {

    /**
     * Returns the class literal rather than an instance, leaving creation to the caller.
     */
    public Class<?> getAssertionLinkCheckerClass() {
        return AssertionLinkChecker.class;
    }

    /**
     * Builds a fresh JxBrowserUtils on each call; nothing is cached.
     */
    public BrowserUtils createJxBrowserUtils() {
        return new JxBrowserUtils();
    }

    /**
     * The call is fully qualified because the imported GenFilterInfoPanel is the core gui type
     * used as the return type.
     */
    public GenFilterInfoPanel doGenFilterInfoPanelDialog(Component owner, TestCaseInfo tc) {
        return com.obvelor.lisa.web.editor.GenFilterInfoPanel.doDialog(owner, tc);
    }

    public GenRandomInfoPanel doGenRandomInfoPanelDialog(Component owner, Element tag, String attribute, Document doc, TestNodeInfo ni) {
        return com.obvelor.lisa.web.editor.GenRandomInfoPanel.doDialog(owner, tag, attribute, doc, ni);
    }

    public GenXMLXPathFilterInfoPanel doGenXMLXPathFilterInfoPanelDialog(Component owner, TestCaseInfo tc, Node node) {
        return com.obvelor.lisa.web.editor.GenXMLXPathFilterInfoPanel.doDialog(owner, tc, node);
    }

    public boolean performDynamicWebContentParse(TestNodeInfo ni, Parameter pp, String locatorValue, String profileName) {
        return DynamicWebParser.performContentParse(ni, pp, locatorValue, profileName);
    }

    public ReplayEngine doInstantReplay(Component owner, TestCaseEditor ed) {
        return com.obvelor.lisa.web.replay.ReplayEngine.doInstantReplay(owner, ed);
    }

    /**
     * Same as the two-argument form, with resumeNodeName passed unchanged to the web ReplayEngine.
     */
    public ReplayEngine doInstantReplay(Component owner, TestCaseEditor ed, String resumeNodeName) {
        return com.obvelor.lisa.web.replay.ReplayEngine.doInstantReplay(owner, ed, resumeNodeName);
    }

    public String parseRequestForBoundary(String contentTypeString) {
        return Request.parseForBoundary(contentTypeString);
    }

    /**
     * Proxy.setHtmlOnlyFilter is static, so the flag applies to the Proxy class as a whole, not to
     * one proxy instance.
     */
    public void setProxyHtmlOnlyFilter(boolean filter) {
        Proxy.setHtmlOnlyFilter(filter);
    }

    public ViewHTMLResults createViewHTMLResults(ViewResultMasterPanel owner) {
        return new com.obvelor.lisa.web.ViewHTMLResults(owner);
    }

    /**
     * MetaTagParser decides the contents of the returned map of string keys to lists of strings.
     */
    public Map<String, List<String>> parseMetaTags(String result) {
        return MetaTagParser.parseMetaTags(result);
    }

    public String[] parseMetaRefresh(String refresh) {
        return MetaTagParser.parseMetaRefresh(refresh);
    }

    public String buildDOMSearchSpec(Element target, Node domRoot, boolean forceOrdinalOnly) {
        return DOMSearchSpecBuilder.buildSpec(target, domRoot, forceOrdinalOnly);
    }

    public Element executeDOMSearchEngineSearch(Element root, String searchSpec) {
        return DOMSearchEngine.executeSearch(root, searchSpec);
    }

    /**
     * Two recorder entry points: this one builds from a parent frame and an editor, the next from
     * a proxy panel, and each returns a new web recorder.
     */
    public WebRecorder createWebRecorder(Frame parentFrame, TestCaseEditor tce) {
        return new com.obvelor.lisa.web.recorder.WebRecorder(parentFrame, tce);
    }

    public WebRecorder createWebRecorder(WebProxyCompEditor.WebProxyPanel panel) {
        return new com.obvelor.lisa.web.recorder.WebRecorder(panel);
    }
}
