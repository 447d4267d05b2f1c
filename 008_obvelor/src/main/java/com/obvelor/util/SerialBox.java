package com.obvelor.util;

import com.obvelor.util.module.ModuleITKOUtils;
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
 * This is a wrapper for an object which will be serialized. The object is
 * stored as zlib-compressed XStream XML and rebuilt on readResolve.
 * 
 * @param <E>
 *            the element type
 */
public class SerialBox<E> implements Serializable {
    /** The compressed xml. */
    private byte[] compressedXML;

    /** The object. */
    private transient E object;

    /** The Constant LOGGER. */
    private static final Logger LOGGER = Logger.getLogger("com.obvelor.util.SerialBox"); //$NON-NLS-1$

    /** The serial box classes. */
    private final transient Set<Class> serialBoxClasses = new HashSet<Class>();

    /** The sbc. */
    private transient SerialBoxConverter sbc;

    /**
     * Refuses classes which extend from UnicastRemoteObject by throwing a
     * ConversionException, and converts nothing else.
     */
    private class AntipatternConverter extends ReflectionConverter {

        /**
         * {@inheritDoc}
         */
        public boolean canConvert(Class type) {
            if (UnicastRemoteObject.class.isAssignableFrom(type)) {
                // we cannot recover from this one
                ConversionException ce = new ConversionException(ModuleITKOUtils.resources.get("autogen.util.SerialBox.AntipatternConverter.str.0", type)); //$NON-NLS-1$
                LOGGER.error(ce.getMessage(), ce);
                throw ce;
            }

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Asked canConvert " + type.getName());
            }
            return false;
        }

        /**
         * Instantiates a new antipattern converter.
         * 
         * @param mapper
         *            the mapper
         * @param reflectionProvider
         *            the reflection provider
         */
        public AntipatternConverter(Mapper mapper, ReflectionProvider reflectionProvider) {
            super(mapper, reflectionProvider);
        }
    }

    /**
     * Converts only the classes currently being boxed.
     */
    private class SerialBoxConverter extends ReflectionConverter {

        /**
         * {@inheritDoc}
         */
        public void marshal(Object original, HierarchicalStreamWriter writer, MarshallingContext context) {
            // we have to do this so we don't recurse infinitely
            doMarshal(original, writer, context);
        }

        /**
         * {@inheritDoc}
         */
        public boolean canConvert(Class type) {
            // only convert the classes being boxed, anything else is passed on
            return serialBoxClasses.contains(type);
        }

        /**
         * Instantiates a new serial box converter.
         * 
         * @param mapper
         *            the mapper
         * @param reflectionProvider
         *            the reflection provider
         */
        public SerialBoxConverter(Mapper mapper, ReflectionProvider reflectionProvider) {
            super(mapper, reflectionProvider);
        }
    }

    /**
     * Converts documents which come in as a DOM element
     */
    public static class ElementConverter implements Converter {

        /**
         * Register the converter.
         * 
         * @param xstream
         *            the xstream
         */
        public static void registerConverter(XStream xstream) {
            xstream.registerConverter(new ElementConverter(), XStream.PRIORITY_VERY_HIGH);
        }

        /**
         * {@inheritDoc}
         */
        public boolean canConvert(Class clazz) {
            return DeferredElementNSImpl.class.equals(clazz);
        }

        /**
         * {@inheritDoc}
         */
        public void marshal(
                final Object value, final HierarchicalStreamWriter writer,
                final MarshallingContext context) {
            final Element element = (Element) value;
            writer.startNode("element"); //$NON-NLS-1$
            try {
                writer.setValue(XMLUtils.toXML(element, false));
            } catch (IOException e) {
                throw new ConversionException(e);
            }
            writer.endNode();

            LOGGER.trace("marshalled an Element"); //$NON-NLS-1$
        }

        /**
         * {@inheritDoc}
         */
        public Object unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
            final Element element;
            reader.moveDown();
            try {
                element = XMLUtils.openXMLDocFromStrBuffer(reader.getValue()).getDocumentElement();
            } catch (IOException e) {
                throw new ConversionException(e);
            } catch (SAXException e) {
                throw new ConversionException(e);
            }
            reader.moveUp();

            LOGGER.trace("unmarshalled an Element"); //$NON-NLS-1$
            return element;
        }
    }

    /**
     * Instantiates a new serial box.
     * 
     * @param object
     *            the object
     */
    public SerialBox(E object) {
        if (object != null) {
            this.object = object;
            XStream xstream = new XStream();
            sbc = new SerialBoxConverter(xstream.getMapper(), xstream.getReflectionProvider());
            AntipatternConverter roc = new AntipatternConverter(xstream.getMapper(), xstream.getReflectionProvider());

            // let the boxing converter handle the boxed object's class
            serialBoxClasses.add(object.getClass());
            xstream.registerConverter(sbc, XStream.PRIORITY_VERY_HIGH);
            // we do this so we don't bite ourselves when we bump into a funky remoteobject
            xstream.registerConverter(roc, XStream.PRIORITY_VERY_HIGH);
            // we should always register it, it could show up later on all the same
            xstream.registerConverter(new ElementConverter(), XStream.PRIORITY_VERY_HIGH);

            // let SerialBoxAware objects prepare for boxing
            if (SerialBoxAware.class.isAssignableFrom(object.getClass())) {
                ((SerialBoxAware) object).willBox(this);
            }

            String xml = xstream.toXML(object);
            // remove this class from the set, we won't need it anymore
            serialBoxClasses.remove(object.getClass());

            compressedXML = StrUtil.compressZlib(xml);

            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("Got length: " + xml.length() + " compressed " + compressedXML.length); //$NON-NLS-1$//$NON-NLS-2$
            }
            
        }
    }

    /**
     * Get the stored object.
     * 
     * @return the object
     */
    public E get() {
        return object;
    }

    /**
     * Rebuilds the object from the compressed XML.
     */
    Object readResolve() throws ObjectStreamException {
        if (compressedXML == null) {
            return get();
        }
        XStream xstream = new XStream();
        // the boxed objects are the program's own: read back its classes beside XStream's default types
        xstream.allowTypesByWildcard(new String[] { "com.obvelor.**" });
        // just in case we have a document in there
        xstream.registerConverter(new ElementConverter(), XStream.PRIORITY_VERY_HIGH);
        // the boxed class was written by reflection, so it is read back the same way
        HierarchicalStreamReader reader = new XppDriver().createReader(new StringReader(StrUtil.decompressZlib(compressedXML)));
        final Class rootType = xstream.getMapper().realClass(reader.getNodeName());
        xstream.registerConverter(new ReflectionConverter(xstream.getMapper(), xstream.getReflectionProvider()) {
            public boolean canConvert(Class type) {
                return rootType.equals(type);
            }
        }, XStream.PRIORITY_VERY_HIGH);
        object = (E) xstream.unmarshal(reader);

        // finally any objects can revert back post-de-serialization
        if (SerialBoxAware.class.isAssignableFrom(object.getClass())) {
            ((SerialBoxAware) object).didUnbox(this);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("xml in transformed to " + object.toString()); //$NON-NLS-1$
        }

        // drop this off so we don't keep the memory around
        compressedXML = null;

        return get();
    }

    /**
     * The serialization version id.
     */
    private static final long serialVersionUID = -3286243940489223271L;
}
