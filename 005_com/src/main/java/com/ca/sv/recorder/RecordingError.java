/*
 * Message plus optional detail text for one recording failure; the Throwable constructor turns the
 * exception's full stack trace into the details string.
 */
package com.ca.sv.recorder;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

public class RecordingError implements Serializable {
    private String message;
    private String details;

    public RecordingError(String msg, String details) {
        this.message = msg;
        this.details = details;
    }

    /**
     * Details stay null with this constructor.
     */
    public RecordingError(String msg) {
        this.message = msg;
    }

    public RecordingError(String msg, Throwable t) {
        this.message = msg;
        details = getErrorDetailString(t);
    }

    /**
     * Prints the whole stack trace into an in-memory writer and returns its text; ex must be
     * non-null.
     */
    private String getErrorDetailString(Throwable ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        return sw.toString();
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }
}
