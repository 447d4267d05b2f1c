/*
 * Base serializable model object with a numeric id, where 0 means no id has been assigned yet,
 * plus rough memory-size estimates. The static getMemoryUsed helpers price single fields, so
 * subclasses add them onto the instance estimate. The list helper also adds each entry's own
 * overridden estimate.
 */
package com.obvelor.lisa.vse.stateful.model;

import com.obvelor.lisa.vse.ModuleVSE;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IdObject implements Serializable
{
   static final long serialVersionUID = -6472210412025528089L;
   
   /**
    * New objects start at 0 until setId assigns a real id.
    */
   private long id = 0;

   protected IdObject() { }

   public long getId()
   {
      return id;
   }

   public void setId(long id)
   {
      this.id = id;
   }
   
   public long getMemoryUsed()
   {
      // long = 8
      return 40;
   }
   
   final static long getMemoryUsed(String string)
   {
      long used = 8;   // ref
      // A null or empty string costs only its 8-byte reference; "abc" costs 8 + 6 + 8 + 12 + 32 =
      // 66.
      if(string!=null && string.length()>0)
      {
         used += ((string.length()*2) + 8 + 12 + 32); // char [] + Object +  header  + char * length
      }
      return used;
   }
   
   final static long getMemoryUsed(java.util.Date date)
   {
      long used = 8; // ref
      // A null date costs only its 8-byte reference.
      if(date!=null)
      {
         used += ((2*8) + 24 + 8); // long + header + Date
      }
      return used;
   }
   
   final static long getMemoryUsed(List<? extends IdObject> list)
   {
      long used = 8; // ref
      
      // A null list costs only its 8-byte reference.
      if(list!=null)
      {
         // per-entry cost plus list overhead, depending on the list implementation
         if(list instanceof LinkedList)
         {
            // One node per entry plus a header node: for two entries, 56 * 3 + 12 = 180, plus the
            // 8-byte reference gives 188 before the entries themselves.
            used += (56 * (list.size() + 1) + 8 + 4);
         }
         else if(list instanceof ArrayList)
         {
            used += (list.size()*32);
            // ref cost
            used += 8;
         }
         else if(list instanceof CopyOnWriteArrayList)
         {
            used += (list.size()*32);
            used += 40;
         }
         else
         {
            // Any list type other than the three handled above is rejected with a
            // RuntimeException.
            throw new RuntimeException(ModuleVSE.resources.get("autogen.vse.stateful.model.IdObject.str.0")); 
         }
                  
         // add the size of the entries in the list
         for(IdObject obj : list)
         {
            used+=obj.getMemoryUsed();
         }
      }
      return used;
   }
}
