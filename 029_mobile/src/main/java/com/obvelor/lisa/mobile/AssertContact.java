package com.obvelor.lisa.mobile;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.CheckResult;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.ParameterList;

import org.w3c.dom.Element;

/**
 * Assertion that fails when the contact-by-name ministep has left failure
 * details in the test state.
 */
@Assertion(nameKey = "com.obvelor.lisa.mobile.AssertContact.name", descriptionKey = "com.obvelor.lisa.mobile.AssertContact.description", moduleKey = "com.obvelor.lisa.core.ModuleCore", category = "mobile", controller = "com.obvelor.lisa.editor.DefaultAssertController",
           editor = "com.obvelor.lisa.editor.DefaultAssertEditor")
@Deprecated
public class AssertContact extends CheckResult {
  

  @NonNls
  public static final String copyrightNotice = "Copyright 2013 Sample Vendor Corp. All rights reserved";
  
  /**
   * State key the ministep is expected to fill with failure details; evaluate reads it, so both
   * sides must use this exact string.
   */
  public static final String ASSERT_CONTACT_BY_NAME_MINISTEP_FAIL_DETAILS_PROP = "AssertContactByNameMinistepFailure";

  private static final String TYPENAME = "Assert contact";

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
    // A null state object means success; any non-null value, whatever its type, fails the
    // assertion and its toString() goes to the log.
    Object o=ts.getStateObject(AssertContact.ASSERT_CONTACT_BY_NAME_MINISTEP_FAIL_DETAILS_PROP);
    // The detail is set before the null check, so it is recorded on success too, with a null
    // value.
    setValueDetail(o == null ? null : o.toString(), ModuleMobile.resources.get("autogen.mobile.appium.SameScreenAssertion.str.17", AssertContact.ASSERT_CONTACT_BY_NAME_MINISTEP_FAIL_DETAILS_PROP));
    if(o == null) // all appears to be true- no failure detail to report
      return true;
    setLog(o.toString()); // something failed- report this to the log
    return false;
  }

  /**
   * No configuration is read from the XML element; the assertion has no parameters of its own.
   */
  public void initialize(Element e) throws TestDefException {

  }

  public ParameterList getCustomParameters() {
    return new ParameterList();
  }
}
