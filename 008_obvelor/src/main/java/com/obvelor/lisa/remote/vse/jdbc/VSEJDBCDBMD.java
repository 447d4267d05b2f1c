package com.obvelor.lisa.remote.vse.jdbc;

import com.obvelor.lisa.remote.transactions.trackers.ConnectionInfo;
import com.obvelor.lisa.remote.vse.VSEMethodHelper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;

/**
 * The metadata of a virtualized connection whose database is down: the URL and user of the
 * connection, empty result sets for the catalog queries, no support for optional features.
 */
public class VSEJDBCDBMD implements InvocationHandler {
    public static final Integer ONE = new Integer(1);
    public static final Class[] RESULT_SET_INTERFACES = new Class[] { ResultSet.class };

    private final Connection m_connection;
    private final ConnectionInfo m_connectionInfo;
    private final JDBCMethodHelper m_methodHelper;

    public VSEJDBCDBMD(Connection connection, ConnectionInfo ci, JDBCMethodHelper methodHelper) {
        m_connection = connection;
        m_connectionInfo = ci;
        m_methodHelper = methodHelper;
    }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        String method = m.getName();
        Class type = m.getReturnType();
        Object result = m_methodHelper.resolve(DatabaseMetaData.class, method, type);
        if (result != VSEMethodHelper.NO_METHOD_RESOLUTION) {
            return result;
        }
        if ("hashCode".equals(method)) return new Integer(System.identityHashCode(proxy));
        if ("equals".equals(method)) return Boolean.valueOf(proxy == args[0]);
        if ("toString".equals(method)) return "VSEJDBCDBMD[" + m_connectionInfo.getUrl() + "]";
        if ("getConnection".equals(method)) return m_connection;
        if ("getURL".equals(method)) return m_connectionInfo.getUrl();
        if ("getUserName".equals(method)) return m_connectionInfo.getUsername();
        if (ResultSet.class.isAssignableFrom(type)) {
            return Proxy.newProxyInstance(proxy.getClass().getClassLoader(), RESULT_SET_INTERFACES,
                    new VSEJDBCRS(m_methodHelper, null));
        }
        if (type == boolean.class) return Boolean.FALSE;
        if (type == int.class) return ONE;
        if (type == long.class) return new Long(0);
        if (type == String.class) return "";
        return null;
    }
}
