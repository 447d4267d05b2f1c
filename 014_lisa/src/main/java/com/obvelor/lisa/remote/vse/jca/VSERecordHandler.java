package com.obvelor.lisa.remote.vse.jca;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Proxy handler that forwards every call to the wrapped VSE record.
 * 
 * 
 */
public class VSERecordHandler implements InvocationHandler {
    /**
     * Instance variable containing the VSE Record.
     * 
     */
    
    private VSERecord m_record;

    /**
     * Record Proxy constructor for Mapped Record
     * 
     * @param record
     *            The mapped record to wrap.
     * 
     */
    
    public VSERecordHandler(VSEMappedRecord record) {
	// Three typed constructors restrict the wrapped object to the three known record classes.
	m_record = record;
    }
    
    /**
     * Constructor for Indexed Record
     * @param record
     *            The indexed record to wrap.
     */

    public VSERecordHandler(VSEIndexedRecord record) {
	m_record = record;
    }
    /**
     * Constructor for JCA Result set
     * @param record
     *            The JCA result set to wrap.
     */
    
    public VSERecordHandler(VSEJCAResultSet record) {
	m_record = record;
    }

    /**
     * Dispatches the method call to the wrapped record.
     * 
     */
    
    public Object invoke(Object proxy, Method method, Object[] args)
	    throws Throwable {
	// Exceptions from the record arrive wrapped in InvocationTargetException and are rethrown unwrapped.
	try {
	    return method.invoke(m_record, args);
	} catch (InvocationTargetException e) {
	    throw e.getTargetException();
	}
    }

}
