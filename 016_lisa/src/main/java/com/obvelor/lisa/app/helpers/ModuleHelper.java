package com.obvelor.lisa.app.helpers;

/**
 * tagging interface that marks a class as a module helper.  lisa helpers are the way modules can wire to the LISA system
 * a helper is supposed to be a facade for a module to get to specific features and functions through LISA that it needs access to.
 *
 * implemented classes should have a static member that contains a string to point to the implementation class that should be created
 * from com.obvelor.lisa.app.helpers.ModuleUtils.getModuleHelper(helperClass)
 *
 * example: LisaCoreHelper contains "public static final String HELPER_IMPL_CLASS_NAME = "com.obvelor.lisa.module.internal.helper.LisaCoreHelperImpl""
 *
 * note: these classes should only contain stable api that you are sure will not change in future versions
 */
public interface ModuleHelper {
}
