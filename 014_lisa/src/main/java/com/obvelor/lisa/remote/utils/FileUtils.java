package com.obvelor.lisa.remote.utils;

import java.io.File;
import java.net.URL;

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
                        String tmp = jarUrl.substring("file:".length(), jarUrl.indexOf('!'));
                        if (tmp != null && tmp.indexOf("%3a")!= -1 ) tmp = tmp.replaceAll("%3a", ":");
                        if (tmp != null && tmp.indexOf("%20")!= -1 ) tmp = tmp.replaceAll("%20", " ");
                        File jarFile = new File(tmp);

                        if (jarFile.exists()) {
                            return s_agentDir = jarFile.getParentFile().getAbsolutePath();
                        }
                    }
                }
            }
    
        }

        return s_agentDir != null ? s_agentDir : System.getProperty("user.dir");
    }

}
