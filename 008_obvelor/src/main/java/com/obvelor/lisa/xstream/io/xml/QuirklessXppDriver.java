package com.obvelor.lisa.xstream.io.xml;

import com.obvelor.lisa.xstream.io.HierarchicalStreamReader;
import com.obvelor.lisa.xstream.io.HierarchicalStreamWriter;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * XPP driver that reads with {@link QuirklessXppReader} and writes with
 * {@link QuirklessPrettyPrintWriter}.
 */
public class QuirklessXppDriver extends AbstractXmlDriver {

    public QuirklessXppDriver() {
        super(new XmlFriendlyReplacer());
    }

    public QuirklessXppDriver(XmlFriendlyReplacer replacer) {
        super(replacer);
    }

    public HierarchicalStreamReader createReader(Reader in) {
        return new QuirklessXppReader(in, xmlFriendlyReplacer());
    }

    public HierarchicalStreamReader createReader(InputStream in) {
        return createReader(new InputStreamReader(in));
    }

    public HierarchicalStreamWriter createWriter(Writer out) {
        return new QuirklessPrettyPrintWriter(out, xmlFriendlyReplacer());
    }

    public HierarchicalStreamWriter createWriter(OutputStream out) {
        return createWriter(new OutputStreamWriter(out));
    }
}
