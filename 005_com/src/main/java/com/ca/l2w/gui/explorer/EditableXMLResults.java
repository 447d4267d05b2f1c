/*
 * Adds editing and a raw tab to the inherited XML result view. The superclass builds the body
 * editor (nbEditor) and the header editor in display. This class then compares them with the
 * fields read before that call, makes the new ones editable and attaches one shared change
 * listener. The DOM tree is hidden after each display. getUpdatedContent joins the request line,
 * header text and body into the message shown in the raw tab, and edits fire CONTENT_CHANGED.
 */
package com.ca.l2w.gui.explorer;

import com.ca.l2w.BundleUtils;
import com.ca.l2w.ModuleL2W;
import com.obvelor.lisa.gui.TabUtils;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.gui.ViewXMLResults;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;

import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;

import org.apache.commons.lang3.StringUtils;

public class EditableXMLResults extends ViewXMLResults implements UpdateContentSupport {

    private AbstractTextChangeListener textChangeListener;
    private JPanel rawPanel;
    private NetBeansEditorPanel rawData;
    private String requestLine = "";
    private String headerWithoutRequestLine = "";
    private boolean request;

    public EditableXMLResults(ViewResultMasterPanel mp, boolean request) {
        super(mp, true, false);
        this.request = request;
    }

    @Override
    public void display() {
        // Snapshot taken before super.display, so that only editors created during this call are
        // changed and get the listener, which is added once per editor.
        NetBeansEditorPanel nbEditor = this.nbEditor;
        NetBeansEditorPanel headers = this.headers;
        super.display();
        if (StringUtils.isBlank(requestLine) && result != null) {
            // Derived only while blank, so a line set through setRequestLine survives repeated
            // displays.
            requestLine = request ? BundleUtils.getRequestLine(result.getHeaders()) : BundleUtils.getResponseStatusLine(result.getHeaders());
        }
        if (nbEditor == null && this.nbEditor != null) {
            this.nbEditor.setEditable(true);
            this.nbEditor.setForceReadOnlyFormat(false);
            addTextChangeListeners(this.nbEditor);
        }
        if (headers == null && this.headers != null) {
            this.headers.setEditable(true);
            this.headers.setForceReadOnlyFormat(false);
            // Replaces what the superclass loaded with the headers minus the request line, which
            // lives in requestLine.
            this.headers.setText(headerWithoutRequestLine);
            addTextChangeListeners(this.headers);
        }
        if (Environment.isL2w()) {
            TabUtils.setHeaderAndContentTitleWithLength(theTabPane, getHeadersString(), headersPane, getBodyString(), sourcePane, "gui.editable.results.body");
        }
        updateRawContent();

        // Done last on every display, after the superclass display and the raw refresh.
        hideDOMTree();
    }

    @Override
    protected void setup() {
        super.setup();
        rawData = new NetBeansEditorPanel(EditorType.PLAIN);
        rawData.setEditable(false);
        rawData.setCaretPosition(0);
        rawPanel = new JPanel(new GridLayout(1, 1));
        rawPanel.add(rawData);
        // The raw tab is appended after the inherited tabs.
        theTabPane.add(ModuleL2W.resources.get("gui.viewxml.raw"), rawPanel);
    }

    @Override
    public void setResult(Object o) {
        super.setResult(o);
        // Emptied so that the next display derives the line again; the header text changes only
        // when a result is present.
        requestLine = "";
        if (result != null) {
            headerWithoutRequestLine = BundleUtils.getHeadersOnlyAsString(result.getHeaders());
        }
    }

    private void addTextChangeListeners(NetBeansEditorPanel editorPanel) {
        if (textChangeListener == null) {
            textChangeListener = new AbstractTextChangeListener() {
                @Override
                protected void onTextChanged(DocumentEvent e) {
                    EditableXMLResults.this.broadcastContentChange();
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
        if (nbEditor == null) {
            // Before the body editor exists, the stored XML string is used, or an empty string
            // when there is none.
            if (result != null && result.getXMLString() != null) {
                body = result.getXMLString();
            }
        } else {
            body = nbEditor.getText();
        }
        return body;
    }

    @Override
    public void broadcastContentChange() {
        if (Environment.isL2w()) {
            TabUtils.setHeaderAndContentTitleWithLength(theTabPane, getHeadersString(), headersPane, getBodyString(), sourcePane, "gui.editable.results.body");
        }
        // Both values are null, so the event always fires; listeners can read getUpdatedContent
        // for the text.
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
