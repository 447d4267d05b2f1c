/*
 * Three navigation tolerance levels whose toString gives a localized display name; WIDE is the
 * default.
 */
package com.obvelor.lisa.vse.stateful.model;

import com.obvelor.lisa.vse.ModuleVSE;

public enum NavigationTolerance
{
   CLOSE(ModuleVSE.resources.get("vse.navigationTolerance.close")),
   WIDE(ModuleVSE.resources.get("vse.navigationTolerance.wide")),
   LOOSE(ModuleVSE.resources.get("vse.navigationTolerance.loose"));

   /**
    * Not final, so callers can reassign it.
    */
   public static NavigationTolerance DEFAULT = WIDE;
   
   private String displayName;
   
   private NavigationTolerance(String displayName)
   {
      this.displayName = displayName;
   }

   @Override
   public String toString()
   {
      return displayName;
   }
}
