package com.obvelor.lisa.invoke.api.common;

/**
 * Dedicated Constants for Server Console API
 */
public class ServerConsoleConstant
{
   /**
    * Field names under which the operation name and its arguments are carried.
    */
   public static final String OPERATION_FIELD = "operation";
   public static final String ARGUMENTS_FIELD = "arguments";
}
