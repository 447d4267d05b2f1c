package com.obvelor.lisa.remote.client;

import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
*
* A context to get server components from the name-server on the agent. 
*
*/
public class AgentContext extends InitialContext
{
  /**
   * Loader installed as the thread context loader for the duration of each lookup or listing call,
   * so the naming provider resolves classes through it rather than through the caller's loader.
   */
  private ClassLoader m_loader;

  /**
   * Create an AgentContext with the given environment properties and classloader.
   * 
   * @param environment the environment properties
   * @param loader the classloader
   * @throws NamingException if problem occured while getting the context.
   */
  public AgentContext(Hashtable environment, ClassLoader loader)
    throws NamingException
  {
    super(environment);
    m_loader = loader;
  }

  /**
   * Create an AgentContext with no environment yet (see addEnvironment) and the given classloader.
   * 
   * @param loader the classloader
   * @throws NamingException if problem occured while getting the context.
   */
  public AgentContext(ClassLoader loader)
    throws NamingException
  {
    super(true);
    m_loader = loader;
  }

  /**
   * Adds environment properties: the first set initializes the context, later sets are merged in.
   * 
   * @param environment the environment properties
   * @throws NamingException if problem occured while getting the context.
   */
  public void addEnvironment(Hashtable environment)
    throws NamingException
  {
    if (myProps == null) {
      init(environment);
      return;
    }
    for (java.util.Iterator i = environment.entrySet().iterator(); i.hasNext();) {
      java.util.Map.Entry e = (java.util.Map.Entry) i.next();
      addToEnvironment((String) e.getKey(), e.getValue());
    }
  }

  /* (non-Javadoc)
   * @see javax.naming.InitialContext#lookup(java.lang.String)
   */
  public Object lookup(String name)
    throws NamingException
  {
  	// switch to the client loader and make sure we switch it back
    ClassLoader prev = Thread.currentThread().getContextClassLoader();
    // The previous loader is captured first so the finally block can restore it even when the
    // lookup throws a NamingException.
    Thread.currentThread().setContextClassLoader(m_loader);
    try {
    	return super.lookup(name);
    } finally {
      // Restoring here keeps the caller's thread unchanged; without it a pooled thread would keep
      // this loader after the call returns.
      Thread.currentThread().setContextClassLoader(prev);
    }
  }

  /* (non-Javadoc)
   * @see javax.naming.InitialContext#lookup(javax.naming.Name)
   */
  public Object lookup(Name name)
    throws NamingException
  {
  	// switch to the client loader and make sure we switch it back
    ClassLoader prev = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(m_loader);
    try {
    	return super.lookup(name);
    } finally {
      Thread.currentThread().setContextClassLoader(prev);
    }
  }

  /* (non-Javadoc)
   * @see javax.naming.InitialContext#list(java.lang.String)
   */
  public NamingEnumeration list(String name)
    throws NamingException
  {
  	// switch to the client loader and make sure we switch it back
    ClassLoader prev = Thread.currentThread().getContextClassLoader();
    // Only the call that builds the enumeration runs under the client loader; elements read from
    // the returned enumeration later are read after the previous loader is back.
    Thread.currentThread().setContextClassLoader(m_loader);
    try {
    	return super.list(name);
    } finally {
      Thread.currentThread().setContextClassLoader(prev);
    }
  }

  /* (non-Javadoc)
   * @see javax.naming.InitialContext#list(javax.naming.Name)
   */
  public NamingEnumeration list(Name name)
    throws NamingException
  {
  	// switch to the client loader and make sure we switch it back
    ClassLoader prev = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(m_loader);
    try {
    	return super.list(name);
    } finally {
      Thread.currentThread().setContextClassLoader(prev);
    }
  }

  /* (non-Javadoc)
   * @see javax.naming.InitialContext#listBindings(java.lang.String)
   */
  public NamingEnumeration listBindings(String name)
    throws NamingException
  {
  	// switch to the client loader and make sure we switch it back
    ClassLoader prev = Thread.currentThread().getContextClassLoader();
    // Same switch as lookup, since bindings carry objects whose classes may only be visible to the
    // client loader.
    Thread.currentThread().setContextClassLoader(m_loader);
    try {
    	return super.listBindings(name);
    } finally {
      Thread.currentThread().setContextClassLoader(prev);
    }
  }

  /* (non-Javadoc)
   * @see javax.naming.InitialContext#listBindings(javax.naming.Name)
   */
  public NamingEnumeration listBindings(Name name)
    throws NamingException
  {
  	// switch to the client loader and make sure we switch it back
    ClassLoader prev = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(m_loader);
    try {
    	return super.listBindings(name);
    } finally {
      Thread.currentThread().setContextClassLoader(prev);
    }
  }

  /* (non-Javadoc)
   * @see javax.naming.InitialContext#lookupLink(java.lang.String)
   */
  public Object lookupLink(String name)
    throws NamingException
  {
  	// switch to the client loader and make sure we switch it back
    ClassLoader prev = Thread.currentThread().getContextClassLoader();
    // lookupLink does not follow a final link, but any object it returns is still built under the
    // client loader.
    Thread.currentThread().setContextClassLoader(m_loader);
    try {
    	return super.lookupLink(name);
    } finally {
      Thread.currentThread().setContextClassLoader(prev);
    }
  }

  /* (non-Javadoc)
   * @see javax.naming.InitialContext#lookupLink(javax.naming.Name)
   */
  public Object lookupLink(Name name)
    throws NamingException
  {
  	// switch to the client loader and make sure we switch it back
    ClassLoader prev = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(m_loader);
    try {
    	return super.lookupLink(name);
    } finally {
      Thread.currentThread().setContextClassLoader(prev);
    }
  }
}
