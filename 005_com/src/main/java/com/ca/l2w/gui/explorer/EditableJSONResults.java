/*
 * Adds editing and a raw tab to the inherited JSON result view. The superclass builds its body and
 * header editors in display. This class then finds which editors are new by comparing with the
 * fields read before that call, makes them editable and attaches the shared change listener. As in
 * the other editable panels, getUpdatedContent joins the request line, header text and body into
 * one message, and edits are announced as CONTENT_CHANGED.
 */
package com.ca.l2w.gui.explorer;

import com.ca.l2w.BundleUtils;
import com.ca.l2w.ModuleL2W;
import com.obvelor.lisa.gui.TabUtils;
import com.obvelor.lisa.gui.ViewJSONResults;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;

import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;

import org.apache.commons.lang3.StringUtils;

public class EditableJSONResults extends ViewJSONResults implements UpdateContentSupport {

    private AbstractTextChangeListener textChangeListener;
    private JPanel rawPanel;
    private NetBeansEditorPanel rawData;
    private String requestLine = "";
    private String headerWithoutRequestLine = "";
    private boolean request;

    public EditableJSONResults(ViewResultMasterPanel mp, boolean request) {
        super(mp, true);
        this.request = request;
    }

    @Override
    protected void setup() {
        // The raw tab is appended after the inherited tabs, so it comes last.
        super.setup();
        rawData = new NetBeansEditorPanel(EditorType.PLAIN);
        rawData.setEditable(false);
        rawData.setCaretPosition(0);
        rawPanel = new JPanel(new GridLayout(1, 1));
        rawPanel.add(rawData);
        theTabPane.add(ModuleL2W.resources.get("gui.viewjson.raw"), rawPanel);
    }

    @Override
    public void setResult(Object o) {
        super.setResult(o);
        // Emptied so that display derives the line again from the new headers.
        requestLine = "";
        // The header text is replaced only when the superclass ends up holding a result; otherwise
        // the previous text stays.
        if (result != null) {
            headerWithoutRequestLine = BundleUtils.getHeadersOnlyAsString(result.getHeaders());
        }
    }

    @Override
    public void display() {
        // Snapshot taken before super.display, so that only editors created during this call are
        // made editable and get the listener; each editor therefore has the listener added once.
        NetBeansEditorPanel source = this.source;
        NetBeansEditorPanel headers = this.headers;
        super.display();
        if (StringUtils.isBlank(requestLine) && result != null) {
            requestLine = request ? BundleUtils.getRequestLine(result.getHeaders()) : BundleUtils.getResponseStatusLine(result.getHeaders());
        }
        if (source == null && this.source != null) {
            this.source.setEditable(true);
            this.source.setForceReadOnlyFormat(false);
            addTextChangeListeners(this.source);
        }
        if (headers == null && this.headers != null) {
            this.headers.setEditable(true);
            this.headers.setForceReadOnlyFormat(false);
            // Overwrites what the superclass loaded with the headers minus the request line, which
            // is kept in requestLine.
            this.headers.setText(headerWithoutRequestLine);
            addTextChangeListeners(this.headers);
        }
        // Tab titles are refreshed after the editors may have changed, with the same header and
        // body text that goes into the raw tab.
        if (Environment.isL2w()) {
            TabUtils.setHeaderAndContentTitleWithLength(theTabPane, getHeadersString(), headersPane, getBodyString(), sourcePane, "gui.editable.results.body");
        }
        updateRawContent();
    }

    private void addTextChangeListeners(NetBeansEditorPanel editorPanel) {
        if (textChangeListener == null) {
            textChangeListener = new AbstractTextChangeListener() {
                @Override
                protected void onTextChanged(DocumentEvent e) {
                    EditableJSONResults.this.broadcastContentChange();
                }
            };
        }
        editorPanel.getDocument().addDocumentListener(textChangeListener);
    }

    @Override
    public String getUpdatedContent() {
        String header = getHeadersString();
        String body = getBodyString();

        return String.format("%s\n%s\n\n%s", requestLine, header, body);
    }

    private String getHeadersString() {
        final String header;
        if (headers == null) {
            header = headerWithoutRequestLine;
        } else {
            header = headers.getText();
        }
        return header;
    }

    private String getBodyString() {
        String body = "";
        if (source == null) {
            // Before the body editor exists, the stored JSON string is used, or an empty string
            // when there is none.
            if (result != null && result.getJSONString() != null) {
                body = result.getJSONString();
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
        // Listeners get no values and can call getUpdatedContent for the edited message.
        firePropertyChange("CONTENT_CHANGED", null, null);
    }

    @Override
    public void setRequestLine(String requestLine) {
        this.requestLine = requestLine;
    }

    private void updateRawContent() {
        // Trimming removes the leading newline left by an empty request line.
        rawData.setText(StringUtils.trim(getUpdatedContent()));
    }
}
