/*
 * Command-line entry point that takes -ud or -upgradeddl and a release, then copies the bundled
 * upgrade DDL script for each of five database types from the classpath into a directory. Releases
 * in n.n.n form are used as given, and in n.n.n.n form the fourth part is dropped. Any other
 * option prints usage. Failures print a message and exit the JVM with distinct negative status
 * codes.
 */
package com.ca.lisa.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * java -jar {jarfile} with different options
 */
public class JarMainUtil {

    public static void main(final String[] args) {
        if (args.length > 0 && ("-ud".equals(args[0]) || "-upgradeddl".equals(args[0]))) {
            // Accepts the option plus a release, optionally followed by an output directory; for
            // example "-ud 9.1.0 out" has length 3.
            if (args.length != 2 && args.length != 3) {
                System.out.println("Missing required argument. Valid syntax is");
                printUsage(false);
                System.exit(-1);
            }
            outputUpgradeDDL(args[1], args.length == 3 ? args[2] : null);
            System.exit(0);
        }
        // Reached with no arguments or an unrecognised first argument; usage is printed and main
        // returns without calling System.exit.
        printUsage(true);
    }

    private static void printUsage(final boolean usageSyntax) {
        if (usageSyntax) System.out.println("Usage: 'java -jar lisa-core-n.n.n.jar [options]' where options is one of:");
        System.out.println();
        System.out.println("   -ud, -upgradeddl release <output_dir>");
        System.out.println("      Outputs database upgrade scripts");
        System.out.println("      Parameter 'release' : DevTest release in n.n.n format, e.g. 9.1.0");
        System.out.println("      Parameter 'output_dir' : (optional) if not specified, it is current dir");
        System.out.println();
        System.out.println("      For example,  java -jar lisa-core-9.5.0.jar -ud 9.1.0");
    }

    private static void outputUpgradeDDL(String ddlRelFrom, String destDir){
        if(ddlRelFrom.matches("(\\d)+\\.(\\d)+\\.(\\d)+\\.(\\d)+")) {
            //strip off build number, e.g. 9.1.0.123
            ddlRelFrom = ddlRelFrom.substring(0, ddlRelFrom.lastIndexOf('.'));
        }else if(!ddlRelFrom.matches("(\\d)+\\.(\\d)+\\.(\\d)+")){
            System.out.println("The release " + ddlRelFrom + " is not a valid format. Please specify valid format in n.n.n format, e.g. 9.1.0");
            System.exit(-2);
        }

        if(destDir==null){
            //if missing, default to current dir
            destDir = ".";
        }else {
            File dir = new File(destDir);
            if (!dir.exists()) {
                try {
                    dir.mkdirs();
                } catch (Exception e) {
                    System.out.println("Fail to create directory due to error " + e.getMessage());
                    System.exit(-3);
                }
            } else if (!dir.isDirectory()) {
                System.out.println(dir + " is not a valid directory");
                System.exit(-4);
            }
        }

        String [] supportedDB = new String[]{"oracle", "sqlserver", "mysql", "derby", "db2"};
        for(String ddlDbType: supportedDB) {
            // Example: destDir "out", type "mysql" and release 9.1.0 give
            // "out/mysql_upgrade_9.1.0.ddl" where the separator is "/". No separator is added if
            // destDir already ends with one.
            String fname = destDir + (destDir.endsWith(File.separator)? "" : File.separator) + ddlDbType + "_upgrade_" + ddlRelFrom + ".ddl";
            File file = new File(fname);
            //retrieve upgrade scripts
            try(InputStream is = JarMainUtil.class.getResourceAsStream("/com/ca/lisa/resources/db/migration/"+ddlDbType+"/" + ddlRelFrom+"/upgrade.ddl")) {
                // A missing script for one type exits with -5, but files for the types before it
                // have already been written.
                if(is==null){
                    System.out.println("Cannot find upgrade script for release " + ddlRelFrom);
                    System.exit(-5);
                }
                try {
                    Files.copy(is, file.getAbsoluteFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception e) {
                    System.out.println("Fail to output schema upgrade script for release " + ddlRelFrom + " due to error " + e.getMessage());
                    System.exit(-6);
                }
            } catch (IOException e) {
                // Only closing the stream can reach this handler, because copy errors are caught
                // in the inner block.
                System.out.println("Fail to close schema upgrade script for release " + ddlRelFrom + " due to error " + e.getMessage());
                System.exit(-7);
            }
        }
        // Reached only after every type was copied, since each failure above exits first.
        System.out.println("There are "+supportedDB.length+" upgrade scripts for release "+ddlRelFrom+" saved to " + (destDir.equals(".")?"current directory":destDir));
    }

}
