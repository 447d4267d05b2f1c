/*
 * Builds a class loader whose classpath is the set of jar and zip archives found under one hot
 * deploy directory, loaded from copies in its .cache subdirectory rather than from the originals.
 * Construction normalizes the path and may create a DirectoryWatcher. setupPath then extracts
 * top-level jars from each ear into a sibling directory, lists the archives and reconciles them
 * with the tab-separated .cachedb file while holding an operating-system lock on .cachelock. New
 * or changed archives are copied to randomly suffixed cache names and cache files no longer listed
 * are deleted. Later additions through putInHotDeployPath or addFiles run as a CacheAction inside
 * doCacheAction under the same lock, and each loader registers with HotDeployManager, which hands
 * out replacement loaders on reset.
 */
package com.obvelor.util;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.module.ModuleITKOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

/**
 * Classloader that loads all jars and zips found under a hot deploy directory.
 *
 * Jars found in ear files are extracted into a sibling "-contents" directory first.
 * Every archive is copied into the .cache subdirectory (tracked by the .cachedb file)
 * and loaded from there. An optional DirectoryWatcher checks the directory every 5 seconds.
 */
public class HotDeployClassLoader extends URLClassLoader {

	/**
	 * Shared by every instance and by the static extraction, listing and copy helpers.
	 */
	private static Logger cat = Logger.getLogger("com.obvelor.util.HotDeployClassLoader");

    /**
     * Used when cleaning the cache directory, so that .cachedb and .cachelock, whose names start
     * with a dot, are never treated as stale cache copies and deleted.
     */
    private static final FileFilter NON_DOT_FILES = new FileFilter() {
        public boolean accept(File f) {
            return !f.getName().startsWith(".");
        }
    };

    // Properties
    @NonNls public static final String CACHE_DIR = ".cache";
    /**
     * Text file holding one CacheDBEntry per line, mapping a name relative to the hot deploy
     * directory to the name of its copy inside .cache.
     */
    @NonNls public static final String CACHEDB_FILE = ".cachedb";
    /**
     * Kept empty; it exists only as the target of a FileLock, so separate processes sharing one
     * hot deploy directory take turns reading and rewriting the cache.
     */
    @NonNls public static final String CACHELOCK_FILE = ".cachelock";

	/**
	 * the list of urls we have added to the classpath.
	 * except for the hotDeployPath
	 */
	private List<URL> extraURLs;

	/**
	 * the new path
	 */
	private String path;
	/**
	 * Guards path instead of this, so reading the path does not wait behind the synchronized
	 * methods, such as setupPath, that can hold this while polling for the file lock.
	 */
	private Object pathLock = new Object();

    /**
     * Created lazily by getNewRandom; it stays null when SHA1PRNG is unavailable, so every later
     * call tries again and falls back to the counter.
     */
    private SecureRandom CACHE_RANDOM;

	/**
	 * the watcher that watches the directory for new jars and zips
	 */
	private DirectoryWatcher watcher;

    /**
	 * counter for uid
	 */
	private static AtomicLong uidCounter = new AtomicLong(-1);

	// file filter for jars/zips and ears
	@NonNls
    private static FileFilter ff = new ExtensionFilter( ".jar", ".zip", System.getProperty("lisa.earsubdir.endingnamepart", "-contents"));
    /**
     * Filter for the watcher: it also reports .properties and .class files, which the classpath
     * listing filter does not accept.
     */
    @NonNls
    private static FileFilter ffDw = new ExtensionFilter( ".properties", ".class", ".jar", ".zip", System.getProperty("lisa.earsubdir.endingnamepart", "-contents"));
    /**
     * Selects only ear archives; extractFromAllEarFile uses it to find what to unpack.
     */
    @NonNls
    private static FileFilter ffEar = new ExtensionFilter(".ear");
    /**
     * Returns the shared filter; matching is by lowercased name suffix only, so a directory whose
     * name ends with the contents suffix passes too.
     */
    public static FileFilter getJarZipFileFiler() {
    	return ff;
    }

	/**
	 * Taken from uidCounter, which starts at -1, so the first loader gets 0, the next 1, and so
	 * on.
	 */
	private long uid;

	/**
	 * Null when the loader was built without an action; the watcher is then also null and every
	 * watch method does nothing.
	 */
	private DirectoryWatchI watcherAction;

	/**
	 * Builds a loader with no extra URLs and no directory watcher.
	 */
	public HotDeployClassLoader(ClassLoader parent, String hotDeployPath) {
		this(parent, new URL[0], hotDeployPath, null);
	}

    public HotDeployClassLoader(ClassLoader parent, String hotDeployPath, DirectoryWatchI watcherAction) {
        this(parent, new URL[0], hotDeployPath, watcherAction);
    }

	/**
	 * Order matters: the path must be stored before the watcher and setupPath read it, and the
	 * loader registers with HotDeployManager only after its classpath is populated. A null URL
	 * array is treated as empty.
	 */
	protected HotDeployClassLoader(ClassLoader parent, URL[] urls, String hotDeployPath, DirectoryWatchI watcherAction) {
		super( urls==null?new URL[0]:urls, parent==null?null:parent);

		extraURLs = new ArrayList<URL>();
		// Constructor URLs are recorded so that getExtraURLs reports them alongside later addURL
		// calls.
		if (urls != null) {
			for (URL url : urls) {
				extraURLs.add(url);
			}
		}

		// incrementAndGet on a counter starting at -1 makes the first uid 0.
		this.uid  = uidCounter.incrementAndGet();

		if (cat.isDebugEnabled()) {
            cat.debug("New HotDeployClassLoader (" + this.uid + "): " + this.toString() + " " + hotDeployPath);
		}

        // Appends a separator when missing; later string concatenations such as hotDeployPath +
        // name depend on it.
        setupHotDeployPath(hotDeployPath);

        if (watcherAction != null) {
            this.watcherAction = watcherAction;
            // The watcher polls every 5 seconds using ffDw, but it is only created here;
            // startWatching must be called before it does anything.
            watcher = new DirectoryWatcher(new File(getHotDeployPath()), this.watcherAction,
                                               5,    // check every n seconds
                                               ffDw,
                                               false
            );
        }

        // Builds the whole classpath synchronously, so the constructor can block while another
        // process holds .cachelock.
        setupPath(getHotDeployPath());

		// Registers last, once the cache has been reconciled and the URLs added.
		HotDeployManager.getInstance().insert(this);
	}

	/**
	 * allows one to start the watching mechanism up
	 */
	public void startWatching() {
		// Starts the watcher with the same 5-second interval; without a watcher action this does
		// nothing.
		if (watcher != null) {
			watcher.startWatching(5);
		}
	}
	/**
	 * stops the watching
	 */
	public void stopWatching() {
		if (watcher != null) {
			watcher.stopWatching();
		}
	}
	/**
	 * softer notion of stopping
	 */
	public void pauseWatching() {
		if (watcher != null) {
			watcher.pauseWatching(true);
		}
	}
	/**
	 * resumes paused watching
	 */
	public void unpauseWatching() {
		if (watcher != null) {
			watcher.pauseWatching(false);
		}
	}
	/**
	 * Reports true when there is no watcher, and isStartedWatching reports false, so
	 * putInHotDeployPath never tries to unpause a loader without one.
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
     * Asks the watcher to scan now instead of waiting for its next interval; without a watcher
     * action this does nothing.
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
	 * gives the urls passed to the constructor or added through addURL
	 * @return {@link #extraURLs}
	 */
	public URL[] getExtraURLs() {
		// toArray returns a new array, so callers cannot change the recorded list through it.
		return extraURLs.toArray(new URL[0]);
	}

	/**
	 * @return the uid for this classloader
	 */
	public long getUid() {
		return uid;
	}

	/**
	 * reset the classloader to the same hot deploy path.
	 * @return the classloader handed back by the HotDeployManager
	 */
	public HotDeployClassLoader resetClassLoader() {
		// Resets to the current hot deploy path with no callback.
		return resetClassLoader(getHotDeployPath(), null);
	}
	public HotDeployClassLoader resetClassLoader(Runnable runner) {
		return resetClassLoader(getHotDeployPath(), runner);
	}
	/**
	 * This method itself only stores the path on this loader; building the replacement loader is
	 * left to HotDeployManager, whose result is returned.
	 */
	public HotDeployClassLoader resetClassLoader(String hotDeployPath, Runnable runner) {

		setHotDeployPath(hotDeployPath);
		return HotDeployManager.getInstance().reset(this, runner);
	}
	/**
	 * Callers should use the returned loader, since a reset may have replaced this one.
	 */
	public HotDeployClassLoader getLatest() {
		return HotDeployManager.getInstance().getLatestClassLoader(this);
	}

	/**
	 * Joins the URL strings, not file paths, with the platform separator; two URLs on Unix give
	 * "file:/a.jar:file:/b.jar".
	 */
	public String getClasspathString() {
		StringBuffer sb = new StringBuffer(256);
		URL urls[] = getURLs();
        for (int i=0; i < urls.length; i++) {
            if (i > 0)
                sb.append(File.pathSeparator);
		    sb.append(urls[i].toString());
	    }
        return sb.toString();
    }

	/**
	 * Converts only file URLs to absolute paths; other protocols are dropped and a URL that cannot
	 * be parsed as a URI is logged and skipped. Because archives load from their cache copies,
	 * most results are paths inside .cache.
	 */
	public String[] getHotDeployEntities() {
        List<String> results = new ArrayList<String>();
        URL[] hotPaths = getURLs();
        if (hotPaths != null) {
            for (URL ap : hotPaths) {
                if ("file".equalsIgnoreCase(ap.getProtocol())) {
                    try {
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
	 * Non-recursive listing: index 0 always holds path itself and the canonical paths of matching
	 * direct children follow, so callers start their loops at 1. For a directory holding a.jar and
	 * b.txt with the jar filter, the result is {path, canonical a.jar}. If path cannot be listed
	 * or any canonicalization throws, only {path} comes back.
	 */
	public static String[] getAllPathEntities(String path, final FileFilter ffGen) {
		try {
			File pathFile = new File(path);

			File[] entries = pathFile.listFiles(ffGen);
			if (entries == null) {
				return new String[] { path };
			}
			String pathelements[] = new String[entries.length + 1];
			pathelements[0] = path;
			for (int i = 0; i < entries.length; i++) {
				File file = entries[i];

				pathelements[i + 1] = file.getCanonicalPath();

			}
			return pathelements;
		} catch (Exception ex) {
			return new String[] { path };
		}
	}

    /**
     * Copies one ear entry whose name ends in .jar into the directory path under the same name;
     * other names are ignored. The ear is reopened as a JarFile for each entry copied.
     */
    private static void copyFile(ZipEntry entry, File earArchive, String path) throws IOException {
        String name = entry.getName();

        JarFile jarFile = null;
        InputStream input = null;
        OutputStream tempFile = null;

        try {
            if (name.endsWith(".jar")) {
                // skip entries whose name would place them outside the target directory
                File target = new File(path, name);
                // Compares canonical paths against the directory plus a separator, so a name such
                // as "../x.jar", which resolves outside the directory, is skipped without an
                // error.
                if (!target.getCanonicalPath().startsWith(new File(path).getCanonicalPath() + File.separator)) {
                    return;
                }
                jarFile = new JarFile(earArchive);
                JarEntry tmpEntry = jarFile.getJarEntry(name);
                // Both streams use 50 KB buffers; the loop below moves data in 1 KB reads.
                input = new BufferedInputStream(jarFile.getInputStream(tmpEntry), 50 * 1024);
                tempFile = new BufferedOutputStream(
                        new FileOutputStream(path + File.separator + name), 50 * 1024);

                int len;
                byte[] buf = new byte[1024];
                while ((len = input.read(buf)) != -1) {
                    tempFile.write(buf, 0, len);
                }
            }
        } finally {
            // Closed in the finally block so that a failed copy does not leave the ear or the
            // output file open.
            StreamHelp.close(input);
            StreamHelp.close(tempFile);
            StreamHelp.close(jarFile);
        }
    }

	/**
	 * Listing used for the classpath: index 0 is path, direct jar and zip files follow as
	 * canonical paths, and each contents directory contributes its own jars and zips instead of
	 * itself. A directory with a.jar and app.ear-contents/lib.jar gives {path, .../a.jar,
	 * .../app.ear-contents/lib.jar}. Names starting with a dot are skipped, and any exception
	 * reduces the result to {path}.
	 */
	private static String[] getAllPathEntities(String path) {
		try {
			File pathFile = new File(path);

			File[] entries = pathFile.listFiles(ff);
			if (entries == null) {
				return new String[] { path };
			}
			ArrayList<String> pathelementsLst = new ArrayList<String>();
			pathelementsLst.add(path);
			for (File file : entries) {
				if (StrUtil.safeString(file.getName()).startsWith(".")) {
					continue;
				}
				if (file.isDirectory()) {
					getAllJarsFromExplodedEar(file, pathelementsLst);
				} else {
					pathelementsLst.add(file.getCanonicalPath());
				}
			}
			String[] pathelements = new String[pathelementsLst.size()];
			for(int i=0;i< pathelementsLst.size();i++) {
				pathelements[i] = pathelementsLst.get(i);
			}
			return pathelements;
		} catch (Exception ex) {
			return new String[] { path };
		}
	}

	/**
	 * Appends the matching direct children of one contents directory, skipping its index 0 entry,
	 * which is the directory itself; failures are only logged at debug level.
	 */
	private static void getAllJarsFromExplodedEar(File file,
			ArrayList<String> allJarFileLst) {
		try {
			String[] jarFileLst = getAllPathEntities(file.getCanonicalPath(),ff);
			for(int cntr=1; cntr < jarFileLst.length; cntr++ ) {
				allJarFileLst.add(jarFileLst[cntr]);
			}
		}catch(Exception e) {
			if( cat.isDebugEnabled() ) {
				cat.debug("Problem encountered during Extraction of EAR file " + file.getName());
			}
		}
	}

	/**
	 * Accepts any file or directory whose lowercased name ends with one of the given suffixes, so
	 * the suffixes must be lowercase to ever match; ".jar" accepts "LIB.JAR".
	 */
	public static final class ExtensionFilter implements FileFilter {

		private String[] extensions;

		/**
		 * Keeps the varargs array as given.
		 */
		ExtensionFilter(String... extensions) {
			this.extensions = extensions;
		}

        /**
         * Checks every suffix and returns true on the first match; order does not affect the
         * result.
         */
        public boolean accept(File file) {
            String name = file.getName().toLowerCase();

            for (int loop = extensions.length - 1; loop >= 0; loop-- ){
            	if (name.endsWith(extensions[loop])) {
            		return true;
            	}
            }
            return false;
        }
	}

	/**
	 * Manual reload demonstration against a fixed directory: it loads a class, waits 10 seconds
	 * for the jar to be removed, resets, waits again for it to be restored, resets again and looks
	 * up the same method on the newly loaded class.
	 */
	@NonNls
    public static void main(String[] args) {
		// here we make and break
		HotDeployClassLoader ccl = new HotDeployClassLoader(HotDeployClassLoader.class.getClassLoader(), "/Users/devuser/Office/dev/code/main/lisa/dist/hotDeploy");
        System.out.println("ccl = " + ccl.getUid());

		try {
			Class<?> aClass = Class.forName("com.obvelor.lisa.wsgen.fb1763.ns0.BookStoreType", true, ccl);
			System.out.println("aClass = " + aClass);
			Method method = null;
			Method methods[] = aClass.getMethods();
			Class<?> parameterTypes[] = null;
			for (int i = 0; i < methods.length; i++) {
				method = methods[i];
				// If no method matches, the loop leaves method set to the last one examined, so
				// the null check below only catches a class with no public methods.
				if ("setBook".equals(method.getName()) && method.getParameterTypes().length == 1)
					break;
			}

			if (method != null) {
				System.out.println("method=" + method);
				parameterTypes = method.getParameterTypes();
			}

			System.out.println("delete jar please...");
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
			}

			System.out.println("reloading...");
			// The reset loader comes from HotDeployManager; getLatest then makes ccl point at the
			// manager's newest loader.
			HotDeployClassLoader ccl2 = ccl.resetClassLoader();
            System.out.println("ccl2 = " + ccl2.getUid());
            ccl = ccl.getLatest();
			System.out.println("ccl = " + ccl.getUid());

			System.out.println("copy in jar please...");
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
			}

			System.out.println("reloading...");
            HotDeployClassLoader ccl3 = ccl.resetClassLoader();
            System.out.println("ccl3 = " + ccl3.getUid());
            ccl = ccl.getLatest();
			System.out.println("ccl = " + ccl.getUid());

			Class<?> aClass2 = Class.forName("com.obvelor.lisa.wsgen.fb1763.ns0.BookStoreType", true, ccl);
			System.out.println("aClass2 = " + aClass2);

			try {
				// The parameter types come from the first loader's class; a null array, left when
				// no method was found, is treated as no parameters.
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
     * In-memory copy of .cachedb, loaded once by the constructor and written back whole by
     * writeFile. It does no locking of its own; every caller shown holds the .cachelock file lock
     * while using it.
     */
    private static class CacheDB {

        private File cacheDBFile;
        private List<CacheDBEntry> entries = new ArrayList<CacheDBEntry>();

        /**
         * Reads until ready() reports no more input; blank lines are ignored, lines that fail to
         * parse are skipped with a warning, and a missing or unreadable file is logged and leaves
         * the list empty.
         */
        public CacheDB(File cacheDBFile) {
            this.cacheDBFile = cacheDBFile;
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(this.cacheDBFile));
                while (br.ready()) {
                    String line = br.readLine();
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

        /**
         * Returns the live list, so callers such as setupPath change entries in place by marking
         * them deleted.
         */
        public List<CacheDBEntry> getEntries() {
            return entries;
        }

        /**
         * Replaces the list; setupPath passes only the entries for archives still present, which
         * drops all others on the next write.
         */
        public void setEntries(List<CacheDBEntry> entries) {
            this.entries = entries;
        }

        /**
         * Truncates the file and writes one line per entry, returning false after logging an
         * IOException; a failure partway leaves only the lines written so far.
         */
        public boolean writeFile() {
            FileWriter fw = null;
            try {
                fw = new FileWriter(cacheDBFile, false);

                for (CacheDBEntry dbEntry : entries) {
                    dbEntry.write(fw);
                    cat.trace(dbEntry);
                }
                // If write throws, fw is closed in the finally below.
                fw.close();

                cat.debug("Wrote " + entries.size() + " CacheDB Entries to file");
                return true;

            } catch (IOException e) {
                cat.error("Unable to write .cachedb file", e);
                return false;
            } finally {
                StreamHelp.close(fw);
            }
        }

        /**
         * Appends without checking for duplicates, so one original name can appear on several
         * lines; setupPath resolves this by taking the first undeleted entry with a matching
         * modification time.
         */
        public void add(CacheDBEntry hdCacheEntry) {
            entries.add(hdCacheEntry);
        }
    }

	private static class CacheDBEntry {
        /**
         * A tab inside a file name would split it into extra fields when read back.
         */
        @NonNls private static final String DELIM = "\t";
        /**
         * Written as the first field so the reader can tell which layout follows.
         */
        private static final int CURRENT_VERSION = 0;
        private int version = CURRENT_VERSION;
        /**
         * Set in memory when an archive's modification time no longer matches; setupPath then
         * leaves the entry out of the rewritten file and its cache copy is deleted.
         */
        private boolean toBeDeleted = false;
        /**
         * Modification time in milliseconds of the hot deploy file at copy time; setupPath
         * compares it for exact equality to decide whether the copy is current.
         */
        private long lastModified;
        /**
         * Name relative to the hot deploy directory, with "/" between directory parts in
         * setupPath, for example "app.ear-contents/lib.jar".
         */
        private String originalFileName;
        /**
         * Bare file name inside .cache, made of the original simple name plus a dot and a hex
         * suffix, as in "lib.jar.00a3f1c2".
         */
        private String mappedFileName;

        /**
         * Creates an entry of the current version that is not marked for deletion.
         */
        public CacheDBEntry(String originalFileName, String mappedFileName, long lastModified) {
            this.originalFileName = originalFileName;
            this.mappedFileName = mappedFileName;
            this.lastModified = lastModified;
        }

        /**
         * Fields are tab-separated: version, toBeDeleted, lastModified, original name, mapped
         * name. A line of another version keeps only its version and leaves the names null. A
         * missing field throws NoSuchElementException, and the CacheDB constructor skips that line.
         */
        public CacheDBEntry(String line) {
            // With returnDelims false, consecutive tabs count as one separator, so an empty field
            // is skipped rather than read as an empty string.
            StringTokenizer st = new StringTokenizer(line, DELIM, false);
            if (st.hasMoreTokens()) {
                // A version that is not a number throws NumberFormatException, and the CacheDB
                // constructor skips the line.
                version = Integer.parseInt(st.nextToken());
                if (version == CURRENT_VERSION) {
                    // Any text other than "true", ignoring case, reads as false.
                    toBeDeleted = Boolean.valueOf(st.nextToken());
                    lastModified = Long.parseLong(st.nextToken());
                    originalFileName = st.nextToken();
                    mappedFileName = st.nextToken();
                }
            }
        }

        public void setToBeDeleted(boolean toBeDeleted) {
            this.toBeDeleted = toBeDeleted;
        }

        public boolean isToBeDeleted() {
            return toBeDeleted;
        }

        public long getLastModified() {
            return lastModified;
        }

        public void setLastModified(long lastModified) {
            this.lastModified = lastModified;
        }

        public String getOriginalFileName() {
            return originalFileName;
        }

        public String getMappedFileName() {
            return mappedFileName;
        }

        @Override
        public String toString() {
            // Same layout as write without the trailing newline; used for trace logging of
            // entries.
            return "" + version + DELIM
                    + toBeDeleted + DELIM
                    + lastModified + DELIM
                    + originalFileName + DELIM
                    + mappedFileName;
        }

        /**
         * Writes exactly one line in the layout the string constructor parses, and flushes after
         * each entry.
         */
        public void write(FileWriter fw) throws IOException {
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

    /**
     * Public override that records the URL in extraURLs before adding it; setupPath uses it for
     * directories, while cache copies go through addURL0 so they are not reported by getExtraURLs.
     */
    @Override
    public void addURL(URL url) {
		// keep track of the url, then add it to the classloader
		extraURLs.add(url);
		addURL0(url);
	}

	// adds to the classloader without recording the url in extraURLs
	public void addURL0(URL url) {
        if (cat.isTraceEnabled()) {
            cat.trace("Adding " + url + " to classloader list");
        }

		super.addURL(url);
	}

	/**
	 * Synchronized on pathLock so a path set by another thread is seen here.
	 */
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
	 * Writes the stream under the hot deploy directory as name, copies it into the cache and adds
	 * the copy to this loader. If an archive with that name suffix was already listed, the loader
	 * is reset, since a URLClassLoader cannot drop a URL it already holds. Callers must use the
	 * returned loader, which is either this one or the reset one.
	 */
	public synchronized HotDeployClassLoader putInHotDeployPath(String name, InputStream is)
            throws IOException {
		HotDeployClassLoader cl = this;
		// Computed before pausing: only a watcher that was started and running is unpaused
		// afterwards, so a loader without a watcher is left alone.
		boolean shouldUnpause = cl.isStartedWatching() && !cl.isPausedWatching();
        try {
            pauseWatching();

            // look to see if the file exists in the hotDeploy path that has this filename in it
            synchronized (this) {
                // Checked before writing, since after the write the new file would always match.
                boolean there = isArchiveInHotDeploy(name);
                putInHotDeployPath0(name, is);
                if (there) {
                    cat.debug("Have to reset classloader because jar file already existed in hotDeploy");
                    // cl now refers to the reset loader, so the finally block unpauses that
                    // loader's watcher rather than this one's.
                    cl = cl.resetClassLoader();
                }
            }
        } finally {
            if (shouldUnpause) {
                cl.unpauseWatching();
            }
        }
		return cl;
	}

	/**
	 * put a jar or zip into the hotDeploy path and we will pick it up right away
	 */
	private void putInHotDeployPath0(String name, InputStream is)
			throws IOException {

        // Runs the write and cache update while holding the .cachelock file lock.
        doCacheAction(new WriteJarUpdateCache(name, is));
	}

    /**
     * Adds each named file, given as a full path, to the classpath: names already in .cachedb
     * reuse their cache copy and the rest are copied in. Matched names are removed from the
     * caller's set.
     */
    public void addFiles(Set<String> filenames) throws IOException {
        doCacheAction(new UpdateClassPath(filenames));
    }

    /**
     * Cache action that writes a new archive into the hot deploy directory and then caches it.
     */
    private class WriteJarUpdateCache implements CacheAction {

        private String name;
        private InputStream is;

        private WriteJarUpdateCache(String name, InputStream is) {
            this.name = name;
            this.is = is;
        }

        public void run(String hotDeployPath, File cacheDir, File cacheDBFile) throws IOException {
            // The write comes first so that updateCache copies the new content and records its new
            // modification time.
            writeJarToHotDeploy(name, is, hotDeployPath);
            updateCache(name, hotDeployPath, cacheDir, cacheDBFile);
        }
    }

    /**
     * Cache action behind addFiles: reuses existing cache entries where the names match and caches
     * the remaining files.
     */
    private class UpdateClassPath implements CacheAction {

        private final Set<String> filenames;

        private UpdateClassPath(Set<String> filenames) {
            this.filenames = filenames;
        }

        public void run(String hotDeployPath, File cacheDir, File cacheDBFile) throws IOException {
            List<CacheDBEntry> matches = new LinkedList<CacheDBEntry>();
            CacheDB db = new CacheDB(cacheDBFile);
            List<CacheDBEntry> dbEntries = db.getEntries();
            Path hdPath = Paths.get(hotDeployPath);
            for (CacheDBEntry dbEntry : dbEntries) {
                if (dbEntry.isToBeDeleted()) continue;
                // Path.equals compares the path text without touching the file system, so the
                // names must have the same form: hot deploy "/hd/" and entry "a.jar" give
                // "/hd/a.jar", which matches "/hd/a.jar" but not "/hd/./a.jar".
                Path dbEntryOriginalFileName = hdPath.resolve(dbEntry.getOriginalFileName());

                // Iterates over an array copy so that removing a matched name from the set inside
                // the loop does not disturb the iteration.
                for (String filename : filenames.toArray(new String[filenames.size()])) {
                    if (dbEntryOriginalFileName.equals(Paths.get(filename))) {
                        matches.add(dbEntry);
                        filenames.remove(filename);
                        // Each entry matches at most one name, and a matched name is removed so no
                        // later entry can claim it.
                        break;
                    }
                }
            }
            // Matched entries go straight onto the classpath from their existing cache file names.
            addEntriesToClassPath(cacheDir, matches);
            if (filenames.size() > 0) {
                for (String filename : filenames) {
                    // relativize turns "/hd/sub/b.jar" with hot deploy "/hd/" into "sub/b.jar",
                    // which updateCache appends to the hot deploy path; each call reloads and
                    // rewrites .cachedb.
                    updateCache(hdPath.relativize(Paths.get(filename)).toString(), hotDeployPath, cacheDir, cacheDBFile);
                }
            }
        }
    }

    /**
     * Runs one action while holding the .cachelock file lock. It relies on the .cache directory
     * created by setupPath, since createNewFile throws IOException when the parent directory is
     * missing.
     */
    private void doCacheAction(CacheAction action) throws IOException {
        String hotDeployPath = getHotDeployPath();

        File cacheDir = new File(hotDeployPath, CACHE_DIR);
        File cacheDBFile = new File(cacheDir, CACHEDB_FILE);
        File cacheLockFile = new File(cacheDir, CACHELOCK_FILE);
        try {
            if (!cacheDBFile.exists() && !cacheDBFile.createNewFile()) {
                throw new IOException(ModuleITKOUtils.resources.get("autogen.util.HotDeployClassLoader.str.8",cacheLockFile)); //$NON-LOC-8$
            }
            if (!cacheLockFile.exists() && !cacheLockFile.createNewFile()) {
                throw new IOException(ModuleITKOUtils.resources.get("autogen.util.HotDeployClassLoader.str.8",cacheLockFile)); //$NON-LOC-8$
            }

            // A fresh file and channel are opened on each call and closed in the finally block
            // below.
            RandomAccessFile cacheLock = new RandomAccessFile(cacheLockFile, "rw");
            FileChannel cacheLockChannel = cacheLock.getChannel();
            FileLock lock = null;
            try {
                // tryLock returns null while another process holds the lock; polling repeats every
                // 500 ms with no time limit, and interrupts are swallowed so the wait continues.
                while (null == (lock = cacheLockChannel.tryLock())) {
                    try {
                        cat.debug("Waiting for file lock on .cachelock");
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        //oh well.. we'll try again soon
                    }
                }
                cat.debug("Obtained file lock on .cachelock");
                action.run(hotDeployPath, cacheDir, cacheDBFile);
            } finally {
                // Lock, channel and file are released in that order, each in its own try, so a
                // failure in one step does not skip the others.
                try {
                    if (lock != null) {
                        lock.release();
                        cat.debug("File lock on .cachelock released");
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
            // Logged and rethrown, so putInHotDeployPath and addFiles callers see the failure.
            cat.error("Unable to build/read .cachedb file", e);
            throw e;
        }
    }

    /**
     * Copies the stream to hotDeployPath + name, overwriting any existing file; the concatenation
     * works because setupHotDeployPath ensured the path ends with a separator.
     */
    private static void writeJarToHotDeploy(String name, InputStream is, String hotDeployPath)
            throws IOException {
        Path basePath = new File(hotDeployPath).getCanonicalFile().toPath();
        Path targetPath = new File(hotDeployPath + name).getCanonicalFile().toPath();
        // Rejects names that canonicalize outside the directory, such as "../x.jar", or to the
        // directory itself, such as an empty name.
        if (!targetPath.startsWith(basePath) || targetPath.equals(basePath)) {
            throw new IOException("Archive name does not resolve inside the hot deploy directory: " + name);
        }
        try(FileOutputStream fos = new FileOutputStream(hotDeployPath+name, false))
        {
            // Closing the buffered wrapper also closes the caller's stream.
            try (BufferedInputStream thisArchive = new BufferedInputStream(is))
            {
                byte[] chunk = new byte[4096];
                while (true)
                {
                    int n = thisArchive.read(chunk);
                    if (n == -1)
                    {
                        break;
                    }
                    fos.write(chunk, 0, n);
                }
                fos.flush();
            }
        }
    }

    /**
     * Must run under the cache lock. It rereads .cachedb, copies the hot deploy file to a fresh
     * cache name, appends an entry with the file's current modification time, rewrites the
     * database and adds the copy to this loader.
     */
    private void updateCache(String name, String hotDeployPath, File cacheDir, File cacheDBFile)
            throws FileNotFoundException, MalformedURLException {

        CacheDB db = new CacheDB(cacheDBFile);

        // generate a new file name and copy the source jar over to it
        File newCacheFile = generateCacheFile(cacheDir, new File(name).getName());

        // copyToCache reads from hdFile; its first argument is used only in log messages.
        File hdFile = new File(hotDeployPath, name);
        copyToCache(hotDeployPath + name, hdFile, newCacheFile);

        // update our cache DB
        db.add(new CacheDBEntry(name, newCacheFile.getName(), hdFile.lastModified()));
        db.writeFile();

        File f = new File(Utilities.buildWindowsFriendlyPath(newCacheFile.getPath()));
        // addURL0 keeps cache copies out of extraURLs.
        addURL0(f.toURI().toURL());
    }

    /**
     * Suffix match over the classpath listing, including jars inside contents directories. It can
     * report a false positive: "a.jar" matches "/hd/data.jar", which is why the log says "may".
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


	/**
	 * stores the hot deploy path, making sure it ends with a separator
	 *
	 * @param hotDeployPath
	 */
	private synchronized void setupHotDeployPath(String hotDeployPath) {
        // A null path is stored as null without a separator.
        String tmpHotDeployPath = hotDeployPath;
		if (tmpHotDeployPath == null) {
            setHotDeployPath(null);
			return;
		}

		// Either separator is accepted as present; otherwise the platform one is appended, so
		// "/opt/hd" becomes "/opt/hd/".
		if (!tmpHotDeployPath.endsWith("/") && !tmpHotDeployPath.endsWith("\\")) {
			tmpHotDeployPath += File.separator;
		}

        setHotDeployPath(tmpHotDeployPath);
	}

    /**
     * Reconciles the hot deploy directory with the cache: extracts ears, lists archives, matches
     * them against .cachedb by relative name and modification time, copies what is new or missing,
     * rewrites the database, adds the URLs and deletes unreferenced cache files. It holds this
     * loader's monitor while polling for the file lock.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SWL", justification = "Yah, we are sleeping inside a lock")
    private synchronized void setupPath(String hotDeployPath) {
        // Extraction runs first so the contents directories exist and are current before the
        // listing reads them.
        extractFromAllEarFile(hotDeployPath);
        // Index 0 of the listing is the hot deploy directory itself, which the loop below adds as
        // a directory URL, so loose classes and resources in it load directly rather than from the
        // cache.
        String[] all = getAllPathEntities(hotDeployPath);

        if (cat.isTraceEnabled()) {
            cat.trace("Entries: " + Arrays.asList(all).toString());
        }

        long start = System.currentTimeMillis();

        // read the cache db file
        try {
            File hotDeployDir = new File(Utilities.buildWindowsFriendlyPath(hotDeployPath));
            File cacheDir = new File(hotDeployDir, CACHE_DIR);
            if (!cacheDir.exists()) {
                // The result is only logged; if the directory is missing, createNewFile below
                // throws IOException, which is logged at the end and leaves no cached archives on
                // the classpath.
                boolean created = cacheDir.mkdir();
                cat.debug("Creating hotDeploy/.cache dir..." + created);
            } else {
                cat.debug("Using existing hotDeploy/.cache dir");
            }

            File cacheDBFile = new File(cacheDir, CACHEDB_FILE);
            File cacheLockFile = new File(cacheDir, CACHELOCK_FILE);
            // Here a failed create throws RuntimeException, which escapes the constructor, while
            // doCacheAction throws IOException in the same case.
            if (!cacheDBFile.exists() && !cacheDBFile.createNewFile()) {
                throw new RuntimeException(ModuleITKOUtils.resources.get("autogen.util.HotDeployClassLoader.str.9",cacheDBFile)); //$NON-LOC-8$
            }
            if (!cacheLockFile.exists() && !cacheLockFile.createNewFile()) {
                throw new RuntimeException(ModuleITKOUtils.resources.get("autogen.util.HotDeployClassLoader.str.10",cacheLockFile)); //$NON-LOC-8$
            }

            RandomAccessFile cacheLock = new RandomAccessFile(cacheLockFile, "rw");
            FileChannel cacheLockChannel = cacheLock.getChannel();
            FileLock lock = null;
            try {
                // Same locking as doCacheAction but polling every 250 ms; this loader's monitor
                // stays held during the wait.
                while (null == (lock = cacheLockChannel.tryLock())) {
                    try {
                        cat.debug("Waiting for file lock on .cachelock");
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        //oh well.. we'll try again soon
                    }
                }
                cat.debug("Obtained file lock on .cachelock");

                CacheDB db = new CacheDB(cacheDBFile);
                // get the classloader entries in .cachedb file
                List<CacheDBEntry> dbEntries = db.getEntries();
                // Collects only entries for archives found in this listing; everything else is
                // dropped when the database is rewritten.
                List<CacheDBEntry> newDbEntries = new ArrayList<CacheDBEntry>();

                cat.debug("Read " + dbEntries.size() + " CacheDB Entries from file");

                if (cat.isTraceEnabled()) {
                    for (CacheDBEntry dbEntry : dbEntries) {
                        cat.trace(dbEntry);
                    }
                }

                // get the filesystem entries inside hotDeploy dir
                for (String hdFilePath : all) {
                    if (Utilities.isWindows()) {
                        hdFilePath = Utilities.buildWindowsFriendlyPath(hdFilePath);
                    }

                    File hdFile = new File(hdFilePath);
                    if (!hdFile.isDirectory()) {

                        String hdJustFileName = hdFile.getName();
                        // Walks up the parents until reaching the hot deploy directory and joins
                        // the names with "/", so /hd/app.ear-contents/lib.jar becomes
                        // "app.ear-contents/lib.jar". File.equals compares path text, so this
                        // relies on the canonical listing paths sharing hotDeployDir's form.
                        String hdFileName = hdFile.getName();
                        for (File temp = hdFile; temp.getParentFile() != null && !temp.getParentFile().equals(hotDeployDir); temp = temp.getParentFile()) {
                            hdFileName = temp.getParentFile().getName() + "/" + hdFileName;
                        }

                        CacheDBEntry hdCacheEntry = null;

                        // The first undeleted entry with the same name and modification time is
                        // reused and the loop stops; entries with the same name but another time
                        // met before it are marked deleted.
                        for (CacheDBEntry dbEntry : dbEntries) {
                            if (dbEntry.isToBeDeleted()) {
                                continue;
                            }
                            if (dbEntry.getOriginalFileName().equals(hdFileName)) {
                                if (dbEntry.getLastModified() == hdFile.lastModified()) {
                                    hdCacheEntry = dbEntry;
                                    break;
                                } else {
                                    cat.debug("Found entry for file in cache db, but with different lastModified date - marking as deleted ("
                                            + dbEntry.getMappedFileName() + ") - was "
                                            + dbEntry.getLastModified()
                                            + " but is " + hdFile.lastModified());
                                    dbEntry.setToBeDeleted(true);
                                }
                            }
                        }

                        if (hdCacheEntry == null) {
                            cat.debug("Cache entry not found for " + hdFileName);

                            // generate a new file name and copy the source jar over to it
                            File newCacheFile = generateCacheFile(cacheDir, hdJustFileName);
                            // The entry is created before the copy; if the copy fails, copyToCache
                            // removes the partial file, and the next start finds the entry with a
                            // matching time but no cache file and copies it again.
                            hdCacheEntry = new CacheDBEntry(hdFileName, newCacheFile.getName(), hdFile.lastModified());
                            copyToCache(hdFileName, hdFile, newCacheFile);
                        } else {
                            // Reuses the recorded cache name; the file is copied again only when
                            // it is missing, for example after an earlier copy failed.
                            File newCacheFile = new File(cacheDir, hdCacheEntry.getMappedFileName());

                            if (newCacheFile.exists()) {
                                //already in cache, don't recopy
                            } else {
                                //copy the file over again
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
                        // Directories, including the hot deploy directory at index 0, go on the
                        // classpath through addURL and are recorded in extraURLs.
                        URL u = null;
                        try {
                            File f = new File(hdFilePath);
                            u = f.toURI().toURL();
                        } catch (Exception e) {
                            cat.debug("Unable to add " + hdFilePath + " to HotDeployClassLoader: " + e.getMessage(), e);
                        }
                        if (u != null) {
                            addURL(u);
                        }
                    }
                }

                // The database is rewritten before URLs are added, and URLs follow the listing
                // order of the archives.
                db.setEntries(newDbEntries);
                db.writeFile();
                addEntriesToClassPath(cacheDir, newDbEntries);

                // clean up the cache directory
                File[] cacheFiles = cacheDir.listFiles(NON_DOT_FILES);

                if (cacheFiles != null) {
                    List<File> currentCacheFiles = Arrays.asList(cacheFiles);

                    for (File file : currentCacheFiles) {

                        // is this file in a directory?
                        if (file.isDirectory()) {
                            // Subdirectories of .cache are left in place.
                            continue;
                        }

                        // is this file in the cache db?
                        boolean inCacheDb = false;
                        for (CacheDBEntry dbEntry : newDbEntries) {
                            if (dbEntry.getMappedFileName().equals(file.getName())) {
                                inCacheDb = true;
                                break;
                            }
                        }

                        if (!inCacheDb) {
                            cat.debug("File " + file.getName() + " is no longer in the cache db, preparing to delete");
                            // A failed delete is only logged; the file is considered again by the
                            // next setupPath.
                            if (!file.delete()) {
                                cat.debug("We were unable to delete the cache file " + file.getName() + ". It will be cleaned up on the next Lisa launch.");
                            }
                        }
                    }
                }
            }
            // DON'T catch Throwables here!
            finally {
                // Same release sequence as doCacheAction: lock, then channel, then file, each
                // guarded separately.
                try {
                    if (lock != null) {
                        lock.release();
                        cat.debug("File lock on .cachelock released");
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
            // Only logged: the constructor still completes, with whatever URLs were added before
            // the failure.
            cat.error("Unable to build/read .cachedb file", e);
        }

        cat.debug("HotDeploy Cache reconcilliation took " + (System.currentTimeMillis() - start) + " ms");
    }

    /**
     * Resolves each mapped name inside cacheDir, canonicalizes it and adds it through addURL0; an
     * entry whose URL cannot be built is logged at debug level and skipped.
     */
    private void addEntriesToClassPath(File cacheDir, List<CacheDBEntry> newDbEntries) {
        for (CacheDBEntry newDbEntry : newDbEntries) {
            URL u = null;
            try {
                File f = new File(cacheDir, newDbEntry.getMappedFileName());
                f = new File(Utilities.buildWindowsFriendlyPath(f.getCanonicalPath()));
                u = f.toURI().toURL();
            } catch (Exception e) {
                cat.debug("Unable to add " + newDbEntry.getMappedFileName() + " to HotDeployClassLoader: " + e.getMessage(), e);
            }
            if (u != null) {
                addURL0(u);
            }
        }
    }

    /**
     * Appends a dot and an 8-character hex suffix to the simple name, for example "lib.jar"
     * becomes "lib.jar.00a3f1c2", drawing new suffixes until no file of that name exists. The file
     * itself is created later by copyToCache.
     */
    private File generateCacheFile(File cacheDir, String hdJustFileName) {
        File newCacheFile;
        String random = getNewRandom();
        while (true) {
            newCacheFile = new File(cacheDir, hdJustFileName + "." + random);
            if (!newCacheFile.exists()) {
                break;
            }
            random = getNewRandom();
        }
        return newCacheFile;
    }

    /**
     * hdFileName is used only in log messages; the data is read from hdFile and written to
     * newCacheFile, replacing any existing content.
     */
    private static void copyToCache(String hdFileName, File hdFile, File newCacheFile) {
        cat.debug("Copying " + hdFileName + " to " + newCacheFile.getName());
        FileChannel sourceChannel = null;
        FileChannel destinationChannel = null;
        try {
            sourceChannel = new FileInputStream(hdFile).getChannel();
            destinationChannel = new FileOutputStream(newCacheFile).getChannel();
            // A single transferFrom call is relied on to copy the whole file.
            destinationChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
            // Closed here on success; on an IOException the catch block closes both channels
            // instead.
            sourceChannel.close();
            destinationChannel.close();
        } catch (IOException e) {
            cat.error("Unable to copy " + hdFileName + " to " + newCacheFile.getName(), e);
            StreamHelp.close(sourceChannel);
            StreamHelp.close(destinationChannel);
            // A partial copy is removed so that it is copied again on the next start.
            if (newCacheFile.exists() && !newCacheFile.delete()) {
                cat.warn("Unable to delete partial cache file " + newCacheFile.getName());
            }
        }
    }

    /**
     * Fallback suffix when SHA1PRNG cannot be loaded; it is incremented on every call, even when
     * the random value is used.
     */
    private static int backupRandom = 0;
	/**
	 * Integer.toHexString gives 1 to 8 hex digits, and negative values always give 8, so shorter
	 * results are left-padded with zeros: 0x1f becomes "0000001f" and a fallback count of 5
	 * becomes "00000005".
	 */
	private String getNewRandom() {
		String s = ("" + backupRandom++);
		try {
			if (CACHE_RANDOM == null) {
				CACHE_RANDOM = SecureRandom.getInstance("SHA1PRNG");
			}
			s = Integer.toHexString(CACHE_RANDOM.nextInt());
		} catch (NoSuchAlgorithmException e) {
			cat.debug("Unable to load algorithm - SHA1PRNG for secure random number generation", e);
		}
		if (s.length() < 8) {
			int padCount = 8 - s.length();
			for (int j = 0; j < padCount; j++) {
				s = "0" + s;
			}
		}
		return s;
 	}

    /**
     * Processes each ear directly inside the hot deploy directory, skipping index 0, which is the
     * directory itself.
     */
    private static void extractFromAllEarFile(String hotDeployPath) {
        String[] pathelements = getAllPathEntities(hotDeployPath,ffEar);
        for(int cntr=1; cntr < pathelements.length; cntr++ ) {
            createEarDirectory(pathelements[cntr]);
        }
    }

    /**
     * The target directory is the ear path plus the contents suffix, as in "app.ear-contents".
     * Extraction runs when that directory was just created, does not exist, or differs from the
     * ear's modification time by 30 seconds or more. Both are then stamped with the current time,
     * so the next call normally finds them within 30 seconds and skips the work.
     */
    private static void createEarDirectory(String earFileEntry) {
        boolean isSubDirCreated = false;
        String subDirPath = earFileEntry + System.getProperty("lisa.earsubdir.endingnamepart", "-contents"); //$NON-NLS-1$
        File subDir = new File(subDirPath);
        if( !subDir.exists() ) {
            isSubDirCreated = subDir.mkdir();
        }

        File orgEarFile = new File(earFileEntry);

        // For example, an ear modified 60 seconds after its directory gives 60000, which is at
        // least 30000, so its jars are extracted again.
        long dualDiffAllowed = orgEarFile.lastModified() - subDir.lastModified();

        if (!subDir.exists() || Math.abs(dualDiffAllowed) >= 30000 || isSubDirCreated) {
            // The stamping happens before extraction, so both files carry nearly the same time
            // afterward.
            if (subDir.exists() && !subDir.setLastModified(System.currentTimeMillis())) {
                cat.warn("Can't set mod date on " + subDir);
            }

            if (!orgEarFile.setLastModified(System.currentTimeMillis())) {
                cat.warn("Can't set mod date on " + orgEarFile);
            }

            // Only top-level entries ending in .jar are copied out; copyFile skips any name that would land
            // outside subDirPath.
            extractFromEar(earFileEntry, subDirPath);
        }
    }

    /**
     * Extracts jars from the ear's top level only; entries with "/" in their names are ignored.
     * Any exception stops the remaining entries and is logged only at debug level.
     */
    private static void extractFromEar(String earFileEntry, String subDirPath) {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(earFileEntry);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                if (zipEntry.getName().endsWith(".jar") && zipEntry.getName().indexOf('/') < 0) {
                    copyFile(zipEntry, new File(earFileEntry), subDirPath);
                }
            }
        } catch (Exception e) {
            if (cat.isDebugEnabled()) {
                cat.debug("Extraction of EAR file[ " + earFileEntry + "[ not  done properly");
            }
        } finally {
            StreamHelp.close(zipFile);
        }
    }

    /**
	 * stops the watcher when this classloader is garbage collected
	 */
	@Override
	protected void finalize() throws Throwable {
		// Does nothing for a loader built without a watcher action.
		stopWatching();
		super.finalize();
	}

    /**
     * Work run by doCacheAction while it holds the .cachelock file lock; it receives the hot
     * deploy path, which ends with a separator, together with the cache directory and the .cachedb
     * file.
     */
    private interface CacheAction {

        public void run(String hotDeployPath, File cacheDir, File cacheDBFile) throws IOException;

    }
}
