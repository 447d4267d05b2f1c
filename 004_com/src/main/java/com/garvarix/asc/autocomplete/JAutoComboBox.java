/*
 * An editable combo box whose editor is a JAutoTextField over the same value list, so typed text
 * completes against the list items. Each match the text field finds is passed back through
 * selectItemSilently, which selects it while the suppressEvents flag holds back action events and,
 * for the model built in the constructor, contents-changed events, then fires a single item-state
 * event itself. Strict and case-sensitive settings live on the text field and are only forwarded.
 */
package com.garvarix.asc.autocomplete;

import java.awt.event.ItemEvent;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicComboBoxEditor;

public class JAutoComboBox extends JComboBox {

    private JAutoComboBox.ComboBoxEditor editor;
    private boolean suppressEvents = false;


    protected void fireActionEvent() {
        if (!suppressEvents) {
            super.fireActionEvent();
        }
    }

    public void setStrict(boolean strict) {
        editor.getTextField().setStrict(strict);
    }

    public boolean isStrict() {
        return editor.getTextField().isStrict();
    }

    public JAutoComboBox(List values) {
        super();
        editor = new ComboBoxEditor(values);
        setEditable(true);
        // The model is overridden so that contents-changed events are held back during a silent
        // selection; the model setValues installs has no such override.
        setModel(new DefaultComboBoxModel(values.toArray()) {
            protected void fireContentsChanged(Object source, int index0, int index1) {
                if (!suppressEvents) {
                    super.fireContentsChanged(source, index0, index1);
                }
            }
        });
        // The default editor's border is copied before the editor is swapped out, so the field
        // keeps the usual combo look.
        if (this.getEditor().getEditorComponent() instanceof JComponent) {
            editor.setEditorBorder(((JComponent) this.getEditor().getEditorComponent()).getBorder());
        }
        setEditor(editor);
    }

    public List getValues() {
        return editor.getTextField().getValues();
    }

    public void setValues(List values) {
        editor.getTextField().setValues(values);
        setModel(new DefaultComboBoxModel(values.toArray()));
    }

    public boolean isCaseSensitive() {
        return editor.getTextField().isCaseSensitive();
    }

    public void setCaseSensitive(boolean caseSensitive) {
        editor.getTextField().setCaseSensitive(caseSensitive);
    }

    void selectItemSilently(Object item) {
        // A nested call made while a silent selection is in progress returns at once.
        if (suppressEvents) {
            return;
        }
        suppressEvents = true;
        setSelectedItem(item);
        // selectedItemReminder is JComboBox's record of the current selection, here the item just
        // set.
        fireItemStateChanged(new ItemEvent(this,
                ItemEvent.ITEM_STATE_CHANGED,
                selectedItemReminder,
                ItemEvent.SELECTED));
        suppressEvents = false;
    }

    /**
     * Replaces BasicComboBoxEditor's protected editor field with a JAutoTextField; getTextField
     * casts it back.
     */
    private class ComboBoxEditor extends BasicComboBoxEditor {

        ComboBoxEditor(List values) {
            this.editor = new JAutoTextField(values, JAutoComboBox.this);
        }

        private JAutoTextField getTextField() {
            return (JAutoTextField) editor;
        }

        private void setEditorBorder(Border border) {
            editor.setBorder(border);
        }
    }

}
