package com.obvelor.lisa.editor.converter;

import com.obvelor.lisa.editor.DataSetController;
import com.obvelor.lisa.editor.TestCaseEditor;

import java.awt.Component;

/**
 * Dialog for converting a data sheet to CSV; it can only be created through the static launcher.
 */
public final class DataSheetToCSVConverterPanel extends DataConverterPanel {

  /**
   * @param cs the {@link ConversionService} to use
   */
  private DataSheetToCSVConverterPanel(ConversionService cs) {
    super(cs);
  }

  /**
   * Launch the dialog box for the Data Sheet to CSV options.
   * 
   * @param parent
   * @param ds
   */
  public static void showDataSheetConvertorDialog(Component parent, DataSetController ds) {
    // Checked again before building the service, so no service is created when the tray stays
    // open.
    if (!TestCaseEditor.getShowingInstance().getModelEditor().closeTray()) {
      return;
    }
    ConversionService conversionService = new DataSheetToCSVConversionService(ds);
    DataConverterPanel dsc = new DataSheetToCSVConverterPanel(conversionService);
    showDialog(parent, dsc);
  }
}
