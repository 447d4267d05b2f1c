package com.obvelor.lisa.vse.swagger.helper.generators;

import io.swagger.models.ArrayModel;
import io.swagger.models.ComposedModel;
import io.swagger.models.Model;
import io.swagger.models.ModelImpl;
import io.swagger.models.properties.AbstractProperty;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.MapProperty;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.properties.Property;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * JsonModelParser
 * 
 * This class builds a JSON structure based on the Schema that is
 * passed into the main constructor. It will only follow
 * the structure of the schema and utilize the JsonPrimitiveModelParser
 * to generate the value of an individual primitive property.
 * 
 */
class JsonModelParser implements ModelParser {
	private static final Logger log = LoggerFactory.getLogger(JsonModelParser.class);
		
	private Model schemaAsModel;
	private Property schemaAsProperty;
	
	/**
	 * @param schema The {@code Model} which defines the structure of the Json document to be generated
	 */
	public JsonModelParser(Model schema) {
		if (schema != null) {
			this.schemaAsModel = schema;
		} else {
			String msg = "Schema of type Model can't be null";
			log.error(msg);
			throw new IllegalArgumentException(msg);
		}
	}

	/**
	 * @param schema The {@code Property} which defines the structure of the Json document to be generated
	 */
	public JsonModelParser(Property schema) {
		if (schema != null) {
			this.schemaAsProperty = schema;
		} else {
			String msg = "Schema of type Property can't be null";
			log.error(msg);
			throw new IllegalArgumentException(msg);
		}
	}
	
	/**
	 * Generate the Json structure of the schema that has been passed into this parser.
	 * 
	 * @return A {@code String} which represents the generated Json document based on the schema that was given.
	 */
	@Override
	public String generate() {
		GenerateAsJson generateAsJson = new GenerateAsJson();
		JSONResult sample = null;

		if (this.schemaAsModel != null) {
			sample = generateAsJson.generate(this.schemaAsModel, null);
		} else if (this.schemaAsProperty != null) {
			sample = generateAsJson.generate(this.schemaAsProperty, null);
		}
		if (sample != null) {
			if (sample.get() != null) {
				return sample.toString(4).replace("\\\\", "\\").replace("\"\\u0000", "").replace("\\u0000\"", "");
			}

		}
		return null;
	}

	/**
	 * 
	 * Class to handle the visitor walking of the schema tree to build 
	 * a json representation of it.
	 */
	private class GenerateAsJson {
		ModelVisitTracker modelVisitTracker = null;

		public GenerateAsJson() {
			this.modelVisitTracker = new ModelVisitTracker();
		}

		public JSONResult generate(Property property, String defaultName) {

			JSONResult sample = null;
			if (this.modelVisitTracker.register(property)) {
				if (property instanceof ArrayProperty) {
					sample = new JSONArrayResult(generate((ArrayProperty) property, defaultName));
				} else if (property instanceof MapProperty) {
					sample = new JSONObjectResult(generate((MapProperty) property, defaultName));
				} else if (property instanceof ObjectProperty) {
					sample = new JSONObjectResult(generate((ObjectProperty) property, defaultName));
				} else if (property instanceof AbstractProperty) {
					sample = generate((AbstractProperty) property, defaultName);
				}
				this.modelVisitTracker.unregister(property);
			}
			return sample;
		}

		public JSONResult generate(Model model, String defaultName) {

			JSONResult sample = null;
			if (this.modelVisitTracker.register(model)) {
				if (model instanceof ModelImpl) {
					sample = new JSONObjectResult(generate((ModelImpl) model, defaultName));
				} else if (model instanceof ComposedModel) {
					sample = new JSONObjectResult(generate((ComposedModel) model, defaultName));
				} else if (model instanceof ArrayModel) {
					sample = new JSONArrayResult(generate((ArrayModel) model, defaultName));
				}
				this.modelVisitTracker.unregister(model);
			}

			return sample;
		}

		JSONArray generate(ArrayProperty property, String defaultName) {

			JSONArray sample = new JSONArray();
			Property items = property.getItems();
			if (items != null) {
				JSONResult value = generate(items, defaultName);
				sample.put(value == null ? null : value.get());
			}
			return sample;
		}

		JSONObject generate(MapProperty property, String defaultName) {
			JSONObject sample = new JSONObject();
			Property additionalProperty = property.getAdditionalProperties();
			if (additionalProperty != null) {
				String baseMapname = defaultName;
				if (baseMapname == null) {
					if (additionalProperty.getName() != null) {
						baseMapname = additionalProperty.getName();
					} else {
						baseMapname = additionalProperty.getType();
					}
				}
				for (int i = 0; i <= 4; i++) {
					String mapname = baseMapname + "_" + i;
					JSONResult value = generate(additionalProperty, defaultName);
					sample.put(mapname, value == null ? null : value.get());
				}
			}
			return sample;
		}

		JSONObject generate(ObjectProperty property, String defaultName) {
			JSONObject sample = null;

			if (property.getExample() != null) {
				try {
					sample = new JSONObject(property.getExample().toString());
				} catch (Exception ex) {
					String msg = "Exception while trying to create JSON sample from example:[" + property.getExample().toString() + "]";
					log.warn(msg, ex);
					sample = null;
				}
			}
			if (sample == null) {
				sample = new JSONObject();
				Map<String, Property> properties = property.getProperties();
				if (properties != null) {
					for (Map.Entry<String, Property> entry : properties.entrySet()) {
						String name = entry.getKey();
						Property propertyValue = entry.getValue();
						JSONResult value = generate(propertyValue, defaultName);
						sample.put(name, value == null ? null : value.get());
					}
				}

			}
			return sample;
		}

		JSONResult generate(AbstractProperty property, String defaultName) {

			final String sign = "\0";

			PrimitiveModelParser primitiveModelParser = new JsonPrimitiveModelParser(property, sign);

			return new JSONPrimitiveResult(primitiveModelParser.generate());
		}

		JSONObject generate(ModelImpl model, String defaultName) {
			JSONObject sample = null;
			if (model.getExample() != null) {
				try {
					sample = new JSONObject(model.getExample().toString());
				} catch (Exception ex) {
					String msg = "Exception while trying to create JSON sample from example:[" + model.getExample().toString() + "]";
					log.warn(msg, ex);
					sample = null;
				}
			}

			if (sample == null) {
				 sample = new JSONObject();
				Map<String, Property> properties = model.getProperties();
				if (properties != null) {
					for (Map.Entry<String, Property> entry : properties.entrySet()) {
						String name = entry.getKey();
						Property propertyValue = entry.getValue();
						JSONResult value = generate(propertyValue, defaultName);
						sample.put(name, value == null ? null : value.get());
					}
				}
			}
			return sample;
		}

		JSONArray generate(ArrayModel model, String defaultName) {
			JSONArray sample = null;
			if (model.getExample() != null) {
				try {
					sample = new JSONArray(model.getExample().toString());
				} catch (Exception ex) {
					String msg = "Exception while trying to create JSON sample from example:[" + model.getExample().toString() + "]";
					log.warn(msg, ex);
					sample = null;
				}
			}

			if (sample == null) {
				sample = new JSONArray();
				Property items = model.getItems();
				if (items != null) {
					JSONResult value = generate(items, defaultName);
					sample.put(value == null ? null : value.get());
				}
			}
			return sample;
		}

		JSONObject generate(ComposedModel model, String defaultName) {

			JSONObject sample = null;
			if (model.getExample() != null) {
				try {
					sample = new JSONObject(model.getExample().toString());
				} catch (Exception ex) {
					String msg = "Exception while trying to create JSON sample from example:[" + model.getExample().toString() + "]";
					log.warn(msg, ex);
					sample = null;
				}
			}
			
			if (sample == null) {
				sample = new JSONObject();
				if (model.getAllOf() != null) {
					List<Model> allOfModels = model.getAllOf();
					for (Model allOfModel : allOfModels) {						
						JSONResult results = generate(allOfModel, defaultName);						
						if(results != null)
						{							
							Object jsonObj = results.get();
							if(jsonObj instanceof JSONObject)
							{
								JSONObject jsonObject = (JSONObject) jsonObj;							
								String name;
								for (Iterator<String> iterator = jsonObject.keys(); iterator.hasNext(); sample.put(name, jsonObject.get(name)))
									name = iterator.next();
							}							
						}						
					}
				}
			}
			return sample;
		}

	}
	
	/**
	 * Common wrapper for generated Json values
	 *
	 */
	private interface JSONResult {
		 public String toString();

		 public String toString(int indentFactor);

		 public Object get();
	 }
	 
	/**
	 * Json Object wrapper class
	 *
	 */
	private class JSONObjectResult implements JSONResult
	{
		JSONObject object;

		JSONObjectResult(JSONObject object)
		{
			this.object = object;
		}
		@Override
		public String toString()
		{
			return this.object.toString();
		}
		@Override
		public String toString(int indentFactor)
		{
			return this.object.toString(indentFactor);
		}
		@Override
		public Object get()
		{
			return this.object;
		}
	}
	
	/**
	 * Json array wrapper class
	 *
	 */
	private class JSONArrayResult implements JSONResult
	{
		JSONArray array;

		JSONArrayResult(JSONArray array)
		{
			this.array = array;
		}
		@Override
		public String toString()
		{
			return this.array.toString();
		}
		@Override
		public String toString(int indentFactor)
		{
			return this.array.toString(indentFactor);
		}
		@Override
		public Object get()
		{
			return this.array;
		}
	}
	
	/**
	 * Json primitive wrapper class
	 *
	 */
	private class JSONPrimitiveResult implements JSONResult
	{
		Object primitive;

		JSONPrimitiveResult(Object primitive)
		{
			this.primitive = primitive;
		}
		@Override
		public String toString()
		{
			return this.primitive.toString();
		}
		@Override
		public String toString(int indentFactor)
		{
			return this.primitive.toString();
		}
		@Override
		public Object get()
		{
			return this.primitive;
		}
	}
}
