/*
 * Provides a DatumEditor with one labelled text field for native SQL. isEditorValid returns an
 * error message while the field is empty and null otherwise, and getDataObject returns the field
 * text trimmed.
 */
package com.obvelor.lisa.vse.stateful.protocol.jdbc;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.StrUtil;

import javax.swing.JLabel;
import javax.swing.JTextField;

final class NativeSQLEditor extends DatumEditor
{
    private JTextField nativeSQL;

    NativeSQLEditor(String nativeSQLText)
    {
        nativeSQL = new JTextField(nativeSQLText, 16);
        add(new JLabel(ModuleLegacy.resources.get("vse.jdbc.nsql.editor.nativesql"), JLabel.RIGHT),
            "name = 'nativeLabel'; h = max(h, nativeSQL.h)");
        // The field starts 4 pixels right of the label, matches the label's height and stretches
        // to the parent's right edge.
        add(nativeSQL, "name = 'nativeSQL'; x = nativeLabel.rx + 4; h = nativeLabel.h; place: rx = parent.rx");
    }

    String isEditorValid()
    {
        return StrUtil.isEmpty(nativeSQL.getText())? ModuleLegacy.resources.get("vse.jdbc.nsql.editor.missingNative") : null;
    }

    Object getDataObject()
    {
        return nativeSQL.getText().trim();
    }
}
