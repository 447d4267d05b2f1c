/*
 * Base for editors that run a method against a test node and can also sit inside an explorer;
 * explorer mode is on exactly when an end point updater has been set.
 */
package com.ca.l2w;

import com.ca.sv.bundle.BundleTransaction;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.TestNodeInfo;

import java.util.List;

public abstract class ExplorerEditor extends CustomEditor {
    public abstract TestNodeInfo execute(String method, Runnable onSuccess, Runnable onFailure);
    public abstract void update(TestNodeInfo tni);
    public abstract List<? extends String> getMethods();
    public abstract void setMethod(String method);
    public abstract boolean accept(Controller controller);
    public abstract boolean accept(BundleTransaction bt);
    public abstract TestNodeInfo cloneTestNodeInfo();

    /**
     * Null until setExplorerMode is given a non-null updater; isExplorer reads this field, and
     * passing null turns the mode off again.
     */
    private Explorer.EndPointUpdater updater;

    /**
     * Puts the editor in the explorer, which is told of the end points the editor changes.
     */
    public void setExplorerMode(Explorer.EndPointUpdater updater) {
        this.updater = updater;
    }

    public boolean isExplorer() {
        return updater != null;
    }

    public Explorer.EndPointUpdater getUpdater() {
        return updater;
    }
}
