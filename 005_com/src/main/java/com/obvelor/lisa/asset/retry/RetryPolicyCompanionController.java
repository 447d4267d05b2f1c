/*
 * Editor controller for the retry-policy companion. It supplies RetryPolicyCompanionEditor, uses
 * the companion itself as its parameters when none are set, and writes XML through that
 * companion's own writeSubXML when it is one.
 */
package com.obvelor.lisa.asset.retry;

import com.obvelor.lisa.editor.CompanionController;
import com.obvelor.lisa.editor.CustomEditor;

import java.io.PrintWriter;

public class RetryPolicyCompanionController extends CompanionController {
   public static final String CLASS = "com.obvelor.lisa.asset.retry.RetryPolicyCompanionController";

   /**
    * Nothing is written when either params or ci is null.
    */
   public void writeSubXML(PrintWriter ps) {
      if(this.params != null) {
         if(this.ci != null) {
            if(this.ci instanceof RetryPolicyCompanion) {
               RetryPolicyCompanion webComp = (RetryPolicyCompanion)this.ci;
               webComp.writeSubXML(ps);
            } else {
               super.writeSubXML(ps);
            }

         }
      }
   }

   public Object getCustomParameters() {
      if(this.params == null) {
         this.params = this.ci;
      }

      return super.getCustomParameters();
   }

   public CustomEditor makeEditor() {
      return new RetryPolicyCompanionEditor();
   }

   public boolean isEditorCompact() {
      return false;
   }
}
