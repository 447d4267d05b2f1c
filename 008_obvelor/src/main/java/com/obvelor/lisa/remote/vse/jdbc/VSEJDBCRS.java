package com.obvelor.lisa.remote.vse.jdbc;

import com.obvelor.lisa.remote.transactions.trackers.DataSet;
import com.obvelor.lisa.remote.vse.VSEMethodHelper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * A synthetic result set: for a query, one row of default values for the columns the calling
 * code appears to read; otherwise (metadata queries) no rows.
 */
public class VSEJDBCRS implements InvocationHandler {
    private final JDBCMethodHelper m_methodHelper;
    private final DataSet m_ds;

    public VSEJDBCRS(JDBCMethodHelper methodHelper, SQL sql) {
        m_methodHelper = methodHelper;
        m_ds = sql != null ? VSEJDBCManager.guessDataSet() : new DataSet(new String[0], new ArrayList());
    }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        String method = m.getName();
        Class type = m.getReturnType();
        if (args == null) {
            args = new Object[0];
        }
        Object result = m_methodHelper.resolve(ResultSet.class, method, type);
        if (result != VSEMethodHelper.NO_METHOD_RESOLUTION) {
            return result;
        }
        if ("hashCode".equals(method)) return new Integer(System.identityHashCode(proxy));
        if ("equals".equals(method)) return Boolean.valueOf(proxy == args[0]);
        if ("toString".equals(method)) return "VSEJDBCRS@" + Integer.toHexString(System.identityHashCode(proxy));
        if ("next".equals(method)) return Boolean.valueOf(m_ds.relative(1));
        if ("previous".equals(method)) return Boolean.valueOf(m_ds.relative(-1));
        if ("first".equals(method)) return Boolean.valueOf(m_ds.absolute(1));
        if ("last".equals(method)) return Boolean.valueOf(m_ds.absolute(-1));
        if ("beforeFirst".equals(method)) { m_ds.absolute(0); return null; }
        if ("afterLast".equals(method)) { m_ds.absolute(Integer.MAX_VALUE); return null; }
        if ("absolute".equals(method)) return Boolean.valueOf(m_ds.absolute(((Integer) args[0]).intValue()));
        if ("relative".equals(method)) return Boolean.valueOf(m_ds.relative(((Integer) args[0]).intValue()));
        if ("getRow".equals(method)) return new Integer(m_ds.getRow());
        if ("isBeforeFirst".equals(method)) return Boolean.valueOf(m_ds.isBeforeFirst());
        if ("isFirst".equals(method)) return Boolean.valueOf(m_ds.isFirst());
        if ("isLast".equals(method)) return Boolean.valueOf(m_ds.isLast());
        if ("isAfterLast".equals(method)) return Boolean.valueOf(m_ds.isAfterLast());
        if ("getMetaData".equals(method)) return m_ds.getMetaData();
        if ("findColumn".equals(method)) return new Integer(m_ds.findColumn((String) args[0]));
        if ("wasNull".equals(method)) return Boolean.valueOf(m_ds.wasNull());
        if ("isClosed".equals(method)) return Boolean.valueOf(m_ds.isClosed());
        if ("close".equals(method)) { m_ds.setClosed(true); return null; }
        if (method.startsWith("get") && args.length > 0 && (args[0] instanceof String || args[0] instanceof Integer)) {
            Object cell = args[0] instanceof String ? m_ds.get((String) args[0]) : m_ds.get(((Integer) args[0]).intValue());
            return ConversionHelper.convert(proxy.getClass().getClassLoader(), cell, type, method);
        }
        if (type == boolean.class) return Boolean.FALSE;
        return type.isPrimitive() && type != void.class ? ConversionHelper.convert(null, null, type, method) : null;
    }
}
