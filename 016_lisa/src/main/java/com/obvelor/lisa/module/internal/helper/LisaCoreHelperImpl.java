package com.obvelor.lisa.module.internal.helper;

import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.annotations.processors.persistence.ModuleInfo;
import com.obvelor.lisa.app.Module;
import com.obvelor.lisa.app.ModuleManager;
import com.obvelor.lisa.app.helpers.LisaCoreHelper;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.util.Dependencies;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

import javax.swing.ImageIcon;

/**
 * The core implementation of {@link LisaCoreHelper}, registered in
 * {@link com.obvelor.lisa.app.helpers.ModuleUtils}: the modules come from the
 * {@link ModuleManager} (the {@code @Module} classes of the extension metadata), icons and
 * resources from the {@link ResourceLoader}.
 */
public class LisaCoreHelperImpl implements LisaCoreHelper {

    @Override
    public ClassLoader getClassLoader() {
        return Dependencies.getClassLoader();
    }

    @Override
    public boolean isGUI() {
        return LicenseHelper.isGUI();
    }

    @Override
    @SuppressWarnings("deprecation")
    public ImageIcon loadIconNoDefault(String loc, boolean noChange) {
        return ResourceLoader.loadIconNoDefault(loc, noChange);
    }

    @Override
    public Module[] getModules() {
        return ModuleManager.getManager().getModules();
    }

    @Override
    public Class<?> getResourceLoaderClass() {
        return ResourceLoader.class;
    }

    @Override
    public ModuleInfo[] getModuleInfos() {
        return ModuleManager.getManager().getModuleInfos();
    }

    /**
     * The CPU load of this JVM and of the whole machine, in percent (-1 where the platform does
     * not tell).
     */
    @Override
    public String getCPUInfo() {
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        int jvmLoad = -1;
        int overallLoad = -1;
        if (os instanceof com.sun.management.OperatingSystemMXBean) {
            com.sun.management.OperatingSystemMXBean sunOs = (com.sun.management.OperatingSystemMXBean) os;
            jvmLoad = percent(sunOs.getProcessCpuLoad());
            overallLoad = percent(sunOs.getCpuLoad());
        }
        return ModuleLegacy.resources.get("com.obvelor.lisa.reporting.internal.helpers.UtilsHelperImpl.str.1", jvmLoad,
                overallLoad);
    }

    private static int percent(double load) {
        return load < 0 ? -1 : (int) Math.round(load * 100);
    }
}
