/*
 * Wraps an XMLEditor over one XmlPayload. The editor is created only when its component is first
 * requested, and text is copied back only when the editor reports no XML errors.
 */
package com.obvelor.lisa.xml.payload;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.editor.AbstractNoncompactEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.StringPlugin;
import com.obvelor.lisa.repo.ProjectUtils;
import com.obvelor.lisa.ws.nx.WSDLSchemaUtils;
import com.obvelor.lisa.xml.editor.XMLEditor;
import com.obvelor.util.StrUtil;

import javax.swing.JComponent;

public final class XmlPlugin extends AbstractNoncompactEditorPlugin {

    private XmlPayload payload;
    private XMLEditor  editor;

    public XmlPlugin(AssetContext _context, XmlPayload _payload) {
        super(_context);
        payload = _payload;
    }

    @Override
    public JComponent getComponent() {
        // clearComponent drops the editor, so the next call rebuilds it from the payload's current
        // string.
        if (editor == null) {
            editor = new XMLEditor();
            editor.setXMLSchemas(WSDLSchemaUtils.getStandardSchemas(ProjectUtils.createTestExec()));
            editor.setXML(payload.getString());
        }
        return editor;
    }

    @Override
    protected void clearComponent() {
        editor = null;
    }

    @Override
    protected boolean doHasChanged() {
        // Editor errors count as a change even if the text matches, yet doUpdatePayload skips
        // erroneous text, so such a change is not written while the errors remain.
        return editor != null && (editor.doesXMLHaveErrors() || StringPlugin.areDifferent(payload.getString(), editor.getXML()));
    }

    @Override
    protected void doUpdatePayload() {
        if (editor != null && !editor.doesXMLHaveErrors()) {
            String str = editor.getXML();
            if (StrUtil.isEmpty(str)) {
                // Null or empty editor text is stored as an empty string rather than null.
                str = "";
            }
            payload.setString(str);
        }
    }

    @Override
    protected String doIsEditorValid() {
        return null;
    }
}
