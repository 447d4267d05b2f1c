/*
 * Supplies the Selenium dialog factory, the list of browser types and a simple listener flag to
 * callers that see only the SeleniumHelper interface. Browser types are gathered into a set by
 * SeleniumTestNode and then copied to a list, so duplicates are dropped and their order is not
 * fixed. The listener state lives in two fields: initializeSeleniumListener must store an editor
 * before startSeleniumListener can set the started flag.
 */
package com.obvelor.lisa.glass;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.helpers.SeleniumHelper;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.test.LisaException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implementation of {@link com.obvelor.lisa.core.helpers.SeleniumHelper}.
 */
public class SeleniumHelperImpl implements SeleniumHelper
{
  /**
   * Copyright notice
   */
  @NonNls
  public static final String copyrightNotice = "Copyright 2014 Example Corp.  All rights reserved";

  /**
   * class string
   */
  @NonNls
  public static final String CLASS = "com.obvelor.lisa.glass.SeleniumHelperImpl";

  /**
   * {@inheritDoc}
   */
  @Override
  public SeleniumDlg createSeleniumDlg(TestCaseEditor tce)
  {
    return new SeleniumDlg(tce);
  }

  /**
   * {@inheritDoc}
   */
  public List<String> getAvailableSeBrowserTypes() throws LisaException  
  {
    Set<String> values = new HashSet<String>();
    SeleniumTestNode.getAvailableSeBrowserTypes(values); 
    return new ArrayList<String>(values);
  }

  private TestCaseEditor listenerEditor;
  private boolean listenerStarted;

  public void initializeSeleniumListener(TestCaseEditor tce)
  {
    listenerEditor = tce;
  }

  public void startSeleniumListener()
  {
    // The flag stays false if initializeSeleniumListener was never called or was given null.
    listenerStarted = listenerEditor != null;
  }

  public void stopSeleniumListener()
  {
    listenerStarted = false;
  }
}
