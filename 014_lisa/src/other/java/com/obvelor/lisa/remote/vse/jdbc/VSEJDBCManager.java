package com.obvelor.lisa.remote.vse.jdbc;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.utils.BytecodeUtils;
import com.obvelor.lisa.remote.utils.ClassUtils;
import com.obvelor.lisa.remote.vse.VSEFrame;
import com.obvelor.lisa.remote.vse.VSEProtocolManager;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

/**
 * Manages JDBC protocol virtualization.
 */
public class VSEJDBCManager extends VSEProtocolManager {
	/**
	 * Returns the name of this VSE protocol manager.
	 * 
	 * @return The name of this VSE protocol manager.
	 */
	public String getName() {
		return "JDBC";
	}

	/**
	 * Virtualizes the passed input.
	 * 
	 * @param frame
	 *            The VSE frame.
	 * @param src
	 *            The method source object.
	 * @param clazz
	 *            The class name.
	 * @param method
	 *            The method name.
	 * @param signature
	 *            The method signature.
	 * @param args
	 *            The method arguments.
	 * @param ret
	 *            The method return value.
	 * @return Object The virtualized input.
	 */
	public Object onPreRecord(VSEFrame frame, Object src, String clazz, String method, String signature, Object[] args, Object ret) {
		if (src instanceof Driver && "connect".equals(method)) {
			// The real driver is called first so the proxy wraps a live connection; on connect
			// failures the original call proceeds unhijacked so its error reaches the caller.
			Method m = ClassUtils.getMethod(src.getClass(), method, signature);

			// recording "real" JDBC connection
			Object real = null;
			try {
				real = m.invoke(src, args);
			} catch (Exception ex) {
				return Rules.NO_HIJACK;
			}
			// Null from connect tells DriverManager to try the next driver.
			if (real == null) {
				return null;
			}
			// getCast(6, ...) gives the declared return type; a proxy is only possible when it is
			// an interface.
			Class retType = BytecodeUtils.getCast(6, src.getClass(), method, signature);
			if (retType.isInterface()) {
				// args[0] is cast before the length check, so the check below does not guard it;
				// args[1] must be a Properties or the cast throws.
				VSEJDBCProxyHandler jdbcHandler = new VSEJDBCProxyHandler((String) args[0], real);
				jdbcHandler.setUrl((String) args[0]);
				if (args.length > 0) {
					jdbcHandler.setProperties((Properties) args[1]);
				}
				return Proxy.newProxyInstance(src.getClass().getClassLoader(), new Class[] { retType }, jdbcHandler);
			}
		}
		// close and two-argument set calls on statements return null instead of NO_HIJACK.
		if (src instanceof Connection && method.equals("close")) {
			return null;
		}
		if (src instanceof Statement && method.startsWith("set") && args.length == 2) {
			return null;
		}
		return Rules.NO_HIJACK;
	}

	/**
	 * Virtualizes the passed output.
	 * 
	 * @param frame
	 *            The VSE frame.
	 * @param src
	 *            The method source object.
	 * @param clazz
	 *            The class name.
	 * @param method
	 *            The method name.
	 * @param signature
	 *            The method signature.
	 * @param args
	 *            The method arguments.
	 * @param ret
	 *            The method return value.
	 * @return Object The virtualized output.
	 */
	public Object onPostRecord(VSEFrame frame, Object src, String clazz, String method, String signature, Object[] args, Object ret) {
		// Results from any Driver, Connection or Statement are all recorded.
		if (!(src instanceof Driver) && !(src instanceof Connection) && !(src instanceof Statement)) {
			return Rules.NO_HIJACK; // pick up only JDBC calls
		}

		return ret; // always hijack
	}

	/**
	 * Generates data for the passed output.
	 * 
	 * @param frame
	 *            The VSE frame.
	 * @param src
	 *            The method source object.
	 * @param clazz
	 *            The class name.
	 * @param method
	 *            The method name.
	 * @param signature
	 *            The method signature.
	 * @param args
	 *            The method arguments.
	 * @return Object The generated data.
	 */
	public Object onHijack(VSEFrame frame, Object src, String clazz, String method, String signature, Object[] args) {
		if (src instanceof Driver && method.equals("acceptsURL")) {
			// delegate to the driver's own URL check
			Boolean ret = Boolean.FALSE;
			try {
				// An SQLException counts as not accepting the URL.
				ret = ((Driver) src).acceptsURL((String) args[0]) ? Boolean.TRUE : Boolean.FALSE;
			} catch (SQLException ex) {
			}
			return ret;
		}
		if (src instanceof Driver && method.equals("connect")) {
			boolean accepts = false;
			try {
				accepts = ((Driver) src).acceptsURL((String) args[0]);
			} catch (SQLException ex) {
			}
			// Null from connect tells DriverManager to try the next driver.
			if (!accepts) return null;

			Class retType = BytecodeUtils.getCast(6, src.getClass(), method, signature);
			if (retType.isInterface()) {
				VSEJDBCProxyHandler jdbcHandler = new VSEJDBCProxyHandler((String) args[0], null);
				jdbcHandler.setUrl((String) args[0]);
				if (args.length > 0) {
					jdbcHandler.setProperties((Properties) args[1]);
				}
				return Proxy.newProxyInstance(src.getClass().getClassLoader(), new Class[] { retType }, jdbcHandler);
			}
		}
		if (src instanceof Connection) {
			if (method.equals("close")) {
				return null;
			}
			// Any method whose name contains "statement", such as createStatement or
			// prepareStatement, is wrapped when it returns a Statement type.
			if (method.toLowerCase().indexOf("statement") != -1) {
				Class retType = ClassUtils.getMethod(src.getClass(), method, signature).getReturnType();
				if (Statement.class.isAssignableFrom(retType)) {
					// The statement proxy reuses the connection's handler, so URL, properties and
					// parameters are shared by all statements of a connection.
					VSEJDBCProxyHandler jdbcHandler = (VSEJDBCProxyHandler) Proxy.getInvocationHandler(src);
					return Proxy.newProxyInstance(src.getClass().getClassLoader(), new Class[] { retType }, jdbcHandler);
				}
			}
		}
		if (src instanceof Statement) {
			VSEJDBCProxyHandler jdbcHandler = (VSEJDBCProxyHandler) Proxy.getInvocationHandler(src);
			if (method.startsWith("set") && args.length == 2) {
				// Two-argument setters are keyed by their first argument, usually the parameter
				// index; a later set on the same key overwrites the earlier one.
				jdbcHandler.getParameters().put(args[0], args[1]);
				return null;
			}
			if (method.startsWith("execute")) {
				// The frame arguments become URL, properties and parameters followed by the
				// original args, e.g. execute(sql) gives four entries.
				Object[] newArgs = new Object[args.length + 3];
				newArgs[0] = jdbcHandler.getUrl();
				newArgs[1] = jdbcHandler.getProperties();
				newArgs[2] = jdbcHandler.getParameters();
				System.arraycopy(args, 0, newArgs, 3, args.length);
				frame.setArguments(newArgs);
			}
		}
		return Rules.NO_HIJACK;
	}

	/**
	 * A JDBC-specific function that causes our class to be virtualized.
	 * 
	 * @param properties
	 *            VSE Server Properties
	 */
	public void virtualize(Map properties) {
		Rules.addVirtualize("java.sql.Driver");
		Rules.addVirtualize("java.sql.Connection");
		Rules.addVirtualize("java.sql.Statement");
	}

	/**
	 * Does not remove any class virtualizations.
	 */
	public void unvirtualize() {
		// this is a no-op in JDBC case
	}
}
