/*
 * Builds, once, the list of module descriptions found in the extension metadata, ordered so that
 * each one comes after the keys it depends on, and creates one instance per described class
 * through the shared class loader. One lazily created manager serves the whole process, and each
 * getter fills its cached list on first use only. getModules goes through getModuleInfos, so
 * asking for modules also triggers description discovery. Descriptions rejected by the ordering
 * step and classes that fail to load are reported on the console instead of thrown.
 */
package com.obvelor.lisa.app;

import com.obvelor.lisa.annotations.processors.persistence.ModuleInfo;
import com.obvelor.lisa.extensions.ExtensionMetaData;
import com.obvelor.util.Dependencies;
import com.obvelor.util.GraphUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A service which discovered {@link Module} instances.
 */
public final class ModuleManager {

    /**
     * Created by the first getManager call; the synchronized getter keeps concurrent first calls
     * from creating two managers.
     */
    private static ModuleManager manager;

    /**
     * Null until the first getModuleInfos call; nothing shown resets it, so discovery runs once.
     */
    private List<ModuleInfo> moduleInfos;
    /**
     * Null until the first getModules call; holds only the classes that loaded and instantiated
     * without error.
     */
    private List<Module> modules;

    private ModuleManager() {
    }

    public static synchronized ModuleManager getManager() {
        if (manager == null) {
            manager = new ModuleManager();
        }
        return manager;
    }

    /**
     * Returns the array of all discovered {@link ModuleInfo} instances in this
     * CL. The result is sorted according to the {@link ModuleInfo#getDepends()}
     * values.
     */
    public synchronized ModuleInfo[] getModuleInfos() {
        if (moduleInfos == null) {
            discoverInfos();
        }
        // A fresh array is returned each call, so callers cannot reorder the cached list.
        return moduleInfos.toArray(new ModuleInfo[moduleInfos.size()]);
    }

    /**
     * Returns the array of all discovered {@link Module} instances in this CL.
     * The result is sorted according to the {@link ModuleInfo#getDepends()}
     * values.
     */
    public synchronized Module[] getModules() {
        if (modules == null) {
            discover();
        }
        return modules.toArray(new Module[modules.size()]);
    }

    private void discoverInfos() {
        // Copied so the same snapshot can be walked twice, once for ordering and once for the
        // fallback.
        List<ModuleInfo> infos = new ArrayList<ModuleInfo>(ExtensionMetaData.getExtensionMetaData().getInfosForType(
                ModuleInfo.class));
        moduleInfos = new LinkedList<ModuleInfo>();
        LinkedList<ModuleInfoWrapper> infoWrappers = new LinkedList<ModuleInfoWrapper>();
        for (ModuleInfo info : infos) {
            try {
                // addBeforeAfter inserts the wrapper into infoWrappers so its dependency keys come
                // first; an IllegalStateException affects only this description, and the loop goes
                // on with the rest.
                GraphUtils.addBeforeAfter(infoWrappers, new ModuleInfoWrapper(info));
            } catch (IllegalStateException e) {
                System.out.println("Unable to add [" + info.getKey() + "] because it would have caused a"
                        + " circular dependency");
            }
        }

        for (ModuleInfoWrapper infoWrapper : infoWrappers) {
            moduleInfos.add(infoWrapper.getInfo());
        }
        // Every description the ordering step rejected is appended after the ordered ones, in
        // metadata order, so none is dropped; membership uses the description's equals.
        for (ModuleInfo info : infos) {
            if (!moduleInfos.contains(info)) {
                System.out.println("Had to fall back and add " + info.getKey() + " manually due to circular dependency");
                moduleInfos.add(info);
            }
        }
        if (moduleInfos.size() == 0) {
            System.out.println("We were unable to discover any Modules. This will likely cause major issues with LISA Workstation.");
        }
    }

    private void discover() {
        modules = new LinkedList<Module>();

        List<String> moduleClassNames = new ArrayList<String>();
        // Calling the synchronized getter here is allowed because the lock is already held by
        // getModules and is reentrant.
        for (ModuleInfo info : getModuleInfos()) {
            moduleClassNames.add(info.getAnnotatedClass());
        }

        String[] modulesClassNames = moduleClassNames.toArray(new String[moduleClassNames.size()]);

        for (String modulesClassName : modulesClassNames) {
            try {
                // Passing true runs the class's static initializers while it loads.
                Class<? extends Module> type = (Class<? extends Module>) Class.forName(modulesClassName, true, Dependencies.getClassLoader());
                modules.add(type.newInstance());
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | RuntimeException
                    | LinkageError e) {
                System.err.println("Unable to load module class for [" + modulesClassName + "] " + e);
                e.printStackTrace();
            }
        }
    }

    private static class ModuleInfoWrapper implements GraphUtils.BeforeAfter {

        private ModuleInfo info;
        private final Set<String> after;

        ModuleInfoWrapper(ModuleInfo info) {
            this.info = info;
            // Duplicate dependency keys collapse into one entry.
            after = new HashSet<String>(Arrays.asList(info.getDepends()));
        }

        public ModuleInfo getInfo() {
            return info;
        }

        @Override
        public String getOrderName() {
            return info.getKey();
        }

        @Override
        public Set<String> getOrderThisAfter() {
            return after;
        }

        @Override
        public Set<String> getOrderThisBefore() {
            // Null means this description asks to come before nothing.
            return null;
        }
    }
}
