/*
 * Holds a resource key and looks it up through a resources wrapper for a chosen locale: root text
 * serves as the model value, the default locale as the displayed value. Matching accepts root or
 * Japanese text.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.app.Resources;

import java.util.Locale;

public class I18nString implements Comparable
{
   String resKey = null;
   Resources.Wrapper resourcesWrapper = null;

   public I18nString(Resources.Wrapper resourcesWrapper,String key)
   {
      this.resourcesWrapper = resourcesWrapper;
      resKey = key;
   }

   public String getLangString(Locale locale)
     { return resourcesWrapper.get(locale,resKey); }

   public String getModelString() { return getLangString(Locale.ROOT); }

   public String getViewString() { return getLangString(Locale.getDefault()); }

   public String getJPNString() { return getLangString(Locale.JAPANESE); }

   public String toString() { return getViewString(); }

   public boolean matches(String s)
   {
      return getModelString().equals(s) || getJPNString().equals(s);
      
   }

   /**
    * Ordering uses root-locale text, so sorted order stays the same whatever the display locale
    * is.
    */
   public int compareTo(Object o)
   {
      I18nString i18nString = (I18nString)o;

      return getLangString(Locale.ROOT).compareTo(i18nString.getLangString(Locale.ROOT));
   }
}
