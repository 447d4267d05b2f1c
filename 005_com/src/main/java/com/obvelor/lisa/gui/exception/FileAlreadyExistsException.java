package com.obvelor.lisa.gui.exception;

public class FileAlreadyExistsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FileAlreadyExistsException(String message) {
        super(message);
    }
}
