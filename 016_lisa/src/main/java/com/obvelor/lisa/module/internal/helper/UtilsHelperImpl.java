package com.obvelor.lisa.module.internal.helper;

import com.obvelor.lisa.test.AssertByScript;
import com.obvelor.util.helpers.UtilsHelper;
import com.obvelor.util.module.ModuleITKOUtils;
import com.obvelor.util.test.Assertion;
import com.obvelor.util.test.FilterInterface;

/**
 * The core implementation of {@link UtilsHelper}, registered in
 * {@link com.obvelor.lisa.app.helpers.ModuleUtils}: answers the advisors from the test model's own filters
 * and assertions.
 */
public class UtilsHelperImpl implements UtilsHelper {

    @Override
    public boolean isFilterInterfaceThreadSafe(FilterInterface filter, StringBuilder sb) {
        boolean safe = filter instanceof com.obvelor.lisa.test.FilterInterface
                && ((com.obvelor.lisa.test.FilterInterface) filter).isThreadSafe();
        if (!safe) {
            sb.append(ModuleITKOUtils.resources.get("autogen.util.advice.FilterRuntimeAdvice.str.3"));
        }
        return safe;
    }

    @Override
    public boolean ignoreSleepingAssertByScript(Assertion assertion) {
        if (!(assertion instanceof AssertByScript)) {
            return false;
        }
        String script = ((AssertByScript) assertion).getScript();
        return script != null && script.contains("sleep");
    }
}
