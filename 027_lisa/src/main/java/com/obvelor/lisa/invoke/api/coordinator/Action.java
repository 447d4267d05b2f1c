package com.obvelor.lisa.invoke.api.coordinator;

import com.obvelor.lisa.invoke.api.common.BaseOperation;

/**
 * Data Model for Action element
 */
public class Action implements BaseOperation
{

   /**
    * Creates a Data Model for action element
    */
   public Action()
   {
   }

   /**
    * Does nothing for any input, including null, because Action has no fields.
    */
   @Override
   public void copy(Object obj)
   {
      // Action has no attributes to copy
   }
}
