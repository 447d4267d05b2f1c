/*
 * Edits a think-scale timeline held by a CompanionController: a duration, a looped flag and an
 * ordered list of transition points, each with a delay text and a think scale. setCompanionInfo
 * stores the controller and makes sure a companion exists. display builds the Swing parts on its
 * first call, then copies the companion's values into the graph, the table model and the checkbox;
 * save copies them back. The inner Model is the table's model and also its button handler, and the
 * graph is built on the same Model. A row's offset is never stored; it is summed from the delays
 * of that row and every row before it.
 */
package com.obvelor.lisa.vse;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.lisa.editor.CompanionController;
import com.obvelor.lisa.editor.CustomCompanionEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Editor for the ThinkScaleCompanion.
 */
public final class ThinkScaleCompanionEditor extends CustomCompanionEditor { 
  @NonNls
  public static final String CLASS = "com.obvelor.lisa.vse.ThinkScaleCompanionEditor";

  /**
   * Set by setCompanionInfo; display and save reach the companion only through it, so it must be
   * set before either runs.
   */
  private CompanionController controller;

  /**
   * Stays null until the first display; setup sets model, graph, table and looped together, so
   * this one null check stands for all four.
   */
  private Model model;
  private ThinkScaleGraph graph;
  private BrandedTable table;
  private JCheckBox looped;

  public ThinkScaleCompanionEditor() {
  }

  @Override
  public String getHelpString() {
    return null;
  }

  @Override
  protected void setCompanionInfo(TestCaseInfo tc, CompanionController comp) {
    this.controller = comp;
    getOrCreateCompanion();
  }

  private ThinkScaleCompanion getOrCreateCompanion() {
    // Read from the controller on each call rather than cached, so display and save work on
    // whatever the controller holds at that moment.
    ThinkScaleCompanion result = (ThinkScaleCompanion)this.controller.getCustomParameters();

    if (result == null) {
      // Nothing is stored yet, so a fresh companion is handed to controller.migrate along with the
      // test case, and that fresh instance is returned.
      this.controller.migrate(this.controller.getTestCase(), result = new ThinkScaleCompanion());
    }
    return result;
  }

  @Override
  public void display() {
    ThinkScaleCompanion companion = getOrCreateCompanion();

    if (this.model == null) {
      // first call: build the components and the layout
      setup();
    }

    this.graph.setDuration(companion.getDuration());
    // The model clears its own list and copies in the companion's points, so rows added, removed
    // or reordered in the table reach the companion only through save.
    this.model.setTransitionPoints(companion.getTransitionPoints());
    this.looped.setSelected(companion.isLooped());
    SwingMisc.autoResize(this.table.getTable());
  }

  private void setup() {
    this.model = new Model();
    this.graph = new ThinkScaleGraph(this.model);
    // The model is passed twice because it serves both as the table model and as the
    // BrandedTableHandler behind the add, delete and move buttons.
    this.table = new BrandedTable(this.model, this.model, true, ModuleLegacy.resources.get("com.obvelor.lisa.vse.ThinkScaleCompanionEditor.points"));
    this.looped = new JCheckBox(ModuleLegacy.resources.get("com.obvelor.lisa.vse.ThinkScaleCompanionEditor.looped"));

    // setVisibleRowCount reads this.table, so it must run after the table has been created.
    setVisibleRowCount(10);
    this.table.getButtonPanel().removeFind();
    // With AUTO_RESIZE_OFF the JTable does not stretch its columns to fill the viewport width, so
    // wide columns scroll horizontally instead.
    this.table.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    this.looped.setMargin(new Insets(0, 0, 0, 0));

    setLayout(new ExpressionLayout());
    // The constraints chain the parts from top to bottom: title, graph below it, table between
    // graph and checkbox, and the checkbox at the parent's bottom edge; the first three span to
    // the parent's right edge.
    add(ClientUtils.makeTitleLabel(ModuleLegacy.resources.get("com.obvelor.lisa.vse.ThinkScaleCompanionEditor.timeline")), "name = 'title'; place: rx = parent.rx");
    add(new JScrollPane(this.graph), "name = 'graph'; y = title.by; place: rx = parent.rx; by = table.y");
    add(this.table, "name = 'table'; size: y = graph.by; place: y = looped.y - h - 2; rx = parent.rx");
    add(this.looped, "name = 'looped'; size: y = table.by + 2; place: y = parent.by - h");
  }

  private void setVisibleRowCount(int rows) {
    JTable table = this.table.getTable();
    Dimension pref = table.getPreferredSize();

    // Only the height changes: a row height of 16 and 10 rows ask for a 160-pixel viewport, while
    // the width stays the table's preferred width.
    pref.height = table.getRowHeight() * rows;
    table.setPreferredScrollableViewportSize(pref);
  }

  @Override
  public String isEditorValid() {
    return null;
  }

  @Override
  public void save() {
    ThinkScaleCompanion companion = getOrCreateCompanion();

    companion.setDuration(this.graph.getDuration());
    companion.setLooped(this.looped.isSelected());
    // The list the companion returns is cleared and refilled from the model rather than replaced.
    companion.getTransitionPoints().clear();
    companion.getTransitionPoints().addAll(this.model.getTransitionPoints());
  }

  // --------------------------------------------------------------------------
  // inner classes

  private static final String[] COLUMN_NAMES = {
    ModuleLegacy.resources.get("com.obvelor.lisa.vse.ThinkScaleCompanionEditor.offset"),
    ModuleLegacy.resources.get("com.obvelor.lisa.vse.ThinkScaleCompanionEditor.delay"),
    ModuleLegacy.resources.get("com.obvelor.lisa.vse.ThinkScaleCompanionEditor.scale")
  };

  /**
   * Integer for the scale column lets JTable pick its number renderer and editor, so setValueAt
   * gets a Number there and text for the other two columns.
   */
  private static final Class<?>[] COLUMN_TYPES = {
    String.class, String.class, Integer.class
  };

  /**
   * Column indices used by getValueAt, setValueAt and isCellEditable; their order must match
   * COLUMN_NAMES and COLUMN_TYPES.
   */
  static final int OFFSET = 0;
  static final int DELAY  = 1;
  static final int SCALE  = 2;

  /**
   * Row index equals list index, and offsets come from list order, so inserting or removing a
   * point shifts the offset of every later row.
   */
  final class Model extends AbstractTableModel implements BrandedTableHandler {

    private List<TransitionPoint> points = new ArrayList<TransitionPoint>();

    Model() {
    }

    List<TransitionPoint> getTransitionPoints() {
      return this.points;
    }

    void setTransitionPoints(List<TransitionPoint> points) {
      this.points.clear();
      if (points != null) {
        this.points.addAll(points);
      }
      fireTableDataChanged();
    }

    void setInitialThinkScale(int thinkScale) {
      // A new first row is needed when there are no points or the first point has a nonzero delay;
      // otherwise row 0 already has offset 0, and only its scale is changed through setValueAt,
      // which shows an error and changes nothing if the scale is negative.
      if (this.points.size() == 0 || this.points.get(0).getDelay() != 0) {
        this.points.add(0, new TransitionPoint("0t", thinkScale));
        fireTableRowsInserted(0, 0);
      } else {
        setValueAt(new Integer(thinkScale), 0, SCALE);
      }
    }

    // BrandedTableHandler
    @Override
    public void addRow(JTable table) {
      int row = this.points.size();
      long duration = graph.getDurationNumber();
      // With no rows, getTSOffset(-1) sums nothing and returns 0, so delta is the whole duration.
      long offset = getTSOffset(this.points.size() - 1);
      long delta = duration - offset;

      // The new point lands halfway between the last offset and the end: a duration of 10000 with
      // a last offset of 6000 gives delta 4000, delay 2000 and offset 8000, with scale 100. A
      // delta of zero or less leaves no room, so nothing is added.
      if (delta > 0) {
        this.points.add(new TransitionPoint(ThinkScaleCompanion.toTSString(delta/2), 100));
        fireTableRowsInserted(row, row);
        SwingMisc.autoResize(table);
      }
    }

    // BrandedTableHandler
    @Override
    public void delRow(JTable table) {
      delRow(table, -1);
    }

    /**
     * The duration dialog also calls this, passing a null table and an explicit row. A null table
     * means the editor's own table, and a negative row falls back to the selected row; that is -1
     * when nothing is selected, and then nothing is removed.
     */
    void delRow(JTable table, int row) {
      if (table == null) {
        table = ThinkScaleCompanionEditor.this.table.getTable();
      }
      if (row < 0) {
        row = table.getSelectedRow();
      }
      if (row >= 0) {
        this.points.remove(row);
        fireTableRowsDeleted(row, row);
        SwingMisc.autoResize(table);
      }
    }

    // BrandedTableHandler
    @Override
    public void moveRowUp(JTable table) {
      // Row 0 has no row above it, so the request is ignored.
      int row = table.getSelectedRow();
      if (row > 0) {
        int above = row-1;
        Collections.swap(this.points, above, row);
        // Only the two swapped rows need refreshing: the lower row's offset still sums the same
        // delays, and later rows are unaffected.
        fireTableRowsUpdated(above, row);
      }
    }

    // BrandedTableHandler
    @Override
    public void moveRowDown(JTable table) {
      // The last row has no row below it, so the request is ignored.
      int row = table.getSelectedRow();
      // As in moveRowUp, the swap leaves the lower row's offset and all later offsets unchanged.
      if (row >= 0 && row < this.points.size() - 1) {
        int below = row+1;
        Collections.swap(this.points, row, below);
        fireTableRowsUpdated(row, below);
      }
    }

    public void dblClick(JTable table, int row, int col) {
      // nothing here for now
    }

    @Override
    public int getRowCount() {
      return this.points.size();
    }

    @Override
    public int getColumnCount() {
      return COLUMN_NAMES.length;
    }

    @Override
    public String getColumnName(int col) {
      return COLUMN_NAMES[col];
    }

    @Override
    public Class<?> getColumnClass(int col) {
      return COLUMN_TYPES[col];
    }

    @Override
    public Object getValueAt(int row, int col) {
      TransitionPoint point = this.points.get(row);
      
      switch (col) {
        // The offset is computed on every read, never stored.
        case OFFSET: return formatOffset(row);
        case DELAY:  return point.getDelayText();
        case SCALE:  return new Integer(point.getThinkScale());
        default:     return point;
      }
    }

    /**
     * Sums the delays of rows 0 through row, so row 0's offset is its own delay; a negative row
     * returns 0.
     */
    long getTSOffset(int row) {
      long offset = 0;

      for (int loop = 0; loop <= row; ++loop) {
        offset += this.points.get(loop).getDelay();
      }
      return offset;
    }

    String getToolTipText(int row) {
      return formatOffset(row) + ": " + this.points.get(row).getDelayText();
    }

    /**
     * Treats the offset as milliseconds: 3723004 becomes "01:02:03.004", and a day or more adds a
     * prefix such as "1d, ".
     */
    private String formatOffset(int row) {
      StringBuilder buffer = new StringBuilder();
      long offset = getTSOffset(row);
      long millis = offset % 1000 ; offset /= 1000;
      long seconds = offset % 60  ; offset /=   60;
      long minutes = offset % 60  ; offset /=   60;
      long hours = offset % 24    ; offset /=   24;
      long days = offset          ;

      if (days > 0) {
        buffer.append(days).append("d, ");
      }
      appendNumber(buffer, hours, 2, ':');
      appendNumber(buffer, minutes, 2, ':');
      appendNumber(buffer, seconds, 2, '.');
      appendNumber(buffer, millis, 3, ' ');
      return buffer.toString();
    }

    /**
     * Zeros are inserted at start until the field is digits wide, and a longer number is kept
     * whole. A space suffix means no suffix, which is how the millis field ends the text.
     */
    private void appendNumber(StringBuilder buffer, long number, int digits, char suffix) {
      int start = buffer.length();
      int target = start + digits;

      buffer.append(number);
      while (buffer.length() < target) {
        buffer.insert(start, '0');
      }
      if (suffix != ' ') {
        buffer.append(suffix);
      }
    }

    @Override
    public boolean isCellEditable(int row, int col) {
      // The offset is derived from the delays, so only delay and scale can be edited.
      return col != OFFSET;
    }

    /**
     * Splits the point at row in two: the point keeps its row, takes the given delay and the new
     * scale, and a new point after it takes the remaining delay and the old scale. A point with
     * delay 5000 and scale 80, split at 2000 to scale 120, becomes 2000/120 then 3000/80; the
     * second part ends at the old offset, so later offsets stay put.
     */
    void leftSplit(int row, long delay, int thinkScale) {
      TransitionPoint point = this.points.get(row);
      long fullDelay = point.getDelay();
      int oldThinkScale = point.getThinkScale();
      int next = row + 1;

      point.setDelayText(ThinkScaleCompanion.toTSString(delay));
      point.setThinkScale(thinkScale);
      this.points.add(next, new TransitionPoint(ThinkScaleCompanion.toTSString(fullDelay - delay), oldThinkScale));
      fireTableRowsUpdated(row, row);
      fireTableRowsInserted(next, next);
    }

    /**
     * Mirror of leftSplit: the original point keeps its scale and takes the given delay, and a new
     * point with the remaining delay and the given scale goes before it. Delay 5000 and scale 80,
     * split at 2000 with scale 120, becomes 3000/120 then 2000/80, and the original point's offset
     * is unchanged.
     */
    void rightSplit(int row, long delay, int thinkScale) {
      TransitionPoint point = this.points.get(row);
      long fullDelay = point.getDelay();
      int next = row + 1;

      point.setDelayText(ThinkScaleCompanion.toTSString(delay));
      this.points.add(row, new TransitionPoint(ThinkScaleCompanion.toTSString(fullDelay - delay), thinkScale));
      // The insert at row pushes the original point down to next, which is why next gets the
      // update event.
      fireTableRowsInserted(row, row);
      fireTableRowsUpdated(next, next);
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
      TransitionPoint point = this.points.get(row);
      boolean changed = false;

      switch (col) {
        case DELAY: {
          String text = (String)value;

          // A delay is accepted only if it is non-empty and fromTSString parses it; otherwise an
          // error dialog appears and the point keeps its old text.
          if (!StrUtil.isEmpty(text) && ThinkScaleCompanion.fromTSString(text) != null) {
            point.setDelayText(text);
            changed = true;
          } else {
            LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleLegacy.resources.get("com.obvelor.lisa.vse.ThinkScaleCompanionEditor.error.title"), ModuleLegacy.resources.get("com.obvelor.lisa.vse.ThinkScaleCompanionEditor.bad.delay"));
          }
          break;
        }

        case SCALE: {
          Number number = (Number)value;
          // A null value maps to -1, so it is rejected along with negative scales; zero is
          // accepted.
          int scale = (number == null) ? -1 : number.intValue();

          if (scale >= 0) {
            point.setThinkScale(scale);
            changed = true;
          } else {
            LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleLegacy.resources.get("com.obvelor.lisa.vse.ThinkScaleCompanionEditor.error.title"), ModuleLegacy.resources.get("com.obvelor.lisa.vse.ThinkScaleCompanionEditor.bad.scale"));
          }
          break;
        }
      }

      // changed stays false for a rejected value or any other column, so no event fires then.
      if (changed) {
        fireTableCellUpdated(row, col);

        // A new delay moves the offset of this row and of every row after it, so each of their
        // offset cells is refreshed.
        if (col == DELAY) {
          for (int loop = row; loop < this.points.size(); ++loop) {
            fireTableCellUpdated(loop, OFFSET);
          }
        }

        SwingMisc.autoResize(ThinkScaleCompanionEditor.this.table.getTable());
      }
    }
  } // Model

}
