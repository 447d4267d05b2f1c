package com.obvelor.lisa.editor;

import com.obvelor.lisa.test.TestEvent;
import com.obvelor.util.netbeans.NetBeansEditorPanel;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * The events of a step of an interactive run: event, time, short text and step; the long text of the
 * selected event is shown in the editor panel given.
 */
public class WalkThruEventTable extends JTable {

	private static final long serialVersionUID = 1L;

	private final EventModel model = new EventModel();
	private final NetBeansEditorPanel longEvent;

	public WalkThruEventTable(NetBeansEditorPanel longEvent) {
		this.longEvent = longEvent;
		setModel(model);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		getSelectionModel().addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting()) {
				showLongText();
			}
		});
	}

	/** Shows these events (none for null). */
	public void refresh(List<TestEvent> events) {
		model.setEvents(events);
		showLongText();
	}

	private void showLongText() {
		if (longEvent == null) {
			return;
		}
		int row = getSelectedRow();
		TestEvent e = row < 0 ? null : model.events.get(convertRowIndexToModel(row));
		longEvent.setText(e == null || e.getLongDesc() == null ? "" : e.getLongDesc());
	}

	/** The events: first column the event (its name), then time, short text and step. */
	private static class EventModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		// column names are the event's own field names
		private static final String[] COLUMNS = { TestEvent.eventFields[5], TestEvent.eventFields[6], TestEvent.eventFields[7], TestEvent.eventFields[9] };

		private List<TestEvent> events = new ArrayList<TestEvent>();

		void setEvents(List<TestEvent> events) {
			this.events = events == null ? new ArrayList<TestEvent>() : new ArrayList<TestEvent>(events);
			fireTableDataChanged();
		}

		public int getRowCount() {
			return events.size();
		}

		public int getColumnCount() {
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int column) {
			return COLUMNS[column];
		}

		public Object getValueAt(int row, int column) {
			TestEvent e = events.get(row);
			switch (column) {
			case 0:
				return e.getEvent();
			case 1:
				return e.getTimestamp() == null ? "" : DateFormat.getTimeInstance(DateFormat.MEDIUM).format(e.getTimestamp());
			case 2:
				return e.getShortDesc();
			default:
				return e.getStepName();
			}
		}
	}
}
