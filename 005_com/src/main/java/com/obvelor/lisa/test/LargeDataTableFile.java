package com.obvelor.lisa.test;

import com.obvelor.util.swing.controls.Label;
import com.obvelor.util.swing.controls.ProgressBar;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The table of a large data set (.lds): named columns and rows that can each be enabled or
 * disabled. The file is UTF-8 text: the first line holds the column names, every further line a
 * row, its enabled flag (1 or 0) first; the fields of a line are separated by tabs, and a
 * backslash, tab, carriage return or line feed in a value is written as \\, \t, \r or \n.
 */
public class LargeDataTableFile {

	private String fileName;
	private String[] columnNames;
	private List<String[]> rows = new ArrayList<String[]>();
	private List<Boolean> enabled = new ArrayList<Boolean>();
	private boolean editMode;
	private boolean edited;

	/**
	 * A new table of the given number of columns, to be filled and written with finalizeContent.
	 */
	public LargeDataTableFile(int columnCount) {
		columnNames = new String[columnCount];
		Arrays.fill(columnNames, "");
	}

	/**
	 * Reads the table of a file.
	 */
	public LargeDataTableFile(String fileName) throws IOException {
		this.fileName = fileName;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
			String line = in.readLine();
			columnNames = line == null ? new String[0] : split(line, 0);
			while ((line = in.readLine()) != null) {
				String[] fields = split(line, columnNames.length + 1);
				enabled.add(!"0".equals(fields[0]));
				rows.add(Arrays.copyOfRange(fields, 1, fields.length));
			}
		}
	}

	/**
	 * Allows the table to be changed and written back to its file with commitEdits.
	 */
	public void setEditMode() {
		editMode = true;
	}

	public void close() {
		rows = new ArrayList<String[]>();
		enabled = new ArrayList<Boolean>();
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	public int getRowCount() {
		return rows.size();
	}

	public String getColumnName(int column) {
		return columnNames[column];
	}

	public void setColumnName(int column, String name) {
		columnNames[column] = name == null ? "" : name;
		edited = true;
	}

	public void addColumn(int column, String name) {
		List<String> names = new ArrayList<String>(Arrays.asList(columnNames));
		names.add(column, name == null ? "" : name);
		columnNames = names.toArray(new String[names.size()]);
		for (int i = 0; i < rows.size(); i++) {
			List<String> row = new ArrayList<String>(Arrays.asList(rows.get(i)));
			row.add(column, "");
			rows.set(i, row.toArray(new String[row.size()]));
		}
		edited = true;
	}

	public void deleteColumn(int column) {
		List<String> names = new ArrayList<String>(Arrays.asList(columnNames));
		names.remove(column);
		columnNames = names.toArray(new String[names.size()]);
		for (int i = 0; i < rows.size(); i++) {
			List<String> row = new ArrayList<String>(Arrays.asList(rows.get(i)));
			row.remove(column);
			rows.set(i, row.toArray(new String[row.size()]));
		}
		edited = true;
	}

	public void addRow(boolean isEnabled) {
		addRow(isEnabled, new String[0]);
	}

	/**
	 * Adds a row; missing values are empty, values beyond the columns are dropped.
	 */
	public void addRow(boolean isEnabled, String[] values) {
		String[] row = new String[columnNames.length];
		for (int i = 0; i < row.length; i++) {
			row[i] = (values != null && i < values.length && values[i] != null) ? values[i] : "";
		}
		rows.add(row);
		enabled.add(isEnabled);
		edited = true;
	}

	public void deleteRow(int row) {
		rows.remove(row);
		enabled.remove(row);
		edited = true;
	}

	public void swapRows(int row1, int row2) {
		String[] r = rows.get(row1);
		rows.set(row1, rows.get(row2));
		rows.set(row2, r);
		Boolean e = enabled.get(row1);
		enabled.set(row1, enabled.get(row2));
		enabled.set(row2, e);
		edited = true;
	}

	public String getCellValue(int row, int column) throws IOException {
		return rows.get(row)[column];
	}

	public void setCellValue(String value, int row, int column) {
		rows.get(row)[column] = value == null ? "" : value;
		edited = true;
	}

	public boolean isEnabled(int row) {
		return enabled.get(row);
	}

	public void setEnabled(int row, boolean isEnabled) {
		enabled.set(row, isEnabled);
		edited = true;
	}

	/**
	 * @param mapping for each column to write, the index of the column it comes from
	 * @return true when the table was changed or its columns are to be reordered
	 */
	public boolean hasOutstandingEdits(int[] mapping) {
		for (int i = 0; i < mapping.length; i++) {
			if (mapping[i] != i) {
				return true;
			}
		}
		return edited || mapping.length != columnNames.length;
	}

	/**
	 * Writes the table, its columns in the order of the mapping, back to its file.
	 * 
	 * @param label shows the step, or null
	 * @param progress shows the rows written, or null
	 */
	public void commitEdits(int[] mapping, Label label, ProgressBar progress) throws IOException {
		if (!editMode || fileName == null) {
			throw new IllegalStateException(String.valueOf(fileName));
		}
		String[] names = new String[mapping.length];
		for (int i = 0; i < mapping.length; i++) {
			names[i] = columnNames[mapping[i]];
		}
		for (int r = 0; r < rows.size(); r++) {
			String[] row = new String[mapping.length];
			for (int i = 0; i < mapping.length; i++) {
				row[i] = rows.get(r)[mapping[i]];
			}
			rows.set(r, row);
		}
		columnNames = names;
		if (label != null) {
			label.setText(fileName);
		}
		if (progress != null) {
			progress.setMaximum(rows.size());
		}
		try (OutputStream out = new FileOutputStream(fileName)) {
			write(out, progress);
		}
		edited = false;
	}

	/**
	 * Writes the table to the stream, which stays open.
	 */
	public void finalizeContent(OutputStream out) throws IOException {
		write(out, null);
	}

	private void write(OutputStream out, ProgressBar progress) throws IOException {
		Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		writeLine(w, null, columnNames);
		for (int r = 0; r < rows.size(); r++) {
			writeLine(w, enabled.get(r) ? "1" : "0", rows.get(r));
			if (progress != null) {
				progress.bump();
			}
		}
		w.flush();
	}

	private static void writeLine(Writer w, String first, String[] fields) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (first != null) {
			sb.append(first);
		}
		for (int i = 0; i < fields.length; i++) {
			if (first != null || i > 0) {
				sb.append('\t');
			}
			String f = fields[i] == null ? "" : fields[i];
			sb.append(f.replace("\\", "\\\\").replace("\t", "\\t").replace("\r", "\\r").replace("\n", "\\n"));
		}
		w.write(sb.append('\n').toString());
	}

	/**
	 * @return the fields of the line, at least minFields of them
	 */
	static String[] split(String line, int minFields) {
		List<String> fields = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '\t') {
				fields.add(sb.toString());
				sb.setLength(0);
			} else if (c == '\\' && i + 1 < line.length()) {
				char n = line.charAt(++i);
				sb.append(n == 't' ? '\t' : n == 'r' ? '\r' : n == 'n' ? '\n' : n);
			} else {
				sb.append(c);
			}
		}
		fields.add(sb.toString());
		while (fields.size() < minFields) {
			fields.add("");
		}
		return fields.toArray(new String[fields.size()]);
	}
}
