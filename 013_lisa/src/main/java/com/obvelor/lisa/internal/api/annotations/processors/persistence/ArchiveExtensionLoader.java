/*
 * Finds every META-INF/services file for one service type and makes an instance of each class it
 * lists. The files may sit in plain directories or inside jars. getExtensions asks the class
 * loader for the resource URLs. processURL turns each URL into a stream, reading jar entries by
 * splitting the path at '!'. getClassNames parses and checks the listed names, and the private
 * getExtensions loads and instantiates them. Every call rescans and creates new instances, and
 * iterator works the same way.
 */
package com.obvelor.lisa.internal.api.annotations.processors.persistence;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Loads all instances of the given service listed in META-INF/services files,
 * whether they sit in directories or inside jar archives.
 */
public class ArchiveExtensionLoader<S> implements ExtensionLoader<S> {

    private static final String PREFIX = "META-INF/services/";

    // The class or interface representing the service being loaded
    private Class<S> service;

    // The class loader used to locate, load, and instantiate extensions
    private ClassLoader classLoader;

    // Create a new extension loader for the given service type, using the
    // context class loader of the current thread.
    //
    public ArchiveExtensionLoader(Class<S> service) {
        // Same loader choice as the static load method.
        this(service, Thread.currentThread().getContextClassLoader());
    }

    // Create a new extension loader for the given service type and class
    // loader.
    //
    public ArchiveExtensionLoader(Class<S> service, ClassLoader classLoader) {
        this.service = service;
        this.classLoader = classLoader;
    }

    @Override
    public Iterator<S> iterator() {
        // Each iterator rescans the resources and builds fresh instances, so two iterators never
        // share objects.
        return getExtensions().iterator();
    }

    public List<S> getExtensions() {
        List<S> extensionList = new ArrayList<>();
        try {
            Enumeration<URL> resources = null;
            // For a service named com.x.Svc this gives META-INF/services/com.x.Svc.
            String fullName = PREFIX + service.getName();
            if (classLoader == null) {
                resources = ClassLoader.getSystemResources(fullName);
            }
            else {
                resources = classLoader.getResources(fullName);
            }

            while (resources != null && resources.hasMoreElements()) {
                URL url = resources.nextElement();
                processURL(extensionList, url);
            }

            return extensionList;
        }
        catch (Exception e) {
            // Every failure in the scan ends up here, including IOExceptions from the name parser,
            // missing classes and constructor errors. The first failure stops the whole scan, and
            // nothing from the partial list is returned.
            throw new RuntimeException("Error processing configuration files", e);
        }
    }

    private void processURL(List<S> extensionList, URL url) throws FileNotFoundException, IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {
        // URLDecoder turns '+' into a space, so literal plus signs are first escaped as %2B to
        // keep paths such as c++/lib intact.
        String filePath = URLDecoder.decode(url.getFile().replace("+", "%2B"), "UTF-8");
        if (filePath.startsWith("file:")) {
            // For a jar URL, getFile gives "file:/lib/a.jar!/META-INF/services/com.x.Svc";
            // removing "file:" leaves a filesystem path that still holds the '!' separator.
            filePath = filePath.substring(5);
        }

        File urlFile = new File(filePath);
        InputStream is = null;
        String[] pathParts = getPathParts(urlFile.getAbsolutePath());
        if (pathParts == null) {
            // A directory resource that no longer exists is skipped silently. The stream opened
            // for one that does exist is closed when getClassNames closes its reader.
            if (urlFile.exists()) {
                is = new FileInputStream(urlFile);
                getExtensions(extensionList, is);
            }
        }
        else {
            File f = new File(pathParts[0]);
            JarFile jf = new JarFile(f);
            try {
                // getAbsolutePath may use backslashes on Windows, while jar entry names always use
                // '/' with no leading slash. For "/META-INF/services/com.x.Svc" this yields
                // "META-INF/services/com.x.Svc".
                pathParts[1] = pathParts[1].replace('\\', '/');
                if (pathParts[1].startsWith("/")) {
                    pathParts[1] = pathParts[1].substring(1);
                }
                JarEntry entry = jf.getJarEntry(pathParts[1]);
                is = jf.getInputStream(entry);
                if (is != null) {
                    getExtensions(extensionList, is);
                }

            }
            finally {
                // The jar is closed only after the entry has been fully read in getClassNames,
                // because closing it first would invalidate the entry stream.
                jf.close();
            }
        }
    }

    private void getExtensions(List<S> extensionList, InputStream is) throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {
        List<String> classNames = getClassNames(is);
        // Without a class loader the resources came from the system class loader
        ClassLoader loader = classLoader != null ? classLoader : ClassLoader.getSystemClassLoader();
        // A class named twice, in one file or in several, gives two separate instances; duplicates
        // are not removed. Each class needs an accessible no-argument constructor for newInstance.
        for (String name: classNames) {
            Class<?> c = loader.loadClass(name);
            @SuppressWarnings("unchecked")
            S instance = (S) c.newInstance();
            extensionList.add(instance);
        }
    }

    private static String[] getPathParts(String file) {
        String[] pathParts = null;
        // Only the first '!' counts. For "/lib/a.jar!/META-INF/services/com.x.Svc", part 0 is
        // "/lib/a.jar" and part 1 is "/META-INF/services/com.x.Svc". A path without '!' returns
        // null, which processURL treats as a plain file.
        int index = file.indexOf('!');
        if (index > -1) {
            pathParts = new String[2];
            pathParts[0] = file.substring(0, index);
            pathParts[1] = file.substring(index + 1);
        }

        return pathParts;
    }

    public static <S> ArchiveExtensionLoader<S> load(Class<S> service) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return new ArchiveExtensionLoader<S>(service, cl);
    }

    /**
     * Reads the class names from the given content, one per line, ignoring
     * '#' comments, and returns the list of names found.
     *
     * @return the class names read
     * @throws IOException if reading fails or a name is not a valid java identifier
     */
    private static List<String> getClassNames(InputStream is) throws IOException {
        List<String> classNames = new ArrayList<>();
        BufferedReader br = null;

        try {
            // Uses the platform default charset, so non-ASCII class names depend on the JVM's
            // encoding.
            br = new BufferedReader(new InputStreamReader(is));
            String line = "";
            while ((line = br.readLine()) != null) {
                line = line.trim();
                int index = line.indexOf('#');
                if (index > -1) {
                    // "com.x.Impl  # default" becomes "com.x.Impl", and a line holding only a
                    // comment becomes empty and is skipped below.
                    line = line.substring(0, index).trim();
                }

                int length = line.length();
                if (length > 0) {
                    int codePoint = line.codePointAt(0);
                    if (!Character.isJavaIdentifierStart(codePoint)) {
                        throw new RuntimeException("Character doesn't start a valid java identifier: " + line);
                    }
                    // The step is the size of the code point just checked, so a surrogate pair
                    // advances by two chars. Dots are allowed here but not as the first character,
                    // so "com.x.Impl" passes and ".Impl" fails.
                    for (int i = Character.charCount(codePoint); i < length; i += Character.charCount(codePoint)) {
                        codePoint = line.codePointAt(i);
                        if (!Character.isJavaIdentifierPart(codePoint) && codePoint != '.') {
                            throw new RuntimeException("Character isn't a valid java identifier: " + line);
                        }
                    }

                    classNames.add(line);
                }
            }
        }
        catch (Exception e) {
            // This also catches the RuntimeExceptions thrown for bad names above, so callers see
            // only IOException.
            throw new IOException(e);
        }
        finally {
            if (br != null) {
                br.close();
            }
        }

        return classNames;
    }

}
