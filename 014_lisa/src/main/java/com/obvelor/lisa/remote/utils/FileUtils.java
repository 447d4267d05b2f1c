package com.obvelor.lisa.remote.utils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Assorted utilities to do with finding files on the file system
 */
public class FileUtils {

    private static String s_agentDir;

    /**
     * Returns the directory containing the agent jar, or the working directory if it can't be found
     */
    public static synchronized String getAgentDir() {
        
        if (s_agentDir == null) {
            String classFile = "/" + FileUtils.class.getName().replace('.', '/') + ".class";
            URL jarURL = FileUtils.class.getResource(classFile); 
            
            if (jarURL != null) {
                String jarUrl = jarURL.getFile();
                if (jarUrl.length() > "file:".length()) {
                    if (jarUrl.indexOf('!') != -1) {
                        String jarPath = jarUrl.substring("file:".length(), jarUrl.indexOf('!'));
                        if (jarPath != null && jarPath.indexOf("%3a")!= -1 ) jarPath = jarPath.replaceAll("%3a", ":");
                        if (jarPath != null && jarPath.indexOf("%20")!= -1 ) jarPath = jarPath.replaceAll("%20", " ");
                        File jarFile = new File(jarPath);

                        if (jarFile.exists()) {
                            return s_agentDir = jarFile.getParentFile().getAbsolutePath();
                        }
                    }
                }
            }
    
        }

        return s_agentDir != null ? s_agentDir : System.getProperty("user.dir");
    }

    /**
     * Copies a file, or a directory with all its content, to dest. A file copied onto an existing
     * directory goes inside it under its own name.
     */
    public static void copy(File src, File dest) throws IOException {
        if (src.isDirectory()) {
            if (!dest.isDirectory() && !dest.mkdirs()) {
                throw new IOException("Cannot create directory " + dest);
            }
            File[] children = src.listFiles();
            if (children != null) {
                for (File child : children) {
                    copy(child, new File(dest, child.getName()));
                }
            }
            return;
        }
        if (dest.isDirectory()) {
            dest = new File(dest, src.getName());
        }
        File parent = dest.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create directory " + parent);
        }
        Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Copies a file onto dest, replacing it.
     */
    public static void copyFile(File src, File dest) throws IOException {
        Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
