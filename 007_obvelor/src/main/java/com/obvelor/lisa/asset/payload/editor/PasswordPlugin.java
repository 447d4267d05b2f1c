package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.generic.PasswordStringPayload;
import com.obvelor.util.StrUtil;

import javax.swing.JComponent;
import javax.swing.JPasswordField;

/**
 * Implements an editor plugin for password string payloads. It is up to each
 * individual payload to handle changes, set button enabled, etc.
 */
public final class PasswordPlugin extends AbstractEditorPlugin {

    /**
     * The editor edits the field in place; the payload changes only when updatePayload() is
     * called.
     */
    private PasswordStringPayload payload;
    private JPasswordField editor;

    /**
     * Creates an editor pane for the passed payload.
     * 
     * @param assetContext
     *            the current context
     * @param payload
     *            the payload to edit
     */
    public PasswordPlugin(AssetContext assetContext, PasswordStringPayload payload) {
        super(assetContext);
        this.payload = payload;

        this.editor = new JPasswordField();
        this.editor.setEditable(true);
        // The field starts with the payload's current string, and the caret is set to the start of
        // the text.
        this.editor.setText(payload.getString());
        this.editor.setCaretPosition(0);
    }

    /**
     * Returns the password payload editor for display.
     * 
     * @return the editor component
     */
    @Override
    public JComponent getComponent() {
        return this.editor;
    }

    /**
     * Tells us to see if we have changed. If we return false then we do not
     * need to call updatePayload.
     * 
     * @return is the editor different from the payload
     * @see #updatePayload
     */
    @Override
    public boolean hasChanged() {
        // This reuses the string comparison, so null and empty count as equal and differences in
        // newlines are ignored.
        return StringPlugin.areDifferent(this.payload.getString(), this.editor.getText());
    }

    /**
     * Take the contents of the editor and set it into the payload. Empty
     * contents are stored as null.
     */
    @Override
    public void updatePayload() {
        String newContents = this.editor == null ? null : this.editor.getText();
        // An empty password is stored as null to match the empty/null rule in hasChanged(). Unlike
        // StringPlugin, a password is not trimmed, because surrounding spaces may belong to it.
        if (StrUtil.isEmpty(newContents)) {
            newContents = null;
        }

        this.payload.setString(newContents);
    }

}
