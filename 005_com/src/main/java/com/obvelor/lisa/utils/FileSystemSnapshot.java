package com.obvelor.lisa.utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Lists the files of a directory, one a line, for support dumps.
 */
public class FileSystemSnapshot {

    public static String buildSnapShot(String dir, boolean recurse, boolean withSize, boolean withDate) {
        StringBuilder sb = new StringBuilder();
        if (dir != null) {
            list(new File(dir), "", recurse, withSize, withDate, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"), sb);
        }
        return sb.toString();
    }

    private static void list(File dir, String prefix, boolean recurse, boolean withSize, boolean withDate,
                             SimpleDateFormat fmt, StringBuilder sb) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            sb.append(prefix).append(f.getName());
            if (f.isDirectory()) {
                sb.append('/');
            } else if (withSize) {
                sb.append('\t').append(f.length());
            }
            if (withDate) {
                sb.append('\t').append(fmt.format(new Date(f.lastModified())));
            }
            sb.append('\n');
            if (recurse && f.isDirectory()) {
                list(f, prefix + f.getName() + "/", true, withSize, withDate, fmt, sb);
            }
        }
    }
}
