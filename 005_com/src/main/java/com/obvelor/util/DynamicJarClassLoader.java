package com.obvelor.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.apache.log4j.Category;

/**
 * This class implements a trivial classloader which 
 * takes a jar file and turns it into a resource namespace
 * as well as a Class provider.<br>
 * The class loader starts out with no jars, but a jar
 * can be turned into an internal memory representation
 * by calling {@link #addJar}, after which that jar is a
 * resource for that classloader.  Otherwise, a path of jar files
 * can be provided to the constructor to do the same bootstrapping.
 * <br>
 * Class entries are keyed by their dotted class name, other
 * entries by their name in the jar.
 */
public class DynamicJarClassLoader extends ClassLoader
{
    /** Initial size in bytes of the buffer used to read a jar entry. */
    public static final int MAX_SIZE = 1000;

    /** Log instance. */
    private static Category cat = Category.getInstance("com.obvelor.util.DynamicJarClassLoader");

    /**
     * The names of all the jar files which have been added.
     * They're used to look up the appropriate key in the map.
     */
    private List names = new ArrayList();

    /**
     * Maps jar name strings to Maps.
     * They hold maps from entry name to bytes.
     */
    private HashMap classpath = new HashMap();

    /**
     * Uses the system class loader as parent.
     */
    public DynamicJarClassLoader()
    {
        super(ClassLoader.getSystemClassLoader());
    } // DynamicJarClassLoader

    /**
     * @param parent the parent class loader, or use the system class loader if null
     */
    public DynamicJarClassLoader(ClassLoader parent)
    {
        super(parent == null ? ClassLoader.getSystemClassLoader() : parent);
    } // DynamicJarClassLoader

    /**
     * @param parent the parent class loader, or use the system class loader if null
     * @param startJar the path of the initial jar files to be added
     * @throws FileNotFoundException if a jar file couldn't be opened
     * @throws IOException if one of the entries will not read
     * @see com.obvelor.util.StreamHelp#fileOpener
     */
    public DynamicJarClassLoader(ClassLoader parent,
                                 String startJar)
            throws FileNotFoundException, IOException
    {
        super(parent == null ? ClassLoader.getSystemClassLoader() : parent);
        addJarPath(startJar, false);

    } // DynamicJarClassLoader

    /**
     * Adds all the jars provided in a path separated by the
     * platform's path separator.
     * @param path the path of jar files
     * @param allowDupeJarPaths whether a jar whose name is already
     *                          present is added under a modified name
     *                          instead of being skipped
     * @throws FileNotFoundException if a jar file couldn't be opened
     * @throws IOException if an item could not be read
     */
    public void addJarPath(String path, boolean allowDupeJarPaths)
            throws FileNotFoundException, IOException
    {
        StringTokenizer st = new StringTokenizer(path, File.pathSeparator, false);
        while (st.hasMoreTokens())
        {
            String thisJar = st.nextToken();
            InputStream is = StreamHelp.fileOpener(thisJar);
            try
            {
                addJar(thisJar, is, allowDupeJarPaths);
            }
            finally
            {
                is.close();
            }
        }
    } // addJarPath

    /**
     * Adds the indicated jar to the loader namespace.
     * Under the hood each entry is read into a byte[] stored in 
     * a structure representing the namespace.
     * @param name the internal name for this jar -- maybe a filename or URL
     * @param jar the input stream which is the jar
     * @param allowDupeJarPaths whether a jar whose name is already
     *                          present is added under a modified name
     *                          instead of being skipped
     * @return unmodified <var>name</var>, a modified version of it if the name was already there,
     * or null if the name was already there and dupes are not allowed
     * @throws IOException if there is a problem reading the resource
     */
    public synchronized String addJar(String name, InputStream jar, boolean allowDupeJarPaths)
            throws IOException
    {
        // The buffer only decides where the read stops; MAX_SIZE is the starting size and it
        // doubles as needed.
        Map entries = new HashMap();
        int i = 0;
        StringBuilder nameBuilder = new StringBuilder(name);
        // Duplicate names get a counter appended: "a.jar" becomes "a.jar0", then "a.jar01", since
        // the digits add up.
        while (classpath.get(nameBuilder.toString()) != null)
        {
            if (!allowDupeJarPaths) return null;
            nameBuilder.append(i++);
        }
        name = nameBuilder.toString();
        // The jar is registered before reading, so a read failure leaves it with only the entries
        // read so far.
        classpath.put(name, entries);
        names.add(name);
        JarInputStream jis = new JarInputStream(jar);
        byte[] bytes = new byte[MAX_SIZE];
        for (JarEntry je = jis.getNextJarEntry(); je != null; je = jis.getNextJarEntry())
        {
            String classname = mangleName(je.getName());
            // Entries that report size 0, such as directories, are skipped; an unknown size of -1
            // is still read.
            if (je.getSize() != 0)
            {
                //Read the entry, growing the buffer as needed.
                int sofar = 0;
                while (true)
                {
                    int b = jis.read();
                    if (b == -1) break;
                    // The buffer grows as soon as it is full, so there is always room for the next
                    // byte.
                    bytes[sofar++] = (byte)b;
                    if (sofar == bytes.length)
                    {
                        byte[] newbytes = new byte[bytes.length * 2];
                        System.arraycopy(bytes, 0, newbytes, 0, sofar);
                        bytes = newbytes;
                    }
                }
                if (cat.isDebugEnabled()) cat.debug(classname + " size is: " + sofar);
                //Now that we have bytes, make that into an entry.
                byte[] thisone = new byte[sofar];
                System.arraycopy(bytes, 0, thisone, 0, sofar);
                entries.put(classname, thisone);
            }
            else
            {
                if (cat.isDebugEnabled()) cat.debug(classname + " size is 0, so ignoring.");
            }
        }
        return name;
    } // addJar

    /**
     * Removes a given jar from the loader namespace.
     * @param name the internal name for this jar -- maybe a filename or URL
     */
    public synchronized void removeJar(String name)
    {
        // Classes already defined from this jar stay loaded.
        classpath.remove(name);
        names.remove(name);
    } // removeJar

    /**
     * Whether the given jar name is part of this loader namespace.
     * @param name the internal name for this jar -- maybe a filename or URL
     * @return true if it is
     */
    public boolean isJarInClasspath(String name)
    {
        return names.contains(name);
    } // isJarInClasspath

    /**
     * Looks up the class bytes in the added jars and defines the class.
     * @param name the name of the desired class
     * @return the newly defined Class object
     * @throws ClassNotFoundException if the class can't be found or defined
     */
    protected synchronized Class findClass(String name)
            throws ClassNotFoundException
    {
        try
        {
            if (cat.isDebugEnabled()) cat.debug("We're looking for class named " + name);
            // Checked here before the jars are searched.
            if (name == null || name.length() == 0)
                throw new ClassNotFoundException("Attempt to load an invalid class name");
            byte[] classBytes = getBytes(name);
            if (classBytes == null) throw new ClassNotFoundException(name);
            Class clazz = defineClass(name, classBytes, 0, classBytes.length);
            return clazz;
        }
        catch (ClassNotFoundException cnf)
        {
            throw cnf;
        }
        catch (Exception e)
        {
            // Errors such as a ClassFormatError from defineClass come back as a
            // ClassNotFoundException with the cause attached.
            throw new ClassNotFoundException(name, e);
        }
    } // findClass

    /**
     * Returns the desired resource, asking the parent first.
     *
     * @param name The name of the resource to return.
     * @return The parent's stream if it has the resource, otherwise
     * a ByteArrayInputStream wrapped around the bytes of the entry
     * by that name, or null if no resource by that name was found.
     */
    public InputStream getResourceAsStream(String name)
    {
        // Parent first, so a jar cannot hide a resource the parent can see.
        if (getParent() != null)
        {
            InputStream is = getParent().getResourceAsStream(name);
            if (is != null) return is;
        }
        byte[] bytes = getBytes(name);
        if (bytes == null)
        {
            if (cat.isDebugEnabled()) cat.debug("Resource " + name + " not found.");
            return null;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        return bais;
    } // getResourceAsStream

    /**
     * Returns the entry bytes so they can be defined or returned.
     * The jars are searched in the order they were added.
     * @param name the name of the desired entry
     * @return the entry bytes as a byte[] in this namespace,
     * or null if it didn't exist in any of them
     */
    private synchronized byte[] getBytes(String name)
    {
        byte[] classBytes = null;
        // looking through all the jars for the bytes
        for (Iterator i = names.iterator(); i.hasNext();)
        {
            String nm = (String)i.next();
            Map entries = (Map)classpath.get(nm);
            classBytes = (byte[])entries.get(name);
            if (classBytes != null) break;
        }
        return classBytes;
    } // getBytes

    /**
     * Converts a class file entry name to a dotted class name,
     * cutting off everything from ".class" on.  Other names are
     * returned unchanged.
     * @param name the entry name in the jar
     * @return the class name without filename extension
     */
    private String mangleName(String name)
    {
        // Everything after the first ".class" is dropped; for example "a/B.class" becomes "a.B".
        int index = name.indexOf(".class");
        if (index < 0) return name;
        String newname = name;
        // The slashes are replaced in place, so the earlier index still holds.
        newname = name.replace('/', '.');
        newname = newname.substring(0, index);
        return newname;
    } // mangleName

    /**
     * Command line invocation method.
     * Give it a path and a classname and a resource and it prints
     * out diagnostics.
     * @param args command-line arguments:
     * 1.  path, like java.class.path has
     * 2.  classname
     * 3.  resource name
     */
    static void main(String[] args)
    {
        PrintStream out = System.out;
        try
        {
            out.println("Testing custom class loader.");
            if (args.length != 3)
            {
                out.println("Supply a classpath, then a classname, then a resource.");
                System.exit(1);
            }
            String basePath = args[0];
            String className = args[1];
            String resName = args[2];
            DynamicJarClassLoader ccl = new DynamicJarClassLoader(null, basePath);
            Class c = ccl.loadClass(className);
            out.println("Got class: " + c.toString());
            InputStream is = ccl.getResourceAsStream(resName);
            if (is == null)
            {
                out.println("Couldn't find resource");
            }
            else
            {
                out.println("Got stream " + is.toString());
            }
        }
        catch (Exception e)
        {
            out.println(e.toString());
            e.printStackTrace();
        }
    }
} // DynamicJarClassLoader
