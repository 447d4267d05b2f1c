/*
 * Converts TransientResponse objects to and from XML for XStream. marshal adds a namespace
 * attribute and lets BodyCarrierConverter write the shared body content. It then appends an
 * unknown node and, when one is set, a thinkTimeSpec node. On reading, unmarshallChildElements
 * maps those two child names back onto the response.
 */
package com.obvelor.lisa.vse.stateful.model.converter;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

@NonNls
public final class TransientResponseConverter extends BodyCarrierConverter
{

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Vendor.  All rights reserved";

    private static final String UNKNOWN = "unknown";
    private static final String THINK_TIME_SPEC = "thinkTimeSpec";


    public TransientResponseConverter()
    {
    }

    @Override
    public boolean canConvert(final Class theClass)
    {
        // The match is on the exact class, so subclasses of TransientResponse are not claimed by
        // this converter.
        return TransientResponse.class.equals(theClass);
    }

    @Override
    public void marshal(final Object theObject, final HierarchicalStreamWriter writer,
            final MarshallingContext context)
    {
        // The attribute is added before super.marshal so it comes ahead of any child nodes the
        // superclass writes, because an XStream writer takes attributes only before children.
        writer.addAttribute("xmlns", "http://www.vendor.example/com/obvelor/lisa/vse/stateful/model/v1.0");
        super.marshal(theObject, writer, context);

        final TransientResponse transientResponse = (TransientResponse) theObject;

        ConverterUtil.addNode(writer, UNKNOWN, String.valueOf(transientResponse.isUnknown()));

        // A null spec writes no node, so on reading setThinkTimeSpec is never called and the
        // object keeps its initial value.
        if (transientResponse.getThinkTimeSpec() != null)
        {
            ConverterUtil.addNode(writer, THINK_TIME_SPEC, transientResponse.getThinkTimeSpec());
        }
    }

    @Override
    protected void unmarshallChildElements(final HierarchicalStreamReader reader,
            final BodyCarrier bodyCarrier, final UnmarshallingContext context)
    {
        final TransientResponse tr = (TransientResponse) bodyCarrier;
        // Names other than the two handled here fall through the switch and are ignored.
        switch (reader.getNodeName())
        {
        case THINK_TIME_SPEC:
            tr.setThinkTimeSpec(reader.getValue());
            break;
        case UNKNOWN:
            // Boolean.valueOf ignores case and returns false for anything but true, e.g. "TRUE"
            // gives true while "yes" or an empty value gives false.
            tr.setUnknown(Boolean.valueOf(reader.getValue()).booleanValue());
            break;
        }
    }

}
