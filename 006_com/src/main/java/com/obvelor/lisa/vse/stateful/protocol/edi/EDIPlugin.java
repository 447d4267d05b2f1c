package com.obvelor.lisa.vse.stateful.protocol.edi;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.editor.AbstractEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.StringPlugin;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.StrUtil;

import javax.swing.JComponent;

/**
 * A plugin that, like {@link StringPlugin}, edits string payloads but displays an {@link EDIEditor} instead.
 */
public final class EDIPlugin extends AbstractEditorPlugin 
{
    /** the {@link EDIPayload} being edited */
    private EDIPayload payload;
    /** the panels for the two tabs displaying either EDI or XML */
    private EDIEditor editor;

    public EDIPlugin(AssetContext assetContext, 
                     EDIPayload payload)
    {
        super(assetContext);
        this.payload = payload;
        
        /*
         * setup our editor. If the payload string is null, the editor starts empty.
         */
        editor = new EDIEditor(payload.getString(), payload.getEdiType());
    }

    public boolean isEditorCompact() {
      return true;
    }

    public JComponent getComponent()
    {
        return editor;
    }

    public boolean hasChanged()
    {       
        // The second check also catches an EDI text that differs from the payload even though the
        // editor's own snapshot is unchanged.
        return editor.hasChanged() || StringPlugin.areDifferent(payload.getString(), editor.getEDIText());
    }

    public void updatePayload()
    {
        if (editor==null)
            throw new IllegalStateException(ModuleVSE.resources.get("edi.plugin.error"));
        if (editor.isEditorValid())
        {
            // getText() converts the XML tab back to EDI first when that tab is selected.
            String text = editor.getText();
            // Empty text is stored as null, so an empty payload never holds "".
            if (StrUtil.isEmpty(text))
            	text = null;
            payload.setString(text);
            // The type is redetected from the saved text. A null text gives NON_EDI.
            payload.setEdiType(EDIUtils.looksLikeEDI(text));
            editor.clearChanges();
        }
    }
}
