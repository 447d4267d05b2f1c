package com.obvelor.lisa.mobile;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.CheckResult;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.ParameterList;

import org.w3c.dom.Element;

/**
 * Assertion that fails when the value ministep has left failure details in
 * the test state.
 */
@Assertion(nameKey = "com.obvelor.lisa.mobile.AssertScreenElementValue.name", descriptionKey = "com.obvelor.lisa.mobile.AssertScreenElementValue.description", moduleKey = "com.obvelor.lisa.core.ModuleCore", category = "mobile", controller = "com.obvelor.lisa.editor.DefaultAssertController",
           editor = "com.obvelor.lisa.editor.DefaultAssertEditor")
@Deprecated
public class AssertScreenElementValue extends CheckResult {
  

  @NonNls
  public static final String copyrightNotice = "Copyright 2013 Sample Vendor Corp. All rights reserved";
  
  private static final String TYPENAME = "Assert mobile value";

  @Override
  public String getTypeName() {
    return TYPENAME;
  }

  /*
   * get the state object which will have the status of the assert- if its not null then there is a failure details there.  
   * Set the valueDetail and log with those values.
   * 
   * @see com.obvelor.lisa.test.CheckResult#evaluate(com.obvelor.lisa.test.TestExec, java.lang.Object)
   */
  @SuppressWarnings("boxing")
  protected boolean evaluate(TestExec ts, Object oresult) {
    // Literal key, not a shared constant; a writer of this state value must use the same spelling.
    Object o=ts.getStateObject("AssertValueMinistepFailure");
    // Detail is recorded before the null check, so success also stores a null value.
    setValueDetail(o == null ? null : o.toString(), ModuleMobile.resources.get("autogen.mobile.appium.SameScreenAssertion.str.17", "AssertValueMinistepFailure"));
    // Only null passes; any stored object, even an empty string, fails the assertion.
    if(o == null) // all appears to be true- no failure detail to report
      return true;
    setLog(o.toString()); // something failed- report this to the log
    return false;
  }

  public void initialize(Element e) throws TestDefException {

  }

  public ParameterList getCustomParameters() {
    return new ParameterList();
  }
}
