/*
 * Produces a sample string for one Swagger Property by handing it to PrimitiveModelParser. An
 * array property is sampled from its items schema, and any other property is sampled from itself.
 * The constructor rejects null, so generate can rely on someProperty being set.
 */
package com.obvelor.lisa.vse.swagger.helper.generators;

import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.Property;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PropertyModelParser implements ModelParser {
	private static final Logger log = LoggerFactory.getLogger(PropertyModelParser.class);

	private Property someProperty;

	public PropertyModelParser(Property schema) {
		if (null == schema) {
			String msg = "Schema of type Property can't be null";
			log.error(msg);
			throw new IllegalArgumentException(msg);
		} else {
			someProperty = schema;
		}
	}

	@SuppressWarnings("boxing")
	@Override
	public String generate() {
		GenerateAsProperty generateAsProperty = new GenerateAsProperty();
		// The property's own name is passed as the default name, but neither branch below uses it.
		String res = generateAsProperty.generate(someProperty, someProperty.getName());
		return res;
	}

	private  class GenerateAsProperty {
		public String generate(Property property, String defaultName) {
			String sample = null;
			if (property instanceof ArrayProperty) {
				sample = generate((ArrayProperty)property, defaultName);
			} else {
				PrimitiveModelParser primitiveModelParser = new PrimitiveModelParser(property);
				// Objects.toString with a null default keeps a null sample as null instead of
				// turning it into the text "null".
				sample = java.util.Objects.toString(primitiveModelParser.generate(), null);
			}
			return sample;
		}

		public String generate(ArrayProperty property, String defaultName) {
			String sample = null;
			Property items = property.getItems();
			// An array without an items schema has nothing to sample, so the result stays null.
			if (items != null) {
				PrimitiveModelParser primitiveModelParser = new PrimitiveModelParser(items);
				sample = java.util.Objects.toString(primitiveModelParser.generate(), null);
			}
		return sample;
		}

	}
}
