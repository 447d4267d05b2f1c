/*
 * Wraps a combo box, optionally preceded by a title label, that shows a list of objects as strings
 * built by a NodeDropdownCallback and passes each user choice back to that callback as the
 * original object. setList stores the items and calls refresh, which rebuilds the combo model from
 * them, appends an optional empty entry and restores the previous selection by label. The model
 * and the items list share positions, so the selection listener maps the selected index straight
 * back into items. Separator entries are drawn as a line and cannot stay selected.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.panels.BaselinePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ListDropdown extends BaselinePanel {

  protected static Log cat = LogFactory.getLog("com.obvelor.lisa.editor.ListDropdown");

  /**
   * Marker item: an entry equal to it is added to the model unchanged, rendered as a horizontal
   * line and rejected by the selection listener.
   */
  protected static final String SEPARATOR = ModuleCore.resources.get("autogen.util.swing.PrefillCombo.str.0",
      new String[0]);

  private String title;
  private NodeDropdownCallback caller;
  /**
   * Source objects in model order; refresh and subclasses lock on this list while reading it.
   */
  protected List items;

  protected JComboBox cb;
  protected DefaultComboBoxModel model;
  private Color bgColor = null;
  /**
   * Appended as the last model entry when allowEmpty is set; choosing it passes an empty string to
   * the callback instead of an item.
   */
  private String emptyObject = "";
  private boolean allowEmpty = false;

  public ListDropdown(String title, NodeDropdownCallback caller) {
    this.title = title;
    this.caller = caller;
    setup();
  }

  public ListDropdown(String title, NodeDropdownCallback caller, Color backGroundColor) {
    this.title = title;
    this.caller = caller;
    bgColor = backGroundColor;
    setup();
  }

  @SuppressWarnings("unchecked")
  private void setup() {
    setLayout(new BorderLayout(0, 0));

    JPanel p = null;
    if (title != null) {
      p = new BaselinePanel(new GridBagLayout());
      p.add(new LisaLabel(title),
          new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.BASELINE_LEADING,
              GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    } else {
      p = new BaselinePanel(new BorderLayout(0, 0));
    }

    p.setOpaque(false);

    model = new DefaultComboBoxModel();
    cb = new JComboBox(model);
    // The prototype value sizes the combo from this short text rather than from the widest item.
    cb.setPrototypeDisplayValue("Test");
    cb.setRenderer(new MyComboBoxRenderer());

    cb.addItemListener(new MyComboBoxListener());

    if (title != null) {
      p.add(cb, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.BASELINE_LEADING,
          GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
    } else {
      p.add(cb, BorderLayout.CENTER);
    }
    add(p, BorderLayout.NORTH);
  }

  public JComboBox getComboBox() {
    return cb;
  }

  public String getTitle() {
    return title;
  }

  /**
   * Takes effect on the next refresh, since the empty entry is only added there.
   */
  public void setAllowEmpty(boolean allowEmpty) {
    this.allowEmpty = allowEmpty;
  }

  public boolean getAllowEmpty() {
    return allowEmpty;
  }

  /**
   * Null entries are removed from the passed list itself, so each remaining item keeps the same
   * index as its model entry; a null list just leaves the combo empty.
   */
  public void setList(List items) {
    if (items == null) {
      this.items = items;
    } else {
      items.removeAll(Collections.singleton(null));
      this.items = items;
    }

    refresh();
  }

  public List getList() {
    return items;
  }

  public int getCurrentIndex() {
    return cb.getSelectedIndex();
  }

  public String getCurrElement() {
    String s = (String) cb.getSelectedItem();
    return s;
  }

  /**
   * Returns true whenever no exception occurs, even if the item is missing; then the first entry
   * is selected, or nothing changes when the model is empty. False only follows an exception,
   * after which the first entry is selected if one exists.
   */
  public boolean setCurrElement(String item) {
    try {
      int i = -1;
      if ((i = model.getIndexOf(item)) == -1) {
        cat.debug("Could not find the item " + item + " so we have reset to the top of the list.");
        if (model.getSize() > 0) {
          i = 0;
        }
      }

      if (i >= 0) {
        cb.setSelectedIndex(i);
      }

      return true;

    } catch (Exception ex) {
      cat.debug("Problem setting current element to " + item, ex);
      if (model.getSize() > 0) {
        cb.setSelectedIndex(0);
      }
      return false;
    }
  }

  public void refresh() {
    // The label is kept before the model is cleared so the same entry can be reselected once the
    // items are re-added.
    String c = (String) cb.getSelectedItem();
    model.removeAllElements();
    if (items == null) {
      return;
    }
    synchronized (items) {
      for (int i = 0; i < items.size(); i++) {
        Object o = items.get(i);
        if (o != null) {
          if (SEPARATOR.equals(o)) {
            model.addElement(SEPARATOR);
          } else {
            model.addElement(caller.makeLE(o));
          }
        }
      }
    }

    // The empty entry goes after all items, so its index is past the end of items and the listener
    // must recognise it by value rather than by index.
    if (allowEmpty) {
      model.addElement(emptyObject);
    }

    if (c != null) {
      setCurrElement(c);
    }
  }

  class MyComboBoxListener implements ItemListener {
    Object prevSelection;

    public void itemStateChanged(ItemEvent e) {
      if (e.getStateChange() == ItemEvent.DESELECTED) {
        prevSelection = e.getItem();
        return;
      }

      // No index means the shown value is not a model entry, such as text typed into an editable
      // combo, so the callback is not told.
      if (cb.getSelectedIndex() == -1) {
        return;
      }

      if (e.getItem().equals(SEPARATOR)) {
        cb.setSelectedItem(prevSelection);
        return;
      }

      Object item = null;
      if (e.getItem().equals(emptyObject)) {
        item = "";
      } else {
        // For an ordinary entry the index is valid in items because nulls were removed before the
        // model was filled.
        if (cb.getSelectedIndex() >= 0) {
          item = items.get(cb.getSelectedIndex());
        }
      }

      caller.newItemSelected(item);

      if (item != null) {
        cb.setToolTipText(item.toString());
      }
    }
  }

  class MyComboBoxRenderer extends BasicComboBoxRenderer {

    JSeparator separator;

    public MyComboBoxRenderer() {
      setOpaque(true);
      separator = new JSeparator(JSeparator.HORIZONTAL);
    }

    @SuppressWarnings("unused")
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      if (value != null && value.toString().equals(SEPARATOR)) {
        return separator;
      } else {
        setBackground(list.getBackground());
        setForeground(list.getForeground());
        // Index -1 is the closed combo's display area, so selection colours apply only to rows in
        // the open popup.
        if (isSelected && -1 < index) {
          setBackground(list.getSelectionBackground());
          setForeground(Color.white);
          list.setToolTipText((String) list.getSelectedValue());
        }
        setFont(list.getFont());
        setToolTipText((String) list.getSelectedValue());
        setText((value == null) ? "" : value.toString());
        return this;
      }
    }

  }
}
