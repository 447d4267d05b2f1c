package com.obvelor.lisa.http.debug;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Shows the entries of a {@link WireLogEntryModel} from one source, or from all sources when no
 * source is set.
 */
public class WireLogEntryTableModel extends AbstractTableModel {

  /**
   * A range of rows, both ends included.
   */
  public static class SelectionInterval {
    private final int start;
    private int end;

    SelectionInterval(int start, int end) {
      this.start = start;
      this.end = end;
    }

    public int getStart() {
      return start;
    }

    public int getEnd() {
      return end;
    }
  }

  private final WireLogEntryModel model;
  private HttpClientWireLogViewer.LogAppender source;
  private List<WireLogEntry> rows = new ArrayList<WireLogEntry>();

  public WireLogEntryTableModel(WireLogEntryModel model) {
    this.model = model;
    model.addChangeListener(e -> refresh());
  }

  public WireLogEntryModel getModel() {
    return model;
  }

  public HttpClientWireLogViewer.LogAppender getSource() {
    return source;
  }

  /**
   * Shows only the entries of the source.
   *
   * @param selectedRows the rows selected now
   * @return the rows where the selected entries that are still shown now are
   */
  public List<SelectionInterval> setSource(int[] selectedRows, HttpClientWireLogViewer.LogAppender source) {
    List<WireLogEntry> selected = new ArrayList<WireLogEntry>();
    for (int row : selectedRows) {
      selected.add(rows.get(row));
    }
    this.source = source;
    refresh();

    List<SelectionInterval> intervals = new ArrayList<SelectionInterval>();
    SelectionInterval last = null;
    for (int row = 0; row < rows.size(); row++) {
      if (!selected.contains(rows.get(row)))
        continue;
      if (last != null && last.end == row - 1) {
        last.end = row;
      } else {
        last = new SelectionInterval(row, row);
        intervals.add(last);
      }
    }
    return intervals;
  }

  /**
   * Shows the entries of all sources.
   *
   * @see #setSource(int[], HttpClientWireLogViewer.LogAppender)
   */
  public List<SelectionInterval> clearSource(int[] selectedRows) {
    return setSource(selectedRows, null);
  }

  private void refresh() {
    List<WireLogEntry> shown = new ArrayList<WireLogEntry>();
    for (WireLogEntry entry : model.getEntries()) {
      if (source == null || entry.getSource() == source)
        shown.add(entry);
    }
    rows = shown;
    fireTableDataChanged();
  }

  public int getRowCount() {
    return rows.size();
  }

  public int getColumnCount() {
    return 1;
  }

  public Object getValueAt(int rowIndex, int columnIndex) {
    return rows.get(rowIndex);
  }
}
