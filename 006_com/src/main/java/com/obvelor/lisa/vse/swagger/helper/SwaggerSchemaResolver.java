package com.obvelor.lisa.vse.swagger.helper;

import com.obvelor.lisa.vse.swagger.SwaggerException;

import io.swagger.models.ArrayModel;
import io.swagger.models.ComposedModel;
import io.swagger.models.HttpMethod;
import io.swagger.models.Model;
import io.swagger.models.ModelImpl;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.RefModel;
import io.swagger.models.Response;
import io.swagger.models.Swagger;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.RefProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class resolve the $ref references in the {@code Swagger} schema based to api doc 2.0
 *
 */
public class SwaggerSchemaResolver {
	private static final Logger log = LoggerFactory.getLogger(SwaggerSchemaResolver.class);
	
	private static final String HASH_DEFINITION_REF_TAG = "#/definitions/";
	private Swagger mSwagger; // The Swagger model to resolve the refferences in.

	public SwaggerSchemaResolver(Swagger swagger) {
		mSwagger = swagger;
	}

	/**
	 * Calling {@code resolve()} will initiate one main sequence of steps: Go
	 * over the definitions section of the schema and resolve all references.
	 * Go over the paths section and resolve all references; first the body
	 * params.
	 */
	public void resolve() {
		if (getSwagger() != null) {
			resolveDefinitions();
			resolvePaths();
		}
	}

	/**
	 * Get the {@code Swagger} model of the schema
	 * 
	 * @return the {@code Swagger} model of the schema
	 */
	public Swagger getSwagger() {
		return mSwagger;
	}
	
	
	/**
	 * Resolves one tree of models and properties, caching each looked-up definition by key so a
	 * definition is fetched from the Swagger model at most once per resolver.
	 */
	class ReferenceResolverImpl {
		ConcurrentHashMap<String, Model> cachedModels = null;

		public ReferenceResolverImpl() {
			cachedModels = new ConcurrentHashMap<String, Model>();
		}

		/**
		 * Resolves in place where the model is mutable and returns the result; a RefModel is
		 * replaced by the definition it points to, and null is returned unchanged.
		 */
		public Model resolve(Model model) {
			if (model != null) {
				if (model instanceof ModelImpl) {
					if (model.getProperties() != null) {
						Map<String, Property> properties = model
								.getProperties();
						for (Map.Entry<String, Property> entry : properties
								.entrySet()) {
							// loop through each property and resolve them
							Property property = entry.getValue();
							entry.setValue(resolve(property));
						}
					}
				} else if (model instanceof ArrayModel) {
					Property property = ((ArrayModel) model).getItems();
					// Only RefProperty and ObjectProperty items are resolved here; other item
					// kinds are left as they are.
					if (property instanceof RefProperty) {
						property = resolve(property);
						((ArrayModel) model).setItems(property);
					}
					// TODO: properly resolve the below to support all
					// future types.
					else if (property instanceof ObjectProperty) {
						Map<String, Property> propertyMap = ((ObjectProperty) property)
								.getProperties();
						// Replacing values for existing keys while iterating the key set does not
						// change the map's structure, so the loop stays valid.
						for (String propertyKey : propertyMap.keySet()) {
							Property property1 = resolve(propertyMap
									.get(propertyKey));
							propertyMap.put(propertyKey, property1);
						}
					}
				} else if (model instanceof ComposedModel) {
					// Sure the child and parent objects refferences are no big
					// deal, but we need to resolve the AllOf objects which
					// aggregate all
					// the schema properties together for form generation.
					ComposedModel composedModel = (ComposedModel) model;

					if (composedModel.getAllOf() != null) {
						List<Model> resolvedAllOfModels = new ArrayList<Model>();
						List<Model> allOfModels = composedModel.getAllOf();
						for (Model allOfModel : allOfModels) {
							Model resolvedModel = resolve(allOfModel);
							resolvedAllOfModels.add(resolvedModel);
						} // for
						composedModel.setAllOf(resolvedAllOfModels);
					}

					// These objects are just to be thorough, but in
					// practice they simply duplicate models we already
					// have with a different reference tag.
					if (composedModel.getChild() != null) {
						composedModel.setChild(resolve(composedModel.getChild()));
					}
					if (composedModel.getParent() != null) {
						composedModel
								.setParent(resolve(composedModel.getParent()));
					}
				} else if (model instanceof RefModel) {
					String $ref = ((RefModel) model).get$ref();
					model = retrieveModel($ref);
				}
			}

			return model;
		}

		/**
		 * A RefProperty becomes a new ObjectProperty or ArrayProperty built from the target
		 * definition; an ArrayProperty has its items resolved in place; any other property is
		 * returned as given.
		 */
		public Property resolve(Property property) {
			Property revolvedProperty = property;

			if (property instanceof RefProperty) {
				// lookup reference
				String $ref = ((RefProperty) property).get$ref();
				Model resolved = retrieveModel($ref);
				if (resolved != null) {
					if (resolved instanceof ModelImpl) {
						revolvedProperty = new ObjectProperty();
						revolvedProperty
								.setXml(((ModelImpl) resolved).getXml());
						revolvedProperty.setExample(((ModelImpl) resolved)
								.getExample());
						((ObjectProperty) revolvedProperty)
								.setProperties(((ModelImpl) resolved)
										.getProperties());
					} else if (resolved instanceof ComposedModel) {
						revolvedProperty = new ObjectProperty();

						ComposedModel composedModel = (ComposedModel) resolved;
						List<Model> allOfModels = composedModel.getAllOf();

						// A composed definition without allOf makes this loop throw a
						// NullPointerException.
						for (Model allOfModel : allOfModels) {
							if (((ObjectProperty) revolvedProperty)
									.getProperties() == null) {
								Map<String, Property> propertyMap = new HashMap<String, Property>();
								((ObjectProperty) revolvedProperty)
										.setProperties(propertyMap);
							}

							Model resolvedModel = resolve(allOfModel);
							// Later allOf members overwrite earlier ones on equal property names,
							// and the last member with an example or xml setting wins.
							if (resolvedModel instanceof ModelImpl) {

								revolvedProperty
										.setXml(((ModelImpl) resolvedModel)
												.getXml());
								revolvedProperty
										.setExample(((ModelImpl) resolvedModel)
												.getExample());

								for (Map.Entry<String, Property> entry : ((ModelImpl) resolvedModel)
										.getProperties().entrySet()) {
									String key = entry.getKey();
									Property value = entry.getValue();

									((ObjectProperty) revolvedProperty)
											.getProperties().put(key, value);
								}

							} else if (resolvedModel instanceof ArrayModel) {
								Property fromArray = ((ArrayModel) resolvedModel)
										.getItems();
								if (fromArray != null
										&& fromArray instanceof ObjectProperty) {

									revolvedProperty.setXml(fromArray.getXml());
									revolvedProperty.setExample(fromArray
											.getExample());

									for (Map.Entry<String, Property> entry : ((ObjectProperty) fromArray)
											.getProperties().entrySet()) {
										String key = entry.getKey();
										Property value = entry.getValue();

										((ObjectProperty) revolvedProperty)
												.getProperties().put(key, value);
									}

								}
							}
						}

						
					}
					else if (resolved instanceof ArrayModel) {
						// Assumes the referenced array definition has items; null items make
						// getXml throw.
						revolvedProperty = new ArrayProperty();
						// TODO: there is a way to get the model to its children
						// mto
						// use a visitor. Look into this to make it a bit more
						// robust.
						revolvedProperty.setXml(((ArrayModel) resolved)
								.getItems().getXml());
						revolvedProperty.setExample(((ArrayModel) resolved)
								.getItems().getExample());
						((ArrayProperty) revolvedProperty)
								.setItems(((ArrayModel) resolved).getItems());

					}
				}
			} else if (property instanceof ArrayProperty
					&& ((ArrayProperty) property).getItems() != null) {

				((ArrayProperty) property).setItems(resolve(((ArrayProperty) property)
						.getItems()));
			}

			return revolvedProperty;
		}

		/**
		 * Throws SwaggerException when the key cannot be found, so an unknown reference stops the
		 * whole resolve.
		 */
		Model retrieveModel(String $ref) {
			Model model = null;

			String refDefinition = generateRefKey($ref);

			if (refDefinition != null) {
				if (cachedModels.containsKey(refDefinition)) {
					model = cachedModels.get(refDefinition);
				} else {
					model = mSwagger.getDefinitions().get(refDefinition);
					// The raw definition is cached before it is resolved so that a self-reference
					// hits the cache instead of recursing forever; the cache therefore keeps the
					// unresolved model.
					if (model != null) {
						cachedModels.put(refDefinition, model);
						model = resolve(model);
					}
				}
			}

			if (model == null) {
				String msg = "Couldn't find a definition for reference: " + $ref + ".";
				throw new SwaggerException(msg, SwaggerException.Status.RESOURCE_PARSE_FAIL);
			}

			return model;
		}

		/**
		 * Converts a given reference to a definitions key
		 * 
		 * @param ref The reference to covert to a definition key
		 * @return A definition section key which this {@code reference} links to
		 */
		String generateRefKey(String ref) {

			String key = null;
			
			if (ref != null)
			{
				// Strips the local prefix, so "#/definitions/Pet" becomes "Pet"; any other text is
				// used as the key as is.
				if (ref.indexOf(HASH_DEFINITION_REF_TAG) == 0)
					key = ref.substring(HASH_DEFINITION_REF_TAG.length());
				else
					key = ref;
			}
			
			return key;
		}
	}	
	
	/**
	 * Traverses through the definitions section and resolves the $ref
	 * references.Since we are only dealing with a resource level, Ideally we
	 * would build the definitions section up one tree at a time and prevent
	 * cyclic references.
	 */
	private void resolveDefinitions() {

		Map<String, Model> definitions = getSwagger().getDefinitions();
		if (null != definitions) {
			for (Map.Entry<String, Model> entry : definitions.entrySet()) {
				Model model = entry.getValue();
				// Each definition gets a fresh resolver, so the cache is not shared between
				// definitions.
				entry.setValue(resolveModel(model));
			}
		}
	}

	/**
	 * Resolve all the references in the paths section
	 */
	private void resolvePaths() {
		// A schema without a paths section has nothing to resolve here.
		Map<String, Path> paths = getSwagger().getPaths();
		if (paths == null) {
			return;
		}

		for (Map.Entry<String, Path> entryPth : paths.entrySet()) {

			Path path = entryPth.getValue();
			Map<HttpMethod, Operation> operations = path.getOperationMap();

			for (Map.Entry<HttpMethod, Operation> entryOpr : operations.entrySet()) {
				Operation operation = entryOpr.getValue();

				// Resolve BodyParmater
				BodyParameter body = getBodyParameter(operation);
				if (body != null) {
					body.setSchema(resolveModel(body.getSchema()));
				}

				// Resolve Response
				Map<String, Response> responses = operation.getResponses();
				if (responses != null) {
					for (Map.Entry<String, Response> entryRes : responses
							.entrySet()) {
						Response response = entryRes.getValue();
						if (response.getSchema() != null) {
							// Responses hold a Property schema, so they go through property
							// resolution rather than model resolution.
							response.setSchema(resolveProperty(response.getSchema()));
						}
					}
				}
			}
		}
	}
	
	private Model resolveModel(Model model) {
		ReferenceResolverImpl resolver = new ReferenceResolverImpl();
		return resolver.resolve(model);
	}

	private Property resolveProperty(Property property) {
		ReferenceResolverImpl resolver = new ReferenceResolverImpl();
		return resolver.resolve(property);
	}

	private BodyParameter getBodyParameter(Operation operation) {
		for (Parameter parameter : operation.getParameters()) {
			// Returns the first body parameter only; a null parameter list or null "in" value
			// throws.
			if (parameter.getIn().equals("body")) {
				return (BodyParameter) parameter;
			}
		}
		return null;
	}
}
