package com.obvelor.lisa.vse.recording;

/**
 * Convenience exceptions in recording process due to some parameter validation
 */
public class RecordingParameterException extends IllegalArgumentException {

    public RecordingParameterException() {
        super();
    }

    public RecordingParameterException(String s) {
        super(s);
    }

    public RecordingParameterException(String message, Throwable cause) {
        super(message, cause);
    }

    public RecordingParameterException(Throwable cause) {
        super(cause);
    }
    
}
