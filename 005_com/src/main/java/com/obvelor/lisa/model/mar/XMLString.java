package com.obvelor.lisa.model.mar;

import com.obvelor.lisa.model.IWriteXML;

import java.io.PrintWriter;

/**
 * A document held as its XML text, written out as it is.
 */
public class XMLString implements IWriteXML {

    private final String xml;

    public XMLString(String xml) {
        this.xml = xml;
    }

    public String getXml() {
        return xml;
    }

    @Override
    public void writeXML(PrintWriter pw) {
        pw.print(xml);
    }
}
