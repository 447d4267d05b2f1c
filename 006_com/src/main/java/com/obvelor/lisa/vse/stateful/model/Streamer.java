/*
 * Converts VSE model objects to and from XML through XStream, using UTF-8 for every stream and
 * byte form. A static initializer configures the shared FACTORY once per class load with short
 * element names, an allowed-type wildcard and custom converters, and each public method uses that
 * one configured instance. PLCarrierConverter and ParameterConverter are nested converters;
 * ParameterConverter stores parameter types that are not ArgumentType as XML text produced by the
 * separate, plain SUBFACTORY. Parameters, requests, responses and datasets therefore round-trip
 * through the element and attribute layout these converters define.
 */
package com.obvelor.lisa.vse.stateful.model;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.DataSet;
import com.obvelor.lisa.vse.stateful.model.converter.ArgumentTypeConverter;
import com.obvelor.lisa.vse.stateful.model.converter.DataSetConverter;
import com.obvelor.lisa.vse.stateful.model.converter.ParameterListConverter;
import com.obvelor.lisa.vse.stateful.model.converter.RequestConverter;
import com.obvelor.lisa.vse.stateful.model.converter.ResponseConverter;
import com.obvelor.lisa.vse.stateful.model.converter.TransientResponseConverter;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.UniqueKeysParameterList;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * All things streaming are managed here.
 */

public final class Streamer
{
    /**
     * FACTORY carries all aliases and converters and serves the public methods; SUBFACTORY has
     * only the type allow-list and writes whole objects in XStream's default layout.
     */
    private static final XStream FACTORY = new XStream();
    private static final XStream SUBFACTORY = new XStream();

    static
    {
        // Aliases decide element names, so renaming one changes both the XML written and the names
        // this instance expects when reading.
        FACTORY.alias("pl", ParameterList.class); //$NON-NLS-1$
        FACTORY.alias("upl", UniqueKeysParameterList.class); //$NON-NLS-1$
        FACTORY.alias("p", Parameter.class); //$NON-NLS-1$
        FACTORY.alias("arg", ArgumentType.class); //$NON-NLS-1$
        FACTORY.alias("Request", Request.class); //$NON-NLS-1$
        FACTORY.alias("Response", Response.class); //$NON-NLS-1$
        FACTORY.alias("TransientResponse", TransientResponse.class); //$NON-NLS-1$
        FACTORY.aliasType("DataSet", DataSet.class); //$NON-NLS-1$
        // XStream's security framework rejects types it has not been told to permit while reading;
        // these wildcards permit every class in the com.obvelor package tree on both instances.
        FACTORY.allowTypesByWildcard(new String[] { "com.obvelor.**" }); //$NON-NLS-1$
        SUBFACTORY.allowTypesByWildcard(new String[] { "com.obvelor.**" }); //$NON-NLS-1$

        FACTORY.registerConverter(new PLCarrierConverter());
        FACTORY.registerConverter(new ParameterListConverter());
        FACTORY.registerConverter(new ParameterConverter());
        FACTORY.registerConverter(new ArgumentTypeConverter());
        FACTORY.registerConverter(new RequestConverter());
        FACTORY.registerConverter(new ResponseConverter());
        FACTORY.registerConverter(new TransientResponseConverter());
        FACTORY.registerConverter(new DataSetConverter());
    }

    /**
     * Read the object tree from textual xml. If it is null or empty return null.
     *
     * @param xml the xml to read
     * @return the object tree
     */

    public static final Object fromXML(String xml)
    {
        return StrUtil.isEmpty(xml) ? null : FACTORY.fromXML(xml);
    }

    /**
     * Read the object tree from a stream. If it is null return null. Must be UTF-8 data.
     *
     * @param in the xml to read
     * @return the object tree
     */

    public static final Object fromXML(InputStream in)
    {
        if (in == null)
        {
            return null;
        }
        // Decoding is fixed to UTF-8 whatever encoding the XML declaration names, because XStream
        // receives characters from the reader, not bytes.
        Charset toUse = Charset.forName("UTF-8"); //$NON-NLS-1$
        Reader reader = new InputStreamReader(in, toUse);
        return FACTORY.fromXML(reader);
    }

    /**
     * Write the object tree to text. Will be in UTF-8.
     *
     * @param object the object tree
     * @return text involved
     */

    public static final String toXML(Object object)
    {
        // The object is written as UTF-8 bytes into memory and decoded back with the same charset,
        // so the returned string matches what the stream form holds.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        toXML(object, baos);
        try
        {
            return baos.toString("UTF-8"); //$NON-NLS-1$
        }
        catch (UnsupportedEncodingException e)
        {
            // Every Java platform must support UTF-8, so this default-charset fallback exists only
            // to satisfy the checked exception.
            return baos.toString();
        }
    }

    /**
     * Write the object tree to xml. Will be in UTF-8.
     *
     * @param object the object tree
     * @param out the stream to write to
     */

    public static final void toXML(Object object, OutputStream out)
    {
        Charset toUse = Charset.forName("UTF-8"); //$NON-NLS-1$
        // The stream is not closed here, so the caller keeps ownership of it.
        Writer writer = new OutputStreamWriter(out, toUse);
        FACTORY.toXML(object, writer);
    }

    /**
     * Converter for PLCarrier, the holder of a ParameterList.
     */

    private static final class PLCarrierConverter implements Converter
    {
        /**
         * List content is delegated to a ParameterListConverter, so a carrier's list uses the same
         * layout as a standalone list; only the runtime attribute is added.
         */
        private ParameterListConverter helper = new ParameterListConverter();

        public boolean canConvert(Class aClass)
        {
            return PLCarrier.class == aClass;
        }

        public void marshal(Object o, HierarchicalStreamWriter writer, MarshallingContext marshallingContext)
        {
            PLCarrier carrier = (PLCarrier)o;
            writer.addAttribute("runtime", carrier.isRuntime() ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            helper.marshal(carrier.getParameterList(), writer, marshallingContext);
        }

        public Object unmarshal(HierarchicalStreamReader hierarchicalStreamReader, UnmarshallingContext unmarshallingContext)
        {
            // runtime is true only when the attribute is exactly "true"; a missing or other value
            // gives false. The carrier is built first and its content then replaced with the list
            // read from the same element.
            PLCarrier carrier = new PLCarrier("true".equals(hierarchicalStreamReader.getAttribute("runtime"))); //$NON-NLS-1$ //$NON-NLS-2$
            ParameterList pl= (ParameterList)helper.unmarshal(hierarchicalStreamReader, unmarshallingContext);
            carrier.replaceContent(pl);
            return carrier;
        }
    }


    /**
     * Converter for Parameter.
     */

    private static final class ParameterConverter implements Converter
    {
        /**
         * These child element names are shared by marshal and unmarshal, so both sides always
         * agree on them.
         */
        @NonNls
        private static final String ARGTYPE = "argtype"; //$NON-NLS-1$
        @NonNls
        private static final String TYPE = "type"; //$NON-NLS-1$
        private static final XStream subx = new XStream();

        public boolean canConvert(Class aClass)
        {
            return Parameter.class == aClass;
        }

        public void marshal(Object o, HierarchicalStreamWriter writer, MarshallingContext marshallingContext)
        {
            Parameter p = (Parameter)o;
            Object type = p.getType();
            // Flags are written only when true and the key only when non-null; on reading,
            // getBoolean maps an absent flag to false and an absent key stays null, so the
            // defaults round-trip without attributes.
            if (p.isSingle())
            {
                writer.addAttribute("single", "true"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (p.isEncrypted())
            {
                writer.addAttribute("encrypted", "true"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (p.isEnableValidation())
            {
                writer.addAttribute("enableValidation", "true"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (p.getKey() != null)
            {
                writer.addAttribute("key", p.getKey()); //$NON-NLS-1$
            }
            if (p.getValue() != null)
            {
                writer.setValue(p.getValue());
            }
            if (type != null)
            {
                // An ArgumentType is written as nested XML through the marshalling context, so the
                // registered ArgumentTypeConverter handles it; any other type is serialised by
                // SUBFACTORY into an XML string stored as escaped text inside the type element.
                if (type instanceof ArgumentType)
                {
                    writer.startNode(ARGTYPE);
                    marshallingContext.convertAnother(type);
                }
                else
                {
                    writer.startNode(TYPE);
                    String typeData = SUBFACTORY.toXML(type);
                    writer.setValue(typeData);
                }
                writer.endNode();
            }
        }

        public Object unmarshal(HierarchicalStreamReader hierarchicalStreamReader, UnmarshallingContext unmarshallingContext)
        {
            // The parameter starts empty and is filled from the attributes and element text before
            // any child element is read.
            Parameter p = new Parameter(null, null);
            hierarchicalStreamReader.getAttribute("single"); //$NON-NLS-1$
            p.setSingle(getBoolean(hierarchicalStreamReader, "single")); //$NON-NLS-1$
            p.setEncrypted(getBoolean(hierarchicalStreamReader, "encrypted")); //$NON-NLS-1$
            p.setEnableValidation(getBoolean(hierarchicalStreamReader, "enableValidation")); //$NON-NLS-1$
            p.setKey(hierarchicalStreamReader.getAttribute("key")); //$NON-NLS-1$
            p.setValue(hierarchicalStreamReader.getValue());
            // Each moveDown is matched by a moveUp so the reader returns to the parameter element;
            // children with other names are skipped, and if both type elements appear the later
            // one wins.
            while(hierarchicalStreamReader.hasMoreChildren())
            {
                hierarchicalStreamReader.moveDown();
                if (ARGTYPE.equals(hierarchicalStreamReader.getNodeName()))
                {
                    // Reading goes back through the context so the registered ArgumentType
                    // converter rebuilds the type, with p passed as the parent object.
                    p.setType(unmarshallingContext.convertAnother(p, ArgumentType.class));
                }
                else
                if (TYPE.equals(hierarchicalStreamReader.getNodeName()))
                {
                    // The text of the type element is itself an XML document, parsed by SUBFACTORY
                    // back into the type object.
                    p.setType(SUBFACTORY.fromXML(hierarchicalStreamReader.getValue()));
                }
                hierarchicalStreamReader.moveUp();
            }
            return p;
        }

        // make a boolean from an attribute
        private boolean getBoolean(HierarchicalStreamReader hierarchicalStreamReader, String attrName)
        {
            String attr = hierarchicalStreamReader.getAttribute(attrName);
            // Boolean.parseBoolean accepts "true" in any letter case and returns false for
            // anything else, and a missing attribute also gives false.
            return attr == null ? false : Boolean.parseBoolean(attr);
        }

    }
}
