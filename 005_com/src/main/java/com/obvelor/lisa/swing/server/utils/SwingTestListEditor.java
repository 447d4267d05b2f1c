/*
 * Adjusts the inherited list editor so the selection follows deletes and moves, and the delete
 * button is enabled only while more than one element remains.
 */
package com.obvelor.lisa.swing.server.utils;

import com.obvelor.lisa.editor.ListEditor;
import com.obvelor.lisa.editor.ListEditorHandler;

import java.awt.Component;

public class SwingTestListEditor extends ListEditor {

 public SwingTestListEditor(ListEditorHandler leh, String name, Component comp) {
     super(leh, name, comp);
     setMustShowSomething(true);
     sav.setEnabled(false);
 }

 protected void delElement() {
     int idx = list.getSelectedIndex();
     super.delElement();
     int sz = list.getModel().getSize();
     if (sz > 0) {
         // Keeps the same index selected, or the one before it when the deleted element was last;
         // e.g. deleting index 2 of 3 selects index 1.
         if (idx >= 0 && idx <= sz - 1)
             list.setSelectedIndex(idx);
         else list.setSelectedIndex(idx - 1);
     }
     updateEnabled();
 }

 protected void moveElement(boolean isUp) {
     int idx = list.getSelectedIndex();
     super.moveElement(isUp);
     int sz = list.getModel().getSize();
     // The selection follows the moved element, down to idx+1 or up to idx-1, when that index is
     // in range.
     if (sz > 0)
         if (!isUp) {
             if (idx + 1 <= sz - 1)
                 list.setSelectedIndex(idx + 1);
         } else
         if (idx - 1 >= 0)
             list.setSelectedIndex(idx - 1);
 }

 protected void addElement() {
     super.addElement();
     updateEnabled();
 }

 public void display() {
     super.display();
     updateEnabled();
 }

 private void updateEnabled() {
     del.setEnabled(list.getModel().getSize() > 1);
 }
}
