/*
 * Stand-in for org.wsi.test.log.LogWriter of the WS-I Test Tools (the WS-I Basic Profile analyzer and monitor, not served by any
 * registry). Writes a monitor log.
 */
package org.wsi.test.log;

import java.io.FileNotFoundException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.wsi.WSIException;

public interface LogWriter {
    void setWriter(String name) throws UnsupportedEncodingException, FileNotFoundException;

    void write(Reader reader) throws WSIException;

    void write(Log log) throws IllegalStateException, WSIException;

    void write(Log log, Writer writer) throws WSIException;

    void close() throws WSIException;
}
