/*
 * Builds a sample XML document from a Swagger Model or Property. generate creates an empty DOM
 * Document and hands it to GenerateAsXml, which picks a branch by the schema's concrete type. It
 * then recurses into child properties, turning each into an element, an attribute or a text node
 * according to its xml metadata (name, prefix, namespace, attribute, wrapped). A ModelVisitTracker
 * registers each schema for the length of its visit, and a schema that cannot be registered yields
 * null, so self-referencing schemas do not recurse forever. The resulting node is attached to the
 * document and pretty-printed, with plain serialization as the fallback, while a bare text result
 * is returned as its text alone.
 */
package com.obvelor.lisa.vse.swagger.helper.generators;

import com.obvelor.util.XMLUtils;

import io.swagger.models.ArrayModel;
import io.swagger.models.ComposedModel;
import io.swagger.models.Model;
import io.swagger.models.ModelImpl;
import io.swagger.models.Xml;
import io.swagger.models.properties.AbstractProperty;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.MapProperty;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.properties.Property;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

class XmlModelParser implements ModelParser {
	private static final Logger log = LoggerFactory.getLogger(XmlModelParser.class);
	/**
	 * Each constructor sets just one of these two fields, and generate checks the model first.
	 */
	private Model schemaAsModel;
	private Property schemaAsProperty;

	public XmlModelParser(Model schema) {
		if (null == schema) {
			String msg = "Schema of type Model can't be null";
			log.error(msg);
			throw new IllegalArgumentException(msg);
		} else {
			schemaAsModel = schema;
		}
	}

	public XmlModelParser(Property schema) {
		if (null == schema) {
			String msg = "Schema of type Property can't be null";
			log.error(msg);
			throw new IllegalArgumentException(msg);
		} else {
			schemaAsProperty = schema;
		}
	}
	@SuppressWarnings("boxing")
	@Override
	public String generate() {
		
		try {

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db =  dbf.newDocumentBuilder();
			Document doc =  db.newDocument();

			GenerateAsXml generateAsXml = new GenerateAsXml(doc);
			Node res = null;
			String defaultRootName = null;
			// Object-like schemas get "root" as a fallback element name, so an unnamed top-level
			// object still becomes an element; primitives keep null, so an unnamed primitive comes
			// back as a bare text node.
			if (schemaAsModel != null) {
				if (isAnObject(schemaAsModel)) {
					defaultRootName = "root";
				}
				res = generateAsXml.generate(schemaAsModel, defaultRootName);
			} else if (schemaAsProperty != null) {
				if (isAnObject(schemaAsProperty)) {
					defaultRootName = "root";
				}
				res = generateAsXml.generate(schemaAsProperty, defaultRootName);
			}
			// A null node means nothing could be generated, for example because the schema type
			// has no branch, and the caller gets null rather than an empty document.
			if (res == null) {
				return null;
			} else if (res.getNodeType() == Node.TEXT_NODE) {
				// A lone primitive value has no element around it, so only its text is returned
				// instead of serializing a document.
				return res.getTextContent();
			} else if (!res.equals(doc)) {
				doc.appendChild(res);
			}
			try {
			// Any failure in pretty formatting falls through to an unindented Transformer
			// serialization of the same document.
			return XMLUtils.xmlPrettyFormatterWithThrow(doc);
			} catch (Exception x) {
				// Pretty formatting failed, fall back to plain serialization
				try (StringWriter sw = new StringWriter();) {
                    Transformer transformer = TransformerFactory.newInstance().newTransformer();
                    transformer.setOutputProperty(OutputKeys.INDENT, "no");
                    DOMSource source = new DOMSource(doc);
                    StreamResult streamResult = new StreamResult(sw);
                    transformer.transform(source, streamResult);
                    return sw.toString();
                }
			}
		} catch (ParserConfigurationException | TransformerException | IOException e) {
			String msg = "Exception while creating/parsing XML document.";
			log.error(msg, e);
			throw new IllegalArgumentException(msg, e);
		} 
	}

	private class GenerateAsXml extends XmlGenerateFromTypeBase {
		/**
		 * One tracker per generation run, shared by every recursive generate call on this
		 * instance.
		 */
		ModelVisitTracker modelVisitTracker = null;
		public GenerateAsXml(Document doc) {
			super(doc);
			modelVisitTracker = new ModelVisitTracker();
		}
		@Override
		public Node generate(Property property, String defaultName) {
			Node sample = null;
			// Only a schema that can be registered is expanded, and it is unregistered once its
			// subtree is built, so the registration covers just this call.
			if (modelVisitTracker.register(property)) {
				if (property instanceof ArrayProperty) {
					sample = generate((ArrayProperty)property, defaultName);
				} else if (property instanceof MapProperty) {
					sample = generate((MapProperty)property, defaultName);
				} else if (property instanceof ObjectProperty) {
					sample = generate((ObjectProperty)property, defaultName);
				} else if (property instanceof AbstractProperty) {
					sample = generate((AbstractProperty)property, defaultName);
				} 
				modelVisitTracker.unregister(property);
			}
			return sample;
		}

		@Override
		public Node generate(Model model, String defaultName) {
			Node sample = null;
			if (modelVisitTracker.register(model)) {
				if (model instanceof ModelImpl) {
					sample = generate((ModelImpl)model, defaultName);
				} else if (model instanceof ComposedModel) {
					sample = generate((ComposedModel)model, defaultName);
				} else if (model instanceof ArrayModel) {
					sample = generate((ArrayModel)model, defaultName);
				}
				modelVisitTracker.unregister(model);
			}
			return sample;
		}

		public Node generate(ArrayProperty property, String defaultName) {
			Property items = property.getItems();
			Node sample = generateAsArray(defaultName, items, property);
			return sample;
		}

		public Node generate(MapProperty property, String defaultName) {
			// The name comes from the property's own name, then the caller's default, then "map";
			// for example, an unnamed map under key "tags" becomes element "tags".
			String mapName = property.getName() != null ? property.getName() : (defaultName != null ? defaultName: "map");
			Node sample = createNodeFromXmlInformation(property, mapName);
			Property additionalProperty = property.getAdditionalProperties();
			if (additionalProperty != null) {
				// Entry names derive from the value type, then the property's own name, then the
				// map element's name; for example, type "string" gives entries "string_0" to
				// "string_4".
				String baseMapname = additionalProperty.getType();
				if (baseMapname == null) {
					baseMapname = sample.getNodeName();
					if (additionalProperty.getName() != null) {
						baseMapname = additionalProperty.getName();
					}
				}
				// Emit a few sample entries for the map
				for (int i = 0; i <= 4; i++) {
					String mapname = baseMapname + '_' + i;
					Node child = generate(additionalProperty, mapname);
					if (child != null) {
						// Values marked as XML attributes are set on the map element instead of
						// being appended as children.
						if (child instanceof Attr) {
							((Element)sample).setAttributeNode((Attr) child);
						} else {
							sample.appendChild(child);
						}
					}					
				}
			} 
			return sample;
		}

		public Node generate(ObjectProperty property, String defaultName) {
			// Each property's map key serves as the default name for its child node.
			Node sample = createNodeFromXmlInformation(property, defaultName);
			Map<String,Property> properties = property.getProperties();
			if (properties != null) {
				for (Map.Entry<String, Property>  entry: properties.entrySet()) {
					Node child = generate(entry.getValue(), entry.getKey());
					if (child != null) {
						if (child instanceof Attr) {
							((Element)sample).setAttributeNode((Attr) child);
						} else {
							sample.appendChild(child);
						}
					}
				}
			}
			return sample;
		}

		/**
		 * Wraps the primitive sample value in a named element; when no name can be found, the bare
		 * text node is returned instead.
		 */
		Node generate(AbstractProperty property, String defaultName) {
			Node sample = null;
			Object value = null;
			ModelParser primitiveModelParser = new PrimitiveModelParser(property);
			value = primitiveModelParser.generate();
			if (value != null) {
				Node child = getDoc().createTextNode(value.toString());
				sample = createNodeFromXmlInformation(property, defaultName);
				if (sample != null) {
					sample.appendChild(child);
				} else {
					sample = child;
				}
			}
			return sample;
		}

		public Node generate(ModelImpl model, String defaultName) {
			Node sample = createNodeFromXmlInformation(model, defaultName);
			Map<String,Property> properties = model.getProperties();
			if (properties != null) {
				for (Map.Entry<String, Property>  entry: properties.entrySet()) {
					Node child = generate(entry.getValue(), entry.getKey());
					if (child != null) {
						if (child instanceof Attr) {
							((Element)sample).setAttributeNode((Attr) child);
						} else {
							sample.appendChild(child);
						}
					}					
				}
			}
			return sample;
		}

		/**
		 * Adds the model's properties into an existing node instead of creating a new one; the
		 * allOf merge below relies on this.
		 */
		public Node generate(ModelImpl model, Node sample) {
			Map<String,Property> properties = model.getProperties();
			if (properties != null) {
				for (Map.Entry<String, Property>  entry: properties.entrySet()) {
					Node child = generate(entry.getValue(), entry.getKey());
					if (child != null) {
						if (child instanceof Attr) {
							((Element)sample).setAttributeNode((Attr) child);
						} else {
							sample.appendChild(child);
						}
					}					
				}
			}
			return sample;
		}

		/**
		 * The items schema is passed as both items and array property, so any xml name on it names
		 * the item, and wrapping never takes the array's own name.
		 */
		public Node generate(ArrayModel model, String defaultName) {
			Property items = model.getItems();
			Property arrayProperty = model.getItems();
			Node sample = generateAsArray(defaultName, items, arrayProperty);
			return sample;
		}

		/**
		 * Appends one sample array item to an existing node; the null default name leaves naming
		 * to the items' own metadata.
		 */
		public Node generate(ArrayModel model, Node sample) {
			Property items = model.getItems();
			Property arrayProperty = model.getItems();
			Node child = generateAsArray(null, items, arrayProperty);
			if (child != null) {
				sample.appendChild(child);
			}
			return sample;
		}
		
		/**
		 * All allOf parts merge into a single node: ModelImpl parts add their properties and
		 * ArrayModel parts append a sample item, while other model kinds add nothing.
		 */
		public Node generate(ComposedModel model, String defaultName) {
			Node sample = createNodeFromXmlInformation(model, defaultName);
			if (model.getAllOf() != null) {
				List<io.swagger.models.Model> allOfModels = model.getAllOf();
				for (io.swagger.models.Model allOfModel : allOfModels) {
					if (allOfModel instanceof ModelImpl) {
						generate((ModelImpl)allOfModel, sample);
					}
					if (allOfModel instanceof ArrayModel) {
						generate((ArrayModel)allOfModel, sample);
					}
				}
			}
			return sample;
		}
	}

	private  abstract class XmlGenerateFromTypeBase {
		public abstract Node generate(Property property, String defaultName);
		
		public abstract Node generate(Model model, String defaultName);
		
		private Document doc;
		public XmlGenerateFromTypeBase(Document doc) {
			this.doc = doc;
		}

		public Document getDoc() {
			return doc;
		}

		/**
		 * Builds a named node for one map entry and appends the generated value inside it.
		 */
		protected void generateAsObject(Node sample, Map.Entry<String, Property> entry) {
			String name = entry.getKey();
			Property property = entry.getValue();
			Node child = createNodeFromXmlInformation(property, name);
			Object value = generate(property, name);
			if (value != null && value instanceof Node) {
				child.appendChild((Node) value);
			} 
		}

		/**
		 * Produces one sample item, optionally inside a wrapper element. For example, for a
		 * wrapped ArrayProperty with xml name "books" and default name "book", the item is named
		 * "book" and the wrapper "books"; without wrapping, the item itself would be named
		 * "books".
		 */
		protected Node generateAsArray(String defaultName, Property items, Property arrayProperty) {
			Node sample = null;
			if (items != null) {
				Xml xml = arrayProperty.getXml();
				String valueName = defaultName;
				boolean wrapped = xml != null && xml.getWrapped() != null && xml.getWrapped().booleanValue();
				// When the array and its items are the same schema (ArrayModel), the xml name
				// stays on the items, not on the wrapper.
				boolean nameOnWrapper = wrapped && arrayProperty != items;
				// An xml name on an unwrapped array overrides the name given for each item; a wrapped
				// array property gives it to the wrapper instead.
				if (xml != null && xml.getName() != null && !nameOnWrapper) {
					valueName = xml.getName();
				}
				Object value = generate(items, valueName);
				Node child = null;
				if (value != null) {
					if (value instanceof String) {
						child = createNodeFromXmlInformation(items, valueName);
						Text x = getDoc().createTextNode((String)value);
						child.appendChild(x);
					} else if (value instanceof Node) {
						child = (Node) value;
					}
				}
				sample = child;
				if (wrapped) {
					String name = nameOnWrapper && xml.getName() != null ? xml.getName() : defaultName;
					// The wrapper takes the array's xml name, then the caller's name, and the array
					// property's name only when neither is set.
					if (name == null) {
						name = arrayProperty.getName();
					}
					// The wrapper is created without a namespace or prefix, even when the array's
					// xml metadata has them.
					Node wrapperChild = getDoc().createElement(name); 
					if (child != null) {
						wrapperChild.appendChild(child);
					}
					sample = wrapperChild;
				}
			}
			return sample;
		}

		/**
		 * Creates an element or attribute for a schema. The name comes from xml.name, then the
		 * schema's own name, then defaultName, and null is returned when none is set; a non-blank
		 * prefix is added unless the name already has a colon, for example prefix "ns" and name
		 * "item" give "ns:item".
		 */
		protected Node createNodeFromXmlInformation(Object schema, String defaultName) {
			Node child = null;
			Xml xml = null;
			String name = defaultName;
			if (schema instanceof Property) {
				xml = ((Property) schema).getXml();
				if (((Property)schema).getName() != null) {
					name = ((Property)schema).getName();
				}
			}
			if (schema instanceof ModelImpl) {
				xml = ((ModelImpl) schema).getXml();
				if (((ModelImpl)schema).getName() != null) {
					name = ((ModelImpl)schema).getName();
				}
			}
			if (xml != null) {
				String nameSpace = xml.getNamespace();
				String prefix = xml.getPrefix();
				Boolean attribute = xml.getAttribute();
				if (xml.getName() != null) {
					name = xml.getName();
				}
				if (name == null) {
					return child;
				}
				String qualifiedName = name;
				if (prefix != null && !prefix.trim().isEmpty() && !qualifiedName.contains(":")) {
					qualifiedName = prefix + ":" + qualifiedName;
				}
				// The xml attribute flag decides whether the node becomes an attribute rather than
				// an element.
				if (attribute != null && attribute) {
					child = getDoc().createAttributeNS(nameSpace, qualifiedName) ; 
				} else {
					child = getDoc().createElementNS(nameSpace, qualifiedName);
				}
			} else if (name != null) {
				// Without xml metadata a plain element is created, with no namespace.
				child = getDoc().createElement(name);
			}
			return child;
		}
	}

	/**
	 * Array, map and object properties count as objects and get the "root" fallback name; any
	 * other property does not.
	 */
	private boolean isAnObject (Property property) {
		boolean isObject = false;
		
		if (property instanceof ArrayProperty) {
			isObject = true;
		} else if (property instanceof MapProperty) {
			isObject = true;
		} else if (property instanceof ObjectProperty) {
			isObject = true;
		} else if (property instanceof AbstractProperty) {
			isObject = false;
		} 
		return isObject;
	}
	
	/**
	 * Any ModelImpl, ComposedModel or ArrayModel counts as an object, so every top-level model of
	 * these kinds falls back to the name "root".
	 */
	private boolean isAnObject (Model model) {
		boolean isObject = false;
		if (model instanceof ModelImpl) {
			isObject = true;
		} else if (model instanceof ComposedModel) {
			isObject = true;
		} else if (model instanceof ArrayModel) {
			isObject = true;
		}
		return isObject;
	}
}
