package com.obvelor.lisa.editor.converter;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.editor.DataSetController;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.exception.ConversionException;
import com.obvelor.lisa.test.DataFile;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.ParameterList;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Template for conversions: subclasses supply the CSV writing and the removal of the old data set,
 * while this class opens the output, swaps the controllers and cleans up on failure.
 */
public abstract class ConversionServiceImpl implements ConversionService {

  protected TestCaseInfo tci;
  private Map dataSheets;
  protected DataSetController inputDSController;
  private DataSetController newDataSetController;
  private TestExec testExec;
  private OutputStream out;

  /**
   * Creates an instance of the {@link ConversionService} class and sets up important services from the passed in
   * {@link DataSetController}.
   * 
   * @param inputDSController
   * @throws IllegalArgumentException if the {@link DataSetController} is null.
   */
  public ConversionServiceImpl(DataSetController inputDSController) {
    // A null controller is rejected here, so later calls can use inputDSController and the test
    // exec taken from it without checks.
    if (inputDSController == null) {
      throw new IllegalArgumentException(ModuleCore.resources.get("autogen.editor.ConversionServiceImpl.str.0"));
    }
    dataSheets = new HashMap();
    this.inputDSController = inputDSController;
    // The test case info and exec come from the input controller, so property references in output
    // names resolve against that test case.
    setTestExec();
  }

  private void setTestExec() {
    tci = inputDSController.getTestCaseInfo();
    testExec = tci.getTestExec();
  }

  /**
   * A stream set here is used in place of opening the output file; doConversion closes it either
   * way.
   */
  public void setOutputStream(OutputStream fileOutputStream) {
    out = fileOutputStream;
  }

  /**
   * Convert the datasheet. The original is removed and the converted version is added.
   * @param outputFileName, the name of the converted data file to be created.
   */
  public void doConversion(String outputFileName) throws FileNotFoundException {
    boolean error = false;
    // With no stream set, the file is opened by resolving state references in the name first, so
    // "{{LISA_RELATIVE_PROJ_ROOT}}/Data/x.csv" is written under the resolved path and any existing
    // file is truncated.
    if(out==null) {
      out = new FileOutputStream(testExec.parseInState(outputFileName), false);
    }
    try {
      convertDataSheet(inputDSController, out, outputFileName);
    } catch (IOException e) {
      error = true;
      throw new ConversionException(e.getMessage(), e);
    } catch(ClassNotFoundException e) {
      error = true;
      throw new ConversionException(e.getMessage(), e);
    } catch(IllegalAccessException e) {
      error = true;
      throw new ConversionException(e.getMessage(), e);
    } catch(InstantiationException e) {
      error = true;
      throw new ConversionException(e.getMessage(), e);
    } catch (LisaException e) {
      error = true;
      throw new ConversionException(e.getMessage(), e);
    } finally {
      try {
        out.close();
        out = null;
        // On any checked failure the partly written file is deleted, so a broken CSV is not left
        // behind; a delete failure is only printed.
        if(error) {
          Files.delete(Paths.get(testExec.parseInState(outputFileName)));
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }


  /**
   * Convert the datasheet. The original is removed and the converted version is added.
   * 
   * @param ds
   * @param output
   * @param outputFileName
   * @throws IOException
   * @throws ClassNotFoundException
   * @throws IllegalAccessException
   * @throws InstantiationException
   * @throws LisaException
   */
  protected void convertDataSheet(DataSetController ds, OutputStream output,
      String outputFileName) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, LisaException {

    // The owning node is needed to detach the old data set and attach the new one; without it no
    // file is written.
    TestNodeInfo tni = getTestNodeInfo(ds);
    if (tni == null) {
      throw new IOException(ModuleCore.resources.get("autogen.editor.DataSheetConvertor.str.9"));
    }
    // The sheet is saved before writing so the CSV reflects the editor's current contents.
    ds.save();
    writeFileOfDataSheet(output);
    // The old set is removed only after the CSV was written without error, so a failed write
    // leaves the test case unchanged.
    removeOldDataSet(tci, tni, ds);
    newDataSetController = DataSetController.factory(tci, DataFile.class.getName());
    ParameterList pl = createDataFileDataSet(ds, tni, newDataSetController);
    addDataSets(pl, newDataSetController, tni, outputFileName);
  }

  public DataSetController getNewDataSetController() {
    return newDataSetController;
  }

  /**
   * Writes the converted data to the given stream.
   * @param out
   * @throws ClassNotFoundException 
   */
  protected abstract void writeFileOfDataSheet(OutputStream out) throws IOException, ClassNotFoundException;

  /**
   * Removes the original data set from the test case and the test node.
   * @param tc
   * @param tni
   * @param ds
   */
  protected abstract void removeOldDataSet(TestCaseInfo tc, TestNodeInfo tni, DataSetController ds);

  /**
   * Finds the test node that owns the data set, searching all nodes if the data set has none.
   * @param ds
   */
  private TestNodeInfo getTestNodeInfo(DataSetController ds) {
    TestNodeInfo tni = ds.getTestNode();
    if (tni == null) {
      // Falls back to scanning every node for a data set whose controller has no node reference.
      for (Object element : tci.getNodes()) {
        if (((TestNodeInfo)element).dataSets.contains(ds)) {
          return (TestNodeInfo)element;
        }
      }
    }
    return tni;
  }

  /**
   * @param ds
   * @param tni
   * @param dfc
   */
  protected ParameterList createDataFileDataSet(DataSetController ds, TestNodeInfo tni, DataSetController dfc) {
    ParameterList pl = dfc.getParameters();
    dfc.name = ds.name;
    dfc.setEditorTarget(tci, tni);
    // The new data file reads comma-delimited rows, matching the CSV just written.
    pl.getParameter("delim").setValue(",");
    return pl;
  }

  /**
   * @param pl
   * @param dfc
   * @param tni
   * @param outputFileName
   */
  protected void addDataSets(ParameterList pl, DataSetController dfc, TestNodeInfo tni, String outputFileName) {
    pl.getParameter("location").setValue(outputFileName);
    // Carries over end-of-data, random, local and max-items settings so the new data set behaves
    // like the one it replaces.
    if (this.inputDSController != null) {
      dfc.atend = inputDSController.atend;
      dfc.random = inputDSController.random;
      dfc.local = inputDSController.local;
      dfc.dsMaxItems = inputDSController.dsMaxItems;
    }
    // The new controller is added to both the test case and the node, mirroring where the old one
    // was removed.
    tci.dataSets.add(dfc);
    tni.dataSets.add(dfc);
  }

  /**
   * @see com.obvelor.lisa.editor.converter.ConversionService#getAllDataSheets()
   */
  @Override
  public String[] getAllDataSheets() {
    // Only the single input data set is offered for conversion.
    dataSheets.clear();
    return new String[] {inputDSController.getName()};
  }

  @Override
  public String getParsedInStateString(String string) {
    // Resolves state references without the extra handling that the single-argument parseInState
    // applies.
    return testExec.parseInState(string,false);
  }
  
  @Override
  public boolean containsInitialController() {
    return inputDSController!=null;
  }

}
