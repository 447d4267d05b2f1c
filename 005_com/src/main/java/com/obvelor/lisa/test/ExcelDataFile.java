/*
 * Loads one sheet of an Excel workbook into memory as rows of column-numbered cells, takes the
 * first row read as the column titles, and serves the other rows as title-to-value records.
 * Initialization resolves the location through test-case properties, opens the workbook, collects
 * sheet names, reads the chosen sheet and then drops the workbook. Records come one at a time
 * through getRecord, as pages through getRecords, or as the first row matching a query of
 * name=value pairs. String values are run through test-state property parsing before they are
 * returned. The shared state is the titles table and collectionObj; readCurrentSheet fills them,
 * the record methods read them and destroy clears them.
 */
package com.obvelor.lisa.test;

import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;
import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.dtodatasets.XLSDTODataSetEditor;
import com.obvelor.lisa.dynexec.dtodatasets.XLSUtils;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.utils.DataSetQueryUtils;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.InputDialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.w3c.dom.Element;

/**
 * Data set backed by a sheet of an Excel document. The first non blank row of
 * the sheet holds the column titles, the following rows hold the records.
 */
@com.obvelor.lisa.annotations.DataSet(nameKey = "com.obvelor.lisa.test.ExcelDataFile.name", descriptionKey = "com.obvelor.lisa.test.ExcelDataFile.description", moduleKey = "com.obvelor.lisa.core.ModuleCore", category = "knowndatasets", controller = "com.obvelor.lisa.editor.DataSetController", editor = "com.obvelor.lisa.editor.ExcelDataSetEditor")
public class ExcelDataFile extends DataSetImpl implements DataSetBatch {
	/**
	 * Static logger used by every instance; debug output is guarded by isDebugEnabled so messages
	 * are only built when needed.
	 */
	protected static Log cat = LogFactory
			.getLog("com.obvelor.lisa.test.ExcelDataFile");
	/** location key */
	@NonNls
	public static final String LOCATION = "location";
	/** sheet name key */
	@NonNls
	public static final String SHEETNAME = "sheetname";

	/**
	 * Stands in for the test state when a caller passes null, so record building always has a map
	 * to copy.
	 */
	private static final Map<Serializable, Serializable> EMPTY_TEST_STATE = Collections
			.emptyMap();
	/**
	 * Built once at class load and reused by every call that passes a null test state, which
	 * avoids making a new TestExec for each such call.
	 */
	private static final TestExec EMPTY_TEST_EXEC = createTestExec(EMPTY_TEST_STATE);

	/**
	 * Held only while a sheet is being read; readCurrentSheet sets it back to null, so later reads
	 * reopen the file.
	 */
	private Workbook wbObj = null;
	/**
	 * Filled either from the open workbook by generateSheetNames or from the sheet parameter's
	 * choice list; getSheetNo searches it by name.
	 */
	private String[] workSheetNames;
	private String loc;
	private String sheet_name;
	/**
	 * Data rows with the header row removed. Each inner vector holds only cells that exist in the
	 * sheet, tagged with zero-based column numbers, so a vector position need not equal a column
	 * number. Null before a sheet is read, after an empty sheet and after destroy.
	 */
	private Vector<Vector<CellValue>> collectionObj = null;
	// column number -> column title -> title cell
	private Table<Integer, String, CellValue> titles = TreeBasedTable.create();

	/**
	 * Column number to title map, built on first use by ensureColumnNamesRow and guarded by
	 * synchronizing on the map itself. It is never cleared, so it keeps the titles that were
	 * present at first use.
	 */
	private Map<Integer, String> columnNamesRow = new HashMap<Integer, String>();
	/**
	 * Set after the first successful checkValid in getNextRecord, so that check runs once per
	 * instance rather than on every record.
	 */
	private boolean haveCheckedValidAtRuntime = false;

	/** Empty constructor. */
	public ExcelDataFile() throws RemoteException {
		super();
	}

	public synchronized void setLocation(String loc) {
		this.loc = loc;
	}

	public synchronized String getLocation() {
		return loc;
	}

	public synchronized void setSheetName(String sheet_name) {
		this.sheet_name = sheet_name;
	}

	public synchronized String getSheetName() {
		return sheet_name;
	}

	@Override
	public synchronized String getTypeName() {
		return ModuleLegacy.resources.get("test.exceldatafile.typeNameMsg",
				new String[0]);
	}

	/**
	 * Copies the title cells in the table's iteration order, which a TreeBasedTable sorts by
	 * column number.
	 */
	@Deprecated
	public synchronized Vector<CellValue> getTitles() {
		return new Vector<CellValue>(titles.values());
	}

	public synchronized Collection<CellValue> getTitleCellValues() {
		// Read-only view backed by the live table, so titles added later show through it.
		return Collections.unmodifiableCollection(titles.values());
	}

	public synchronized Vector<Vector<CellValue>> getCollectionObj() {
		// Hands out the field itself, so a caller that changes the vector changes this data set's
		// rows.
		return collectionObj;
	}

	public synchronized void setCollectionObj(
			Vector<Vector<CellValue>> collectionObj) {
		this.collectionObj = collectionObj;
	}

	public synchronized String[] getWorkSheetNames() {
		return workSheetNames;
	}

	public synchronized void setWorkSheetNames(String[] workSheetNames) {
		this.workSheetNames = workSheetNames;
	}

	/** Updates the sheet names property. */
	private synchronized void generateSheetNames() {
		// Without an open workbook the previous sheet names are left as they were.
		if (wbObj != null) {
			int totalNoOfSheets = wbObj.getNumberOfSheets();
			workSheetNames = new String[totalNoOfSheets];
			for (int i = 0; i < totalNoOfSheets; i++) {
				workSheetNames[i] = wbObj.getSheetName(i);
				if (cat.isDebugEnabled()) {
					cat.debug("generateSheetNamed() : SHEET NAME :"
							+ wbObj.getSheetName(i));
				}
			}
		}
	}

	/**
	 * Makes a new workbook.
	 */
	private synchronized void getWorkBook() throws TestRunException {
		// Opens the workbook with no file-not-found dialog; the boolean result is dropped here.
		getWorkBook(false);
	}

	/**
	 * Makes a new workbook based on {@link #loc} via {@link #getWorkBook(String)}.
	 * 
	 * @param showDialogIfFileNotFound
	 *                whether to show the 'location of input file not found' dialog,
	 *                allowing user to point to a file.
	 * @return {@code true} if a workbook is made, {@code false} otherwise
	 */
	private synchronized boolean getWorkBook(boolean showDialogIfFileNotFound)
			throws TestRunException {
		try {
			getWorkBook(loc);
		} catch (IOException ioe) {
			// A dialog is offered only when all four hold: isLocal() is false, the GUI is running,
			// the failure is a FileNotFoundException, and the caller asked for it. In every other
			// case a warning is logged and false returned, since the path may still resolve once
			// runtime properties exist.
			if (isLocal() || !LicenseHelper.isGUI() || !(ioe instanceof FileNotFoundException) || !showDialogIfFileNotFound) {
				final String msg = "The path: "
						+ loc
						+ " used in dataset: "
						+ name
						+ " cannot be resolved statically. It is possible that it may be resolved at runtime. If it does not;"
						+ " please change the path to a valid value.";
				cat.warn(msg);
				return false;
			}
			// file doesn't exist and we're in studio, ask for another one
			String newLocation = InputDialog.showInputDialog(LisaFrame.getMe(), ModuleCore.resources.get("autogen.test.DataFile.str.7", new String[0]), ModuleCore.resources.get("autogen.test.DataFile.str.8", new String[0]), 0, new XLSDTOInputComponent(TestExec.parseInState(loc, getTestCaseProps())), false);
			// Cancelling, or entering the same path ignoring case, stops the retry; without this
			// check the same missing file would be prompted for again and again.
			if (newLocation == null || loc.equalsIgnoreCase(newLocation)) {
				JOptionPane.showMessageDialog(LisaFrame.getMe(), ModuleCore.resources.get("autogen.test.DataFile.str.9", new String[] { loc, name, System.getProperty("line.separator") }), ModuleCore.resources.get("autogen.test.DataFile.str.10", new String[0]), JOptionPane.WARNING_MESSAGE);
				return false;
			}
			// The new path is made relative to the LISA_RELATIVE_PROJ_ROOT test-case property when
			// that property is set, otherwise it is converted with a null root.
			loc = ProjectManager
					.convertPropertyStringToPath(
							newLocation,
							getTestCaseProps().get("LISA_RELATIVE_PROJ_ROOT") != null ? getTestCaseProps()
									.get("LISA_RELATIVE_PROJ_ROOT")
									.toString() : null);
			// try again
			return getWorkBook(showDialogIfFileNotFound);
		}
		// Reached only when opening the workbook threw nothing.
		return true;
	}

	/**
	 * Fails only when the location is empty. A file that cannot be found at the resolved path is
	 * only logged, because the path may resolve later at runtime.
	 */
	private void checkValid(Map<?, ?> testState)
			throws TestDefException {
		String dsName = StrUtil.safeString(name);
		if (StrUtil.isEmpty(loc)) {
			cat.warn("For the data set " + dsName
					+ ", the Location value isn't specified.");
			throw new TestDefException(name, ModuleCore.resources.get("autogen.test.DataFile.str.12", new String[0]), null);
		}
		// Property references in the location are replaced from the test-case properties before
		// existence is checked.
		String nl = TestExec.parseInState(loc, getTestCaseProps());
		if (!StreamHelp.checkFileStreamExists(nl))
			cat.warn("For the data set "
					+ dsName
					+ ", the file does not exist or does not have read permissions granted or can only be resolved during runtime.");
	}

	/**
	 * Returns rows from offset up to offset+limit, clamped to the row count. For example, with 10
	 * rows, offset 8 and limit 5 give toIndex 13, clamped to 10, which yields rows 8 and 9. An
	 * offset past the row count makes subList throw IndexOutOfBoundsException.
	 */
	@Override
	public Iterable<Map<String, ?>> getRecords(
			Map<Serializable, Serializable> testState, int offset, int limit)
			throws RemoteException, TestRunException {

		final TestExec testExec = testState == null ? EMPTY_TEST_EXEC
				: createTestExec(testState);

		int toIndex = offset + limit;
		toIndex = toIndex > collectionObj.size() ? collectionObj.size()
				: toIndex;
		// subList is a view of collectionObj; records are built from it at once, so the view is
		// not kept.
		final List<Vector<CellValue>> dataSetRows = collectionObj.subList(
				offset, toIndex);
		final List<Map<String, ?>> recordsList = new ArrayList<Map<String, ?>>();
		for (Vector<CellValue> dataSetRow : dataSetRows) {
			recordsList.add(createRecordFromRow(testExec, dataSetRow));
		}
		return recordsList;
	}

	/**
	 * Same paging as the other getRecords. When recordKeys is "columnNumber", each record is keyed
	 * by column number, and a header record mapping column numbers to titles is placed first. Any
	 * other value, including null, keys records by title.
	 */
	@Override
	public Iterable<Map<?, ?>> getRecords(
			Map<Serializable, Serializable> testState, int offset, int limit,
			String recordKeys) throws RemoteException, TestRunException {

		final TestExec testExec = testState == null ? EMPTY_TEST_EXEC
				: createTestExec(testState);

		int toIndex = offset + limit;
		toIndex = toIndex > collectionObj.size() ? collectionObj.size()
				: toIndex;
		final List<Vector<CellValue>> dataSetRows = collectionObj.subList(
				offset, toIndex);
		final List<Map<?, ?>> recordsList = new ArrayList<Map<?, ?>>();
		// The header record is added only when the page holds at least one row.
		if (dataSetRows.size() > 0 && recordKeys != null
				&& recordKeys.equals("columnNumber"))
			ensureColumnNamesRow(recordsList);
		for (Vector<CellValue> dataSetRow : dataSetRows)
			recordsList.add(createRecordFromRow(testExec, dataSetRow,
					recordKeys));
		return recordsList;
	}

	/**
	 * Fills the cached map once from the titles table. For example, titles at columns 0 "id" and 1
	 * "name" give {0=id, 1=name}. The same map object is appended to every result list, so all
	 * callers share it.
	 */
	private void ensureColumnNamesRow(List<Map<?, ?>> recordsList) {
		synchronized (columnNamesRow) {
			if (columnNamesRow.isEmpty()) {
				for (Table.Cell<Integer, String, CellValue> titleCell : titles
						.cellSet()) {
					columnNamesRow.put(titleCell.getRowKey(),
							titleCell.getColumnKey());
				}
			}
			recordsList.add(columnNamesRow);
		}
	}

	/**
	 * Returns the first row whose cells contain every queried column value, converted to a
	 * title-keyed record; when nothing matches it returns an empty map.
	 */
	@Override
	public Map<String, ?> executeQuery(
			Map<Serializable, Serializable> testState, String query)
			throws RemoteException, TestRunException {

		final TestExec testExec = testState == null ? EMPTY_TEST_EXEC
				: createTestExec(testState);

		Vector<CellValue> matchingRow = findMatchingRow(getQueryRecord(query));
		if (matchingRow != null) {
			return createRecordFromRow(testExec, matchingRow);
		} else {
			return Collections.EMPTY_MAP;
		}
	}

	/**
	 * Scans rows in order. For each query cell, contains() on the row relies on CellValue equality
	 * (column number and value), and the inner loop stops at the first miss. A row is returned
	 * only when every query cell matched. An empty query matches the first row, because 0 equals
	 * 0. With no rows, the result is null.
	 */
	private Vector<CellValue> findMatchingRow(Vector<CellValue> queryRecord) {
		Iterator<Vector<CellValue>> rowIter = collectionObj.iterator();
		while (rowIter.hasNext()) {
			Vector<CellValue> matchingRow = rowIter.next();
			int matchedCellCount = 0;
			for (CellValue queryCellValue : queryRecord) {
				if (matchingRow.contains(queryCellValue)) {
					matchedCellCount++;
				} else {
					break;
				}
			}
			if (matchedCellCount == queryRecord.size()) { return matchingRow; }
		}
		return null;
	}

	private Vector<CellValue> getQueryRecord(String query)
			throws TestRunException {
		Vector<CellValue> queryRecord = new Vector<CellValue>();

		// DataSetQueryUtils splits the query string into separate name=value strings; each becomes
		// one query cell.
		String[] nameValuePairs = DataSetQueryUtils.getQueryParamStrings(query);
		for (String nameValuePair : nameValuePairs) {
			queryRecord.add(createCellValueFromPair(nameValuePair));
		}

		return queryRecord;
	}

	/**
	 * Turns one name=value pair into a cell carrying the column number of the matching title. If
	 * the same title appears in several columns, the first column number the table yields is used.
	 * A decoding failure or an unknown title raises TestRunException.
	 */
	private CellValue createCellValueFromPair(String nameValuePair)
			throws TestRunException {
		DataSetQueryUtils.QueryParam queryParam = null;
		try {
			queryParam = DataSetQueryUtils.parseQueryParam(nameValuePair);
		} catch (UnsupportedEncodingException e) {
			throw new TestRunException("Error decoding nameValuePair "
					+ nameValuePair, e);
		}
		Map<Integer, CellValue> titleCell = titles.column(queryParam.getName());
		if (!titleCell.isEmpty()) {
			return new CellValue(titleCell.keySet().iterator().next(),
					queryParam.getValue());
		} else {
			throw new TestRunException(
					"query contains a non-existent column name: "
							+ queryParam.getName(), new RuntimeException(
							"Column not found " + queryParam.getName()));
		}
	}

	/**
	 * Builds a record keyed by title, in the order of the row's cells. Because each column has
	 * exactly one title cell, titles.row holds at most one entry. If two columns share a title,
	 * the later column's value replaces the earlier one under that key.
	 */
	private Map<String, Object> createRecordFromRow(TestExec testExec,
			Vector<CellValue> dataSetRow) throws RemoteException {
		CellValue cellValue;
		CellValue titleCellValue;
		Map<String, Object> record = new LinkedHashMap<String, Object>(
				titles.size());
		for (Iterator<CellValue> cellValueIter = dataSetRow.iterator(); cellValueIter
				.hasNext();) {
			cellValue = cellValueIter.next();
			Object colValue = cellValue.getColValue();
			// A data cell beyond the last title column has no title and is skipped.
			Map<String, CellValue> titleRow = titles.row(cellValue.getColNo());
			if (titleRow.isEmpty()) {
				continue;
			}
			// Takes the single title cell for this column number.
			titleCellValue = titleRow.values().iterator().next();
			// execute inline property parse
			// to replace {GLOBAL}, {TC}, etc. props
			colValue = parseInStateColValue(testExec, titleCellValue, colValue);
			record.put((String) titleCellValue.getColValue(), colValue);
		}
		return record;
	}

	private Map<Object, Object> createRecordFromRow(TestExec testExec,
			Vector<CellValue> dataSetRow, String recordKey)
			throws RemoteException {
		CellValue cellValue;
		CellValue titleCellValue;
		Map<Object, Object> record = new LinkedHashMap<Object, Object>(
				titles.size());
		for (Iterator<CellValue> cellValueIter = dataSetRow.iterator(); cellValueIter
				.hasNext();) {
			cellValue = cellValueIter.next();
			Object colValue = cellValue.getColValue();
			Map<String, CellValue> titleRow = titles.row(cellValue.getColNo());
			if (titleRow.isEmpty()) {
				continue;
			}
			titleCellValue = titleRow.values().iterator().next();
			// execute inline property parse
			// to replace {GLOBAL}, {TC}, etc. props
			colValue = parseInStateColValue(testExec, titleCellValue, colValue);
			// With "columnNumber" the key is the zero-based column number; otherwise it is the
			// title string.
			if (recordKey != null && recordKey.equals("columnNumber")) {
				record.put(cellValue.getColNo(), colValue);
			} else {
				record.put((String) titleCellValue.getColValue(), colValue);
			}
		}
		return record;
	}

	/**
	 * Resolves property references in the path, then builds the workbook from a stream that
	 * try-with-resources closes afterwards. InvalidFormatException is rewrapped as IOException so
	 * callers handle a single failure type.
	 */
	private synchronized void getWorkBook(String fileName) throws IOException {
		String fullFileName = TestExec.parseInState(fileName, getTestCaseProps());
		try {
			try (InputStream in = StreamHelp.fileOpener(fullFileName)) {
				wbObj = WorkbookFactory.create(in);
			}
		} catch (InvalidFormatException e) {
			cat.error(e.toString(), e);
			throw new IOException(e.toString());
		}
		moveBeforeFirst();
	}

	@Override
	public synchronized Map<String, ?> getRecord(
			Map<Serializable, Serializable> testState) throws RemoteException,
			TestRunException {
		// isRandom, inherited, chooses random access; otherwise the cursor-based next record is
		// used.
		if (isRandom()) {
			return getRandomRecord(testState);
		} else {
			return getNextRecord(testState);

		}
	}

	@Override
	protected Map<String, ?> getNextRecord(
			Map<Serializable, Serializable> testState) throws TestRunException,
			RemoteException {
		// A missing location becomes a TestRunException here on the first call only; later calls
		// skip the check.
		if (!haveCheckedValidAtRuntime) {
			try {
				checkValid(testState);
				haveCheckedValidAtRuntime = true;
			} catch (TestDefException e) {
				cat.warn("DataFile Data set '" + name + "' is invalid.");
				throw new TestRunException(e.getMessage(), e);
			}
		}
		// A null state is replaced so createTestExec always gets a map.
		if (testState == null) {
			testState = Collections.emptyMap();
		}
		TestExec testExec = createTestExec(testState);
		Map<String, Object> record;

		// Fails when the sheet was never read, read as empty, or destroyed.
		if (collectionObj == null || titles == null) {
			throw new TestRunException(ModuleCore.resources.get("autogen.test.DataFile.str.17", new String[] { loc }), null);
		}
		int nextRow = getNextRow(testState);
		// Past the last row with an at-end setting, null tells the caller to stop; without that
		// setting, makeValidNextRow picks the row to use.
		if (isAfterLastRow(nextRow) && getAtend() != null) { 
			// past end && atend set -> return null (ie. stop) 
			return null; 
		}

		setCurrentRow(makeValidNextRow(nextRow));

		if (getSize() > 0 && getCurrentRow() < getSize()) {
			record = new LinkedHashMap<String, Object>(titles.size());
			Vector<CellValue> valueObj = collectionObj.get(getCurrentRow());
			if (valueObj != null) { // not an empty row
				// For each title, the row's cells are scanned. A mismatching cell first writes ""
				// for the title, and a later match overwrites it. For example, with titles at
				// columns 0 "a" and 2 "c" and row cells at columns 0 and 2, title c is set to ""
				// by cell 0 and then to the value of cell 2. A title with no cell in the row stays
				// "".
				for (CellValue titleObj : titles.values()) {
					for (CellValue cellValueObj : valueObj) {
						if (titleObj.getColNo() == cellValueObj.getColNo()) {
							Object colValue = cellValueObj.getColValue();
							colValue = parseInStateColValue(testExec, titleObj,
									colValue);
							record.put((String) titleObj.getColValue(),
									colValue);
							// Each value is also stored in the throwaway TestExec's state under
							// its title.
							testExec.setStateValue(
									(String) titleObj.getColValue(), colValue,
									false);
							break;
						} else {
							record.put((String) titleObj.getColValue(), ""); // blank
						}
					}
				}
			}
		} else {
			record = new LinkedHashMap<String, Object>(); // empty map
		}
		// Adds a one-based row number under "<name>_RowNum"; current row 0 gives "1". The key is
		// added even when the record is otherwise empty.
		record.put(getName() + "_RowNum", String.valueOf(getCurrentRow() + 1));
		return record;
	}

	/**
	 * Creates a throwaway TestExec around a new TestCase and copies the given state into it, for
	 * property parsing. Being static synchronized, all calls across instances are serialized on
	 * the class.
	 */
	private static synchronized TestExec createTestExec(Map<Serializable, Serializable> testState) {
		TestExec testExec = new TestExec(new TestCase(), ModuleCore.resources.get("autogen.dynexec.dtodatasets.XLSDTODataSet.str.4", new String[0]) , null, -1, -1);
		testExec.setStateValues(testState, false, false);
		return testExec;
	}

	/**
	 * Handle in-line LISA properties, such as "{GLOBAL}propName" when used in
	 * data file values.
	 */
	private Object parseInStateColValue(TestExec testExec, CellValue titleObj,
			Object colValue) throws RemoteException {
		// Only strings are parsed; dates and other objects pass through unchanged.
		if (colValue instanceof String) {
			String colValueString = (String) colValue;
			colValue = testExec.parseInState(colValueString);
			// If parsing leaves a state reference in the value, a property could not be resolved,
			// so a warning is logged and the unresolved text is returned. The row shown is the
			// current row plus 2, one for one-based counting and one for the title row; current
			// row 0 is reported as row 2.
			if (TestExec.hasState((String) colValue)) {
				cat.warn("Couldn't find value in current test state parsing LISA property, data set="
						+ getName()
						+ ", row="
						+ (getCurrentRow() + 2)
						+ ", column="
						+ titleObj.getColValue()
						+ ", value=" + colValue);
			}
		}
		return colValue;
	}

	/** From given sheet read column values and column titles. */
	private synchronized void readCurrentSheet() throws TestRunException,
			IOException {
		// The sheet number is looked up before the workbook is reopened, so workSheetNames must
		// already be set by generateSheetNames or a sheet parameter.
		int sheetNo = getSheetNo();
		getWorkBook(loc);
		Sheet sheetObj = wbObj.getSheetAt(sheetNo);
		int lastRowNo = sheetObj.getLastRowNum();
		// getLastRowNum is 0 both with no rows and with only row 0, so a sheet holding just a
		// title row is also rejected as empty.
		if (lastRowNo == 0 || sheetObj.getPhysicalNumberOfRows() == 0) {
			collectionObj = null;
			throw new TestRunException(ModuleLegacy.resources.get("test.exceldatafile.empty", new String[0]) + " " + loc, null);
		}

		// Reading begins at the first row that has cells, so leading gaps are skipped.
		int firstRow = firstRow(sheetObj);
		collectionObj = new Vector<Vector<CellValue>>();
		DecimalFormat threadSafeDecimalFormat = makeDecimalFormatter();
		// Reading stops at the first missing row or the first all-blank row, so any rows after
		// such a gap are ignored.
		for (int j = firstRow; j < lastRowNo + 1; j++) {
			Row rowObj = sheetObj.getRow(j);
			if (rowObj == null) {
				break;
			}
			Vector<CellValue> colValues = getColumnValues(sheetObj, rowObj,
					threadSafeDecimalFormat);
			if (colValues.size() == 0) {
				// the first blank row ends the data
				break;
			} else {
				collectionObj.add(colValues);
			}
		}

		// header row
		Vector<CellValue> titleCells = collectionObj.remove(0);
		// Title cells are cast to String, so a title cell read as a date makes this cast fail with
		// ClassCastException.
		for (CellValue titleCell : titleCells)
			titles.put(titleCell.getColNo(),
					(String) titleCell.getColValue(), titleCell);

		// Releases the workbook after reading; the next read opens the file again.
		wbObj = null; // don't keep workbook open
	}

	/**
	 * Walks column indexes from 0 up to, but not including, getLastCellNum, which is -1 for a row
	 * with no cells, so such a row yields nothing. Missing cells are left out, and cells that read
	 * as null become "". If no cell has non-empty text, an empty vector is returned, which
	 * readCurrentSheet takes as the end of the data.
	 */
	private Vector<CellValue> getColumnValues(Sheet sheet, Row rowObj, DecimalFormat threadSafeDecimalFormat) {
		Vector<CellValue> colValues = new Vector<CellValue>();
		int lastCellNo = rowObj.getLastCellNum();
		boolean allColumnsAreBlank = true;
		for (int k = 0; k < lastCellNo; k++) {

			Cell cellObj = rowObj.getCell((short) k);
			if (cellObj != null) {

				Object cellValue = getCellValue(sheet, cellObj, rowObj.getRowNum(), threadSafeDecimalFormat);
				if (cellValue != null) {
					colValues.add(new CellValue(k, cellValue));
					if (!StrUtil.isEmpty(cellValue.toString())) {
						allColumnsAreBlank = false;
					}
				} else {
					colValues.add(new CellValue(k, ""));
				}
			}
		}
		if (allColumnsAreBlank) { // discard this row
			colValues = new Vector<CellValue>();
		}
		return colValues;
	}

	/**
	 * Matches the sheet name ignoring case. With no match, or a null sheet name, the first sheet
	 * (index 0) is used.
	 */
	private int getSheetNo() {
		int sheetNo = 0;
		for (int i = 0; i < workSheetNames.length; i++) {
			if (workSheetNames[i].equalsIgnoreCase(sheet_name)) {
				sheetNo = i;
				break;
			}
		}
		return sheetNo;
	}

	/** Returns instance of cellValue */
	private Object getCellValue(Sheet sheet, Cell objCell, int row, DecimalFormat threadSafeDecimalFormat) {
		// A new helper is made for each cell, sharing the open workbook and the formatter passed
		// in.
		XLSUtils xlsUtils = new XLSUtils(wbObj, threadSafeDecimalFormat);

		Object cellValue = null;
		switch (objCell.getCellType()) {
		case Cell.CELL_TYPE_STRING:
			cellValue = objCell.getStringCellValue();
			break;
		// Date-formatted numbers become Date objects; other numbers become strings through
		// XLSUtils and the formatter.
		case Cell.CELL_TYPE_NUMERIC:
			if (DateUtil.isCellDateFormatted(objCell)) {
				cellValue = objCell.getDateCellValue();
			}
			else {
				cellValue = xlsUtils
						.convertXLSNumber2String(objCell.getNumericCellValue());
			}
			break;
		// The formula result comes back from XLSUtils. If the cell has a date format, that result
		// is parsed as an Excel serial number and converted to a Date. Either exception leaves the
		// plain formula result in place.
		case Cell.CELL_TYPE_FORMULA:
			cellValue = xlsUtils
					.getFormulaResult(sheet, objCell, row);
            try {
                if (DateUtil.isCellDateFormatted(objCell)) {
                    cellValue = DateUtil.getJavaDate(Double.parseDouble((String) cellValue));
                }
            } catch (IllegalStateException e) { // Thrown if cell does not have valid number
                if (cat.isDebugEnabled())
                    cat.debug("Exception occurred calling isCellDateFormatted().", e);
            } catch (NumberFormatException e) { // Thrown if cell value is alphabetical
                if (cat.isDebugEnabled())
                    cat.debug("Exception occurred calling isCellDateFormatted().", e);
            }
			break;

		case Cell.CELL_TYPE_BLANK:
			cellValue = null;
			break;
		// Booleans are read as text by switching the cell type in the in-memory workbook only; the
		// workbook is dropped after reading and nothing is written back.
		case Cell.CELL_TYPE_BOOLEAN:
			objCell.setCellType(Cell.CELL_TYPE_STRING);
			cellValue = objCell.getStringCellValue();

			break;
		}
		// Blank cells and any type not listed above give null.
		return cellValue;
	}

	/** Calculates the first non blank row. */
	private int firstRow(Sheet sheetObj) {
		int firstRow = 0;
		int initialRow = sheetObj.getLastRowNum() + 1
				- sheetObj.getPhysicalNumberOfRows();
		if (initialRow == 0) {
			firstRow = initialRow;
		} else {
			for (int i = 0; i <= initialRow; i++) {
				Row rowObj = sheetObj.getRow(i);
				if (rowObj == null) {
					continue;
				}
				int cellNos = rowObj.getPhysicalNumberOfCells();
				if (cellNos != 0) {
					firstRow = i;
					break;
				}
			}
		}
		return firstRow;
	}

	/**
	 * The location parameter is typed as an InputStream so the editor can browse for a file. The
	 * sheet parameter offers only "sheet1" until sheet names are known. When the parent list
	 * already has a sheet parameter, its choice list is copied into workSheetNames instead of the
	 * reverse.
	 */
	@Override
	public synchronized ParameterList getParameters() throws RemoteException {
		ParameterList p = super.getParameters();
		p.addParameter(new Parameter(ModuleLegacy.resources.get("test.exceldatafile.fileparam", new String[0]), LOCATION,
				(loc == null) ? "" : loc, InputStream.class, true));

		if (workSheetNames == null) {
			p.addParameter(new Parameter(ModuleLegacy.resources.get("test.exceldatafile.sheetparam", new String[0]), SHEETNAME,
					(sheet_name == null) ? "sheet1" : sheet_name,
					new String[] { "sheet1" }, true));

		} else {
			if (p.containsKey(SHEETNAME)) {
				Parameter param = p.getParameter(SHEETNAME);
				String[] sheetNames = (String[]) param.getType();
				param.setValue((sheet_name == null) ? "sheet1" : sheet_name);
				setWorkSheetNames(sheetNames);
			} else {
				p.addParameter(new Parameter(ModuleLegacy.resources.get("test.exceldatafile.sheetparam", new String[0]), SHEETNAME,
						(sheet_name == null) ? "sheet1" : sheet_name,
						workSheetNames, true));
			}
		}
		return p;
	}

	/** Opens and stores XLS file from saved information. */
	@Override
	public void initialize() throws TestRunException, IOException {
		getWorkBook(false);
		generateSheetNames();
		readCurrentSheet();
		super.setType(ExcelDataFile.class.getName());
	}

	/**
	 * Opens and stores XLS file from the saved XML element. Pops up dialog in
	 * gui mode if problem with file opening.
	 */
	@Override
	public void initialize(Element dataset, Map<String, ?> tcProps)
			throws TestDefException {
		try {
			setLocation(XMLUtils.getChildText(XMLUtils.findChildElement(dataset,
					LOCATION)));
			setSheetName(XMLUtils.getChildText(XMLUtils.findChildElement(dataset,
					SHEETNAME)));
			if (getSheetName() == null || getLocation() == null) {
				if (LicenseHelper.isGUI()) {
					JOptionPane
							.showMessageDialog(
									LisaFrame.getMe(),
									ModuleLegacy.resources.get("test.exceldatafile.needstuff", new String[0]),
									ModuleLegacy.resources.get("test.exceldatafile.badinit", new String[0]),
									JOptionPane.WARNING_MESSAGE);
					return;
				} else {
					throw new TestDefException(name,
							ModuleLegacy.resources.get("test.exceldatafile.needstuff", new String[0]), null);
				}
			}
			if (loc != null) {
				if (!getWorkBook(true)) return;
				generateSheetNames();
			}
			readCurrentSheet();
		} catch (TestDefException e) {
			throw e;
		} catch (Exception ex) {
			throw new TestDefException(name, ModuleLegacy.resources.get("test.exceldatafile.readprob", new String[0]) + loc,
					ex);
		}
	}

	/**
	 * Opens and stores XLS file from the given parameters.
	 */
	@Override
	public void initialize(ParameterList pl, TestExec ts)
			throws TestDefException {
		try {
			setLocation(ts.parseInState(pl.getParameterValue(LOCATION)));
			if (loc != null) {
				getWorkBook();
			}
			if (pl.containsKey(SHEETNAME)) {
				Parameter param = pl.getParameter(SHEETNAME);
				String[] sheetNames = (String[]) param.getType();
				setWorkSheetNames(sheetNames);
			}
			setSheetName(pl.getParameterValue(SHEETNAME));
			if (getSheetName() == null || getLocation() == null) {
				throw new TestDefException(name, ModuleLegacy.resources.get("test.exceldatafile.needstuff", new String[0]),
						null);
			}
			readCurrentSheet();
		} catch (TestDefException e) {
			throw e;
		} catch (Exception ex) {
			throw new TestDefException(name, ModuleLegacy.resources.get("test.exceldatafile.badinit", new String[0]),
					ex);
		}
	}

	@Override
	public synchronized int getSize() {
		// 0 when nothing has been read or after destroy.
		return collectionObj != null ? collectionObj.size() : 0;
	}

	/**
	 * Stricter than the check in getNextRecord: besides a location, it needs at least one title
	 * and at least one data row.
	 */
	@Override
	public synchronized void validateData(
			Map<Serializable, Serializable> testState) throws RemoteException,
			TestRunException {
		try {
			checkValid(testState);
		} catch (TestDefException e) {
			cat.warn("DataFile Data set '" + name + "' is invalid.");
			throw new TestRunException(e.getMessage(), e);
		}
		if (collectionObj == null || titles == null || titles.size() == 0 || collectionObj.size() == 0) {
			throw new TestRunException(ModuleCore.resources.get("autogen.test.DataFile.str.17", new String[] { loc }), null);
		}
	}

	@Override
	public synchronized void destroy() throws RemoteException {
		// After this, getNextRecord and validateData fail with the "no data" TestRunException.
		collectionObj = null;
		wbObj = null;
		titles = null;
		super.destroy();
	}

	/**
	 * No grouping and up to 99 integer and fraction digits. A fresh formatter is made for each
	 * sheet read and passed down, since DecimalFormat is not thread-safe.
	 */
	private DecimalFormat makeDecimalFormatter() {
		DecimalFormat decimalFormat = new DecimalFormat();
		decimalFormat.setGroupingUsed(false);
		decimalFormat.setMaximumIntegerDigits(99);
		decimalFormat.setMaximumFractionDigits(99);
		decimalFormat.setGroupingUsed(false);
		decimalFormat.setDecimalSeparatorAlwaysShown(false);
		return decimalFormat;
	}

	/**
	 * Panel for the file-not-found prompt: a text field that stretches with the width, and a
	 * fixed-size browse button 5 pixels to its right that writes the chosen location into the
	 * field. getInput returns whatever text the field holds.
	 */
	public static class XLSDTOInputComponent extends JPanel implements
			InputDialog.InputComponent {
		JTextField tf;
		LisaBrowseForStreamButton dot;

		public XLSDTOInputComponent(String loc) {
			super(new GridBagLayout());
			tf = new JTextField(loc, 35);
			dot = new LisaBrowseForStreamButton(true, XLSDTODataSetEditor.xlsFF, tf, false);
			dot.setIcons(GuiMenuBar.fileSysIcon, GuiMenuBar.classPathIcon, GuiMenuBar.urlIcon);
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridy = 0;
			gbc.insets = new Insets(0, 0, 0, 0);
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1.0;
			add(tf, gbc);
			gbc.insets = new Insets(0, 5, 0, 0);
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0.0;
			add(dot.getComponent(), gbc);
		}

		@Override
		public String getInput() {
			return tf.getText();
		}

		@Override
		public JComponent getComponent() {
			return this;
		}
	}
}
