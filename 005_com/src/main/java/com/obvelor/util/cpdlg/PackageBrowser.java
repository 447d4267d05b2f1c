package com.obvelor.util.cpdlg;

import com.obvelor.util.cpdlg.scan.ClassPathReference;
import com.obvelor.util.cpdlg.scan.ClassReference;
import com.obvelor.util.cpdlg.scan.PackageReference;
import com.obvelor.util.cpdlg.scan.ScanUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class to parse and store elements in the CLASSPATH hierachy.<br>
 * <br>
 * It reads the contents of archives and extracts their classes and packages to
 * allow browsing.
 */
public class PackageBrowser implements Serializable {

	private static final Log cat = LogFactory.getLog(PackageBrowser.class.getName());

	private static final String LISA_HOME = "LISA_HOME";

	private static final long serialVersionUID = -6252108957719530313L;

    /**
     * Character used to separate package fragments
     */
    public static final char PACKAGE_SEPARATOR_CHAR = '.';

    /**
     * String used to separate package fragments
     */
    public static final String PACKAGE_SEPARATOR = ".";

   /**
    * Separator char used by zip and jar entries (the true separator value is
    * always '/')
    */
    public static char zipFileSep = '/';

    /**
     * The path separator for directry names. The default is the system determined value
     */
    private static char dirFileSep = File.separatorChar;

    /**
     * Flags if the data was already parsed
     */
    private boolean parsed = false;

    /**
     * The hierarchy of packages
     */
    private Map<String, PackageReference> packages = new LinkedHashMap<String, PackageReference>();

    /**
     * Map of package containers
     */
    private Map<String, ClassPathReference> classpath = new LinkedHashMap<String, ClassPathReference>();

    /**
     * The default instance
     */
    private static final PackageBrowser defaultInstance = new PackageBrowser();

    /**
     * The instance accessor
     *
     * @return The instance
     */
    public static PackageBrowser getDefaultInstance() {
        return defaultInstance;
    }

    /**
     * Returns an array of {@link PackageReference}s in which the already
     * parsed contents of the classpath are stored.
     *
     * @return The current packages
     *
     * @see #parse()
     */
    public PackageReference[] getPackages() {
        parse();

        return packages.values().toArray(new PackageReference[packages.size()]);
    }

    /**
     * Returns the packages as mapped by their sources
     *
     * @return The source map
     */
    public ClassPathReference[] getPackagesAsClasspath() {
        // The classpath map is never cleared, so repeated calls keep earlier sources and only add
        // packages not already held under the same name.
        String source;
        ClassPathReference entry;
        for (PackageReference aPackage : getPackages()) {
            source = aPackage.getSource();
            entry = classpath.get(source);
            if (entry == null) {
                classpath.put(source, entry = new ClassPathReference(source));
            }
            if (!entry.containsPackage(aPackage)) {
                entry.addPackage(aPackage);
            }
        }
        return classpath.values().toArray(new ClassPathReference[classpath.size()]);
    }

    /**
     * Reparse all data
     *
     */
    public synchronized void refresh() {
        parsed = false;
        parse();
    }

    public synchronized void refreshHotDeploy() {
        // Scans only the hot deploy entries, adding their packages to those already parsed without
        // resetting the parsed flag.
        parsePaths( ScanUtils.getHDClassPath() );
    }

    /**
     * Parses the classpath to extract and store packages and classes
     *
     * @see #parsePaths(String[])
     */
    public synchronized void parse() {
        if (!parsed) {
            long start = System.currentTimeMillis();
            cat.debug("Building PackageBrowser data");

            String[] classpath = ScanUtils.getClassPath();
            // The package map is cleared only on a full parse; refreshHotDeploy adds to the
            // existing map without clearing it.
            packages.clear();

            parsePaths(classpath);

            // also parse the LISA JMX library located under LISA_HOME
            parsePaths(new String[]{getLisaHomeFile("lib/lisa-jmx.lib")});

            parsed = true;
            cat.debug("Finished building PackageBrowser data (" + classpath.length + " paths) in " + (System.currentTimeMillis() - start));
        }
    }

    private String getLisaHomeFile(String file) {
        String lisaHome = System.getProperty(LISA_HOME);

        // A null LISA_HOME is left as is, so the result becomes "null/"-less "nulllib/..." text
        // that canonize later drops because no such file exists.
        if ( lisaHome != null && !lisaHome.endsWith("/") ) {
            lisaHome += "/";
        }

        // Example: LISA_HOME "/opt/lisa" gives "/opt/lisa/lib/lisa-jmx.lib"; a value already
        // ending in "/" gets no second slash.
        return lisaHome + file;
    }

    private void parsePaths(String[] classpath) {
        for (String entry : classpath) {
            // canonize returns null for paths that do not exist, so missing entries are skipped
            // here.
            entry = ScanUtils.canonize(entry);
            if (entry != null) {
                long start1 = System.currentTimeMillis();

                File file = new File(entry);
                // Regular files are read as zip archives; an unreadable or non-zip file is ignored
                // and the remaining entries still get parsed.
                if (file.isFile()) {
                    try {
                        addArchive(file);
                    } catch (IOException ioe) {
                    }
                } else if (file.isDirectory()) {
                    addDirectory(file, file);
                }

                if (cat.isDebugEnabled()) {
                    long l = System.currentTimeMillis() - start1;
                    // Only entries slower than 250 ms are logged, keeping the debug output short
                    // on large classpaths.
                    if (l > 250) {
                        cat.debug("Parsed " + entry + " in " + l + " ms (shown because > 250)");
                    }
                }
            }
        }        
    }

    /**
     * Adds the contents of baseDir to the list (recursively!)
     *
     * @param baseDir The rootDir
     * @param dir The currentDir
     */
    public void addDirectory(File baseDir, File dir) {
        // listFiles returns null when the directory cannot be read; such a directory is skipped.
        File[] entries = dir.listFiles();
        if (entries == null) {
            return;
        }
        String basePath = ScanUtils.canonize(baseDir);

        String className, pkg, fullPath, ext;
        File file;
        PackageReference javaPackage;
        for (int i = 0; i < entries.length; i++) {
            file = entries[i];
            fullPath = ScanUtils.canonize(file);

            if (file.isDirectory()) {
                addDirectory(baseDir, file);
            } else {
                ext = getFileExtension(file.getName());

                if (includeFile(ext)) {

                    try {
                        // The +1 skips the separator after the base directory. Example: base "/cp"
                        // and file "/cp/a/B.class" give "a/B.class", package "a".
                        String pkgPath = fullPath.substring(basePath.length() + 1);
                        pkg = getPackage(pkgPath, dirFileSep);
                        className = getFullyQualifiedClassName(fullPath, ext, dirFileSep);
                        // The class name is cut after the full path is turned into dotted form, so
                        // the base prefix length still matches.
                        className = className.substring(basePath.length() + 1);

                        // Directory packages use the base directory path as their source.
                        javaPackage = getPackageReference(pkg, basePath);
                        javaPackage.addClass(new ClassReference(className, ext, pkg));
                    } catch (StringIndexOutOfBoundsException e) {
                        cat.error("Unable to properly setup package browser", e);
                        cat.debug("fullPath = " + fullPath);
                        cat.debug("basePath = " + basePath);
                        cat.debug("ext = " + ext);
                    }
                }
            }
        }
    }

    /**
     * Adds the contents of a file's zip file to the packages and classes list
     * <p/>
     * Package names and order of classes the same as in the archive.
     *
     * @param zipFile
     * @param uniqueName
     */
    public void addArchive(ZipFile zipFile, String uniqueName) {
        try {
            Enumeration en = zipFile.entries();
            String ext, className, pkg;
            ZipEntry zEntry;
            PackageReference javaPackage;

            // in the archive, the names are stored using zip dir separators
            while (en.hasMoreElements()) {
                zEntry = (ZipEntry) en.nextElement();
                ext = getFileExtension(zEntry.getName());
                // Entries holding "$" (nested or anonymous classes) and directory entries are left
                // out.
                if (!zEntry.isDirectory() && zEntry.getName().indexOf("$") == -1) {
                    pkg = getPackage(zEntry.getName(), zipFileSep);
                    // we don't add this package if this entry is a directory since we want the hierarchy to remain clean
                    className = getFullyQualifiedClassName(zEntry.getName(), ext, zipFileSep);
                    // A package already present keeps the source of the first archive that added
                    // it, while each class records its own archive.
                    javaPackage = getPackageReference(pkg, uniqueName);
                    javaPackage.addClass(new ClassReference(className, ext, uniqueName));
                }
            }
        } finally {
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (IOException e) {
                cat.error(e);
            }
        }
    }

    /**
     * Adds the contents of a file's zip file to the packages and classes list
     * <p/>
     * Package names and order of classes the same as in the archive.
     *
     * @param archive
     *
     * @throws IOException
     */
    public void addArchive(File archive) throws IOException {
        addArchive(new ZipFile(archive), ScanUtils.canonize(archive));
    }

    /**
     * Checks if a file should be factored in
     *
     * @param ext
     *
     * @return True if yes
     */
    private static boolean includeFile(String ext) {
        // Files without an extension are excluded, so a null or empty extension never becomes a
        // class entry.
        return ext != null && ext.length() != 0;
    }

    /**
     * Fetches the package from storage (or add it if not present)
     *
     * @param packageName
     * @param source
     *
     * @return The package reference
     */
    private PackageReference getPackageReference(String packageName, String source) {
        PackageReference entry = packages.get(packageName);
        if (entry == null) {
            entry = new PackageReference(packageName, source);
            packages.put(packageName, entry);
        }

        return entry;
    }

    /**
     * Turns a classname (compiled or source) into its package name
     *
     * @param classname
     * @param fileSep
     *
     * @return The package name or an empty String
     */
    private String getPackage(String classname, char fileSep) {
        String ext = getFileExtension(classname);
        if (includeFile(ext)) {
            // insert packages
            int end = classname.lastIndexOf(fileSep);

            // A file at the archive or directory root belongs to the default package, given as "".
            if (end == -1) {
                return "";
            } else {
                // Example: "com/x/Foo.class" with '/' gives "com.x".
                classname = classname.substring(0, end);

                return classname.replace(fileSep, PACKAGE_SEPARATOR_CHAR);
            }
        }

        return "";
    }

    /**
     * Extracts the fully-qualified name
     *
     * @param filename
     * @param ext
     * @param fileSep
     *
     * @return The name
     */
    public static String getFullyQualifiedClassName(String filename, String ext, char fileSep) {
        // we need to strip off the extension here or else it shows up as a class
        int end = filename.toLowerCase().lastIndexOf(ext);
        // The match is done on the lower-cased name, so the extension argument is expected in
        // lower case; end - 1 also removes the dot. Example: "com/x/Foo.class" gives "com.x.Foo".
        if (end != -1) {
            filename = filename.substring(0, end - 1);
        }

        return filename.replace(fileSep, PACKAGE_SEPARATOR_CHAR);
    }

    /**
     * Utility used to fetch the extension type from a filename. This is used to
     * categorize the child nodes under the directories. The extension is
     * identified by the last occurrence of "." in the file name -- so test.zip
     * will yield an extension of "zip" while My File.foo.zip will yield an
     * extension of "zip" as well.
     *
     * @param fn The file name
     *
     * @return The file extension
     */
    public static String getFileExtension(String fn) {
        if (fn != null && fn.indexOf('.') != -1) {
            int s = fn.lastIndexOf('.');
            // Interned so that equal extensions share one String instance across many entries.
            return fn.substring(s + 1).intern();
        } else {
            return "";
        }
    }
}
