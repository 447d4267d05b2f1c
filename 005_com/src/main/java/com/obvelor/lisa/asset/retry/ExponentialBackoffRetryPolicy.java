/*
 * Retry policy whose delay doubles with each retry, starting from an initial delay and capped at a
 * maximum. It stops retrying once a timeout, measured from the retry start time passed in, has
 * passed. The three settings are think-time strings in per-instance payloads cloned from static
 * templates, with defaults "1s", "5m" and "1h". Each call reparses all three strings and
 * recomputes from its arguments, so the policy carries no state between calls and success has
 * nothing to reset.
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
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestNode;

import java.util.Arrays;
import java.util.List;

@OperationClass(
   tag = "ExponentialBackoffRetryPolicy",
   pluginTypes = {RetryPolicy.class},
   listThisAfter = "com.obvelor.lisa.asset.retry.SimpleDelayRetryPolicy",
   categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#category.generic",
   classI18N = "com.obvelor.lisa.asset.ModuleAsset#retryPolicy.backoff.name",
   descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#retryPolicy.backoff.desc"
)
public class ExponentialBackoffRetryPolicy extends AbstractSpecOperation<Object> implements RetryPolicy {
   public static final String TAG = "ExponentialBackoffRetryPolicy";
   // Template for the first delay, default "1s". In the static block it gets the ranged think-time
   // validator, while the maximum and the timeout get the plain one.
   private static final SpecPayload<String> SPEC_INITIAL_DELAY = new SpecStringPayload("InitialDelay", ModuleAsset.resources.get("autogen.asset.retry.ExponentialBackoffRetryPolicy.str.0", new String[0]), ModuleAsset.resources.get("autogen.asset.retry.ExponentialBackoffRetryPolicy.str.1", new String[0]), Spec.CATEGORY_BASIC, new FieldValueSpecImpl(ModuleAsset.resources.get("autogen.asset.util.PayloadSpecImpl.StringSpec.str.0", new String[0]), ModuleAsset.resources.get("autogen.asset.util.PayloadSpecImpl.StringSpec.str.0", new String[0]), "1s"));
   private static final SpecPayload<String> SPEC_MAXIMUM_DELAY;
   private static final SpecPayload<String> SPEC_TIMEOUT;
   // Per-instance copies of the three templates, assigned in the constructor once the static block
   // has created SPEC_MAXIMUM_DELAY and SPEC_TIMEOUT.
   private final SpecPayload<String> initialDelay;
   private final SpecPayload<String> maximumDelay;
   private final SpecPayload<String> timeout;

   protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
      return Arrays.<SpecParameter<?, ?>>asList(new SpecPayload[]{this.initialDelay, this.maximumDelay, this.timeout});
   }

   public String getType() {
      return "java.lang.Object";
   }

   public Operation<Object> deepClone() {
      ExponentialBackoffRetryPolicy newInstance = new ExponentialBackoffRetryPolicy();
      return this.copyTo((Operation)newInstance);
   }

   public void setInitialDelay(String s) {
      this.initialDelay.setValueInstance(s);
   }

   public String getInitialDelay() {
      return this.initialDelay.getValueInstance();
   }

   public void setMaximumDelay(String s) {
      this.maximumDelay.setValueInstance(s);
   }

   public String getMaximumDelay() {
      return this.maximumDelay.getValueInstance();
   }

   public void setTimeout(String s) {
      this.timeout.setValueInstance(s);
   }

   public String getTimeout() {
      return this.timeout.getValueInstance();
   }

   // Worked example with init 1000 and max 5000: nRetries 0 gives 1000, 1 gives 2000, 2 gives
   // 4000, and 3 doubles to 8000, which exceeds the cap, so 5000 is returned. An init of 0 stays 0
   // for every retry.
   public long getRetryDelay(AssetContext assetContext, int nRetries, long startedAt, LisaException exception) {
      long now = System.currentTimeMillis();
      String timeoutInterval = this.timeout.getValueInstance();
      long timeout = TestNode.calcThinkTimeSpec(timeoutInterval);
      // A timeout of zero or less turns the time limit off. The test is strict, so a call made
      // exactly at startedAt + timeout still gets a delay.
      if(timeout > 0L && startedAt + timeout < now) {
         return -1L;
      } else {
         String initInterval = this.initialDelay.getValueInstance();
         long init = TestNode.calcThinkTimeSpec(initInterval);
         String maxInterval = this.maximumDelay.getValueInstance();
         long max = TestNode.calcThinkTimeSpec(maxInterval);
         // When nRetries is zero or negative the loop does not run and init is returned unchanged,
         // even if init is larger than max. From the first retry onward, such an init is replaced
         // by max.
         long delay = init;

         // Double the delay per retry, capped at the maximum (a negative value means overflow)
         for(int n = 0; n < nRetries; ++n) {
            delay <<= 1;
            // After the cap is reached, further doubling would only keep hitting it, so break ends
            // the loop at the first capped step.
            if(delay > max || delay < 0L) {
               delay = max;
               break;
            }
         }

         return delay;
      }
   }

   public void success(AssetContext context) {
   }

   // Each instance clones all three templates, so setting a value on one policy does not change
   // the shared defaults.
   public ExponentialBackoffRetryPolicy() {
      this.initialDelay = SPEC_INITIAL_DELAY.cloneMetaData();
      this.maximumDelay = SPEC_MAXIMUM_DELAY.cloneMetaData();
      this.timeout = SPEC_TIMEOUT.cloneMetaData();
   }

   static {
      // The validators are attached to the templates during class initialization, before any
      // constructor clones them.
      SPEC_INITIAL_DELAY.addValidator(RetryUtils.VALIDATOR_THINK_TIME_WITH_RANGE);
      SPEC_MAXIMUM_DELAY = new SpecStringPayload("MaximumDelay", ModuleAsset.resources.get("autogen.asset.retry.ExponentialBackoffRetryPolicy.str.2", new String[0]), ModuleAsset.resources.get("autogen.asset.retry.ExponentialBackoffRetryPolicy.str.3", new String[0]), Spec.CATEGORY_BASIC, new FieldValueSpecImpl(ModuleAsset.resources.get("autogen.asset.util.PayloadSpecImpl.StringSpec.str.0", new String[0]), ModuleAsset.resources.get("autogen.asset.util.PayloadSpecImpl.StringSpec.str.0", new String[0]), "5m"));
      SPEC_MAXIMUM_DELAY.addValidator(RetryUtils.VALIDATOR_THINK_TIME);
      SPEC_TIMEOUT = new SpecStringPayload("Timeout", ModuleAsset.resources.get("autogen.asset.retry.ExponentialBackoffRetryPolicy.str.4", new String[0]), ModuleAsset.resources.get("autogen.asset.retry.ExponentialBackoffRetryPolicy.str.5", new String[0]), Spec.CATEGORY_BASIC, new FieldValueSpecImpl(ModuleAsset.resources.get("autogen.asset.util.PayloadSpecImpl.StringSpec.str.0", new String[0]), ModuleAsset.resources.get("autogen.asset.util.PayloadSpecImpl.StringSpec.str.0", new String[0]), "1h"));
      SPEC_TIMEOUT.addValidator(RetryUtils.VALIDATOR_THINK_TIME);
   }
}
