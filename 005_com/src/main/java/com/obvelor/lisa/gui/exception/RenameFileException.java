package com.obvelor.lisa.gui.exception;

public class RenameFileException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RenameFileException(String message) {
        super(message);
    }
}
