/*
 * Holds the settings of one assertion as plain strings and booleans with defaults, read and
 * written through accessors. The Type string decides how toString prints it: basic and branching
 * assertions print both operands around the operator, and validation assertions print their three
 * check flags. The validate-references flag has no field of its own but lives inside Operator, so
 * setOperator and setValidateReferences change the same state. clone gives an independent copy
 * through Object.clone.
 */
package com.obvelor.lisa.web20.types;

public class EventAssertion implements IEventAssertion{
	
	// core
	private boolean OR = true;
	/**
	 * Together with OR, which starts true, these defaults describe a basic Equals assertion that
	 * continues to the next event, so a new instance prints and clones without any setup.
	 */
	private String Name = "";
	private String Type = "Basic Assertion";
	private String Action = "Continue to next Event";
	private String LeftOp = "";
	private String RightOp = "";
	private String Operator = "Equals";
	
	// rich
	private boolean ValidateErrors = false;
	/**
	 * Along with ValidateErrors, these flags start false and show up in toString only for a
	 * Validation Assertion, as E, W and L.
	 */
	private boolean ValidateWarnings = false;
	private boolean ValidateElements = false;
		
	
	//+----------------+
	//| Accessors      |
	//+----------------+
	
	/**
	 * @see IEventAssertion#isOR()
	 */
	public boolean isOR() {
		return OR;
	}
	/**
	 * @see IEventAssertion#setOR(boolean)
	 */
	public void setOR(boolean oR) {
		OR = oR;
	}
	
	
	/* (non-Javadoc)
	 * @see com.obvelor.lisa.web20.types.IEventAssertion#getName()
	 */
	public String getName() {
		return Name;
	}
	/* (non-Javadoc)
	 * @see com.obvelor.lisa.web20.types.IEventAssertion#setName(java.lang.String)
	 */
	public void setName(String name) {
		Name = name;
	}
	
	
	/* (non-Javadoc)
	 * @see com.obvelor.lisa.web20.types.IEventAssertion#getType()
	 */
	public String getType() {
		return Type;
	}
	/* (non-Javadoc)
	 * @see com.obvelor.lisa.web20.types.IEventAssertion#setType(java.lang.String)
	 */
	public void setType(String type) {
		Type = type;
	}
	
	
	/* (non-Javadoc)
	 * @see com.obvelor.lisa.web20.types.IEventAssertion#getAction()
	 */
	public String getAction() {
		return Action;
	}
	/* (non-Javadoc)
	 * @see com.obvelor.lisa.web20.types.IEventAssertion#setAction(java.lang.String)
	 */
	public void setAction(String action) {
		Action = action;
	}
	
	
	/* (non-Javadoc)
	 * @see com.obvelor.lisa.web20.types.IEventAssertion#getLeftOp()
	 */
	public String getLeftOp() {
		return LeftOp;
	}
	/* (non-Javadoc)
	 * @see com.obvelor.lisa.web20.types.IEventAssertion#setLeftOp(java.lang.String)
	 */
	public void setLeftOp(String leftOp) {
		LeftOp = leftOp;
	}
	
	
	/* (non-Javadoc)
	 * @see com.obvelor.lisa.web20.types.IEventAssertion#getRightOp()
	 */
	public String getRightOp() {
		return RightOp;
	}
	/* (non-Javadoc)
	 * @see com.obvelor.lisa.web20.types.IEventAssertion#setRightOp(java.lang.String)
	 */
	public void setRightOp(String rightOp) {
		RightOp = rightOp;
	}
	
	
	/* (non-Javadoc)
	 * @see com.obvelor.lisa.web20.types.IEventAssertion#getOperator()
	 */
	public String getOperator() {
		return Operator;
	}
	/* (non-Javadoc)
	 * @see com.obvelor.lisa.web20.types.IEventAssertion#setOperator(java.lang.String)
	 */
	public void setOperator(String operator) {
		Operator = operator;
	}
	
	
	/* (non-Javadoc)
	 * @see com.obvelor.lisa.web20.types.IEventAssertion#isValidateErrors()
	 */
	public boolean isValidateErrors() {
		return ValidateErrors;
	}
	/* (non-Javadoc)
	 * @see com.obvelor.lisa.web20.types.IEventAssertion#setValidateErrors(boolean)
	 */
	public void setValidateErrors(boolean v) {
		ValidateErrors = v;
	}
	
	
	/* (non-Javadoc)
	 * @see com.obvelor.lisa.web20.types.IEventAssertion#isValidateWarnings()
	 */
	public boolean isValidateWarnings() {
		return ValidateWarnings;
	}
	/* (non-Javadoc)
	 * @see com.obvelor.lisa.web20.types.IEventAssertion#setValidateWarnings(boolean)
	 */
	public void setValidateWarnings(boolean v) {
		ValidateWarnings = v;
	}
	
	
	/* (non-Javadoc)
	 * @see com.obvelor.lisa.web20.types.IEventAssertion#isValidateElements()
	 */
	public boolean isValidateElements() {
		return ValidateElements;
	}
	/* (non-Javadoc)
	 * @see com.obvelor.lisa.web20.types.IEventAssertion#setValidateElements(boolean)
	 */
	public void setValidateElements(boolean v) {
		ValidateElements = v;
	}
	
	
	/* (non-Javadoc)
	 * @see com.obvelor.lisa.web20.types.IEventAssertion#isValidateReferences()
	 */
	public boolean isValidateReferences() {
		// True only when Operator is non-null, starts with Extension: and contains
		// ValidateReferences; for example Extension:ValidateReferences gives true and Equals gives
		// false.
		return Operator!=null && Operator.startsWith("Extension:") && Operator.indexOf("ValidateReferences")!=-1;
	}
	/* (non-Javadoc)
	 * @see com.obvelor.lisa.web20.types.IEventAssertion#setValidateReferences(boolean)
	 */
	public void setValidateReferences(boolean v) {
		// Setting true overwrites whatever operator was chosen; setting false resets to Equals
		// only when the operator currently encodes reference validation, so false leaves any other
		// operator untouched.
		if (v)
			Operator = "Extension:ValidateReferences";
		else if (isValidateReferences())
			Operator = "Equals";
	}
	
	
	//+----------------+
	//| Printing       |
	//+----------------+
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		
		// Any Type other than the three below falls through every branch and prints only the type
		// name.
		StringBuffer sb = new StringBuffer(getType());
		
		if ("Basic Assertion".equals(getType())){		
			// Example: LeftOp a, Operator Equals and RightOp b print as Basic Assertion: a Equals
			// b.
			sb.append(": ").append(getLeftOp()).append(" ").append(getOperator()).append(" ").append(getRightOp());
		}
		else if ("Branching Assertion".equals(getType())){
			sb.append(": ").append(getLeftOp()).append(" ").append(getOperator()).append(" ").append(getRightOp());
		}
		else if ("Validation Assertion".equals(getType())){
			// Prints each flag as true or false, e.g. Validation Assertion: E: true W: false L:
			// false.
			sb.append(": E: ").append(isValidateErrors()).append(" W: ").append((isValidateWarnings())).append( " L: ").append(isValidateElements());
		}
		
		return sb.toString();
	}
	
	
	//+----------------+
	//| Clone us       |
	//+----------------+
	
	/**
	 * @see com.obvelor.lisa.web20.types.IEventAssertion#clone()
	 */
	public Object clone(){
		// every field is a String or a boolean, so the shallow copy shares nothing that can change
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Turns the checked exception into an unchecked error, so callers such as
			// EventBucket.clone need no try block.
			throw new InternalError(e);
		}
	}
}
