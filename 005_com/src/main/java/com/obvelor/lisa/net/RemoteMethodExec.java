package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.Environment;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Instances of this class represent method invocations against L2W service objects
 * 
 */
public class RemoteMethodExec extends RemoteExecBase
{
    protected String[] argTypes;
    private transient Class<?> respClass;

    private static final long serialVersionUID = 211342293888069678L;
    private static final Log LOGGER = LogFactory.getLog(RemoteMethodExec.class.getName());
    
    /**
     * Constructor
     * @param target   The L2W target
     * @param methodName  The name of the method to invoke
     * @param argTypes An array of Class names for the arguments to the method
     * @param args     The method arguments
     * @param async    If true then messaging will be one-way
     */
    public RemoteMethodExec(ServiceName target,
                            String methodName,
                            String[] argTypes,
                            Serializable[] args,
                            boolean async)
    {
        super(target, methodName, args, async);
        this.argTypes = argTypes;
    }
    
    /**
     * Invokes the named method on the server object via reflection and stores its result.
     * @param serverObject The server object to execute the request against
     */
    public void execute(LisaServerObject serverObject) throws RemoteException
    {
        if (LOGGER.isTraceEnabled())
        {
            LOGGER.trace("About to try invoking " + getCode());
        }

        try
        {
            Class<?> cls = serverObject.getClass();
            Class<?>[] params = makeParamClasses();
            Method m = cls.getMethod(getCode(), params);
            respClass = m.getReturnType();
            setReturn((Serializable)m.invoke(serverObject, (Object[])getArguments()));

            if (LOGGER.isTraceEnabled())
            {
                LOGGER.trace("invoked " + getCode());
            }
        }
        catch (InvocationTargetException e)
        {
            LOGGER.warn("InvocationTargetException on invoke " + getCode(), e);
            setReturn(e.getCause());
        }
        catch (Exception e)
        {
            LOGGER.warn("Exception invoking  " + getCode(), e);
            throw new RemoteException(ModuleCore.resources.get(
                                           "autogen.net.RemoteMethodExec.str.1", 
                                            new String[] {getCode(), e.getMessage()}), 
                                      e);
        }
    }
    
    /**
     * @return Whether the request expects an answer from the server component
     */
    public boolean expectsAnswer()
    {
        return respClass != null && getReturn() != null;
    }
    
    private Class<?>[] makeParamClasses() throws ClassNotFoundException
    {
        return makeParamClasses(argTypes);
    }
    
    public static Class<?>[] makeParamClasses(String[] argTypes)
    {
        if (argTypes == null || argTypes.length == 0) return new Class[0];
        Class<?>[] params = new Class[argTypes.length];
        for (int i = 0; i < argTypes.length; i++)
        {
            try
            {
                params[i] = Class.forName(argTypes[i], true, Environment.getClassLoader());
            }
            catch (ClassNotFoundException cnf)
            {
                // handle primitives as a common case
                if (argTypes[i].equals(boolean.class.getName()))
                {
                    params[i] = boolean.class;
                }
                else if (argTypes[i].equals(byte.class.getName()))
                {
                    params[i] = byte.class;
                }
                else if (argTypes[i].equals(char.class.getName()))
                {
                    params[i] = char.class;
                }
                else if (argTypes[i].equals(short.class.getName()))
                {
                    params[i] = short.class;
                }
                else if (argTypes[i].equals(int.class.getName()))
                {
                    params[i] = int.class;
                }
                else if (argTypes[i].equals(long.class.getName()))
                {
                    params[i] = long.class;
                }
                else if (argTypes[i].equals(float.class.getName()))
                {
                    params[i] = float.class;
                }
                else if (argTypes[i].equals(double.class.getName()))
                {
                    params[i] = double.class;
                }
            }
        }
        return params;

    }
    
    /**
     * Stores the return value and drops the arguments and argument types,
     * which are no longer needed once a result exists.
     */
    public void setReturn(Serializable aReturn)
    {
        super.setReturn(aReturn);
        arguments = null;
        argTypes = null;
    }


}
