package com.obvelor.lisa.editor.converter;

import com.obvelor.lisa.editor.DataSetController;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.test.LargeDataTableFile;

import java.awt.Component;

/**
 * Dialog for converting a large data set file to CSV.
 */
public final class LDSToCSVConverterPanel extends DataConverterPanel {

 /**
  * Initialize the {@link DataConverterPanel} and set up the layout and behaviors.
  * 
  * @param conversionService
  */
 public LDSToCSVConverterPanel(ConversionService conversionService) {
   super(conversionService);
 }

 /**
  * Launch the dialog box for the LDS to CSV options.
  * 
  * @param parent
  * @param ds
  * @param file
  */
 public static void showLDSConverterDialog(Component parent, DataSetController ds, LargeDataTableFile file) {
   if (!TestCaseEditor.getShowingInstance().getModelEditor().closeTray()) {
     return;
   }
   // The file is passed separately from the controller; a null file is rejected only when the
   // conversion runs.
   ConversionService conversionService = new LDSToCSVConversionService(ds, file);
   DataConverterPanel dsc = new LDSToCSVConverterPanel(conversionService);
   showDialog(parent, dsc);
 }
}
