package com.obvelor.lisa.remote.transactions.trackers;

import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.vse.jdbc.VSEJDBCManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Acts as a lightweight implementation of the {@link java.sql.ResultSetMetaData} interface by delegating to
 * the constructor-injected {@link ResultSetColumn} array for responsive data.
 */
public final class RSMD implements InvocationHandler {

	private static final Log	s_logger	= Log.getLogger(VSEJDBCManager.class
													.getName());

	private ResultSetColumn[]	m_rsMetaData;

	/**
	 * Creates a meta data instance from the constructor-provided metadata
	 * 
	 * @param columnData
	 *            columns
	 */
	public RSMD(ResultSetColumn[] columnData) {
		m_rsMetaData = columnData;
	}

	/**
     * Handles the invocation
	 * 
	 * @param proxy
	 *            proxy object
	 * @param method
	 *            method being invoked
	 * @param args
	 *            arguments
	 * @return returned object
     * @throws UnsupportedOperationException
     *             if the method operation isn't in this implementation
	 */
	public Object invoke(Object proxy, Method method, Object[] args) {
		String methodName = method.getName();
		Class returnType = method.getReturnType();
		Object ret = null;

		try {
			ResultSetColumn column = args != null && args.length > 0
					&& args[0] instanceof Number ? m_rsMetaData[((Number) args[0])
					.intValue() - 1]
					: null;

					try {
						if ((boolean.class.equals(returnType)
								|| Boolean.class.equals(returnType))
								&& !"isWrapperFor".equals(methodName)) {
							return ret = handleBooleanMethod(methodName, column) ? Boolean.TRUE
									: Boolean.FALSE;
						}
						if (int.class.equals(returnType)
								|| Integer.class.equals(returnType)) {
							return ret = new Integer(handleIntegerMethod(
									methodName, column));
						}
						if (String.class.equals(returnType)) {
							return ret = handleStringMethod(methodName, column);
						}

						Class wrapperType = args != null && args.length > 0
								&& args[0] instanceof Class ? (Class) args[0] : null;
								if (wrapperType != null) {
									return ret = handleWrapperMethod(methodName,
											wrapperType);
								}
					} catch (UnsupportedOperationException uoe) {
						s_logger.warn(methodName + ": " + uoe);
					}

					throw new UnsupportedOperationException(
							"No implementation of " + method + " is available for "
									+ method.getDeclaringClass());
		} finally {
			if (s_logger.isDevEnabled()) {
				s_logger.dev("RSMD." + methodName + "(" + StringUtils.concat(args, ",") + ") -> "
								+ StringUtils.toSafeString(ret));
			}
		}

	}

	/**
     * Handles boolean
	 * 
	 * @param methodName
	 *            method name
	 * @param column
	 *            column to be handled
	 * @return resulting value
     * @throws UnsupportedOperationException
     *             if the method operation isn't in this implementation
	 */
	private boolean handleBooleanMethod(String methodName,
			ResultSetColumn column) {
		if ("isAutoIncrement".equals(methodName)) {
			return column.isAutoIncrement();
		}
		if ("isCaseSensitive".equals(methodName)) {
			return column.isCaseSensitive();
		}
		if ("isSearchable".equals(methodName)) {
			return column.isSearchable();
		}
		if ("isCurrency".equals(methodName)) {
			return column.isCurrency();
		}
		if ("isSigned".equals(methodName)) {
			return column.isSigned();
		}

		if ("isReadOnly".equals(methodName)) {
			return column.isReadOnly();
		}
		if ("isWritable".equals(methodName)) {
			return column.isWritable();
		}
		if ("isDefinitelyWritable".equals(methodName)) {
			return column.isDefinitelyWritable();
		}

		throw new UnsupportedOperationException();
	}

	/**
     * Handles an integer return value
	 * 
	 * @param methodName
	 *            method name
	 * @param column
	 *            column
	 * @return resulting value
     * @throws UnsupportedOperationException
     *             if the method operation isn't in this implementation
	 */
	private int handleIntegerMethod(String methodName, ResultSetColumn column) {
		if ("getColumnCount".equals(methodName)) {
			return m_rsMetaData.length;
		}
		if ("isNullable".equals(methodName)) {
			return column.getNullable();
		}
		if ("getColumnDisplaySize".equals(methodName)) {
			return column.getDisplaySize();
		}
		if ("getPrecision".equals(methodName)) {
			return column.getPrecision();
		}
		if ("getScale".equals(methodName)) {
			return column.getScale();
		}
		if ("getColumnType".equals(methodName)) {
			return column.getType();
		}

		throw new UnsupportedOperationException();
	}

	/**
     * Handles string methods
	 * 
	 * @param methodName
	 *            name of method
	 * @param column
	 *            column to be used
	 * @return resulting value
     * @throws UnsupportedOperationException
     *             if the method operation isn't in this implementation
	 */
	private String handleStringMethod(String methodName, ResultSetColumn column) {
		if ("getColumnLabel".equals(methodName)) {
			return column.getDisplayText();
		}
		if ("getColumnName".equals(methodName)) {
			return column.getName();
		}
		if ("getColumnTypeName".equals(methodName)) {
			return column.getTypeName();
		}
		if ("getColumnClassName".equals(methodName)) {
			return column.getClassName();
		}
		if ("getCatalogName".equals(methodName)) {
			return column.getCatalog();
		}
		if ("getSchemaName".equals(methodName)) {
			return column.getSchema();
		}
		if ("getTableName".equals(methodName)) {
			return column.getTable();
		}

		throw new UnsupportedOperationException();
	}

	/**
     * Handles the isWrapperFor and unwrap methods
	 * 
	 * @param methodName
	 *            name of method
	 * @param type
	 *            type of class
	 * @return object to return
     * @throws UnsupportedOperationException
     *             if the method operation isn't in this implementation
	 */
	private Object handleWrapperMethod(String methodName, Class type) {
		if ("isWrapperFor".equals(methodName)) {
			return type.isAssignableFrom(getClass()) ? Boolean.TRUE
					: Boolean.FALSE;
		}
		if ("unwrap".equals(methodName) && type.isAssignableFrom(getClass())) {
			return this;
		}

		throw new UnsupportedOperationException();
	}
}
