/*
 * Shows an XML result in a tabbed Swing panel with a source editor, optional headers and
 * attachments tabs and a parsed DOM tree, and lets a user in editor mode turn a selected tree node
 * into filters or assertions on the current test node. setResult turns a cache, a string or an
 * HTTP response wrapper into one XMLResultsCache and, when it differs from the current one, drops
 * every view already built. display then builds only the view for the selected tab, so views
 * appear on tab change, when a pulse sees the panel become visible, and after a load. The static
 * gen methods read the test case and node from the master panel, add what they generate to that
 * node, push an event and refresh the showing test case editor.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.HttpWebHelper;
import com.obvelor.lisa.core.helpers.WSXMLHelper2;
import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.nx.ui.AttachmentsViewerBase;
import com.obvelor.lisa.http.html.HtmlResponseWrapper;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisaint.AssertIntegrator;
import com.obvelor.lisaint.LisaIntFilterBase;
import com.obvelor.lisaint.ui.TransInfoPanel;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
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
import com.obvelor.util.xmltree.DOMTreeFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS", justification = "Don't synchronize Swing")
public class ViewXMLResults extends ViewResultsPanel implements PulseCallback {

    /**
     * Module helpers looked up once per class load; the HTTP helper runs the filter-generation
     * dialogs and the WS XML helper creates the attachments viewer.
     */
    private static final HttpWebHelper HTTP_WEB_HELPER = ModuleUtils.getModuleHelper(HttpWebHelper.class);
    private static final WSXMLHelper2 WSXML_HELPER2 = ModuleUtils.getModuleHelper(WSXMLHelper2.class);
    /**
     * Kept in a constant because hideDOMTree finds the tree tab by this exact title, so the title
     * used when adding the tab and when searching must match.
     */
    private static final String PARSED_TREE_PANE_TAB_TITLE = ModuleLegacy.resources.get("gui.viewxml.domtree");

    protected static Log cat = LogFactory.getLog(ViewXMLResults.class.getName());
    public static final String title = ModuleLegacy.resources.get("gui.viewxml.title");

    /**
     * If the system property "gui.viewxml.maxResponseSize" is not set as a System property, then the default value will be used.
     */
    private static final int MAX_RESPONSE_SIZE =
            StrUtil.safeIntValue(Environment.getProperty("gui.viewxml.maxResponseSize", "default value"), 5 * 1024 * 1024);

    /**
     * Holder for the DOM tree tab; the tree inside is built lazily and replaced wholesale after
     * clearExisting.
     */
    private JPanel parsedTreePane = null;

    protected JPanel sourcePane = null;
    protected JPanel headersPane = null;
    private JScrollPane DOMScrollPane;
    private TransInfoPanel integratorPane;
    private JPanel attachmentPane;

    protected JTabbedPane theTabPane;

    private JButton genPPS;
    private JButton genXXF;
    private JButton genCR;
    private JButton genXXA;

    /**
     * The four view fields below stay null until display builds them for their tab, and
     * clearExisting sets them back to null so the next display rebuilds from the new result.
     */
    private AttachmentsViewerBase attachments = null;
    protected NetBeansEditorPanel headers = null;
    private NetBeansEditorPanel source = null;
    protected NetBeansEditorPanel nbEditor = null;
    private DOMTree parsedTree = null;
    private boolean showAttachments;
    /**
     * Remembered so an editor created later by display gets the same setting that
     * setForceReadOnlyFormat applied to any editor already present.
     */
    private boolean forceReadOnlyFormat;

    public XMLResultsCache getResult()
    {
        return result;
    }

    public void setResult(XMLResultsCache result)
    {
        // Routes through the Object overload so a typed cache gets the same equality check and
        // view clearing as any other input.
        setResult((Object) result);
    }

    /**
     * The single normalized result every view reads from; null until setResult runs, after which
     * it is never null because every branch of setResult builds a cache.
     */
    protected XMLResultsCache result = null;
    @NonNls
    private String noResXML = "<?xml version=\"1.0\" ?><NODATA/>";
    private boolean showHeaders;

    public ViewXMLResults() {
        this(false);
    }

    /**
     * The constructors that take only flags register with Pulse and install the placeholder
     * result, while the constructors taking a master panel do neither; destroy undoes the Pulse
     * registration.
     */
    public ViewXMLResults(boolean showHeaders) {
        this(null, showHeaders);
        Pulse.addSwingObject(this, 1);
        setResult(null);
    }

    public ViewXMLResults(boolean showHeaders, boolean showAttachments) {
        this(null, showHeaders, showAttachments);
        Pulse.addSwingObject(this, 1);
        setResult(null);
    }

    public ViewXMLResults(ViewResultMasterPanel mp) {
        this(mp, false);
    }

    public ViewXMLResults(ViewResultMasterPanel mp, boolean showHeaders) {
        this(mp, showHeaders, false);
    }

    public ViewXMLResults(ViewResultMasterPanel mp, boolean showHeaders, boolean showAttachments) {
        super(mp);
        this.showHeaders = showHeaders;
        this.showAttachments = showAttachments;
        setup();
    }

    public void setNoResultXML(String noResXML) {
        this.noResXML = noResXML;
    }

    public String getNoResXML() {
        return noResXML;
    }

    /**
     * Tracks visibility across pulses so display runs once per hidden-to-showing transition rather
     * than on every pulse.
     */
    private boolean wasShowing = false;

    @Override
    public synchronized void pulse() {
        // Edge detection: when the panel becomes visible it is displayed and the flag set; while
        // it stays visible nothing happens; once hidden the flag resets so the next appearance
        // displays again.
        if (!wasShowing && isShowing()) {
            display();
            wasShowing = true;
        } else if (!isShowing()) {
            wasShowing = false;
        }
    }

    @Override
    protected void setup() {
        try {
            setLayout(new BorderLayout(0, 0));

            setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            // Tabs sit on top in explorer mode and at the bottom otherwise, including when there
            // is no master panel.
            theTabPane = new JTabbedPane(getViewResultMasterPanel() != null && getViewResultMasterPanel().isExplorerMode() ? JTabbedPane.TOP : JTabbedPane.BOTTOM);

            sourcePane = new JPanel(new GridLayout(1, 1));
            headersPane = new JPanel(new BorderLayout());
            parsedTreePane = new JPanel(new BorderLayout());

            integratorPane = (TransInfoPanel) makeIntegratorPanel();

            attachmentPane = new JPanel(new BorderLayout());

            // In L2w mode the source and header tabs are added through TabUtils, whose titles
            // display later refreshes with content lengths; otherwise plain resource titles are
            // used.
            if (Environment.isL2w()) {
                TabUtils.addContentPane(theTabPane, sourcePane, "gui.viewxml.xml");

                if (showHeaders) {
                    TabUtils.addHeaderPane(theTabPane, headersPane);
                }
            } else {
                theTabPane.add(ModuleLegacy.resources.get("gui.viewxml.xml"), sourcePane);
                if (showHeaders) {
                    theTabPane.add(ModuleLegacy.resources.get("gui.viewxml.headers"), headersPane);
                }
            }

            // The DOM tree tab is always added at setup; only display (for oversized content) and
            // hideDOMTree take it out.
            theTabPane.add(PARSED_TREE_PANE_TAB_TITLE, parsedTreePane);

            if (showAttachments) {
                theTabPane.add(ModuleCore.resources.get("autogen.gui.ViewXMLResults.str.1"), attachmentPane);
            }

            // With a headers tab present the source tab is selected explicitly so it is the one
            // shown first.
            if (showHeaders) {
                theTabPane.setSelectedComponent(sourcePane);
            }

            // Every tab switch calls display, which is how a newly selected tab gets its view
            // built on first visit.
            theTabPane.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    display();
                }
            });

            add(theTabPane, BorderLayout.CENTER);

            // The load, generate and save buttons appear only when editing a test case and not in
            // explorer mode, so the generate actions never run without a master panel.
            if (getViewResultMasterPanel() != null && getViewResultMasterPanel().isEditorMode() && !getViewResultMasterPanel().isExplorerMode()) {
                JPanel buttons = new LisaGradientPanel(new FlowLayout(FlowLayout.CENTER));
                JButton load = ButtonManager.makeIconButton(ModuleLegacy.resources.get("gui.viewxml.load"), ModuleLegacy.resources.getIcon("icon.folder-multi-doc"), new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        load();
                    }
                });
                buttons.add(load);

                this.genPPS = ButtonManager.makeIconButton(ModuleLegacy.resources.get("gui.viewxml.gengetattrortext"), ModuleLegacy.resources.getIcon("icon.direction-arrows"), new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        performGenPPSAction();
                    }
                });
                buttons.add(this.genPPS);

                this.genXXF = ButtonManager.makeIconButton(ModuleLegacy.resources.get("gui.viewxml.genxmlxpathfilter"), ModuleLegacy.resources.getIcon("icon.createfilter"), new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        performGenXXFAction();
                    }
                });
                buttons.add(this.genXXF);

                this.genCR = ButtonManager.makeIconButton(ModuleLegacy.resources.get("gui.viewxml.gencrcontains"), ModuleLegacy.resources.getIcon("icon.merge-left"), new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        performGenCRAction();
                    }
                });
                buttons.add(this.genCR);


                JButton sav = ButtonManager.makeIconButton(ModuleLegacy.resources.get("gui.viewxml.save"), ModuleLegacy.resources.getIcon("icon.disk"), new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        saveToFile();
                    }
                });
                buttons.add(sav);
                add(buttons, BorderLayout.SOUTH);
            }
        } catch (Exception ex) {
            cat.error(ModuleLegacy.resources.get("gui.viewxml.badinit"), ex);
        }
    }

    private void performGenPPSAction() {
        // Generation is allowed only on the parsed tree tab, or on the integrator tab while it
        // shows its own DOM tree; any other tab gets an information message.
        if (theTabPane.getSelectedComponent() != parsedTreePane && (theTabPane.getSelectedComponent() != integratorPane || !integratorPane.isShowingDOMTree())) {
            LisaGuiPanel.infoMsg(this, title, ModuleLegacy.resources.get("gui.viewxml.onlyondomtree"));
        } else if (theTabPane.getSelectedComponent() == integratorPane && !integratorPane.getIntXML().getFirstChild().getNodeName().equalsIgnoreCase("LisaInt")) {
            LisaGuiPanel.infoMsg(this, title, ModuleCore.resources.get("autogen.gui.ViewXMLResults.str.3"));
        } else if (theTabPane.getSelectedComponent() == integratorPane) {
            // Passing true makes the generated filter read from the integration XML property
            // rather than from the step response.
            genFilterGetAttribute(this, title, getViewResultMasterPanel(), integratorPane.getIntParsedTree(), true);
        } else {
            genFilterGetAttribute(this, title, getViewResultMasterPanel(), this.parsedTree, false);
        }
    }

    private void performGenXXFAction() {
        if (theTabPane.getSelectedComponent() != parsedTreePane && (theTabPane.getSelectedComponent() != integratorPane || !integratorPane.isShowingDOMTree())) {
            LisaGuiPanel.infoMsg(this, title, ModuleLegacy.resources.get("gui.viewxml.onlyondomtree"));
        } else if (theTabPane.getSelectedComponent() == integratorPane && !integratorPane.getIntXML().getFirstChild().getNodeName().equalsIgnoreCase("LisaInt")) {
            LisaGuiPanel.infoMsg(this, title, ModuleCore.resources.get("autogen.gui.ViewXMLResults.str.3"));
        } else if (theTabPane.getSelectedComponent() == integratorPane) {
            // getCurrentText is passed along so the XPath dialog works against the editor text,
            // which may include unsaved edits, rather than only the cached result.
            genFilterXMLXPath(this, title, getViewResultMasterPanel(), integratorPane.getIntParsedTree(), getCurrentText(), true);
        } else {
            genFilterXMLXPath(this, title, getViewResultMasterPanel(), this.parsedTree, getCurrentText(), false);
        }
    }

    /**
     * Same tab rules as the other two actions, except there is no LisaInt root check before
     * generating a contains assertion from the integrator tree.
     */
    private void performGenCRAction() {
        if (theTabPane.getSelectedComponent() != parsedTreePane && (theTabPane.getSelectedComponent() != integratorPane || !integratorPane.isShowingDOMTree())) {
            LisaGuiPanel.infoMsg(this, title, ModuleLegacy.resources.get("gui.viewxml.onlyondomtree"));
        } else if (theTabPane.getSelectedComponent() == integratorPane) {
            genCheckResultContains(this, title, getViewResultMasterPanel(), integratorPane.getIntParsedTree(), true);
        } else {
            genCheckResultContains(this, title, getViewResultMasterPanel(), this.parsedTree, false);
        }
    }


    @Override
    public void setResult(Object o) {
        // The old result is captured first so the new one can be compared and the rebuild skipped
        // when nothing changed.
        XMLResultsCache newRes, oldRes = result;
        if (o instanceof XMLResultsCache) {
            newRes = (XMLResultsCache) o;
        } else if (o != null && o instanceof String) {

            HtmlResponseWrapper htmlResponseWrapper = null;
            if (getWalkThruNodeExecInfo() != null && getWalkThruNodeExecInfo().getResultWrapper() != null) {
                htmlResponseWrapper = getWalkThruNodeExecInfo().getResultWrapper();
            }
            // For a REST step with no wrapper yet, the last HTML response is taken from the test
            // execution state and stored back on the step's exec info, so later calls find it
            // directly.
            boolean walkThruIsRestNode = getWalkThruNodeExecInfo() != null && getWalkThruNodeExecInfo().node.getType().contains("RESTNode");
            if (htmlResponseWrapper == null && walkThruIsRestNode) {
                TestExec testExec = getTestExec();
                if (testExec != null) {
                    htmlResponseWrapper =
                            (HtmlResponseWrapper) testExec.getStateValue("lisa.hidden.last.html.response");
                    if (getWalkThruNodeExecInfo() != null)
                        getWalkThruNodeExecInfo().setResultWrapper(htmlResponseWrapper);
                }
            }

            if (htmlResponseWrapper != null) {
                newRes = new XMLResultsCache(htmlResponseWrapper.getBody(), htmlResponseWrapper.getHeaders());
            } else {
                newRes = new XMLResultsCache((String) o);
            }
        } else if (o != null && o instanceof HtmlResponseWrapper) {
            newRes = new XMLResultsCache(((HtmlResponseWrapper) o).getBody(), ((HtmlResponseWrapper) o).getHeaders());
        } else {
            // Null and any other type fall back to the placeholder document.
            newRes = new XMLResultsCache(noResXML);
        }
        // Returning here keeps the built views and their scroll and selection state when the same
        // result is set again.
        if (oldRes != null && oldRes.equals(newRes)) {
            return;
        }

        // new result so clear out existing stuff now that
        // one has changed.
        if (oldRes != null || nbEditor != null || headers != null || attachments != null || parsedTree != null) {
            clearExisting();
        }

        result = newRes;
    }

    @Override
    public void display() {
        try {
            if (cat.isDebugEnabled()) {
                cat.debug("Selected component is " + theTabPane.getSelectedIndex());
            }

            // Runs before building so edits typed into the source editor become the result first;
            // when it changes the result, it calls display itself after setResult has cleared the
            // editor, so the nested syncAsEditable returns at once.
            syncAsEditable();

            if (theTabPane.getSelectedComponent() == sourcePane) {
                // Each branch builds its view only when the field is null, so revisiting a tab
                // reuses the existing view until clearExisting runs.
                if (nbEditor == null) {
                    cat.debug("Building new source view...");

                    // If there is no xml string, default to an empty string
                    String content = (result == null || result.getXMLString() == null) ? "" : result.getXMLString();

                    // Content over the limit goes into a plain read-only text area instead of the editor.
                    if (content.length() <= MAX_RESPONSE_SIZE) {
                        nbEditor = new NetBeansEditorPanel(EditorType.XML);
                        nbEditor.setEditable(editableState);

                        nbEditor.setForceReadOnlyFormat(forceReadOnlyFormat);
                        addSpecialListener();

                        TestExec ts = getTestExec();
                        // Pretty printing is read from the test execution state when one exists,
                        // else from the global properties; both default to true, and a non-boolean
                        // property value also ends up true.
                        boolean shouldPrettyPrint = ts != null
                                ? ts.getStateBoolean("lisa.ws.call.xml.format", true)
                                :
                                StrUtil.safeBooleanValue(Environment.lisaProps.getProperty("lisa.ws.call.xml.format", "true"), true);

                        if(shouldPrettyPrint) {
                            nbEditor.setText(XMLUtils.formatAsXMLIfItLooksLikeXML(content));
                        } else {
                            nbEditor.setText(content);
                        }
                        sourcePane.removeAll();
                        sourcePane.add(nbEditor);
                    } else {
                        // For oversized content the DOM tree tab is removed so no tree is parsed
                        // from it, and the text goes into a read-only text area that is always
                        // formatted, whatever the pretty-print setting.
                        theTabPane.remove(parsedTreePane);

                        JTextArea textArea = new JTextArea();
                        textArea.setEditable(false);
                        textArea.setText(XMLUtils.formatAsXMLIfItLooksLikeXML(content));
                        JScrollPane scrollPane = new JScrollPane(textArea);
                        sourcePane.removeAll();
                        sourcePane.add(scrollPane);
                    }
                    SwingMisc.repaintContainer(sourcePane);
                }
            } else if (theTabPane.getSelectedComponent() == headersPane) {
                if (headers == null) {
                    cat.debug("Building new headers view...");

                    JPanel holder = new JPanel(new BorderLayout());
                    headers = new NetBeansEditorPanel(EditorType.XML);
                    // Headers are shown read-only, and the caret is moved to 0 so the view opens
                    // at the first header rather than wherever setText left it.
                    headers.setEditable(false);
                    holder.add(headers, BorderLayout.CENTER);

                    if (result == null) {
                        headers.setText("");
                    } else {
                        headers.setText(result.getHeaders());
                    }
                    headers.setCaretPosition(0);
                    headersPane.removeAll();
                    headersPane.add(holder, BorderLayout.CENTER);
                    SwingMisc.repaintContainer(headersPane);
                }
            } else if (theTabPane.getSelectedComponent() == attachmentPane) {
                if (attachments == null) {
                    cat.debug("Building new attachments view...");

                    JPanel holder = new JPanel(new BorderLayout());
                    attachments = WSXML_HELPER2.createAttachmentsViewer();
                    holder.add(attachments, BorderLayout.CENTER);

                    if (result == null) {
                        attachments.setAttachments(null);
                    } else {
                        attachments.setAttachments(result.getAttachments());
                    }
                    attachmentPane.removeAll();
                    attachmentPane.add(holder, BorderLayout.CENTER);
                    SwingMisc.repaintContainer(attachmentPane);
                }
            } else if (theTabPane.getSelectedComponent() == parsedTreePane) {
                if (parsedTree == null) {
                    try {
                        // The tree is built inside a processing dialog whose callback reads the
                        // current result; with no result the callback returns and no tree is made.
                        LisaGuiPanel.doProcessingDialog(title, this, ModuleLegacy.resources.get("gui.viewxml.buildingxmltree"), new ProcessingCallback() {
                            @Override
                            public void doCallback(Object obj) throws Throwable {
                                XMLResultsCache r = getResult();
                                if (r == null) {
                                    return;
                                }
                                parsedTree = DOMTreeFactory.createDOMTree(r.getDocument());
                            }
                        }, true);
                    } catch (ProcessingDialogCancelledException pd) {
                        // On cancel the result itself is replaced by a small Usercancelled
                        // document and the tree is built from that, so the tab and getResult both
                        // reflect the cancel.
                        result = new XMLResultsCache("<?xml version=\"1.0\" ?><Usercancelled/>");
                        parsedTree = DOMTreeFactory.createDOMTree(result.getDocument());
                    }
                    parsedTreePane.removeAll();

                    // Editable panels always show a vertical scrollbar on the tree; read-only ones
                    // show it only when needed.
                    if (editableState) {
                        DOMScrollPane = new JScrollPane(parsedTree, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                    } else {
                        DOMScrollPane = new JScrollPane(parsedTree, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                    }

                    parsedTreePane.add(DOMScrollPane, BorderLayout.CENTER);
                    SwingMisc.repaintContainer(parsedTreePane);
                }
            }

            if (integratorPane != null) {
                boolean show = updateIntegratorPanel(integratorPane);
                show = false;
                if (!show) {
                    theTabPane.remove(integratorPane);
                } else {
                    int index = theTabPane.indexOfComponent(integratorPane);
                    if (index != theTabPane.getComponentCount() - 1) {
                        if (index != -1) {
                            theTabPane.remove(index);
                        }
                        theTabPane.addTab(ModuleLegacy.resources.get("pathf.title"), integratorPane);
                    }
                }
            }

            // In L2w mode tab titles are refreshed with the header and XML lengths, using empty
            // strings when there is no result.
            if (Environment.isL2w()) {
                TabUtils.setHeaderAndContentTitleWithLength(theTabPane, (result == null) ? "" : result.getHeaders(), headersPane,
                        (result == null) ? "" : result.getXMLString(), sourcePane, "gui.viewxml.xml");
            }
        } catch (Throwable ex) {
            cat.error(ModuleLegacy.resources.get("gui.viewxml.failed"), ex);
        }
    }

    @Override
    public void destroy() {
        // Unregisters from Pulse so pulse stops calling display on a discarded panel; it does not
        // clear the views.
        Pulse.removeObject(this);
    }

    private void setEdited(boolean b) {
        edited = b;
    }

    boolean edited;
    /**
     * Set only by makeEditable; it makes new source editors editable, gives the tree tab a
     * permanent vertical scrollbar, and lets syncAsEditable copy edits back.
     */
    boolean editableState;

    public void makeEditable() {
        // Has no effect on views already built; the next source editor created by display picks it
        // up.
        editableState = true;
    }

    private CaretListener cl = new CaretListener() {
        @Override
        @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS", justification = "edited sync is OK")
        public void caretUpdate(CaretEvent caretEvent) {
            synchronized (this) {
                setEdited(true);
            }
        }
    };

    public void addSpecialListener() {
        // Turns editing on for the current source editor only when editable mode is set; read-only
        // mode leaves the editor as it is.
        if (editableState) {
            if (nbEditor != null) {
                nbEditor.setEditable(true);
            } else {
                if (cat.isDebugEnabled()) {
                    cat.debug("The source editor is null so we could not make it editable. ");
                }
            }
        }
    }

    public void syncAsEditable() {
        if (nbEditor == null) {
            return;
        }
        // Edits are copied back only in editable mode with the edited flag set, and only when the
        // editor text differs from the cached string, which avoids clearing views for no change.
        if (editableState && edited) {
            // user has modified the source. save that to the result.

            if (result != null && !nbEditor.getText().equals(result.getXMLString())) {
                setResult(nbEditor.getText());
                display();
            }
        }
    }

    /**
     * Prefers the live editor text, then the cached XML string, then an empty string when nothing
     * has been set.
     */
    public String getCurrentText() {
        if (nbEditor != null) {
            return nbEditor.getText();
        }
        if (result != null) {
            return result.getXMLString();
        }
        return "";
    }

    public NetBeansEditorPanel getNetBeansEditor() {
        return nbEditor;
    }

    public JScrollPane getDOMScrollPane() {
        return DOMScrollPane;
    }

    public static void genCheckResultContains(Component owner, String title, ViewResultMasterPanel mp, DOMTree tree,
                                              boolean isForIntResp) {
        // Does nothing without both a test case and a node, since the assertion must attach to a
        // node.
        TestCaseInfo tc = mp.getTc();
        TestNodeInfo node = mp.getNode();
        if (tc == null || node == null) {
            return;
        }

        if (tree == null) {
            cat.info(ModuleLegacy.resources.get("gui.viewxml.noxml"));
            return;
        }
        Node cn = tree.getCurrentNode();
        if (cn == null) {
            LisaGuiPanel.infoMsg(owner, title, ModuleLegacy.resources.get("gui.viewxml.firstselectattrortext"));
            return;
        }
        // Attributes and text give their value; for an element the DOM node value is null, so the
        // tag name is used, e.g. selecting id="42" yields "42" and selecting an order element
        // yields "order".
        String text = cn.getNodeValue();
        if (text == null || text.length() == 0) {
            text = cn.getNodeName();
        }
        if (text == null || text.length() == 0) {
            LisaGuiPanel.errorMsg(owner, title, ModuleLegacy.resources.get("gui.viewxml.noattribtextortagMsg"));
            return;
        }
        AssertControllerBase ri = null;
        // The integration variant builds the contains check against the integration response
        // instead of the step response.
        if (isForIntResp) {
            ri = AssertIntegrator.genLisaIntCheckResultContains(owner, tc, node, text);
        } else {
            ri = AssertControllerBase.genCheckResultContains(owner, tc, node, text);
        }
        if (ri == null) {
            return;
        }

        // The assertion is added directly to the node's results, then an event is pushed and the
        // showing editor refreshed so the new entry appears.
        node.results.add(ri);
        node.evMgr.pushEvent(ModuleCore.resources.get("autogen.gui.ViewXMLResults.str.5"));
        cat.info("Added " + ri.getTypeName() + " Filter.");
        if (TestCaseEditor.getShowingInstance() != null) {
            TestCaseEditor.getShowingInstance().getModelEditor().refresh();
        }
    }

    public static void genFilterXMLXPath(Component owner, String title, ViewResultMasterPanel mp, DOMTree tree,
                                         String currentText, boolean isForIntResp) {
        TestCaseInfo testCase = mp.getTc();
        TestNodeInfo testNode = mp.getNode();
        if (testCase == null || testNode == null) {
            return;
        }

        if (tree == null) {
            cat.info(ModuleLegacy.resources.get("gui.viewxml.noxml"));
            return;
        }
        Node currDOMNode = tree.getCurrentNode();
        if (currDOMNode == null) {
            LisaGuiPanel.infoMsg(owner, title, ModuleLegacy.resources.get("gui.viewxml.firstselectnode"));
            return;
        }

        // The dialog supplies the XPath and the property key the filter stores into; a null return
        // means the user cancelled and nothing is added.
        GenXMLXPathFilterInfoPanel filterInfoPnl = HTTP_WEB_HELPER.doGenXMLXPathFilterInfoPanelDialog(owner, testCase,
                currDOMNode);
        if (filterInfoPnl == null) {
            return;
        }
        String xpath = filterInfoPnl.getXPath();

        FilterController filterController = FilterController.generateFilterXMLXPath(filterInfoPnl.getPropKey(), xpath);
        if (isForIntResp) {
            // For integration results the filter's source becomes the integration XML property
            // derived from the node name.
            filterController.setValueToFilterPropKey(LisaIntFilterBase.propNameForIntegrationXML(testNode.getName()));
        }
        filterController.setEditorTarget(testCase, testNode);

        testNode.filters.add(filterController);
        cat.info("Added " + filterController.getTypeName() + " filter.");

        // The optional assertion tests the same property key the filter fills, and is added after
        // the filter so it checks the filtered value.
        if (filterInfoPnl.isAssertDefined()) {
            AssertControllerBase ri = AssertControllerBase.generateAssertPropertyExpression(testNode, filterInfoPnl.getPropKey(),
                    filterInfoPnl.getAssert(), filterInfoPnl.isAssertTrue(), filterInfoPnl.getAssertNode());
            testNode.results.add(ri);
            cat.info("Added assertion " + ri.getTypeName());
        }


        testNode.evMgr.pushEvent(ModuleCore.resources.get("autogen.editor.URLTransEditor.str.9"));

        if (TestCaseEditor.getShowingInstance() != null) {
            TestCaseEditor.getShowingInstance().getModelEditor().refresh();
        }
    }

    public static void genFilterGetAttribute(Component owner, String title, ViewResultMasterPanel mp, DOMTree tree,
                                             boolean isForIntResp) {
        TestCaseInfo tc = mp.getTc();
        TestNodeInfo node = mp.getNode();
        if (tc == null || node == null) {
            return;
        }

        if (tree == null) {
            cat.info(ModuleLegacy.resources.get("gui.viewxml.noxml"));
            return;
        }
        Node cn = tree.getCurrentNode();
        if (cn == null) {
            LisaGuiPanel.infoMsg(owner, title, ModuleLegacy.resources.get("gui.viewxml.firstselectnode"));
            return;
        }
        // Only attribute, text and CDATA nodes are accepted, because the filter extracts either an
        // attribute value or an element's child text.
        if (cn.getNodeType() != Node.ATTRIBUTE_NODE && cn.getNodeType() != Node.TEXT_NODE
                && cn.getNodeType() != Node.CDATA_SECTION_NODE) {
            LisaGuiPanel.infoMsg(owner, title, ModuleLegacy.resources.get("gui.viewxml.onlyattrortext"));
            return;
        }

        GenFilterInfoPanel gen = HTTP_WEB_HELPER.doGenFilterInfoPanelDialog(owner, tc);

        if (gen == null) {
            return;
        }

        FilterController fi;
        // An attribute filter is keyed by its owner element and attribute name; text and CDATA
        // nodes become a child-text filter on the node itself.
        if (cn.getNodeType() == Node.ATTRIBUTE_NODE) {
            Attr anode = (Attr) cn;
            Element tag = anode.getOwnerElement();
            fi = FilterController.generateFilterGetAttribute(gen.getPropKey(), cn.getOwnerDocument(), tag,
                    anode.getName());
        } else {
            // just text here
            fi = FilterController.generateFilterGetChildText(gen.getPropKey(), cn.getOwnerDocument(), cn);
        }
        if (isForIntResp) {
            fi.setValueToFilterPropKey(LisaIntFilterBase.propNameForIntegrationXML(node.getName()));
        }
        fi.setEditorTarget(tc, node);
        node.filters.add(fi);
        cat.info("Added " + fi.getTypeName() + " filter.");

        if (gen.isAssertDefined()) {
            AssertControllerBase ri = AssertControllerBase.generateAssertPropertyExpression(node, gen.getPropKey(),
                    gen.getAssert(), gen.isAssertTrue(), gen.getAssertNode());

            node.results.add(ri);
            cat.info("Added assertion " + ri.getTypeName());
        }

        node.evMgr.pushEvent(ModuleCore.resources.get("autogen.editor.URLTransEditor.str.9"));

        if (TestCaseEditor.getShowingInstance() != null) {
            TestCaseEditor.getShowingInstance().getModelEditor().refresh();
        }
    }

    public static void genFilterRandSelector(Component owner, String title, ViewResultMasterPanel mp, Document doc,
                                             DOMTree tree) {
        try {
            TestCaseInfo tc = mp.getTc();
            TestNodeInfo node = mp.getNode();
            if (tc == null || node == null) {
                return;
            }


            // Only an attribute can seed a random selector, and its owner element must have a
            // non-empty tag name.
            Node cn = tree.getCurrentNode();
            if (cn == null) {
                LisaGuiPanel.infoMsg(owner, title, ModuleLegacy.resources.get("gui.viewhtmlres.selectfirst"));
                return;
            }

            if (cn.getNodeType() != Node.ATTRIBUTE_NODE) {
                LisaGuiPanel.infoMsg(owner, title, ModuleLegacy.resources.get("gui.viewhtmlres.onlyattrib"));
                return;
            }

            Attr attrn = (Attr) cn;
            Element tag = attrn.getOwnerElement();
            if (StrUtil.isEmpty(tag.getTagName())) {
                LisaGuiPanel.infoMsg(owner, title, ModuleCore.resources.get("autogen.gui.ViewXMLResults.str.6"));
                return;
            }
            String attribute = cn.getNodeName();

            // The dialog receives the tag, attribute name, document and node and builds the filter
            // itself; either a cancelled dialog or a null filter ends the method without changes.
            GenRandomInfoPanel gen = HTTP_WEB_HELPER.doGenRandomInfoPanelDialog(owner, tag, attribute, doc, node);

            if (gen == null) {
                return;
            }

            FilterController fi = gen.makeFilterInfo();
            if (fi == null) {
                return;
            }

            fi.setEditorTarget(tc, node);
            node.filters.add(fi);
            cat.info("Added " + fi.getTypeName() + " filter.");
            node.evMgr.pushEvent(ModuleCore.resources.get("autogen.editor.URLTransEditor.str.9"));
        } catch (Exception ex) {
            LisaGuiPanel.errorMsg(owner, title, ModuleLegacy.resources.get("gui.viewhtmlres.filterprobMsg"), ex);
        } finally {
            if (TestCaseEditor.getShowingInstance() != null) {
                TestCaseEditor.getShowingInstance().getModelEditor().refresh();
            }
        }
    }

    // == Reloading and saving implementation.

    private void load() {
        try {
            ViewResultMasterPanel mp = getViewResultMasterPanel();
            TestCaseInfo tc = mp.getTc();
            TestNodeInfo node = mp.getNode();
            if (tc == null || node == null) {
                return;
            }

            // Asks for a file to open; a null file means the user cancelled.
            File f = ITKODialog.getAFile(ModuleLegacy.resources.get("gui.viewxml.loadtitle"), false, this, true);

            if (f == null) {
                return;
            }

            String lastDir = f.getAbsolutePath();
            // The file text becomes the node's stored return value and, after clearing the views,
            // the panel's result, so a later save writes the loaded content.
            node.setRet(new XMLResultsCache(StreamHelp.readFileIntoString(lastDir)));
            clearExisting();
            setResult(node.getRet());
            display();
        } catch (Exception ex) {
            // Read and parse failures are shown to the user in a message that includes the
            // exception text.
            showMsg(ModuleLegacy.resources.get("gui.viewxml.badload") + " " + ex.toString());
        }
    }

    /**
     * Removes every built view and nulls its field so display rebuilds from the current result;
     * the result itself is left unchanged.
     */
    private void clearExisting() {
        sourcePane.removeAll();

        headersPane.removeAll();
        attachmentPane.removeAll();
        parsedTreePane.removeAll();
        nbEditor = null;
        headers = null;
        attachments = null;
        parsedTree = null;
    }

    public void saveToFile() {
        try {
            ViewResultMasterPanel mp = getViewResultMasterPanel();
            TestCaseInfo tc = mp.getTc();
            TestNodeInfo node = mp.getNode();
            if (tc == null || node == null) {
                showMsg(ModuleLegacy.resources.get("gui.viewxml.nothing2save"));
                return;
            }

            // Saves the node's stored return value as text, not the source editor contents, so
            // unsynced edits are not written.
            String res = node.getRet().toString();

            File f = ITKODialog.getAFile(ModuleLegacy.resources.get("gui.viewxml.savetitle"), true, this, true);

            if (f == null) {
                return;
            }

            String lastDir = f.getAbsolutePath();
            // Writing goes straight to the chosen path, and an I/O failure is shown as a message.
            StreamHelp.writeFileOfString(lastDir, res);
        } catch (Exception ex) {
            showMsg(ModuleLegacy.resources.get("gui.viewxml.badsave") + " " + ex.toString());
        }
    }

    public String makeLE(Object o) {
        // Expects a TestNodeInfo; any other type fails the cast with ClassCastException.
        TestNodeInfo ti = (TestNodeInfo) o;
        return ti.getName();
    }

    public void save() {
    }

    private void showMsg(String m) {
        LisaGuiPanel.infoMsg(this, ModuleLegacy.resources.get("gui.viewxml.titleMsg"), m);
    }

    public synchronized void showDOMView() {
        if (theTabPane != null) {
            // Selecting the tree tab fires the change listener, which builds the tree if needed.
            theTabPane.setSelectedComponent(parsedTreePane);
        }
    }

    public void addTreeSelectionListener(TreeSelectionListener listener) {
        // Listeners go on the current tree only; without a built tree the call does nothing, and a
        // tree rebuilt after clearExisting is a new object without them.
        if (parsedTree != null) {
            parsedTree.addTreeSelectionListener(listener);
        }
    }

    public void removeTreeSelectionListener(TreeSelectionListener listener) {
        if (parsedTree != null) {
            parsedTree.removeTreeSelectionListener(listener);
        }
    }

    public Node getCurrentSelectedDOMNode() {
        // Returns null until the tree tab has been built at least once since the last clear.
        if (parsedTree != null) {
            return parsedTree.getCurrentNode();
        } else {
            return null;
        }
    }

    public Document getCurrentDocument() {
        if (parsedTree != null) {
            return parsedTree.getDocument();
        } else {
            return null;
        }
    }

    public void setForceReadOnlyFormat(boolean b) {
        forceReadOnlyFormat = b;
        // Applied now to any existing editor and kept for editors display creates later.
        if (nbEditor != null) {
            nbEditor.setForceReadOnlyFormat(forceReadOnlyFormat);
        }
    }

    protected void hideDOMTree() {
        if (theTabPane != null) {
            // Finds the tab by title because its position can vary; -1 means it was already
            // removed, for example by display after oversized content.
            int domTreeIndex = theTabPane.indexOfTab(PARSED_TREE_PANE_TAB_TITLE);
            if (domTreeIndex != -1) {
                theTabPane.remove(domTreeIndex);
            }
        }
    }
}
