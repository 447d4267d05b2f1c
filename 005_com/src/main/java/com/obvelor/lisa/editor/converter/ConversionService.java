package com.obvelor.lisa.editor.converter;

import com.obvelor.lisa.editor.DataSetController;

import java.io.FileNotFoundException;

/**
 * Converts one data set of a test case into a CSV data file. Implementations keep the given
 * controller and replace it in the test case with a new data file controller after a successful
 * conversion.
 */
public interface ConversionService {

  /**
   * @return The default output directory path from the {@link DataSetController} used
   *         when this {@link ConversionService} was created.
   */
  public abstract String getDefaultOutputDirectory();

  /**
   * @param outputFileName
   * @return The {@link String} path where the converted file will exist.
   */
  String getParsedInStateString(String outputFileName);

  /**
   * Convert the datasheet. The original is removed and the converted version is added.
   * @param outputFileName, the name of the converted data file to be created.
   * @throws FileNotFoundException 
   */
  public abstract void doConversion(String outputFileName) throws FileNotFoundException;

  /**
   * @return the controller that is created after a successful conversion.
   */
  public abstract DataSetController getNewDataSetController();

  /**
   * @return An array of all DataSets associated with this {@link ConversionService}.
   */
  public abstract String[] getAllDataSheets();

  /**
   * @return true if a {@link DataSetController} was used to create this {@link ConversionService}
   */
  public abstract boolean containsInitialController();
}
