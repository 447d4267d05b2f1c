package com.obvelor.lisa.remote.application;

import com.obvelor.lisa.remote.utils.QuickParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * <code>J2EEApplication</code> holds configuration data about a particular application. Intended to
 * be extended.
 * <p>
 */
public class J2EEApplication implements Serializable {

    /**
     * Transient fields, including the parser, are not restored on deserialisation and come back
     * null. Calling setConfigXml on a deserialised instance would then throw NullPointerException
     * at the parser.
     */
    private transient QuickParser   m_parser      = new QuickParser();

    protected transient URL         m_configXml;
    protected String                m_configFile;
    protected String                m_fileName;
    protected String                m_displayName;
    protected String                m_contextName;
    protected String                m_config      = "";

    /**
     * Holds URL objects. getClasses relies on every element being a URL.
     */
    protected Set                   m_classpath   = new HashSet();       // URL objects

    /**
     * This set is rebuilt on each call to getClasses. It comes back null after deserialisation.
     */
    protected transient Set         m_classes     = new TreeSet(); // String classnames

    private static final long       serialVersionUID = -6734338242372824324L;


    /**
     * Basic ctor
     */
    public J2EEApplication() {
        super();
    }

    /**
     * Param ctor
     * @param configXml the configuration xml (eg, web.xml) of this application
     */
    public J2EEApplication(URL configXml) {
        super();
        setConfigXml(configXml);
    }

    /**
     * Returns a <code>String</code> that is the contents of the application config xml
     * @return a <code>String</code> value
     */
    public String getConfig() {
        return m_config;
    }

    /**
     * Set the config xml URL and udpate the config file and display name
     * @param configXml the URL of the config xml
     */
    public void setConfigXml(URL configXml) {
        m_configXml = configXml;
        // The file part of the URL becomes the identity of the application for equals and
        // hashCode.
        m_configFile = (m_configXml != null ? m_configXml.getFile() : null);

        m_config = readContents(configXml);

        if (m_configFile == null) {
            m_displayName = "java";
        } else {
            // Two parent directories up from the config file. For example,
            // /apps/shop/WEB-INF/web.xml gives "shop". A path with fewer than two parents makes
            // getParentFile return null and throws NullPointerException.
            File f = new File(m_configFile).getParentFile().getParentFile();
            m_fileName = f.getName();
            m_displayName = m_parser.parseOne(m_config, "display-name");
        }
    }

    /**
     * Retrieve <code>Classpath</code>.
     * @return <code>Classpath</code>
     */
    public Set getClasspath() {
        return m_classpath;
    }

    /**
     * Returns a <code>String</code> that is the file name (should point to the context directory
     * within the deployment archive) of this application.
     * @return a <code>String</code> value
     */
    public String getFileName() {
        return m_fileName;
    }

    /**
     * Returns a <code>String</code> that is the display name of this application, taken from the
     * config xml's &lt;display-name&gt; entry
     * @return a <code>String</code> value
     */
    public String getDisplayName() {
        return m_displayName;
    }

    /**
     * Retrieve the <code>Classes</code> for this application, both declared classes and support
     * classes.
     * @return <code>Classes</code>
     */
    public Set getClasses() {

        m_classes = new TreeSet();
        Iterator i = m_classpath.iterator();
        File entry;
        URL eURL;
        while (i.hasNext()) {
            // need to convert "%20" to " " in classpath url
            eURL = (URL) i.next();
            // Only "%20" is decoded. Other percent-escapes stay encoded, so those paths may fail
            // the directory and file checks and be skipped silently.
            String cpPath = eURL.getFile().replaceAll("%20", " ");
            entry = new File(cpPath);

            if (entry.isDirectory()) {
                m_classes.addAll(addDirectory(entry.getAbsolutePath(), entry));
            } else if (entry.isFile()) {
                m_classes.addAll(addArchive(entry));
            }
        }
        return m_classes;
    }

    /**
     * Compares applications based on their config xml.
     * @param o
     * @return boolean
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object o) {

        if (this == o)
            return true;
        if (o instanceof J2EEApplication) {
            J2EEApplication other = (J2EEApplication) o;

            // Two applications without a config are always equal, so a set keeps only one of them.
            if (m_configFile == null && other.m_configFile == null)
                return true;
            return (m_configFile == null) ? false : m_configFile.equals(other.m_configFile);
        } else {
            return false;
        }
    }

    /**
     * Hashes based on the config xml.
     * @return int
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        return (m_configFile != null ? m_configFile.hashCode() : 0);
    }

    /**
     * Renders a simple string (fileName [displayName])
     * @return String
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return getFileName() + " [" + getDisplayName() + "]";
    }

    protected String readContents(URL source) {

        if (source == null)
            return "";

        BufferedReader br = null;
        try {
            StringBuffer sb = new StringBuffer();
            // Lines are joined with no separator, so line breaks are lost from the stored config.
            // An IOException yields "", and the reader is still closed on that path.
            br = new BufferedReader(new InputStreamReader((InputStream) source.getContent()));
            String line = br.readLine();
            while (line != null) {
                sb.append(line);
                line = br.readLine();
            }
            br.close();
            return sb.toString();
        } catch (IOException ignore) {
            return "";
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    protected Set addDirectory(String prefix, File dir) {

        Set ret = new HashSet();
        File[] cs = dir.listFiles(new FileFilter() {
            public boolean accept(File f) {
                // Class files whose name contains "$" (nested and anonymous classes) are excluded.
                // Subdirectories are always descended.
                return (f.isDirectory() || (f.getName().endsWith(".class") && f.getName().indexOf("$") == -1));
            }
        });
        // listFiles returns null when the directory cannot be read; such a directory is skipped.
        if (cs == null)
            return ret;
        for (int i = 0; i < cs.length; i++) {
            if (cs[i].isDirectory()) {
                ret.addAll(addDirectory(prefix, cs[i]));
            } else {
                // The path relative to the classpath root becomes a class name. For example, with
                // prefix /cp, /cp/a/B.class becomes "a.B", and both slash styles are converted.
                ret.add(cs[i].getAbsolutePath().substring(prefix.length() + 1).replaceAll("\\.class", "").replaceAll(
                    "/",
                    ".").replaceAll("\\\\", "."));
            }
        }
        return ret;
    }

    protected Set addArchive(File archive) {

        Set ret = new HashSet();
        ZipFile zip = null;
        try {
            zip = new ZipFile(archive, ZipFile.OPEN_READ);
            Enumeration e = zip.entries();
            ZipEntry entry;
            while (e.hasMoreElements()) {
                entry = (ZipEntry) e.nextElement();
                // Skips directories, non-class entries and nested classes, the same rule as
                // addDirectory.
                if (entry.isDirectory() || !entry.getName().endsWith(".class") || entry.getName().indexOf("$") != -1) {
                    continue;
                }
                // Zip entry names always use "/", so only that separator needs converting.
                ret.add(entry.getName().replaceAll("\\.class", "").replaceAll(
                    "/",
                    "."));
            }
        } catch (IOException ignore) {
        } finally {
            try {
                if (zip != null) {
                    zip.close();
                }
            } catch (IOException ignore) {
            }
        }
        return ret;
    }
}
