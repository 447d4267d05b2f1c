package com.ca.lisa.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

/**
 * Class whose main method is used to print the classpath entries of the user lib dir to stdout i.e. the contents of
 * <code><i>LISA_DATA_DIR</i>/lib</code> where they haven been prepared to be added to a Java Classpath.  This
 * ultimately how the user lib dir gets on the classpath.
 */
public class WalkUserLibDir {
    private static final String USER_PROPERTIES_FILENAME = "lisa.user.properties";

    /**
     * Prints the user lib classpath to stdout and exits 0. Every failure goes to stderr with exit
     * 1, so stdout only ever holds the classpath.
     */
    public static void main(String[] args) {
        /*
        The lisa.data.dir can be set in in 'lisa.user.properties' in either the ~/ or LISA_HOME/ directory, in that
        order of precedence.  The logic in this method reflects that.
         */
        // first, we'll check if 'lisa.user.properties' is in the user's home dir ~/
        String userHome = System.getProperty("user.home");
        Path userPropsFromUserHomePath = Paths.get(userHome, USER_PROPERTIES_FILENAME);
        // The home directory file wins; LISA_HOME is consulted only when it yields no data dir.
        Optional<String> lisaDataDir = findLisaDataDirProp(userPropsFromUserHomePath);

        if (!lisaDataDir.isPresent()) {
            /*
            If we didn't find lisa.user.properties in the user's home dir ~/, we should try resolving LISA_HOME as an env
            variable OR JVM system property and check if we can find 'lisa.user.properties' in that location.  If we
            can resolve LISA_HOME and we don't find 'lisa.user.properties' in LISA_HOME/, then we bail out since
            there's nowhere else to check.
             */

            // in our implementation we read resolve LISA_HOME from a JVM system property but otherwise fallback to env variable
            String lisaHome = System.getProperty("LISA_HOME");
            if (lisaHome == null) {
                lisaHome = System.getenv("LISA_HOME");

                if (lisaHome == null) {
                    // couldn't resolve LISA_HOME; print error messages and exit
                    System.err.printf("ERROR - '%s' doesn't exist or does not contain the 'lisa.data.dir' property!\n",
                            userPropsFromUserHomePath);
                    System.err.println("ERROR - 'LISA_HOME/lisa.user.properties' doesn't exist - could resolve 'LISA_HOME' as a Java system property or environment variable!");
                    System.exit(1);
                }
            }
            // resolved LISA_HOME; now attempt to read 'lisa.user.properties' in that dir

            Path userPropsFromLisaHomePath = Paths.get(lisaHome, USER_PROPERTIES_FILENAME);
            lisaDataDir = findLisaDataDirProp(userPropsFromLisaHomePath);

            if (!lisaDataDir.isPresent()) {
                // couldn't find user.properties with lisa.data.dir prop in any locations
                System.err.println("ERROR - Could not find a 'lisa.user.properties' file containing the 'lisa.data.dir' property " +
                        "in any of the following locations:");
                System.err.println(userPropsFromUserHomePath);
                System.err.println(userPropsFromLisaHomePath);
                System.exit(1);
            }
        }

        // we found 'lisa.user.properties' with a 'lisa.data.dir' property
        Path userLibPath = Paths.get(Paths.get(lisaDataDir.get()).toString(), "lib");
        // A missing lib directory falls through to the error below and exits 1.
        if (Files.exists(userLibPath)) {
            /*
            The 'lisa.data.dir/lib' directory exists; here we walk it and collect all JARs and ZIPs in it and its
            subdirectories.
             */
            final List<String> userLibClasspathEntries = new LinkedList<>();
            try {
                // collects JAR and ZIP files while walkFileTree recurses through the directory
                SimpleFileVisitor<Path> visitor = new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        String lowercaseFile = file.toString().toLowerCase();
                        // Only .jar and .zip files, matched without regard to case, become
                        // classpath entries; other files are skipped.
                        if (lowercaseFile.endsWith(".jar") || lowercaseFile.endsWith(".zip")) {
                            userLibClasspathEntries.add(file.toAbsolutePath().toString());
                        }
                        return FileVisitResult.CONTINUE;
                    }
                };
                Files.walkFileTree(userLibPath, visitor);
            } catch (IOException e) {
                System.err.printf("ERROR - Problem while walking the directory tree starting at '%s'\n", userLibPath);
                e.printStackTrace(System.err);
                System.exit(1);
            }

            // check that we found at least 1 JAR or ZIP
            if (userLibClasspathEntries.isEmpty()) {
                System.err.printf("No JAR or ZIP files were found in the user library directory at '%s'\n", userLibPath);
                System.exit(1);
            }

            // now we print the classpath entries of 'lisa.data.dir/lib' to stdout
            String path = String.join(File.pathSeparator, userLibClasspathEntries);
            System.out.println(path);
            System.exit(0);
        }

        System.err.printf("ERROR - There's no user library directory to add to the classpath!  " +
                        "Expected the following directory to exist - '%s'\n", userLibPath);
        System.exit(1);
    }

    /**
     * Returns the user data dir to be searched for user lib dir JARs i.e. from this return value,
     * <code><i>lisa.data.dir</i>/lib</code> is built.  This method parses user.properties file provided in the input
     * Path so as to obtain the value of the 'lisa.data.dir' property which we use to build
     * <code><i>lisa.data.dir</i>/lib</code>.  Several sources are checked to obtain the value of the user data dir
     * before giving up.
     *
     * @param path the Path referencing a 'lisa.user.properties' file from which we try to obtain the value of property
     *             'lisa.data.dir'
     * @return the user data dir, if found
     */
    private static Optional<String> findLisaDataDirProp(Path path) {
        // A missing file yields empty, letting the caller try the next location; LISA_DATA_DIR is
        // only used as a fallback when a file exists.
        if (path == null || Files.exists(path) == false) return Optional.empty();

        Properties props = new Properties();
        try (BufferedReader reader = Files.newBufferedReader(path)) {
            // The reader is closed when this block exits.
            props.load(reader);
        } catch (IOException e) {
            return Optional.empty();
        }

        // 'lisa.data.dir' is the primary property we're looking to resolve here
        String lisaDataDirUnparsed = props.getProperty("lisa.data.dir");

        //    the environment variable 'LISA_DATA_DIR' is used as a fallback for obtaining the user lisa data dir
        if (lisaDataDirUnparsed == null) lisaDataDirUnparsed = System.getenv("LISA_DATA_DIR");

        // check if we need to resolve any path variables
        String lisaDataDirParsed = LisaDataDirUtils.replacePathVariablesIfAny(lisaDataDirUnparsed);

        return Optional.ofNullable(lisaDataDirParsed);
    }

}
