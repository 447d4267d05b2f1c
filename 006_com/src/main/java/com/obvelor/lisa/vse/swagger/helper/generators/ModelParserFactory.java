package com.obvelor.lisa.vse.swagger.helper.generators;

import io.swagger.models.Model;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.properties.Property;

import java.util.Set;

/**
 * ModelParserFactory
 * 
 * This interface should be used to generate instances of appropriate
 * document parsing objects that can create xml or json instances of
 * either a schema, a schema property or a schema parameter.
 * 
 *
 */
public interface ModelParserFactory {
	
	/**
	 * Give a schema and a mime-type it will return an appropriate parser
	 * for it.
	 * 
	 * @param model The model for a complex object that can be used to generate
	 * a document for a post or response.
	 * 
	 * @param mimeType The type of object the parser needs to generate.
	 * 
	 * @return An instance of ModelParser that can generate properly
	 * encoded output for the schema.
	 */
	public ModelParser getParser(Model model, String mimeType);
	/**
	 * Same as the model variant, but for a single property schema.
	 */
	public ModelParser getParser(Property property, String mimeType);
	/**
	 * Variants without a mime type leave the output format to the implementation.
	 */
	public ModelParser getParser(Property property);
	public ModelParser getParser(Parameter parameter);

	/**
	 * Lists the mime types that getParser can build output for.
	 */
	public Set<String> availableMimeTypes();
}
