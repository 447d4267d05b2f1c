/*
 * Loads classes and resources from a hot deploy directory by copying each archive found there into
 * a private cache and putting the copies, not the originals, on the class path. Construction
 * normalizes the path, can attach a DirectoryWatcher, then runs setupPath, which expands EAR files
 * into sibling directories, lists jars, zips and exploded directories, and reconciles them with a
 * tab-separated database under .cache while holding an OS file lock on .cachelock. Cache copies
 * get random suffixes; stale copies are deleted. Each loader registers with HotDeployManager, and
 * the reset and getLatest calls delegate to it. putInHotDeployPath writes a new archive in, caches
 * it and resets the loader if the name was already there.
 */
package com.obvelor.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

public class HotDeployClassLoader extends URLClassLoader {

    private static Logger cat = Logger.getLogger("com.obvelor.util.HotDeployClassLoader");

    /**
     * Skips names starting with a dot, so the cache cleanup in setupPath leaves .cachedb and
     * .cachelock alone.
     */
    private static final FileFilter NON_DOT_FILES = new FileFilter() {
        public boolean accept(File f) {
            return !f.getName().startsWith(".");
        }
    };

    /**
     * The leading dot lets getAllPathEntities(String) skip the cache directory when listing the
     * hot deploy directory.
     */
    public static final String CACHE_DIR = ".cache";
    /**
     * Holds one CacheDBEntry per line, in the tab-separated layout read and written by that class.
     */
    public static final String CACHEDB_FILE = ".cachedb";
    /**
     * Locked through FileChannel.tryLock around every read and write of the cache database, so
     * processes sharing the directory take turns.
     */
    public static final String CACHELOCK_FILE = ".cachelock";

    /**
     * Holds the URLs given to the constructor plus those added through addURL, such as directories
     * found in setupPath; cache copies added through addURL0 are not recorded here.
     */
    private List<URL> extraURLs;
    /**
     * Guarded by pathLock; once set up from the constructor it ends with a separator, which
     * putInHotDeployPath0 needs because it joins path and name by plain concatenation.
     */
    private String path;
    private Object pathLock = new Object();
    /**
     * Created lazily by getNewRandom on first use.
     */
    private SecureRandom CACHE_RANDOM;
    private DirectoryWatcher watcher;
    /**
     * Shared by all instances, so every loader in the JVM gets a distinct uid for log messages.
     */
    private static final Object uidLock = new Object();
    private static long uidCounter = 0;
    //ExtensionFilter declaration
    private static FileFilter ff = new ExtensionFilter
    (new String[]{".jar", ".zip", System.getProperty("lisa.earsubdir.endingnamepart", "-contents")});
    /**
     * Used by the watcher: on top of the archive types it also reacts to .properties and .class
     * files. The last suffix is the ending that createEarDirectory gives to exploded EAR
     * directories.
     */
    private static FileFilter ffDw = new ExtensionFilter
    (new String[]{".properties", ".class", ".jar", ".zip", System.getProperty("lisa.earsubdir.endingnamepart", "-contents")});
    /**
     * Finds the EAR files that extractFromAllEarFile expands before the class path is built.
     */
    private static FileFilter ffEar = new ExtensionFilter
    (new String[]{".ear"});
    private long uid;
    private DirectoryWatchI watcherAction;

    public static FileFilter getJarZipFileFiler() {
        return ff;
    }

    /**
     * Builds a loader with no extra URLs and no watcher.
     */
    public HotDeployClassLoader(ClassLoader parent, String hotDeployPath) {
        this(parent, new URL[0], hotDeployPath, null);
    }

    public HotDeployClassLoader(ClassLoader parent, String hotDeployPath, DirectoryWatchI watcherAction) {
        this(parent, new URL[0], hotDeployPath, watcherAction);
    }

    /**
     * The path must be normalized before the watcher and setupPath read it through
     * getHotDeployPath. Registration with the manager comes last, after all URLs are in place.
     */
    protected HotDeployClassLoader(ClassLoader parent, URL[] urls, String hotDeployPath, DirectoryWatchI watcherAction) {
        super(urls == null ? new URL[0] : urls, parent == null ? null : parent);

        // save other urls for reparse later...
        extraURLs = new ArrayList<URL>();
        if (urls != null) {
            for (URL url : urls) {
                extraURLs.add(url);
            }
        }

        // to help debugging
        synchronized (uidLock) {
            // Read and increment happen under uidLock, because the constructor can run on several
            // threads at once.
            uid = uidCounter++;
        }
        if (cat.isDebugEnabled()) {
            cat.debug("New HotDeployClassLoader (" + uid + "): " + toString());
        }

        setupHotDeployPath(hotDeployPath);

        if (watcherAction != null) {
            this.watcherAction = watcherAction;
            // Created but not started; startWatching must be called to begin polling.
            watcher = new DirectoryWatcher(new File(getHotDeployPath()), this.watcherAction, 5, ffDw, false);
        }

        setupPath(getHotDeployPath());

        // Registering lets HotDeployManager.reset and getLatestClassLoader find this loader later.
        HotDeployManager.getInstance().insert(this);
    }

    /**
     * Each watcher method below does nothing when the loader was built without a watcher action.
     */
    public void startWatching() {
        if (watcher != null) {
            watcher.startWatching(5);
        }
    }

    public void stopWatching() {
        if (watcher != null) {
            watcher.stopWatching();
        }
    }

    public void pauseWatching() {
        if (watcher != null) {
            watcher.pauseWatching(true);
        }
    }

    public void unpauseWatching() {
        if (watcher != null) {
            watcher.pauseWatching(false);
        }
    }

    /**
     * Reports true when there is no watcher, so putInHotDeployPath decides there is nothing to
     * unpause.
     */
    public boolean isPausedWatching() {
        if (watcher != null) {
            return watcher.isPaused();
        }
        return true;
    }

    public boolean isStartedWatching() {
        if (watcher != null) {
            return watcher.isStarted();
        }
        return false;
    }

    /**
     * Asks the watcher for an immediate scan instead of waiting for its next poll.
     */
    public void forceScanHotDeployDirectory() {
        if (watcher != null) {
            cat.debug("Force the DirectoryWatcher to scan the hotDeploy directory");
            watcher.pulse();
        }
    }

    public DirectoryWatchI getWatcherAction() {
        return watcherAction;
    }

    /**
     * Returns a new array, so callers cannot change the internal list.
     */
    public URL[] getExtraURLs() {
        return extraURLs.toArray(new URL[0]);
    }

    public long getUid() {
        return uid;
    }

    public HotDeployClassLoader resetClassLoader() {
        return resetClassLoader(getHotDeployPath(), null);
    }

    public HotDeployClassLoader resetClassLoader(Runnable runner) {
        return resetClassLoader(getHotDeployPath(), runner);
    }

    /**
     * Stores the given path as is, without the trailing-separator step that setupHotDeployPath
     * applies. Callers passing a new path should end it with a separator, because later file names
     * are joined to it by concatenation. Returns whatever loader the manager's reset gives back.
     */
    public HotDeployClassLoader resetClassLoader(String hotDeployPath, Runnable runner) {

        setHotDeployPath(hotDeployPath);
        return HotDeployManager.getInstance().reset(this, runner);
    }

    public HotDeployClassLoader getLatest() {
        return HotDeployManager.getInstance().getLatestClassLoader(this);
    }

    /**
     * Returns the URLs of this class loader joined by the path separator. It is not meant to
     * return a valid classpath string, per se.
     *
     * @return the classpath String
     */
    public String getClasspathString() {
        // Example: URLs file:/a/x.jar and file:/b/ on a Unix-like system give
        // "file:/a/x.jar:file:/b/".
        StringBuffer sb = new StringBuffer(256);
        URL[] urls = getURLs();
        for (int i = 0; i < urls.length; i++) {
            if (i > 0) {
                sb.append(File.pathSeparator);
            }
            sb.append(urls[i].toString());
        }
        return sb.toString();
    }

    /**
     * Return the set of file names that are part of the hot deploy mechanism. This routine will
     * return a list of all files in the hotDeploy directory, including those available via
     * expanded EAR files
     *
     * @return String array
     */
    public String[] getHotDeployEntities() {
        // Paths come from the loader's own file: URLs. Archives therefore show up as their copies
        // under .cache, and the hot deploy directory shows up as itself; URLs with other protocols
        // are skipped.
        List<String> results = new ArrayList<String>();

        // get the list of known hotDeploy path entries we've created
        URL[] hotPaths = getURLs();
        if (hotPaths != null) {
            for (URL ap : hotPaths) {
                if ("file".equalsIgnoreCase(ap.getProtocol())) {
                    try {
                        // A URL whose text is not a valid URI, for example one with an unencoded
                        // space, is logged and left out of the result.
                        File file = new File(new URI(ap.toString()));
                        results.add(file.getAbsolutePath());
                    } catch (URISyntaxException e) {
                        cat.error("Unable to parse hot deploy file", e);
                    }
                }
            }
        }
        return results.toArray(new String[0]);
    }

    /**
     * Element 0 is always the given path, followed by the canonical paths of matching entries in
     * listFiles order. Callers skip element 0. A path that is not a listable directory, or any
     * exception such as a canonicalization failure, yields just {path}. Example: a directory
     * holding a.ear and b.jar with ffEar gives {path, canonical a.ear}.
     */
    public static String[] getAllPathEntities(String path, FileFilter ffGen) {
        try {
            File pathFile = new File(path);
            File[] entries = pathFile.listFiles(ffGen);

            if (entries == null) {
                return new String[]{path};
            } else {
                String[] pathelements = new String[entries.length + 1];
                pathelements[0] = path;
                for (int i = 0; i < entries.length; i++) {
                    File file = entries[i];
                    pathelements[i + 1] = file.getCanonicalPath();
                }
                return pathelements;
            }
        } catch (Exception ex) {
            return new String[]{path};
        }
    }

    /**
     * Copies only entries whose names end in .jar; any other entry is ignored without a message.
     * The canonical target must lie under the canonical extraction directory plus a separator, so
     * a name such as "../x.jar" is skipped.
     */
    private static void copyFile(ZipEntry entry, File earArchive, String path) throws IOException {
        String name = entry.getName();

        if (name.endsWith(".jar")) {
            // skip entries that would land outside the extraction directory
            File target = new File(path + File.separator + name);
            if (!target.getCanonicalPath().startsWith(new File(path).getCanonicalPath() + File.separator)) {
                return;
            }

            // Each call opens and closes its own JarFile on the archive and looks the entry up
            // again by name.
            JarFile jarFile = new JarFile(earArchive);
            try {
                JarEntry tmpEntry = (JarEntry) jarFile.getJarEntry(name);

                // Streams are closed in reverse order of opening by the nested finally blocks:
                // output first, then input, then the jar.
                InputStream input = new BufferedInputStream(jarFile.getInputStream(tmpEntry), 50 * 1024);
                try {
                    // An existing file with the same name in the extraction directory is
                    // overwritten.
                    OutputStream tempFile = new BufferedOutputStream(new FileOutputStream(path + File.separator + name), 50 * 1024);
                    try {
                        byte[] buf = new byte[1024];
                        int len;

                        while ((len = input.read(buf)) != -1) {
                            tempFile.write(buf, 0, len);
                        }
                    } finally {
                        tempFile.close();
                    }
                } finally {
                    input.close();
                }
            } finally {
                jarFile.close();
            }
        }
    }

    /**
     * Lists the hot deploy directory with ff and expands any matching directory, such as an
     * exploded EAR ending in the -contents suffix, one level down in place of the directory
     * itself. Example: entries a.jar, app.ear, app.ear-contents/{x.jar,y.jar} and .cache give
     * {path, a.jar, x.jar, y.jar}; app.ear does not match ff and .cache is skipped for its dot.
     */
    private static String[] getAllPathEntities(String path) {
        try {
            File pathFile = new File(path);
            File[] entries = pathFile.listFiles(ff);

            if (entries == null) {
                return new String[]{path};
            } else {
                ArrayList<String> pathelementsLst = new ArrayList<String>();
                pathelementsLst.add(path);

                for (File file : entries) {
                    if (!StrUtil.safeString(file.getName()).startsWith(".")) {//Ignoring the . file & directories give the cached path
                        if (file.isDirectory()) {
                            getAllJarsFromExplodedEar(file, pathelementsLst);
                        } else {
                            pathelementsLst.add(file.getCanonicalPath());
                        }
                    }
                }

                String[] pathelements = new String[pathelementsLst.size()];
                for (int i = 0; i < pathelementsLst.size(); i++) {
                    pathelements[i] = (String) pathelementsLst.get(i);
                }
                return pathelements;
            }
        } catch (Exception ex) {
            return new String[]{path};
        }
    }

    /**
     * Adds matches found one level below the directory, skipping element 0, which is the
     * directory. If getCanonicalPath fails, that is logged at debug level and nothing is added.
     */
    private static void getAllJarsFromExplodedEar(File file, ArrayList<String> allJarFileLst) {
        String[] jarFileLst;
        try {
            jarFileLst = HotDeployClassLoader.getAllPathEntities(file.getCanonicalPath(), ff);
            for (int cntr = 1; cntr < jarFileLst.length; cntr++) { //Starting from 1 to skip the directory itself
                allJarFileLst.add(jarFileLst[cntr]);
            }
        } catch (Exception e) {
            if (cat.isDebugEnabled()) {
                cat.debug("Problem encountered during Extraction of EAR file " + file.getName());
            }
        }
    }

    /**
     * Lower-cases the file name but not the suffixes, so every suffix must be given in lower case
     * to match. There is no isFile check, which is how -contents directories pass.
     */
    private final static class ExtensionFilter implements FileFilter {
        private String[] extensions;

        ExtensionFilter(String[] extensions) {
            this.extensions = extensions;
        }

        public boolean accept(File file) {
            String name = file.getName().toLowerCase();
            // Any match returns true; an empty suffix array accepts nothing.
            for (int loop = extensions.length - 1; loop >= 0; loop--) {
                if (name.endsWith(extensions[loop])) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Super simple tester...
     * 1. load
     * 2. get a method
     * 3. wait for jar delete
     * 4. reset
     * 5. wait for jar coppy in
     * 6. reset
     */
    public static void main(String[] args) {
        // Manual test. It expects the absolute hot deploy directory shown to contain the named
        // class, and waits ten seconds twice so an operator can remove and then restore the jar.
        HotDeployClassLoader ccl = new HotDeployClassLoader(HotDeployClassLoader.class.getClassLoader(),
                "/Users/devuser/Office/dev/code/main/lisa/dist/hotDeploy");
        System.out.println("ccl = " + ccl.getUid());

        try {
            Class aClass = Class.forName("com.obvelor.lisa.wsgen.fb1763.ns0.BookStoreType", true, ccl);
            System.out.println("aClass = " + aClass);
            Method[] methods = aClass.getMethods();
            Method method = null;
            Class<?>[] parameterTypes = null;
            // If no one-argument setBook exists, method is left holding the last method examined,
            // not null.
            for (int i = 0; i < methods.length; i++) {
                method = methods[i];
                if ("setBook".equals(method.getName())) {
                    if (method.getParameterTypes().length == 1) {
                        break;
                    }
                }
            }
            if (method != null) {
                System.out.println("method=" + method);
                parameterTypes = method.getParameterTypes();
            }

            System.out.println("delete jar please...");
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                // ignored
            }
            System.out.println("reloading...");
            // resetClassLoader asks the manager for a reset, and getLatest then asks the manager
            // for the newest loader tied to ccl.
            HotDeployClassLoader ccl2 = ccl.resetClassLoader();
            System.out.println("ccl2 = " + ccl2.getUid());
            ccl = ccl.getLatest();
            System.out.println("ccl = " + ccl.getUid());

            System.out.println("copy in jar please...");
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                // ignored
            }
            System.out.println("reloading...");
            HotDeployClassLoader ccl3 = ccl.resetClassLoader();
            System.out.println("ccl3 = " + ccl3.getUid());
            ccl = ccl.getLatest();
            System.out.println("ccl = " + ccl.getUid());

            // parameterTypes are Class objects from the first lookup. getMethod matches parameter
            // types by identity, so a parameter type that was reloaded by another loader does not
            // match, and the NoSuchMethodException branch reports it.
            Class aClass2 = Class.forName("com.obvelor.lisa.wsgen.fb1763.ns0.BookStoreType", true, ccl);
            System.out.println("aClass2 = " + aClass2);
            try {
                Method method2 = aClass2.getMethod("setBook", parameterTypes);
                System.out.println("method2=" + method2);
            } catch (NoSuchMethodException e) {
                System.err.println(e);
                e.printStackTrace(System.err);
            }
        } catch (ClassNotFoundException e) {
            System.err.println("A");
            e.printStackTrace();
        }
    }

    /**
     * An in-memory copy of the cache database, read once in the constructor. It does no locking of
     * its own; both callers hold the .cachelock file lock while using it.
     */
    private static class CacheDB {
        private File cacheDBFile;
        private List<CacheDBEntry> entries = new ArrayList<CacheDBEntry>();

        public CacheDB(File cacheDBFile) {
            this.cacheDBFile = cacheDBFile;
            BufferedReader br = null;
            try {
                // A missing or unreadable file is logged, and the database starts with an empty
                // list.
                br = new BufferedReader(new FileReader(this.cacheDBFile));
                while (br.ready()) {
                    String line = br.readLine();
                    // Blank lines are skipped. A line that throws while parsing, such as a
                    // NumberFormatException or a NoSuchElementException from too few fields, is
                    // logged and dropped.
                    if (line != null && line.length() > 0) {
                        try {
                            entries.add(new CacheDBEntry(line));
                        } catch (RuntimeException e) {
                            cat.warn("Skipping unreadable hotDeploy cache db line: " + line, e);
                        }
                    }
                }
            } catch (IOException e) {
                cat.error("Unable to load hotDeploy cache db file", e);
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        cat.info(e.getMessage(), e);
                    }
                }
            }
        }

        //==============================================================================
        public List<CacheDBEntry> getEntries() {
            // Returns the live list, not a copy; setupPath sets flags on these entries in place.
            return entries;
        }

        //==============================================================================
        public void setEntries(List<CacheDBEntry> entries) {
            // setupPath uses this to keep only entries that still match a file, dropping flagged
            // and unmatched ones before writing.
            this.entries = entries;
        }

        //==============================================================================
        public boolean writeFile() {
            FileWriter fw = null;
            try {
                fw = new FileWriter(cacheDBFile, false);
                for (CacheDBEntry dbEntry : entries) {
                    dbEntry.write(fw);
                }
                fw.close();
            } catch (IOException e) {
                cat.error("Unable to write .cachedb file", e);
                return false;
            } finally {
                StreamHelp.close(fw);
            }
            return true;
        }

        //==============================================================================
        public void add(CacheDBEntry hdCacheEntry) {
            // Appends without checking for an entry of the same original name; the next setupPath
            // keeps at most one entry per file.
            entries.add(hdCacheEntry);
        }
    }

    /**
     * One line in the cache database, with tab-separated fields: version, toBeDeleted,
     * lastModified, original name relative to the hot deploy directory, and cache file name.
     * Example: "0\tfalse\t12345\tapp.ear-contents/x.jar\tx.jar.00ab12cd".
     */
    private static class CacheDBEntry {
        // Fields ======================================================================
        private static final String DELIM = "\t"; // tab
        /**
         * Version 0 is the only layout the line parser understands.
         */
        private static final int CURRENT_VERSION = 0;
        private int version = CURRENT_VERSION;
        private boolean toBeDeleted = false;
        private long lastModified;
        private String originalFileName;
        private String mappedFileName;

        public CacheDBEntry(String originalFileName, String mappedFileName, long lastModified) {
            this.originalFileName = originalFileName;
            this.mappedFileName = mappedFileName;
            this.lastModified = lastModified;
        }

        /**
         * StringTokenizer drops empty tokens, so a name containing a tab splits into extra fields.
         * For a version other than 0 the other fields keep their defaults: names stay null and
         * lastModified stays 0.
         */
        public CacheDBEntry(String line) {
            StringTokenizer st = new StringTokenizer(line, DELIM, false);
            if (st.hasMoreTokens()) {
                version = Integer.parseInt(st.nextToken());
                if (version == 0) {
                    // Boolean.valueOf gives true only for "true", ignoring case; any other text
                    // reads as false.
                    toBeDeleted = Boolean.valueOf(st.nextToken()).booleanValue();
                    lastModified = Long.parseLong(st.nextToken());
                    originalFileName = st.nextToken();
                    mappedFileName = st.nextToken();
                }
            }
        }

        //==============================================================================
        public void setToBeDeleted(boolean toBeDeleted) {
            this.toBeDeleted = toBeDeleted;
        }

        //==============================================================================
        public boolean isToBeDeleted() {
            return toBeDeleted;
        }

        //==============================================================================
        public long getLastModified() {
            return lastModified;
        }

        //==============================================================================
        public void setLastModified(long lastModified) {
            this.lastModified = lastModified;
        }

        //==============================================================================
        public String getOriginalFileName() {
            return originalFileName;
        }

        //==============================================================================
        public String getMappedFileName() {
            return mappedFileName;
        }

        //==============================================================================
        public String toString() {
            // Same layout as write, but without the trailing newline.
            return "" + version + DELIM + toBeDeleted + DELIM +
                    lastModified + DELIM + originalFileName + DELIM + mappedFileName;
        }

        //==============================================================================
        public void write(FileWriter fw) throws IOException {
            // Flushes after each entry, so the lines already written stay in the file if a later
            // write fails.
            fw.write(Integer.toString(version));
            fw.write(DELIM);
            fw.write(Boolean.toString(toBeDeleted));
            fw.write(DELIM);
            fw.write(Long.toString(lastModified));
            fw.write(DELIM);
            fw.write(originalFileName);
            fw.write(DELIM);
            fw.write(mappedFileName);
            fw.write('\n');
            fw.flush();
        }
    }

    // URLClassLoader =======================================================

    public void addURL(URL url) {
        // Public, and it records the URL in extraURLs, unlike addURL0. setupPath adds directories
        // through this method and cache copies through addURL0.
        extraURLs.add(url);
        addURL0(url);
    }

    /**
     * Adds straight to the URLClassLoader search path without recording the URL in extraURLs.
     */
    public void addURL0(URL url) {
        if (cat.isTraceEnabled()) {
            cat.trace("Adding " + url + " to classloader list");
        }
        super.addURL(url);
    }
    
    // class path code =======================================================

    public String getHotDeployPath() {
        synchronized (pathLock) {
            return path;
        }
    }

    public void setHotDeployPath(String path) {
        synchronized (pathLock) {
            this.path = path;
        }
    }

    /**
     * Records whether the watcher is running and not paused, then pauses it so it does not react
     * to the archive while it is being written. Only a watcher that was running is unpaused at the
     * end, and it is the one on the returned loader, which may be a replacement. A watcher that
     * was already paused stays paused.
     */
    public synchronized HotDeployClassLoader putInHotDeployPath(String name, InputStream is) throws IOException {
        HotDeployClassLoader cl = this;
        boolean shouldUnpause = cl.isStartedWatching() && !cl.isPausedWatching();
        try {
            pauseWatching();
            // The existence check has to come before the write, because afterwards the new file
            // would always be found.
            synchronized (this) {
                // do we have a class change?
                boolean there = isArchiveInHotDeploy(name);

                // put it up
                putInHotDeployPath0(name, is);

                // do we have a class change?
                if (there) {
                    cat.debug("Have to reset classloader because jar file already existed in hotDeploy");
                    // The replacement loader comes from the manager; this loader keeps the cache
                    // URL that putInHotDeployPath0 added.
                    cl = resetClassLoader();
                }
            }
        } finally {
            if (shouldUnpause) {
                cl.unpauseWatching();
            }
        }
        return cl;
    }

    //==============================================================================
    private void putInHotDeployPath0(String name, InputStream is) throws IOException {
        String hotDeployPath = getHotDeployPath();
        String basePath = new File(hotDeployPath).getCanonicalPath();
        // The trailing separator makes the prefix test compare whole directory names: "/hd/" does
        // not prefix "/hdx/a.jar", while "/hd" would.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        // Example: a path of "/hd/" and a name of "../x.jar" canonicalize to "/x.jar", which does
        // not start with "/hd/", so an IOException is thrown before anything is written.
        if (!new File(hotDeployPath + name).getCanonicalPath().startsWith(basePath)) {
            throw new IOException("File name " + name + " is outside of the hotDeploy directory");
        }
        FileOutputStream fos = new FileOutputStream(hotDeployPath + name, false);
        BufferedInputStream thisArchive = new BufferedInputStream(is);
        byte[] chunk = new byte[4096];
        int n;
        while ( (n = thisArchive.read(chunk)) != -1) {
            fos.write(chunk, 0, n);
        }
        fos.flush();
        fos.close();
        thisArchive.close();

        // need to add into our list of classs urls to load
        File cacheDir = new File(hotDeployPath, CACHE_DIR);
        File cacheDBFile = new File(cacheDir, CACHEDB_FILE);
        RandomAccessFile cacheLock;
        FileChannel cacheLockChannel;
        FileLock lock;
        File cacheLockFile = new File(cacheDir, CACHELOCK_FILE);

        try {
            // read the cache db
            if (!cacheDBFile.exists()) {
                if (!cacheDBFile.createNewFile()) {
                    throw new IOException("Can't create " + cacheDBFile);
                }
            }

            if (!cacheLockFile.exists()) {
                if (!cacheLockFile.createNewFile()) {
                    throw new IOException("Can't create " + cacheLockFile);
                }
            }
            cacheLock = new RandomAccessFile(cacheLockFile, "rw");
            cacheLockChannel = cacheLock.getChannel();
            lock = null;
            try {
                // tryLock returns null while another process holds the lock. The loop polls every
                // 500 ms with no timeout, and interrupts do not stop it.
                while (null == (lock = cacheLockChannel.tryLock())) {
                    try {
                        cat.debug("Waiting for file lock on " + CACHELOCK_FILE);
                        Thread.sleep(500L);
                    } catch (InterruptedException ignore) {
                    }
                }
                cat.debug("Obtained file lock on " + CACHELOCK_FILE);

                CacheDB db = new CacheDB(cacheDBFile);
                // Only the base name is used for the cache file, so "sub/x.jar" becomes "x.jar."
                // followed by eight hex digits.
                File newCacheFile = generateCacheFile(cacheDir, new File(name).getName());

                File hdFile = new File(hotDeployPath, name);
                // copyToCache logs copy failures and does not rethrow them, so the entry and URL
                // below are still added.
                copyToCache(hotDeployPath + name, hdFile, newCacheFile);

                // Records the relative name and the timestamp of the file in the hot deploy
                // directory, so the next setupPath matches this entry and reuses the copy instead
                // of copying again.
                db.add(new CacheDBEntry(name, newCacheFile.getName(), hdFile.lastModified()));
                db.writeFile();

                File f = new File(Utilities.buildWindowsFriendlyPath(newCacheFile.getPath()));
                addURL0(f.toURI().toURL());
            } finally {
                // The lock, channel and file each close in their own try, so a failure in one
                // still lets the rest close.
                try {
                    if (lock != null) {
                        lock.release();
                        cat.debug("File lock on " + CACHELOCK_FILE + " released");
                    }
                } catch (IOException e) {
                    cat.error("Unable to release file lock", e);
                }
                try {
                    cacheLockChannel.close();
                } catch (IOException e) {
                    cat.error("Unable to close cache lock channel", e);
                }
                try {
                    cacheLock.close();
                } catch (IOException e) {
                    cat.error("Unable to close cache lock random access file", e);
                }
            }
        } catch (IOException e) {
            cat.error("Unable to build/read " + CACHEDB_FILE + " file", e);
            // Logs and rethrows the error, so putInHotDeployPath and its caller see the failure.
            throw e;
        }
    }

    /**
     * Uses a plain suffix match on the listed paths, which includes jars inside exploded EAR
     * directories. Example: "x.jar" matches "/hd/app.ear-contents/x.jar", and "b.jar" also matches
     * "/hd/ab.jar".
     */
    public boolean isArchiveInHotDeploy(String jarName) {
        String[] all = getAllPathEntities(getHotDeployPath());
        for (String entry : all) {
            if (entry.endsWith(jarName)) {
                cat.debug("Archive may already be in the hotDeploy - " + entry + " matches " + jarName);
                return true;
            }
        }
        return false;
    }

    // internal path setup... =========================================================================

    private synchronized void setupHotDeployPath(String hotDeployPath) {

        // Appends the platform separator unless the path already ends with "/" or "\". Example:
        // "/opt/hd" becomes "/opt/hd/", while "C:\hd\" is unchanged. A null path is stored as
        // null.
        String tmpHotDeployPath = hotDeployPath;
        if (tmpHotDeployPath == null) {
            setHotDeployPath(null);
            return;
        }

        if (!tmpHotDeployPath.endsWith("/") && !tmpHotDeployPath.endsWith("\\")) {
            tmpHotDeployPath = tmpHotDeployPath + File.separator;
        }

        setHotDeployPath(tmpHotDeployPath);
    }

    //==============================================================================
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SWL", justification = "Yah, we are sleeping inside a lock")
    private synchronized void setupPath(String hotDeployPath) {
        String hdFilePath;
        File hdFile;
        RandomAccessFile cacheLock;
        FileChannel cacheLockChannel;
        FileLock lock;

        // EARs are expanded first so their -contents directories exist when the directory is
        // listed just below.
        extractFromAllEarFile(hotDeployPath);

        // first get list of all entries in the hotDeploy directory
        String[] all = getAllPathEntities(hotDeployPath);

        if (cat.isTraceEnabled()) {
            cat.trace("Entries: " + Arrays.asList(all).toString());
        }


        long start = System.currentTimeMillis();
        try {

            // read the cache db
            File hotDeployDir = new File(Utilities.buildWindowsFriendlyPath(hotDeployPath));
            File cacheDir = new File(hotDeployDir, CACHE_DIR);
            if (!cacheDir.exists()) {
                boolean created = cacheDir.mkdir();
                cat.debug("Creating hotDeploy/" + CACHE_DIR + " dir..." + created);
            } else {
                cat.debug("Using existing hotDeploy/" + CACHE_DIR + " dir");
            }

            File cacheDBFile = new File(cacheDir, CACHEDB_FILE);
            File cacheLockFile = new File(cacheDir, CACHELOCK_FILE);

            if (!cacheDBFile.exists()) {
                if (!cacheDBFile.createNewFile()) {
                    // This is a RuntimeException, not an IOException, so it is not caught below
                    // and leaves through the constructor.
                    throw new RuntimeException("Can't create file " + cacheDBFile);
                }
            }

            if (!cacheLockFile.exists()) {
                if (!cacheLockFile.createNewFile()) {
                    throw new RuntimeException("Can't create cache lock file " + cacheLockFile);
                }
            }
            cacheLock = new RandomAccessFile(cacheLockFile, "rw");
            cacheLockChannel = cacheLock.getChannel();
            lock = null;
            try {
                // Same polling as putInHotDeployPath0, but every 250 ms.
                while (null == (lock = cacheLockChannel.tryLock())) {
                    try {
                        cat.debug("Waiting for file lock on " + CACHELOCK_FILE);
                        Thread.sleep(250L);
                    } catch (InterruptedException ignore) {
                    }
                }
                cat.debug("Obtained file lock on " + CACHELOCK_FILE);

                // process what we are planning on keeping
                CacheDB db = new CacheDB(cacheDBFile);
                List<CacheDBEntry> dbEntries = db.getEntries();
                List<CacheDBEntry> newDbEntries = new ArrayList<CacheDBEntry>();
                String hdFileName, hdJustFileName;
                CacheDBEntry hdCacheEntry;
                File temp;
                File newCacheFile;

                for (String hdFilePath1 : all) {
                    hdFilePath = hdFilePath1;
                    if (Utilities.isWindows()) {
                        hdFilePath = Utilities.buildWindowsFriendlyPath(hdFilePath);
                    }
                    hdFile = new File(hdFilePath);
                    // Files are checked against the cache; directories, in practice the hot deploy
                    // directory at element 0, go straight onto the class path.
                    if (!hdFile.isDirectory()) {
                        hdFileName = hdJustFileName = hdFile.getName();
                        hdFileName = hdFile.getName();
                        temp = hdFile;
                        // Builds the name relative to the hot deploy directory. Example:
                        // /hd/app.ear-contents/x.jar gives "app.ear-contents/x.jar", and /hd/a.jar
                        // gives "a.jar". File.equals compares path text, so if the hot deploy path
                        // is not already canonical, no parent ever matches and the walk runs to
                        // the root.
                        while (temp.getParentFile() != null && !temp.getParentFile().equals(hotDeployDir)) {
                            hdFileName = temp.getParentFile().getName() + "/" + hdFileName;
                            temp = temp.getParentFile();
                        }
                        hdCacheEntry = null;

                        // The first live entry with the same name and the same timestamp is
                        // reused. Entries with the same name but another timestamp seen before it
                        // are flagged as deleted, and entries already flagged are ignored.
                        for (CacheDBEntry dbEntry : dbEntries) {
                            if (dbEntry.isToBeDeleted()) {
                                continue;
                            }
                            if (dbEntry.getOriginalFileName().equals(hdFileName) &&
                                dbEntry.getLastModified() == hdFile.lastModified()) {
                                hdCacheEntry = dbEntry;
                                break;
                            } else if (dbEntry.getOriginalFileName().equals(hdFileName)) {
                                cat.debug("Found entry for file in cache db, but with different lastModified date" +
                                          " - marking as deleted (" + dbEntry.getMappedFileName() + ") - was " +
                                          dbEntry.getLastModified() + " but is " + hdFile.lastModified());
                                dbEntry.setToBeDeleted(true);
                            }
                        }
                        // With no reusable entry, the file gets a new random cache name and is
                        // copied in.
                        if (hdCacheEntry == null) {
                            cat.debug("Cache entry not found for " + hdFileName);
                            // need to create cache entry
                            newCacheFile = generateCacheFile(cacheDir, hdJustFileName);
                            hdCacheEntry = new CacheDBEntry(hdFileName, newCacheFile.getName(), hdFile.lastModified());
                            // copy file
                            copyToCache(hdFileName, hdFile, newCacheFile);
                        } else {
                            // verify file exists and lastModified matches
                            newCacheFile = new File(cacheDir, hdCacheEntry.getMappedFileName());
                            // The entry matched but its cache copy is gone, so it is copied again
                            // under the same cache name.
                            if (!newCacheFile.exists()) {
                                copyToCache(hdFileName, hdFile, newCacheFile);
                                if (hdCacheEntry.getLastModified() != hdFile.lastModified()) {
                                    hdCacheEntry.setLastModified(hdFile.lastModified());
                                }
                            }
                        }

                        if (hdCacheEntry != null) {
                            newDbEntries.add(hdCacheEntry);
                        }
                    } else {
                        // Directories go through addURL, so they are also recorded in extraURLs.
                        URL u = null;
                        try {
                            File f = new File(hdFilePath);
                            u = f.toURI().toURL();
                        } catch (Exception e) {
                            cat.debug("Unable to add " + hdFilePath + " to HotDeployClassLoader: " + e.getMessage(), e);
                        }
                        if (u != null) {
                            // saving for later
                            addURL(u);
                        }
                    }
                }

                // update cache db
                db.setEntries(newDbEntries);
                // Only entries matched to a current file are written back; stale and flagged
                // entries disappear from the database here.
                db.writeFile();

                // finish the addition of the cache dir files after the directory passes
                for (CacheDBEntry newDbEntry: newDbEntries) {
                    // Cache copies are added after the directory URLs from the loop.
                    // URLClassLoader searches in order, so the constructor URLs and then the hot
                    // deploy directory come before the archive copies.
                    URL u = null;
                    try {
                        File f = new File(cacheDir, newDbEntry.getMappedFileName());
                        // Uses the canonical path, so the URL does not depend on how the hot
                        // deploy path was spelled.
                        f = new File(Utilities.buildWindowsFriendlyPath(f.getCanonicalPath()));
                        u = f.toURI().toURL();
                    } catch (Exception e) {
                        cat.debug("Unable to add " + newDbEntry.getMappedFileName() + " to HotDeployClassLoader: " +
                                  e.getMessage(), e);
                    }
                    if (u != null) {
                        // adding now
                        addURL0(u);
                    }
                }

                // clean out other cached files...
                File[] cacheFiles = cacheDir.listFiles(NON_DOT_FILES);
                // Deletes every file in .cache that has no dot prefix, is not a directory and is
                // not named by a kept entry, including copies of replaced archives. A failed
                // delete is only logged.
                if (cacheFiles != null) {
                    List<File> currentCacheFiles = Arrays.asList(cacheFiles);
                    boolean inCacheDb;
                    for (File file : currentCacheFiles) {
                        if (file.isDirectory()) {
                            continue;
                        }
                        inCacheDb = false;
                        for (CacheDBEntry dbEntry : newDbEntries) {
                            if (dbEntry.getMappedFileName().equals(file.getName())) {
                                inCacheDb = true;
                                break;
                            }
                        }
                        if (!inCacheDb) {
                            if (!file.delete()) {
                                cat.debug("We were unable to delete the cache file " + file.getName() + ". It will " +
                                          "be cleaned up on the next Lisa launch.");
                            }
                        }
                    }
                }
            } finally {
                try {
                    if (lock != null) {
                        lock.release();
                        cat.debug("File lock on " + CACHELOCK_FILE + " released");
                    }
                } catch (IOException e) {
                    cat.error("Unable to release file lock", e);
                }
                try {
                    cacheLockChannel.close();
                } catch (IOException e) {
                    cat.error("Unable to close cache lock channel", e);
                }
                try {
                    cacheLock.close();
                } catch (IOException e) {
                    cat.error("Unable to close cache lock random access file", e);
                }
            }
        } catch (IOException e) {
            cat.error("Unable to build/read " + CACHEDB_FILE + " file", e);
        }
        cat.debug("HotDeploy Cache reconcilliation took " + (System.currentTimeMillis() - start) + " ms");
    }

    //==============================================================================
    private File generateCacheFile(File cacheDir, String hdJustFileName) {
        // Repeats until no file exists with the name; the file is not created here, and
        // copyToCache creates it under the same file lock. Example: "x.jar" becomes
        // "x.jar.0000abcd".
        String random = getNewRandom();
        File newCacheFile = new File(cacheDir, hdJustFileName + "." + random);
        while (newCacheFile.exists()) {
            random = getNewRandom();
            newCacheFile = new File(cacheDir, hdJustFileName + "." + random);
        }
        return newCacheFile;
    }

    //==============================================================================
    private static void copyToCache(String hdFileName, File hdFile, File newCacheFile) {
        // FileOutputStream truncates any existing file with the target name. On an IOException
        // both channels are closed and the partial copy is removed; the error is logged and never
        // thrown.
        cat.debug("Coping " + hdFileName + " to " + newCacheFile.getName());

        FileChannel sourceChannel = null;
        FileChannel destinationChannel = null;
        try {
            sourceChannel = new FileInputStream(hdFile).getChannel();
            destinationChannel = new FileOutputStream(newCacheFile).getChannel();
            destinationChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
            sourceChannel.close();
            destinationChannel.close();
        } catch (IOException e) {
            cat.error("Unable to copy " + hdFileName + " to " + newCacheFile.getName(), e);
            try {
                if (sourceChannel != null) {
                    sourceChannel.close();
                }
            } catch (IOException ignore) {
            }
            try {
                if (destinationChannel != null) {
                    destinationChannel.close();
                }
            } catch (IOException ignore) {
            }
            // A partial copy is removed so that it is copied again on the next start.
            if (newCacheFile.exists() && !newCacheFile.delete()) {
                cat.warn("Unable to delete partial cache file " + newCacheFile.getName());
            }
        }
    }

    /**
     * A static counter shared by all instances. Its value becomes the suffix only when SHA1PRNG
     * cannot be loaded.
     */
    private static int backupRandom = 0;

    //==============================================================================
    private String getNewRandom() {
        // The counter goes up on every call, even when the secure random value replaces it.
        String s = "" + (backupRandom++);

        try {
            if (CACHE_RANDOM == null) {
                // get a better random than Math.random()
                CACHE_RANDOM = SecureRandom.getInstance("SHA1PRNG");
            }
            // Integer.toHexString gives one to eight digits, and a negative int gives eight in
            // two's complement. Example: 255 gives "ff", padded below to "000000ff", and -1 gives
            // "ffffffff". The fallback counter value 3 becomes "00000003".
            s = Integer.toHexString(CACHE_RANDOM.nextInt());
        } catch (NoSuchAlgorithmException e) {
            cat.debug("Unable to load algorithm - SHA1PRNG for secure random number generation", e);
        }
        if (s.length() < 8) {
            int padding = 8 - s.length();
            for (int j = 0; j < padding; j++) {
                s = "0" + s;
            }
        }
        return s;
    }

    //==============================================================================
    private static void extractFromAllEarFile(String hotDeployPath) {
        // Element 0 is the directory itself; only the EAR files found directly in it are expanded.
        String[] pathelements = HotDeployClassLoader.getAllPathEntities(hotDeployPath, ffEar);
        for (int cntr = 1; cntr < pathelements.length; cntr++) {
            createEarDirectory(pathelements[cntr]);
        }
    }

    //==============================================================================
    private static void createEarDirectory(String earFileEntry) {
        boolean isSubDirCreated = false;

        // The exploded directory sits next to the EAR, named as the EAR path plus the suffix,
        // "-contents" by default.
        String subDirPath = earFileEntry + System.getProperty("lisa.earsubdir.endingnamepart", "-contents");
        File subDir = new File(subDirPath);

        if (!subDir.exists()) {
            isSubDirCreated = subDir.mkdir();
        }

        File orgEarFile = new File(earFileEntry);
        // After a fresh mkdir the directory timestamp is current, so the difference is whatever
        // age the EAR has.
        long dualDiffAllowed = orgEarFile.lastModified() - subDir.lastModified();

        // The archive is extracted when the directory has just been made or when the two
        // timestamps differ by 30000 ms or more. Example: an EAR modified 100000 ms after its
        // directory differs by 100000, so it is extracted again. Both timestamps are then set to
        // the current time, so the next start sees them close together and skips extraction unless
        // the EAR is replaced.
        if (!subDir.exists() || (Math.abs(dualDiffAllowed) >= 30000) || isSubDirCreated) {
            if (subDir.exists()) {
                boolean worked = subDir.setLastModified(System.currentTimeMillis());
                if (!worked) {
                    cat.warn("Can't set mod date on " + subDir);
                }
            }
            boolean worked = orgEarFile.setLastModified(System.currentTimeMillis()); //Making both the Ear time is same
            if (!worked) {
                cat.warn("Can't set mod date on " + orgEarFile);
            }
            extractFromEar(earFileEntry, subDirPath);
        }
    }

    //==============================================================================
    private static void extractFromEar(String earFileEntry, String subDirPath) {
        // Only top-level .jar entries, with no "/" in the name, are copied. Any exception stops
        // the remaining entries and is logged only at debug level.
        try {
            ZipFile zipFile = new ZipFile(earFileEntry);
            try {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                ZipEntry zipEntry;

                while (entries.hasMoreElements()) {
                    zipEntry = entries.nextElement();
                    if (zipEntry.getName().endsWith(".jar") && zipEntry.getName().indexOf('/') < 0) {
                        HotDeployClassLoader.copyFile(zipEntry, new File(earFileEntry), subDirPath);
                    }
                }
            } finally {
                zipFile.close();
            }
        } catch (Exception e) {
            if (cat.isDebugEnabled()) {
                cat.debug("Extraction of EAR file[ " + earFileEntry + "[ not  done properly");
            }
        }
    }

    // other =======================================================

    protected void finalize() throws Throwable {
        // Stops the watcher when the garbage collector finalizes this loader.
        stopWatching();
        super.finalize();
    }
}
