/*
 * Converts a large data table file into a CSV file, refusing tables that exceed fixed size limits.
 * writeFileOfDataSheet first checks the row and column counts and reads every cell against the
 * cell-length limit. It then reads all names and cells again into an XMLTableModel and writes that
 * as CSV. The valid flag set by the check decides whether removeOldDataSet, which
 * ConversionServiceImpl calls after writing, detaches the original data set.
 */
package com.obvelor.lisa.editor.converter;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.editor.DataSetController;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.exception.ConversionException;
import com.obvelor.lisa.test.LargeDataTableFile;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLTableModel;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class LDSToCSVConversionService extends ConversionServiceImpl {

  /**
   * All three limits are exclusive: 1048576 rows, 16384 columns or a cell of 32767 characters is
   * rejected, while 1048575 rows passes.
   */
  public static final long MAX_ROWS = 1048576;
  public static final long MAX_COLUMNS = 16384;
  public static final long MAX_CELL_CHARS = 32767;
  /**
   * Source table read cell by cell; if it is null, validation throws before anything is written.
   */
  private final LargeDataTableFile file;
  /**
   * Set true only when a whole validation pass finishes, and set false on each failure.
   */
  private boolean valid = false;
  
  /**
   * @param inputDSController
   * @param file 
   */
  public LDSToCSVConversionService(DataSetController inputDSController, LargeDataTableFile file) {
    super(inputDSController);
    this.file = file;
  }

  /**
   * @see com.obvelor.lisa.editor.converter.ConversionServiceImpl#writeFileOfDataSheet(java.io.OutputStream)
   */
  @Override
  protected void writeFileOfDataSheet(OutputStream out) throws IOException, ClassNotFoundException {
    validateConversionLimitations(file);
    XMLTableModel table = getLargeDataTableAsTable(file);
    StreamHelp.writeCSVOfTableModel(out, table);
  }

  /**
   * Validate the passed in LDS file against the row, column and cell size limits.
   * 
   * @param lds
   */
  private void validateConversionLimitations(LargeDataTableFile lds) {
    // ConversionException needs no throws clause here, so it can leave writeFileOfDataSheet even
    // though that method declares only IOException and ClassNotFoundException.
    if (lds == null) {
      throw new ConversionException(ModuleCore.resources.get("autogen.editor.LDSToCSVConverter.str.5"));
    }
    long rowCount = lds.getRowCount();
    long columnCount = lds.getColumnCount();

    // Counts are checked before any cell is read, so an oversize table fails without scanning its
    // cells.
    if (rowCount >= MAX_ROWS || columnCount >= MAX_COLUMNS) {
      valid = false;
      throw new ConversionException(ModuleCore.resources.get("autogen.editor.LDSToCSVConverter.str.0"));
    }
    // Check to see if any of the cells are larger than the max cell size.
    for (int row = 0; row < rowCount; row++) {
      for (int column = 0; column < columnCount; column++) {
        try {
          String value = lds.getCellValue(row, column);
          if (value != null && value.length()>=MAX_CELL_CHARS) {
            valid = false;
            throw new ConversionException(ModuleCore.resources.get("autogen.editor.LDSToCSVConverter.str.1"));
          }
        } catch (IOException e) {
          valid = false;
          throw new ConversionException(ModuleCore.resources.get("autogen.editor.LDSToCSVConverter.str.3",row, column));
        }
      }
    }
    valid = true;
  }
  
  /**
   * Gets the column names and cell values from the LDS file.
   * 
   * @param lds
   * @return An {@link XMLTableModel} holding the data of the LDS file.
   */
  private XMLTableModel getLargeDataTableAsTable(LargeDataTableFile lds) {
    XMLTableModel xmlTable = new XMLTableModel();

    List<String> columnNames = getColumnNames(lds);
    // Reads every cell a second time; each row becomes one list in column order.
    List<List<String>> rowData = getRowDataFromLDS(lds);
    xmlTable.setColumnNames(columnNames);
    xmlTable.setRowData(rowData);

    return xmlTable;
  }

  /**
   * @param lds
   */
  private List<String> getColumnNames(LargeDataTableFile lds) {
    // Names are taken by index from 0 to count minus 1, so the header lines up with each row list.
    int columnCount = lds.getColumnCount();
    List<String> columnNames = new ArrayList<String>(columnCount);
    for (int i = 0; i < columnCount; i++) {
      columnNames.add(lds.getColumnName(i));
    }
    return columnNames;
  }

  /**
   * @param lds
   */
  private List<List<String>> getRowDataFromLDS(LargeDataTableFile lds) {
    int rowCount = lds.getRowCount();
    int columnCount = lds.getColumnCount();
    List<List<String>> rowData = new ArrayList<List<String>>(rowCount);
    for (int i = 0; i < rowCount; i++) {
      // A cell whose read fails aborts the conversion; validation has already read
      // every cell successfully.
      List<String> columnData = new ArrayList<String>();
      for (int j = 0; j < columnCount; j++) {
        try {
          columnData.add(lds.getCellValue(i, j));
        } catch (IOException e) {
          valid = false;
          throw new ConversionException(ModuleCore.resources.get("autogen.editor.LDSToCSVConverter.str.3", i, j));
        }
      }
      rowData.add(columnData);
    }
    return rowData;
  }

  /**
   * @see com.obvelor.lisa.editor.converter.ConversionServiceImpl#removeOldDataSet(com.obvelor.lisa.editor.TestCaseInfo, com.obvelor.lisa.editor.TestNodeInfo, com.obvelor.lisa.editor.DataSetController)
   */
  @Override
  protected void removeOldDataSet(TestCaseInfo tc, TestNodeInfo tni, DataSetController ds) {
    // Skips removal unless the last validation finished; writeFileOfDataSheet validates before
    // ConversionServiceImpl calls this, so a failed validation has already thrown by then.
    if(!valid) {
      return;
    }
    tc.dataSets.remove(ds);
    tni.dataSets.remove(ds);
  }

  /* (non-Javadoc)
   * @see com.obvelor.lisa.editor.converter.ConversionServiceImpl#getDefaultOutputDirectory()
   */
  @Override
  public String getDefaultOutputDirectory() {
    // Returns the data set's fileName parameter, which showDialog turns into the suggested .csv
    // name.
    return inputDSController.getParameters().get("fileName");
  }

}
