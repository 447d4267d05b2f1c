/*
 * Wraps any object and reaches its fields and methods by name through reflection, so callers need
 * no compile-time type. Field and declared-method lookups start at the object's runtime class and
 * walk up the superclass chain, stopping before Object. Along the way they make non-public members
 * accessible inside doPrivileged. Failures mostly come back as null or false rather than
 * exceptions, and invoke keeps what a called method threw in m_lastException for subclasses to
 * read. equals and hashCode follow the wrapped object.
 */
package com.obvelor.lisa.remote.transactions.wrappers;

import com.obvelor.lisa.remote.utils.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class Wrapper
{
  private Object m_src;
  private Throwable m_lastException;

  public Wrapper ( Object src )
  {
    // Unwraps a Wrapper argument so that wrappers never nest.
    m_src = src instanceof Wrapper ? ( (Wrapper) src ).getSource ( ) : src;
  }

  /**
   * Looks for a public constructor whose parameters are exactly the runtime classes of args, so a
   * constructor taking int does not match an Integer, and a null argument throws. On any failure
   * m_src is left as it was; returns this so calls can be chained.
   */
  public Wrapper newInstance ( Class clazz, Object[] args )
  {
    Class[] cargs = new Class[ args.length ];
    for ( int i = 0; i < args.length; i++ )
    {
      cargs[ i ] = args[ i ].getClass ( );
    }

    try
    {
      Constructor c = clazz.getConstructor ( cargs );
      m_src = c.newInstance ( args );
    }
    catch ( NoSuchMethodException e )
    {
    }
    catch ( IllegalAccessException e )
    {
    }
    catch ( InvocationTargetException e )
    {
      m_lastException = e.getTargetException ( );
    }
    catch ( InstantiationException e )
    {
      m_lastException = e;
    }

    return this;
  }

  public boolean is ( String className )
  {
    return m_src != null && is ( m_src.getClass ( ), className );
  }

  /**
   * Checks each class below Object and the interfaces it declares directly; an interface's
   * getSuperclass is null, so the inner loop tests only that interface.
   */
  protected static boolean is2 ( Class clazz, String className )
  {
    Class supe, c = clazz;

    while ( ( supe = c.getSuperclass ( ) ) != null )
    {
      if ( c.getName ( ).equals ( className ) ) { return true; }
      Class[] ifcs = c.getInterfaces ( );
      for ( int i = 0; i < ifcs.length; i++ )
      {
        Class ic = ifcs[ i ];
        while ( ic != null )
        {
          if ( ic.getName ( ).equals ( className ) ) { return true; }
          ic = ic.getSuperclass ( );
        }
      }

      c = supe;
    }

    return false;
  }

  /**
   * Recursive: tries the class name, then the whole superclass chain, then every interface.
   * getInterfaces on an interface returns the interfaces it extends, so ArrayList matches
   * "java.util.Collection" through List.
   */
  public static boolean is ( Class clazz, String className )
  {
    if ( clazz.getName ( ).equals ( className ) )
    {
      return true;
    }

    Class supe = clazz.getSuperclass ( );
    if ( supe != null && is ( supe, className ) )
    {
      return true;
    }
    else
    {
      Class[] ifcs = clazz.getInterfaces ( );
      for ( int i = 0; i < ifcs.length; i++ )
      {
        if ( is ( ifcs[ i ], className ) )
        {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * The first declared field with that name, going up from the runtime class, wins, so a subclass
   * field hides a superclass one. Any failure returns null, the same as a field whose value is
   * null.
   */
  public Object get ( String field )
  {
    if ( m_src == null ) { return null; }

    try
    {
      Class c = m_src.getClass ( );
      while ( c.getSuperclass ( ) != null )
      {
        try
        {
          final Field f = c.getDeclaredField ( field );
            if ( !( Modifier.isPublic ( f.getModifiers ( ) ) && Modifier.isPublic ( c.getModifiers ( ) ) ) && !f.isAccessible ( ) )
            {
              AccessController.doPrivileged ( new PrivilegedExceptionAction ( )
              {
                public Object run ( )
                {
                  f.setAccessible ( true );
                  return null;
                }
              } );
            }
            return f.get ( m_src );
        }
        catch ( PrivilegedActionException pae )
        {
          // keep trying...
        }
        catch ( NoSuchFieldException nsfe )
        {
          // keep trying...
        }
        catch ( IllegalAccessException iae )
        {
          // keep trying...
        }

        c = c.getSuperclass ( );
      }
    }
    catch ( Exception e )
    {
      // don't report anything
    }

    return null;
  }

  /**
   * Sets a field, found the same way as {@link #get}; returns false if it was not set.
   */
  public boolean set ( String field, Object value )
  {
    if ( m_src == null ) { return false; }

    Class c = m_src.getClass ( );
    while ( c.getSuperclass ( ) != null )
    {
      try
      {
        final Field f = c.getDeclaredField ( field );
        // Unlike get, this makes any field that is not already accessible accessible, public or
        // not.
        if ( !f.isAccessible ( ) )
        {
          AccessController.doPrivileged ( new PrivilegedExceptionAction ( )
          {
            public Object run ( )
            {
              f.setAccessible ( true );
              return null;
            }
          } );
        }
        f.set ( m_src, value );
        return true;
      }
      catch ( NoSuchFieldException nsfe )
      {
        // keep trying...
      }
      catch ( Exception e )
      {
        return false;
      }

      c = c.getSuperclass ( );
    }

    return false;
  }

  public Object invoke ( String method )
  {
    return invoke ( method, new Object[ 0 ] );
  }

  /**
   * Parameter types are the exact runtime classes of args, so methods taking primitives are not
   * found with boxed values (use invokeAny or pass int.class explicitly), and a null argument
   * throws.
   */
  public Object invoke ( String method, Object[] args )
  {
    Class[] cargs = new Class[ args.length ];
    for ( int i = 0; i < args.length; i++ )
    {
      cargs[ i ] = args[ i ].getClass ( );
    }

    return invoke ( method, cargs, args );
  }

  public Object invoke ( String method, Class[] cargs, Object[] args )
  {
    // Cleared first so that after a call the last exception belongs to that call alone.
    m_lastException = null;

    if ( m_src == null ) { return null; }

    Class c = m_src.getClass ( );
    while ( c.getSuperclass ( ) != null )
    {
      try
      {
        final Method m = c.getDeclaredMethod ( method, cargs );
        if ( !( Modifier.isPublic ( m.getModifiers ( ) ) && Modifier.isPublic ( c.getModifiers ( ) ) ) && !m.isAccessible ( ) )
        {
          AccessController.doPrivileged ( new PrivilegedExceptionAction ( )
          {
            public Object run ( )
            {
              m.setAccessible ( true );
              return null;
            }
          } );
        }
        // A primitive result comes back boxed, and a void method returns null.
        return m.invoke ( m_src, args );
      }
      catch ( PrivilegedActionException pae )
      {
        // keep trying...
      }
      catch ( NoSuchMethodException nsme )
      {
        // keep trying...
      }
      catch ( IllegalAccessException iae )
      {
        // keep trying...
      }
      catch ( InvocationTargetException ite )
      {
        // The method ran and threw, so the search stops here and no superclass method runs.
        m_lastException = ite.getCause ( );
        return null;
      }

      c = c.getSuperclass ( );
    }

    // Reached only when nothing was found; a method that ran and threw returned above, so this is
    // not logged for it. Report the signature that was looked for.
    StringBuffer buffer = new StringBuffer ( );
    // Gives, for example, "Method not found: java.util.ArrayList.foo(java.lang.String)".
    buffer.append ( "Method not found: " ).append ( m_src.getClass ( ).getName ( ) ).append ( "." ).append ( method ).append ( "(" );
    if ( cargs != null )
    {
      for ( int i = 0; i < cargs.length; i++ )
      {
        if ( i > 0 )
        {
          buffer.append ( ", " );
        }
        buffer.append ( cargs[ i ].getName ( ) );
      }
    }
    buffer.append ( ")" );

    Log.getLogger ( ).warn ( buffer.toString ( ) );

    return null;
  }

  /**
   * Calls the public method of that name whose parameters take the args, on target (null for a
   * static method of clazz); returns null if there is none or it throws.
   */
  protected static Object call ( Class clazz, Object target, String method, Object[] args )
  {
    if ( clazz == null ) { return null; }

    // getMethods returns public methods, inherited ones included, in no set order, so when several
    // overloads fit, which one runs is not fixed.
    Method[] ms = clazz.getMethods ( );
    for ( int i = 0; i < ms.length; i++ )
    {
      Class[] types = ms[ i ].getParameterTypes ( );
      if ( !ms[ i ].getName ( ).equals ( method ) || types.length != args.length ) { continue; }

      boolean match = true;
      for ( int j = 0; j < types.length && match; j++ )
      {
        // A null argument fits only a reference parameter. A primitive parameter accepts any
        // non-null argument here and leaves the conversion to invoke: {5} fits m(int), while {"x"}
        // makes invoke throw IllegalArgumentException and the next overload is tried.
        match = args[ j ] == null ? !types[ j ].isPrimitive ( ) : types[ j ].isPrimitive ( ) || types[ j ].isInstance ( args[ j ] );
      }
      if ( !match ) { continue; }

      try
      {
        return ms[ i ].invoke ( target, args );
      }
      catch ( IllegalArgumentException e )
      {
        // the args do not convert to this overload's parameters; try the next one
        continue;
      }
      catch ( Exception e )
      {
        // Other failures, including an exception thrown by the target method, are logged and end
        // the search; m_lastException is not set here.
        Log.getLogger ( ).warn ( "Calling " + clazz.getName ( ) + "." + method + ": " + e );
        return null;
      }
    }

    Log.getLogger ( ).warn ( "Method not found: " + clazz.getName ( ) + "." + method );
    return null;
  }

  /**
   * Calls the public method of that name whose parameters take the args on the wrapped object.
   */
  public Object invokeAny ( String method, Object[] args )
  {
    return m_src == null ? null : call ( m_src.getClass ( ), m_src, method, args );
  }

  protected Throwable getLastException ( )
  {
    return m_lastException;
  }

  public Object getSource ( )
  {
    return m_src;
  }

  public String getClassName ( )
  {
    return m_src != null ? m_src.getClass ( ).getName ( ) : null;
  }

  public String toString ( )
  {
    return m_src != null ? m_src.toString ( ) : null;
  }

  public int hashCode ( )
  {
    return m_src != null ? m_src.hashCode ( ) : 0;
  }

  public boolean equals ( Object o )
  {
    // Equal both to the raw wrapped object and to another wrapper of an equal object; hashCode
    // matches the wrapped object's.
    return m_src != null && ( m_src.equals ( o ) || o instanceof Wrapper && m_src.equals ( ( (Wrapper) o ).getSource ( ) ) );
  }

  /**
   * Finds a Class by name among the parameter and return types of the wrapped object's public
   * methods, without loading it by name. Each method's parameters are checked before its return
   * type, and the first match is returned; null if none matches.
   */
  protected Class getRefClass ( String className )
  {
    if ( m_src == null )
    {
      return null;
    }

    Method[] ms = m_src.getClass ( ).getMethods ( );
    for ( int i = 0; i < ms.length; i++ )
    {
      Class[] paramTypes = ms[ i ].getParameterTypes ( );
      for ( int j = 0; j < paramTypes.length; j++ )
      {
        if ( paramTypes[ j ].getName ( ).equals ( className ) )
        {
          return paramTypes[ j ];
        }
      }

      if ( ms[ i ].getReturnType ( ) != null && ms[ i ].getReturnType ( ).getName ( ).equals ( className ) )
      {
        return ms[ i ].getReturnType ( );
      }
    }

    return null;
  }

}
