package com.obvelor.lisa.vse.swagger.helper.generators;

import io.swagger.models.properties.Property;

/**  
* 
* Primitive model parser used when generating JSON samples.
* The given sign is handed to the base parser via assignSign.
*/
public class JsonPrimitiveModelParser extends PrimitiveModelParser {
	/**
	 * The sign is passed to the base parser after construction so it applies to every value
	 * generated later.
	 */
	public JsonPrimitiveModelParser(Property property, String sign) {
		super(property);
		assignSign(sign);
	}
}
