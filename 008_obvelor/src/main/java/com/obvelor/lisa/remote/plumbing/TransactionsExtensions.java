package com.obvelor.lisa.remote.plumbing;

import com.obvelor.lisa.remote.utils.ExtensionUtils;
import com.obvelor.lisa.remote.utils.ExtensionWatcher;
import com.obvelor.lisa.remote.utils.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The broker extensions currently installed: loaded from the extension jars of the agent
 * directory, and reloaded or dropped as those jars change.
 */
public final class TransactionsExtensions {
    private static final Log s_logger = Log.getLogger(TransactionsExtensions.class.getName());

    private static final Map<String, IAssemblyExtension> s_extensions = new LinkedHashMap<String, IAssemblyExtension>();
    private static volatile List<IAssemblyExtension> s_list = new ArrayList<IAssemblyExtension>();
    private static boolean s_loaded;

    private TransactionsExtensions() {
    }

    /** Starts following the extension jars, once. */
    public static synchronized void loadExtensions() {
        if (s_loaded) {
            return;
        }
        s_loaded = true;
        ExtensionUtils.addWatcher(new ExtensionWatcher() {
            public void onExtensionAdded(String path, String extension) {
                load(path, extension);
            }

            public void onExtensionModified(String path, String extension) {
                load(path, extension);
            }

            public void onExtensionDeleted(String path, String extension) {
                synchronized (s_extensions) {
                    if (s_extensions.remove(path) != null) {
                        s_logger.info("Removed broker extension " + path);
                        s_list = new ArrayList<IAssemblyExtension>(s_extensions.values());
                    }
                }
            }
        });
        ExtensionUtils.runLoopNow();
    }

    private static void load(String path, String extension) {
        IAssemblyExtension ext = ExtensionUtils.getExtensionForExt(path, extension);
        if (ext == null) {
            return;
        }
        synchronized (s_extensions) {
            s_extensions.put(path, ext);
            s_list = new ArrayList<IAssemblyExtension>(s_extensions.values());
        }
        s_logger.info("Loaded broker extension " + extension + " from " + path);
    }

    /** The installed extensions. */
    public static List<IAssemblyExtension> getExtensions() {
        return s_list;
    }
}
