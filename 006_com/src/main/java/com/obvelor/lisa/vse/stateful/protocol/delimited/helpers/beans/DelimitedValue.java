/*
 * Holds one parsed value text with a map of named string attributes; every constructor supplies a
 * map, using an empty one when given null.
 */
package com.obvelor.lisa.vse.stateful.protocol.delimited.helpers.beans;

import com.obvelor.util.types.Pair;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DelimitedValue extends Pair<String,Map<String,String>> {

	public DelimitedValue() {
		super(null, new HashMap<>());
	}

	public DelimitedValue(String value) {
		super(value, new HashMap<>());
	}

	public DelimitedValue(String value, Map<String,String> attributes) {
		super(value, null != attributes ? attributes : new HashMap<>());
	}

	public String getValue() {
		return getOne();
	}

	public void setValue(String value) {
		setOne(value);
	}

	/**
	 * Callers get a read-only view, so attributes can be changed only through setAttribute.
	 */
	public Map<String,String> getAttributes(){
		return Collections.unmodifiableMap(getTwo());
	}

	public void setAttribute(String attrName, String attrVal){
		getTwo().put(attrName, attrVal);
	}
}
