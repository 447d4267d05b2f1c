package com.obvelor.lisa.remote.utils;

import java.lang.reflect.Method;

/**
 * Calls webMethods IData APIs by reflection so the agent runs when they are absent.
 */
public class WMUtils {

   private static Class  s_iData;
   private static Method s_getCursor;
   private static Method s_last;
   private static Method s_put;
   
   static {
      try {
         s_iData = Class.forName("com.wm.data.IData");
         Class iDataUtilClass   = Class.forName("com.wm.data.IDataUtil");
         Class iDataCursorClass = Class.forName("com.wm.data.IDataCursor");
         s_getCursor = s_iData.getMethod("getCursor");
         s_last = iDataCursorClass.getMethod("last");
         s_put = iDataUtilClass.getMethod("put", 
            new Class[] {iDataCursorClass, String.class, Object.class});
      } catch (Exception e) {
         Log.getLogger().warn("WebMethods classes were not found. Pathfinder for WebMethods " +
               "will not work: " + e.getMessage());
      }
   }
   
   /**
    * False whenever the IData classes failed to load.
    */
   public static boolean isIData(Object o) {
      return s_iData != null && o != null && s_iData.isAssignableFrom(o.getClass());
   }
   
   /**
    * Appends at the cursor's end; any failure, including unloaded classes, is only logged.
    */
   public static void addKey(Object iData, String key, Object val) {
      try {
         Object iDataCursor = s_getCursor.invoke(iData, new Object[0]);
         s_last.invoke(iDataCursor, new Object[0]);
         s_put.invoke(null, new Object[] { iDataCursor, key, val });
      } catch (Exception e) {
         Log.getLogger().error("Adding pipeline data error", e);
      }
   }
   
}
