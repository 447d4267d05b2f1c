/*
 * Editor panel for the retry-policy companion, built lazily on the first display. setup resolves
 * the project's asset context, wraps it with an editor context that exposes the current
 * TestCaseInfo, and places an OperationEditor for the companion's retry-policy operation in the
 * center of a BorderLayout. configChanged rebuilds the context for a new configuration and pushes
 * it to an existing editor. save commits edits into the operation. setCompanionInfo supplies the
 * test case and controller that these steps read.
 */
package com.obvelor.lisa.asset.retry;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.operation.editor.OperationEditor;
import com.obvelor.lisa.asset.ui.AssetListPanel;
import com.obvelor.lisa.asset.ui.DefaultMutableGridManager;
import com.obvelor.lisa.asset.ui.EditorContext;
import com.obvelor.lisa.asset.ui.EditorContextAdapter;
import com.obvelor.lisa.editor.CompanionController;
import com.obvelor.lisa.editor.CustomCompanionEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.TestExec;

import java.awt.BorderLayout;

public class RetryPolicyCompanionEditor extends CustomCompanionEditor {
   public static final String CLASS = "com.obvelor.lisa.asset.retry.RetryPolicyCompanionEditor";
   private CompanionController controller;
   private TestCaseInfo testCaseInfo;
   private OperationEditor editor;
   private AssetContext context;
   private TestExec currentTestExec;
   /**
    * The adapter reads testCaseInfo each time it is asked rather than copying it, so it follows
    * later setCompanionInfo calls.
    */
   private final EditorContext editorContext = new EditorContextAdapter() {
      public TestCaseInfo getTestCaseInfo() {
         return RetryPolicyCompanionEditor.this.testCaseInfo;
      }
   };

   protected void setCompanionInfo(TestCaseInfo tc, CompanionController comp) {
      this.testCaseInfo = tc;
      this.controller = comp;
   }

   public String getHelpString() {
      return null;
   }

   /**
    * When the controller has no parameters, a new companion is created and passed with the
    * controller's test case to migrate.
    */
   private RetryPolicyCompanion getOrCreateCompanion() {
      RetryPolicyCompanion result = (RetryPolicyCompanion)((RetryPolicyCompanionController)this.getController()).getCustomParameters();
      if(result == null) {
         result = new RetryPolicyCompanion();
         this.controller.migrate(this.controller.getTestCase(), result);
      }

      return result;
   }

   public void display() {
      if(this.editor == null) {
         this.setup();
      }

      this.isEditorValid();
   }

   public String isEditorValid() {
      return this.editor == null?null:this.editor.isEditorValid();
   }

   /**
    * Relies on display having built the editor first, since editor stays null until setup runs.
    */
   public void save() {
      this.editor.commit();
   }

   private TestExec getTestExec() {
      return this.testCaseInfo.getTestExec();
   }

   /**
    * The asset context state of the previously recorded TestExec is destroyed before the new
    * context is built. The current TestExec is recorded afterwards, so the next configuration
    * change releases it.
    */
   public void configChanged(Configuration newconfig) {
      if(this.currentTestExec != null) {
         DefaultAssetContextFactory.getInstance().destroyAssetContextState(this.currentTestExec);
      }

      this.context = AssetListPanel.getConfigAssetContext(LisaFrame.getLisaMainPanel().getCurrentProject(), newconfig);
      this.context = DefaultAssetContextFactory.getInstance().addEditorContext(this.context, this.editorContext);
      if(this.editor != null) {
         this.editor.assetContextChanged(this.context);
      }

      this.currentTestExec = this.getTestExec();
   }

   private void setup() {
      // Unlike configChanged, this lookup passes no explicit Configuration, only the current
      // project.
      this.context = AssetListPanel.getConfigAssetContext(LisaFrame.getLisaMainPanel().getCurrentProject());
      this.context = DefaultAssetContextFactory.getInstance().addEditorContext(this.context, this.editorContext);
      this.setLayout(new BorderLayout());
      DefaultMutableGridManager gridMan = new DefaultMutableGridManager();
      this.editor = new OperationEditor(this.context, this.getOrCreateCompanion().getOperation(), gridMan, true);
      this.add(gridMan.getPanel(), "Center");
   }
}
