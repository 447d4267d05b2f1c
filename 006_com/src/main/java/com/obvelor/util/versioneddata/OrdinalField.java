package com.obvelor.util.versioneddata;

/**
 * A big-endian signed number of 1, 2, 4 or 8 bytes; the nested classes give the kinds.
 */
public class OrdinalField extends SimpleField {

    public OrdinalField(String name, int size) {
        super(name, size);
    }

    public long getLong() {
        long value = data[0];
        for (int i = 1; i < data.length; i++) {
            value = (value << 8) | (data[i] & 0xFF);
        }
        return value;
    }

    public int getInt() {
        return (int) getLong();
    }

    public short getShort() {
        return (short) getLong();
    }

    public byte getByte() {
        return (byte) getLong();
    }

    public void setValue(long value) {
        for (int i = data.length - 1; i >= 0; i--) {
            data[i] = (byte) value;
            value >>= 8;
        }
    }

    @Override
    public String getString() {
        return java.lang.Long.toString(getLong());
    }

    public static class Byte extends OrdinalField {
        public Byte(String name) {
            super(name, 1);
        }
    }

    public static class Short extends OrdinalField {
        public Short(String name) {
            super(name, 2);
        }
    }

    public static class Integer extends OrdinalField {
        public Integer(String name) {
            super(name, 4);
        }
    }

    public static class Long extends OrdinalField {
        public Long(String name) {
            super(name, 8);
        }
    }

    /** One byte, any value but 0 being true. */
    public static class Boolean extends OrdinalField {
        public Boolean(String name) {
            super(name, 1);
        }

        @Override
        public String getString() {
            return java.lang.Boolean.toString(getLong() != 0);
        }
    }

    /** A 4 byte IEEE float. */
    public static class Float extends OrdinalField {
        public Float(String name) {
            super(name, 4);
        }

        @Override
        public String getString() {
            return java.lang.Float.toString(java.lang.Float.intBitsToFloat(getInt()));
        }
    }

    /** An 8 byte IEEE double. */
    public static class Double extends OrdinalField {
        public Double(String name) {
            super(name, 8);
        }

        @Override
        public String getString() {
            return java.lang.Double.toString(java.lang.Double.longBitsToDouble(getLong()));
        }
    }
}
