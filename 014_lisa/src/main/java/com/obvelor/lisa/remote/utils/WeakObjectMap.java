package com.obvelor.lisa.remote.utils;

import java.util.Map;

/**
 * Two-way id/object map; identity-keyed on the object side, and both sides weak on the object.
 */
public class WeakObjectMap {

   private final Object m_lock = new Object();

   /**
    * Strong String keys with weak values, so an entry goes away once its object is collected.
    */
   private final Map m_srcMap = new ReferenceMap(0, 2) {
      protected boolean isEqualValue(Object value1, Object value2) {
         return value1 == value2;
      }
   };

   /**
    * Weak object keys to strong id values, so an entry goes away once its object is collected.
    */
   private final Map m_reverseSrcMap = new ReferenceMap(2, 0) {
      protected int hash(Object key) {
         int h = System.identityHashCode(key);
         h += ~(h << 9);
         h ^= (h >>> 14);
         h += (h << 4);
         h ^= (h >>> 10);
         return h;
      }

      protected boolean isEqualValue(Object value1, Object value2) {
         return value1 == value2;
      }
   };

   public void put(String id, Object o) {
      synchronized (m_lock) {
         // Putting the same id again replaces the forward entry, but the old object's reverse
         // entry remains.
         m_srcMap.put(id, o);
         m_reverseSrcMap.put(o, id);
      }
   }

   // Returns null once the object has been garbage collected
   public Object get(String id) {
      synchronized (m_lock) {
         return m_srcMap.get(id);
      }
   }

   public String get(Object o) {
      synchronized (m_lock) {
         return (String) m_reverseSrcMap.get(o);
      }
   }

   public boolean contains(String id) {
      synchronized (m_lock) {
         return get(id) != null;
      }
   }

   public boolean contains(Object o) {
      synchronized (m_lock) {
         return get(o) != null;
      }
   }

   public int size() {
      synchronized (m_lock) {
         // Counts only live reverse entries, so the size drops as objects are collected.
         return m_reverseSrcMap.size();
      }
   }

   public static void main(String[] args) {
      Object o = new Object();
      WeakObjectMap wom = new WeakObjectMap();
      wom.put("abc", new Object());
      wom.put("def", new Object());
      wom.put("ghi", o);
      // Only o is still strongly held, so after collection the size is expected to be 1.
      System.gc();
      System.gc();
      System.gc();
      System.out.println(wom.size());
   }

}
