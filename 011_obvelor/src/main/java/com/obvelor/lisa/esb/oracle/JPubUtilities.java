package com.obvelor.lisa.esb.oracle;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.CompilerFE;
import com.obvelor.util.HotDeployClassLoader;
import com.obvelor.util.JarMaker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import oracle.AQ.AQSession;
import oracle.jpub.Main;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Generates JPub Java classes for an AQ payload type, compiles them, and deploys them as a jar
 * through the hot-deploy class loader. Generation is guarded per jar name by an in-VM lock and by
 * a file lock across VMs.
 */
public class JPubUtilities {
    private static Log logger = LogFactory.getLog(JPubUtilities.class);

    private static final String DEFAULT_PKG_NAME = "com.obvelor.oracle.jpub";
    /**
     * One lock per jar name, created on demand and never removed; it is guarded by synchronizing
     * on the map itself.
     */
    private final static Map<String, ReentrantLock> jarLockMap = new HashMap<String, ReentrantLock>();

    /**
     * Do not construct.
     */
    private JPubUtilities() {
        super();
    }

    /**
     * Generate Java class for an AQ queue payload type managed by a database
     * accessed via the given JDBC driver, JDBC URL, username, password and
     * queue owner.
     * @param url        JDBC URL
     * @param driver     JDBC driver class name
     * @param username   username
     * @param password   password
     * @param queueSchema  queue owner/schema
     * @param queueName   queue name
     * @return name of the payload class
     * @throws Exception on error
     */
    public static String generatePayloadClassForQueue(String url,
            String driver, String username, String password, String queueSchema, String queueName) throws Exception {
        return generatePayloadClassForQueue((AQSession) null, url, driver, username, password, queueSchema, queueName);
    }

    /**
     * Generate Java class for an AQ queue payload type managed by a database accessed via the given AQ session.
     * @param session      AQ session
     * @param url          JDBC URL
     * @param driver       JDBC driver class name
     * @param username     username
     * @param password     password
     * @param queueSchema  queue owner/schema
     * @param queueName    queue name
     * @return name of the payload class
     * @throws Exception on any error
     */
    public static String generatePayloadClassForQueue(AQSession session,
            String url, String driver, String username, String password,
            String queueSchema, String queueName) throws Exception {
        // Make a connection/session
        Connection conn = null;
        String typeSchemaName;
        try {
            // The session and connection are closed only when this method opened them. A session
            // passed in by the caller is left open.
            if (session == null) {
                conn = OracleUtilities.createJdbcConnection(url, driver,
                        username, password);
                session = OracleUtilities.createAqSession(conn);
            }
            typeSchemaName = OracleUtilities.getAqQueueType(session,
                    queueSchema, queueName);
        } finally {
            try {
                if (conn != null) {
                    if (session != null) {
                        session.close();
                    }
                    conn.close();
                }
            } catch (SQLException e) {
                logger.warn("Error closing connection: " + e.getMessage(), e);
            }
        }
        // typeSchemaName must contain a dot, or generateClassName fails on strings[1].
        String className = generateClassName(queueSchema, queueName, typeSchemaName);

        generateJPubClasses(url, username, password, typeSchemaName, className);

        return className;
    }

    /**
     * Generate the JPub class name for the given queue and payload.
     * @param schema         owner/schema of the queue.
     * @param queueName      the name of the queue.
     * @param typeSchemaName dot separated schema and type names.
     * @return class name
     */
    public static String generateClassName(String schema, String queueName,
            String typeSchemaName) {
        // The limit of 2 splits only at the first dot, so "A.B.C" gives schema "A" and type "B.C".
        // The second part is then passed through getJavaIdentifier, which drops the dot and
        // capitalizes the following character.
        String[] strings = typeSchemaName.split("\\.", 2);
        String typeSchema = strings[0];
        String typeName = strings[1];
        StringBuilder buffer = new StringBuilder();
        // Example: schema SCOTT, queue MY_Q and type SCOTT.MSG_T give
        // com.obvelor.oracle.jpub.scott.my_q.scott.Msg_t.
        buffer.append(JPubUtilities.DEFAULT_PKG_NAME).append('.');
        buffer.append(getJavaIdentifier(schema, false)).append('.');
        buffer.append(getJavaIdentifier(queueName, false)).append('.');
        buffer.append(getJavaIdentifier(typeSchema, false)).append('.');
        buffer.append(getJavaIdentifier(typeName, true));
        return buffer.toString();
    }

    /**
     * Generate the JPub client classes for the given queue type and placed in a jar with the given name.  If the jar
     * already exists and is in the hot-deploy path, no action is taken.
     * @param url            JDBC URL.
     * @param username       user name.
     * @param password       password.
     * @param typeSchemaName dot separated type owner/schema and type name.
     * @param className      class name.
     * @throws Exception on any error launching the generation and compiling of classes.
     */
    public static void generateJPubClasses(String url, String username,
            String password, String typeSchemaName, String className) throws Exception {
        String jarName = "" + className + ".jar";
        int index = className.lastIndexOf('.');
        String packageName;
        String aliasName;
        if (index > 0) {
            packageName = className.substring(0, index);
            aliasName = className.substring(index + 1);
        } else {
            packageName = null;
            aliasName = className;
        }
        // false means another thread or VM did the generation, so this call waits for that jar to
        // show up in hot deploy instead of building it.
        boolean generated = generateJPubClasses(jarName,
                typeSchemaName, url, username, password, aliasName, packageName, className);
        HotDeployClassLoader hot = (HotDeployClassLoader) Environment.getClassLoader();
        if (!generated) {
            int count = 0;
            // Polls once a second for about 31 seconds. On timeout it only logs; the Class.forName
            // below then reports the failure.
            while (!hot.isArchiveInHotDeploy(jarName)) {
                if (count++ > 30) {
                    logger.error("Jar did not appear in hotDeploy after 30 seconds: " + jarName);
                    break;
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Waiting for jar to appear in hotDeploy: " + jarName);
                }
                Thread.sleep(1000L);
            }
        }
        try {
            Class.forName(className, true, hot);
        } catch (ClassNotFoundException e) {
            throw new LisaException(ModuleESB.resources.get("autogen.esb.oracle.JPubUtilities.str.2", new String[]{className}), e);
        }
    }

    /**
     * Generate the JPub classes, try to contextually lock a jar filename so multiple invocations don't printf the
     * same file.
     * @param jarName        jar file name.
     * @param typeSchemaName dot separated type owner/schema and type name.
     * @param url            JDBC URL.
     * @param username       username.
     * @param password       password.
     * @param aliasName      class alias name.
     * @param packageName    package name.
     * @param className      class name.
     * @return true if classes are generated.
     * @throws Exception on any error during class generation and compilation.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "UL",
        justification = "Findbugs seems to think there's a code path where vmlock isn't released.  I disagree")
    private static boolean generateJPubClasses(String jarName, String typeSchemaName, String url, String username,
            String password, String aliasName, String packageName, String className) throws Exception {

        ReentrantLock vmlock = obtainJarLock(jarName);

        try {
            if (logger.isDebugEnabled()){
                logger.debug("attempting (try) to get a lock on the jarLock object " + vmlock);
            }

            // If another thread holds the lock, this waits for it to finish and then skips
            // generation when the jar is in hot deploy; otherwise it generates the jar itself. The
            // lock is still held when false is returned; the outer finally releases it.
            if (!vmlock.tryLock()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Waiting for sync lock for " + jarName);
                }
                vmlock.lock();
                if (((HotDeployClassLoader) Environment.getClassLoader()).isArchiveInHotDeploy(jarName)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Skipping jar generation process " + jarName + " - someone beat me to it (same vm)");
                    }

                    return false;
                }
            }
            if (logger.isDebugEnabled()){
                logger.debug("lock aquired on the jarLock object " + vmlock);
            }

            logger.info("Generating [" + typeSchemaName + "] in jar [" + jarName + "]");

            File subtmp = new File(Environment.getTempDir().getCanonicalPath() + File.separator + jarName);
            FileLock flock = null;
            try {

                //attempt to obtain a file lock to handle between-VM race conditions

                flock = lockGenDirectory(subtmp);

                if (flock == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Skipping jar generation process " + jarName + " - someone beat me to it (different vm)");
                    }

                    return false;
                }

                // generate, compile, and jar

                cleanupDirectory(subtmp, false);

                List<String> generatedClassNames = executeJPub(subtmp, url, username, password, typeSchemaName, aliasName, packageName);

                if (generatedClassNames.isEmpty()) {
                    throw new LisaException(ModuleESB.resources.get("autogen.esb.oracle.JPubUtilities.str.3", new String[]{typeSchemaName, username, typeSchemaName}), null);
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Files generated: " + generatedClassNames.toString());
                }
                // The info file goes under META-INF in the work directory, so it is packed into
                // the jar together with the compiled classes.
                writeInfoFile(subtmp, url, typeSchemaName, className);
                compileClasses(subtmp, generatedClassNames);
                byte[] jarBytes = generateJar(subtmp);
                putInHotDeploy(jarName, jarBytes);
            } finally {
                // Runs even when flock is null, so this also deletes the directory. It also
                // closes the lock file's channel opened in lockGenDirectory.
                unlockGenDirectoryAndCleanUp(subtmp, flock);
            }
        } finally {
            logger.debug("unlocking the jarLock object " + vmlock);

            // Checks isLocked rather than isHeldByCurrentThread. Both the tryLock and lock paths
            // reach here holding the lock, so the unlock belongs to this thread.
            if (vmlock.isLocked()) {
                vmlock.unlock();
            }
        }

        return true;
    }

    /**
     * Clean up the directory and release file system locks.  Using try-finally, try-finally here looks funny but it's
     * important that any file locks get released, even if one of the operations in the middle throws an exceptions.
     * @param subtmp   the staging directory being used to generate classes and a jar.
     * @param flock    the file system lock on the staging directory.
     * @throws IOException if there is an error releasing the lock.
     */
    private static void unlockGenDirectoryAndCleanUp(File subtmp, FileLock flock) throws IOException {
        try {
            cleanupDirectory(subtmp, true);
        } finally {
            try {
                if (flock != null) {
                    flock.release();
                    flock.channel().close();
                    logger.debug("File lock on " + subtmp.getCanonicalPath() + " released");
                }
            } catch (IOException e) {
                logger.error("Unable to release file lock on " + subtmp.getCanonicalPath(), e);
            }
        }
    }

    /**
     * Write out a small info file describing the queue and payload.
     * @param workdir        destination directory.
     * @param url            queue servers' URL.
     * @param typeSchemaName dot separated type name - now might be compound name maybe not, consider db2
     * @param className      class name that will be generated.
     * @throws IOException on any error writing to or creating the information file.
     */
    private static void writeInfoFile(File workdir, String url, String typeSchemaName, String className) throws IOException {
        File metainf = new File(workdir, "META-INF");
        if (!metainf.mkdirs() && !metainf.exists()) {
            throw new IOException(ModuleESB.resources.get("autogen.esb.oracle.JPubUtilities.str.5", new String[]{workdir.getCanonicalPath()}));
        }
        File manifest = new File(metainf, "JPUB-MANIFEST.MF");
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(manifest)));
        writer.print(ModuleESB.resources.get("autogen.esb.oracle.JPubUtilities.str.7", new String[0]));
        writer.println("1.0");
        writer.print(ModuleESB.resources.get("autogen.esb.oracle.JPubUtilities.str.8", new String[0]));
        writer.println(url);
        writer.print(ModuleESB.resources.get("autogen.esb.oracle.JPubUtilities.str.9", new String[0]));
        writer.println(typeSchemaName);
        writer.print(ModuleESB.resources.get("autogen.esb.oracle.JPubUtilities.str.10", new String[0]));
        writer.println(className);
        writer.close();
    }

    /**
     * Attempt to lock the directory so multiple VMs don't try to generate the same files.
     * @param subtmp the directory (should be unique for a queue).
     * @return the file lock if the directory was locked; null if another VM held it first.
     * @throws IOException if the file locking process throws an exception.
     */
    private static FileLock lockGenDirectory(File subtmp) throws IOException {
        // The lock is taken on a file inside the work directory, so every VM that shares the temp
        // dir contends for the same file.
        File genLockFile = new File(subtmp, ".genlock");

        if (!subtmp.mkdirs() && !subtmp.exists()) {
            throw new IOException(ModuleESB.resources.get("autogen.esb.oracle.JPubUtilities.str.12", new Object[]{subtmp}));
        }

        if (!genLockFile.exists() && !genLockFile.createNewFile()) {
            throw new IOException(ModuleESB.resources.get("autogen.esb.oracle.JPubUtilities.str.13", new Object[]{genLockFile}));
        }

        RandomAccessFile genLock = new RandomAccessFile(genLockFile, "rw");
        FileChannel genLockChannel = genLock.getChannel();

        boolean hadToWait = false;

        if (logger.isDebugEnabled()){
            logger.debug("Attempting to get file lock on " + genLockFile.getCanonicalPath());
        }
        FileLock flock;
        // Not getting the lock at once means another VM is generating. This one blocks until that
        // VM finishes, then releases the lock and returns null so the caller skips the work.
        if (null == (flock = genLockChannel.tryLock())) {
            hadToWait = true;
            if (logger.isDebugEnabled()){
                logger.debug("Waiting for file lock on " + genLockFile.getCanonicalPath());
            }
            flock = genLockChannel.lock();
        }

        if (logger.isDebugEnabled()){
            logger.debug("Obtained file lock on " + genLockFile.getCanonicalPath());
        }

        if (hadToWait) {
            if (logger.isDebugEnabled()) {
                logger.debug("Skipping jar generation process in " + subtmp.getCanonicalPath() + " - someone beat me to it (different vm)");
            }

            flock.release();    // don't need to release afterwards because we won't need to clean up
            genLock.close();
            flock=null;
        }
        return flock;
    }

    private static ReentrantLock obtainJarLock(String jarName) {
        if (logger.isDebugEnabled()) {
            logger.debug("Trying to get jarLock object");
        }
        synchronized (jarLockMap) {
            if (!jarLockMap.containsKey(jarName)) {
                jarLockMap.put(jarName,
                    new ReentrantLock());
            }
            return jarLockMap.get(jarName);
        }
    }

    /**
     * Attempt to clean up the directory by deleting all the previously generated files and (optionally) removing the
     * directory itself.
     * @param dir       directory being used for this queue.
     * @param removeDir if true, also attempt to remove the directory itself.
     * @throws IOException if any attempt to delete/remove a file or directory throws an exception.
     */
    private static void cleanupDirectory(File dir, boolean removeDir) throws IOException {
        if (dir != null) {
            File[] entries = dir.listFiles();
            // listFiles returns null when dir is missing or is not a directory; there is then
            // nothing to clean up.
            if (entries == null) {
                return;
            }
            for (File entry : entries) {
                if (entry.isDirectory()) {
                    cleanupDirectory(entry, true);
                } else if (removeDir || !".genlock".equals(entry.getName())) {
                    if (!entry.delete()) {
                        logger.debug("Can't remove file " + entry);
                    }
                }
            }
            if (removeDir) {
                if (!dir.delete()) {
                    logger.debug("Can't remove dir " + dir);
                }
            }
        }
    }

    /**
     * Put the given jar into the hot-deploy.
     * @param jarName the name of the jar
     * @param output  the jar bytes
     * @throws IOException if there is an issue putting the given jar into the hot-deploy path
     */
    private static void putInHotDeploy(String jarName, byte[] output) throws IOException {
        HotDeployClassLoader hot = (HotDeployClassLoader) Environment.getClassLoader();

        hot.putInHotDeployPath(jarName, new ByteArrayInputStream(output));
        logger.info("Hot) " + ModuleLegacy.resources.get("axis.wscgen.wrote", new String[0]) + " " + jarName);
    }

    /**
     * Compile the classes from the given directory.
     * @param workdir the directory contain the class files.
     * @throws Exception if there is any issue compiling the classes.
     */
    private static void compileClasses(File workdir,
                                       List<String> generatedClassNames) throws Exception {
        String workDirPath = workdir.getCanonicalPath();
        if (!workDirPath.endsWith(File.separator)) {
            workDirPath += File.separator;
        }

        CompilerFE compiler = new CompilerFE(workDirPath);

        // compile 1.5 target
        String version = "5";
        // "5" selects a Java 1.5 target for the compiler.
        compiler.compile(generatedClassNames, version, "ws");
    }

    /**
     * Package all the files in the given directory into a jar.
     * @param workdir directory containing the files to include.
     * @return the jar of all the files in workdir
     * @throws IOException if there is any error packaging the files into a jar
     */
    private static byte[] generateJar(File workdir) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(32768);
        List<JarMaker.FileToJar> fileList = JarMaker.getAllFiles(Arrays.asList(new String[]{workdir.getCanonicalPath()}), null);
        for (JarMaker.FileToJar fileToJar : fileList) {
            // Only the first .genlock entry is removed. The loop breaks at once, so removing from
            // the list does not disturb the iteration.
            if (fileToJar.getFilename().endsWith(".genlock")) {
                fileList.remove(fileToJar);
                break;
            }
        }
        JarMaker.jar(fileList, bos);
        bos.flush();
        bos.close();
        return bos.toByteArray();
    }

    /**
     * Execute the JPub code generation for the given queue.
     * @param outputDir        output directory for generated classes.
     * @param url              queue's URL.
     * @param username         queue creditial user name.
     * @param password         queue credential password.
     * @param typeSchemaName dot separate queue's owner name and queue type name.
     * @param alias alias name of the class
     * @param packageName package name (can be null)
     * @return list of class names generated.
     * @throws IOException on any error copying files or creating the output directory for JPub.
     */
    private static List<String> executeJPub(File outputDir, String url,
            String username, String password, String typeSchemaName, String alias, String packageName) throws IOException {
        if (!outputDir.mkdirs() && !outputDir.exists()) {
            throw new IOException(ModuleESB.resources.get("autogen.esb.oracle.JPubUtilities.str.15", new Object[]{outputDir}));
        }
        logger.info("Generating JPub client classes in: " + outputDir.getAbsolutePath());
        ArrayList<String> argList = new ArrayList<String>();
        argList.add("-url=" + url + "");
        // The password is passed to JPub on the command line as user/password.
        argList.add("-user=" + username + "/" + password + "");
        if (alias != null) {
            argList.add("-sql=" + typeSchemaName + ":" + alias + "");
        } else {
            argList.add("-sql=" + typeSchemaName + "");
        }
        argList.add("-usertypes=oracle");
        argList.add("-methods=false");
        argList.add("-dir=" + outputDir.getAbsolutePath() + "");
        argList.add("-compile=false");
        // A null packageName produces the literal "-package=null".
        argList.add("-package=" + packageName + "");

        // JPub runs in this VM through Main.main, with code generation only; compiling is done
        // later by compileClasses.
        String[] arguments = argList.toArray(new String[argList.size()]);
        Main.main(arguments);
        return getGeneratedClassNames(outputDir);
    }

    /**
     * Get the list of java class names under the given outputDir (including subdirectories). Search any and all
     * subdirectories.
     * @param root output directory of JPub
     * @return list of class names (package qualified)
     */
    private static List<String> getGeneratedClassNames(File root) {
        LinkedList<String> list = new LinkedList<String>();
        getGeneratedClassNames(root, new StringBuilder(), list);
        return list;
    }

    /**
     * Handle the directory actual work by searching recursively through this method.
     * @param root        the directory to search through.
     * @param packageName the final package name (determined by previous called of this method).
     * @param classNameList   list of class names, package qualified.
     */
    private static void getGeneratedClassNames(File root, StringBuilder packageName, List<String> classNameList) {
        // Each name is built by appending to a shared builder and then truncating it back to its
        // earlier length. Example: dir com/x with A.java gives "com.x.A". The lock file and the
        // info file are skipped because they do not end in .java.
        for (File file : root.listFiles()) {
            String name = file.getName();
            int length = packageName.length();
            if (file.isFile() && name.endsWith(".java")) {
                packageName.append(name.substring(0, name.length() - ".java".length()));
                classNameList.add(packageName.toString());
            } else if (file.isDirectory()) {
                packageName.append(name).append('.');
                getGeneratedClassNames(file, packageName, classNameList);
            }
            packageName.setLength(length);
        }
    }

    /**
     * Generate a valid java class name from a give SQL name.
     * @param name      SQL name.
     * @param capitalize if true, capitalize the return value.
     * @return valid java class name.
     */
    private static String getJavaIdentifier(String name, boolean capitalize) {
        // This must convert a SQL identifier to a valid Java identifier (as defined by the VM specification).

        StringBuilder javaName = new StringBuilder();

        // Prefixes an underscore when the first character is valid inside an identifier but not at
        // its start, for example a digit: "1Q" gives "_1q".
        if (!Character.isJavaIdentifierStart(name.charAt(0))
                && Character.isJavaIdentifierPart(name.charAt(0))) {
            javaName.append('_');
        }

        int j = name.length();
        for (int i = 0; i < j; i++) {
            char c = name.charAt(i);
            // Invalid characters are dropped, and the next valid character is upper-cased.
            // Example: "my-q" gives "myQ". All other characters are lower-cased.
            if (!Character.isJavaIdentifierPart(c)) {
                capitalize = true;
            } else {
                if (capitalize) {
                    javaName.append(Character.toUpperCase(c));
                } else {
                    javaName.append(Character.toLowerCase(c));
                }

                capitalize = false;
            }
        }

        // This is reached when no character of the name is valid in an identifier; an empty name
        // fails earlier at charAt(0).
        if (javaName.length() == 0) {
            throw new IllegalArgumentException(ModuleESB.resources.get("autogen.esb.oracle.JPubUtilities.str.26", new String[]{name}));
        }
        return javaName.toString();
    }

}
