/*
 * Assertion for web 2.0 steps configured by five boolean flags, an "And" flag and four validation
 * switches, each read from a child element of the same name and listed again as a Boolean
 * parameter. Evaluation returns the "And" flag alone and records its text in the value detail.
 * Both capability queries at the end answer false.
 */
package com.obvelor.lisa.web20;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import org.w3c.dom.Element;

@Assertion(nameKey = "com.obvelor.lisa.web20.Web20ValidationAssertion.name", // NOTRANS
descriptionKey = "com.obvelor.lisa.web20.Web20ValidationAssertion.description", // NOTRANS
moduleKey = "com.obvelor.lisa.web20.ModuleWeb20", category = "web20", controller = "com.obvelor.lisa.editor.DefaultAssertController", editor = "com.obvelor.lisa.editor.DefaultAssertEditor")
public class Web20ValidationAssertion extends com.obvelor.lisa.test.Assertion {

  public static final String AND_DESC = ModuleWeb20.resources.get("autogen.web20.Web20BasicAssertion.str.0");

  @NonNls
  public static final String AND = "And";

  public static final String VALIDATE_ERRRORS_DESC = ModuleWeb20.resources.get("autogen.web20.Web20ValidationAssertion.str.0");

  @NonNls
  public static final String VALIDATE_ERRRORS = "VALIDATE_ERRRORS";

  public static final String VALIDATE_WARNINGS_DESC = ModuleWeb20.resources.get("autogen.web20.Web20ValidationAssertion.str.2");

  @NonNls
  public static final String VALIDATE_WARNINGS = "VALIDATE_WARNINGS";

  public static final String VALIDATE_ELEMENTS_DESC = ModuleWeb20.resources.get("autogen.web20.Web20ValidationAssertion.str.4");

  @NonNls
  public static final String VALIDATE_ELEMENTS = "VALIDATE_ELEMENTS";

  public static final String VALIDATE_REFERENCES_DESC = ModuleWeb20.resources.get("autogen.web20.Web20ValidationAssertion.str.6");

  @NonNls
  public static final String VALIDATE_REFERENCES = "VALIDATE_REFERENCES";

  /**
   * All five flags are false until initialize or a setter changes them.
   */
  private boolean m_and;

  private boolean m_validateErrors;

  private boolean m_validateWarnings;

  private boolean m_validateElements;

  private boolean m_validateReferences;

  public boolean isAnd() {
    return m_and;
  }

  public void setAnd(boolean and) {
    m_and = and;
  }

  public boolean isValidateErrors() {
    return m_validateErrors;
  }

  public void setValidateErrors(boolean validateErrors) {
    m_validateErrors = validateErrors;
  }

  public boolean isValidateWarnings() {
    return m_validateWarnings;
  }

  public void setValidateWarnings(boolean validateWarnings) {
    m_validateWarnings = validateWarnings;
  }

  public boolean isValidateElements() {
    return m_validateElements;
  }

  public void setValidateElements(boolean validateElements) {
    m_validateElements = validateElements;
  }

  public boolean isValidateReferences() {
    return m_validateReferences;
  }

  public void setValidateReferences(boolean validateReferences) {
    m_validateReferences = validateReferences;
  }


  protected boolean evaluate(TestExec ts, Object result) {
    // The detail pairs the flag's text with the fixed text "true"; with m_and false that is
    // "false" and "true", and the assertion result is false.
    setValueDetail(String.valueOf(m_and), Boolean.TRUE.toString());
    return m_and;
  }

  public void initialize(Element e) throws TestDefException {

    String and = XMLUtils.getChildText(XMLUtils.findChildElement(e, AND));
    // A missing And element gives false; otherwise parseBoolean accepts "true" in any letter case
    // and treats every other text, including an empty one, as false.
    m_and = ((and != null) ? Boolean.parseBoolean(and) : false);

    // each flag defaults to false when its element is missing
    m_validateErrors = Boolean.valueOf(XMLUtils.getChildText(XMLUtils
        .findChildElement(e, VALIDATE_ERRRORS)));

    // Boolean.valueOf(String) gives the same result as parseBoolean, so "TRUE" is true while "yes"
    // or null is false.
    m_validateWarnings = Boolean.valueOf(XMLUtils.getChildText(XMLUtils
        .findChildElement(e, VALIDATE_WARNINGS)));

    m_validateElements = Boolean.valueOf(XMLUtils.getChildText(XMLUtils
        .findChildElement(e, VALIDATE_ELEMENTS)));

    m_validateReferences = Boolean.valueOf(XMLUtils.getChildText(XMLUtils
        .findChildElement(e, VALIDATE_REFERENCES)));
  }

  public ParameterList getCustomParameters() {
    ParameterList pl = new ParameterList();

    // Values are written as "true" or "false" under the same keys initialize looks up.
    pl.addParameter(new Parameter(AND_DESC, AND, String.valueOf(m_and),
        Boolean.class));

    pl.addParameter(new Parameter(VALIDATE_ERRRORS_DESC, VALIDATE_ERRRORS,
        String.valueOf(m_validateErrors), Boolean.class));

    pl.addParameter(new Parameter(VALIDATE_WARNINGS_DESC, VALIDATE_WARNINGS,
        String.valueOf(m_validateWarnings), Boolean.class));

    pl.addParameter(new Parameter(VALIDATE_ELEMENTS_DESC, VALIDATE_ELEMENTS,
        String.valueOf(m_validateElements), Boolean.class));

    pl.addParameter(new Parameter(VALIDATE_REFERENCES_DESC,
        VALIDATE_REFERENCES, String.valueOf(m_validateReferences),
        Boolean.class));

    return pl;
  }

  public String getTypeName() throws Exception {
    return ModuleWeb20.resources.get("autogen.web20.Web20ValidationAssertion.str.8");
  }

  @Override
public boolean supportsDesignTimeExecution() {
    return false;
  }
  
  @Override
public boolean supportsDynamicResponseToAssertion(){
  	return false;
  }


}
