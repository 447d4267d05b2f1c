/*
 * Describes how a parameter's values are matched: an operator plus a magic-string flag, a session
 * name, a date pattern, a case-sensitivity flag and a numeric flag. getType lazily attaches a
 * default instance to a Parameter. The string constructor parses a semicolon-separated form, and
 * toString writes the six-field form that the constructor reads back. Inputs such as
 * EQUALS_NUMERIC become the base operator with the numeric flag set. Equality and hashing look
 * only at the operator.
 */
package com.obvelor.lisa.vse.stateful.model;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.CloneImplemented;
import com.obvelor.util.Parameter;
import com.obvelor.util.StrUtil;

import java.io.Serializable;

@SuppressWarnings("unused")
public final class ArgumentType implements CloneImplemented, Serializable {

	/**
	 * Creates a default type (EQUALS, case sensitive, not numeric) only when the parameter has
	 * none and stores it there, so later calls return that same instance.
	 */
	public static ArgumentType getType(final Parameter parameter) {
		ArgumentType type = (ArgumentType)parameter.getType();
		if(type == null) {
			parameter.setType(type = new ArgumentType());
		}
		return type;
	}
	
	/**
	 * Also returns true for null, since only the three named constants are excluded.
	 */
	public static boolean usesComparables(final Operator operator) {
		// These operators do not use comparables for matching.
		return operator != Operator.ANY 
			&& operator != Operator.PROPERTY_EXPRESSION 
			&& operator != Operator.REGEX;
	}

	/**
	 * Operator used for matching this set of arguments
	 */
	private Operator operator;
	
	private String nameInSession;
	
	private boolean magicString;

	/**
	 * Whether matching is case sensitive
	 */
	private boolean caseSensitive;

	/**
	 * Whether values are compared as numbers
	 */
	private boolean isNumeric;
	
	/**
	 * The pattern to be used to parse the date
	 */
	private String datePattern;
	
	public ArgumentType() {
		operator = Operator.EQUALS;
		caseSensitive = true;
		isNumeric = false;
	}

	private static String CASE_INSENSITIVE = "CASE_INSENSITIVE"; //$NON-NLS-1$
	private static String IS_NUMERIC = "IS_NUMERIC"; //$NON-NLS-1$

	/**
	 * Sets isNumeric as a side effect for the six numeric spellings. Any other input reaches
	 * Operator.valueOf untrimmed, so padded or unknown names throw IllegalArgumentException.
	 */
	private Operator getOperator(String input) {
		if(input.trim().equals("EQUALS_NUMERIC")) {   //$NON-NLS-1$
			isNumeric = true;
			return Operator.EQUALS;
		} else if(input.trim().equals("GREATER_THAN_NUMERIC")) {   //$NON-NLS-1$
			isNumeric = true;
			return Operator.GREATER_THAN;
		} else if(input.trim().equals("GREATER_THAN_OR_EQUALS_NUMERIC")) {   //$NON-NLS-1$
			isNumeric = true;
			return Operator.GREATER_THAN_OR_EQUALS;
		} else if(input.trim().equals("LESS_THAN_NUMERIC")) {   //$NON-NLS-1$
			isNumeric = true;
			return Operator.LESS_THAN;
		} else if(input.trim().equals("LESS_THAN_OR_EQUALS_NUMERIC")) {   //$NON-NLS-1$
			isNumeric = true;
			return Operator.LESS_THAN_OR_EQUALS;
		} else if(input.trim().equals("NOT_EQUALS_NUMERIC")) {   //$NON-NLS-1$
			isNumeric = true;
			return Operator.NOT_EQUALS;
		} else {
			return Operator.valueOf(input);
		}
	}
	
	public ArgumentType(final String origInput) {
		isNumeric = false;
		caseSensitive = true;
		// operator;magicString;nameInSession;datePattern[;flags...]
		final String[] sp = origInput.split(";", 6); //$NON-NLS-1$
		// The operator is parsed first and may already set isNumeric; the flags read later can
		// only set it to true, never clear it.
		operator = getOperator(sp[0]);
		// With a limit of 6, trailing empty pieces are kept, so "EQUALS;false;;;;" from toString
		// yields six pieces and takes the flag branch, while "EQUALS;true" yields two and only
		// fills the first fields.
		if(sp.length < 6) {			
			if(sp.length > 1 && !StrUtil.isEmpty(sp[1])) {
				magicString = Boolean.parseBoolean(sp[1].trim());
			}
			if(sp.length > 2 && !StrUtil.isEmpty(sp[2])) {
				nameInSession = sp[2];
			}
			if(sp.length > 3 && !StrUtil.isEmpty(sp[3])) {
				datePattern = sp[3];		
			}
		} else {
			if(!StrUtil.isEmpty(sp[1])) {
				magicString = Boolean.parseBoolean(sp[1].trim());
			}
			if(!StrUtil.isEmpty(sp[2])) {
				nameInSession = sp[2];
			}
			if(!StrUtil.isEmpty(sp[3])) {
				datePattern = sp[3];
			}
			// Each flag is matched exactly and may sit in either of the two slots. With the split
			// limit, sp[5] holds any remaining text, such as "IS_NUMERIC;x", which then matches
			// nothing.
			for(int i = 4; i < sp.length; i++) {
				if(sp[i].equals(CASE_INSENSITIVE)) {
					caseSensitive = false;
				}
				if(sp[i].equals(IS_NUMERIC)) {
					isNumeric = true;
				}
			}
		}
	}
	
	public Operator getOperator() {
		return operator;
	}

	public void setOperator(final Operator operator) {
		// hashCode and toString dereference operator, so null is refused here.
		if(operator == null) {
			throw new NullPointerException(ModuleVSE.resources.get("autogen.vse.stateful.model.ArgumentType.str.0", new String[0])); //$NON-NLS-1$
		}
		this.operator = operator;
	}

	public boolean isMagicString() {
		return magicString;
	}

	public void setMagicString(final boolean magicString) {
		this.magicString = magicString;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public void setCaseSensitive(final boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	public boolean isNumeric() {
		return isNumeric;
	}

	public void setNumeric(final boolean isNumeric) {
		this.isNumeric = isNumeric;
	}

	public String getNameInSession() {
		return nameInSession;
	}

	public void setNameInSession(final String nameInSession) {
		this.nameInSession = nameInSession;
	}

	public String getDatePattern() {
		return datePattern;
	}

	public void setDatePattern(String datePattern) {
		this.datePattern = datePattern;
	}

	@Override
	public boolean equals(final Object obj) {
		// Two types with different flags or names still compare equal, which keeps this consistent
		// with hashCode.
		if(obj instanceof ArgumentType) {
			ArgumentType a = (ArgumentType) obj;
			return operator == a.operator;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return operator.hashCode();
	}

	@Override
	public Object clone() {
		try {
			// This is a shallow copy, so the two String fields are shared with the original.
			return super.clone();
		} catch(CloneNotSupportedException cnse) {
			throw new InternalError();
		}
	}
	
	@Override
	public java.lang.String toString() {
		// Uses name() rather than toString, which gives display text. Example: EQUALS, not magic,
		// no name or pattern, case-insensitive, numeric gives
		// "EQUALS;false;;;CASE_INSENSITIVE;IS_NUMERIC". There are always five separators.
		final StringBuilder sb = new StringBuilder(operator.name());
		sb.append(';').append(magicString);
		if(nameInSession == null) {
			sb.append(';');
		} else {
			sb.append(';').append(nameInSession);
		}
		if(datePattern == null) {
			sb.append(';');
		} else {
			sb.append(';').append(datePattern);
		}
		if(!caseSensitive) {
			sb.append(';').append(CASE_INSENSITIVE);
		} else {
			sb.append(";");  //$NON-NLS-1$
		}
		if(isNumeric) {
			sb.append(';').append(IS_NUMERIC);
		} else {
			sb.append(";");   //$NON-NLS-1$
		}
		return sb.toString();
	}

	public long getMemoryUsed() {
		// The estimate adds the two strings' sizes to a fixed 41.
		return IdObject.getMemoryUsed(nameInSession)
			+ IdObject.getMemoryUsed(datePattern)
			+ 8 // Refs
			+ 1 // Flag			
			+ 32; // Enum
	}

	/**
	 * Indexed by Operator ordinal, so the entries must follow the enum's declaration order. "=" is
	 * EQUALS, and the last two are REGEX and PROPERTY_EXPRESSION. Adding or reordering constants
	 * requires matching changes here.
	 */
	@NonNls
	private static final String[] DISPLAY_TEXT = new String[] { 
		ModuleVSE.resources.get("autogen.vse.stateful.model.ArgumentType.str.1", new String[0]),  //$NON-NLS-1$
		"=",   //$NON-NLS-1$
		"!=",   //$NON-NLS-1$
		"<",   //$NON-NLS-1$
		"<=",   //$NON-NLS-1$
		">",   //$NON-NLS-1$
		">=",   //$NON-NLS-1$
		ModuleVSE.resources.get("autogen.vse.stateful.model.ArgumentType.str.4", new String[0]), //$NON-NLS-1$
		ModuleVSE.resources.get("autogen.vse.stateful.model.ArgumentType.str.5", new String[0]), //$NON-NLS-1$
	};

	
	public static enum Operator { 
		ANY, EQUALS, NOT_EQUALS, LESS_THAN, LESS_THAN_OR_EQUALS,
		GREATER_THAN, GREATER_THAN_OR_EQUALS, REGEX, 
		PROPERTY_EXPRESSION;
		
		public String displayString() {
			return DISPLAY_TEXT[ordinal()];
		}

		@Override
		public String toString() {
			return displayString();
		}
	}
	
}
