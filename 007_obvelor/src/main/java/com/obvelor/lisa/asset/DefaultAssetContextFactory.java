package com.obvelor.lisa.asset;

import com.obvelor.lisa.asset.ui.EditorContext;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.ManagedState;
import com.obvelor.lisa.test.TestExec;

import java.util.HashMap;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The program's {@link AssetContextFactory}. The root context holds the program's asset database,
 * the class registries (from the plug-ins' extension metadata) and the global runtime; each test
 * run gets an {@link AssetRuntimeManager} of its own.
 */
public class DefaultAssetContextFactory implements AssetContextFactory {

    private static final String PROP_RUNTIME_MANAGER = "lisa.hidden.asset.runtimeManager";

    private static DefaultAssetContextFactory instance;

    private AssetContext rootContext;
    private final Map<TestExec, AssetRuntimeManager> managers = new WeakHashMap<TestExec, AssetRuntimeManager>();
    private final Map<String, AssetContext> configContexts = new HashMap<String, AssetContext>();
    private int discoveryCount;

    protected DefaultAssetContextFactory() {
    }

    public static synchronized DefaultAssetContextFactory getInstance() {
        if (instance == null) {
            instance = new DefaultAssetContextFactory();
        }
        return instance;
    }

    public synchronized AssetContext getRootAssetContext() {
        if (rootContext == null) {
            PrefixRegistry prefixes = new PrefixRegistry();
            rootContext = new AssetContextImpl(new RootDatabase("config"), new AssetClassRegistryImpl(), new PayloadClassRegistryImpl(),
                    new OperationClassRegistryImpl(), new LocalAssetRuntime(null, RuntimeScope.GLOBAL, AssetRuntimeManager.SCOPE_RUNTIME_POLICY, "global"),
                    prefixes, prefixes);
        }
        return rootContext;
    }

    public AssetRuntimeManager getAssetRuntimeManager(TestExec testExec) {
        AssetContext root = getRootAssetContext();
        synchronized (managers) {
            AssetRuntimeManager manager = managers.get(testExec);
            if (manager == null) {
                manager = new AssetRuntimeManager(root, "model " + System.identityHashCode(testExec));
                managers.put(testExec, manager);
                destroyWithTest(testExec);
            }
            return manager;
        }
    }

    /**
     * @return the context of the assets of the configurations (root to leaf): a database of their
     *         own for each configuration chain, made on first request.
     */
    public AssetContext getConfigAssetContext(Configuration[] configurations) {
        StringBuilder key = new StringBuilder("config");
        if (configurations != null) {
            for (Configuration configuration : configurations) {
                key.append('.').append(configuration == null ? "" : configuration.getName());
            }
        }
        AssetContext root = getRootAssetContext();
        synchronized (configContexts) {
            AssetContext context = configContexts.get(key.toString());
            if (context == null) {
                context = new AssetContextImpl(root, new MemoryAssetDatabase(key.toString()), null, null, null, null, null, null);
                configContexts.put(key.toString(), context);
            }
            return context;
        }
    }

    public AssetContext getRuntimeModelScopeAssetContext(TestExec testExec) {
        return getAssetRuntimeManager(testExec).getModelContext();
    }

    public AssetContext createDiscoveryAssetContext(AssetContext base) {
        int n;
        synchronized (this) {
            n = ++discoveryCount;
        }
        return new AssetContextImpl(base != null ? base : getRootAssetContext(), new MemoryAssetDatabase("discovery" + n), null, null, null,
                null, null, null);
    }

    public AssetContext createDiscoveryAssetContext() {
        return createDiscoveryAssetContext(getRootAssetContext());
    }

    public AssetContext addEditorContext(AssetContext context, EditorContext editorContext) {
        return new AssetContextImpl(context != null ? context : getRootAssetContext(), editorContext);
    }

    private void destroyWithTest(TestExec testExec) {
        if (testExec != null) {
            // the run's assets are closed when the test ends (TestExec destroys its managed state)
            testExec.setStateValue(PROP_RUNTIME_MANAGER, new ManagedState() {
                @Override
                public void destroy(TestExec ts) {
                    destroyAssetContextState(ts);
                }
            }, false);
        }
    }

    public AssetRuntimeManager forkChildRuntimeManager(TestExec parentTestExec, TestExec childTestExec) {
        AssetRuntimeManager parent = getAssetRuntimeManager(parentTestExec);
        AssetRuntimeManager child = new AssetRuntimeManager(parent.getModelContext(),
                parent.getName() + " fork " + System.identityHashCode(childTestExec));
        AssetRuntimeManager old;
        synchronized (managers) {
            old = managers.put(childTestExec, child);
        }
        destroyWithTest(childTestExec);
        if (old != null && old != parent) {
            old.close();
        }
        return child;
    }

    public void destroyAssetContextState(TestExec testExec) {
        AssetRuntimeManager manager;
        synchronized (managers) {
            manager = managers.remove(testExec);
        }
        if (manager != null) {
            manager.close();
        }
    }

    /**
     * The root database. A URL names the database that stores its asset ({@code <name>://...}): an
     * asset this database does not hold, under a URL naming a configuration database of the
     * factory, is looked up there, so a run (over the root context) finds the assets saved in its
     * configurations.
     */
    private class RootDatabase extends MemoryAssetDatabase {

        RootDatabase(String name) {
            super(name);
        }

        /** The database of the configuration context the URL names, null when the factory has none. */
        private AssetDatabase configDatabase(String url) {
            int end = url == null ? -1 : url.indexOf("://");
            if (end < 0) {
                return null;
            }
            synchronized (configContexts) {
                AssetContext owner = configContexts.get(url.substring(0, end));
                return owner == null ? null : owner.getAssetDatabase();
            }
        }

        @Override
        public Asset<?> loadAsset(AssetContext context, String url) throws LisaException {
            AssetDatabase owner = super.getAssetInfo(context, url) == null ? configDatabase(url) : null;
            return owner != null ? owner.loadAsset(context, url) : super.loadAsset(context, url);
        }

        @Override
        public AssetInfo getAssetInfo(AssetContext context, String url) {
            AssetInfo info = super.getAssetInfo(context, url);
            AssetDatabase owner = info == null ? configDatabase(url) : null;
            return owner != null ? owner.getAssetInfo(context, url) : info;
        }
    }
}
