/*
 * Stand-in for com.berryworks.edireader.EDIReaderFactory (EDIReader, not served by any registry here).
 * Reads the whole input, checks that it is an ANSI X12 interchange (an ISA segment with its delimiters),
 * puts the text back into the InputSource as a character stream so that the same source can then be
 * parsed, and returns a reader for it. Anything else (EDIFACT included) is an EDISyntaxException.
 */
package com.berryworks.edireader;

import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.InputSource;

public class EDIReaderFactory {
    private EDIReaderFactory() {
    }

    public static EDIReader createEDIReader(InputSource source) throws EDISyntaxException, IOException {
        String text = EDIReader.readAll(source);
        source.setCharacterStream(new StringReader(text));
        EDIReader.Delimiters.of(text);
        return new EDIReader();
    }
}
