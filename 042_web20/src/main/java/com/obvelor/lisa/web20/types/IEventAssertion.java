/*
 * Describes an assertion on recorded web events: a name, a type, an action, left and right
 * operands joined by an operator, an OR flag, and four switches for validation assertions. The
 * string constants name the assertion types, the actions and the operators, and EventsList streams
 * assertions under the EventAssertion element name.
 */
package com.obvelor.lisa.web20.types;

import com.obvelor.lisa.annotations.NonNls;

import java.io.Serializable;

public interface IEventAssertion extends Serializable, Cloneable {
    // Assertion Types
    @NonNls
    static String BASIC = "Basic Assertion";
    @NonNls
    static String VALIDATION = "Validation Assertion";
    @NonNls
    static String BRANCHING = "Branching Assertion";
    // Assertion Actions
    @NonNls
    static String ACTION_FAIL = "Go To Failure Event";
    @NonNls
    static String ACTION_IGNORE = "Continue to next Event";
    @NonNls
    static String ACTION_GOTO = "Go To {0}";
    // Assertion Operators
    @NonNls
    static String OPERATOR_EQUALS = "Equals";
    @NonNls
    static String OPERATOR_NOT_EQUALS = "Not Equals";
    @NonNls
    static String OPERATOR_MATCHES = "Matches";
    @NonNls
    static String OPERATOR_NOT_MATCHES = "Not Matches";
    @NonNls
    static String OPERATOR_LESS_THAN = "Less Than";
    @NonNls
    static String OPERATOR_MORE_THAN = "More Than";
    @NonNls
    static String OPERATOR_EXISTS = "Exists";
    @NonNls
    static String OPERATOR_EVALUATE = "Evaluate";
    // Extensions
    @NonNls
    static String EXTENSION = "Extension:";
    @NonNls
    static String EXTENSION_VALIDATE_REFERENCES = "ValidateReferences";

    boolean isOR();

    void setOR(boolean or);

    String getName();

    void setName(String name);

    String getType();

    void setType(String type);

    String getAction();

    void setAction(String action);

    String getLeftOp();

    void setLeftOp(String leftOp);

    String getRightOp();

    void setRightOp(String rightOp);

    String getOperator();

    void setOperator(String operator);

    // Options that are given to validation assertions
    boolean isValidateErrors();

    void setValidateErrors(boolean validateErrors);

    boolean isValidateWarnings();

    void setValidateWarnings(boolean validateWarnings);

    boolean isValidateElements();

    void setValidateElements(boolean validateElements);

    boolean isValidateReferences();

    void setValidateReferences(boolean validateReferences);

    /**
     * Object.clone is protected, so declaring it here makes clone callable through the interface
     * type without a cast.
     */
    Object clone();
}
