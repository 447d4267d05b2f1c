/*
 * Writes the filtered value to a file after the step runs, creating the parent directories when
 * needed. The file name may contain state references, which are expanded before separators are
 * normalised. Byte arrays, whether primitive or boxed, are written as raw bytes; any other value
 * is written as its string form. An append flag chooses between adding to the file and replacing
 * it. The value comes from the base class's source key, which the optional "prop" setting can
 * replace.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Element;

/**
 * Filter used to write out files.
 *
 */
@Filter(
        nameKey = "com.obvelor.lisa.test.FilterSavePropToFile.name",
        descriptionKey = "com.obvelor.lisa.test.FilterSavePropToFile.description",
        moduleKey = "com.obvelor.lisa.core.ModuleCore",
        category = {"html_favorites", "java",  "other",  "util",  "xml_favorites"},
        controller = "com.obvelor.lisa.editor.FilterController",
        editor = "com.obvelor.lisa.editor.DefaultFilterEditor")


public class FilterSavePropToFile extends FilterBaseImpl {
  private static final long serialVersionUID = 2703951360479847481L;

  @NonNls private static final String FILE_PARAM = "file";
  private static final String FILE_PARAM_DESC = ModuleLegacy.resources.get("test.fsavep2f.filedesc");

  @NonNls private static final String APPEND_PARAM = "append";
  private static final String APPEND_PARAM_DESC = ModuleLegacy.resources.get("test.fsavep2f.appenddesc");

  private String file;
  private boolean appendMode;

  public String getFile() {
    return file;
  }

  public void setFile(String file) {
    this.file = file;
  }

  public boolean isAppendMode() {
    return appendMode;
  }

  public void setAppendMode(boolean appendMode) {
    this.appendMode = appendMode;
  }

  @Override
  public String getTypeName() {
    return ModuleLegacy.resources.get("test.fsavep2f.typeNameMsg");
  }

  @Override
  public ParameterList getParameters() {
    ParameterList p = new ParameterList();
    p.addParameter(new Parameter(FILE_PARAM_DESC, FILE_PARAM, file, OutputStream.class));
    p.addParameter(new Parameter(APPEND_PARAM_DESC, APPEND_PARAM, String.valueOf(appendMode), Boolean.class));
    return p;
  }

  @Override
  public void initialize(Element e) throws TestDefException {
    file = XMLUtils.getAttributeOrChildText(e, FILE_PARAM);
    // Append defaults to false, so each run replaces the file unless asked otherwise.
    appendMode = StrUtil.safeBooleanValue(XMLUtils.getAttributeOrChildText(e, APPEND_PARAM), false);
    // The file check runs before prop is read, so a definition without a file fails even when prop
    // is set.
    if (StrUtil.isEmpty(file))
      throw new TestDefException(ModuleLegacy.resources.get("test.fsavep2f.needstuff"), null);
    String prop = XMLUtils.getAttributeOrChildText(e, "prop");
    if(!StrUtil.isEmpty(prop)){
    	setValueToFilterPropKey(prop);
    }
  }

  @Override
public boolean subPreFilter(TestExec ts) throws TestRunException {
    return false;
  }

  @Override
public boolean subPostFilter(TestExec ts) throws TestRunException {
    try {
      String fname = ts.parseInState(file);
      // Backslashes become forward slashes, e.g. "out\run1.txt" turns into "out/run1.txt", after
      // state expansion so expanded values are normalised too.
      fname = FilenameUtils.separatorsToUnix(fname);
      Object o = getValueToFilter(ts);
      // The directory check runs before the type branches, so it applies to every kind of value.
      ensureDirectory(fname);

      if(o instanceof byte[]){
          byte[] bytes = (byte[])o;
          StreamHelp.writeFileOfStream(fname, new ByteArrayInputStream(bytes), appendMode);
          return false;
      }else if(o instanceof Byte[]){
          Byte[] bbytes = (Byte[])o;
          byte[] bytes = new byte[bbytes.length];
          for(int i=0;i<bbytes.length;i++)
        	  bytes[i] = bbytes[i];
          StreamHelp.writeFileOfStream(fname, new ByteArrayInputStream(bytes), appendMode);
          return false;
      }
      String s;
      // A null value is written as an empty string instead of skipping the write.
      if (o == null) {
        s = "";
      } else {
        s = o.toString();
      }
      StreamHelp.writeFileOfString(fname, s, appendMode);
    } catch (Exception ex) {
      // The underlying exception message is appended so the reported failure says why the write
      // failed.
      throw new TestRunException(ModuleLegacy.resources.get("test.fsavep2f.badwrite") + ": " + ex.getMessage(), ex);
    }
    return false;
  }

  // Resolves the parent directory of the absolute path. A parent that exists but is not a
  // directory is an error; a missing one is created with all its ancestors, and the result must be
  // writable.
  private void ensureDirectory(String fname) throws Exception {
    File f = new File(fname);
    File dir = f.getAbsoluteFile().getParentFile();
    if (!dir.isDirectory()) {
      if (dir.exists()) {
        throw new Exception(ModuleLegacy.resources.get("test.fsavep2f.baddir", new String[]{fname, dir.toString()}));
      }
      boolean ok = dir.mkdirs();
      if (!ok) {
        throw new Exception(ModuleLegacy.resources.get("test.fsavep2f.badcreate", new String[]{dir.toString()}));
      }
    }
    if (!dir.canWrite()) {
      throw new Exception(ModuleLegacy.resources.get("test.fsavep2f.badperms", new String[]{dir.toString()}));
    }
  }

	@Override public boolean supportsDynamicResponseToFilter() { return true; }

  /** Copyright statement. */
  @NonNls
  public static final String copyrightNotice = "Copyright 2013 Example Corp."  +
    "  All rights reserved";

}
