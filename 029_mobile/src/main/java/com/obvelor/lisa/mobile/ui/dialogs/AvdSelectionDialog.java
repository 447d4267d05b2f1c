/*
 * Lets the user choose an Android virtual device from a tree. The tree is filled by querying the
 * SDK device source and, when Genymotion is available and supported, the Genymotion source in
 * parallel. getTreeModel() builds and caches the model and collects query failures into the shared
 * errors list; create() and onRefresh() show the first collected error. onRefresh() drops the
 * cached model and refreshes Android.INSTANCE before the base refresh runs, so the next model
 * request queries the sources again.
 */
package com.obvelor.lisa.mobile.ui.dialogs;

import com.obvelor.lisa.mobile.android.Android;
import com.obvelor.lisa.mobile.android.devices.AndroidDevice;
import com.obvelor.lisa.mobile.android.devices.AndroidDeviceContainer;
import com.obvelor.lisa.mobile.android.devices.AndroidDeviceSource;
import com.obvelor.lisa.mobile.android.devices.impl.AndroidDeviceContainerImpl;
import com.obvelor.lisa.mobile.android.devices.impl.GenymotionSourceImpl;
import com.obvelor.lisa.mobile.android.devices.impl.SdkSourceImpl;
import com.obvelor.lisa.mobile.ui.Messages;
import com.obvelor.lisa.mobile.ui.labels.AndroidDeviceLabelProvider;
import com.obvelor.lisa.mobile.ui.labels.LabelProvider;
import com.obvelor.lisa.mobile.ui.tree.ModelTreeFactory;
import com.obvelor.lisa.mobile.ui.tree.TreeCellRendererWithLabelProvider;
import com.obvelor.lisa.mobile.utils.DeviceUtils;
import com.obvelor.lisa.mobile.utils.model.concurrent.CallableQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JFrame;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;

public class AvdSelectionDialog extends TreeSelectionDialog<AndroidDevice> {
    private static final LabelProvider<AndroidDevice> LABEL_PROVIDER = AndroidDeviceLabelProvider.INSTANCE_WITH_NO_VERSION;
    private static final TreeCellRenderer TREE_CELL_RENDERER = new TreeCellRendererWithLabelProvider<AndroidDevice>(LABEL_PROVIDER);

    private static final String MSG_AVD_GENYMOTION = Messages.getString("AvdSelectionDialog.AvdGenymotion"); //$NON-NLS-1$
    private static final String MSG_AVD_ROOT = Messages.getString("AvdSelectionDialog.AvdRoot"); //$NON-NLS-1$
    private static final String MSG_AVD_SDK = Messages.getString("AvdSelectionDialog.AvdSdk"); //$NON-NLS-1$
    private static final String MSG_DESCRIPTION = Messages.getString("AvdSelectionDialog.Description"); //$NON-NLS-1$
    private static final String MSG_LABEL = Messages.getString("AvdSelectionDialog.Label"); //$NON-NLS-1$
    private static final String MSG_TITLE = Messages.getString("AvdSelectionDialog.Title"); //$NON-NLS-1$

	private static final long serialVersionUID = 5962957372130716733L;

    private static final int TIMEOUT = 60;
    private static final TimeUnit TIMEOUT_UNIT = TimeUnit.SECONDS;

    /**
     * Messages from failed or timed-out device queries. The list is cleared before every rebuild
     * of the tree model, and only its first entry is displayed.
     */
    private List<String> errors;
    
    /**
     * Cached model; null means the next getTreeModel() call rebuilds it.
     */
    private TreeModel treeModel;

    public AvdSelectionDialog(JFrame owner) {
        super(owner, null, TREE_CELL_RENDERER, LABEL_PROVIDER);
        errors = new ArrayList<>();
    }

    @Override
    public void create() {
        super.create();

        setTitle(MSG_TITLE);
        setDescription(MSG_DESCRIPTION);
        setLabel(MSG_LABEL);
        // Shows the first error from the model built so far, or clears the error display with
        // null.
        setError((errors.size() == 0) ? null : errors.get(0));
    }

    protected AndroidDevice createDeviceTree(List<String> errors) {
        boolean hasGenymotion = Android.INSTANCE.getGenymotion().isAvailable() && DeviceUtils.isGenymotionSupported();

        AndroidDeviceContainer root = new AndroidDeviceContainerImpl(MSG_AVD_ROOT);
        // Every tree starts with the generic ANY entry directly under the root.
        root.addChild(AndroidDeviceSource.ANY);

        AndroidDeviceContainer sdk = null;
        AndroidDeviceContainer genymotion = null;

        // Without Genymotion, SDK devices hang directly under the root and the tree is flat. With
        // it, the root gets separate SDK and Genymotion branches, each led by its own ANY entry.
        if (!hasGenymotion) {
            sdk = root;
        }
        else {
            sdk = new AndroidDeviceContainerImpl(MSG_AVD_SDK);
            root.addChild(sdk);
            sdk.addChild(AndroidDeviceSource.ANY_SDK);

            genymotion = new AndroidDeviceContainerImpl(MSG_AVD_GENYMOTION);
            root.addChild(genymotion);
            genymotion.addChild(AndroidDeviceSource.ANY_GENYMOTION);
        }

        try {
            // Two threads let the SDK and Genymotion queries run at the same time.
            ExecutorService threadPool = Executors.newFixedThreadPool(2);

            Future<List<AndroidDevice>> futureSdk = null;
            Future<List<AndroidDevice>> futureGenymotion = null;

            futureSdk = threadPool.submit(new CallableQuery(SdkSourceImpl.INSTANCE));

            if (hasGenymotion) {
                futureGenymotion = threadPool.submit(new CallableQuery(GenymotionSourceImpl.INSTANCE));
            }

            threadPool.shutdown();
            // Waits at most 60 seconds in total; a query still running after that is reported
            // as an error by the following get().
            threadPool.awaitTermination(TIMEOUT, TIMEOUT_UNIT);

            if ((sdk != null) && (futureSdk != null)) {
                try {
                    // A query that threw surfaces here as ExecutionException. Its branch then
                    // keeps only its ANY entry, while the other branch can still be filled.
                    for (AndroidDevice d: futureSdk.get(0, TIMEOUT_UNIT)) {
                        sdk.addChild(d);
                    }
                }
                catch (ExecutionException | TimeoutException e) {
                    errors.add(getErrorMessage(e));
                }
            }

            if ((genymotion != null) && (futureGenymotion != null)) {
                try {
                    for (AndroidDevice d: futureGenymotion.get(0, TIMEOUT_UNIT)) {
                        genymotion.addChild(d);
                    }
                }
                catch (ExecutionException | TimeoutException e) {
                    errors.add(getErrorMessage(e));
                }
            }
        }
        catch (InterruptedException e) {
            // Interruption skips the remaining result collection, but the tree built so far is
            // still returned.
            errors.add(getErrorMessage(e));
        }

        return root;
    }

    protected TreeModel createTreeModel(List<String> errors) {
        AndroidDevice rootDevice = createDeviceTree(errors);
        DefaultMutableTreeNode rootNode = ModelTreeFactory.INSTANCE.createTree(rootDevice);
        TreeModel model = new DefaultTreeModel(rootNode);
        return model;
    }

    /**
     * Follows getCause() to the innermost exception, so an ExecutionException wrapping an
     * IOException yields the IOException.
     */
    protected Throwable getRootCause(Throwable t) {
        Throwable cause = t;

        while (cause.getCause() != null) {
            cause = cause.getCause();
        }

        return cause;
    }

    private String getErrorMessage(Throwable t) {
        Throwable root = getRootCause(t);
        String msg = root.getLocalizedMessage();
        // Falls back to toString() when the root cause has no message; for example, a bare
        // NullPointerException gives its class name.
        return (msg != null && !msg.isEmpty()) ? msg : root.toString();
    }

	@Override
	protected TreeModel getTreeModel() {
		// Returning the cached model keeps repeated calls from re-running the device queries.
		if (treeModel != null) return treeModel;
		
		// Cleared first so that errors from an earlier build are not shown again.
		errors.clear();
		treeModel = createTreeModel(errors);
		return treeModel;
	}

	@Override
	protected void onRefresh() {
		// Dropping the cache makes the next getTreeModel() query the sources again once
		// Android.INSTANCE has been refreshed.
		treeModel = null;
		Android.INSTANCE.refresh();
		super.onRefresh();
        // Read after the base refresh so that errors collected by then are shown; with none, the
        // error display is cleared.
        setError((errors.size() == 0) ? null : errors.get(0));
	}
}
