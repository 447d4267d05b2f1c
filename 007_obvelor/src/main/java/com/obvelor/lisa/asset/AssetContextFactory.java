package com.obvelor.lisa.asset;

import com.obvelor.lisa.asset.ui.EditorContext;
import com.obvelor.lisa.test.TestExec;

/**
 * Makes the {@link AssetContext}s of the program: the root context, the contexts of a test run
 * (through its {@link AssetRuntimeManager}), discovery and editor contexts.
 */
public interface AssetContextFactory {

    /**
     * @return the context with the program's database, registries and global runtime.
     */
    AssetContext getRootAssetContext();

    /**
     * @return the runtime manager of the run, made on first request.
     */
    AssetRuntimeManager getAssetRuntimeManager(TestExec testExec);

    /**
     * @return the model scope context of the run.
     */
    AssetContext getRuntimeModelScopeAssetContext(TestExec testExec);

    /**
     * @return a context with a database of its own, in which found assets are collected apart from
     *         the base context's database (whose assets it does not see).
     */
    AssetContext createDiscoveryAssetContext(AssetContext base);

    /**
     * @return a discovery context based on the root context.
     */
    AssetContext createDiscoveryAssetContext();

    /**
     * @return a context like the given one, serving the editor.
     */
    AssetContext addEditorContext(AssetContext context, EditorContext editorContext);

    /**
     * Closes everything the run opened and forgets its runtime manager.
     */
    void destroyAssetContextState(TestExec testExec);

    /**
     * Gives the child run (e.g. one thread of a run) a runtime manager of its own below the parent
     * run's: the child shares the parent's model-scope instances but has its own step contexts.
     *
     * @return the child's manager.
     */
    AssetRuntimeManager forkChildRuntimeManager(TestExec parentTestExec, TestExec childTestExec);
}
