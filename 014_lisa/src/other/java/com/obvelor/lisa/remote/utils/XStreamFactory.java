/*
 * Builds XStream instances that turn objects into XML and back, caching each kind in its own
 * ThreadLocal so that a thread reuses its own instance and never sees another thread's. The size
 * limits and the reuse flag start from Rules values, and each setter changes both the static field
 * and the agent property. A changed limit applies on the next toXML call because the overrides
 * read the field at that point. Clearing the reuse flag makes every later virtual-service call
 * build a new stream. Transaction streams are cached whatever the flag says.
 */
package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.vse.IVSEInterceptor;
import com.obvelor.lisa.remote.vse.VSEConverter;
import com.obvelor.lisa.remote.vse.VSEDispatcher;
import com.obvelor.lisa.xstream.XStream;
import com.obvelor.lisa.xstream.core.DefaultConverterLookup;
import com.obvelor.lisa.xstream.core.util.ClassLoaderReference;
import com.obvelor.lisa.xstream.core.util.CompositeClassLoader;
import com.obvelor.lisa.xstream.io.path.PathTracker;
import com.obvelor.lisa.xstream.io.xml.XppDriver;

import java.io.Writer;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * XStream factories, caching instances per thread
 */
public class XStreamFactory
{
   /**
    * Both virtual-service factories read this on every call; when it is false they neither read
    * nor fill their ThreadLocal.
    */
   private static boolean     VIRTUALIZE_STREAM_REUSE  = Rules.getBoolean("VIRTUALIZE_STREAM_REUSE", true);
   /**
    * Passed as the BoundedStringWriter capacity each time a virtual-service serialization stream
    * writes.
    */
   private static int         VIRTUALIZE_MAX_GRAPH_SIZE      = Rules.getInt("VIRTUALIZE_MAX_GRAPH_SIZE", 100000);
   private static int         TRANSACTION_MAX_GRAPH_SIZE      = Rules.getInt("TRANSACTION_MAX_GRAPH_SIZE", 100000);
	
   /**
    * Holds this thread's stream from newTransactionStream; s_ftxXs holds the one from
    * newFullTransactionStream.
    */
   private static final ThreadLocal s_txXs   = new ThreadLocal();

   private static final ThreadLocal s_ftxXs  = new ThreadLocal();

   /**
    * This is ThreadLocal optimisation
    */
   private static final ThreadLocal s_vsesXs = new ThreadLocal();
   
   /**
    * Holds this thread's stream from newVSEDeserializationStream when reuse is on.
    */
   private static final ThreadLocal s_vsedsXs = new ThreadLocal();
   
   
   /**
    * Update max generated transaction size
    */
   public static void setMaxTransactionSize(int size)
   {
   	XStreamFactory.TRANSACTION_MAX_GRAPH_SIZE = size;
   	Rules.setAgentProperty("TRANSACTION_MAX_GRAPH_SIZE", size);
   }
   
   /**
    * Update max generated xstream objects size in virtual services
    */
   public static void setMaxVSESize(int size)
   {
   	XStreamFactory.VIRTUALIZE_MAX_GRAPH_SIZE = size;
   	Rules.setAgentProperty("VIRTUALIZE_MAX_GRAPH_SIZE", size);
   }
   
   /**
    * Update virtualize stream reuse
    */
   public static void setVirtualizeStreamReuse(boolean b)
   {
   	XStreamFactory.VIRTUALIZE_STREAM_REUSE = b;
   	Rules.setAgentProperty("VIRTUALIZE_STREAM_REUSE", b);
   }
   
   /**
    * Returns the virtual service serialization stream, reused per thread
    * when stream reuse is enabled
    */
   public static XStream newVSESerializationStream()
   {
      XStream xs = VIRTUALIZE_STREAM_REUSE ? (XStream) s_vsesXs.get() : null;
      if (xs == null)
      {
         // The anonymous subclass runs toXML(Object) inside a privileged action and writes into a
         // BoundedStringWriter sized at call time.
         xs = new XStream(new XppDriver()){
            /**
             * Custom method wrapps access controller
             */
            @Override
            public String toXML(final Object obj)
            {
               final VSEPathTracker tracker = new VSEPathTracker();
               try
               {
                  // The tracker is registered before writing. The finally clears it and passes
                  // null to addListener even when writing throws, so a later call does not find
                  // this call's tracker.
                  PathTracker.addListener(tracker);
                  return (String) AccessController.doPrivileged(new PrivilegedAction()
                  {
                     public Object run()
                     {
                        Writer writer = new BoundedStringWriter(VIRTUALIZE_MAX_GRAPH_SIZE);
                        // This is the two-argument overload, so it does not recurse into the
                        // override.
                        toXML(obj, writer);
                        return writer.toString();    
                     }                    
                  });                
               }
               finally
               {
                  tracker.clear();
                  PathTracker.addListener(null);  
               }
            }
         };
         xs.registerConverter(new VSEConverter(), -10);
         xs.registerConverter(new ContextConverter(xs.getMapper(),xs.getReflectionProvider()), -10);
         // Interceptors see a stream only when it is newly built, after both converters are
         // registered, so a cached stream is configured once.
         if (VSEDispatcher.isNewExtensions())
         {
            Iterator i = VSEDispatcher.getCustomInterceptors().iterator();
            while (i.hasNext())
            {
               IVSEInterceptor icp = (IVSEInterceptor) i.next();
               icp.onNewStream(xs);
            }
         }
         if (VIRTUALIZE_STREAM_REUSE)
         {
            // The stream is cached only after it is fully configured, so the cache never hands out
            // a half-set-up stream.
            s_vsesXs.set(xs);
         }
      }
      return xs;
   }

   public static XStream newVSEDeserializationStream()
   {
      XStream xs = VIRTUALIZE_STREAM_REUSE ? (XStream) s_vsedsXs.get() : null;
      if (xs == null)
      {
         // Built with a MegaClassLoader and without the serialization converters or a bounded
         // toXML. Interceptors are still given the new stream.
         xs = new XStream(null, new XppDriver(), new MegaClassLoader(), null, new DefaultConverterLookup(), null);
         if (VSEDispatcher.isNewExtensions())
         {
            Iterator i = VSEDispatcher.getCustomInterceptors().iterator();
            while (i.hasNext())
            {
               IVSEInterceptor icp = (IVSEInterceptor) i.next();
               icp.onNewStream(xs);
            }
         }
         if (VIRTUALIZE_STREAM_REUSE)
         {
            s_vsedsXs.set(xs);
         }
      }
      return xs;
   }
   
   public static XStream newTransactionStream()
   {
      XStream xs = (XStream) s_txXs.get();
      if (xs == null)
      {
         // The stream is stored before its VSEConverter is registered. This is the non-mega
         // variant from newXStream(false).
         s_txXs.set(xs = newXStream(false));
         VSEConverter vc = new VSEConverter();
         xs.registerConverter(vc, -10);
      }
      return xs;
   }

   public static XStream newFullTransactionStream()
   {
      XStream xs = (XStream) s_ftxXs.get();
      if (xs == null)
      {
         // This works like newTransactionStream, but uses the mega class loader variant.
         s_ftxXs.set(xs = newXStream(true));
         VSEConverter vc = new VSEConverter();
         xs.registerConverter(vc, -10);
      }
      return xs;
   }
   
   private static XStream newXStream (final boolean mega)
   {
      return (XStream) AccessController.doPrivileged(new PrivilegedAction ()
      {
         public Object run() {
            // Both class loaders are created inside the privileged action. mega selects a
            // MegaClassLoader; otherwise a ClassLoaderReference wraps a new CompositeClassLoader.
            ClassLoader cl = mega ? new MegaClassLoader() : new ClassLoaderReference(new CompositeClassLoader());
            return new XStream(null, new XppDriver(), cl, null, new DefaultConverterLookup(), null){
               @Override
               public String toXML(final Object obj)
               {
                  return (String) AccessController.doPrivileged(new PrivilegedAction()
                  {
                     public Object run()
                     {
                        // TRANSACTION_MAX_GRAPH_SIZE is read on each call, so
                        // setMaxTransactionSize affects streams that are already cached.
                        Writer writer = new BoundedStringWriter(TRANSACTION_MAX_GRAPH_SIZE);
                        toXML(obj, writer);
                        return writer.toString();    
                     }                    
                  });
               }
            };
         }
      });
   }

   public static void main(String[] args)
   {

      // Puts a Date mapped to the agent instance and a Locale mapped to a new Thread into a map,
      // then prints the map as serialized by the virtual-service stream.
      Map m = new HashMap();

      m.put(new Date(), Agent.getInstance());
      m.put(new Locale("en"), new Thread());

      XStream xs = newVSESerializationStream();
      String s = xs.toXML(m);
      System.out.println(s);

   }
}
