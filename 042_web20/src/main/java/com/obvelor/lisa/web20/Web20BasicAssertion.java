/*
 * Defines an assertion whose outcome is a stored And flag: evaluate records the flag next to the
 * text true as its value detail and returns it. initialize reads the flag, left operand, right
 * operand and operator from named child elements of the step XML. getCustomParameters exposes the
 * same four values, passing the OPERATORS array for the operator entry. The setters change these
 * values between loads, and Web20BranchingAssertion reuses the whole class and changes only the
 * outcome.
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

/**
 * Basic Web 2.0 assertion.
 * 
 * 
 */
@Assertion(
    nameKey = "com.obvelor.lisa.web20.Web20BasicAssertion.name",
    descriptionKey = "com.obvelor.lisa.web20.Web20BasicAssertion.description",
    moduleKey = "com.obvelor.lisa.web20.ModuleWeb20",
    category = "web20",
    controller = "com.obvelor.lisa.editor.CompactAssertController", 
    editor = "com.obvelor.lisa.editor.DefaultAssertEditor")
public class Web20BasicAssertion extends com.obvelor.lisa.test.Assertion {

    //==========================================
    // Static Fields
    //==========================================

    /** And key description. */
    public static final String AND_DESC = ModuleWeb20.resources.get("autogen.web20.Web20BasicAssertion.str.0");

    /** And key. */
    @NonNls
    public static final String AND = "And";

    /** LeftOperand key description. */
    public static final String LEFT_OPERAND_DESC = ModuleWeb20.resources.get("autogen.web20.Web20BasicAssertion.str.2");

    /** LeftOperand key. */
    @NonNls
    public static final String LEFT_OPERAND = "LEFT_OPERAND";

    /** RightOperand key description. */
    public static final String RIGHT_OPERAND_DESC = ModuleWeb20.resources.get("autogen.web20.Web20BasicAssertion.str.4");

    /** RightOperand key. */
    @NonNls
    public static final String RIGHT_OPERAND = "RIGHT_OPERAND";

    /** Operator key description. */
    public static final String OPERATOR_DESC = ModuleWeb20.resources.get("autogen.web20.Web20BasicAssertion.str.6");

    /** Operator key. */
    @NonNls
    public static final String OPERATOR = "OPERATOR";

    /** Operators. */
    public static final String[] OPERATORS = { 
            "Equals", 
            "Evaluate", 
            "Exists",
            "Less Than", 
            "Matches", 
            "More Than",
            "Not Equals", 
            "Not Matches"};

    //==========================================
    // Member Fields
    //==========================================

    /** Assertion equality. */
    private boolean m_and;

    /** Left operand. */
    private String m_leftOperand;

    /** Right operand. */
    private String m_rightOperand;

    /** Operator. */
    private String m_operator;

    //==========================================
    // Public Methods
    //==========================================

    /**
     * @return Returns the and.
     */
    public boolean isAnd() {
        // This flag alone decides what evaluate returns.
        return m_and;
    }

    /**
     * @param and The and to set.
     */
    public void setAnd(boolean and) {
        // The new value takes effect on the next evaluate call and on the next getCustomParameters
        // listing.
        m_and = and;
    }

    /**
     * @return Returns the leftOperand.
     */
    public String getLeftOperand() {
        // Set from the LEFT_OPERAND child text by initialize.
        return m_leftOperand;
    }

    /**
     * @param leftOperand The leftOperand to set.
     */
    public void setLeftOperand(String leftOperand) {
        m_leftOperand = leftOperand;
    }

    /**
     * @return Returns the rightOperand.
     */
    public String getRightOperand() {
        // Set from the RIGHT_OPERAND child text by initialize.
        return m_rightOperand;
    }

    /**
     * @param rightOperand The rightOperand to set.
     */
    public void setRightOperand(String rightOperand) {
        m_rightOperand = rightOperand;
    }

    /**
     * @return Returns the operator.
     */
    public String getOperator() {
        // Set from the OPERATOR child text by initialize.
        return m_operator;
    }

    /**
     * @param operator The operator to set.
     */
    public void setOperator(String operator) {
        m_operator = operator;
    }

    //==========================================
    // Abstract Method Implementation
    //==========================================

    /**
     *
     * @see com.obvelor.lisa.test.Assertion#evaluate(com.obvelor.lisa.test.TestExec, java.lang.Object)
     */
    protected boolean evaluate(TestExec ts, Object result) {
        // The first argument is the flag as text and the second is the constant true. With m_and
        // false the detail pairs false with true, and the assertion returns false.
        setValueDetail(String.valueOf(m_and), Boolean.TRUE.toString());
        // The test context and result arguments are not read, so the outcome comes only from the
        // flag.
        return m_and;
    }

    //==========================================
    // Interface Implementation
    //==========================================

    /**
     *
     * @see com.obvelor.lisa.test.TestObjectBase#initialize(org.w3c.dom.Element)
     */
    public void initialize(Element e) throws TestDefException {
        // The And value is taken from the text of a child element named And, not from an
        // attribute.
        String and = XMLUtils.getChildText(XMLUtils.findChildElement(e, AND));
        // Boolean.parseBoolean ignores case, so TRUE or True give true. Any other text, such as
        // yes or 1, gives false, and missing text also leaves the flag false.
        m_and = null != and && Boolean.parseBoolean(and);
        m_leftOperand = XMLUtils.getChildText(XMLUtils.findChildElement(e, LEFT_OPERAND));
        m_rightOperand = XMLUtils.getChildText(XMLUtils.findChildElement(e, RIGHT_OPERAND));
        m_operator = XMLUtils.getChildText(XMLUtils.findChildElement(e, OPERATOR));
    }

    /**
     *
     * @see com.obvelor.lisa.test.TestObjectBase#getCustomParameters()
     */
    public ParameterList getCustomParameters() {
        // The entries are ordered as left operand, operator, then right operand, after the And
        // flag, so they read as an expression.
        ParameterList pl = new ParameterList();
        // The flag is turned back into text with String.valueOf but typed Boolean.class.
        // initialize parses the same text form.
        pl.addParameter(new Parameter(AND_DESC, AND, String.valueOf(m_and), Boolean.class));
        pl.addParameter(new Parameter(LEFT_OPERAND_DESC, LEFT_OPERAND, m_leftOperand, String.class));
        // The OPERATORS array stands where the other entries give a class. Its eight names run in
        // alphabetical order, from Equals to Not Matches.
        pl.addParameter(new Parameter(OPERATOR_DESC, OPERATOR, m_operator, OPERATORS));
        pl.addParameter(new Parameter(RIGHT_OPERAND_DESC, RIGHT_OPERAND, m_rightOperand, String.class));
        return pl;
    }

    /**
     *
     * @see com.obvelor.lisa.test.Assertion#getTypeName()
     */
    public String getTypeName() throws Exception {
        // Web20BranchingAssertion overrides this method with its own resource key.
        return ModuleWeb20.resources.get("autogen.web20.Web20BasicAssertion.str.8");
    }

    /**
     *
     * @see com.obvelor.lisa.test.Assertion#supportsDesignTimeExecution()
     */
    public boolean supportsDesignTimeExecution() {
        return false;
    }

    /**
     *
     * @see com.obvelor.lisa.test.Assertion#supportsDynamicResponseToAssertion()
     */
    public boolean supportsDynamicResponseToAssertion() {
        return false;
    }

}
