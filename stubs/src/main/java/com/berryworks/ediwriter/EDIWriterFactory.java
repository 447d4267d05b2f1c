/*
 * Stand-in for com.berryworks.ediwriter.EDIWriterFactory (EDIWriter, the premium counterpart of EDIReader;
 * not served by any registry). Makes a writer whose delimiters come from the template's ISA segment.
 */
package com.berryworks.ediwriter;

import java.io.IOException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class EDIWriterFactory {
    private EDIWriterFactory() {
    }

    public static EDIWriter createEDIWriter(InputSource template) throws SAXException, IOException {
        return new EDIWriter(template);
    }
}
