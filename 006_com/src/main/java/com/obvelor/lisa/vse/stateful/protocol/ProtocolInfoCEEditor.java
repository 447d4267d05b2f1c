/*
 * Edits a parameter whose value is a data protocol class name, through a combo box of the
 * selectable DATA protocol registry entries with a null entry first. display maps the stored class
 * name to its registry entry, and save writes the chosen entry's class name back. setParameter
 * must be called before display, save or getLeftComponent.
 */
package com.obvelor.lisa.vse.stateful.protocol;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.swing.AbstractParameterCustomEditor;
import com.obvelor.util.Parameter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Style;
import com.obvelor.util.swing.controls.LisaLabel;

import java.awt.Component;

import javax.swing.JComboBox;

/**
 * Parameter editor that lets the user pick one of the available data protocols.
 */

public final class ProtocolInfoCEEditor extends AbstractParameterCustomEditor {

    private JComboBox editor;
    private Parameter parameter;

    public ProtocolInfoCEEditor() {
        // The list is taken once here; the null entry at index 0 stands for no protocol.
        editor = new JComboBox(ProtocolInfo.getDataProtocolInfos(true));
    }

    public void setParameter(Parameter parameter) {
        this.parameter = parameter;
    }

    public Component getLeftComponent(Style style) {
        return new LisaLabel(parameter.getName());
    }

    public Component getCenterComponent(Style style) {
        return editor;
    }

    public Component getRightComponent(Style style) {
        return null;
    }

    public void display() {
        String value = parameter.getValue();
        Object entry = null;
        // An empty value or an unregistered class name leaves entry null and selects index 0.
        if (!StrUtil.isEmpty(value)) {
            entry = ProtocolInfo.getProtocolInfo(value);
        }

        if (entry == null) {
            editor.setSelectedIndex(0);
        } else {
            editor.setSelectedItem(entry);
        }
    }

    public String validate() {
        // Returns the message only while the null entry is selected, and null otherwise.
        return (editor.getSelectedItem() == null) ? ModuleLegacy.resources.get("vse.dp.prop.editor.missing.dp", new String[0]) : null;
    }

    public void save() {
        ProtocolInfo info = (ProtocolInfo) editor.getSelectedItem();
        // Stores the class name, the same key display looks up, so the selection survives a save
        // and display round trip; the null entry stores null.
        parameter.setValue((info == null) ? null : info.getClassName());
    }
}
