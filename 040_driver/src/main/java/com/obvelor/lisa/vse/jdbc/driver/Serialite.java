/*
 * Converts object graphs to and from a tagged binary form over DataOutput and DataInput, so the
 * read side in this class must consume exactly the bytes its write side produces. Every value
 * starts with a one-byte tag. writeObject picks the tag from the value's runtime class, or for
 * fields from the declared primitive type, and readObject dispatches on that tag to a matching
 * reader. Strings, classes, big numbers and dates have fixed encodings, arrays, lists and maps
 * recurse into their elements, and anything else is written field by field through reflection and
 * rebuilt through a no-arg constructor. Only static constants are shared, and each call works
 * solely on the stream it is given.
 */
package com.obvelor.lisa.vse.jdbc.driver;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A utility class for managing serialization.
 */
public final class Serialite {

    /**
     * Each tag value is part of the wire format, so writer and reader must change together. Tags
     * that can appear at the same point in a stream must stay distinct.
     */
    private static final byte ARRAY_TAG = 97;
    private static final byte BOOLEAN_TAG = 98;
    private static final byte BYTE_TAG = 121;
    private static final byte SHORT_TAG = 115;
    private static final byte INT_TAG = 105;
    private static final byte LONG_TAG = 108;
    private static final byte FLOAT_TAG = 102;
    private static final byte DOUBLE_TAG = 100;
    private static final byte CHAR_TAG = 99;
    private static final byte STRING_TAG = 83;

    private static final byte DATE_TAG = 68;
    private static final byte DECIMAL_TAG = 46;
    private static final byte BIG_INT_TAG = 73;

    private static final byte LIST_TAG = 76;
    private static final byte MAP_TAG = 77;
    private static final byte CLASS_TAG = 67;

    /**
     * OBJECT_TAG starts a reflective field-by-field record. NULL_TAG stands for a null value and
     * also ends each class level's list of field names inside such a record.
     */
    private static final byte OBJECT_TAG = 79;
    private static final byte NULL_TAG = 78;

    /**
     * Parameter list used to look up a date type's constructor taking a single long, the epoch
     * milliseconds that writeObject writes.
     */
    private static final Class[] LONG_ARG = new Class[] {Long.TYPE};

    /**
     * Reads an object from an input stream
     * @param in Non-null input stream.
     * @return Object read from the stream in some form.
     * @throws IOException problem
     */
    public static final Object readObject(DataInput in) throws IOException {
        // Reads the leading tag byte, then lets the worker decode the body that follows it.
        return readObject(in, in.readByte());
    }

    /**
     * Worker method for reading objects.
     * @param in Body of data.
     * @param tag Type tag of data.
     * @return Object read from the stream in some form.
     * @throws IOException problem
     */
    private static final Object readObject(DataInput in, byte tag) throws IOException {
        // Only tags that writeObject emits at top level are handled here. The primitive tags
        // appear only inside array headers and field records, where readArray and readInto consume
        // them before falling back to this method for everything else.
        switch (tag) {
            case NULL_TAG:
                return null;
            case STRING_TAG:
                return in.readUTF();
            case CLASS_TAG:
                String name = in.readUTF();
                try {
                    // Loads the class by the name that Class.getName produced on the writing side.
                    // Any failure, not only ClassNotFoundException, is rethrown as an IOException
                    // with the original cause attached.
                    return Class.forName(name);
                } catch (Throwable th) {
                    IOException ioe = new IOException("Cannot load class: " + name);
                    ioe.initCause(th);
                    throw ioe;
                }
            case DATE_TAG:
                return readDate(in);
            case BIG_INT_TAG:
                return new BigInteger(in.readUTF());
            case DECIMAL_TAG:
                return new BigDecimal(in.readUTF());
            case ARRAY_TAG:
                return readArray(in);
            case LIST_TAG:
                return readList(in);
            case MAP_TAG:
                return readMap(in);
            case OBJECT_TAG:
                return readRawObject(in);
            default:
                // Reports the tag both as a char and as unsigned hex. For example, a tag byte of
                // -1 becomes 255 after masking with 0xFF and is shown as 0xff.
                throw new IOException("Unknown type tag found: '" +
                                      (char) tag + "', 0x" + Integer.toHexString(tag & 0xFF));
        }
    }

    /**
     * Tries to seamlessly read a native date.
     * @param in Input stream
     * @return Date instance
     * @throws IOException problem
     */
    private static final Object readDate(DataInput in) throws IOException {
        // The date's concrete class comes first as its own tagged value, then the raw epoch
        // milliseconds, in the same order writeObject uses.
        Class dateType = (Class) readObject(in);
        Object[] args = new Object[] {new Long(in.readLong()) };
        try {
            // The concrete type must declare a constructor taking one long, and setAccessible lets
            // a non-public one be used. Any lookup or construction failure becomes an IOException
            // naming the type.
            Constructor constructor = dateType.getDeclaredConstructor(LONG_ARG);
            constructor.setAccessible(true);
            return constructor.newInstance(args);
        } catch (Throwable th) {
            IOException ioe = new IOException("Cannot create date object of type " + dateType.getName());
            ioe.initCause(th);
            throw ioe;
        }
    }

    /**
     * Reads an array from the input stream.
     * @param in Non-null stream.
     * @return Array instance.
     * @throws IOException problem
     */
    private static final Object readArray(DataInput in) throws IOException {
        // Layout is the extent, then either a primitive tag or a tagged Class for the component
        // type, then the elements. For example, new int[] {7, 9} arrives as the array tag, 2, the
        // int tag, 7 and 9: fourteen bytes in all.
        int extent = in.readInt();
        byte tag = in.readByte();
        Class componentType = null;
        Object array;

        switch (tag) {
            case BOOLEAN_TAG:
                componentType = Boolean.TYPE;
                break;
            case BYTE_TAG:
                componentType = Byte.TYPE;
                break;
            case SHORT_TAG:
                componentType = Short.TYPE;
                break;
            case CHAR_TAG:
                componentType = Character.TYPE;
                break;
            case INT_TAG:
                componentType = Integer.TYPE;
                break;
            case LONG_TAG:
                componentType = Long.TYPE;
                break;
            case FLOAT_TAG:
                componentType = Float.TYPE;
                break;
            case DOUBLE_TAG:
                componentType = Double.TYPE;
                break;
            default:
                // Here the tag is the first byte of a tagged Class value for the component type,
                // so it is handed to the worker rather than read again.
                componentType = (Class) readObject(in, tag);
        }
        // With an extent of zero the array is empty and no element bytes are read, but the
        // component header above has still been consumed.
        array = Array.newInstance(componentType, extent);
        for (int index = 0; index < extent; index++) {
            // Primitive elements are read raw without per-element tags, exactly as writeArray
            // wrote them. Reference elements each carry their own tag and may be null.
            if (Boolean.TYPE.equals(componentType)) {
                Array.setBoolean(array, index, in.readBoolean());
            } else if (Byte.TYPE.equals(componentType)) {
                Array.setByte(array, index, in.readByte());
            } else if (Character.TYPE.equals(componentType)) {
                Array.setChar(array, index, in.readChar());
            } else if (Double.TYPE.equals(componentType)) {
                Array.setDouble(array, index, in.readDouble());
            } else if (Float.TYPE.equals(componentType)) {
                Array.setFloat(array, index, in.readFloat());
            } else if (Integer.TYPE.equals(componentType)) {
                Array.setInt(array, index, in.readInt());
            } else if (Long.TYPE.equals(componentType)) {
                Array.setLong(array, index, in.readLong());
            } else if (Short.TYPE.equals(componentType)) {
                Array.setShort(array, index, in.readShort());
            } else {
                Array.set(array, index, readObject(in));
            }
        }
        return array;
    }

    /**
     * Returns a list based on data.
     * @param in Input stream
     * @return List instance
     * @throws IOException problem
     */
    private static final Object readList(DataInput in) throws IOException {
        // The list class travels by name only, so the rebuilt list is default-constructed and
        // carries none of the original's constructor-time settings.
        Class listType = (Class) readObject(in);
        List list;
        try {
            list = (List) createObject(listType);
        } catch (IOException ioe) {
            list = new ArrayList();
        }
        int count = in.readInt();
        // Elements are added in the order the writer's iterator produced them.
        for (int loop = 0; loop < count; loop++) {
            list.add(readObject(in));
        }
        return list;
    }

    /**
     * Returns a map based on data.
     * @param in Input stream
     * @return Map instance
     * @throws IOException problem
     */
    private static final Object readMap(DataInput in) throws IOException {
        Class mapType = (Class) readObject(in);
        Map map;
        try {
            map = (Map) createObject(mapType);
        } catch (IOException ioe) {
            // If the recorded map class cannot be built with a no-arg constructor, a HashMap is
            // used instead, so the returned class may differ from the written one.
            map = new HashMap();
        }
        int count = in.readInt();
        for (int loop = 0; loop < count; loop++) {
            // Java evaluates arguments left to right, so the key is read before the value,
            // matching the key-then-value order of writeMap.
            map.put(readObject(in), readObject(in));
        }
        return map;
    }

    /**
     * Tries to assign values from fields of Object instance created from data.
     * @param in Input stream
     * @return Object instance
     * @throws IOException problem
     */
    private static final Object readRawObject(DataInput in) throws IOException {
        Class type = (Class) readObject(in);
        // Boxed primitives are written as a raw value with no field records, so they are decoded
        // here first and the reflective path is skipped.
        Object object = readSpecialObject(in, type);
        if (object == null) {
            String fieldName = null;
            // Other types need a no-arg constructor. Field values are then assigned directly,
            // bypassing any other constructor logic.
            object = createObject(type);
            try {
                // Walks from the concrete class up to Object, the same order writeRawObject used.
                // At each level, names are read until the NULL_TAG marker, and each name is looked
                // up with getDeclaredField on that level only. A field hidden by a same-named
                // subclass field therefore still resolves to the class that declared it.
                while(type != null) {
                    while((fieldName = (String) readObject(in)) != null) {
                        Field field = type.getDeclaredField(fieldName);
                        readInto(in, object, field);
                    }
                    type = type.getSuperclass();
                }
            } catch (Throwable th) {
                // Covers unknown field names as well as failures while reading or assigning a
                // value; the cause is kept.
                IOException ioe = new IOException("Cannot perform a field assignment.");
                ioe.initCause(th);
                throw ioe;
            }
        }
        return object;
    }

    /**
     * Reads objects of certain types.
     */
    private static final Object readSpecialObject(DataInput in, Class type) throws IOException {
        // Each branch consumes exactly the raw bytes writeSpecialObject wrote for the same wrapper
        // class. A null result means the type is not one of these eight and nothing was read.
        if (Boolean.class.equals(type)) {
            return in.readBoolean() ? Boolean.TRUE : Boolean.FALSE;
        }
        if (Byte.class.equals(type)) {
            return new Byte(in.readByte());
        }
        if (Character.class.equals(type)) {
            return new Character(in.readChar());
        }
        if (Double.class.equals(type)) {
            return new Double(in.readDouble());
        }
        if (Float.class.equals(type)) {
            return new Float(in.readFloat());
        }
        if (Integer.class.equals(type)) {
            return new Integer(in.readInt());
        }
        if (Long.class.equals(type)) {
            return new Long(in.readLong());
        }
        if (Short.class.equals(type)) {
            return new Short(in.readShort());
        }
        return null;
    }

    /**
     * Attempts a no-arg construction
     */
    private static final Object createObject(Class type) throws IOException {
        try {
            // A null parameter-type array selects the no-arg constructor and a null argument array
            // passes no arguments. setAccessible allows a private constructor to be used.
            Constructor constructor = type.getDeclaredConstructor((Class[]) null);
            constructor.setAccessible(true);
            return constructor.newInstance((Object[]) null);
        } catch (Throwable th) {
            // Any failure, including an exception thrown by the constructor itself, is reported as
            // an IOException naming the type, which readList and readMap treat as a signal to fall
            // back.
            IOException ioe = new IOException("Cannot create object of type " + type.getName());
            ioe.initCause(th);
            throw ioe;
        }
    }

    /**
     * Tries to assign a value to a field on some object via some input stream.
     */
    private static final void readInto(DataInput in, Object object, Field field) throws IOException {
        // A primitive tag means the field was written with its primitive declared type, so its
        // value follows raw. Any other tag starts an ordinary tagged value, which the worker
        // decodes and Field.set assigns.
        byte tag = in.readByte();
        try {
          field.setAccessible(true);
          switch (tag) {
            case BOOLEAN_TAG:
                field.setBoolean(object, in.readBoolean());
                break;
            case BYTE_TAG:
                field.setByte(object, in.readByte());
                break;
            case SHORT_TAG:
                field.setShort(object, in.readShort());
                break;
            case CHAR_TAG:
                field.setChar(object, in.readChar());
                break;
            case INT_TAG:
                field.setInt(object, in.readInt());
                break;
            case LONG_TAG:
                field.setLong(object, in.readLong());
                break;
            case FLOAT_TAG:
                field.setFloat(object, in.readFloat());
                break;
            case DOUBLE_TAG:
                field.setDouble(object, in.readDouble());
                break;
            default:
                field.set(object, readObject(in, tag));
                break;
          }
        } catch (Throwable th) {
            // Wraps type mismatches and access failures together with stream errors, naming the
            // field in the message.
            IOException ioe = new IOException("An error occurred setting a field: " + field);
            ioe.initCause(th);
            throw ioe;
        }
    }


    /**
     * Writes an object to data stream.
     * @param out Non-null stream handle.
     * @param object Maybe-null object data.
     * @throws IOException problem
     */
    public static final void writeObject(DataOutput out, Object object) throws IOException {
        // Passing the runtime class means the primitive branches of the worker are never taken at
        // top level, because getClass never returns a primitive type.
        writeObject(out, object, object == null ? null : object.getClass());
    }

    /**
     * Worker method for writing objects.
     * @param out Non-null stream.
     * @param object Object to write (can be null).
     * @param type The type to consider for the @object
     * @throws IOException problem
     */
    private static final void writeObject(DataOutput out, Object object, Class type) throws IOException {
        // type steers only the primitive branches, which writeRawObject reaches by passing a
        // field's declared type together with its boxed value. Every other branch tests realType,
        // the value's own class.
        Class realType = (object == null) ? null : object.getClass();
        if (object == null) {
            out.writeByte(NULL_TAG);
        } else if (Boolean.TYPE.equals(type)) {
            out.writeByte(BOOLEAN_TAG);
            out.writeBoolean(((Boolean) object).booleanValue());
        } else if (Byte.TYPE.equals(type)) {
            out.writeByte(BYTE_TAG);
            out.writeByte(((Byte) object).byteValue());
        } else if (Character.TYPE.equals(type)) {
            out.writeByte(CHAR_TAG);
            out.writeChar(((Character) object).charValue());
        } else if (Double.TYPE.equals(type)) {
            out.writeByte(DOUBLE_TAG);
            out.writeDouble(((Double) object).doubleValue());
        } else if (Float.TYPE.equals(type)) {
            out.writeByte(FLOAT_TAG);
            out.writeFloat(((Float) object).floatValue());
        } else if (Integer.TYPE.equals(type)) {
            out.writeByte(INT_TAG);
            out.writeInt(((Integer) object).intValue());
        } else if (Long.TYPE.equals(type)) {
            out.writeByte(LONG_TAG);
            out.writeLong(((Long) object).longValue());
        } else if (Short.TYPE.equals(type)) {
            out.writeByte(SHORT_TAG);
            out.writeShort(((Short) object).shortValue());
        } else if (Class.class.equals(realType)) {
            out.writeByte(CLASS_TAG);
            out.writeUTF(((Class) object).getName());
        } else if (String.class.equals(realType)) {
            out.writeByte(STRING_TAG);
            out.writeUTF((String) object);
        } else if (BigDecimal.class.equals(realType)) {
            out.writeByte(DECIMAL_TAG);
            out.writeUTF(((BigDecimal) object).toString());
        } else if (BigInteger.class.equals(realType)) {
            out.writeByte(BIG_INT_TAG);
            out.writeUTF(((BigInteger) object).toString());
        } else if (Date.class.isAssignableFrom(realType)) {
            // dates travel as their type followed by epoch milliseconds
            out.writeByte(DATE_TAG);
            // Writes the concrete date class as a tagged Class value so readDate can construct the
            // same subtype.
            writeObject(out, realType);
            out.writeLong(((Date) object).getTime());
        } else if (realType.isArray()) {
            writeArray(out, object);
        } else if (List.class.isAssignableFrom(realType)) {
            writeList(out, (List) object);
        } else if (Map.class.isAssignableFrom(realType)) {
            writeMap(out, (Map) object);
        } else {
            // Anything unmatched, including boxed primitives reached at top level, goes through
            // the reflective writer.
            writeRawObject(out, object);
        }
    }

    /**
     * Writes an array to a data stream.
     * @param out Non-null stream
     * @param array Non-null array instance.
     * @throws IOException problem
     */
    private static final void writeArray(DataOutput out, Object array) throws IOException {
        // The component type, not the runtime classes of the elements, decides between raw
        // primitive output and tagged values.
        Class componentType = array.getClass().getComponentType();
        int extent = Array.getLength(array);
        out.writeByte(ARRAY_TAG);
        out.writeInt(extent);
        if (Boolean.TYPE.equals(componentType)) {
            out.writeByte(BOOLEAN_TAG);
        } else if (Byte.TYPE.equals(componentType)) {
            out.writeByte(BYTE_TAG);
        } else if (Character.TYPE.equals(componentType)) {
            out.writeByte(CHAR_TAG);
        } else if (Double.TYPE.equals(componentType)) {
            out.writeByte(DOUBLE_TAG);
        } else if (Float.TYPE.equals(componentType)) {
            out.writeByte(FLOAT_TAG);
        } else if (Integer.TYPE.equals(componentType)) {
            out.writeByte(INT_TAG);
        } else if (Long.TYPE.equals(componentType)) {
            out.writeByte(LONG_TAG);
        } else if (Short.TYPE.equals(componentType)) {
            out.writeByte(SHORT_TAG);
        } else {
            // Reference component types are written as a tagged Class, for example String for a
            // String[], so readArray can rebuild an array with the same element type.
            writeObject(out, componentType);
        }
        for (int index = 0; index < extent; index++) {
            if (Boolean.TYPE.equals(componentType)) {
                out.writeBoolean(Array.getBoolean(array, index));
            } else if (Byte.TYPE.equals(componentType)) {
                out.writeByte(Array.getByte(array, index));
            } else if (Character.TYPE.equals(componentType)) {
                out.writeChar(Array.getChar(array, index));
            } else if (Double.TYPE.equals(componentType)) {
                out.writeDouble(Array.getDouble(array, index));
            } else if (Float.TYPE.equals(componentType)) {
                out.writeFloat(Array.getFloat(array, index));
            } else if (Integer.TYPE.equals(componentType)) {
                out.writeInt(Array.getInt(array, index));
            } else if (Long.TYPE.equals(componentType)) {
                out.writeLong(Array.getLong(array, index));
            } else if (Short.TYPE.equals(componentType)) {
                out.writeShort(Array.getShort(array, index));
            } else {
                // Each reference element is a full tagged value, so nulls and elements of
                // differing subclasses keep their own types.
                writeObject(out, Array.get(array, index));
            }
        }
    }

    /**
     * Writes a list to the data stream.
     * @param out Data stream
     * @param list List to write to stream.
     * @throws IOException problem.
     */
    private static final void writeList(DataOutput out, List list) throws IOException {
        out.writeByte(LIST_TAG);
        // The list's class is written before the size so readList can try to construct the same
        // type before adding elements.
        writeObject(out, list.getClass());
        out.writeInt(list.size());
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            writeObject(out, iterator.next());
        }
    }

    /**
     * Writes a map to the data stream.
     * @param out Data stream
     * @param map Map to write to stream.
     * @throws IOException problem.
     */
    private static final void writeMap(DataOutput out, Map map) throws IOException {
        out.writeByte(MAP_TAG);
        // The map's class goes first, then the entry count, then each key followed by its value,
        // in the order the entry-set iterator yields them.
        writeObject(out, map.getClass());
        out.writeInt(map.size());
        Iterator iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            writeObject(out, entry.getKey());
            writeObject(out, entry.getValue());
        }
    }

    /**
     * Writes an object to a stream based on it's fields.
     * @param out Stream
     * @param object Instance
     * @throws IOException problem
     */
    private static final void writeRawObject(DataOutput out, Object object) throws IOException {
        Class type = object.getClass();
        out.writeByte(OBJECT_TAG);
        // The class is written before any payload because readRawObject needs it both to choose
        // the boxed-value path and to build the instance.
        writeObject(out, type);
        // Special objects are written natively instead of field by field.
        if (!writeSpecialObject(out, object)) {
            try {
                // Writes one group of field records per class, from the concrete type up through
                // Object, and closes each group with a null written as NULL_TAG. Transient and
                // static fields are left out and so keep whatever the no-arg constructor gives
                // them on read.
                while (type != null) {
                    Field[] fields = type.getDeclaredFields();
                    for (int loop = 0; loop < fields.length; loop++) {
                        int modifiers = fields[loop].getModifiers();
                        if (!Modifier.isTransient(modifiers) &&
                                !Modifier.isStatic(modifiers)) {
                            fields[loop].setAccessible(true);
                            writeObject(out, fields[loop].getName());
                            // Passing the declared field type makes primitive fields go out as a
                            // primitive tag plus a raw value, which readInto assigns with the
                            // matching typed setter.
                            writeObject(out, fields[loop].get(object),
                                        fields[loop].getType());
                        }
                    }
                    writeObject(out, null);
                    type = type.getSuperclass();
                }
            } catch (Throwable th) {
                // Reflection failures while reading field values are reported as an IOException
                // with the cause kept.
                IOException ioe = new IOException("An error occurred accessing object fields.");
                ioe.initCause(th);
                throw ioe;
            }
        }
    }

    /**
     * Writes objects of certain types.
     */
    private static final boolean writeSpecialObject(DataOutput out, Object object) throws IOException {
        // Only exact wrapper classes match, because equals is tested on the runtime class. The
        // caller has already written the class, so only the raw value follows.
        Class type = object.getClass();

        if (Boolean.class.equals(type)) {
            out.writeBoolean(((Boolean) object).booleanValue());
        } else if (Byte.class.equals(type)) {
            out.writeByte(((Byte) object).byteValue());
        } else if (Character.class.equals(type)) {
            out.writeChar(((Character) object).charValue());
        } else if (Double.class.equals(type)) {
            out.writeDouble(((Double) object).doubleValue());
        } else if (Float.class.equals(type)) {
            out.writeFloat(((Float) object).floatValue());
        } else if (Integer.class.equals(type)) {
            out.writeInt(((Integer) object).intValue());
        } else if (Long.class.equals(type)) {
            out.writeLong(((Long) object).longValue());
        } else if (Short.class.equals(type)) {
            out.writeShort(((Short) object).shortValue());
        } else {
            // false tells writeRawObject to fall back to field-by-field output.
            return false;
        }
        return true;
    }

    /**
     * Private constructor: every member is static, so no instance is needed.
     */
    private Serialite() {
    }
}
