package com.obvelor.lisa.xml.xmldiff;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A set that compares its elements by identity (==), not by equals; DOM nodes and diff elements
 * that are equal in content stay distinct members.
 *
 * @param <E> the element type
 */
public class IdentityHashSet<E> extends AbstractSet<E>
{
   private final Map<E, Boolean> map;

   public IdentityHashSet()
   {
      map = new IdentityHashMap<E, Boolean>();
   }

   public IdentityHashSet(Collection<? extends E> c)
   {
      map = new IdentityHashMap<E, Boolean>(Math.max(c.size(), 16));
      addAll(c);
   }

   public boolean add(E e)
   {
      return map.put(e, Boolean.TRUE) == null;
   }

   public boolean contains(Object o)
   {
      return map.containsKey(o);
   }

   public boolean remove(Object o)
   {
      return map.remove(o) != null;
   }

   public void clear()
   {
      map.clear();
   }

   public Iterator<E> iterator()
   {
      return map.keySet().iterator();
   }

   public int size()
   {
      return map.size();
   }
}
