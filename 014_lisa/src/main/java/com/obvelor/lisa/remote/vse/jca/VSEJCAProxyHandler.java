package com.obvelor.lisa.remote.vse.jca;

import com.obvelor.lisa.remote.utils.YStreamGen;
import com.obvelor.lisa.remote.vse.VSEProxyHandler;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

public class VSEJCAProxyHandler extends VSEProxyHandler {

	public VSEJCAProxyHandler(String name, Object obj) {
		super(name, obj);
	}

	/**
	 * Generates a protocol-specific object.
	 * 
	 * @param method
	 *            The method.
	 * @param args
	 *            Arguments.
	 * @param type
	 *            The return type.
	 * @return An object or null if the object should come from the wrapped
	 *         object.
	 */
	protected Object protocolObject(Method method, Object[] args, Class type){
		// execute with two arguments yields a generated result set proxy; with three arguments,
		// the output record is filled in place and the call reports TRUE.
		if(method.getName().equals("execute")) {
			if(args.length == 2) {
				VSEJCAResultSet ret = new VSEJCAResultSet();
				VSEJCAResultSetHandler hand = new VSEJCAResultSetHandler(ret);
				return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, hand);
			}
			else if(args.length == 3) {
				// A List output record gains one generated String value; a Map gains one generated
				// key-value pair.
				if(args[2] instanceof List) ((List)args[2]).add(YStreamGen.query(method.getDeclaringClass().getName(), method.getName(), args, String.class, null));
				if(args[2] instanceof Map) {
					String key = (String) YStreamGen.query(method.getDeclaringClass().getName(), method.getName(), args, String.class, null);
					// Key and value come from identical queries, so they may be equal.
					String value = (String) YStreamGen.query(method.getDeclaringClass().getName(), method.getName(), args, String.class, null);
					((Map)args[2]).put(key, value);
				}
				return Boolean.TRUE;
			}
		}
		else if(method.getName().equals("createMappedRecord")) {
			// args[0] is the record name passed to createMappedRecord; a non-String value would
			// throw ClassCastException.
			VSEMappedRecord ret = new VSEMappedRecord();
			ret.setRecordName((String) args[0]);
			return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new VSERecordHandler(ret));
		}
		else if(method.getName().equals("createIndexedRecord")) {
			VSEIndexedRecord ret = new VSEIndexedRecord();
			ret.setRecordName((String) args[0]);
			return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new VSERecordHandler(ret));
		}
		// Null means the wrapped object supplies the result.
		return null;
	}
}
