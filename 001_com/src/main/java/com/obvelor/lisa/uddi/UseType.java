/*
 * A type-safe enumeration of use-type names. It has a fixed set of shared constants, and valueOf
 * maps a string onto them.
 */
package com.obvelor.lisa.uddi;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.TypeSafeEnum;

import java.io.InvalidObjectException;

public class UseType extends TypeSafeEnum {

	static final public UseType UNDEFINED      = new UseType("undefined");
	static final public UseType ENDPOINT       = new UseType("endPoint");
	static final public UseType WSDLDEPLOYMENT = new UseType("wsdlDeployment");
	static final public UseType BINDINGTEMPLATE= new UseType("bindingTemplate");
	static final public UseType HOSTINGREDIRECTOR = new UseType("hostingRedirector");
	static final public UseType TEXT    	   = new UseType("text");
	static final public UseType WSDLINTERFACE  = new UseType("wsdlInterface");
	static final public UseType BUSINESSENTITY = new UseType("businessEntity");
	static final public UseType HOMEPAGE	   = new UseType("homepage");

	protected UseType(@NonNls String name) {
		super(name);
	}

	public static UseType valueOf(String value) {
		try {
			return (UseType)UseType.resolve(UseType.class, value);
		} catch(InvalidObjectException e) {
			// An unrecognised value yields a new UseType instead of null, so callers always get a
			// non-null result. That new object is never identical (==) to any of the shared
			// constants above.
			return new UseType(value);
		}
	}

} // end class
