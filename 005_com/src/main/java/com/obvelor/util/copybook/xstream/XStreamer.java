/*
 * Wraps one shared XStream configured to read and write the copybook mapping, definition and
 * payload XML. The lazily created singleton's constructor sets a deny-by-default type allow list,
 * binds root element names to bean classes and registers three custom converters. fromXML and
 * toXML delegate to that XStream, toXML adding an XML declaration first.
 */
package com.obvelor.util.copybook.xstream;

import com.obvelor.util.copybook.beans.definition.CopybookDef;
import com.obvelor.util.copybook.beans.mapping.PayloadMappingDoc;
import com.obvelor.util.copybook.beans.payload.Payload;
import com.obvelor.util.copybook.xstream.converters.definition.CopybookDefConverter;
import com.obvelor.util.copybook.xstream.converters.mapping.MappingConverter;
import com.obvelor.util.copybook.xstream.converters.payload.PayloadConverter;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.Collection;
import java.util.Map;

public class XStreamer {
    public static XStreamer instance = null;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized XStreamer getInstance() {
        if (instance == null) {
            instance = new XStreamer();
        }

        return instance;
    }

    private XStream xstream = new XStream();

    private XStreamer() {
        // Clearing all permissions must come first, since it discards any allowances added before
        // it; the lines after it add back nulls, primitives, strings, collections, maps and the
        // copybook packages.
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.allowTypes(new Class[] {String.class});
        xstream.allowTypeHierarchy(Collection.class);
        xstream.allowTypeHierarchy(Map.class);
        // The double wildcard also covers subpackages, so the beans and converters below
        // com.obvelor.util.copybook are allowed.
        xstream.allowTypesByWildcard(new String[] {"com.obvelor.util.copybook.**"});

        // Lets the root elements payloads, copybook and copybook-payload be read as these bean
        // classes and written under those names.
        xstream.alias("payloads", PayloadMappingDoc.class);
        xstream.alias("copybook", CopybookDef.class);
        xstream.alias("copybook-payload", Payload.class);

        xstream.registerConverter(new MappingConverter());
        xstream.registerConverter(new CopybookDefConverter());
        xstream.registerConverter(new PayloadConverter());
    }

    public Object fromXML(String xml) {
        return xstream.fromXML(xml);
    }

    public String toXML(Object obj) {
        StringBuilder sb = new StringBuilder();

        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        // The platform line separator is used, so the output differs between operating systems.
        sb.append(System.getProperty("line.separator"));
        sb.append(xstream.toXML(obj));

        return sb.toString();
    }

    protected void alias(String alias, Class target) {
        // The class is allowed before aliasing so that elements with the new alias pass the type
        // check when read.
        xstream.allowTypes(new Class[] {target});
        xstream.alias(alias, target);
    }

    protected void registerConverter(Converter converter) {
        xstream.registerConverter(converter);
    }
}
