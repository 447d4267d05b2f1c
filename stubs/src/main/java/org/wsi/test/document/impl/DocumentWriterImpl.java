/*
 * Stand-in for org.wsi.test.document.impl.DocumentWriterImpl of the WS-I Test Tools (the WS-I Basic Profile analyzer and monitor, not served by any
 * registry). Writes a document's text to a file named by setWriter(); subclasses may point the writer elsewhere.
 */
package org.wsi.test.document.impl;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.wsi.WSIException;

public class DocumentWriterImpl {
    protected Writer writer;

    public void setWriter(String name) throws UnsupportedEncodingException, FileNotFoundException {
        writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(name), "UTF-8"));
    }

    /** Copies the reader's text to the output. */
    public void write(Reader reader) throws WSIException {
        if (writer == null) {
            throw new IllegalStateException("The output has not been set");
        }
        try {
            char[] buf = new char[4096];
            int n;
            while ((n = reader.read(buf)) > 0) {
                writer.write(buf, 0, n);
            }
            writer.flush();
        } catch (IOException e) {
            throw new WSIException("Cannot write the document", e);
        }
    }

    public void close() throws WSIException {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                throw new WSIException("Cannot close the document", e);
            }
        }
    }
}
