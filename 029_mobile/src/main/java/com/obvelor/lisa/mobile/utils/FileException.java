/*
 * Checked exception that keeps a reference to the file a failed operation concerned, alongside the
 * usual message and cause. The constructors mirror those of Exception, each taking the file as its
 * first argument.
 */
package com.obvelor.lisa.mobile.utils;

import java.io.File;

public class FileException extends Exception {

    private static final long serialVersionUID = -1888730696157713117L;

    private File file;

    public FileException(File file) {
        this.file = file;
    }

    public FileException(File file, String message) {
        super(message);
        this.file = file;
    }

    public FileException(File file, Throwable t) {
        super(t);
        this.file = file;
    }

    public FileException(File file, String message, Throwable t) {
        super(message, t);
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
