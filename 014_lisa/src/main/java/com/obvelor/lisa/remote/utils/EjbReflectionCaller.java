/*
 * Runs one stateless session bean call described by XML and returns its result as XML. executeEjb
 * deserializes the argument array and opens a JNDI context from the given settings. It then
 * dispatches either to the EJB2 path (home lookup, metadata, create) or to the EJB3 path (the
 * looked-up object is called directly), and serializes whatever comes back in the format the input
 * used. Both paths finish in invoke, which derives a method signature from the runtime types of
 * the arguments. Failures are logged and returned as exception text instead of being thrown,
 * except those raised while deserializing.
 */
package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.Agent;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * Handles running arbitrary EJB2 or EJB3 stateless calls.
 */
public class EjbReflectionCaller {

    /**
     * On success the result is an XML string. When a call fails inside executeEjb2 or executeEjb3,
     * the exception text is returned from there and then serialized like a normal result. A
     * failure caught in this method returns the raw exception text.
     */
    public static Object executeEjb(boolean serializedFully, boolean isEjb3, 
                                    String jndiFactory, String jndiUrl, String principal, String credentials, 
                                    String jndiName, String methodName, String xml) throws IOException {
        ClassLoader originalLoader = Thread.currentThread().getContextClassLoader();
        // MegaClassLoader stays the context loader through deserialization and the EJB call. The
        // original loader is restored in one of the two finally blocks.
        Thread.currentThread().setContextClassLoader(new MegaClassLoader());
        
        Object result = null;
        Object[] parameters = null;
        boolean deserialized = false;
        try {
        
        // serializedFully selects the full transaction XStream format, and otherwise the arguments
        // arrive in YStream format. The same choice is made again when the reply is serialized
        // below.
        if (serializedFully) {
            parameters = (Object[])XStreamFactory.newFullTransactionStream().fromXML(xml);
        }
        else {
            parameters = YStreamDeserializer.deserialize(xml);
        }        
        
            deserialized = true;
        }
        finally {
            // The loader is restored here only when deserialization threw, because that exception
            // leaves the method before the second finally block can run.
            if (!deserialized) Thread.currentThread().setContextClassLoader(originalLoader);
        }
        
        InitialContext jndiContext = null;
        try {
            // A NamingException from opening the context is caught below and returned as text. In
            // that case jndiContext stays null and no close is attempted.
            jndiContext = getInitialContext(jndiFactory, jndiUrl, principal, credentials);
            if (isEjb3) {
                result = executeEjb3(jndiContext, jndiName, methodName, parameters);
            }
            else {
                result = executeEjb2(jndiContext, jndiName, methodName, parameters);
            }
            
            if (serializedFully) {
                result = XStreamFactory.newTransactionStream().toXML(result);
            }
            else {
                result = new YStream().toXML(result);
            }
                
        }
        catch (NamingException e) {
            Log.getLogger().error("Error executing remote EJB.", e);
            result = StringUtils.toString(e);
        }
        catch (Exception e) {
            Log.getLogger().error("Error executing remote EJB.", e);
            result = StringUtils.toString(e);
        }
        finally {
            try {
                // Errors from close are ignored so they cannot replace the result.
                if (jndiContext != null) jndiContext.close();
            } catch (NamingException e) {}
            Thread.currentThread().setContextClassLoader(originalLoader);
        }
        
        return result;
    }
    
    /**
     * Follows the EJB2 client sequence by reflection. It looks up the home, narrows it to EJBHome,
     * reads its EJBMetaData and calls the no-argument create on the home interface class. It then
     * calls the named method on the returned bean through the remote interface class. The
     * javax.ejb types are resolved at run time through Agent.findClass.
     */
    private static Object executeEjb2(InitialContext jndiContext, String jndiName, String methodName, Object[] parameters) {

        Object result = null;
        try {
            // get home interface via naming service
            Object home = jndiContext.lookup(jndiName);

            // use reflection to get a cast a to a javax.ejb.EJBHome
            Class s_ejbHomeClass = Agent.getInstance().findClass("javax.ejb.EJBHome");
            Class s_ejbMetaDataClass = Agent.getInstance().findClass("javax.ejb.EJBMetaData");
            Object ejbHome = PortableRemoteObject.narrow(home, s_ejbHomeClass);

            // Call getEJBMetaData() on the home object. 
            Method m_getEJBMetaData = s_ejbHomeClass.getMethod("getEJBMetaData");
            Object metaData = m_getEJBMetaData.invoke(ejbHome);
            
            // Call getHomeInterfaceClass() on the metadata object 
            Method m_getHomeInterfaceClass = s_ejbMetaDataClass.getMethod("getHomeInterfaceClass");
            Class homeClass = (Class)m_getHomeInterfaceClass.invoke(metaData);
            
            // Use reflection to call the "create" method on home
            Method m_create = homeClass.getMethod("create");
            Object theRemote = m_create.invoke(ejbHome);

            // Call getRemoteInterfaceClass() on the metadata object
            Method m_getRemoteInterfaceClass = s_ejbMetaDataClass.getMethod("getRemoteInterfaceClass");
            Class remoteClass = (Class)m_getRemoteInterfaceClass.invoke(metaData);
            
            result = invoke(remoteClass, theRemote, methodName, parameters);
        }
        catch (NamingException e) {
            // Each caught failure becomes the returned value in text form, and executeEjb then
            // serializes it like a normal result. Runtime exceptions not listed here reach
            // executeEjb's own catch.
            Log.getLogger().error("Error executing remote EJB2.", e);
            result = StringUtils.toString(e);
        }
        catch (SecurityException e) {
            Log.getLogger().error("Error executing remote EJB2.", e);
            result = StringUtils.toString(e);
        }
        catch (NoSuchMethodException e) {
            Log.getLogger().error("Error executing remote EJB2.", e);
            result = StringUtils.toString(e);
        }
        catch (IllegalArgumentException e) {
            Log.getLogger().error("Error executing remote EJB2.", e);
            result = StringUtils.toString(e);
        }
        catch (IllegalAccessException e) {
            Log.getLogger().error("Error executing remote EJB2.", e);
            result = StringUtils.toString(e);
        }
        catch (InvocationTargetException e) {
            Log.getLogger().error("Error executing remote EJB2.", e);
            result = StringUtils.toString(e);
        }
        catch (ClassNotFoundException e) {
            Log.getLogger().error("Error executing remote EJB2.", e);
            result = StringUtils.toString(e);
        }
        
        return result;
    }    
    
    /**
     * The looked-up object is called directly, with no home or create step.
     */
    private static Object executeEjb3(InitialContext jndiContext, String jndiName, String methodName, Object[] parameters) {

        Object result = null;
        try {
            // get home interface via naming service
            Object home = jndiContext.lookup(jndiName);

            // use reflection to get remote interface
            for (int i = 0; i < home.getClass().getInterfaces().length; i++) {
                // Every interface returned by getInterfaces is assignable from the class, so the
                // loop narrows to the first listed interface. An object with no interfaces is used
                // as it was looked up.
                Class remoteInterface = home.getClass().getInterfaces()[i];
                if (remoteInterface.isAssignableFrom(home.getClass())) {
                    home = PortableRemoteObject.narrow(home, remoteInterface);
                    break;
                }
            }
            
            result = invoke(home.getClass(), home, methodName, parameters);
        }
        catch (NamingException e) {
            Log.getLogger().error("Error executing remote EJB3.", e);
            result = StringUtils.toString(e);
        }
        catch (ClassNotFoundException e) {
            Log.getLogger().error("Error executing remote EJB3.", e);
            result = StringUtils.toString(e);
        }
        catch (SecurityException e) {
            Log.getLogger().error("Error executing remote EJB3.", e);
            result = StringUtils.toString(e);
        }
        catch (NoSuchMethodException e) {
            Log.getLogger().error("Error executing remote EJB3.", e);
            result = StringUtils.toString(e);
        }
        catch (IllegalArgumentException e) {
            Log.getLogger().error("Error executing remote EJB3.", e);
            result = StringUtils.toString(e);
        }
        catch (IllegalAccessException e) {
            Log.getLogger().error("Error executing remote EJB3.", e);
            result = StringUtils.toString(e);
        }
        catch (InvocationTargetException e) {
            Log.getLogger().error("Error executing remote EJB3.", e);
            result = StringUtils.toString(e);
        }
        
        return result;
    }
    
    /**
     * Builds the parameter type array from each argument's runtime class, mapping every boxed
     * primitive to its primitive type, and then requires an exact public getMethod match. For the
     * arguments {Integer 5, "abc"} the signature is (int, String), so a method declared as
     * foo(Integer, String) or foo(int, Object) is not found and NoSuchMethodException results.
     */
    private static Object invoke(Class clazz, 
                                 Object obj, 
                                 String methodName, 
                                 Object[] ejbParamValues)
            throws ClassNotFoundException, SecurityException,
            NoSuchMethodException, IllegalArgumentException,
            IllegalAccessException, InvocationTargetException {

        Class[] sigArray = new Class[ejbParamValues.length];
        for (int i = 0; i < ejbParamValues.length; i++) {
            // A null argument throws NullPointerException at getClass. The EJB paths do not catch
            // it, so it is reported through executeEjb's general catch.
            if (ejbParamValues[i] instanceof Integer)
                sigArray[i] = Integer.TYPE;
            else if (ejbParamValues[i] instanceof Byte)
                sigArray[i] = Byte.TYPE;
            else if (ejbParamValues[i] instanceof Short)
                sigArray[i] = Short.TYPE;
            else if (ejbParamValues[i] instanceof Character)
                sigArray[i] = Character.TYPE;
            else if (ejbParamValues[i] instanceof Long)
                sigArray[i] = Long.TYPE;
            else if (ejbParamValues[i] instanceof Float)
                sigArray[i] = Float.TYPE;
            else if (ejbParamValues[i] instanceof Double)
                sigArray[i] = Double.TYPE;
            else if (ejbParamValues[i] instanceof Boolean)
                sigArray[i] = Boolean.TYPE;
            else
                sigArray[i] = ejbParamValues[i].getClass();
        }

        Method method = clazz.getMethod(methodName, sigArray);
        return method.invoke(obj, ejbParamValues);
    }

    /**
     * Only the settings that are given are passed on: the factory and the URL are skipped when
     * null, and the principal and credentials are also skipped when empty. With none set, the
     * no-argument constructor is used, and JNDI takes its environment from system properties and
     * jndi.properties.
     */
    private static InitialContext getInitialContext(String jndiFactory, String jndiUrl, String principal, String credentials) throws NamingException {
        Properties params = new Properties();
		if (jndiFactory != null) {
            params.put (Context.INITIAL_CONTEXT_FACTORY, jndiFactory);
        }
        if (jndiUrl != null) {
            params.put (Context.PROVIDER_URL, jndiUrl);
        }
        if (principal != null && !principal.equals("")) {
            params.put(Context.SECURITY_PRINCIPAL, principal);
        }
        if (credentials != null && !credentials.equals("")) {
            params.put(Context.SECURITY_CREDENTIALS, credentials);
        }
        
        InitialContext initialContext = params.size() == 0 ? new InitialContext() : new InitialContext(params);
        return initialContext;
    }    
    
}
