/*
 * Converts step payload values to and from XML through one shared XStream instance, which a daemon
 * thread builds when the class loads while getXStream makes callers wait on a one-count latch
 * until it is published. The instance gets two added converters: Object[] arrays become a flat run
 * of child elements, and HashMaps become entry elements holding a key node and a value node. On
 * reading, both turn plain children back into CellValues named by their tag. The static helpers
 * wrap strings in type-named elements, strip that wrapper from byte-array output, and test whether
 * a typed value parses.
 */
package com.obvelor.lisa.agent.payload;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.remote.transactions.trackers.DataSet;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.XStreamFactory;
import com.obvelor.lisa.xstream.XStream;
import com.obvelor.lisa.xstream.converters.Converter;
import com.obvelor.lisa.xstream.converters.MarshallingContext;
import com.obvelor.lisa.xstream.converters.UnmarshallingContext;
import com.obvelor.lisa.xstream.io.HierarchicalStreamReader;
import com.obvelor.lisa.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

final class XStreamHelper {

    @NonNls static final String BYTE_ARRAY_TYPE = "byte-array";
    private static final Class<?> OBJECT_ARRAY = Object[].class;
    private static final String ENTRY_TAG = "entry";
    private static final String DATA_SET_TAG = "dataset";
    /**
     * Counted down once the background thread has stored the XStream in XS_REFERENCE, so a reader
     * that gets past await sees the finished instance.
     */
    private static final CountDownLatch LATCH = new CountDownLatch(1);
    private static final AtomicReference<XStream> XS_REFERENCE = new AtomicReference<XStream>(null);

    static {
        // build the XStream instance in the background; getXStream() waits for it
        Thread thread = new Thread(new Runnable() {
            public void run() {
                XStream xs = XStreamFactory.newJDBCStream();
                // Priority 10000 makes these converters win over the defaults XStream already has
                // for Object[] and HashMap.
                xs.registerConverter(new ObjectArrayConverter(), 10000);
                xs.registerConverter(new HashMapConverter(), 10000);
                XS_REFERENCE.set(xs);
                LATCH.countDown();
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * If the wait is interrupted, the reference is read at once and may still be null when the
     * build has not finished.
     */
    private static XStream getXStream() {
        try {
            LATCH.await();
        } catch (InterruptedException ignore) {
            // fall through
        }
        return XS_REFERENCE.get();
    }

    static Object fromXML(final String xml) {
        return getXStream().fromXML(xml);
    }

    static String toXML(final Object object) {
        return getXStream().toXML(object);
    }

    /**
     * The value is XML-escaped and the type becomes the element name, e.g. type "int" and value
     * "5" give "<int>5</int>".
     */
    static String toXMLString(final String type, final String value) {
        return "<" + type + ">" + StringUtils.toEscapedXMLString(value) + "</" + type + ">";
    }

    /**
     * Keeps the text between the first '>' and the last '<', so for output
     * "<byte-array>X</byte-array>" it returns "X".
     */
    static String toXMLValue(byte[] value) {
        String xml = toXML(value);
        int start = xml.indexOf('>') + 1;
        int end = xml.lastIndexOf('<');
        return xml.substring(start, end);
    }

    /**
     * Reverses toXMLValue by wrapping the text in a byte-array element and parsing it; on any
     * failure it falls back to the string's default-charset bytes, or an empty array for null.
     */
    static byte[] toByteArray(String value) {
        byte[] byteArray = null;
        try {
            byteArray = (byte[])fromXML(toXMLString(BYTE_ARRAY_TYPE, value));
        } catch (Throwable th) {
            byteArray = value == null ? new byte[] {} : value.getBytes();
        }
        return byteArray;
    }

    /**
     * True only when the type-named element parses under the configured XStream; any Throwable
     * counts as invalid.
     */
    static boolean isValueValid(final String type, final String value) {
        try {
            fromXML(toXMLString(type, value));
            return true;
        } catch (Throwable th) {
            return false;
        }
    }

    /**
     * A CellValue becomes an element named by its type with its value as text, and it gets no text
     * when the value is null; anything else goes to XStream's own conversion.
     */
    private static void safeMarshal(Object object, HierarchicalStreamWriter writer, MarshallingContext context) {
        if (object instanceof CellValue) {
            CellValue item = (CellValue)object;
            writer.startNode(item.getType());
            if (item.getValue() != null) {
                writer.setValue(item.getValue());
            }
            writer.endNode();
        } else {
            context.convertAnother(object);
        }
    }

    private XStreamHelper() {
    }

    private static final class ObjectArrayConverter implements Converter {
        public boolean canConvert(final Class type) {
            return OBJECT_ARRAY.equals(type);
        }

        public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
            Object[] array = (Object[])value;
            for (Object object : array) {
                safeMarshal(object, writer, context);
            }
        }

        /**
         * Each child is read as a CellValue of its tag and text, whatever type it was written
         * from.
         */
        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            List<Object> objects = new ArrayList<Object>();
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                CellValue value = new CellValue(reader.getNodeName(), reader.getValue());
                reader.moveUp();
                objects.add(value);
            }
            return objects.toArray();
        }
    }

    private static final class HashMapConverter implements Converter {

        public boolean canConvert(final Class type) {
            return HashMap.class.equals(type);
        }

        public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
            HashMap<?, ?> map = (HashMap<?, ?>)value;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Object object = entry.getValue();
                writer.startNode(ENTRY_TAG);

                //key
                safeMarshal(entry.getKey(), writer, context);

                //value
                if (object instanceof DataSet) {
                    writer.startNode(DATA_SET_TAG);
                    context.convertAnother(object);
                    writer.endNode();
                } else {
                    safeMarshal(entry.getValue(), writer, context);
                }

                writer.endNode();
            }
        }

        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            HashMap<Object, Object> map = new HashMap<Object, Object>();
            while (reader.hasMoreChildren()) {
                // The moveDown and moveUp calls must pair up: down into entry and key, up, down
                // into value, then up out of value and entry. Otherwise the reader drifts into the
                // wrong entry.
                reader.moveDown(); // entry
                reader.moveDown(); // key
                Object key = new CellValue(reader.getNodeName(), reader.getValue());
                reader.moveUp();
                reader.moveDown(); // value
                Object value;
                // Only a value node tagged dataset is rebuilt as a DataSet. Keys and all other
                // values come back as CellValues.
                if (DATA_SET_TAG.equals(reader.getNodeName())) {
                    value = context.convertAnother(map, DataSet.class);
                } else {
                    value = new CellValue(reader.getNodeName(), reader.getValue());
                }
                reader.moveUp();
                reader.moveUp();
                map.put(key, value);
            }
            return map;
        }
    }

}
