package com.obvelor.lisa.xstream.io;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * A HierarchicalStreamDriver is able to build a HierarchicalStreamReader and a HierarchicalStreamWriter for a
 * specific type.
 */
public interface HierarchicalStreamDriver {

    /**
     * Reader overloads take characters as given. InputStream and OutputStream overloads leave the
     * charset choice to the implementation.
     */
    HierarchicalStreamReader createReader(Reader in);
    
    HierarchicalStreamReader createReader(InputStream in);

    HierarchicalStreamWriter createWriter(Writer out);

    HierarchicalStreamWriter createWriter(OutputStream out);

}
