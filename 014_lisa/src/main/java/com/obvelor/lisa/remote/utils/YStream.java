/*
 * Renders an object graph as an XML string: the public toXML unwraps a Wrapper, raises privileges
 * and starts the private recursive toXML at depth 0 with a fresh visited set. The recursive method
 * picks one branch per runtime type. Each branch writes an element named after the field (or
 * Implicit) with a type attribute. It recurses one level deeper into arrays, maps, collections,
 * references, causes and reflected fields. The depth limit is per instance and defaults to a
 * shared static that setDefaultDepth changes. The visited set lives for one public call, so each
 * walked object's fields are written at most once, and map entries and collection items are sorted
 * by their rendered text.
 */
package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;
import com.obvelor.lisa.remote.transactions.wrappers.jca.IndexedRecord;
import com.obvelor.lisa.remote.transactions.wrappers.jca.MappedRecord;

import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public class YStream 
{
   /**
    * Shared default depth, read once at class load from the TRANSACTION_MAX_OBJECT_DEPTH rule, or
    * 5 when the rule gives none; only instances built later by constructors without a depth
    * argument pick up a change.
    */
   private static int s_maxDepth = Rules.getInt("TRANSACTION_MAX_OBJECT_DEPTH", 5);
   private int m_maxDepth;
   /**
    * When true, objects that are neither Serializable nor a record type still have their fields
    * walked instead of being written as a type-only element.
    */
   private boolean m_allObjects;

   /**
    * Affects only YStream instances created afterwards and also writes the value back as the agent
    * property; existing instances keep the depth they copied.
    */
   public static void setDefaultDepth(int depth)
   {
      s_maxDepth = depth;
      Rules.setAgentProperty("TRANSACTION_MAX_OBJECT_DEPTH", depth);
   }

   public YStream()
   {
      this(s_maxDepth);
   }

   public YStream(int maxDepth)
   {
      m_maxDepth = maxDepth;
   }

   public YStream(boolean allObjects)
   {
      m_maxDepth = s_maxDepth;
      m_allObjects = allObjects;
   }

   public YStream(int maxDepth, boolean allObjects)
   {
      m_maxDepth = maxDepth;
      m_allObjects = allObjects;
   }

   private static String escapeText(String s)
   {
      // The ampersand must be replaced first; doing it after the other two would turn the &lt; and
      // &gt; just written into &amp;lt; and &amp;gt;.
      return s.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
   }

   public String toXML(final Object o)
   {
      try
      {
         // Runs inside doPrivileged so the reflective setAccessible calls further down are made
         // with this code's own permissions; a PrivilegedActionException is logged and yields an
         // empty string.
         return (String) AccessController.doPrivileged(new PrivilegedExceptionAction()
         {
            public Object run()
            {
               return toXML(o instanceof Wrapper ? ((Wrapper) o).getSource() : o, null, 0, m_maxDepth, new HashSet());
            }
         });
      }
      catch (PrivilegedActionException e)
      {
         Log.getLogger().error("toXML(" + o + ")", e);
         return "";
      }
   }

   private String toXML(Object o, String name, int depth, int maxDepth, Set visited)
   {
      // Depths 0 through maxDepth-1 are rendered; with the default of 5, a value five levels below
      // the root (depth 5) becomes a bare ... with no element around it.
      if (depth > maxDepth - 1)
      {
         return "...";
      }
      StringBuffer ret = new StringBuffer();

      if (name == null)
      {
         // The root, array items, map keys and values, and collection items have no name of their
         // own and share the element name Implicit.
         name = "Implicit";
      }
      // '$' is not allowed in XML element names

      name = name.replaceAll("\\$", "__");
      if (o == null)
      {
         // A null is written as the text null with no type attribute, which YStreamDeserializer
         // reads back as null because an absent type attribute decodes to null.
         ret.append("<").append(name).append(">").append("null").append("</").append(name).append(">");
      }
      else if (o instanceof Boolean)
      {
         ret.append("<").append(name).append(" type='boolean'>").append(o).append("</").append(name).append(">");
      }
      else if (o instanceof Byte)
      {
         ret.append("<").append(name).append(" type='byte'>").append(o).append("</").append(name).append(">");
      }
      else if (o instanceof Character)
      {
         ret.append("<").append(name).append(" type='char'>").append(o).append("</").append(name).append(">");
      }
      else if (o instanceof Short)
      {
         ret.append("<").append(name).append(" type='short'>").append(o).append("</").append(name).append(">");
      }
      else if (o instanceof Integer)
      {
         ret.append("<").append(name).append(" type='int'>").append(o).append("</").append(name).append(">");
      }
      else if (o instanceof Long)
      {
         ret.append("<").append(name).append(" type='long'>").append(o).append("</").append(name).append(">");
      }
      else if (o instanceof Float)
      {
         ret.append("<").append(name).append(" type='float'>").append(o).append("</").append(name).append(">");
      }
      else if (o instanceof Double)
      {
         ret.append("<").append(name).append(" type='double'>").append(o).append("</").append(name).append(">");
      }
      else if (o instanceof boolean[])
      {
         ret.append("<").append(name).append(" type='boolean[]'>");
         boolean[] co = (boolean[]) o;
         for (int i = 0; i < co.length; i++)
         {
            // Each element is followed by one space, so an int[] of {1, 2} is written as 1 2 with
            // a trailing space.
            ret.append(co[i]).append(" ");
         }
         ret.append("</").append(name).append(">");
      }
      else if (o instanceof byte[])
      {
         ret.append("<").append(name).append(" type='byte[]'>");
         byte[] co = (byte[]) o;
         for (int i = 0; i < co.length; i++)
         {
            ret.append(co[i]).append(" ");
         }
         ret.append("</").append(name).append(">");
      }
      else if (o instanceof char[])
      {
         ret.append("<").append(name).append(" type='char[]'>");
         char[] co = (char[]) o;
         // The characters are written as one string and trimmed, so leading and trailing
         // whitespace in the array is not kept.
         ret.append(new String(co).trim());
         ret.append("</").append(name).append(">");
      }
      else if (o instanceof short[])
      {
         ret.append("<").append(name).append(" type='short[]'>");
         short[] co = (short[]) o;
         for (int i = 0; i < co.length; i++)
         {
            ret.append(co[i]).append(" ");
         }
         ret.append("</").append(name).append(">");
      }
      else if (o instanceof int[])
      {
         ret.append("<").append(name).append(" type='int[]'>");
         int[] co = (int[]) o;
         for (int i = 0; i < co.length; i++)
         {
            ret.append(co[i]).append(" ");
         }
         ret.append("</").append(name).append(">");
      }
      else if (o instanceof long[])
      {
         ret.append("<").append(name).append(" type='long[]'>");
         long[] co = (long[]) o;
         for (int i = 0; i < co.length; i++)
         {
            ret.append(co[i]).append(" ");
         }
         ret.append("</").append(name).append(">");
      }
      else if (o instanceof float[])
      {
         ret.append("<").append(name).append(" type='float[]'>");
         float[] co = (float[]) o;
         for (int i = 0; i < co.length; i++)
         {
            ret.append(co[i]).append(" ");
         }
         ret.append("</").append(name).append(">");
      }
      else if (o instanceof double[])
      {
         ret.append("<").append(name).append(" type='double[]'>");
         double[] co = (double[]) o;
         for (int i = 0; i < co.length; i++)
         {
            ret.append(co[i]).append(" ");
         }
         ret.append("</").append(name).append(">");
      }
      else if (o instanceof Object[])
      {
         ret.append("<").append(name).append(" type='Object[]'>");
         Object[] co = (Object[]) o;
         for (int i = 0; i < co.length; i++)
         {
            // Items keep array order, unlike collections, and each is one level deeper.
            ret.append(toXML(co[i], null, depth + 1, maxDepth, visited));
         }
         ret.append("</").append(name).append(">");
      }
      else if (o instanceof String)
      {
         // A string already beginning with <Implicit is taken as XML produced earlier and embedded
         // as is, without a wrapping element or escaping.
         if (((String) o).startsWith("<Implicit"))
         {
            ret.append(o);
         }
         else
         {
            ret.append("<").append(name).append(" type='java.lang.String'>").append(escapeText((String) o)).append("</").append(name).append(">");
         }
      }
      else if (o instanceof Reference)
      {
         ret.append(toXML(((Reference) o).get(), name, depth + 1, maxDepth, visited));
      }
      else if (o instanceof ThreadLocal)
      {
         ret.append(toXML(((ThreadLocal) o).get(), name, depth + 1, maxDepth, visited));
      }
      else if (o instanceof Class)
      {
         ret.append("<").append(name).append(" type='java.lang.Class'>").append(((Class) o).getName()).append("</").append(name).append(">");
      }
      else if (o instanceof Throwable)
      {
         // only the message and the cause are written
         Throwable t = (Throwable) o;
         ret.append("<").append(name).append(" type='").append(o.getClass().getName()).append("'>");
         ret.append("<message>").append(t.getMessage()).append("</message>");
         // The cause is nested as a cause element one level deeper, and is skipped when it is null
         // or the throwable itself.
         if (t.getCause() != null && t.getCause() != t)
         {
            ret.append(toXML(t.getCause(), "cause", depth + 1, maxDepth, visited));
         }
         ret.append("</").append(name).append(">");
      }
      else if (o instanceof LogRecord)
      {
         // The record is formatted by SimpleFormatter into one text value rather than walked field
         // by field.
         ret.append("<").append(name).append(" type='java.util.logging.LogRecord'>").append(new SimpleFormatter().format((LogRecord) o)).append("</").append(name).append(">");

      }
      else if (o instanceof Calendar)
      {
         // the content of a calendar is skipped
         ret.append("<").append(name).append(" type='").append(o.getClass().getName()).append("'>").append("...").append("</").append(name).append(">");
      }
      else if (o instanceof Map && !MappedRecord.is(o))
      {
         ret.append("<").append(name).append(" type='").append(o.getClass().getName()).append("'>");
         // Entries are expanded only if their keys and values, at depth+1, are still inside the
         // limit; otherwise the map's content is just ....
         if (depth < maxDepth - 1)
         {
            Map m = (Map) o;
            try
            {
               // Keys and values are rendered first and stored keyed by the rendered key text, so
               // entries come out sorted by that text; two keys that render identically keep only
               // the later value.
               Map tm = new TreeMap();

               Iterator i = m.entrySet().iterator();
               while (i.hasNext())
               {
                  Map.Entry e = (Map.Entry) i.next();
                  String key = toXML(e.getKey(), null, depth + 1, maxDepth, visited);
                  String value = toXML(e.getValue(), null, depth + 1, maxDepth, visited);
                  tm.put(key, value);
               }
               i = tm.entrySet().iterator();
               while (i.hasNext())
               {
                  Map.Entry e = (Map.Entry) i.next();
                  ret.append("<Map.Entry>");
                  ret.append("<Key>").append(e.getKey()).append("</Key>");
                  ret.append("<Value>").append(e.getValue()).append("</Value>");
                  ret.append("</Map.Entry>");
               }
            }
            catch (Exception e)
            {
               // Nothing is appended until every entry is rendered, so an exception during the
               // walk leaves ... as the only content.
               ret.append("...");
            }
         }
         else
         {
            ret.append("...");
         }
         ret.append("</").append(name).append(">");
      }
      else if (o instanceof Collection && !IndexedRecord.is(o))
      {
         ret.append("<").append(name).append(" type='").append(o.getClass().getName()).append("'>");
         // Collections whose class is in the org.hibernate.collection package get an empty
         // element; their items are not iterated.
         if (!o.getClass().getName().startsWith("org.hibernate.collection"))
         {
            Collection c = (Collection) o;
            try
            {
               List ts = new ArrayList();
               Iterator i = c.iterator();
               while (i.hasNext())
               {
                  // sorted, so the output does not depend on the iteration order
                  ts.add(toXML(i.next(), null, depth + 1, maxDepth, visited));
               }
               // Duplicates are kept, since items go into a list rather than a set.
               Collections.sort(ts);
               i = ts.iterator();
               while (i.hasNext())
               {
                  ret.append(i.next());
               }
            }
            catch (Exception e)
            {
               // Items are appended only after all are rendered and sorted, so any exception
               // leaves ... alone as the content.
               ret.append("...");
            }
         }
         ret.append("</").append(name).append(">");
      }
      else if (o instanceof Serializable || o instanceof IndexedRecord || o instanceof MappedRecord || m_allObjects)
      {

         // dont dig into java objects
         String cname = o.getClass().getName();
         // The value is written with toString; java.util maps and collections never reach here
         // because their own branches come first.
         if (cname.startsWith("java."))
         {
            ret.append("<").append(name).append(" type='").append(cname).append("'>").append(o).append("</").append(name).append(">");
         }
         else
         {
            // Membership goes by equals and hashCode, and nothing is removed during a call, so any
            // object seen earlier anywhere in the walk, or equal to one, is written as ... and not
            // only on a cycle. Both calls are guarded because equals or hashCode of user classes
            // can throw; then the object counts as unseen.
            boolean v = false;
            try
            {
               v = visited.contains(o);
            }
            catch (Exception e)
            {
            }
            try
            {
               visited.add(o);
            }
            catch (Exception e)
            {
            }
            ret.append("<").append(name).append(" type='").append(cname).append("'>");
            if (v)
            {
               ret.append("...");
            }
            else
            {
               Class c = o.getClass();
               // Walks from the runtime class up through each superclass, stopping before Object
               // (its superclass is null); subclass fields come first, each class's in the order
               // getDeclaredFields returns.
               while (c.getSuperclass() != null)
               {
                  // fields declared by Thread itself are skipped
                  if (!c.equals(java.lang.Thread.class))
                  {
                     Field[] cfs = c.getDeclaredFields();
                     for (int i = 0; i < cfs.length; i++)
                     {
                        if (!Modifier.isStatic(cfs[i].getModifiers()))
                        {
                           // Makes private fields readable; each non-static field becomes an
                           // element named after it one level deeper, and an
                           // IllegalAccessException drops just that field.
                           cfs[i].setAccessible(true);
                           try
                           {
                              ret.append(toXML(cfs[i].get(o), cfs[i].getName(), depth + 1, maxDepth, visited));
                           }
                           catch (IllegalAccessException e)
                           {
                              // ignore
                           }
                        }
                     }
                  }
                  c = c.getSuperclass();
               }
            }
            ret.append("</").append(name).append(">");
         }
      }
      else
      {
         // Reached by objects that are neither Serializable nor a record type while m_allObjects
         // is false; only the class name is recorded.
         ret.append("<").append(name).append(" type='").append(o.getClass().getName()).append("'>...</").append(name).append(">");
      }
      return ret.toString();
   }
}
