/*
 * Decides, for each intercepted playback call, whether it is passed to the superclass's
 * onPreHijack, answered with null here, or given Rules.NO_HIJACK, which the log lines call going
 * live. The decision is made by class and method names, checked in a fixed order inside
 * onPreHijack. The record hooks and onPostHijack only delegate to AbstractVSEInterceptor. Checks
 * run top to bottom and the first that returns wins. For one processor class, getFieldValue and
 * getField read an instance field by reflection, and its value replaces the first call argument.
 */
package com.obvelor.lisa.remote.ext;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.vse.AbstractVSEInterceptor;
import com.obvelor.lisa.remote.vse.VSEFrame;

import java.lang.reflect.Field;

public class CEFVSEInterceptorPlayBack extends AbstractVSEInterceptor {
	private final Log        log      = Log.getLogger("CEFVSEInterceptor");
	public boolean onPreRecord(VSEFrame frame, Object obj, String clazz,String meth, String sig, Object[] args, Object object)
	{
		return super.onPreRecord(frame, obj, clazz, meth, sig, args, object);
	}
	 
	public boolean onPostRecord(VSEFrame frame, Object obj, String clazz,String meth, String sig, Object[] args, Object object)
	{
		return super.onPostRecord(frame, obj, clazz, meth, sig, args, object);
	}
	
	
	public Object onPostHijack(VSEFrame frame, Object obj, String clazz,String meth, String sig, Object[] args, Object object) throws Exception
	{
		return super.onPostHijack(frame, obj, clazz, meth, sig, args, object);
	}
public Object onPreHijack(VSEFrame frame, Object obj, String clazz,String meth, String sig, Object[] args, Object object) throws Exception
{
	final String logSuffix =  clazz + "." +  meth + " : " + sig;
	info("onPreHijack of  " + logSuffix);
	// Tested before the method-name rules below, so finalize, remove or ensureInitialized on this
	// helper class follow only its own two-way split.
	if(clazz.equals("com.att.myworld.sl.server.util.DME2Helper"))
	{
		if("getDME2GETResponse".equals(meth) ||
				"getDME2SOAPResponse".equals(meth) )
		{
			info("CEFVSEInterceptor onPreHijack: call going to VSE("+clazz+") Method("+meth);
			return super.onPreHijack(frame, obj, clazz, meth, sig, args, object);
		}
		else
		{
			
			info("CEFVSEInterceptor onPreHijack: call goign to LIVE ("+clazz+") Method("+meth);
			return Rules.NO_HIJACK;
		}
	}
	// Matches by method name alone for every class except the helper above, so those objects'
	// finalize runs live.
	if("finalize".equals(meth))
	{
		info("GrepFlag2 : Forcing finilize metod to go live : " + logSuffix); 
		return Rules.NO_HIJACK;
	}
	// Null answers the call here with no live run and no superclass lookup; e.g. remove on a
	// ServiceLocator class returns null before the ServiceLocator check is ever reached.
	if ("remove".equals(meth) ||
	"ensureInitialized".equals(meth))
	{
		info("GrepFlag1 : Method call with void response return back in extension itself : " + logSuffix); 
		return null;
	}

	// Only getRemoteEJBReference is passed on; every other method of these two classes goes live.
	if("com.att.myworld.sl.shared.util.ServiceLocator".equals(clazz) ||
			"com.cingular.cef.common.utilities.ServiceLocator".equals(clazz))
	{
		if("getRemoteEJBReference".equals(meth))
		{
			return super.onPreHijack(frame, obj, clazz, meth, sig, args, object);
		}
		else
		{
			log.debug("Extension forcing the method call to live  :   " + clazz + "." + meth);
			return Rules.NO_HIJACK;
		}
		
	}
	if("com.att.myworld.sl.server.impl.telegence.connection.TelegenceConnectionManager".equals(clazz) ||
			"com.cingular.cef.automation.businesslayer.telegence.properties.TelegenceConnectionManager".equals(clazz))
	{
		// Three outcomes: expireTicketIfNeeded gets null, getUrl and getTicket fall through the
		// empty branch to the logged superclass call after it, and any other method goes live.
		if ("expireTicketIfNeeded".equals(meth))
		{
			info("onPreHijack: Class("+clazz+") Method("+meth+"): HIJACKED returning null");
			return null;
		}
		else if("getUrl".equals(meth) || "getTicket".equals(meth))
		{
		
		}
		else 
		{	
			info("onPreHijack: Class("+clazz+") Method("+meth+"): NO_HIJACK");
			return Rules.NO_HIJACK;
		}
		info("onPreHijack: Class("+clazz+") Method("+meth+"): HIJACKED");
		return super.onPreHijack(frame, obj, clazz, meth, sig, args, object);
			
	}
	// execute does not return inside this block; after its argument is swapped it falls through
	// the remaining checks, none of which match this class, to the final superclass call.
	if("com.att.myworld.sl.server.impl.capm.processor.CapmGetAffiliatePymtBalanceProcessor".equals(clazz))
	{
		if(!"execute".equals(meth))
		{
			info("onPreHijack: Class("+clazz+") Method("+meth+"): NO_HIJACK");
			return Rules.NO_HIJACK;
		}
		else
			info("onPreHijack: Class("+clazz+") Method("+meth+"): HIJACKED");
		// Replace the passed request with the one held by the processor
		args[0] = getFieldValue(obj,"affiliatePymtBalRequest");
	}
	// contains matches anywhere in the name, so nested packages match too; a verify method taking
	// two arguments skips the null branch and returns NO_HIJACK.
	if(clazz.contains("com.sbc.eia.idl"))
	{
		// if the method staryts with verify and it has only one arguement
		// then return null and do not go live
		if(meth.startsWith("verify") && args.length == 1)
		{
			info("onPreHijack: Class("+clazz+") Method("+meth+"): HIJACKED");
			return null;
		}
		else
		{
			info("onPreHijack: Class("+clazz+") Method("+meth+"): NO_HIJACK");
			return Rules.NO_HIJACK;
		}
	}
	if("weblogic.ldap.EmbeddedLDAPConnection".equals(clazz))
	{
		info("onPreHijack: Class("+clazz+") Method("+meth+"): NO_HIJACK");
		return Rules.NO_HIJACK;
	}
	// search and modify fall through to the final superclass call; every other method of this
	// class goes live.
	if("netscape.ldap.LDAPConnection".equals(clazz))
	{
		if(!"search".equals(meth) && !"modify".equals(meth))
		{
			info("onPreHijack: Class("+clazz+") Method("+meth+"): NO_HIJACK");
			return Rules.NO_HIJACK;
		}
		else
			info("onPreHijack: Class("+clazz+") Method("+meth+"): HIJACKED");
	}
	if("com.att.myworld.sl.server.base.connection.ldap.LdapConnectionPool".equals(clazz) 
			|| "com.cingular.cef.automation.ed.businesslayer.connection.EdConnectionPool".equals(clazz))
	{
		if(!"getConnection".equals(meth))
		{
			info("onPreHijack: Class("+clazz+") Method("+meth+"): NO_HIJACK");
			return Rules.NO_HIJACK;
		}
		else
			info("onPreHijack: Class("+clazz+") Method("+meth+"): HIJACKED");
	}
	
	// Reached by each call not answered above, including the execute, search, modify and
	// getConnection cases that fell through.
	return super.onPreHijack(frame, obj, clazz, meth, sig, args, object);
}

       private void info(String msg){
	  log.info(msg);
       }

	/**
	 * Looks only among fields declared by the object's own runtime class, so an inherited field is
	 * not found; any failure, a null obj included, prints the stack trace and yields null, which
	 * then becomes args[0] in onPreHijack.
	 */
	public static Object getFieldValue(Object obj, String fieldName)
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
	 * setAccessible(true) lets non-public fields be read; a missing name makes getDeclaredField
	 * throw NoSuchFieldException to the caller.
	 */
	static public Field getField(Class clazz, String fieldName)throws Exception {
		Field field =clazz.getDeclaredField(fieldName);
		field.setAccessible(true);
		return field;
    }
}
