package com.obvelor.lisa.invoke.api.common;

/**
 * Base Operation over all Model Objects 
 */
public interface BaseOperation
{
   /** 
    * Copies the data to this object
    * <p> The caller itself needs to check for 'null' and other exceptions
    * @param obj
    */
   public void copy(Object obj);
}
