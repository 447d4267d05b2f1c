/*
 * Compiles Java source for a remote agent with the Eclipse JDT batch compiler, and locates a JDK
 * tools jar on this machine. The in-memory compile replaces the compiler's library access with a
 * RemoteFileSystem. That wrapper answers type and package lookups from the local classpath first.
 * On a miss, it walks a class tree fetched from the agent and downloads the class bytecode.
 * Compiled classes are collected in memory, and compiler diagnostics are captured into a string
 * for the error message. getToolsPath checks several JDK homes in a fixed order and asks the user
 * as a last resort, caching only the user's choice.
 */
package com.obvelor.lisa.remote.devconsole;

import com.obvelor.lisa.remote.AgentException;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.utils.ClassNode;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.VersionUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;

import org.eclipse.jdt.internal.compiler.ClassFile;
import org.eclipse.jdt.internal.compiler.CompilationResult;
import org.eclipse.jdt.internal.compiler.batch.CompilationUnit;
import org.eclipse.jdt.internal.compiler.batch.FileSystem;
import org.eclipse.jdt.internal.compiler.classfmt.ClassFileReader;
import org.eclipse.jdt.internal.compiler.env.NameEnvironmentAnswer;

/**
 * This class encapsulates simple compilation, providing an interface to 
 * an Eclipse JDT compiler.
 */
public class JavaTools {
    private static final Log s_log = Log.getLogger(JavaTools.class.getName());
    /**
     * Set only when the user picks a working JDK in the chooser dialog. It is consulted after the
     * java.home and JAVA_HOME checks, so those still win on later calls.
     */
    private static String s_toolsPath;
    
    /**
     * Compile the given java files locally, resolving classes that are not
     * found locally from the given remote agent.
     * 
     * @param info the remote agent
     * @param cp the classpath as a string
     * @param paths an array of relative classnames
     * @param contents an array of the java source code, correspondingly matching the paths array
     * @return a map of fully-qualified classnames to bytecode for those classes
     * @throws Exception if the compiler fails
     */
    public static Map<String,byte[]> compile(IAgentInfo info, String cp, String[] paths, String[] contents) throws Exception {
        // The work runs inside a privileged action. Checked exceptions thrown there, including the
        // compile failure, reach the caller wrapped by AccessController.doPrivileged.
        return eclipseCompile(info, cp, paths, contents);
    }
    
    /**
     * The compiler level for an agent's JVM version: for a "1.x" version the first three
     * characters, for example "1.6" from "1.6.0_20"; otherwise the major number, for example "11"
     * from "11.0.2".
     */
    public static String sourceLevel(String jvmVersion) {
        // The split cuts at the first non-digit, so "17.0.1" gives "17" and a bare "11" gives
        // "11". The "1." branch assumes a single-digit minor number, since only three characters
        // are kept.
        return jvmVersion.startsWith("1.") ? jvmVersion.substring(0, 3) : jvmVersion.split("[^0-9]")[0];
    }

    /**
     * Compiles one source file from disk against a local classpath only, with no agent lookups.
     * Returns null on success, or the command line followed by the compiler's output on failure.
     */
    public static String compile(String version, String cp, String javaFilePath) throws Exception {
        return eclipseCompile(version, cp, javaFilePath);
    }
    
    private static Map<String,byte[]> eclipseCompile(final IAgentInfo info, final String cp, final String[] paths, final String[] contents) throws Exception {
        // The compile runs with this class's own permissions when a security manager is present. A
        // PrivilegedExceptionAction is used so that run may throw.
        return AccessController.doPrivileged(new PrivilegedExceptionAction<Map<String,byte[]>>() {
             public Map<String,byte[]> run() throws Exception {
                 // It is passed as both -source and -target so the bytecode can load in the
                 // agent's JVM.
                 String version = sourceLevel(info.getJVMVersion());
                // The compiler's output and error streams both write into sw. That way the failure
                // message below carries every diagnostic.
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                // -g keeps debug information and -nowarn drops warnings. The joined paths form a
                // single argument. The units themselves come from contents through the
                // getCompilationUnits override, not from reading those paths.
                String[] args = new String[] {
                    "-g","-nowarn","-source",version,"-target",version,"-classpath",cp, StringUtils.concat(paths, " ")
                };
                // The agent's class tree is fetched once, before compiling, and every remote
                // lookup walks this snapshot. A class absent from it is never downloaded.
                ClassNode classTree = AgentClient.getInstance().getDiscoveryClient().getClassNodes(info, "");
                final Map<String,byte[]> results = new HashMap<String,byte[]>();
                org.eclipse.jdt.internal.compiler.batch.Main m = new org.eclipse.jdt.internal.compiler.batch.Main(pw,pw,false,null,null) {
                    // Wraps the compiler's normal library access, so local jars and the JDK
                    // resolve first and the agent is asked only on a miss.
                    public FileSystem getLibraryAccess() {return new RemoteFileSystem(super.getLibraryAccess(), info, classTree);}
                    public CompilationUnit[] getCompilationUnits() {
                        // paths[i] is paired with contents[i], so contents must hold at least
                        // paths.length entries. destinationPaths is the compiler's own array,
                        // indexed the same way.
                        CompilationUnit[] units = new CompilationUnit[paths.length];
                        for (int i=0;i<paths.length;i++)
                            units[i] = new CompilationUnit(contents[i].toCharArray(), paths[i], null, destinationPaths[i], true);
                        return units;
                    }
                    public void outputClassFiles(CompilationResult unitResult) {
                        // super is not called, so class files go only into results. A unit with
                        // errors contributes nothing; the compile then reports failure and the
                        // exception below is thrown instead.
                        if ((unitResult!=null) && (!unitResult.hasErrors())) {
                            for (ClassFile classFile : unitResult.getClassFiles())
                                results.put(new String(classFile.fileName()).replaceAll("/","."), classFile.getBytes());
                        }
                    }
                };
                boolean ret = m.compile(args);
                if (!ret) {
                    // The message mimics a javac command line and appends everything the compiler
                    // printed.
                    throw new AgentException("javac -cp "+cp+" "+StringUtils.concat(paths, " ")+":\r\n\r\n"+sw);
                }
                // Holds one entry per class file produced, keyed by dotted name, including any
                // nested classes.
                return results;
             }
        });
    }
    
    private static String eclipseCompile(final String version, final String cp, final String javaFilePath) throws Exception {
        return (String) AccessController.doPrivileged(new PrivilegedAction<Object>() {
             public Object run() {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                String[] args = new String[] {
                    "-g","-nowarn","-source",version,"-target",version,"-classpath",cp,javaFilePath
                };
                // This static form reads the source file from disk with the default library
                // access.
                boolean ret = org.eclipse.jdt.internal.compiler.batch.Main.compile(args,pw,pw,null);
                // A null result means success; any non-null string is the error report.
                return (ret) ? null : ("javac -cp "+cp+" "+javaFilePath+":\r\n\r\n"+sw.toString());
             }
        });
    }

    /**
     * Finds a JDK tools jar or classes jar by trying, in order, the running java.home, the
     * JAVA_HOME variable, the cached user choice, and on Windows the newest "jdk*" folder under
     * the two usual install directories. If all of these fail, it finally asks the user. Each home
     * is expanded into candidate file paths by findRelevantPaths, and the first existing file
     * wins.
     */
    public static String getToolsPath() {
        if (System.getProperty("java.home") != null) {
            String[] possiblePaths = findRelevantPaths(System.getProperty("java.home"));
            String possibleWinner = findFirstSuccessfulGuess(possiblePaths);
            if (possibleWinner != null) {
                return possibleWinner;
            }
        }

        if (System.getenv("JAVA_HOME") != null) {
            String[] possiblePaths = findRelevantPaths(System.getenv("JAVA_HOME"));
            String possibleWinner = findFirstSuccessfulGuess(possiblePaths);
            if (possibleWinner != null) {
                return possibleWinner;
            }
        }

        // Reached only when neither home yields an existing jar.
        if (s_toolsPath != null) {
            return s_toolsPath;
        }
        
        if (VersionUtils.isWindows()) {
            /* Let's look in C:\Program Files\Java. */
            File javaDir = new File("C:/Program Files/Java");
            if (javaDir.exists()) {
                String[] jdks = javaDir.list(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.startsWith("jdk");
                    }
                });
                if (jdks.length > 0) {
                    List<String> sjdks = Arrays.asList(jdks);
                    // The sort is by plain string order. For example, "jdk11.0.2" sorts after
                    // "jdk1.8.0_202" because '1' follows '.', so the JDK 11 folder is chosen.
                    Collections.sort(sjdks);
                    String java_home = new File(javaDir, sjdks.get(sjdks.size() - 1)).toString();
                    String[] possiblePaths = findRelevantPaths(java_home);
                    String possibleWinner = findFirstSuccessfulGuess(possiblePaths);
                    if (possibleWinner != null) {
                        return possibleWinner;
                    }
                }
            }

            /* Let's look in C:\Program Files (x86)\Java. */
            javaDir = new File("C:/Program Files (x86)/Java");
            if (javaDir.exists()) {
                String[] jdks = javaDir.list(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.startsWith("jdk");
                    }
                });
                if (jdks.length > 0) {
                    List<String> sjdks = Arrays.asList(jdks);
                    Collections.sort(sjdks);
                    String java_home = new File(javaDir, sjdks.get(sjdks.size() - 1)).toString();
                    String[] possiblePaths = findRelevantPaths(java_home);
                    String possibleWinner = findFirstSuccessfulGuess(possiblePaths);
                    if (possibleWinner != null) {
                        return possibleWinner;
                    }
                }
            }
        }
        
        /* Ask the user for a JDK home until one is found or the dialog is cancelled. */
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Please specify a JDK home on this machine");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int ret = chooser.showDialog(null, "Choose JDK dir");
        while (ret != JFileChooser.CANCEL_OPTION) {
            String[] possiblePaths = findRelevantPaths(chooser.getSelectedFile().getAbsolutePath());
            String possibleWinner = findFirstSuccessfulGuess(possiblePaths);
            if (possibleWinner != null) {
                // Only a user-chosen result is cached, so the dialog is not shown again in later
                // calls.
                s_toolsPath = possibleWinner;
                return possibleWinner;
            }
            ret = chooser.showDialog(null, "Choose JDK dir");
        }
        // Null means the user cancelled without choosing a usable JDK.
        return null;
    }

    /**
     * Returns the first candidate that exists in array order, or null if none exists. This makes
     * the order built by findRelevantPaths significant.
     */
    private static String findFirstSuccessfulGuess(String[] possiblePaths) {
        String toolsPath = null;
        for (String possiblePath : possiblePaths) {
            if (new File(possiblePath).exists()) {
                toolsPath = possiblePath;
                break;
            }
        }
        return toolsPath;
    }

    /**
     * Builds candidate jar paths for a home that may be a JDK or its embedded JRE. On non-Mac
     * systems, "/opt/jdk/jre" yields "/opt/jdk/jre/lib/tools.jar" and then
     * "/opt/jdk/jre/../lib/tools.jar". Mac also tries "Classes/classes.jar", checking the parent
     * directory first.
     */
    private static String[] findRelevantPaths(String javaHome) {
        String subPath = "lib" + File.separator + "tools.jar";
        String macJdk16_minus_subPath = "Classes" + File.separator + "classes.jar";

        String[] possiblePaths = null;
        if (VersionUtils.isMac()) {
            possiblePaths = new String[4];
            possiblePaths[0] = javaHome + File.separator + ".." + File.separator + subPath;
            possiblePaths[1] = javaHome + File.separator + ".." + File.separator + macJdk16_minus_subPath;
            possiblePaths[2] = javaHome + File.separator + subPath;
            possiblePaths[3] = javaHome + File.separator + macJdk16_minus_subPath;
        } else {
            possiblePaths = new String[2];
            possiblePaths[0] = javaHome + File.separator + subPath;
            possiblePaths[1] = javaHome + File.separator + ".." + File.separator + subPath;
        }
        return possiblePaths;
    }
    
    /**
     * A compiler name environment that delegates to the local one and, on a miss, answers from the
     * agent's class tree. A leaf node is a class and an inner node is a package. Classes found
     * remotely are handed to the compiler as bytecode read from the agent.
     */
    private static class RemoteFileSystem extends FileSystem {
        private FileSystem m_source;
        private IAgentInfo m_info;
        private ClassNode m_classTree;
        
        public RemoteFileSystem(FileSystem source, IAgentInfo info, ClassNode classTree) {
            // Given no classpath of its own, so all local resolution goes through m_source.
            super(new Classpath[0],new String[0],false);
            m_source = source;
            m_info = info;
            m_classTree = classTree;
        }
        
        public NameEnvironmentAnswer findType(char[][] compoundTypeName) {
            // Unlike the two-argument form, no package exclusion is applied before the remote
            // fallback here.
            NameEnvironmentAnswer answer = m_source.findType(compoundTypeName);
            String[] szCompoundTypeNames = new String[compoundTypeName.length];
            for (int i=0;i<compoundTypeName.length;i++)
                szCompoundTypeNames[i] = new String(compoundTypeName[i]);
            if (answer==null)
                answer = findTypeRemote(szCompoundTypeNames);
            return answer;
        }
        
        public NameEnvironmentAnswer findType(char[] typeName, char[][] packageName) {
            NameEnvironmentAnswer answer = m_source.findType(typeName, packageName);
            String szTypeName = new String(typeName);
            String[] szPackageName = new String[packageName.length];
            for (int i=0;i<packageName.length;i++)
                szPackageName[i] = new String(packageName[i]);
            // Packages matched by exclude are never looked up remotely, so they resolve only
            // locally.
            if ((answer==null) && (!exclude(szPackageName)))
                answer = findTypeRemote(szPackageName, szTypeName);
            // The debug line is written for every lookup, whether it was found or not.
            s_log.debug("findType "+StringUtils.concat(szPackageName,".")+"."+szTypeName+" -> "+(answer!=null));
            return answer;
        }
        
        public boolean isPackage(char[][] parentPackageName, char[] packageName) {
            boolean ret = m_source.isPackage(parentPackageName, packageName);
            String szPackageName = new String(packageName);
            // A null parent denotes a top-level package. It becomes an empty array here and is
            // never checked remotely.
            String[] szParentPackageName = new String[parentPackageName != null ? parentPackageName.length : 0];
            if (parentPackageName != null)
                for (int i=0;i<parentPackageName.length;i++)
                    szParentPackageName[i] = new String(parentPackageName[i]);
            if ((!ret) && (parentPackageName != null) && (!exclude(szParentPackageName)))
                ret = isPackageRemote(szParentPackageName, szPackageName);
            s_log.debug("isPackage "+StringUtils.concat(szParentPackageName,".")+"."+szPackageName+" -> "+ret);
            return ret;
        }
        
        /**
         * Only the wrapped environment is cleaned up; this wrapper holds nothing else to release.
         */
        public void cleanup() {
            m_source.cleanup();
        }
        
        private NameEnvironmentAnswer findTypeRemote(String[] compoundTypeName) {
            // Splits the last segment off as the type name, for example ["java","util","List"]
            // gives package ["java","util"] and type "List". The array needs at least one element.
            String[] packageName = new String[compoundTypeName.length-1];
            System.arraycopy(compoundTypeName,0,packageName,0,packageName.length);
            String typeName = compoundTypeName[compoundTypeName.length-1];
            return findTypeRemote(packageName, typeName);
        }
        
        private NameEnvironmentAnswer findTypeRemote(String[] packageName, String typeName) {
            // do a traversal through the packageName and see if its found
            ClassNode current = m_classTree;
            for (String pn : packageName) {
                current = current.getChild(pn);
                if (current==null) return null;
            }
            current = current.getChild(typeName);
            // The target must exist and be a leaf; an inner node is a package, not a class.
            if ((current==null) || (!current.isLeaf())) return null;
            // ok. we have a class node. so let's grab the bytecode for it and feed it back to the compile lib
            String fqn = StringUtils.concat(packageName,".")+"." + typeName;
            try {
                byte[] raw = AgentClient.getInstance().getDiscoveryClient().getClassBytecode(m_info, fqn);
                // The file name given to the reader is only the simple name plus ".java".
                ClassFileReader cfr = new ClassFileReader(raw, (typeName+".java").toCharArray());
                return new NameEnvironmentAnswer(cfr,null);
            } catch (Exception e) {
                s_log.error(fqn, e);
                return null;
            }
        }
        
        private boolean isPackageRemote(String[] parentPackageName, String packageName) {
            // do a traversal through the parentPackageName and see if its found
            ClassNode current = m_classTree;
            for (String ppn : parentPackageName) {
                current = current.getChild(ppn);
                if (current==null) return false;
            }
            current = current.getChild(packageName);
            // True only for an inner node, meaning the name is a package that has children in the
            // agent's tree.
            return ((current != null) && (!current.isLeaf()));
        }
        
        /**
         * Matching is by leading segments. For example, ["java","util"] is excluded through its
         * first segment, while ["com","example"] is not excluded because no rule matches both of
         * its segments.
         */
        private boolean exclude(String[] pn) {
            // we want to exclude:
            //    [java][**]
            //    [sun][**]
            //    [bsh][**]
            //    [com][sun][**]
            //    [com][ibm][**]
            //    [com][itko][activemq][**]
            //    [com][itko][javassist][**]
            //    [com][itko][lisa][remote][**]
            return ((pn.length>0)&&(pn[0].equals("java"))) ||
                   ((pn.length>0)&&(pn[0].equals("sun"))) ||
                   ((pn.length>0)&&(pn[0].equals("bsh"))) ||
                   ((pn.length>1)&&(pn[0].equals("com"))&&(pn[1].equals("sun"))) ||
                   ((pn.length>1)&&(pn[0].equals("com"))&&(pn[1].equals("ibm"))) ||
                   ((pn.length>2)&&(pn[0].equals("com"))&&(pn[1].equals("itko"))&&(pn[2].equals("activemq"))) ||
                   ((pn.length>2)&&(pn[0].equals("com"))&&(pn[1].equals("itko"))&&(pn[2].equals("javassist"))) ||
                   ((pn.length>3)&&(pn[0].equals("com"))&&(pn[1].equals("itko"))&&(pn[2].equals("lisa"))&&(pn[3].equals("remote")));
        }
    }
}
