/*
 * Id object whose name defaults to the runtime class's simple name and whose memory estimate
 * includes that name.
 */
package com.obvelor.lisa.vse.stateful.model;

import com.obvelor.util.StrUtil;

public class NamedObject extends IdObject
{
   private String name;

   protected NamedObject()
   {
      String className = getClass().getName();
      // For a nested class this keeps the binary form, e.g. Outer$Inner.
      int index = className.lastIndexOf('.') + 1;
      name = className.substring(index);
   }

   public String getName()
   {
      return name;
   }

   public void setName(String name)
   {
      // Values StrUtil.isEmpty rejects are stored as null; all others are trimmed.
      this.name = StrUtil.isEmpty(name) ? null : name.trim();
   }
   
   @Override
   public long getMemoryUsed()
   {
      // add the memory used by the name String
      return super.getMemoryUsed() + getMemoryUsed(name);
   }
}
