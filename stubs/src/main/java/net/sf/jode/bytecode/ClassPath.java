/*
 * Stand-in for the ClassPath class of the JODE decompiler (net.sf.jode, not served by any registry).
 * A list of locations (directories, archives, or custom Location subclasses) searched in order, then a
 * fallback class path.
 */
package net.sf.jode.bytecode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ClassPath {
    private final Location[] locations;
    private final ClassPath fallback;

    /** A place that holds class files. */
    public abstract static class Location {
        protected abstract boolean exists(String file);

        protected abstract boolean isDirectory(String file);

        protected abstract InputStream getFile(String file) throws IOException;

        protected abstract Enumeration listFiles(String directory);

        protected boolean loadClass(ClassInfo clazz, int howMuch) throws IOException {
            String file = clazz.getName().replace('.', '/') + ".class";
            if (!exists(file)) {
                return false;
            }
            InputStream in = getFile(file);
            if (in == null) {
                return false;
            }
            try {
                clazz.read(new java.io.DataInputStream(in), howMuch);
            } finally {
                in.close();
            }
            return true;
        }
    }

    private static final class FileLocation extends Location {
        private final File root;

        FileLocation(File root) {
            this.root = root;
        }

        protected boolean exists(String file) {
            if (root.isDirectory()) {
                return new File(root, file).exists();
            }
            try (ZipFile zip = new ZipFile(root)) {
                return zip.getEntry(file) != null;
            } catch (IOException e) {
                return false;
            }
        }

        protected boolean isDirectory(String file) {
            if (root.isDirectory()) {
                return new File(root, file).isDirectory();
            }
            try (ZipFile zip = new ZipFile(root)) {
                ZipEntry e = zip.getEntry(file.endsWith("/") ? file : file + "/");
                return e != null && e.isDirectory();
            } catch (IOException e) {
                return false;
            }
        }

        protected InputStream getFile(String file) throws IOException {
            if (root.isDirectory()) {
                return new FileInputStream(new File(root, file));
            }
            final ZipFile zip = new ZipFile(root);
            ZipEntry e = zip.getEntry(file);
            if (e == null) {
                zip.close();
                return null;
            }
            return new java.io.FilterInputStream(zip.getInputStream(e)) {
                public void close() throws IOException {
                    super.close();
                    zip.close();
                }
            };
        }

        protected Enumeration listFiles(String directory) {
            List<String> names = new ArrayList<String>();
            if (root.isDirectory()) {
                String[] list = new File(root, directory).list();
                if (list != null) {
                    for (String n : list) {
                        names.add(n);
                    }
                }
            } else {
                String prefix = directory.endsWith("/") || directory.isEmpty() ? directory : directory + "/";
                try (ZipFile zip = new ZipFile(root)) {
                    Enumeration<? extends ZipEntry> en = zip.entries();
                    while (en.hasMoreElements()) {
                        String n = en.nextElement().getName();
                        if (n.startsWith(prefix) && n.length() > prefix.length()) {
                            String rest = n.substring(prefix.length());
                            int slash = rest.indexOf('/');
                            String child = slash < 0 ? rest : rest.substring(0, slash);
                            if (!names.contains(child)) {
                                names.add(child);
                            }
                        }
                    }
                } catch (IOException e) {
                    // an unreadable archive lists nothing
                }
            }
            return java.util.Collections.enumeration(names);
        }
    }

    public ClassPath(String[] paths) {
        List<Location> list = new ArrayList<Location>();
        if (paths != null) {
            for (String p : paths) {
                if (p != null) {
                    list.add(new FileLocation(new File(p)));
                }
            }
        }
        this.locations = list.toArray(new Location[0]);
        this.fallback = null;
    }

    public ClassPath(Location[] locations, ClassPath fallback) {
        this.locations = locations == null ? new Location[0] : locations.clone();
        this.fallback = fallback;
    }

    public boolean existsFile(String file) {
        for (Location l : locations) {
            if (l.exists(file)) {
                return true;
            }
        }
        return fallback != null && fallback.existsFile(file);
    }

    public InputStream getFile(String file) throws IOException {
        for (Location l : locations) {
            if (l.exists(file)) {
                InputStream in = l.getFile(file);
                if (in != null) {
                    return in;
                }
            }
        }
        return fallback == null ? null : fallback.getFile(file);
    }
}
