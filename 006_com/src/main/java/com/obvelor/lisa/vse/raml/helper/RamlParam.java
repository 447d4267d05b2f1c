/*
 * Computes the value a parameter takes in a generated transaction. A non-empty example, or an
 * enumeration entry that matches the response format, is used as a fixed literal. Otherwise the
 * value is a braced placeholder built from the name, the request and response indexes, the default
 * and the remaining enumeration options, and the parameter counts as variable.
 */
package com.obvelor.lisa.vse.raml.helper;

import java.util.ArrayList;
import java.util.List;

import org.raml.model.parameter.AbstractParam;

/**
 * RAML Parameter.
 */
public class RamlParam {
	public RamlParam(String name, AbstractParam param, int reqIndex, int rspIndex, String rspMediaType) {
		mName = name;
		
		// A non-empty example wins over everything else and makes the value fixed.
		if (param.getExample() != null && !param.getExample().isEmpty()) {
			mValue = param.getExample();
			mFixedValue = true;
			return;
		}
		
		String defaultValue = null;
		if (param.getDefaultValue() != null && !param.getDefaultValue().isEmpty()) {
			defaultValue = param.getDefaultValue();
		}

		List<String> optionValues = new ArrayList<String>();

		if (param.getEnumeration() != null) {
			for (String option : param.getEnumeration()) {
				if (option == null || option.isEmpty()) {
					continue;
				}
				// An enumeration entry of xml or .xml, or json or .json, is chosen when the
				// response media type mentions that format; for example, option ".json" with
				// "application/json" gives the fixed value ".json".
				if (rspMediaType != null) {
					if ((option.equalsIgnoreCase("xml") || option.equalsIgnoreCase(".xml")) && rspMediaType.toLowerCase().contains("xml")) {
						mValue = option;
						mFixedValue = true;
						return;
					}
					if ((option.equalsIgnoreCase("json") || option.equalsIgnoreCase(".json")) && rspMediaType.toLowerCase().contains("json")) {
						mValue = option;
						mFixedValue = true;
						return;
					}
				}
				// The default is left out of the option list because it is written first, right
				// after the name.
				if (!option.equals(defaultValue)) {
					optionValues.add(option);
				}
			}
		}
		
		if (name != null && !name.isEmpty()) {
			mValue = name;
		} else {
			// A parameter without a name gets a fixed literal, never a braced placeholder.
			mValue = "<NO_NAME>";
			mFixedValue = true;
		}

		if (!mFixedValue) {
			StringBuilder value = new StringBuilder("{");
			value.append(mValue);
			
			// Example: request 0 with response 0 gives {id}, request 0 with response 2 gives
			// {id_2}, and request 1 with response 0 gives {id_1.0}. With default "5" and options a
			// and b, request 0 with response 0 gives {id;5;a;b}.
			if (reqIndex == 0) {
				if (rspIndex > 0) {
					value.append('_');
					value.append(rspIndex);
				}
			} else {
				value.append('_');
				value.append(reqIndex);
				value.append('.');
				value.append(rspIndex);
			}
			
			if (defaultValue != null) {
				value.append(';');
				value.append(defaultValue);
			}
			for (String optionValue : optionValues) {
				value.append(';');
				value.append(optionValue);
			}
			value.append('}');
			
			mValue = value.toString();
		}
	}
	
	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}

	public boolean isFixedValue() {
		return mFixedValue;
	}

	private String	mName;
	private String	mValue;
	private boolean	mFixedValue;
}
