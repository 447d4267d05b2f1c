/*
 * Hosts an XML editor filling a one-cell grid, used for messages that look like XML, and hands
 * back edited text only when it is error-free.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.vse.stateful.common.CommonUtils;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.ws.nx.WSDLSchemaUtils;
import com.obvelor.lisa.xml.editor.XMLEditor;

import java.awt.GridLayout;

public final class XMLTextEditor extends TextEditor {

    private XMLEditor editor;

    public XMLTextEditor() {
        super(new GridLayout(1, 1));
        editor = new XMLEditor();
        // Standard schemas come from a newly created test execution, set once at construction.
        editor.setXMLSchemas(WSDLSchemaUtils.getStandardSchemas(RecordingWizard.createTestExec()));
        add(editor);
    }

    public boolean prefers(String message) {
        return CommonUtils.looksLikeXML(message);
    }

    public String getText() {
        // Edited XML with errors is discarded in favour of getOriginalText.
        return editor.doesXMLHaveErrors() ? getOriginalText() : editor.getXML();
    }

    public void setText(String text) {
        editor.setXML(text);
    }
}
