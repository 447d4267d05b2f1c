/*
 * Retry policy that allows a fixed number of retries and waits the same delay before each one.
 * Both settings live in spec payloads cloned from static templates, so each instance holds its own
 * values while sharing labels, defaults and validators. createSpecParameterList exposes those
 * per-instance payloads. getRetryDelay is the only decision logic, and success keeps no state,
 * because the retry count always comes from the caller.
 */
package com.obvelor.lisa.asset.retry;

import com.obvelor.lisa.api.annotations.asset.operation.OperationClass;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.operation.AbstractSpecOperation;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecSimplePayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestNode;

import java.util.Arrays;
import java.util.List;

@OperationClass(
   tag = "CountingRetryPolicy",
   pluginTypes = {RetryPolicy.class},
   categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#category.generic",
   classI18N = "com.obvelor.lisa.asset.ModuleAsset#retryPolicy.counting.name",
   descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#retryPolicy.counting.desc"
)
public class CountingRetryPolicy extends AbstractSpecOperation<Object> implements RetryPolicy {
   public static final String TAG = "CountingRetryPolicy";
   public static final String CLASS = "com.obvelor.lisa.asset.retry.CountingRetryPolicy";
   // Shared template for the delay setting, held as think-time text with default "0". The static
   // block attaches the ranged think-time validator to it.
   private static final SpecPayload<String> SPEC_DELAY = new SpecStringPayload("Delay", ModuleAsset.resources.get("autogen.asset.retry.CountingRetryPolicy.str.0", new String[0]), ModuleAsset.resources.get("autogen.asset.retry.CountingRetryPolicy.str.1", new String[0]), Spec.CATEGORY_BASIC, new FieldValueSpecImpl(ModuleAsset.resources.get("autogen.asset.util.PayloadSpecImpl.StringSpec.str.0", new String[0]), ModuleAsset.resources.get("autogen.asset.util.PayloadSpecImpl.StringSpec.str.0", new String[0]), "0"));
   // Shared template for the retry limit, default 5. It is built in the static block, after
   // SPEC_DELAY's validator is attached.
   private static final SpecPayload<Integer> SPEC_RETRIES;
   private final SpecPayload<String> delay = SPEC_DELAY.cloneMetaData();
   // Per-instance retry limit, cloned from SPEC_RETRIES in the no-argument constructor. The other
   // constructors call that one first, so the field is set before setRetries writes to it.
   private final SpecPayload<Integer> retries;

   protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
      return Arrays.<SpecParameter<?, ?>>asList(new SpecPayload[]{this.delay, this.retries});
   }

   public String getType() {
      return "java.lang.Object";
   }

   // The new instance gets its own payload copies from its constructor before copyTo is applied,
   // so the clone does not share payload objects with this one.
   public Operation<Object> deepClone() {
      CountingRetryPolicy newInstance = new CountingRetryPolicy();
      return this.copyTo((Operation)newInstance);
   }

   public void setDelay(String s) {
      this.delay.setValueInstance(s);
   }

   public String getDelay() {
      return this.delay.getValueInstance();
   }

   public void setRetries(int i) {
      this.retries.setValueInstance(Integer.valueOf(i));
   }

   public int getRetries() {
      return this.retries.getValueInstance().intValue();
   }

   // With retries set to 3, nRetries of 0, 1 and 2 each return the delay, and nRetries of 3
   // returns -1. With a limit of 0 or less, the -1 branch is never taken and every call returns
   // the delay.
   public long getRetryDelay(AssetContext assetContext, int nRetries, long startedAt, LisaException exception) {
      Integer max = this.retries.getValueInstance();
      // A positive limit stops retrying once reached; -1 signals no further retry
      if(max.intValue() > 0 && nRetries >= max.intValue()) {
         return -1L;
      } else {
         String interval = this.delay.getValueInstance();
         // The delay depends only on the configured text and ignores nRetries, startedAt and the
         // exception, so every retry waits the same amount.
         return TestNode.calcThinkTimeSpec(interval);
      }
   }

   public void success(AssetContext assetContext) {
   }

   public CountingRetryPolicy() {
      this.retries = SPEC_RETRIES.cloneMetaData();
   }

   public CountingRetryPolicy(int retries) {
      this();
      this.setRetries(retries);
   }

   // The delay is stored as the number followed by "t", so CountingRetryPolicy(3, 500) gives a
   // limit of 3 and a delay text of "500t".
   public CountingRetryPolicy(int retries, long delay) {
      this();
      this.setRetries(retries);
      this.setDelay(String.valueOf(delay) + "t");
   }

   static {
      // Class initialization runs before any constructor, so every instance's cloneMetaData call
      // sees the template with this validator already added.
      SPEC_DELAY.addValidator(RetryUtils.VALIDATOR_THINK_TIME_WITH_RANGE);
      SPEC_RETRIES = new SpecSimplePayload.IntSpec("Retries", ModuleAsset.resources.get("autogen.asset.retry.CountingRetryPolicy.str.2", new String[0]), ModuleAsset.resources.get("autogen.asset.retry.CountingRetryPolicy.str.3", new String[0]), Spec.CATEGORY_BASIC, new FieldValueSpecImpl(ModuleAsset.resources.get("autogen.asset.util.PayloadSpecImpl.StringSpec.str.0", new String[0]), ModuleAsset.resources.get("autogen.asset.util.PayloadSpecImpl.StringSpec.str.0", new String[0]), Integer.valueOf(5)));
   }
}
