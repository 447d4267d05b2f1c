/*
 * Swing editor for a wall-clock batch response schedule: a table of time-of-day and quantity rows,
 * plus enable, repeat-daily, send-all-at-once and end-time controls. setCompanionInfo stores the
 * controller and makes sure a companion exists. display builds the widgets once, then copies the
 * companion's settings into them. save runs isEditorValid and, only if it passes, writes the
 * widget state back through configureWallClockScheduler. The model and all widgets except the
 * enabled box are null until display has run setup, so validation and saving depend on display
 * being called first.
 */
package com.obvelor.lisa.vse.companion;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.lisa.editor.CompanionController;
import com.obvelor.lisa.editor.CustomCompanionEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchResponseThinkTimeEditor extends CustomCompanionEditor {
  private static final long serialVersionUID = 7440461652420398353L;
  @NonNls
  public static final String CLASS = "com.obvelor.lisa.vse.companion.BatchResponseThinkTimeEditor";
  private static final Logger log = LoggerFactory.getLogger(BatchResponseThinkTimeEditor.class);

  private static final String HELP_STRING = ModuleVSE.resources.get("BatchResponseThinkTimeEditor.HelpString");

  private CompanionController controller;
  private Model model;
  private BrandedTable table;
  private JCheckBox repeatDaily;
  private JCheckBox sendAllAtOnce;
  private JLabel scheduleEndTimeLabel;
  private JTextField scheduleEndTime;
  public static final String ENABLED_LABEL = "EnabledLabel";
  public static final String SEND_ALL_AT_ONCE_LABEL = "SendAllAtOnceLabel";
  public static final String SCHEDULE_END_TIME_LABEL = "ScheduleEndTimeLabel";

  /**
   * Built with the object and checked by default, unlike the other widgets, which are created in
   * setup.
   */
  private JCheckBox enabled = new JCheckBox(ModuleVSE.resources.get("BatchResponseThinkTimeEditor." + ENABLED_LABEL),
      true);
  /**
   * Makes sure setup builds the panel only once per editor, however often display is called.
   */
  private AtomicBoolean isSetup = new AtomicBoolean(false);

  @Override
  protected void setCompanionInfo(TestCaseInfo tc, CompanionController comp) {
    controller = comp;
    getOrCreateCompanion();
  }

  /**
   * Casts the controller's custom parameters to this companion type; when they are null, a new
   * companion is handed to controller.migrate with the current test case and then returned.
   */
  private BatchResponseThinkTimeCompanion getOrCreateCompanion() {
    BatchResponseThinkTimeCompanion result = (BatchResponseThinkTimeCompanion) controller.getCustomParameters();
    if (result == null) {
      log.debug("migrating a new companion");
      controller.migrate(controller.getTestCase(), result = new BatchResponseThinkTimeCompanion());
    }
    return result;
  }

  @Override
  public String getHelpString() {
    return HELP_STRING;
  }

  @Override
  public String isEditorValid() {
    String error = null;
    if (!enabled.isSelected()) {
      return null;
    }
    if (enabled.isSelected() && model.getPoints().size() == 0) {
      return ModuleVSE.resources.get("BatchResponseThinkTimeEditor.ErrorNoScheduleEntries");
    }
    List<ScheduleEntry> entries = model.getPoints();
    for (ScheduleEntry entry : entries) {
      if (entry.getTimeOfDayAsString().isEmpty() || !ScheduleEntry.isValidTimeString(entry.getTimeOfDayAsString())
          || entry.getSize() <= 0) {
        return ModuleVSE.resources.get("BatchResponseThinkTimeEditor.ErrorInvalidScheduleEntry",
            entry.getTimeOfDayAsString(), entry.getSize());
      }
    }
    // getPoints returns the model's live list, so this sorts the table rows in place; the last
    // element is then the latest time. For example, with entries 09:00 and 17:30, an end time of
    // 17:30 compares <= 0 and is rejected, while 18:00 passes.
    Collections.sort(entries);
    if (!sendAllAtOnce.isSelected()
        && (scheduleEndTime.getText() == null || scheduleEndTime.getText().isEmpty() || !ScheduleEntry
            .isValidTimeString(scheduleEndTime.getText().trim()))) {
      return ModuleVSE.resources.get("BatchResponseThinkTimeEditor.ErrorInvalidScheduleEndTime");
    }

    // the end time only applies when the entries are not sent all at once
    if (!sendAllAtOnce.isSelected()
        && TimeUtil.getTodaysDateTimeFromString(scheduleEndTime.getText().trim()).compareTo(
            TimeUtil.getTodaysDateTimeFromString(entries.get(entries.size() - 1).getTimeOfDayAsString())) <= 0) {
      return ModuleVSE.resources.get("BatchResponseThinkTimeEditor.ErrorIncorrectScheduleEndTime");
    }

    return error;
  }

  @Override
  public void display() {
    BatchResponseThinkTimeCompanion companion = getOrCreateCompanion();
    // getAndSet flips the flag and reports the old value in one step, so setup runs only on the
    // first display.
    if (!isSetup.getAndSet(true)) {
      setup();
    }
    enabled.setSelected(companion.isEnabled());
    model.setPoints(companion.getScheduleEntries());
    repeatDaily.setSelected(companion.isRepeatDaily());
    sendAllAtOnce.setSelected(companion.isSendAllAtOnce());
    scheduleEndTime.setText(companion.getScheduleEndTime());
    // Runs after the points are loaded so the column widths fit the loaded values.
    SwingMisc.autoResize(table.getTable());
  }

  @SuppressWarnings("serial")
  private void setup() {
    model = new Model();
    // The model is passed twice because it serves both as the table's data and as the handler for
    // the add, delete and move buttons.
    table = new BrandedTable(model, model, true,
        ModuleVSE.resources.get("BatchResponseThinkTimeEditor.ResponseScheduleLabel"));
    table.getButtonPanel().removeFind();
    setVisibleRowCount(24);

    repeatDaily = new JCheckBox(ModuleVSE.resources.get("BatchResponseThinkTimeEditor.RepeatDailyLabel"));
    sendAllAtOnce = new JCheckBox(ModuleVSE.resources.get("BatchResponseThinkTimeEditor." + SEND_ALL_AT_ONCE_LABEL),
        false);

    // Keeps the end-time field editable only while send-all-at-once is unchecked, which matches
    // isEditorValid ignoring the end time in that mode. It reacts only to state changes, so the
    // field starts enabled.
    sendAllAtOnce.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
          scheduleEndTime.setEnabled(false);
        } else {
          scheduleEndTime.setEnabled(true);
        }
      }
    });
    scheduleEndTimeLabel = new JLabel(
        ModuleVSE.resources.get("BatchResponseThinkTimeEditor." + SCHEDULE_END_TIME_LABEL));
    scheduleEndTime = new JTextField(5);

    // Components are placed by the constraint names passed to add, which the named expression
    // layout resolves.
    setLayout(new ExpressionLayout("BatchResponseCompanionEditor.layout"));
    add("enabled", enabled);
    add("table", table);
    add("looped", repeatDaily);
    add("sendAllAtOnce", sendAllAtOnce);
    add("scheduleEndTimeLabel", sendAllAtOnce);
    add("sendAllAtOnce", sendAllAtOnce);
    add("scheduleEndTimeLabel", scheduleEndTimeLabel);
    add("scheduleEndTime", scheduleEndTime);

    isSetup.set(true);
  }

  /**
   * Sets the preferred viewport height to rows times the row height and keeps the preferred width.
   * For example, a 16-pixel row height and 24 rows gives 384 pixels.
   */
  private void setVisibleRowCount(int rows) {
    JTable table = this.table.getTable();
    Dimension pref = table.getPreferredSize();
    pref.height = table.getRowHeight() * rows;
    table.setPreferredScrollableViewportSize(pref);
  }

  @Override
  public void save() {
    String msg = isEditorValid();
    if (msg == null) {
      BatchResponseThinkTimeCompanion companion = getOrCreateCompanion();
      companion.configureWallClockScheduler(enabled.isSelected(), repeatDaily.isSelected(), sendAllAtOnce.isSelected(),
          scheduleEndTime.getText().trim(), model.getPoints());
    } else {
      LisaGuiPanel.errorMsg(this, "Companion Config Error", msg);
    }
  }

  /**
   * Indexed by TIME and QUANTITY. COLUMN_TYPES must stay parallel to this array, and the Long type
   * makes the quantity column use a numeric editor.
   */
  private static final String[] COLUMN_NAMES = {
      ModuleVSE.resources.get("BatchResponseThinkTimeEditor.ColumnTime"),
      ModuleVSE.resources.get("BatchResponseThinkTimeEditor.ColumnQuantiry") };

  private static final Class<?>[] COLUMN_TYPES = {
      String.class,
      Long.class };

  static final int TIME = 0;
  static final int QUANTITY = 1;

  /**
   * Table model holding the schedule entries.
   */
  final class Model extends AbstractTableModel implements BrandedTableHandler {

    private static final long serialVersionUID = 670803306412333312L;
    /**
     * The list object is never replaced; setPoints clears and refills it, so references returned
     * by getPoints stay current.
     */
    private volatile List<ScheduleEntry> points = new LinkedList<ScheduleEntry>();

    Model() {

    }

    List<ScheduleEntry> getPoints() {
      return points;
    }

    /**
     * A null argument leaves the table empty instead of failing.
     */
    void setPoints(List<ScheduleEntry> receivedPoints) {
      points.clear();
      if (receivedPoints != null) {
        points.addAll(receivedPoints);
      }
      fireTableDataChanged();
    }

    @Override
    public void addRow(JTable table) {
      int row = points.size();
      String timestamp = "00:00";
      if (row > 0) {
        timestamp = points.get(row - 1).getTimeOfDayAsString();
      }
      points.add(new ScheduleEntry(timestamp, 0L));
      setVisibleRowCount(table.getRowCount());
      fireTableRowsInserted(row, row);
      SwingMisc.autoResize(table);
    }

    @Override
    public void delRow(JTable table) {
      delRow(table, -1);
    }

    /**
     * A null table falls back to the editor's own table, and a negative row means the selected
     * row. When nothing is selected, getSelectedRow gives -1 and nothing is removed.
     */
    private void delRow(JTable table, int row) {
      if (table == null) {
        table = BatchResponseThinkTimeEditor.this.table.getTable();
      }
      if (row < 0) {
        row = table.getSelectedRow();
      }
      if (row >= 0) {
        points.remove(row);
        setVisibleRowCount(table.getRowCount());
        fireTableRowsDeleted(row, row);
        SwingMisc.autoResize(table);
      }
    }

    @Override
    public void moveRowUp(JTable table) {
      int row = table.getSelectedRow();
      if (row > 0) {
        int row2 = row - 1;
        Collections.swap(points, row2, row);
        fireTableRowsUpdated(row2, row);
      }
    }

    @Override
    public void moveRowDown(JTable table) {
      // The upper bound stops the last row from being swapped past the end of the list.
      int row = table.getSelectedRow();
      if (row >= 0 && row < points.size() - 1) {
        int row2 = row + 1;
        Collections.swap(points, row, row2);
        fireTableRowsUpdated(row, row2);
      }
    }

    @Override
    public void dblClick(JTable onTable, int row, int col) {
    }

    @Override
    public int getRowCount() {
      return points.size();
    }

    @Override
    public int getColumnCount() {
      return COLUMN_NAMES.length;
    }

    @Override
    public String getColumnName(int column) {
      return COLUMN_NAMES[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
      return COLUMN_TYPES[column];
    }

    @Override
    public boolean isCellEditable(int row, int column) {
      return true;
    }

    @Override
    public Object getValueAt(int row, int column) {
      ScheduleEntry point = points.get(row);
      switch (column) {
        case TIME:
          return point.getTimeOfDayAsString();
        case QUANTITY:
          return Long.valueOf(point.getSize());
      }

      return point;
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
      ScheduleEntry point = points.get(row);
      boolean changed = false;
      switch (column) {
        case TIME:
          String text = (String) value;
          if (StrUtil.isEmpty(text)) {
            LisaGuiPanel.errorMsg(LisaFrame.getInstance(), "Error", "Time cannot be empty");
          } else {
            point.setTimeOfDay(text);
            changed = true;
          }
          break;
        case QUANTITY:
          Number number = (Number) value;
          if ((number == null) || (number.longValue() < 0)) {
            LisaGuiPanel.errorMsg(LisaFrame.getInstance(), "Error", "Quantity must be a positive integer");
          } else {
            point.setSize(number.longValue());
            changed = true;
          }
          break;
      }
      // Change events and the column resize happen only when a value was actually stored.
      if (changed) {
        fireTableCellUpdated(row, column);
        SwingMisc.autoResize(table.getTable());
      }
    }
  }
}
