package com.obvelor.util.cpdlg.scan;

import com.obvelor.util.Dependencies;
import com.obvelor.util.HotDeployClassLoader;
import com.obvelor.util.StrUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to get & manipulate the classpath
 *
 */
public final class ScanUtils {

    /**
     * Checks whether the archive has a cached entry in the hot deploy directory
     */
    public static boolean isInHotDeploy(String archive) {
        // Example: hot deploy path "/hd/" and archive "a.jar" give the prefix "/hd/.cache/a.jar."
        // for matching cached entries.
        String path = getHotDeployPath() + ".cache" + File.separator + archive + ".";
        String[] entries = getHDEntities();
        if ( entries != null ) {
            for ( String entry : entries ) {
                if ( entry.startsWith(path) ) {
                    return true;
                }
            }
        }

        return false;
    }

    public static String qualifyToHotDeploy(String archive) {
        return getHotDeployPath() + archive;
    }

    private static String getHotDeployPath() {
        ClassLoader loader = Dependencies.getClassLoader();
        String path = "";

        if ( loader instanceof HotDeployClassLoader ) {
            path = ((HotDeployClassLoader) loader).getHotDeployPath();
        }

        return path;
    }

    /**
     * Returns the contents of the hot deploy directory
     *
     * @return The contents
     */
    private static String[] getHDEntities() {
        ClassLoader loader = Dependencies.getClassLoader();

        if ( loader instanceof HotDeployClassLoader ) {
            return((HotDeployClassLoader) loader).getHotDeployEntities();
        }

        return null;
    }

    /**
     * Fetches the classpath
     *
     * @return The classpath
     */
    public static String[] getClassPath() {
        return getEntries(true, true, true);
    }

     /**
     * Fetches the hd classpath
     *
     * @return The classpath
     */
    public static String[] getHDClassPath() {
        return getEntries(false, true, false);
    }

    private static String[] getEntries(boolean jvm, boolean hd, boolean cl) {
        List<String> list = new ArrayList<String>();
        // The working directory is excluded from every list; if it cannot be canonized include
        // throws on cwd.equals.
        String cwd = canonize(".");

        if ( jvm ) {
            gatherJVMClassPathEntries(list, cwd);
        }

        if ( hd ) {
            gatherHotDeployEntries(list, cwd);
        }

        if ( cl ) {
            gatherClassLoaderEntries(list, cwd);
        }

        return list.toArray(new String[list.size()]);
    }

    private static void gatherJVMClassPathEntries(List<String> list, String cwd) {
        String classpath = System.getProperty("java.class.path");
        if ( classpath != null ) {
            // pathSeparator is a regex for split; the platform values ":" and ";" have no special
            // meaning.
            String[] pieces = classpath.split(File.pathSeparator);
            for ( String piece : pieces ) {
                include(list, piece, cwd);
            }
        }
    }

    private static void gatherHotDeployEntries(List<String> list, String cwd) {
        String[] entries = getHDEntities();
        if ( entries != null ) {
            for ( String entry : entries ) {
                include(list, entry, cwd);
            }
        }
    }

     private static void gatherClassLoaderEntries(List<String> list, String cwd) {
        ClassLoader loader = ScanUtils.class.getClassLoader();
        URL[] urls;

        while ( loader != null ) {
            urls = null;

            if ( loader instanceof HotDeployClassLoader ) {
                urls = ((HotDeployClassLoader) loader).getURLs();
            } else if ( loader instanceof URLClassLoader ) {
                urls = getURLsFromLoader((URLClassLoader)loader);
            }

            if ( urls != null ) {
                for ( URL url : urls ) {
                    // URL.getFile keeps percent escapes, so escaped paths may not exist on disk
                    // and are then dropped.
                    include(list, url.getFile(), cwd);
                }
            }

            // Walks up the parent chain so that the entries of every ancestor loader are collected
            // as well.
            loader = loader.getParent();
        }
    }

    /**
     * Reads the URLs of a URLClassLoader through its private "ucp" field
     *
     * @param loader The URLClassLoader
     *
     * @return The URL entries, or null if they cannot be read
     */
    private static URL[] getURLsFromLoader(URLClassLoader loader) {
        URL[] result = null;

        try {
            // Reflective access to the private field fails on runtimes that refuse it; null is
            // returned and the loader is skipped.
            Field field = URLClassLoader.class.getDeclaredField("ucp");
            field.setAccessible(true);
            Object object = field.get(loader);
            if ( object != null ) {
                Method method = object.getClass().getMethod("getURLs");
                result = (URL[]) method.invoke(object);
            }
        } catch ( Throwable th ) {
            // nothing to do... clearly we're not meant to be here
        }

        return result;
    }

    /**
     * Checks if an entry is to be added to the classpath
     *
     * @param list The list to store result in
     * @param path The path to check
     * @param cwd The cwd
     */
    private static void include(List<String> list, String path, String cwd) {
        if ( !StrUtil.isEmpty(path) ) {
            path = canonize(path);
        }

        // Checked again because canonize returns null for paths that do not exist.
        if ( !StrUtil.isEmpty(path) && !cwd.equals(path) ) {
            // The list keeps first-seen order and holds no duplicates.
            if ( !list.contains(path) ) {
                list.add(path);
            }
        }
    }

    /**
     * Normalizes a string path to the canonical filesystem path
     *
     * @param path The path to canonize
     *
     * @return The canon path
     */
    public static String canonize(String path) {
        return  canonize(new File(path));
    }

    /**
     * Normalizes a file to the canonical filesystem path
     *
     * @param file The file to canonize
     *
     * @return The canon path
     */
    public static String canonize(File file) {
        // Non-existent paths yield null, which every caller must handle.
        if ( file.exists() ) {
            try {
                return file.getCanonicalPath();
            } catch ( Throwable th ) {
                // Falls back to the absolute path when the canonical path cannot be resolved.
                return file.getAbsolutePath();
            }
        }
        return null;
    }

}
