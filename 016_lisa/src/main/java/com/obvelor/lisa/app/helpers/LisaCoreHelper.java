/*
 * Declares the core facade that a module obtains through
 * ModuleUtils.getModuleHelper(LisaCoreHelper.class), which creates and caches an instance of the
 * class registered under this interface's name.
 */
package com.obvelor.lisa.app.helpers;

import com.obvelor.lisa.annotations.processors.persistence.ModuleInfo;
import com.obvelor.lisa.app.Module;

import javax.swing.ImageIcon;

/**
 * module wiring for LISA
 */
public interface LisaCoreHelper extends ModuleHelper {
    /**
     * ModuleUtils looks up its own registration, not this constant, so the two class names must
     * match.
     */
    static final String HELPER_IMPL_CLASS_NAME = "com.obvelor.lisa.module.internal.helper.LisaCoreHelperImpl";

    public ClassLoader getClassLoader();

    public boolean isGUI();

    public ImageIcon loadIconNoDefault(String loc, boolean noChange);

    public Module[] getModules();

    public Class<?> getResourceLoaderClass();

    public ModuleInfo[] getModuleInfos();

    public String getCPUInfo();
}
