package com.obvelor.lisa.netbeans;

import java.io.File;

/**
 * Prepares the NetBeans editor and diff libraries for use outside the NetBeans platform: they keep
 * their settings under the "user directory" named by the system property <code>netbeans.user</code>,
 * so a directory is set up when none is given. Loading the class does the work.
 */
public final class InitializeNetBeans {

    static {
        if (System.getProperty("netbeans.user") == null) {
            File dir = new File(System.getProperty("java.io.tmpdir"), "lisa-netbeans-" + System.getProperty("user.name"));
            if (dir.isDirectory() || dir.mkdirs()) {
                System.setProperty("netbeans.user", dir.getAbsolutePath());
            }
        }
    }

    private InitializeNetBeans() {
    }
}
