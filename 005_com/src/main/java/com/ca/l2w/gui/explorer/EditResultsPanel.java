/*
 * Shows an HTTP request or response as three tabs: headers, body and raw. The headers and body
 * tabs are editable, and the raw tab shows the message put back together. setResult stores the
 * message and drops any editors already built. display also runs whenever the selected tab
 * changes; it builds the editor for the selected tab the first time that tab is shown, then
 * refreshes the raw text. Edits in either editor reach broadcastContentChange through one shared
 * document listener, which retitles the tabs and fires CONTENT_CHANGED. getUpdatedContent joins
 * the request or status line, the header text and the body, reading each from its editor once
 * built and from the stored message before that.
 */
package com.ca.l2w.gui.explorer;

import com.ca.l2w.BundleUtils;
import com.ca.l2w.ModuleL2W;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.TabUtils;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.gui.ViewResultsPanel;
import com.obvelor.lisa.http.html.HtmlResponseWrapper;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.StrUtil;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EditResultsPanel extends ViewResultsPanel implements UpdateContentSupport {

    /**
     * Body length in characters above which the body tab gets a plain read-only text area instead
     * of an editable editor; 1024 * 1024 * 5 = 5,242,880 is passed to safeIntValue together with
     * the property value.
     */
    private static final int MAX_RESPONSE_SIZE =
            StrUtil.safeIntValue(Environment.getProperty("gui.viewjson.maxResponseSize", "default value"), 1024 * 1024 * 5);
    private static final String NO_DATA = ModuleLegacy.resources.get("common.nodata");
    protected static Log log = LogFactory.getLog(EditResultsPanel.class.getName());
    /**
     * Editors for the header and body tabs stay null until display first shows their tab.
     * setResult sets them back to null so that the next display rebuilds them from the new
     * message.
     */
    protected NetBeansEditorPanel headers = null;
    protected NetBeansEditorPanel source = null;
    protected HtmlResponseWrapper result = null;
    private JTabbedPane theTabPane;
    private JPanel sourcePane = null;
    private JPanel headersPane = null;
    private JPanel rawPanel;
    private NetBeansEditorPanel rawData;
    private AbstractTextChangeListener textChangeListener;
    /**
     * Kept apart from the header editor text. display fills it from the headers only while it is
     * blank, so a value given through setRequestLine lasts until the next setResult empties it.
     */
    private String requestLine = "";
    private String headerWithoutRequestLine = "";
    /**
     * Chooses, when display derives requestLine, the request line (true) or the response status
     * line (false).
     */
    private boolean request;

    public EditResultsPanel(ViewResultMasterPanel mp, boolean request) {
        super(mp);
        this.request = request;
        setup();
    }

    @Override
    protected void setup() {
        try {
            setLayout(new BorderLayout(0, 0));
            setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

            // Tabs sit on top in explorer mode and at the bottom otherwise, including when there
            // is no master panel.
            theTabPane = new JTabbedPane(getViewResultMasterPanel() != null && getViewResultMasterPanel().isExplorerMode() ? SwingConstants.TOP : SwingConstants.BOTTOM);

            sourcePane = new JPanel(new GridLayout(1, 1));
            headersPane = new JPanel(new BorderLayout());

            rawData = new NetBeansEditorPanel(EditorType.PLAIN);
            rawData.setEditable(false);
            rawData.setCaretPosition(0);
            rawPanel = new JPanel(new GridLayout(1, 1));
            rawPanel.add(rawData);

            theTabPane.add(ModuleL2W.resources.get("gui.editable.results.headers"), headersPane);
            theTabPane.add(ModuleL2W.resources.get("gui.editable.results.body"), sourcePane);
            theTabPane.add(ModuleL2W.resources.get("gui.editable.results.raw"), rawPanel);
            // Selected before the change listener is added, so setup itself never triggers
            // display; later tab switches do.
            theTabPane.setSelectedComponent(sourcePane);

            theTabPane.addChangeListener(e -> display());

            add(theTabPane, BorderLayout.CENTER);
        } catch (Exception ex) {
            log.error(ModuleLegacy.resources.get("gui.viewjson.badinit"), ex);
        }
    }

    @Override
    public void setResult(Object o) {
        // Dropping the built editors makes the next display rebuild them from the new message
        // rather than show the previous text.
        if (source != null || headers != null) {
            clearExisting();
        }

        if (o instanceof HtmlResponseWrapper) {
            result = (HtmlResponseWrapper) o;
        } else {
            HtmlResponseWrapper messageOnlyResult = new HtmlResponseWrapper();
            messageOnlyResult.setHeaders(NO_DATA);
            messageOnlyResult.setBody(NO_DATA);
            result = messageOnlyResult;
        }
        headerWithoutRequestLine = BundleUtils.getHeadersOnlyAsString(result.getHeaders());
        // Emptied so that the next display derives the line again from the new headers.
        requestLine = "";
    }

    @Override
    public void display() {
        try {
            if (StringUtils.isBlank(requestLine) && result != null) {
                requestLine = request ? BundleUtils.getRequestLine(result.getHeaders()) : BundleUtils.getResponseStatusLine(result.getHeaders());
            }
            if (theTabPane.getSelectedComponent() == sourcePane) { // this is the body
                if (source == null) {
                    String content = result == null ? NO_DATA : result.getBody();
                    // Large bodies leave source null. getBodyString then keeps reading the stored
                    // body, no edits are possible, and every display with this tab selected builds
                    // the text area again.
                    if (content != null && content.length() > MAX_RESPONSE_SIZE) { // use a plain read-only text area for large content
                        JTextArea textArea = new JTextArea();
                        textArea.setEditable(false);
                        textArea.setText(content);
                        JScrollPane scrollPane = new JScrollPane(textArea);
                        sourcePane.removeAll();
                        sourcePane.add(scrollPane);
                    } else {
                        source = new NetBeansEditorPanel(EditorType.PLAIN);
                        source.setEditable(true);
                        source.setForceReadOnlyFormat(false);
                        source.setText(content);
                        // The listener is attached after setText, so loading the content does not
                        // broadcast a change.
                        addTextChangeListeners(source);
                        sourcePane.removeAll();
                        sourcePane.add(source);
                    }
                    SwingMisc.repaintContainer(sourcePane);
                }
            } else if (theTabPane.getSelectedComponent() == headersPane) {
                if (headers == null) {
                    JPanel holder = new JPanel(new BorderLayout());
                    headers = new NetBeansEditorPanel(EditorType.PLAIN);
                    headers.setEditable(true);
                    headers.setForceReadOnlyFormat(false);
                    holder.add(headers, BorderLayout.CENTER);
                    if (result == null) {
                        headers.setText(NO_DATA);
                    } else {
                        // The editor holds headers only; the request or status line lives in
                        // requestLine and is joined back in getUpdatedContent.
                        headers.setText(headerWithoutRequestLine);
                    }
                    addTextChangeListeners(headers);
                    headersPane.removeAll();
                    headersPane.add(holder, BorderLayout.CENTER);
                    SwingMisc.repaintContainer(headersPane);
                }
            }
            if (Environment.isL2w()) {
                TabUtils.setHeaderAndContentTitleWithLength(theTabPane, getHeadersString(), headersPane, getBodyString(), sourcePane, "gui.editable.results.body");
            }
            // Runs on every display, so the raw tab matches the current editors whichever tab is
            // selected.
            updateRawContent();
        } catch (Exception ex) {
            log.error(ModuleLegacy.resources.get("gui.viewjson.failed"), ex);
        }
    }

    private void clearExisting() {
        sourcePane.removeAll();
        headersPane.removeAll();
        source = null;
        headers = null;
    }

    private void addTextChangeListeners(NetBeansEditorPanel editorPanel) {
        if (textChangeListener == null) {
            // One listener is created lazily and shared by the header and body editors, so an edit
            // in either one takes the same path to broadcastContentChange.
            textChangeListener = new AbstractTextChangeListener() {
                @Override
                protected void onTextChanged(DocumentEvent e) {
                    EditResultsPanel.this.broadcastContentChange();
                }
            };
        }
        editorPanel.getDocument().addDocumentListener(textChangeListener);
    }

    @Override
    public String getUpdatedContent() {
        String header = getHeadersString();
        String body = getBodyString();

        // Example: request line "GET /a HTTP/1.1", headers "Host: a" and body "{}" give "GET /a
        // HTTP/1.1\nHost: a\n\n{}"; the blank line separates headers from body.
        return String.format("%s\n%s\n\n%s", requestLine, header, body);
    }

    private String getHeadersString() {
        final String header;
        // Until the header tab is opened, the stored header text stands in, so the raw tab and the
        // tab titles are correct without building the editor.
        if (headers == null) {
            header = headerWithoutRequestLine;
        } else {
            header = headers.getText();
        }
        return header;
    }

    private String getBodyString() {
        // Stays empty when there is no message or the message has no body.
        String body = "";
        if (source == null) {
            if (result != null && result.getBody() != null) {
                body = result.getBody();
            }
        } else {
            body = source.getText();
        }
        return body;
    }

    @Override
    public void broadcastContentChange() {
        if (Environment.isL2w()) {
            TabUtils.setHeaderAndContentTitleWithLength(theTabPane, getHeadersString(), headersPane, getBodyString(), sourcePane, "gui.editable.results.body");
        }

        // The event is still delivered with both values null, because Component suppresses only
        // equal non-null values; listeners learn only that something changed and can read
        // getUpdatedContent.
        firePropertyChange("CONTENT_CHANGED", null, null);
    }

    @Override
    public void setRequestLine(String requestLine) {
        this.requestLine = requestLine;
    }

    private void updateRawContent() {
        // Trimming removes the leading newline when requestLine is empty: with headers "Host: a"
        // and an empty body, "\nHost: a\n\n" is shown as "Host: a".
        rawData.setText(StringUtils.trim(getUpdatedContent()));
    }
}
