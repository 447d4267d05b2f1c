/*
 * Routes intercepted calls by class and method name during recording and hijacking. onPostRecord
 * returns true early for calls it leaves out and otherwise defers to AbstractVSEInterceptor.
 * onPreHijack returns null, Rules.NO_HIJACK or the superclass result, using a fixed first-match
 * order. For one processor class both hooks swap the first argument for a request read from an
 * instance field through getFieldValue. The static helpers load classes, find and invoke methods,
 * create instances and walk superclass chains by reflection, and onNewStream adds a converter to
 * each XStream it is given.
 */
package com.obvelor.lisa.remote.ext;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.vse.AbstractVSEInterceptor;
import com.obvelor.lisa.remote.vse.VSEFrame;
import com.obvelor.lisa.xstream.XStream;
import com.obvelor.lisa.xstream.converters.Converter;
import com.obvelor.lisa.xstream.converters.MarshallingContext;
import com.obvelor.lisa.xstream.converters.UnmarshallingContext;
import com.obvelor.lisa.xstream.io.HierarchicalStreamReader;
import com.obvelor.lisa.xstream.io.HierarchicalStreamWriter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class CEFVSEInterceptor extends AbstractVSEInterceptor {
	/**
	 * Named after the runtime class, so a subclass logs under its own name.
	 */
	private final Log        log      = Log.getLogger(getClass().getName());
	
	public boolean onPreRecord(VSEFrame frame, Object obj, String clazz,String meth, String sig, Object[] args, Object object)
	{
		return super.onPreRecord(frame, obj, clazz, meth, sig, args, object);
	}
	 
	public boolean onPostRecord(VSEFrame frame, Object obj, String clazz,String meth, String sig, Object[] args, Object object)
	{
		// Following block replaces the recorded request argument with the one held
		// by the processor, so the record in vse has the same objects as the live call
		log.info("onPostRecord of  CapmVSEInterceptor");
		// For execute, the frame's first argument is replaced and control falls through the later
		// checks, none of which match this class, to the superclass call; other methods return
		// true without it.
		if("com.att.myworld.sl.server.impl.capm.processor.CapmGetAffiliatePymtBalanceProcessor".equals(clazz))
		{
			if(!"execute".equals(meth))
			{
				log.info("onPostRecord: Class("+clazz+") Method("+meth+"): NO_HIJACK");
				return true;
			}
			else
				log.info("onPostRecord: Class("+clazz+") Method("+meth+"): HIJACKED");
			Object[] oldArgs = frame.getArguments();
			// If the field lookup fails, getFieldValue returns null, and null is what ends up
			// recorded in that slot.
			oldArgs[0] = getFieldValue(obj,"affiliatePymtBalRequest");
			frame.setArguments(oldArgs);
		}
		if("weblogic.ldap.EmbeddedLDAPConnection".equals(clazz))
		{
			log.info("onPostRecord: Class("+clazz+") : NO_HIJACK");
			return true;
		}
		if("netscape.ldap.LDAPConnection".equals(clazz))
		{
			// Unlike onPreHijack, authenticate also reaches the superclass here, along with search
			// and modify.
			if(!"search".equals(meth) && !"modify".equals(meth) && !"authenticate".equals(meth))
			{
				log.info("onPostRecord: Class("+clazz+") Method("+meth+"): NO_HIJACK");
				return true;
			}
			else
				log.info("onPostRecord: Class("+clazz+") Method("+meth+"): HIJACKED");
		}
		if("com.att.myworld.sl.server.base.connection.ldap.LdapConnectionPool".equals(clazz) 
				|| "com.cingular.cef.automation.ed.businesslayer.connection.EdConnectionPool".equals(clazz))
		{
			if(!"getConnection".equals(meth))
			{
				log.info("onPostRecord: Class("+clazz+") Method("+meth+"): NO_HIJACK");
				return true;
			}
			else
				log.info("onPostRecord: Class("+clazz+") Method("+meth+"): HIJACKED");
		}

		
		return super.onPostRecord(frame, obj, clazz, meth, sig, args, object);
	}
	
	public Object onPreHijack(VSEFrame frame, Object obj, String clazz,String meth, String sig, Object[] args, Object object) throws Exception
	{
		final String logSuffix =  clazz + "." +  meth;
		log.info("Inside prehijack for " + logSuffix);
		// Same first-match order as the playback interceptor; only the entry and the final
		// fall-through are logged here.
		if(clazz.equals("com.att.myworld.sl.server.util.DME2Helper"))
		{
			if("getDME2GETResponse".equals(meth) ||
					"getDME2SOAPResponse".equals(meth) )
			{
				return super.onPreHijack(frame, obj, clazz, meth, sig, args, object);
			}
			else
			{
				
				return Rules.NO_HIJACK;
			}
		}
		if("finalize".equals(meth))
		{
			return Rules.NO_HIJACK;
		}
		// These names are checked for every class but the helper above, so remove on a
		// ServiceLocator class returns null before that class's own check.
		if ("remove".equals(meth) ||
		"ensureInitialized".equals(meth))
		{
			return null;
		}

		if("com.att.myworld.sl.shared.util.ServiceLocator".equals(clazz) ||
				"com.cingular.cef.common.utilities.ServiceLocator".equals(clazz))
		{
			if("getRemoteEJBReference".equals(meth))
			{
				return super.onPreHijack(frame, obj, clazz, meth, sig, args, object);
			}
			else
			{
				return Rules.NO_HIJACK;
			}
		}
		if("com.att.myworld.sl.server.impl.telegence.connection.TelegenceConnectionManager".equals(clazz) ||
				"com.cingular.cef.automation.businesslayer.telegence.properties.TelegenceConnectionManager".equals(clazz))
		{
			// getUrl and getTicket go straight to the superclass, expireTicketIfNeeded is answered
			// with null, and everything else runs live.
			if ("expireTicketIfNeeded".equals(meth)){
				return null;
			}
			else if("getUrl".equals(meth) || "getTicket".equals(meth)){
				return super.onPreHijack(frame, obj, clazz, meth, sig, args, object);
			}
			else {
				return Rules.NO_HIJACK;
			}
		}
		// Only getTicket is passed on for this class; its other methods return NO_HIJACK.
		if ("com.att.myworld.sl.server.impl.mobEnabler.connection.MobilityEnablerConnectionManager".equals(clazz)){
			if ("getTicket".equals(meth)){
				return super.onPreHijack(frame, obj, clazz, meth, sig, args, object);
			}
			else{
				return Rules.NO_HIJACK;
			}
		}
		// execute swaps args[0] for the processor's field value and then falls through to the
		// final superclass call.
		if("com.att.myworld.sl.server.impl.capm.processor.CapmGetAffiliatePymtBalanceProcessor".equals(clazz))
		{
			if(!"execute".equals(meth))
			{
				return Rules.NO_HIJACK;
			}
			else
			{
				args[0] = getFieldValue(obj,"affiliatePymtBalRequest");
			}
		}
		// contains is a substring test, so classes in sub-packages match too; a verify method
		// taking two arguments returns NO_HIJACK.
		if(clazz.contains("com.sbc.eia.idl"))
		{
			// if the method staryts with verify and it has only one arguement
			// then return null and do not go live
			if(meth.startsWith("verify") && args.length == 1)
			{
				return null;
			}
			else
			{
				return Rules.NO_HIJACK;
			}
		}
		if("weblogic.ldap.EmbeddedLDAPConnection".equals(clazz))
		{
			return Rules.NO_HIJACK;
		}
		if("netscape.ldap.LDAPConnection".equals(clazz))
		{
			if(!"search".equals(meth) && !"modify".equals(meth))
			{
				return Rules.NO_HIJACK;
			}
		}
		if("com.att.myworld.sl.server.base.connection.ldap.LdapConnectionPool".equals(clazz) 
				|| "com.cingular.cef.automation.ed.businesslayer.connection.EdConnectionPool".equals(clazz))
		{
			if(!"getConnection".equals(meth))
			{
				return Rules.NO_HIJACK;
			}
		}
		
		// Reached only by calls that no earlier check answered.
		log.info("Sending to VSE PreHijack  " + logSuffix);
		return super.onPreHijack(frame, obj, clazz, meth, sig, args, object);
	}
	
	public Object onPostHijack(VSEFrame frame, Object obj, String clazz,String meth, String sig, Object[] args, Object object) throws Exception
	{
		final String logSuffix =  clazz + "." +  meth;
		log.info("onPostHijack:  " + logSuffix);
	return super.onPostHijack(frame, obj, clazz, meth, sig, args, object);
	}
	/**
	 * Searches only the given class's own declared fields; setAccessible lets non-public ones be
	 * read.
	 */
	static public Field getField(Class clazz, String fieldName)throws Exception {
				Field field =clazz.getDeclaredField(fieldName);
				field.setAccessible(true);
				return field;
		}
	/**
	 * Any failure, such as an inherited or missing field or a null obj, prints the stack trace and
	 * returns null instead of throwing.
	 */
	static public Object getFieldValue(Object obj, String fieldName)
	{
		try {
				Field field = getField(obj.getClass(), fieldName);
				Object ret =  field.get(obj);
				return ret;
		}catch(Exception ex){
				ex.printStackTrace();
		}
		return null;
	}
	/**
	 * Loads the class with Class.forName and calls the method on obj, which may be null for a
	 * static method; exceptions thrown by the method itself arrive wrapped in
	 * InvocationTargetException.
	 */
	static public Object invokeMethod(String methodName, String className, Class[] paramTypes, Object[] paramValues, Object obj) throws Exception{
		Class c = Class.forName(className);
		final Method method = getMethod(methodName, paramTypes, c);
		if(method == null)
			throw new NoSuchMethodException(className + "." + methodName);
		return method.invoke(obj, paramValues);
	}
	/**
	 * Tries getDeclaredMethod first, which finds a method of any access declared on c itself, then
	 * getMethod, which finds public ones including inherited ones. A private method of a
	 * superclass is found by neither, and null is returned rather than thrown.
	 */
	static public Method getMethod(String methodName, Class[] paramTypes, Class c)throws NoSuchMethodException {
		Method method = null;
		try{
			method = c.getDeclaredMethod(methodName, paramTypes);
		}catch(Exception ex){
			// Trying getMethod to find the method
		}
		if(method == null){ // method not found using getDeclaredMethod
			try{
				method = c.getMethod(methodName, paramTypes);
			}catch(Exception ex){
				// method not found; null is returned
			}
		}
		
		if(method != null)
			method.setAccessible(true);
		return method;
	}
	/**
	 * Parameter order differs from the overload above: the class name comes first here, the Class
	 * last there.
	 */
	static public Method getMethod(String className, String methodName, Class[] paramTypes)throws Exception {
		Class c = Class.forName(className);
		return getMethod(methodName, paramTypes, c);
		
	}
	/**
	 * A null or blank name gives null; otherwise Class.newInstance needs an accessible no-argument
	 * constructor.
	 */
	static public Object getObject(String className)throws Exception {
		Object obj = null;
		if(className ==null || className.trim().length()==0) return obj;
		Class clazz = getClazz(className);
		return clazz.newInstance();
	}
	static public Class getClazz(String className)throws Exception {
		Class clazz = Class.forName(className);
		return clazz;
	}
	/**
	 * Prints declared methods, then public ones, so a public method declared on c appears twice;
	 * each listing has its own catch, so one failure does not skip the other.
	 */
	static public void printMethods(Class c)
	{
		Method[] methods = null;
		try{
			methods = c.getDeclaredMethods();
			for(int i=0;i<methods.length;i++)
				System.out.println(methods[i]+" \n");
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			methods = c.getMethods();
			for(int i=0;i<methods.length;i++)
				System.out.println(methods[i]+" \n");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Checks only ancestors, not the named class itself, and matches any superclass whose name
	 * contains BaseWebServiceProcessor. The index guard breaks after the twelfth ancestor: it runs
	 * after moving up a level, and index first exceeds 10 on the twelfth pass.
	 */
	public static boolean isWebSerice(String clazzName)throws Exception {
		Class subclass = getClazz(clazzName);
		boolean isWebService = false;
		Class superclass = subclass.getSuperclass();
		int index = 0;
		while(superclass != null)
		{
			String className= superclass.getName();
			if(className.contains("BaseWebServiceProcessor") )
			{
				isWebService = true;
				break;
			}
			subclass = superclass;
			superclass = subclass.getSuperclass();
			if(index > 10)
				break;
			index++;
		}
		return isWebService;
	}

    // Registers a converter that writes "__NULL" and never claims any type
    public void onNewStream(XStream s) {
        // Same behaviour as NullConverter, here built inline and registered at very high priority.
        s.registerConverter(new Converter() {
            public void marshal(Object src, HierarchicalStreamWriter writer, MarshallingContext ctx) {
                writer.setValue("__NULL");
            }

            public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
                return null;
            }

            public boolean canConvert(Class type) {
                return false;
            }
        }, XStream.PRIORITY_VERY_HIGH);
    }
	
}
