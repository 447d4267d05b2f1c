/*
 * Ranks how strictly a request must match, from EXACT (specificity 3) down to OPERATION (1). Each
 * value has a stable code text for storage and a localized display text returned by toString.
 */
package com.obvelor.lisa.vse.stateful.model;

import com.obvelor.lisa.core.ModuleLegacy;

public enum MatchTolerance
{
   EXACT("Exact", ModuleLegacy.resources.get("vse.match.tolerance.exact"), 3), SIGNATURE("Signature", ModuleLegacy.resources.get("vse.match.tolerance.signature"), 2), OPERATION("Operation", ModuleLegacy.resources.get("vse.match.tolerance.operation"), 1);

   public static MatchTolerance DEFAULT = EXACT;
   
   /**
    * Linear, case-sensitive search over values; a null or unknown code throws
    * IllegalArgumentException.
    */
   public static MatchTolerance fromCodeText(final String inCodeText)
   {
      for (MatchTolerance tol : MatchTolerance.values())
      {
         if (tol.codeText.equals(inCodeText))
         {
            return tol;
         }
      }
      throw new IllegalArgumentException("No MatchTolerance value found for codeText " + inCodeText);
   }
   
   private String codeText;
   private String displayText;
   private int specificity;
   
   private MatchTolerance(final String inCodeText, final String inDisplayText, final int inSpecificity)
   {
      codeText = inCodeText;
      displayText = inDisplayText;
      specificity = inSpecificity;
   }
   
   /**
    * True when this value's specificity is not higher: OPERATION against EXACT is 1 <= 3, true;
    * EXACT against OPERATION is false.
    */
   public boolean isSameOrMoreGeneral(final MatchTolerance theOther)
   {
      return specificity <= theOther.specificity;
   }
   
   public String getCodeText()
   {
      return codeText;
   }

   @Override
   public String toString()
   {
      return displayText;
   }
}
