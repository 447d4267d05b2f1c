/*
 * Retry policy that waits a fixed or ranged think-time between attempts and stops retrying once an
 * overall timeout has passed since retrying began. Both settings are string spec parameters taken
 * from shared static specs that have validators attached. getRetryDelay parses both settings
 * through TestNode.calcThinkTimeSpec on every call. The policy keeps no count or other state
 * between calls, so success does nothing.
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

@OperationClass(tag = SimpleDelayRetryPolicy.TAG, pluginTypes = RetryPolicy.class, categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#category.generic", classI18N = "com.obvelor.lisa.asset.ModuleAsset#retryPolicy.simple.name", descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#retryPolicy.simple.desc")
public class SimpleDelayRetryPolicy
        extends AbstractSpecOperation<Object>
        implements RetryPolicy
{

    public static final String TAG = "SimpleDelayRetryPolicy";
    public static final String CLASS = "com.obvelor.lisa.asset.retry.SimpleDelayRetryPolicy";

    private static final SpecPayload<String> SPEC_DELAY = new SpecStringPayload("Delay",
            ModuleAsset.resources.get("autogen.asset.retry.CountingRetryPolicy.str.0", new String[]{}), 
            ModuleAsset.resources.get("autogen.asset.retry.CountingRetryPolicy.str.1", new String[]{}), 
            Spec.CATEGORY_BASIC, new FieldValueSpecImpl(ModuleAsset.resources.get("autogen.asset.util.PayloadSpecImpl.StringSpec.str.0", new String[]{}), 
                    ModuleAsset.resources.get("autogen.asset.util.PayloadSpecImpl.StringSpec.str.0", new String[]{}), 
                    "10s"));

    /**
     * Declared with no initializer so it is built in the static block after SPEC_DELAY gets its
     * validator. Its validator accepts only a single value, not a range.
     */
    private static final SpecPayload<String> SPEC_TIMEOUT;

    static
    {
        SPEC_DELAY.addValidator(RetryUtils.VALIDATOR_THINK_TIME_WITH_RANGE);

        SPEC_TIMEOUT = new SpecStringPayload("Timeout",
                        ModuleAsset.resources.get("autogen.asset.retry.ExponentialBackoffRetryPolicy.str.4", new String[]{}),
                        ModuleAsset.resources.get("autogen.asset.retry.SimpleDelayRetryPolicy.str.0", new String[]{}),
                        Spec.CATEGORY_BASIC, new FieldValueSpecImpl(ModuleAsset.resources.get("autogen.asset.util.PayloadSpecImpl.StringSpec.str.0", new String[]{}),
                                ModuleAsset.resources.get("autogen.asset.util.PayloadSpecImpl.StringSpec.str.0", new String[]{}),
                                "5m"));

        SPEC_TIMEOUT.addValidator(RetryUtils.VALIDATOR_THINK_TIME);
    }

    /**
     * Each instance calls cloneMetaData on the shared specs, and every getter and setter works on
     * these instance fields, never on the statics.
     */
    private final SpecPayload<String> delay = SPEC_DELAY.cloneMetaData();
    private final SpecPayload<String> timeout = SPEC_TIMEOUT.cloneMetaData();

    public SimpleDelayRetryPolicy()
    {
        super();
    }

    @Override
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList()
    {
        // The array order lists the parameters as delay first, then timeout.
        final SpecParameter<?, ?>[] parms = { delay, timeout };

        return Arrays.asList(parms);
    }

    @Override
    public String getType()
    {
        return Object.class.getName();
    }

    @Override
    public Operation<Object> deepClone()
    {
        // Starts from a fresh no-arg instance and lets copyTo fill it from this one.
        return copyTo(new SimpleDelayRetryPolicy());
    }

    public SimpleDelayRetryPolicy(final long delay)
    {
        // The number gets a "t" suffix, so 250 becomes "250t". The timeout "0" passes
        // VALIDATOR_THINK_TIME, and if calcThinkTimeSpec turns it into zero, it turns off the
        // deadline check in getRetryDelay.
        setDelay(delay + "t");
        setTimeout("0");
    }

    public void setDelay(final String delay)
    {
        this.delay.setValueInstance(delay);
    }

    public String getDelay()
    {
        return delay.getValueInstance();
    }

    public void setTimeout(final String timeout)
    {
        this.timeout.setValueInstance(timeout);
    }

    public String getTimeout()
    {
        return timeout.getValueInstance();
    }

    @Override
    public long getRetryDelay(final AssetContext context,
                              final int retryCount,
                              final long retryStartTime,
                              final LisaException error)
    {
        final long currentTime = System.currentTimeMillis();
        final String timeoutSpec = this.timeout.getValueInstance();
        final long timeout = TestNode.calcThinkTimeSpec(timeoutSpec);

        // A timeout of zero or less means there is no deadline. With retryStartTime 1000, timeout
        // 500 and currentTime 1600, 1500 is before 1600, so -1 is returned to stop retrying. At
        // currentTime 1400 the delay is returned instead.
        if (timeout > 0 && retryStartTime + timeout < currentTime)
        {
            return -1;
        }

        final String delaySpec = delay.getValueInstance();

        // The delay string, which may be a range, goes to calcThinkTimeSpec on each retry, and its
        // result is returned unchanged.
        return TestNode.calcThinkTimeSpec(delaySpec);
    }

    @Override
    public void success(final AssetContext context)
    {
    }
}
