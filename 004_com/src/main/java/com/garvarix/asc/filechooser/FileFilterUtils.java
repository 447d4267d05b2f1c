package com.garvarix.asc.filechooser;

import java.io.File;
import java.util.Vector;

import unnamed.StringLookup;

/**
 * Provides utility methods for file mask filters.
 */
class FileFilterUtils {
    /**
     * Returns the name of the specified file without its extension part.
     *
     * @param f File whose basis name to return
     * @return Basis name of specified file
     */
    public static String getBaseName(File f) {
        if (f == null) return null;
        String fileName = f.getName();
        String ext = getExtension(f);
        if (StringLookup.lookup("").equals(ext)) {
            return fileName;
        }
        return
            fileName.substring
                (0, fileName.lastIndexOf(StringLookup.lookup("")));
    }

    public static boolean matchesAnyExtension(String name, Vector fileExtensionList) {
        for (int i = 0; i < fileExtensionList.size(); i++) {
            String ext =(String) fileExtensionList.get(i);
            if (FileNameMatcher.matches(name, ext)) return true;
        }
        return false;
    }

    /**
     * Returns the extension part of the file's name in lower case,
     * or null for a null file.
     *
     * @param f File whose extension to return
     * @return Extension part of file's name
     */
    public static String getExtension(File f) {
        String ext = StringLookup.lookup("");
        if (f == null) return null;
        String s = f.getName();
        int index = s.lastIndexOf('.');
        if ((index > 0) && (index < s.length()-1)) {
            ext = s.substring(index+1).toLowerCase();
        }
        return ext;
    }

    public static boolean matchesAnyName(String name, Vector fileNameList) {
        for (int i = 0; i < fileNameList.size(); i++) {
            String nameMatch =(String) fileNameList.get(i);
            if (FileNameMatcher.matches(name, nameMatch)) return true;
        }
        return false;
    }
}
