/*
 * Shows one HTTP response in a Swing panel with tabs along the bottom: a rendered web view
 * (present only when the browser utilities report they are on), the headers, the source and a DOM
 * tree. setResult picks or builds an HtmlResponseWrapper, sniffs its body to decide which tabs to
 * keep, and clears cached views. Every tab switch calls display, which builds the selected tab's
 * component the first time it is needed and then refreshes it from the current result. The shared
 * state is result, parser and parsedTree (rebuilt lazily after clearExisting), the browser
 * wrapper, and the needInitWebLoad flag that forces the next web render. In editor mode a command
 * combo sends the user's choice to generators that create filters, result sets or assertions from
 * what is selected, and buttons load, save or open the body in an external browser.
 */
package com.obvelor.lisa.web;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.editor.WalkThruNodeExecInfo;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.GetExtBrowserDialog;
import com.obvelor.lisa.gui.LisaGradientPanel;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.gui.ViewXMLResults;
import com.obvelor.lisa.http.HttpResponseUtils;
import com.obvelor.lisa.http.html.HtmlResponseWrapper;
import com.obvelor.lisa.resultset.html.TRResultSetCacheUtils;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.test.LisaURL;
import com.obvelor.lisa.test.PropertyUserUtils;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.web.ie.IEBrowser;
import com.obvelor.lisaint.ui.TransInfoPanel;
import com.obvelor.util.MString;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;
import com.obvelor.util.xmltree.DOMTree;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Displays HTML/XML results in a tabbed view
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS", justification = "Too much synchronization screws up Swing")
public class ViewHTMLResults extends com.obvelor.lisa.gui.ViewHTMLResults implements SelectChangeHandler {

    /** Standard copyright notice.  */
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 CA, Inc. All rights reserved";
    
    /**
     * Static, so it is shared by every instance: display skips rendering when a browser exists and
     * this body equals the current one, even if another instance rendered it.
     */
    private static HtmlResponseWrapper _oldResult = new HtmlResponseWrapper();

    /**
     * The logger we use
     */
    private static Logger log = LoggerFactory.getLogger(ViewHTMLResults.class);

    /**
     * The title of the view
     */
    public static final String title = ModuleLegacy.resources.get("htmlr.title");

    /**
     * Command labels in a fixed order that doCommand compares by position: index 0 is a
     * placeholder the combo always returns to, and indices 1 to 5 each start one generator. icons
     * runs parallel to it, one icon per label.
     */
    private static final String[] entries;
    private static ImageIcon[] icons;
    
    static {
        // the selectable commands of the view and their icons
        entries = new String[] { ModuleHTTPWeb.resources.get("autogen.web.ViewHTMLResults.str.0"), ModuleHTTPWeb.resources.get("autogen.web.ViewHTMLResults.str.1"), ModuleHTTPWeb.resources.get("autogen.web.ViewHTMLResults.str.2"), ModuleHTTPWeb.resources.get("autogen.web.ViewHTMLResults.str.3"), ModuleHTTPWeb.resources.get("autogen.web.ViewHTMLResults.str.4"), ModuleHTTPWeb.resources.get("autogen.web.ViewHTMLResults.str.5") };
        icons = new ImageIcon[] { ModuleHTTPWeb.resources.getIcon("autogen.web.ViewHTMLResults.str.6"), ModuleLegacy.resources.getIcon("icon.randattrfilter"), ModuleLegacy.resources.getIcon("icon.direction-arrows"), ModuleLegacy.resources.getIcon("icon.createfilter"), ModuleLegacy.resources.getIcon("icon.createhtmltrfilter"), ModuleLegacy.resources.getIcon("icon.createassert")
        };
    }

    // common UI elements
    private JPanel parsedTreePane = null;
    private JPanel sourcePane = null;
    private JPanel webViewPane = null;
    private JPanel headersPane = null;
    private TransInfoPanel integratorPane;

    private JTabbedPane theTabPane;

    private JPopupMenu resultsPopup = null;

    /**
     * Static path of the external browser executable, read from the persistent preference in setup
     * and replaced by whatever the setup dialog returns; every instance sees the same value.
     */
    private static String exe;

    /**
     * Lets the anonymous action and listener classes pass this panel as the owner or parent
     * component.
     */
    private ViewHTMLResults me = this;

    private ViewResultMasterPanel mp = null;
    private NetBeansEditorPanel source = null;
    private NetBeansEditorPanel headers = null;
    private DOMTree parsedTree = null;

    /**
     * DOM of the current body, filled by loadParser; handleTreeSelect and the filter generators
     * read it, so it must be built before the tree tab is used.
     */
    private Document parser = null;

    /**
     * Stays null until the first setResult; getContent, display and fillAllPropertiesReferenced
     * dereference it without a check.
     */
    private HtmlResponseWrapper result = null;
    /**
     * Encoding handed to StreamHelp.writeFileOfString when the body is saved; set through
     * setResultCharset.
     */
    private String resultCharset = "";

    private JButton launchExt;

    private static BrowserUtils browserUtils = BrowserUtilFactory.getInstance();
    /**
     * Set when a result removed tabs or was treated as plain XML, so the next HTML result knows it
     * must add the tabs back.
     */
    private boolean wasNotHTML = false;
    /**
     * The result most recently sent to the web view; display compares its body with the current
     * one to decide whether to render again.
     */
    private HtmlResponseWrapper lastResult = null;
    /**
     * Latest selection reported by the browser; display replays it when the DOM tree tab is shown.
     */
    private ViewerSelectInfo lastSelect;

    /** WEBVIEW parts & pieces */
    private BrowserWrapper browser;
    /**
     * Forces display to render the web view even when the body is unchanged. It is set when a new
     * browser is created, by forceWebViewReset, for an HTML result that follows a non-HTML one,
     * and when the ITR tab switch hides the view.
     */
    private boolean needInitWebLoad = false;

    /**
     * Constructor for the ViewHTMLResults object
     * 
     * @param mp
     *            the master panel
     */
    public ViewHTMLResults(ViewResultMasterPanel mp) {
        super(mp);

        this.mp = mp;
        // setup builds every component, so all UI fields are ready once the constructor returns,
        // apart from any that failed inside setup's catch.
        setup();
    }

    /**
     * The setup - creates the interface components
     */
    protected void setup() {
        // Any exception while building is only logged, so the panel can be left partly built.
        try {
            //get the browser ready
            resultsPopup = new JPopupMenu();
            // The popup holds the browser-setup action, a separator, then the launch action.
            resultsPopup.add(createExternalBrowserSetupAction());
            resultsPopup.addSeparator();
            resultsPopup.add(createExternalBrowserAction());
            exe = (String) LisaPrefs.getPersistentPref("lisa.ext.browser.selected");

            // layout setup info
            setLayout(new BorderLayout(0, 0));
            setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

            // Tabs are placed along the bottom edge of the panel.
            theTabPane = new JTabbedPane(SwingConstants.BOTTOM);

            // setup all the panes
            sourcePane = new JPanel(new BorderLayout());
            // The web view tab exists only when browser utilities are on; otherwise webViewPane
            // stays null, which is why later code checks isOn() before touching it.
            if (browserUtils.isOn()) {
                webViewPane = new JPanel(new BorderLayout());
                theTabPane.add(ModuleLegacy.resources.get("gui.viewhtmlres.view"), webViewPane);
            }
            headersPane = new JPanel(new BorderLayout());
            parsedTreePane = new JPanel(new BorderLayout());

            theTabPane.add(ModuleLegacy.resources.get("gui.viewxml.headers"), headersPane);
            theTabPane.add(ModuleLegacy.resources.get("gui.viewhtmlres.source"), sourcePane);
            theTabPane.add(ModuleLegacy.resources.get("gui.viewhtmlres.domtree"), parsedTreePane);

            // Every tab change goes through display, which builds the newly selected tab lazily.
            tabPaneChangeListener = new ChangeListener(){
                @Override
                public void stateChanged(ChangeEvent e) {
                    display();
                }

            };
            theTabPane.addChangeListener(tabPaneChangeListener);

            // The integrator pane is created here but is not added to the tabs in setup.
            integratorPane = (TransInfoPanel) makeIntegratorPanel();

            add(theTabPane, BorderLayout.CENTER);

            JPanel buttons = new LisaGradientPanel(new FlowLayout(FlowLayout.CENTER));

            // The command combo and load button are offered only in editor mode; save and the
            // external launch button are always present.
            if (getViewResultMasterPanel().isEditorMode()) {
                // go into the commands section
                final JComboBox commands = new JComboBox(entries);
                commands.setOpaque(false);
                commands.setRenderer(new CommandsComboCellRenderer(icons, entries));
                commands.addItemListener(new ItemListener() {
                    @Override
                    public void itemStateChanged(ItemEvent e) {
                        // Changing the selection fires DESELECTED for the old item and SELECTED
                        // for the new one; only the SELECTED event runs a command.
                        if (e.getStateChange() == ItemEvent.DESELECTED) {
                            return;
                        }
                        final String sel = (String) e.getItem();
                        // The command runs later on the event thread, after this listener returns.
                        // Resetting the combo below fires another SELECTED event for entries[0],
                        // which doCommand ignores.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                doCommand(sel);
                            }
                        });
                        // Returning to the placeholder lets the user pick the same command again
                        // and still get an item event.
                        commands.setSelectedIndex(0);
                    }
                });
                buttons.add(commands);

                JButton load = ButtonManager.makeIconButton(ModuleLegacy.resources.get("htmlr.load.tt"), ModuleLegacy.resources.getIcon("icon.folder-multi-doc"), new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        load();
                    }
                });
                buttons.add(load);
            }

            // setup the file save buttons
            JButton sav = ButtonManager.makeIconButton(ModuleLegacy.resources.get("common.save.tt"), ModuleLegacy.resources.getIcon("icon.disk"), new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    saveToFile();
                }
            });
            buttons.add(sav);

            add(buttons, BorderLayout.SOUTH);

            // launch button for the external browser
            launchExt = ButtonManager.makeIconButton(ModuleLegacy.resources.get("htmlr.launchext.tt"), ModuleLegacy.resources.getIcon("icon.launch-in-browser"), new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    launchExtBrowser();
                }
            });
            buttons.add(launchExt);
        }
        catch (Exception ex) {
            log.error(ModuleLegacy.resources.get("gui.viewhtmlres.initprob"), ex);
        }
    }

    /**
     * Does a command
     * 
     * @param sel
     *            the command to execute
     */
    private void doCommand( String sel ) {
        // entries[0] is the placeholder the combo resets to. A string matching no entry is
        // ignored.
        if (sel.equals(entries[0])) {
            return;
        }
        if (sel.equals(entries[1])) {
            genFilterRandSelector();
        }
        else if (sel.equals(entries[2])) {
            genFilterGetAttribute();
        }
        else if (sel.equals(entries[3])) {
            genFilterXMLXPath();
        }
        else if (sel.equals(entries[4])) {
            genHTMLTRResultSet();
        }
        else if (sel.equals(entries[5])) {
            genCheckResult();
        }
    }

    // How are we describing our result char set
	public void setResultCharset( Object o ) {
        resultCharset = (String) o;
    }

    /**
     * Accepts a wrapper, any object whose string form is the response, or null, and reconfigures
     * the tabs for the kind of body it finds.
     */
    public void setResult(Object o) {
        HtmlResponseWrapper oldRes = result;
        HtmlResponseWrapper newRes = null;

        // Null or an empty string form yields a fresh wrapper whose body is the localized no-data
        // text.
        if (o == null || StrUtil.isEmpty(o.toString())) {
            newRes = new HtmlResponseWrapper();
            newRes.setBody(ModuleLegacy.resources.get("htmlr.nodata"));
        }
        else {
            // A non-wrapper is resolved in order: the walk-through node's stored wrapper, then for
            // a REST node the wrapper held under a hidden test state key, and finally a new
            // wrapper parsed from the object's string form.
            if (o instanceof HtmlResponseWrapper) {
                newRes = (HtmlResponseWrapper) o;
            }
            else {
                // here we have to determine the last node run and extract
                // responsewrapper from testExec...
                if (this.getWalkThruNodeExecInfo() != null && this.getWalkThruNodeExecInfo().getResultWrapper() != null) {
                    newRes = this.getWalkThruNodeExecInfo().getResultWrapper();
                }
                
                // A node counts as REST when its type name contains "RESTNode".
                boolean walkThruIsRestNode = this.getWalkThruNodeExecInfo() != null &&
                        this.getWalkThruNodeExecInfo().node.getType().contains("RESTNode");
                String hiddenKey = "lisa.hidden.last.html.response";
                if (newRes == null && walkThruIsRestNode) {
                    TestExec testExec = this.getTestExec();
                    if (testExec != null) {
                        newRes = (HtmlResponseWrapper) testExec.getStateValue(hiddenKey);
                        if (this.getWalkThruNodeExecInfo() != null) {
                            // The recovered wrapper is stored back on the walk-through info, so
                            // the next call takes the first branch.
                            this.getWalkThruNodeExecInfo().setResultWrapper(newRes);
                        }
                    }
                }
                if (newRes == null) {
                    newRes = new HtmlResponseWrapper();
                    newRes.setFullResponse(o.toString());
                }
            }
        }

        // An equal result changes nothing, which keeps views and the browser from being rebuilt.
        if (oldRes != null && oldRes.equals(newRes)) {
            return;
        }
        if (oldRes != null) {
            // Drops the cached tree and empties the source so display rebuilds them for the new
            // body.
            clearExisting();
        }

        this.result = newRes;
        MString m = new MString(result.getBody());
        // The body counts as HTML when it contains "<html" or "<td" in any case. Otherwise a body
        // that starts with "<" is still markup but treated as XML without a web view. For example
        // "<?xml?><a/>" sets HTML and mostLikelyJustXML true, while "plain text" leaves both
        // false.
        boolean HTML = (m.indexOfIgnoreCase("<html") > -1);
        if (!HTML) {
            HTML = (m.indexOfIgnoreCase("<td") > -1);
        }
        boolean mostLikelyJustXML = false;
        if (!HTML) {
            HTML = m.startsWith("<");
            mostLikelyJustXML = HTML;
            wasNotHTML = HTML;
        }
        // A body that is not markup loses the web view and DOM tree tabs and the launch button;
        // headers and source stay, and source is selected.
        if (!HTML) {
            wasNotHTML = true;

            if (browserUtils.isOn()) {
                theTabPane.remove(webViewPane);
                webViewPane.setVisible(false);
                theTabPane.setSelectedComponent(sourcePane);
                launchExt.setVisible(false);
            }

            theTabPane.remove(parsedTreePane);
            
            if (theTabPane.isVisible()) {
                theTabPane.setSelectedComponent(sourcePane);
            }
        }
        else {
            // Tabs are re-added only after a result that removed them or was XML. JTabbedPane.add
            // first removes a component already present, so adding in this order restores view,
            // headers, source, DOM tree.
            if (wasNotHTML) {
                // For XML the flag stays set, so a later real HTML result still re-adds the web
                // view.
                if (!mostLikelyJustXML) {
                    wasNotHTML = false;
                }
                if (browserUtils.isOn() && !mostLikelyJustXML) {
                    theTabPane.add(ModuleLegacy.resources.get("gui.viewhtmlres.view"), webViewPane);
                    webViewPane.setVisible(true);
                }
                theTabPane.add(ModuleLegacy.resources.get("gui.viewxml.headers"), headersPane);
                theTabPane.add(ModuleLegacy.resources.get("gui.viewhtmlres.source"), sourcePane);
                theTabPane.add(ModuleLegacy.resources.get("gui.viewhtmlres.domtree"), parsedTreePane);
                launchExt.setVisible(true);

                if (!mostLikelyJustXML) {
                    // Makes display render the web view the next time it is shown.
                    needInitWebLoad = true;
                }

                // The web view is preferred when it exists and the body is HTML; otherwise source
                // is selected.
                if (theTabPane.isVisible()) {
                    if (browserUtils.isOn() && !mostLikelyJustXML) {
                        theTabPane.setSelectedComponent(webViewPane);
                    }
                    else {
                        theTabPane.setSelectedComponent(sourcePane);
                    }
                }
            }
        }

        if (integratorPane != null) {
            boolean show = updateIntegratorPanel(integratorPane);
            show = false;
            if (!show) {
                theTabPane.remove(integratorPane);
            }
            else {
                int index = theTabPane.indexOfComponent(integratorPane);
                if (index != theTabPane.getComponentCount() - 1) {
                    if (index != -1) {
                        theTabPane.remove(index);
                    }
                    theTabPane.addTab(ModuleLegacy.resources.get("pathf.title"), integratorPane);
                }
            }
        }
    }
    
    /**
     * Returns the body of the current result; setResult must have run first.
     */
    @Override
    public String getContent() {
        return result.getBody();
    }
    
    /**
     * Called by the browser, which renderWebView registers as the selection listener; the event is
     * only stored for later replay.
     */
    @Override
    public void handleSelectChange( ViewerSelectInfo event ) {
        this.lastSelect = event;
    }

    /**
     * The browser field is kept; renderWebView creates a new wrapper when isDisposed reports true.
     */
    public void forceWebViewReset() { 
        needInitWebLoad = true;
        if (browser != null) {
            browser.destroy();
        }
    }

    /**
     * Creates and attaches the browser only when a test case is present, works out the document
     * URL and cookies for the current mode, then renders the body with a base URL and the charset
     * from its meta tag.
     */
    private void renderWebView(HtmlResponseWrapper res) {
        String base = null;

        final TestCaseInfo tci = this.mp.getTc();
        if (tci != null) {
            if (browser == null || browser.isDisposed()) {
                needInitWebLoad = true;
                browser = browserUtils.getViewerBrowserWrapper(false);
            }
            
            // The same lock guards attaching and detaching the browser panel in removeIEBrowser,
            // resetIEBrowser and destroy.
            synchronized(BrowserUtils.BROWSER_LOCK){
                webViewPane.add(browser.getBrowserPanel(), BorderLayout.CENTER);
                browserUtils.setBrowserOptionsForViewOnly(browser);
                browser.setCurrentSelectionListener(this);
                browserUtils.setCompanionProxyInfoIntoBrowser(this.mp.getTc(), browser);
            }
        }

        String fullUrl;
        if (this.mp.isEditorMode()) {
            final TestNodeInfo node = this.mp.getNode();

            // In editor mode a URL embedded in a leading comment wins; otherwise the node's
            // URLTRANS.URL attribute is expanded against the test state.
            fullUrl = findURLInRes(res.getBody());

            if (fullUrl == null || fullUrl.equals("")) {
                fullUrl = mp.getTc().getTestExec().parseInState((String) node.getAttribute("URLTRANS.URL"));
            }

            if (this.mp.getTc() != null && this.mp.getTc().getTestExec() != null){
                browserUtils.setCookiesFromComTrans(CommTrans.getCommTrans(this.mp.getTc().getTestExec()), browser);
            }

        }
        else {
            final WalkThruNodeExecInfo node = this.mp.getNei();
            fullUrl = node.parsedURL;
            // A failure copying cookies in walk-through mode is logged at debug only, so the page
            // still renders.
            final TestExec ts = node.wi.getTs();
            try {
                browserUtils.setCookiesFromComTrans(CommTrans.getCommTrans(ts), browser);
            }
            catch (Throwable tw) {
                log.debug("Couldn't setCookies()", tw);
            }
        }

        // A null URL leaves base null, and the body renders with no base.
        if (fullUrl != null) {
            URL baseu = browserUtils.makeSavvyBaseURL(fullUrl);
            if (baseu != null) {
                base = baseu.toExternalForm();
            }
        }
        log.debug("[WEBVIEW] Set Doc base to: {}", base);

        String baseHolder = base;
        // A body equal to "" is not rendered, but the browser panel is still made present in the
        // pane.
        if (!res.getBody().equals("")){

            String viewCharset = getCharsetInMetaTag(res.getBody());

            browser.render(baseHolder, res.getBody(), viewCharset, true);
        }

        browser.getBrowserPanel().ensureBrowserViewIsHere();
    }

    /**
     * Starts from UTF-8, looks up the content-type meta values in lower case, splits each on ';'
     * and returns the first charset= entry. For "text/html; charset=ISO-8859-1" the second piece
     * trims to "charset=ISO-8859-1", and the text after its last '=' gives "ISO-8859-1".
     */
    private String getCharsetInMetaTag(String response) {

        String charSet = "UTF-8"; // default encoding type

        Map<String, List<String>> metaTags = MetaTagParser.parseMetaTags(response);
        List<String> contentTypeList = metaTags.get("content-type");

        if (contentTypeList != null) {
            for (int i = 0; i < contentTypeList.size(); i++) {
                String[] contentEntries = contentTypeList.get(i).split(";");

                for (int j = 0; j < contentEntries.length; j++) {

                    if (!contentEntries[j].trim().toLowerCase().startsWith("charset="))
                        continue;

                    charSet = contentEntries[j].substring(contentEntries[j].lastIndexOf('=') + 1).trim();
                    return charSet;
                }
            }
        }

        return charSet;
    }

    private String findURLInRes( String res ) {
        if (StrUtil.isEmpty(res)) return "";
        if (!res.startsWith("<!-- http")) return "";
        StringBuffer sb = new StringBuffer(128);
        for (int i = 5; i < res.length(); i++) {
            char c = res.charAt(i);
            if (c == '\n') break;
            sb.append(res.charAt(i));
        }
        return sb.toString();
    }

    /**
     * Refreshes whichever tab is selected. It is synchronized because tab changes, load and other
     * callers can all request a refresh.
     */
    public synchronized void display() {
        try {
            // Browser showing is cleared on every call and set again only when the web view is
            // rendered below.
            browserUtils.setBrowserShowing(false);
            if (log.isDebugEnabled()) {
                log.debug("Selected component is {}", theTabPane.getSelectedIndex());
            }

            if (browserUtils.isOn() && theTabPane.getSelectedComponent() == webViewPane) {
                resetIEBrowser();
                if (browser != null) {
                    browser.getBrowserPanel().ensureBrowserViewIsHere();
                }
                // Renders when forced, when nothing has been rendered yet, or when the body
                // differs from the last rendered one.
                if (needInitWebLoad || lastResult == null || !lastResult.getBody().equals(this.result.getBody())) {
                    lastResult = this.result;
                    browserUtils.setBrowserShowing(true);
                    
                    // A body equal to the one last rendered by any instance is not re-rendered
                    // while a browser exists, but lastResult and the showing flag are still
                    // updated.
                    if (browser != null && _oldResult.getBody().equals(this.result.getBody())){
                        return;
                    }
                    
                    _oldResult = this.result;
                    renderWebView(this.result);
                    browserUtils.showProxySettingsInDebug(browser);
                }
            }

            // here's our source or DOM tree
            if (theTabPane.getSelectedComponent() == sourcePane) {
                // Only an IEBrowser panel is detached when leaving the web view; other browser
                // types stay attached.
                removeIEBrowser();

                // The editor is built once; its text is replaced on every display so it always
                // shows the current body.
                if (source == null) {
                    log.debug("Building new source view...");
                    source = new NetBeansEditorPanel(EditorType.HTML);
                    source.setEditable(false);
                    sourcePane.removeAll();
                    sourcePane.add(source, BorderLayout.CENTER);
                    SwingMisc.repaintContainer(sourcePane);
                }
                source.setText(this.result.getBody());
                source.setCaretPosition(0);

                if (lastSelect != null) {
                    handleSourceSelect(lastSelect);
                }
            }
            else if (theTabPane.getSelectedComponent() == this.parsedTreePane) {
                removeIEBrowser();

                // The tree is rebuilt only after clearExisting has dropped it; building runs
                // inside a processing dialog that the user can cancel.
                if (parsedTree == null) {
                    try {
                        LisaGuiPanel.doProcessingDialog(title, this, ModuleLegacy.resources.get("gui.viewhtmlres.buildinghtml"), new ProcessingCallback() {
                            public void doCallback( Object o ) throws Throwable {
                                loadParser();
                                loadTree();
                            }
                        }, true);
                    }
                    catch (ProcessingDialogCancelledException pd) {
                        // On cancel a small placeholder document is shown instead, and parser is
                        // replaced with it.
                        parser = XMLUtils.openHTMLDocFromStrBuffer(ModuleLegacy.resources.get("gui.viewhtmlres.cancelled"));
                        parsedTree = new DOMTree(parser);
                    }

                    parsedTreePane.removeAll();
                    JScrollPane jsp = new JScrollPane(parsedTree, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                    parsedTreePane.add(jsp, BorderLayout.CENTER);
                    SwingMisc.repaintContainer(parsedTreePane);
                }
                // Jumps the tree to the element the user last selected in the web view.
                if (lastSelect != null) {
                    handleTreeSelect(lastSelect);
                }
            }
            else if (theTabPane.getSelectedComponent() == headersPane) {
                // The headers editor is built once, then refilled from the current result each
                // time; a null result shows an empty text.
                if (headers == null) {
                    log.debug("Building new headers view...");
                    JPanel holder = new JPanel(new BorderLayout());
                    headers = new NetBeansEditorPanel(EditorType.XML);
                    headers.setEditable(false);
                    holder.add(headers, BorderLayout.CENTER);
                    SwingMisc.repaintContainer(this.headersPane);

                    this.headersPane.removeAll();
                    this.headersPane.add(holder, BorderLayout.CENTER);
                }

                headers.setText(this.result == null ? "" : this.result.getHeaders());
                headers.setCaretPosition(0);
            }
        }
        catch (Throwable ex) {
            log.error(ModuleLegacy.resources.get("gui.viewhtmlres.failed"), ex);
        }
    }

    /**
     * True while the IEBrowser panel is detached from webViewPane, so resetIEBrowser adds it back
     * once rather than twice.
     */
    private boolean jexRemoved = true;
    private void removeIEBrowser() {
        if (browser != null && browser instanceof IEBrowser) {
            if (webViewPane != null) {
                synchronized (BrowserUtils.BROWSER_LOCK) {
                    webViewPane.setVisible(false);
                    jexRemoved = true;
                    webViewPane.remove(browser.getBrowserPanel());
                }
            }
        }
    }

    /**
     * Reattaches the IEBrowser panel only when removeIEBrowser detached it, then makes the pane
     * visible again.
     */
    private void resetIEBrowser() {
        if (browser != null && browser instanceof IEBrowser) {
            if (webViewPane != null) {
                if (jexRemoved) {
                    synchronized (BrowserUtils.BROWSER_LOCK) {
                        jexRemoved = false;
                        webViewPane.add(browser.getBrowserPanel(), BorderLayout.CENTER);
                    }
                }
                webViewPane.setVisible(true);
            }
        }
    }

    /**
     * In editor mode the node's cached DOM is cleared before being read back from the node; in
     * walk-through mode the body is parsed directly. On failure a fixed No Data page is parsed,
     * and if even that fails parser keeps its previous value.
     */
    private void loadParser() {
        try {
            if (this.mp.isEditorMode()) {
                final TestNodeInfo node = this.mp.getNode();
                node.setHTMLDOMOnResult(null);
                parser = node.getHTMLDOMOnResult();
            }
            else {
                parser = XMLUtils.openHTMLDocFromStrBuffer(this.result.getBody());
            }
        }
        catch (Throwable tw) {
            log.info("Could not prepare the document for rendering.");
            try {
                parser = XMLUtils.openHTMLDocFromStrBuffer("<html><body>No Data</body></html>");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Must run after loadParser, since the tree wraps whatever document parser holds.
     */
    private void loadTree() {
        parsedTree = new DOMTree(parser);
    }

    /**
     * Handles tab pane changes.
     * 
     * @param selected
     *            the selected text from the tab pane...
     */
    public void cleanUpViewFromITRTabSwitch( String selected ) {
        // IEBrowser instances are left alone. Other browsers are cleared only in heavy mode, which
        // is on unless the system property says otherwise, and only when the web view is on.
        if (browser instanceof IEBrowser) return;

        final String tmp = System.getProperty("lisa.internal.browser.swing.heavy", "true");
        boolean heavy = StrUtil.safeBooleanValue(tmp, true);

        if (!heavy || !browserUtils.isOn()){
            log.debug("Web view not set to heavy mode or is off so we are not clearing out the viewer... ");
            return;
        }

        // A null tab name does nothing. Leaving the response tab hides the view and flags a reload
        // unless one is already pending; returning to it renders again.
        if (selected != null) {
            if (!selected.equals(ModuleLegacy.resources.get("itr.response.tab"))) {
                if (this.browser != null) {
                    log.debug("Web view is set to heavy mode so we are clearing out the viewer... ");
                    if (!needInitWebLoad) {
                        webViewPane.setVisible(false);
                        resetWebViewITRInitState();
                    }
                }
            } else {
                renderWebView(this.result);
            }
        }
    }

    private void resetWebViewITRInitState() {
        needInitWebLoad = true;
    }

    private void handleSourceSelect( final ViewerSelectInfo sel ) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Picks the count-th element with the selected tag name, counting from 1: count 3 of "td"
     * reads item(2). NodeList.item returns null for an index out of range, and that null goes to
     * setCurrentNode.
     */
    private void handleTreeSelect( final ViewerSelectInfo sel ) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                int count = sel.getTagCount();
                String tag = sel.getTagName();
                NodeList nl = parser.getElementsByTagName(tag);
                Element target = (Element) nl.item(count - 1);

                parsedTree.setCurrentNode(target);
            }
        });
    }

    /**
     * Writes the body, with a BASE tag added, to a new HTML file and hands its path to the
     * platform browser launcher.
     */
    private void launchExtBrowser() {
        Process p = null;
        String path = "";
        try {
            long t = System.currentTimeMillis();
            
            String s = System.getProperty("user.home", "");
            if (!s.endsWith(File.separator)) {
                s += File.separator + ".itko" + File.separator;
            }
            // The file name carries the current time in milliseconds so each launch gets a new
            // file; deleteOnExit removes it when the JVM exits.
            String filename = "" + s + "ltmp_" + t + ".html";

            File f = new File(filename);
            f.deleteOnExit();
            FileUtils.forceMkdir(new File(f.getParent()));
            

            String fullUrl;
            if (this.mp.isEditorMode()) {
                final TestNodeInfo node = this.mp.getNode();
                fullUrl = mp.getTc().getTestExec().parseInState((String) node.getAttribute("URLTRANS.URL"));
            }
            else {
                final WalkThruNodeExecInfo node = this.mp.getNei();
                fullUrl = node.parsedURL;
            }

            String base = null;
            if (fullUrl != null) {
                LisaURL lurl = new LisaURL(fullUrl);
                String user = lurl.getUserInfo();
                base = "" + lurl.getProtocol() + "://";
                if (user != null) {
                    base += "" + user + "@";
                }
                base += lurl.getHost();
                if (lurl.getPort() != null) {
                    base += ":" + lurl.getPort();
                }
                String lpath = StrUtil.safeString(lurl.getPath());
                if (lpath.lastIndexOf('/') > -1) {
                    lpath = lpath.substring(0, lpath.lastIndexOf('/') + 1);
                }
                base += lpath;
            }

            // the base string is sticked in the html page
            String nresult = browserUtils.stickBASETagInHTML(this.result.getBody(), base);
            FileWriter fw = new FileWriter(f);
            try {
                fw.write(nresult);
            }
            finally {
                fw.close();
            }

            path = f.getAbsolutePath();

            ClientUtils.launchBrowser(null, path);
        }
        catch (Exception ex) {
            if (p != null) {
                p.destroy();
            }

            // The message includes the file path, which is still empty if the failure happened
            // before the file was written.
            String msg = ModuleLegacy.resources.get("gui.viewhtmlres.browserprob") + " " + path + " " + ModuleLegacy.resources.get("gui.viewhtmlres.browserprob2");
            LisaGuiPanel.errorMsg(this, title, msg, ex);

        }
    }

    private Action createExternalBrowserAction() {
        return new AbstractAction(ModuleLegacy.resources.get("gui.viewhtmlres.launchMsg")) {
            @Override
            public void actionPerformed( ActionEvent e ) {
                launchExtBrowser();
            }
        };
    }

    /**
     * Opens the executable dialog pre-filled with the current choice and stores whatever it
     * returns in the shared static field.
     */
    private Action createExternalBrowserSetupAction() {
        return new AbstractAction(ModuleLegacy.resources.get("gui.viewhtmlres.setupMsg")) {
            @Override
            public void actionPerformed( ActionEvent e ) {
                try {
                    Window f = SwingMisc.getOwnerWindow(me);
                    final GetExtBrowserDialog dlg = new GetExtBrowserDialog(f);
                    if (exe != null) {
                        dlg.setExecutable(exe);
                    }
                    SwingMisc.showDialogBox(dlg);
                    exe = dlg.getExecutable();
                }
                catch (Exception ex) {
                    log.error(ModuleLegacy.resources.get("gui.viewhtmlres.launchbrowserprob"), ex);
                    ex.printStackTrace();
                }
            }
        };
    }

    /**
     * Clean up
     */
	public void destroy() {
        if (browser != null) {
            synchronized (BrowserUtils.BROWSER_LOCK) {
                browser.destroy();
                browser = null;
            }
        }

        if (this.theTabPane != null) {
            this.theTabPane.removeChangeListener(this.tabPaneChangeListener);

            if (browserUtils.isOn() && this.webViewPane != null) {
                this.webViewPane.removeAll();
                this.theTabPane.remove(this.webViewPane);
            }
        }
    }

    // Generation of actions

    /**
     * Generates a result check assert
     */
    private void genCheckResult() {
        if (this.parsedTree != null && this.parsedTree.isShowing()) {
            genCheckResultContainsTree();
        }
        else if (this.source != null && this.source.isShowing()) {
            genCheckResultContainsSource();
        }
        else if (this.integratorPane != null && this.integratorPane.isShowing()) {
            genCheckResultContainsIntegrator();
        }
        else {
            genCheckResultContainsWebview();
        }
    }

    /**
     * Generates an AssertCheckResult.Contains assertion based on the selected element in the DOM tree
     */
    private void genCheckResultContainsTree() {
        ViewXMLResults.genCheckResultContains(this, title, getViewResultMasterPanel(), parsedTree, false);
    }

    /**
     * Needs a test case, a node, a browser and some selected text, and tells the user to select
     * text when there is none. The trimmed selection becomes an assertion that is added to the
     * node's results; a Results event is pushed and any showing editor is refreshed.
     */
    private void genCheckResultContainsWebview() {
        TestCaseInfo tc = this.mp.getTc();
        TestNodeInfo node = this.mp.getNode();
        if (tc == null || node == null) return;

        if (this.browser == null) {
            return;
        }

        String sel = this.browser.getSelectedText();
        if (sel == null || sel.length() == 0) {
            LisaGuiPanel.infoMsg(this, title, ModuleLegacy.resources.get("gui.viewhtmlres.selecttextMsg"));
            return;
        }
        sel = sel.trim();

        AssertControllerBase ri = AssertControllerBase.genCheckResultContains(this, tc, node, sel);
        if (ri == null) return;
        node.results.add(ri);
        node.evMgr.pushEvent("Results");
        log.info("Added assertion.");
        if (TestCaseEditor.getShowingInstance() != null) {
            TestCaseEditor.getShowingInstance().getModelEditor().refresh();
        }
    }

    private void genCheckResultContainsSource() {
        TestCaseInfo tc = this.mp.getTc();
        TestNodeInfo node = this.mp.getNode();
        if (tc == null || node == null) return;
        if (this.source == null) {
            return;
        }
    }

    private void genCheckResultContainsIntegrator() {
        ViewXMLResults.genCheckResultContains(this, title, getViewResultMasterPanel(), integratorPane.getIntParsedTree(), true);
    }

    /**
     * Allowed only on the DOM tree tab, or on the integrator tab while it shows its DOM tree;
     * there the document's first child must be named LisaInt, compared without regard to case.
     */
    private void genFilterGetAttribute() {
        if (theTabPane.getSelectedComponent() != parsedTreePane && !(theTabPane.getSelectedComponent() == integratorPane && integratorPane.isShowingDOMTree())) {
            LisaGuiPanel.infoMsg(this, title, ModuleLegacy.resources.get("gui.viewxml.onlyondomtree"));
            return;
        }
        if (theTabPane.getSelectedComponent() == integratorPane) {
            if (!integratorPane.getIntXML().getFirstChild().getNodeName().equalsIgnoreCase("LisaInt")) {
                LisaGuiPanel.infoMsg(this, title, ModuleHTTPWeb.resources.get("autogen.web.ViewHTMLResults.str.16"));
                return;
            }
        }
        if (theTabPane.getSelectedComponent() == integratorPane) {
            ViewXMLResults.genFilterGetAttribute(this, title, getViewResultMasterPanel(), integratorPane.getIntParsedTree(), true);
        }
        else {
            ViewXMLResults.genFilterGetAttribute(this, title, getViewResultMasterPanel(), parsedTree, false);
        }
    }

    /**
     * Uses this view's parsed document when the tree is showing, or the integrator's XML when its
     * tab is selected; otherwise the user is told to work from the tree.
     */
    private void genFilterRandSelector() {
        if (parsedTree != null && parsedTree.isShowing()) {
            ViewXMLResults.genFilterRandSelector(this, title, getViewResultMasterPanel(), parser, parsedTree);
        }
        else if (integratorPane != null && theTabPane.getSelectedComponent() == integratorPane) {
            ViewXMLResults.genFilterRandSelector(this, title, getViewResultMasterPanel(), integratorPane.getIntXML(), integratorPane.getIntParsedTree());
        }
        else {
            LisaGuiPanel.infoMsg(me, title, ModuleLegacy.resources.get("gui.viewhtmlres.onlyfromtreeMsg"));
        }
    }

    /**
     * Works only from the visible DOM tree, using the parsed document and the tree's selections.
     */
    private void genHTMLTRResultSet() {
        if (parsedTree != null && parsedTree.isShowing()) {
            TRResultSetCacheUtils.genFilterFromTreeSelections(this, title, getViewResultMasterPanel(), parser, parsedTree);
        }
        else {
            LisaGuiPanel.infoMsg(me, title, ModuleLegacy.resources.get("gui.viewhtmlres.onlyfromtreeMsg"));
        }
    }
    
    /**
     * Same tab and LisaInt checks as genFilterGetAttribute; the current body is passed through
     * getContent as well as the tree.
     */
    private void genFilterXMLXPath() {
        if (theTabPane.getSelectedComponent() != parsedTreePane && !(theTabPane.getSelectedComponent() == integratorPane && integratorPane.isShowingDOMTree())) {
            LisaGuiPanel.infoMsg(this, title, ModuleLegacy.resources.get("gui.viewxml.onlyondomtree"));
            return;
        }
        if (theTabPane.getSelectedComponent() == integratorPane) {
            if (!integratorPane.getIntXML().getFirstChild().getNodeName().equalsIgnoreCase("LisaInt")) {
                LisaGuiPanel.infoMsg(this, title, ModuleHTTPWeb.resources.get("autogen.web.ViewHTMLResults.str.16"));
                return;
            }
        }
        if (theTabPane.getSelectedComponent() == integratorPane) {
            ViewXMLResults.genFilterXMLXPath(this, title, getViewResultMasterPanel(), integratorPane.getIntParsedTree(), getContent(), true);
        }
        else {
            ViewXMLResults.genFilterXMLXPath(this, title, getViewResultMasterPanel(), parsedTree, getContent(), false);
        }
    }


    /**
     * Needs a test case and a node. Content that the wrapper does not accept as HTML only logs a
     * warning and is still stored on the node.
     */
    private void load() {
        try {
            TestCaseInfo tc = this.mp.getTc();
            TestNodeInfo node = this.mp.getNode();
            if (tc == null || node == null) return;
            File f = ITKODialog.getAFile(ModuleLegacy.resources.get("gui.viewhtmlres.loadresult"), false, this, true);
            if (f == null) return;
            String lastDir = f.getAbsolutePath();
            String content = StreamHelp.readFileIntoString(lastDir);
            HtmlResponseWrapper wrapper = new HtmlResponseWrapper();
            if (!wrapper.setFullResponse(content)) log.warn("Content in file is not HTML!");

            node.setRet(wrapper);

            // try and identify the charset from the content
            String[] contentCharset = HttpResponseUtils.getContentTypeAndCharsetFromContent(content.getBytes(),null);
            if (contentCharset!=null && contentCharset.length > 1){
                node.setResponseCharset(contentCharset[1]);
            }
            
            // Clearing first means setResult and display rebuild every view from the loaded
            // content.
            this.clearExisting();
            
            setResultCharset(node.getResponseCharset());
            setResult(wrapper);
            this.display();
        }
        catch (Exception ex) {
            showMsg(ModuleLegacy.resources.get("gui.viewhtmlres.badload") + " " + ex.toString());
        }
    }

    /**
     * Empties the source editor and drops the tree so display rebuilds it; parser is left as it
     * was until loadParser runs again.
     */
    private void clearExisting() {
        if (this.source != null) this.source.setText("");
        this.parsedTree = null;
    }

    /**
     * A null or zero-length result only shows a message; otherwise the body is written to the
     * chosen file using resultCharset.
     */
    private void saveToFile() {
        try {
            if (this.result == null || this.result.length() == 0) {
                showMsg(ModuleLegacy.resources.get("gui.viewhtmlres.nothing2save"));
                return;
            }
            File f = ITKODialog.getAFile(ModuleLegacy.resources.get("gui.viewhtmlres.save"), true, this, true);
            if (f == null) return;
            String lastDir = f.getAbsolutePath();
            StreamHelp.writeFileOfString(lastDir, this.result.getBody(), this.resultCharset);
        }
        catch (Exception ex) {
            showMsg(ModuleLegacy.resources.get("gui.viewhtmlres.badsave") + " " + ex.toString());
        }
    }

    private void showMsg( final String m ) {
        LisaGuiPanel.infoMsg(this, ModuleLegacy.resources.get("gui.viewhtmlres.titleMsg"), m);
    }

    @SuppressWarnings("rawtypes")
    public void fillAllPropertiesReferenced( final Collection l ) {
        // Collects every property reference found in the current body.
        PropertyUserUtils.fillGettersFromString(l, this.result.getBody());
        // lastResult is set only after the web view has been rendered, and its body is also scanned
        // for property references when it is set.
        if (this.lastResult != null) {
            PropertyUserUtils.fillGettersFromString(l, this.lastResult.getBody());
        }
    }

    @SuppressWarnings("rawtypes")
    public void fillAllPropertiesSet( final Collection l ) {
    }

    /**
     * Kept in a field so destroy can remove exactly the listener that setup added.
     */
    private ChangeListener tabPaneChangeListener;
}
