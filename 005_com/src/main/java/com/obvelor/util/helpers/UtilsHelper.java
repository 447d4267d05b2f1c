package com.obvelor.util.helpers;

import com.obvelor.lisa.app.helpers.ModuleHelper;
import com.obvelor.util.test.Assertion;
import com.obvelor.util.test.FilterInterface;

/**
 * What the utility library's advisors ask of the test model, provided by a module helper
 * (see {@code ModuleUtils.getModuleHelper}).
 */
public interface UtilsHelper extends ModuleHelper {

    /**
     * Tells whether the filter is safe to share between threads, appending an explanation for the
     * user to the buffer.
     *
     * @return true if the filter is thread safe
     */
    boolean isFilterInterfaceThreadSafe(FilterInterface filter, StringBuilder sb);

    /**
     * @return true if the assertion only waits on purpose (sleeps by script), so its run time
     *         should not be reported
     */
    boolean ignoreSleepingAssertByScript(Assertion assertion);
}
