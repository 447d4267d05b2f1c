package com.obvelor.lisa.core.helpers;

import com.obvelor.lisa.app.helpers.ModuleHelper;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.GenFilterInfoPanel;
import com.obvelor.lisa.gui.GenRandomInfoPanel;
import com.obvelor.lisa.gui.GenXMLXPathFilterInfoPanel;
import com.obvelor.lisa.gui.ViewHTMLResults;
import com.obvelor.lisa.gui.ViewResultMasterPanel;

import java.awt.Component;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Gives core code access to the HTTP/web module (HTML viewer, filter generation dialogs, meta tags).
 */
public interface HttpWebHelper extends ModuleHelper {

    public static final String HELPER_IMPL_CLASS_NAME = "com.obvelor.lisa.web.internal.helpers.HttpWebHelperImpl";

    /** The class of the link checker assertion. */
    public Class<?> getAssertionLinkCheckerClass();

    /** Shows the filter generation dialog; null when cancelled. */
    public GenFilterInfoPanel doGenFilterInfoPanelDialog(Component owner, TestCaseInfo tc);

    /** Shows the random selector filter dialog for an attribute of the tag; null when cancelled. */
    public GenRandomInfoPanel doGenRandomInfoPanelDialog(Component owner, Element tag, String attribute, Document doc, TestNodeInfo ni);

    /** Shows the XPath filter dialog for the node; null when cancelled. */
    public GenXMLXPathFilterInfoPanel doGenXMLXPathFilterInfoPanelDialog(Component owner, TestCaseInfo tc, Node node);

    /** The HTML result viewer of the web module. */
    public ViewHTMLResults createViewHTMLResults(ViewResultMasterPanel owner);

    /** Meta tags of an HTML page: name (or http-equiv) to contents. */
    public Map<String, List<String>> parseMetaTags(String result);
}
