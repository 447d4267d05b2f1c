package com.obvelor.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.reflection.ReflectionConverter;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.XppDriver;
import com.thoughtworks.xstream.mapper.Mapper;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.io.StringReader;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.xerces.dom.DeferredElementNSImpl;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Wraps an object so that it is serialized as a compressed XML blob produced by
 * XStream instead of by standard Java serialization. The receiver rebuilds the
 * in-memory object from the XML when the box is deserialized, so both sides do
 * not depend on matching serialVersionUIDs of the boxed classes.
 */

public class SerialBox<E> implements Serializable {
	private static final Logger LOGGER = Logger.getLogger("com.obvelor.util.SerialBox");

	private byte[] compressedXML;
	private transient E object;

	/**
	 * This is a set so that the converter can know whether it should convert the
	 * XML the way XStream usually does or actually use reflection to iterate over
	 * the relevant objects.
	 */
	private final transient Set<Class> serialBoxClasses = new HashSet<Class>();
	private transient SerialBoxConverter sbc;

	/**
	 * Marshals the boxed object itself by reflection over its fields.
	 */
	private class SerialBoxConverter extends ReflectionConverter {

		public SerialBoxConverter(Mapper mapper,
				ReflectionProvider reflectionProvider) {
			super(mapper, reflectionProvider);
		}

		public void marshal(Object original, HierarchicalStreamWriter writer,
				MarshallingContext context) {
			doMarshal(original, writer, context);
		}

		public boolean canConvert(Class type) {
			return serialBoxClasses.contains(type);
		}
	}

	/**
	 * This class ensures that unicast objects are never serialized.
	 * 
	 * @see java.rmi.server.UnicastRemoteObject
	 */
	private class AntipatternConverter extends ReflectionConverter {
		public AntipatternConverter(Mapper mapper,
				ReflectionProvider reflectionProvider) {
			super(mapper, reflectionProvider);
		}

		public boolean canConvert(Class type) {

			if (UnicastRemoteObject.class.isAssignableFrom(type)) {
				ConversionException ce = new ConversionException(
						"It is an error to try to serialize " + type);
				LOGGER.error(ce.getMessage(), ce);
				throw ce;
			}

			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Asked canConvert " + type.getName());
			}
			return false;
		}
	}

	public SerialBox(E object) {
		if (object != null) {
			this.object = object;
			XStream xstream = new XStream();
			sbc = new SerialBoxConverter(xstream.getMapper(),
					xstream.getReflectionProvider());
			AntipatternConverter roc = new AntipatternConverter(
					xstream.getMapper(), xstream.getReflectionProvider());
			serialBoxClasses.add(object.getClass());
			xstream.registerConverter(sbc, XStream.PRIORITY_VERY_HIGH);
			xstream.registerConverter(roc, XStream.PRIORITY_VERY_HIGH);
			xstream.registerConverter(new ElementConverter(),
					XStream.PRIORITY_VERY_HIGH);

			if (SerialBoxAware.class.isAssignableFrom(object.getClass())) {
				((SerialBoxAware) object).willBox(this);
			}

			String xml = xstream.toXML(object);
			serialBoxClasses.remove(object.getClass());
			this.compressedXML = StrUtil.compressZlib(xml);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Got length: " + xml.length() + " compressed "
						+ compressedXML.length);
			}
		}
	}

	public E get() {
		return object;
	}

	static public class ElementConverter implements Converter {
		static public void registerConverter(XStream xstream) {
			xstream.registerConverter(new ElementConverter(),
					XStream.PRIORITY_VERY_HIGH);
		}

		public boolean canConvert(Class clazz) {
			return DeferredElementNSImpl.class.equals(clazz);
		}

		public void marshal(Object value, HierarchicalStreamWriter writer,
				MarshallingContext context) {
			Element element = (Element) value;
			writer.startNode("element");
			try {
				writer.setValue(XMLUtils.toXML(element, false));
			} catch (IOException e) {
				throw new ConversionException(e);
			}
			writer.endNode();
			LOGGER.trace("marshalled an Element");
		}

		public Object unmarshal(HierarchicalStreamReader reader,
				UnmarshallingContext context) {
			reader.moveDown();
			Element element;
			try {
				element = XMLUtils.openXMLDocFromStrBuffer(reader.getValue())
						.getDocumentElement();
			} catch (IOException e) {
				throw new ConversionException(e);
			} catch (SAXException e) {
				throw new ConversionException(e);
			}
			reader.moveUp();
			LOGGER.trace("unmarshalled an Element");
			return element;
		}
	}

	/**
	 * On the receiving side the object is rebuilt from the compressed XML and
	 * put in the field that get() returns. This is called on deserialization
	 * because of the use of readResolve.
	 */
	Object readResolve() throws ObjectStreamException {
		if (compressedXML == null) {
			return get();
		}
		XStream xstream = new XStream();
		// the boxed objects are the program's own: read back its classes
		// beside XStream's default types
		xstream.allowTypesByWildcard(new String[] { "com.obvelor.**" });
		xstream.registerConverter(new ElementConverter(),
				XStream.PRIORITY_VERY_HIGH);
		HierarchicalStreamReader reader = new XppDriver().createReader(
				new StringReader(StrUtil.decompressZlib(compressedXML)));
		final Class rootType = xstream.getMapper().realClass(
				reader.getNodeName());
		xstream.registerConverter(new ReflectionConverter(xstream.getMapper(),
				xstream.getReflectionProvider()) {
			public boolean canConvert(Class type) {
				return rootType.equals(type);
			}
		}, XStream.PRIORITY_VERY_HIGH);
		object = (E) xstream.unmarshal(reader);
		if (SerialBoxAware.class.isAssignableFrom(object.getClass())) {
			((SerialBoxAware) object).didUnbox(this);
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("xml in transformed to " + object.toString());
		}
		compressedXML = null;
		return get();
	}

	private static final long serialVersionUID = -3286243940489223271L;
}
