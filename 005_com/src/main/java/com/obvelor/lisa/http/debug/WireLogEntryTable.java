/*
 * Shows wire log entries from a table model in a single headerless column that scrolls sideways
 * instead of squeezing long lines. The table tracks one width maximum over all entries and one per
 * appender source, both fed through updateWidth. When setSource or clearSource switches the
 * model's filter, the model returns selection intervals that replace the current selection. The
 * column's preferred width is then set from the matching maximum. resetWidth sets both kinds of
 * maximum back to zero.
 */
package com.obvelor.lisa.http.debug;

import com.ca.l2w.LAFUtil;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.swing.controls.ITKOJTable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Specialized {@link ITKOJTable} for logging
 */
public class WireLogEntryTable extends ITKOJTable {
  /**
   * The model reference
   */
  private final WireLogEntryTableModel model;
  /**
   * The current largest message width
   */
  private int maxWidth = 0;
  /**
   * The widths by source
   */
  private Map<HttpClientWireLogViewer.LogAppender, Integer> maxWidths = new HashMap<HttpClientWireLogViewer.LogAppender, Integer>();

  /**
   * Constructor
   *
   * @param model to use
   * 
   * @see WireLogEntryTableModel
   */
  public WireLogEntryTable(WireLogEntryTableModel model) {
    super(model);

    this.model = model;

    commonSetup();
  }

  @Override
  public boolean getScrollableTracksViewportWidth() {
    // Tracks the viewport only while the content is narrower than the parent, so short lines fill
    // the view and wide ones get a horizontal scrollbar; the table must already sit in a container
    // here.
    return (getPreferredSize().width < getParent().getWidth());
  }

  @Override
  public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
    int increment = super.getScrollableUnitIncrement(visibleRect, orientation, direction);

    // Sideways scrolling moves a fixed 16 pixels per step, while vertical steps keep the
    // superclass increment.
    if (orientation == SwingConstants.HORIZONTAL)
      increment = 16;

    return increment;
  }

  private void commonSetup() {
    TableColumnModel columnModel;
    TableColumn dataColumn;

    // No header
    columnModel = new DefaultTableColumnModel();
    dataColumn = new TableColumn(0);
    dataColumn.setHeaderValue(ModuleCore.resources.get("autogen.http.debug.WireLogEntryTable.str.0"));
    columnModel.addColumn(dataColumn);
    setColumnModel(columnModel);
    setTableHeader(null);

    // With auto resize off, the preferred widths set from the tracked maxima decide the column
    // width.
    setAutoResizeMode(AUTO_RESIZE_OFF);

    setDefaultRenderer(Object.class, new WireLogTableCellRenderer());
    setAutoscrolls(true);
    setShowGrid(false);
    setRowMargin(0);

    setBackground(LAFUtil.isDarkTheme() ? LAFUtil.EDITOR_BG_DARK : LAFUtil.EDITOR_BG);
    setSelectionBackground(LAFUtil.isDarkTheme() ? new Color(51, 51, 51) : new Color(200, 200, 200));

    setFillsViewportHeight(true);
  }

  /**
   * Clears the source for the {@link WireLogEntryTableModel}
   * 
   * @see WireLogEntryTableModel#clearSource(int[])
   */
  public void clearSource() {
    List<WireLogEntryTableModel.SelectionInterval> intervals;

    // The model turns the current view rows into intervals that fit the cleared view; the
    // selection is emptied and rebuilt from them.
    intervals = model.clearSource(getSelectedRows());

    getSelectionModel().clearSelection();

    for (WireLogEntryTableModel.SelectionInterval interval : intervals) {
      getSelectionModel().addSelectionInterval(interval.getStart(), interval.getEnd());
    }

    // Without a source, the width over all sources applies.
    getColumnModel().getColumn(0).setPreferredWidth(maxWidth);
  }

  /**
   * Sets the source for the {@link WireLogEntryTableModel}
   *
   * @param source to set
   * @see WireLogEntryTableModel#setSource(int[], HttpClientWireLogViewer.LogAppender)
   */
  public void setSource(HttpClientWireLogViewer.LogAppender source) {
    List<WireLogEntryTableModel.SelectionInterval> intervals;

    // A null source is handled exactly like clearing the source.
    if (source == null) {
      clearSource();
      return;
    }

    intervals = model.setSource(getSelectedRows(), source);

    getSelectionModel().clearSelection();

    for (WireLogEntryTableModel.SelectionInterval interval : intervals) {
      getSelectionModel().addSelectionInterval(interval.getStart(), interval.getEnd());
    }

    // A source seen for the first time starts at width 0, so the lookup below never unboxes a
    // missing value.
    if (!maxWidths.containsKey(source))
      maxWidths.put(source, 0);

    getColumnModel().getColumn(0).setPreferredWidth(maxWidths.get(source));
  }

  /**
   * Updates the width for the column widths
   *
   * @param logEntry which carries the info
   * @param preferred the new preferred size
   */
  public void updateWidth(WireLogEntry logEntry, Dimension preferred) {
    // Each width includes the intercell spacing, e.g. a preferred width of 300 with a spacing of 1
    // records 301.
    maxWidth = StrictMath.max(maxWidth, preferred.width + getIntercellSpacing().width);

    if (!maxWidths.containsKey(logEntry.getSource()))
      maxWidths.put(logEntry.getSource(), 0);

    maxWidths.put(logEntry.getSource(), StrictMath.max(maxWidths.get(logEntry.getSource()), preferred.width + getIntercellSpacing().width));

    // Only the visible view's width changes the column; an entry from a different source just
    // raises that source's stored maximum.
    if (model.getSource() == null)
      getColumnModel().getColumn(0).setPreferredWidth(maxWidth);
    else if (model.getSource() == logEntry.getSource()) {
      getColumnModel().getColumn(0).setPreferredWidth(maxWidths.get(model.getSource()));
    }
  }

  /**
   * Resets the width of the column
   */
  public void resetWidth() {
    maxWidth = 0;

    // Keys are kept and set to zero, so a later setSource still finds a value for every known
    // source.
    for (HttpClientWireLogViewer.LogAppender logAppender : maxWidths.keySet()) {
      maxWidths.put(logAppender, 0);
    }

    // After a reset the column is only as wide as the intercell spacing.
    getColumnModel().getColumn(0).setPreferredWidth(maxWidth + getIntercellSpacing().width);
  }
}
