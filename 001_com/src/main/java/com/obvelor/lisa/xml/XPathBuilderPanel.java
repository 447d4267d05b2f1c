/*
 * Shows an XML document as a tree at the top of a vertical split pane, with an XPath query bar and
 * a results editor below it. Once setXMLText has loaded a document and registered this panel as
 * the tree's selection listener, selecting a node generates an XPath for it and puts it in the
 * query combo. runXPath evaluates the query against the viewer's current document, using the
 * namespace mappings held by the dialog, then shows the result. The listener list gets both query
 * results and namespace-mapping changes. Tree selections only reach valueChanged after setXMLText
 * has run once.
 */
package com.obvelor.lisa.xml;

import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.xml.xpath.XPathUtils;
import com.obvelor.util.swing.controls.ComboUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.TreeSelectionListener;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * <p>
 * 圖形化的 XPath 構建器面板 — Swing 元件，提供視覺化的 XPath 查詢編輯功能。
 *
 * <p>
 * 這是一個 {@link JPanel}，內含上下分割的兩個主要區域：
 * <ol>
 *   <li>上方：{@link com.obvelor.lisa.gui.ViewXMLResults} XML 檢視器，顯示目前的 XML 文件</li>
 *   <li>下方：XPath 查詢輸入列 + 結果顯示區</li>
 * </ol>
 *
 * <p>
 * <b>主要功能：</b>
 * <ul>
 *   <li>XML 文件的樹狀瀏覽（{@link com.obvelor.lisa.gui.ViewXMLResults}）</li>
 *   <li>點選 XML 節點時自動產生對應的 XPath 表達式</li>
 *   <li>手動輸入 XPath 查詢並執行，結果顯示在結果面板</li>
 *   <li>命名空間前綴 ↔ URI 的對應管理（透過 {@link NamespacePrefixToUriMappingDialog}）</li>
 *   <li>歷史查詢記錄（透過 {@link com.obvelor.util.swing.PrefillCombo}）</li>
 *   <li>查詢列右側的按鈕列（{@code addRunButton = true} 時顯示）</li>
 * </ul>
 *
 * <p>
 * <b>事件系統：</b>透過 {@link XPathBuilderListener} 通知外部：
 * <ul>
 *   <li>XPath 執行完畢（傳遞查詢結果）</li>
 *   <li>命名空間對應修改（傳遞新的對應 Map）</li>
 * </ul>
 *
 * <p>
 * <b>TestExec 整合：</b>透過 {@link #setXMLTextAndXPath(String, String, TestExec)} 帶入
 * TestExec 時，XPath 查詢可以自動解析狀態變數（{@code TestExec.parseInState()}）。
 *
 * @see XPathBuilderEvent
 * @see XPathBuilderListener
 */
public class XPathBuilderPanel extends JPanel implements TreeSelectionListener {

    /**
     * Logs only failures to build the prefix-to-URI map in setXMLText.
     */
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.xml.XPathBuilderPanel");

    private com.obvelor.lisa.gui.ViewXMLResults xmlPanel;
    private com.obvelor.lisa.editor.FilterResultsEditor filterResultsPanel;
    private com.obvelor.util.swing.PrefillCombo xpathqCB;

    private javax.swing.JButton namespaceMappingButton;
    private javax.swing.JSplitPane main;

    /**
     * Loaded into the viewer whenever setXMLText gets text that StrUtil.isEmpty reports as empty,
     * so the tree always has a document to parse.
     */
    @com.obvelor.lisa.annotations.NonNls
    private String noResXML = "<?xml version=\"1.0\" ?><NODATA/>";

    /**
     * Listeners are called in registration order. add does no duplicate check, so a listener
     * registered twice is called twice, and remove drops one occurrence.
     */
    private List<XPathBuilderListener> listeners;
    /**
     * Set only through setXMLTextAndXPath with a non-null argument, and never cleared afterwards.
     * While set, runXPath passes the query through its parseInState before evaluating it.
     */
    private TestExec ts;

    /**
     * Holds the text of the last load, so that repeated setXMLText calls with equal text skip the
     * reparse, the namespace reset and the listener notification.
     */
    private String lastContent;

    /**
     * Holds two things: the parsed document's prefix-to-URI-set data, and the prefix-to-URI
     * selections that getNamespaceMappings reads.
     */
    private NamespacePrefixToUriMappingDialog namespaceMappingDialog;

    /**
     * Must exist before the layout is built, because getResultAndQueryPanel adds the run button
     * into it.
     */
    private Box queryButtonPanel;

    public XPathBuilderPanel() {
        xmlPanel = new com.obvelor.lisa.gui.ViewXMLResults();
        filterResultsPanel = new com.obvelor.lisa.editor.FilterResultsEditor();
        xpathqCB = new com.obvelor.util.swing.PrefillCombo("xmlxpath.recent.queries", System.getProperties(), null, com.obvelor.lisa.gui.LisaPrefs.getLisaPrefsObj(), true, null);
        ComboUtils.setupCombo(xpathqCB.getCombo());

        main = new javax.swing.JSplitPane(javax.swing.JSplitPane.VERTICAL_SPLIT);
        noResXML = "<?xml version=\"1.0\" ?><NODATA/>";
        listeners = new ArrayList<XPathBuilderListener>();
        ts = null;
        lastContent = null;
        queryButtonPanel = Box.createHorizontalBox();

        setLayout(new BorderLayout(0, 0));
        // Passing false keeps the button row off screen, although the run button is still created
        // inside it.
        add(getControlTestPanel(false), BorderLayout.CENTER);
    }

    /**
     * <p>
     * 建構時帶入執行按鈕旗標的構造函式。
     *
     * <p>
     * 當 {@code addRunButton} 為 {@code true} 時，查詢列右側會顯示查詢按鈕列
     * （含標準「執行」按鈕）。
     */
    public XPathBuilderPanel(boolean addRunButton) {
        xmlPanel = new com.obvelor.lisa.gui.ViewXMLResults();
        filterResultsPanel = new com.obvelor.lisa.editor.FilterResultsEditor();
        xpathqCB = new com.obvelor.util.swing.PrefillCombo("xmlxpath.recent.queries", System.getProperties(), null, com.obvelor.lisa.gui.LisaPrefs.getLisaPrefsObj(), true, null);
        ComboUtils.setupCombo(xpathqCB.getCombo());

        main = new javax.swing.JSplitPane(javax.swing.JSplitPane.VERTICAL_SPLIT);
        noResXML = "<?xml version=\"1.0\" ?><NODATA/>";
        listeners = new ArrayList<XPathBuilderListener>();
        ts = null;
        lastContent = null;
        queryButtonPanel = Box.createHorizontalBox();

        setLayout(new BorderLayout(0, 0));
        add(getControlTestPanel(addRunButton), BorderLayout.CENTER);
    }

    private JPanel getControlTestPanel(boolean addRunButton) {
        JPanel p = new JPanel(new BorderLayout(0, 0));
        // The dialog is created while the layout is built, so the button listener, setXMLText and
        // the mapping getters and setters all share this one instance.
        namespaceMappingDialog = new NamespacePrefixToUriMappingDialog(com.obvelor.lisa.gui.LisaFrame.getMe(), true);
        namespaceMappingButton = com.obvelor.lisa.gui.ButtonManager.makeIconButton(ModuleXML.resources.get("autogen.xml.XPathBuilderPanel.str.2", new String[] {}), ModuleXML.resources.getIcon("autogen.xml.XPathBuilderPanel.str.1", new Object[] {}), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Seeds the dialog with the effective mappings, which may be the defaults, before
                // showing it. The listeners are then sent whatever getNamespaceMappings returns
                // after setVisible(true) has returned.
                namespaceMappingDialog.setSelections(getNamespaceMappings());
                com.obvelor.lisa.swing.common.Utils.centerWindow(com.obvelor.lisa.gui.LisaFrame.getMe(), namespaceMappingDialog);
                namespaceMappingDialog.setVisible(true);
                fireNamespaceMappingsChanged(getNamespaceMappings());
            }
        });

        // create a little panel to put the buttons in
        JPanel sButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 2));
        sButtons.setOpaque(false);
        sButtons.add(namespaceMappingButton);
        JPanel xP = new JPanel(new BorderLayout(0, 0));
        xP.add(ClientUtils.getTitlePanel(com.obvelor.lisa.core.ModuleLegacy.resources.get("editor.xmlxpath.xmlTxtT", new String[] {}), sButtons), BorderLayout.NORTH);
        xP.add(xmlPanel, BorderLayout.CENTER);
        // The DOM view is the one that carries the tree, so it must be shown for node selection to
        // work.
        xmlPanel.showDOMView();
        main.add(xP);
        main.add(getResultAndQueryPanel(addRunButton));
        p.add(main, BorderLayout.CENTER);
        // Set the divider once the split pane is showing
        com.obvelor.util.swing.OnceShowingCallback.addOnceShowingCallback(main, new com.obvelor.util.GenericEventSink.Listener() {
            public void eventReceipt(Object ev) {
                main.setDividerLocation(.7);
            }
        });
        return p;
    }

    private JPanel getResultAndQueryPanel(boolean addRunButton) {
        JPanel p = new JPanel(new BorderLayout(0, 0));

        // The run button is always added to queryButtonPanel, but that panel only appears when
        // addRunButton is true.
        JButton runBtn = com.obvelor.lisa.gui.ButtonManager.makeIconButton(com.obvelor.lisa.core.ModuleLegacy.resources.get("editor.xmlxpath.runxpath", new String[] {}), com.obvelor.lisa.core.ModuleLegacy.resources.getIcon("icon.play", new Object[] {}), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                runXPath();
            }
        });
        queryButtonPanel.add(runBtn);

        // build a little panel to put it in
        JPanel pa2 = new JPanel(new GridLayout(1, 1, 0, 0));
        JPanel pb2 = new JPanel(new GridLayout(1, 1, 0, 0));
        JPanel pc2 = new JPanel(new GridLayout(1, 1, 0, 0));
        pa2.add(new JLabel(com.obvelor.lisa.core.ModuleLegacy.resources.get("editor.xmlxpath.query", new String[] {}) + " "));
        pb2.add(xpathqCB.getComponent());
        pc2.add(queryButtonPanel);

        JPanel hold2 = new JPanel(new BorderLayout(0, 0));
        hold2.add(pa2, BorderLayout.WEST);
        hold2.add(pb2, BorderLayout.CENTER);
        if (addRunButton)
            hold2.add(pc2, BorderLayout.EAST);

        hold2.setBorder(BorderFactory.createEtchedBorder());

        JPanel rezHolder = new JPanel(new BorderLayout(0, 0));
        rezHolder.add(filterResultsPanel, BorderLayout.CENTER);

        p.add(hold2, BorderLayout.NORTH);
        p.add(rezHolder);
        return p;
    }

    /**
     * <p>
     * 將自訂 Swing 元件加入 XPath 查詢按鈕列（查詢列右側的 Box）。
     *
     * <p>
     * 預設的「執行」按鈕已由建構函式自動加入。
     *
     * @param c 要加入按鈕列的元件（通常是 JButton）
     */
    public void addItem2QueryButtonPanel(java.awt.Component c) {
        // Components go to the right of the run button, and they only appear if the panel was
        // built with addRunButton true.
        queryButtonPanel.add(c);
    }

    /**
     * <p>
     * 取得 XPath 查詢結果的過濾結果編輯器。
     *
     * @return 結果過濾編輯器元件
     */
    public com.obvelor.lisa.editor.FilterResultsEditor getResultsPanel() {
        return filterResultsPanel;
    }

    private void runXPath() {
        String rez = null;
        try {
            // Syncing first lets edits made in the viewer reach the document returned by
            // getCurrentDocument below.
            xmlPanel.syncAsEditable();
            String test = null;
            if (ts != null) {
                test = ts.parseInState(getCurrentXPath());
            } else {
                test = getCurrentXPath();
            }
            // The namespace map comes from getNamespaceMappings, so the dialog's default
            // selections apply when the user has chosen none.
            rez = XMLXPathUtils.makeStringResponse(XMLXPathUtils.executeXPath(test, xmlPanel.getCurrentDocument(), getNamespaceMappings()));
            // An empty result only raises a message. The empty string is still displayed and still
            // sent to the listeners.
            if (com.obvelor.util.StrUtil.isEmpty(rez))
                LisaGuiPanel.errorMsg(this, com.obvelor.lisa.core.ModuleLegacy.resources.get("editor.xmlxpath.runxpath", new String[] {}), ModuleXML.resources.get("autogen.xml.XPathBuilderPanel.str.3", new String[] {}));
            filterResultsPanel.displayFilterResults(rez);
            fireXPathBuilderEvent(new XPathBuilderEvent(rez));
            com.obvelor.util.swing.SwingMisc.repaintContainer(filterResultsPanel);
        } catch (Exception e) {
            LisaGuiPanel.errorMsg(this, com.obvelor.lisa.core.ModuleLegacy.resources.get("editor.xmlxpath.runxpath", new String[] {}), e.getMessage(), e);
            filterResultsPanel.displayFilterResults(ModuleXML.resources.get("autogen.xml.XPathBuilderPanel.str.4", new String[] {}));
        }
    }

    public void display() {
        // make editable
        xmlPanel.makeEditable();
    }

    /**
     * Detaching the listener first keeps the tree rebuild from calling valueChanged, which would
     * overwrite the query text. It is re-attached at the end even when the text has not changed.
     */
    public void setXMLText(String text) {
        xmlPanel.removeTreeSelectionListener(this);
        if (com.obvelor.util.StrUtil.isEmpty(text))
            text = noResXML;
        if (lastContent == null || !lastContent.equals(text)) {
            xmlPanel.setResult(text);
            xmlPanel.display();
            xmlPanel.showDOMView();
            Document document = xmlPanel.getCurrentDocument();
            namespaceMappingButton.setEnabled(document != null);
            if (document != null) {
                try {
                    Map<String, Set<String>> prefixToNamespaceUriListMap = com.obvelor.util.XMLUtils.getPrefixToNamespaceUriListMap(document);
                    if (namespaceMappingButton.isEnabled())
                        namespaceMappingButton.setEnabled(NamespacePrefixToUriMappingDialog.prefixHasMultipleNamespaceUris(prefixToNamespaceUriListMap));
                    // This data is what getNamespaceMappings uses for its defaults when the dialog
                    // holds no selections.
                    namespaceMappingDialog.setData(prefixToNamespaceUriListMap);
                } catch (XPathExpressionException e) {
                    cat.error("An internal error occurred.", e);
                }
            }
            // Listeners receive null here, while every other mapping notification in this class
            // passes the current map.
            fireNamespaceMappingsChanged(null);
            lastContent = text;
        }
        xmlPanel.addTreeSelectionListener(this);
    }

    /**
     * <p>
     * 同時設定 XML 文件、預設 XPath 查詢以及 TestExec 的一站式方法。
     *
     * <p>
     * {@code ts} 不為 {@code null} 時會被保留，之後在執行 XPath 前會自動呼叫
     * {@code TestExec.parseInState(xpath)} 解析狀態變數，讓狀態變數
     * 可以用在 XPath 查詢中。
     *
     * @param text  XML 文件字串
     * @param xpath 預設 XPath 查詢字串（空字串或 {@code null} 則不變更）
     * @param ts    用於解析狀態變數的 TestExec（可為 {@code null}）
     */
    public void setXMLTextAndXPath(String text, String xpath, TestExec ts) {
        // A null ts keeps the previously stored TestExec rather than clearing it.
        if (ts != null)
           this.ts = ts;
        setXMLText(text);
        // An empty xpath leaves the combo's current text untouched.
        if (!com.obvelor.util.StrUtil.isEmpty(xpath))
            xpathqCB.setText(xpath);
    }

    public String getControlText() {
        if (xmlPanel != null)
            return xmlPanel.getCurrentText();
        return "";
    }

    public String getCurrentXPath() {
        return xpathqCB.getText();
    }

    /**
     * Only reached for tree selections while this panel is attached as the listener, that is,
     * after setXMLText.
     */
    public void valueChanged(javax.swing.event.TreeSelectionEvent evt) {
        Node node = xmlPanel.getCurrentSelectedDOMNode();
        if (node != null) {
            XPathUtils.XPathNamespaceInfo xPathNamespaceInfo = XPathUtils.getXPathNamespaceInfo(node);
            String xpath = com.obvelor.lisa.xml.xpath.XPathUtils.computeXPath(node, XPathUtils.alwaysUseLocalNameFunctionForXPathGeneration(), false, xPathNamespaceInfo);
            // Only when the generated XPath uses unique prefixes are its prefix-to-URI pairs
            // pushed into the dialog. Otherwise the dialog keeps its earlier selections.
            if (xPathNamespaceInfo.isXPathContainsUniqueNamespacePrefixes())
                setNamespaceMappings(xPathNamespaceInfo.getPrefixToNamespaceURIMap());
            xpathqCB.setText(xpath);
            // Listeners get the effective mappings after any update, which fall back to the
            // defaults if no selections are set.
            fireNamespaceMappingsChanged(getNamespaceMappings());
        }
    }

    /**
     * <p>
     * 隱藏結果面板。
     */
    public void hideResultPanel() {
        if (filterResultsPanel != null)
            filterResultsPanel.setVisible(false);
    }

    /**
     * <p>
     * 加入 XPath 建構器事件監聽器，接收 XPath 執行完畢和命名空間對應變更的通知。
     *
     * @param listener 要加入的監聽器
     */
    public void addXPathBuilderListener(XPathBuilderListener listener) {
        // No null check is made, and a null entry would fail when events are fired.
        listeners.add(listener);
    }

    /**
     * <p>
     * 移除 XPath 建構器事件監聽器。
     *
     * @param listener 要移除的監聽器
     */
    public void removeXPathBuilderListener(XPathBuilderListener listener) {
        listeners.remove(listener);
    }

    /**
     * <p>
     * 向所有監聽器廣播 {@link XPathBuilderEvent}（XPath 查詢執行完畢時）。
     *
     * @param evt 要廣播的事件（通常含有查詢結果字串）
     */
    public void fireXPathBuilderEvent(XPathBuilderEvent evt) {
        // Iterates the live list directly, so listeners see events in the order they were added.
        Iterator<?> i = listeners.iterator();
        XPathBuilderListener l;
        while (i.hasNext()) {
            l = (XPathBuilderListener) i.next();
            l.xpathExecuted(evt);
        }
    }

    /**
     * <p>
     * 向所有監聽器廣播命名空間對應變更通知（私有輔助方法）。
     */
    private void fireNamespaceMappingsChanged(Map<String, String> selections) {
        // Called after the mapping dialog closes, after each node selection, and with null after
        // each new document.
        Iterator<?> i = listeners.iterator();
        XPathBuilderListener xPathBuilderListener;
        while (i.hasNext()) {
            xPathBuilderListener = (XPathBuilderListener) i.next();
            xPathBuilderListener.namespaceMappingsChanged(selections);
        }
    }

    /**
     * <p>
     * 透過 API 設置命名空間前綴 ↔ URI 的對應。
     *
     * <p>
     * 對應會設定到 {@link NamespacePrefixToUriMappingDialog} 中。
     *
     * @param selections 命名空間前綴 ↔ URI 對應
     */
    public void setNamespaceMappings(Map<String, String> selections) {
        // Updates only the dialog and notifies no one. Callers such as valueChanged fire the
        // change themselves.
        namespaceMappingDialog.setSelections(selections);
    }

    /**
     * <p>
     * 取得目前的命名空間前綴 ↔ URI 對應（對話框輸出；若為空則改用預設選項）。
     *
     * @return 命名空間前綴 → URI 的 Map
     */
    public Map<String, String> getNamespaceMappings() {
        // A null or empty selection map from the dialog falls back to defaults derived from the
        // data stored by setXMLText. So with no user choices, queries still run with the
        // document's default prefix bindings.
        Map<String, String> prefixToNamespaceUriMap = namespaceMappingDialog.getSelections();
        if ((prefixToNamespaceUriMap == null) || prefixToNamespaceUriMap.isEmpty()) {
            prefixToNamespaceUriMap = NamespacePrefixToUriMappingDialog.getDefaultSelections(namespaceMappingDialog.getData());
        }
        return prefixToNamespaceUriMap;
    }
}
