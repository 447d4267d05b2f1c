/*
 * A base panel for editing a single-selection list of objects, with add, delete, move-up and
 * move-down actions shown in a button bar. Entries below firstMovable are fixed: they can't be
 * moved or deleted. Selection events call crossVerify, which enables the actions to suit the
 * selected row. A move swaps two rows in the list model and then calls the subclass's swap with
 * indexes counted from firstMovable. Each edit marks the panel as changed.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.dynexec.TableButtonBar;
import com.obvelor.lisa.editor.model.StripedListRenderer;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.swing.ListListModel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This is a panel that can be sub-classed to allow a list of objects to be
 * moved, added and deleted.
 */
abstract class ObjectListPanel<T> extends JPanel implements ListSelectionListener {

  /**
   * Index of the first row that may be moved or deleted; rows before it stay in place.
   */
  private int firstMovable;

  private boolean changed;

  protected ListListModel<T> model;

  protected JList list;

  protected Action add;

  protected Action moveUp;

  protected Action moveDown;

  protected Action delete;

  ObjectListPanel(int firstMovable) {
    super(new BorderLayout());

    this.firstMovable = firstMovable;

    model = new ListListModel<>(new LinkedList<T>());

    list = new JList(model);

    changed = false;

    createActions();

    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.setCellRenderer(new StripedListRenderer());
    list.addListSelectionListener(this);

    add(new JScrollPane(list), BorderLayout.CENTER);
    add(new TableButtonBar(add, delete, moveUp, moveDown, false), BorderLayout.SOUTH);

    // Starts with every action disabled, including add, so a subclass has to enable add itself.
    clear();
  }

  private void createActions() {
    add = new AbstractAction(ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.8")) {
      @Override
      public void actionPerformed(ActionEvent evt) {
        addObject();
      }
    };

    moveUp = new AbstractAction(ModuleVSE.resources.get("autogen.vse.stateful.sieditor.JSONTextEditor.str.12")) {

      @Override
      public void actionPerformed(ActionEvent evt) {
        moveSelectedObject(-1);
      }
    };

    moveDown = new AbstractAction(ModuleVSE.resources.get("autogen.vse.stateful.sieditor.JSONTextEditor.str.13")) {
      @Override
      public void actionPerformed(ActionEvent evt) {
        moveSelectedObject(1);
      }
    };

    delete = new AbstractAction(ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.9")) {
      @Override
      public void actionPerformed(ActionEvent evt) {
        deleteSelectedObject();
      }
    };
  }

  void clear() {
    model.clear();

    add.setEnabled(false);
    moveUp.setEnabled(false);
    moveDown.setEnabled(false);
    delete.setEnabled(false);
  }

  /**
   * Does nothing at this level; the add action calls it.
   */
  void addObject() {

  }

  protected final void addObject(T obj) {
    model.add(obj);
    // The new object is selected only while the panel is visible.
    if (isVisible())
      list.setSelectedValue(obj, true);

    setHasChanged(true);
  }

  void deleteSelectedObject() {

  }

  void moveSelectedObject(int movement) {
    int here = list.getSelectedIndex();
    int there = here + movement;
    int last = model.getSize();
    // Both the row and its target must lie in the range [firstMovable, size), so no move can cross
    // into the fixed rows or go past the end.
    if ((here >= firstMovable) && (here < last) && (there >= firstMovable) && (there < last)) {
      T moving = model.get(here);
      model.set(here, model.get(there));
      model.set(there, moving);
      list.setSelectedIndex(there);
      list.ensureIndexIsVisible(there);
      // With firstMovable 1, moving row 2 up swaps rows 2 and 1 in the model and calls swap(1, 0).
      swap(here - firstMovable, there - firstMovable);
      setHasChanged(true);
    }
  }

  protected abstract void swap(int here, int there);

  final boolean hasChanged() {
    return changed;
  }

  final void setHasChanged(boolean tf) {
    changed = tf;
  }

  // -----  Interface: ListSelectionListener  -----

  @Override
  public final void valueChanged(ListSelectionEvent evt) {
    // Events that are still adjusting are ignored, so the hooks run once per completed selection
    // change.
    if (!evt.getValueIsAdjusting()) {
      selectedItemChanged();
      crossVerify();
    }
  }

  protected void selectedItemChanged() {

  }

  protected void setSelectedItem(IdObjectProxy rp) {
    list.setSelectedValue(rp, true);
  }

  protected void refresh() {
    model.refresh();
  }

  void clearSelection() {
    list.clearSelection();
  }

  protected void crossVerify() {
    int index = list.getSelectedIndex();

    // With no selection the index is -1, which disables delete and both moves whenever
    // firstMovable is 0 or more.
    boolean selected = index >= firstMovable;

    moveUp.setEnabled(index > firstMovable);
    moveDown.setEnabled(selected && (index < (model.getSize() - 1)));
    delete.setEnabled(selected);

  }

  protected List<T> buildList(Iterable<?> list, Transformer<T> transformer) {
    List<T> rel = new LinkedList<T>();
    for (Object object : list) {
      // Each element is converted in iteration order into a new list, and the argument itself is
      // left unchanged.
      rel.add(transformer.transform(object));
    }

    return rel;
  }
}
