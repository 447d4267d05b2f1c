package com.obvelor.lisa.remote.transactions.interceptors;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

import java.util.Properties;

/**
 * Eclipse specific intercept to protect this class from the Eclipse Equinox class loader.
 */
public class EclipseInterceptor extends AbstractInterceptor {

    private static final String OSGI_FRAMEWORK = "org.eclipse.osgi.framework.internal.core.Framework";
    private static final String    SET_BOOT_DELEGATION   = "setBootDelegation";
    private static final String    BOOT_DELEGATION       = "org.osgi.framework.bootdelegation";
    private static final String    BOOT_PACKAGES         = "com.obvelor.*";

    protected void loadRules() {
        // Hooks the no-argument setBootDelegation so the delegation property can be amended before
        // the framework reads it.
        Rules.addIntercept(OSGI_FRAMEWORK, SET_BOOT_DELEGATION, "()V", false);
    }

    public boolean alwaysDispatch(Object src, String spec, String clazz, String method) {
        return OSGI_FRAMEWORK.equals(spec);
    }

    public boolean block(boolean wayIn, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
        if (OSGI_FRAMEWORK.equals(spec) && SET_BOOT_DELEGATION.equals(method)) {
            if (wayIn) {
                Wrapper wrapper = new Wrapper(src);
                Properties props = (Properties) wrapper.get("properties");
                String bootPackages = props.getProperty(BOOT_DELEGATION, "");
                // Only prepends when the pattern is absent, so repeated calls never duplicate it;
                // an empty property yields "com.obvelor.*," with a trailing comma.
                if (bootPackages.indexOf(BOOT_PACKAGES) == -1) {
                    props.setProperty(BOOT_DELEGATION, BOOT_PACKAGES + "," + bootPackages);
                }
            }
            // Any call on this method is sunk, whether entering or leaving; other methods fall
            // through unblocked.
            return true;
        }
        return false;
    }
}
