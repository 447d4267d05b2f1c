/*
 * Static helpers shared by retry policies. They store and read a RetryPolicy on a TestExec under
 * one state key, treat an error as transient by its type, and check think-time strings entered
 * into spec parameters. The two validators wrap the two regex checks and return a message only
 * when a non-empty String fails its pattern.
 */
package com.obvelor.lisa.asset.retry;

import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPluginState;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterValidator;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TransientLisaException;
import com.obvelor.util.StrUtil;
import com.obvelor.util.text.RegexUtil;

public class RetryUtils
{

    /**
     * setRetryPolicyIn and getRetryPolicy must both use this key for a stored policy to be found.
     */
    public static final String PROP_RETRY_POLICY = "lisa.hidden.retry.policy";

    public static void setRetryPolicyIn(final TestExec testExec, final RetryPolicy retryPolicy)
    {
        testExec.setStateObject(PROP_RETRY_POLICY, retryPolicy);
    }

    public static RetryPolicy getRetryPolicy(final TestExec testExec)
    {
    	// A null TestExec yields null. Any other object stored under the key that is not a
    	// RetryPolicy makes the cast throw ClassCastException.
    	return testExec == null ? null : (RetryPolicy) testExec.getStateObject(PROP_RETRY_POLICY);
    }

    public static boolean isTransientError(final LisaException error)
    {
        // Only TransientLisaException and its subclasses count as transient; a null error gives
        // false.
        return error instanceof TransientLisaException;
    }

    public static final SpecParameterValidator VALIDATOR_THINK_TIME = new SpecParameterValidator()
    {
        @Override
        public String isValueValid(final SpecParameter<?, ?> specParameter,
                                   final PayloadEditorPluginState plugin,
                                   final Object value)
        {
            // Null, non-String and empty values pass with no message, so an unset parameter is
            // accepted.
            if (value != null && value instanceof String && !StrUtil.isEmpty((String) value))
            {
                if (!matchesThinkTimeRegex((String) value))
                    return ModuleAsset.resources.get("autogen.asset.retry.RetryUtils.str.0", new String[] {});
            }

            return null;
        }
    };

    public static final SpecParameterValidator VALIDATOR_THINK_TIME_WITH_RANGE = new SpecParameterValidator()
    {
        @Override
        public String isValueValid(final SpecParameter<?, ?> specParameter,
                                   final PayloadEditorPluginState plugin,
                                   final Object value)
        {
            if (value != null && value instanceof String && !StrUtil.isEmpty((String) value))
            {
                if (!matchesThinkTimeWithRangeRegex((String) value))
                    return ModuleAsset.resources.get("autogen.asset.retry.RetryUtils.str.1", new String[] {});
            }

            return null;
        }
    };

    public static boolean matchesThinkTimeRegex(final String value)
    {
        // Accepts a run of digits or a {{...}} placeholder, optionally followed by one letter from
        // tsmhdwy. "30s", "5" and "{{wait}}m" match; "5 s" does not.
        return RegexUtil.findMatchResult("^(\\{\\{[^}]+\\}\\}|\\d+)[tsmhdwy]?$", value) != null;   //$NON-NLS-1$
    }

    public static boolean matchesThinkTimeWithRangeRegex(final String value)
    {
        // Same first part as matchesThinkTimeRegex, then an optional hyphen and a second such
        // value, so "10s-20s" and "{{lo}}-{{hi}}" match but "10s-" does not.
        return RegexUtil.findMatchResult("^(\\{\\{[^}]+\\}\\}|\\d+)[tsmhdwy]?(-(\\{\\{[^}]+\\}\\}|\\d+)[tsmhdwy]?)?$", value) != null;   //$NON-NLS-1$
    }

}
