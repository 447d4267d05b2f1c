package com.obvelor.lisa.stats;

/**
 *   Provide an interface for classes that can be locale sensitive for metric collectors when
 *   they are shown in the UI views or chart
 */
public interface LocaleAwareMetricCollector
{
   /**
    * When implemented, this name is passed to AlertEmail.readAlert instead of getShortName().
    */
   public String getShortNameForView();

   public String getMetricHelpStringForView();
}
