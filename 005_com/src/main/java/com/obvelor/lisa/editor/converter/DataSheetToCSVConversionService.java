/*
 * Converts a data sheet held in the controller's parameters into a CSV file, reusing the
 * conversion flow of ConversionServiceImpl.
 */
package com.obvelor.lisa.editor.converter;

import com.obvelor.lisa.editor.DataSetController;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLTableModel;

import java.io.IOException;
import java.io.OutputStream;

public class DataSheetToCSVConversionService extends ConversionServiceImpl {
  
  public DataSheetToCSVConversionService(DataSetController ds) {
    super(ds);
  }

  /**
   * @see com.obvelor.lisa.editor.converter.ConversionServiceImpl#writeFileOfDataSheet(java.io.OutputStream)
   * @throws ClassNotFoundException 
   */
  @Override
  protected void writeFileOfDataSheet(OutputStream out) throws IOException, ClassNotFoundException {
    // The ds.table parameter holds an encoded XMLTableModel; a ClassNotFoundException from
    // decoding it becomes a ConversionException in doConversion.
    XMLTableModel tm = (XMLTableModel)StrUtil.decodeStringToObject(inputDSController.getParameters().getParameterValue("ds.table"));
    StreamHelp.writeCSVOfTableModel(out, tm);
  }

  /* (non-Javadoc)
   * @see com.obvelor.lisa.editor.converter.ConversionServiceImpl#removeOldDataSet(com.obvelor.lisa.editor.TestCaseInfo, com.obvelor.lisa.editor.TestNodeInfo, com.obvelor.lisa.editor.DataSetController)
   */
  @Override
  protected void removeOldDataSet(TestCaseInfo tc, TestNodeInfo tni, DataSetController ds) {
    // Unlike the LDS service, removal here has no validity check; by the time this runs the CSV
    // has already been written.
    tc.dataSets.remove(ds);        
    tni.dataSets.remove(ds);    
  }

  @Override
  public String getDefaultOutputDirectory() {
    // Ends in a separator with no file name, so the user must add one before isEditorValid accepts
    // the path.
    return "{{LISA_RELATIVE_PROJ_ROOT}}/Data/";
  }
}
