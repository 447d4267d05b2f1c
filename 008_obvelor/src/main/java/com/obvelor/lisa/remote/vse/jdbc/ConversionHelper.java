package com.obvelor.lisa.remote.vse.jdbc;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Converts a recorded result set cell (often its text) to the type the called getter returns.
 * A null cell gives the getter's null: 0 or false for primitives.
 */
class ConversionHelper {

    static Object convert(ClassLoader loader, Object cell, Class type, String method) {
        if (type == null || type == Object.class || type == void.class) {
            return cell;
        }
        if (cell == null) {
            if (type == boolean.class) return Boolean.FALSE;
            if (type == char.class) return new Character('\0');
            return type.isPrimitive() ? convert(loader, "0", type, method) : null;
        }
        if (!type.isPrimitive() && type.isInstance(cell)) {
            return cell;
        }
        String text = cell instanceof byte[] ? new String((byte[]) cell) : cell.toString().trim();
        if (type == String.class) return cell instanceof byte[] ? text : cell.toString();
        if (type == int.class || type == Integer.class) return new Integer(number(text).intValue());
        if (type == long.class || type == Long.class) return new Long(number(text).longValue());
        if (type == short.class || type == Short.class) return new Short(number(text).shortValue());
        if (type == byte.class || type == Byte.class) return new Byte(number(text).byteValue());
        if (type == double.class || type == Double.class) return new Double(number(text).doubleValue());
        if (type == float.class || type == Float.class) return new Float(number(text).floatValue());
        if (type == BigDecimal.class) return number(text);
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf("true".equalsIgnoreCase(text) || "1".equals(text) || "y".equalsIgnoreCase(text));
        }
        if (type == Timestamp.class) {
            return cell instanceof java.util.Date ? new Timestamp(((java.util.Date) cell).getTime()) : Timestamp.valueOf(text);
        }
        if (type == Date.class) {
            return cell instanceof java.util.Date ? new Date(((java.util.Date) cell).getTime())
                    : Date.valueOf(text.length() > 10 ? text.substring(0, 10) : text);
        }
        if (type == Time.class) {
            String t = text.indexOf(':') >= 0 && text.lastIndexOf('.') > text.lastIndexOf(':')
                    ? text.substring(0, text.lastIndexOf('.')) : text;
            return cell instanceof java.util.Date ? new Time(((java.util.Date) cell).getTime())
                    : Time.valueOf(t.length() > 8 ? t.substring(t.length() - 8) : t);
        }
        if (type == byte[].class) return cell instanceof byte[] ? cell : cell.toString().getBytes();
        if (type == Blob.class) return new BlobImpl(cell);
        if (type == Clob.class) return new ClobImpl(cell);
        if (type == java.io.InputStream.class) {
            return new ByteArrayInputStream(cell instanceof byte[] ? (byte[]) cell : cell.toString().getBytes());
        }
        if (type == java.io.Reader.class) return new StringReader(text);
        return cell;
    }

    private static BigDecimal number(String text) {
        if (text.length() == 0) {
            return new BigDecimal(0);
        }
        return new BigDecimal(text);
    }
}
