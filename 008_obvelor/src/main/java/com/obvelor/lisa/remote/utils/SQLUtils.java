package com.obvelor.lisa.remote.utils;

import java.sql.Types;

/**
 * The Java side of JDBC SQL types.
 */
public class SQLUtils {

    /**
     * @param sqlType a {@link Types} constant
     * @return the Java class JDBC maps the type to (Object for types without a mapping)
     */
    public static Class getJavaType(int sqlType) {
        switch (sqlType) {
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.NCHAR:
        case Types.NVARCHAR:
        case Types.LONGNVARCHAR:
        case Types.CLOB:
        case Types.NCLOB:
            return String.class;
        case Types.NUMERIC:
        case Types.DECIMAL:
            return java.math.BigDecimal.class;
        case Types.BIT:
        case Types.BOOLEAN:
            return Boolean.class;
        case Types.TINYINT:
            return Byte.class;
        case Types.SMALLINT:
            return Short.class;
        case Types.INTEGER:
            return Integer.class;
        case Types.BIGINT:
            return Long.class;
        case Types.REAL:
            return Float.class;
        case Types.FLOAT:
        case Types.DOUBLE:
            return Double.class;
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case Types.BLOB:
            return byte[].class;
        case Types.DATE:
            return java.sql.Date.class;
        case Types.TIME:
            return java.sql.Time.class;
        case Types.TIMESTAMP:
            return java.sql.Timestamp.class;
        default:
            return Object.class;
        }
    }

    /**
     * @param sqlType a {@link Types} constant
     * @return the value a parameter of that type holds when nothing is known about it
     */
    public static Object getDefaultValue(int sqlType) {
        Class c = getJavaType(sqlType);
        if (c == byte[].class) return new byte[0];
        if (c == java.sql.Date.class) return new java.sql.Date(0);
        if (c == java.sql.Time.class) return new java.sql.Time(0);
        if (c == java.sql.Timestamp.class) return new java.sql.Timestamp(0);
        return ObjectUtils.getDefaultValue(c.getName());
    }
}
