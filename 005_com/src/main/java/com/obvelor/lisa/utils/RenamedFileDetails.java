/*
 * A mutable holder describing a file rename: the original file, its extension, the new name and
 * the resulting new file. Two methods check whether either file exists on disk, returning false
 * when the file was never set.
 */
package com.obvelor.lisa.utils;

import java.io.File;

public class RenamedFileDetails {

    private File originalFile;
    private String fileExtension;
    private String newName;
    private File newFile;

    public File getOriginalFile() {
        return originalFile;
    }

    public void setOriginalFile(File originalFile) {
        this.originalFile = originalFile;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getNewName() {
        return newName;
    }

    public void setNewName(String newName) {
        this.newName = newName;
    }

    public File getNewFile() {
        return newFile;
    }

    public void setNewFile(File newFile) {
        this.newFile = newFile;
    }

    public boolean newFileExists() {
        return fileExists(this.newFile);
    }

    public boolean originalFileExists() {
        return fileExists(this.originalFile);
    }

    /**
     * A null file counts as not existing, so the existence checks can be called before the
     * matching setter without throwing.
     */
    private static boolean fileExists(File file) {
        return null != file && file.exists();
    }
}
