package com.obvelor.util.cpdlg;

import com.obvelor.util.cpdlg.scan.ClassPathReference;
import com.obvelor.util.cpdlg.scan.ClassReference;
import com.obvelor.util.cpdlg.scan.PackageReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Maintains Tree Representation of the classpath filtered to a specific pattern.
 *
 * @see ClasspathTree
 * @see ClasspathDlg
 * @see com.obvelor.util.cpdlg.scan
 */
public class ClasspathFilter {

    /**
     * the logging category.
     */
    protected static final Log cat = LogFactory.getLog(ClasspathFilter.class.getName());

    /**
     * the basic class only filter
     */
    private static ClasspathFilter classFilter = null;
    
    /**
     * the xml filter
     */
    private static ClasspathFilter xmlFilter = null;    
    
    /**
     * the nofilter
     */
    private static ClasspathFilter noFilter = null;

    /**
     * the basic class only filter
     *
     * @param classpath
     *            the classpath to use
     * @return the created classpath filter
     */
    public static synchronized ClasspathFilter getClassFilter(PackageBrowser classpath) {
        // Each call with a PackageBrowser makes a new filter, unlike the no-argument form which
        // shares one instance.
        return new ClasspathFilter(null, "class", null, null, false, classpath);
    }

    /**
     * the basic class only filter
     *
     * @return the created classpath filter
     */
    public static synchronized ClasspathFilter getClassFilter() {
        // Lazily created under the class lock, so all callers share a single class-only filter
        // bound to the default PackageBrowser.
        if (classFilter == null) {
            classFilter = new ClasspathFilter(null, "class", null, null, false, PackageBrowser.getDefaultInstance());
        }
        return classFilter;
    }

    /**
     * the xml filter
     *
     * @param classpath
     *            the classpath to use
     * @return the created classpath filter
     */
    public static synchronized ClasspathFilter getXMLFilter(PackageBrowser classpath) {
        return new ClasspathFilter(null, "xml", null, null, false, classpath);
    }    
    
    /**
     * the xml filter
     *
     * @return the created classpath filter
     */
    public static synchronized ClasspathFilter getXMLFilter() {
        if (xmlFilter == null) {
            xmlFilter = new ClasspathFilter(null, "xml", null, null, false, PackageBrowser.getDefaultInstance());
        }
        return xmlFilter;
    }    
    
    /**
     * no filter 
     *
     * @return the shared unfiltered filter
     */
    public static synchronized ClasspathFilter getNoFilter() {
        if (noFilter == null) {
            noFilter = new ClasspathFilter(null, null, null, null, false, PackageBrowser.getDefaultInstance());
        }
        return noFilter;
    }        

    /**
     *
     * @param classpath
     *            the classpath to use
     * @return a non-class filtered result generally for doing a named listing
     */
    public static synchronized ClasspathFilter getNoFilter(PackageBrowser classpath) {
        return new ClasspathFilter(null, null, null, null, false, classpath);
    }
    
    /** Tree control Packages vs Classpath */
    private boolean view_packages = true;

    /** Tree control Flat vs Hierarchical */
    private boolean isFlat = false;

    /** Package Name Filter */
    private String pkgFilter = null;

    /** Class Name Filter */
    private String nameFilter = null;

    /** Class Extension Filter */
    private String extFilter = "class";

    /** Interface/Base Class Filter */
    private Class compatClass = null;

    /** count of entries */
    private int entryCount = 0;

    /** root of the tree */
    private DefaultMutableTreeNode root;

    /** true if only interfaces are accepted by the compatibility check */
    private boolean interfaceRequired;

    /** the package/class container */
    private PackageBrowser packageBrowser;

    /**
     * Create an filter with the specified settings.
     *
     * @param nameFilter
     *            - An class Filter based on the final class name and maybe pkg
     *            name. (can be null)
     * @param extFilter
     *            - A class Filter based on the extension of the class. (can be
     *            null)
     * @param packageFilter
     *            - Only show packages starting with this name. (can be null)
     * @param baseClass
     *            - The root Class used to filter classes. See
     *            interfaceRequired. (can be null)
     * @param interfaceRequired
     *            - If true then only interfaces assignable to baseClass are
     *            accepted. DOES NOTHING if baseClass is null.
     * @param classpath
     *            - the source of the packages.
     */
    public ClasspathFilter(String nameFilter, String extFilter, String packageFilter,
                    Class baseClass, boolean interfaceRequired, PackageBrowser classpath) {
        this.packageBrowser = classpath;
        if (classpath != null) {
            // Parsing happens before render() so the first tree reflects the classpath; with a
            // null browser the tree is just an empty root.
            classpath.parse();
        }
        this.nameFilter = nameFilter;
        this.extFilter = extFilter;
        this.pkgFilter = packageFilter;
        this.compatClass = baseClass;
        this.interfaceRequired = interfaceRequired;
        render();
    }

    /**
     * Method to set the nameFilter and render the new tree
     *
     * @param nameFilter
     *            - the nameFilter to set
     * @param extFilter
     *            - the extFilter to set
     */
    public void setNameFilter(String nameFilter, String extFilter) {
        // Re-rendering only happens when a value actually changes, comparing null and non-null
        // both ways; the same strings leave the tree untouched.
        boolean rendered = false;

        // name
        if (this.nameFilter == null && nameFilter != null) {
            rendered = true;
        } else if (this.nameFilter != null && nameFilter == null) {
            rendered = true;
        } else if (this.nameFilter != null && !this.nameFilter.equals(nameFilter)) {
            rendered = true;
        }
        this.nameFilter = nameFilter;

        // ext
        if (this.extFilter == null && extFilter != null) {
            rendered = true;
        } else if (this.extFilter != null && extFilter == null) {
            rendered = true;
        } else if (this.extFilter != null && !this.extFilter.equals(extFilter)) {
            rendered = true;
        }
        this.extFilter = extFilter;

        if (rendered) {
            render();
        }
    }

    /**
     * Method to set the package filter and render the new tree
     *
     * @param packageFilter
     *            - the package filter to set
     */
    public void setPackageFilter(String packageFilter) {
        final boolean rendered;
        if (this.pkgFilter == null && packageFilter != null) {
            rendered = true;
        } else if (this.pkgFilter != null && packageFilter == null) {
            rendered = true;
        } else if (this.pkgFilter != null && !this.pkgFilter.equals(packageFilter)) {
            rendered = true;
        } else {
            rendered = false;
        }
        this.pkgFilter = packageFilter;
        if (rendered) {
            render();
        }
    }

    /**
     * Method to set the compatibleClass and render the new tree
     *
     * @param compatibleClass
     *            - the compatibleClass to set
     */
    public void setCompatibleClass(Class compatibleClass) {
        // Unlike the name and package setters, this always re-renders, even if the class is
        // unchanged.
        this.compatClass = compatibleClass;
        render();
    }

    /**
     * Method to get the root of the filtered tree.
     *
     * @return the root The root to get
     */
    public DefaultMutableTreeNode getTreeRoot() {
        return root;
    }

    /**
     * Method to set the viewPackages
     *
     * @param viewPackages
     *            the viewPackages to set
     */
    public void setViewPackages(boolean viewPackages) {
        this.view_packages = viewPackages;
        render();
    }

    /**
     * @param b
     *            on flat else false for hierarchical
     */
    public void setFlat(boolean b) {
        isFlat = b;
        render();
    }

    /**
     * Method turns on/off the form flat.
     */
    public void toggleFlatView() {
        isFlat = !isFlat;
        render();
    }

    /**
     * Method to force a reload of the Classpath and re render the tree.
     */
    public void refresh() {
        PackageBrowser pack = getPackageBrowser();
        if (pack != null) {
            pack.refresh();
        }
        render();
    }

    /**
     * Render the tree based on the configured options.
     */
    protected void render() {
        // drop the old tree
        if (root != null) {
            // Children are detached from the old root, so any tree model still showing it goes
            // empty instead of keeping stale nodes.
            root.removeAllChildren();
            root = null;
        }

        // The count is rebuilt by addPackages during this render, so size() always matches the
        // current tree.
        entryCount = 0;

        if (view_packages) {
            root = new DefaultMutableTreeNode("All Packages");
            final PackageReference[] packages;
            if (packageBrowser != null) {
                packages = packageBrowser.getPackages();
            } else {
                packages = new PackageReference[0];
            }

            addPackages(root, packages, isFlat);
        } else {
            root = new DefaultMutableTreeNode("Current Classpath");
            final ClassPathReference[] classpath;
            if (packageBrowser != null) {
                classpath = packageBrowser.getPackagesAsClasspath();
            } else {
                classpath = new ClassPathReference[0];
            }

            for (int i = 0; i < classpath.length; i++) {
                DefaultMutableTreeNode partition = new DefaultMutableTreeNode(classpath[i]);
                root.add(partition);
                PackageReference[] packages = classpath[i].getPackages();
                addPackages(partition, packages, isFlat);
            }
        }

    }

    /**
     * Helper to add packages to the tree
     *
     * @param parent
     * @param packages
     * @param isFlat
     */
    private void addPackages(DefaultMutableTreeNode parent, PackageReference[] packages, boolean isFlat) {
        // Sorts the array in place, so the caller's array from the PackageBrowser is reordered.
        Arrays.sort(packages, PackageReference.COMPARATOR);
        for (int i = 0; i < packages.length; i++) {

            final PackageReference pe = packages[i];
            // A prefix match: a filter of "com.a" also takes "com.abc", not just subpackages.
            if (pkgFilter == null || pe.getName().startsWith(pkgFilter)) {
                DefaultMutableTreeNode pnode = null;
                final ClassReference[] classes = pe.getClasses();
                Arrays.sort(classes, ClassReference.COMPARATOR);
                for (int j = 0; j < classes.length; j++) {

                    final ClassReference tc = classes[j];
                    final String nm = tc.getName();
                    final String ext = tc.getExtension();
                    // A class is kept only if its name contains nameFilter, it has a non-empty
                    // extension, the extension occurs as a substring of extFilter, and it passes
                    // the compatibility check. For example extFilter "classxml" accepts both
                    // "class" and "xml".
                    if ((nameFilter == null || nm.indexOf(nameFilter) > -1) && ext != null && ext.length() > 0 && (extFilter == null || extFilter.indexOf(ext) > -1) && (compatClass == null || isCompatible(tc))) {
                        // The package node is created only when a first class matches, so packages
                        // with no matching classes never appear.
                        if (pnode == null) {
                            if (isFlat) {
                                pnode = new DefaultMutableTreeNode(pe);
                                parent.add(pnode);
                            } else {
                                pnode = getPackageNode(parent, pe);
                            }
                        }

                        // Leaves are created with allowsChildren false, so they always render as
                        // leaves.
                        pnode.add(new DefaultMutableTreeNode(classes[j], false));
                        entryCount++;
                    }
                }
            }
        }
    }

    /**
     * Helper to check whether the class is compatible with the compatible class
     *
     * @param c the class to check
     * @return true if compatible, false otherwise or on error
     */
    private boolean isCompatible(ClassReference c) {

        try {
            // Loaded through the base class's loader so that isAssignableFrom compares classes
            // from the same loader.
            Class tc = c.getRepresentedClass(compatClass.getClassLoader());
            if (tc == null) {
                cat.debug("Could not check " + c.getName());
                return false;
            }

            // With interfaceRequired, a class that is not an interface is rejected even if it is
            // assignable.
            return ((!interfaceRequired) || tc.isInterface()) && compatClass.isAssignableFrom(tc);
        } catch (Throwable e) {
            cat.debug("Error checking compatibility of class " + c.getName(), e);
        }
        return false;
    }

    /**
     * Create/Traverse the tree and build the hierarchical nodes.
     *
     * @param parent the element to use as parent
     * @param pkg the package (down to leaf) to work on
     * @return the leaf part.
     */
    private DefaultMutableTreeNode getPackageNode(DefaultMutableTreeNode parent, PackageReference pkg) {
        // Walks the dotted name one segment at a time, reusing existing String nodes and creating
        // missing ones. For example "com.a.b" under an empty parent builds com then a then b and
        // returns b.
        StringTokenizer st = new StringTokenizer(pkg.toString(), ".");
        DefaultMutableTreeNode node = parent;
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            Enumeration e = node.children();
            boolean child = false;
            while (e.hasMoreElements()) {
                DefaultMutableTreeNode c = (DefaultMutableTreeNode) e.nextElement();
                Object obj = c.getUserObject();
                // Only String nodes match, so package and classpath nodes used in other views are
                // never reused as segments.
                if (obj instanceof String && obj.toString().equals(s)) {
                    if (!st.hasMoreTokens()) {
                        return c;
                    }
                    node = c;
                    child = true;
                    break;
                }
            }
            if (!child) {
                DefaultMutableTreeNode nn = new DefaultMutableTreeNode(s);
                node.add(nn);
                node = nn;
            }
        }
        return node;
    }

    /**
     * get the filter as a list
     *
     * @param fullPaths should the extension be appended to each name.
     * @return the list of elements
     */
    public List<String> makeList(boolean fullPaths) {
        // Breadth first order lists classes level by level, not in sorted tree order, when
        // packages sit at different depths.
        Enumeration e = root.breadthFirstEnumeration();
        List<String> l = new ArrayList<String>(1024);
        while (e.hasMoreElements()) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
            if (n.getUserObject() == null
                    || !(n.getUserObject() instanceof ClassReference)) {
                continue;
            }
            ClassReference pe = (ClassReference) n.getUserObject();
            if (fullPaths) {
                l.add(pe.getName() + "." + pe.getExtension());
            } else {
                l.add(pe.getName());
            }
        }
        return l;
    }

    /**
     * get the count of elements in the filter settings.
     *
     * @return the number
     */
    public int size() {
        return entryCount;
    }

    /**
     * Method to get the packageBrowser
     *
     * @return the packageBrowser to return
     */
    public PackageBrowser getPackageBrowser() {
        return packageBrowser;
    }

    /**
     * Method to set the packageBrowser and update view.
     *
     * @param packageBrowser
     *            the packageBrowser to set
     */
    public void setPackageBrowser(PackageBrowser packageBrowser) {
        this.packageBrowser = packageBrowser;
        if (packageBrowser != null) {
            packageBrowser.parse();
        }
        render();
    }

    /**
     * test
     *
     * @param args
     */
    public static void main(String[] args) {
        try {
            ClasspathFilter cf = new ClasspathFilter(null, null, "com.obvelor.util1", null, false, PackageBrowser.getDefaultInstance());
            List l = cf.makeList(true);
            System.out.println("List of " + l.size() + " elements.");
            System.out.println("Size says " + cf.size() + " elements.");
            Iterator i = l.iterator();
            while (i.hasNext()) {
                String s = (String) i.next();
                System.out.println(s);
            }
            System.out.println("Done.");
        } catch (Exception ex) {
            cat.error("Error listing classpath entries", ex);
        }
    }
}
