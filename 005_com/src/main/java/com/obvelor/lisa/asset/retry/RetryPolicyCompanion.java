/*
 * Test companion that holds one configurable retry policy and installs it on a test run. The
 * policy sits in a SpecOperation payload cloned from the shared SPEC_RETRY_POLICY template.
 * initialize reads it from the companion's XML element and writeSubXML writes it back, both
 * against the root asset context. When a test starts, the configured policy is cloned and
 * evaluated for that run and registered through RetryUtils; testEnded does nothing.
 */
package com.obvelor.lisa.asset.retry;

import com.obvelor.lisa.annotations.Companion;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.test.CompanionBase;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;

import java.io.PrintWriter;

import org.w3c.dom.Element;

@Companion(
   moduleKey = "com.obvelor.lisa.asset.ModuleAsset",
   nameKey = "com.obvelor.lisa.asset.retry.RetryPolicyCompanion.name",
   descriptionKey = "com.obvelor.lisa.asset.retry.RetryPolicyCompanion.description",
   category = "vsecomps",
   controller = "com.obvelor.lisa.asset.retry.RetryPolicyCompanionController",
   editor = "com.obvelor.lisa.asset.retry.RetryPolicyCompanionEditor"
)
public class RetryPolicyCompanion extends CompanionBase {
   public static final String CLASS = "com.obvelor.lisa.asset.retry.RetryPolicyCompanion";
   /**
    * Shared template, typed to RetryPolicy. Each companion clones its metadata, so companions
    * share the label texts but hold separate values.
    */
   public static final SpecOperation<Object, RetryPolicy> SPEC_RETRY_POLICY = new SpecOperation<>("RetryPolicy", "java.lang.Object", ModuleAsset.resources.get("autogen.asset.retry.RetryPolicyCompanion.str.0", new String[0]), ModuleAsset.resources.get("autogen.asset.retry.RetryPolicyCompanion.str.1", new String[0]), Spec.CATEGORY_BASIC, RetryPolicy.class);
   private SpecOperation<Object, RetryPolicy> operation;

   public RetryPolicyCompanion() {
      this.operation = SPEC_RETRY_POLICY.cloneMetaData();
   }

   /**
    * The field is replaced after super.clone so the copy does not share this companion's payload
    * object. copyValueTo then carries the configured policy into the copy's own payload.
    */
   public Object clone() throws CloneNotSupportedException {
      RetryPolicyCompanion newInstance = (RetryPolicyCompanion)super.clone();
      newInstance.operation = this.operation.cloneMetaData();
      this.operation.copyValueTo(newInstance.operation);
      return newInstance;
   }

   public SpecOperation<Object, RetryPolicy> getOperation() {
      return this.operation;
   }

   public String getTypeName() throws Exception {
      return ModuleAsset.resources.get("com.obvelor.lisa.asset.retry.RetryPolicyCompanion.name", new String[0]);
   }

   /**
    * Read failures are rethrown as TestDefException with the same message and the original as
    * cause.
    */
   public void initialize(Element element) throws TestDefException {
      AssetContext context = DefaultAssetContextFactory.getInstance().getRootAssetContext();

      try {
         this.operation.readFromXml(context, element);
      } catch (LisaException e) {
         throw new TestDefException(e.getMessage(), e);
      }
   }

   public void writeSubXML(PrintWriter pw) {
      AssetContext context = DefaultAssetContextFactory.getInstance().getRootAssetContext();
      this.operation.writeToXml(context, pw);
   }

   /**
    * Runs at each test start. The configured operation goes through
    * AssetUtils.cloneAndEvaluateOperation, using the run's model context and progress callback,
    * and the resulting policy is stored on the TestExec through RetryUtils. Any LisaException
    * aborts the start as a TestRunException.
    */
   public void testStarting(TestExec ts) throws TestRunException {
      AssetContext context = DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(ts).getModelContext();

      try {
         RetryPolicy retryPolicy = AssetUtils.cloneAndEvaluateOperation(context, ts, this.operation.getOperation(), ProgressUtils.getProgressCallback(ts));
         RetryUtils.setRetryPolicyIn(ts, retryPolicy);
      } catch (LisaException e) {
         throw new TestRunException(e.getMessage(), e);
      }
   }

   public void testEnded(TestExec ts) throws TestRunException {
   }
}
