package com.obvelor.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses XML streams with SAX, external entities off.
 */
public class XMLSAXSupport {

    /**
     * Handler of the parse events; override the events wanted.
     */
    public static class SAXAdapter extends DefaultHandler {
    }

    /**
     * Parses the stream and closes it.
     */
    public void doParse(InputStream in, SAXAdapter handler) throws SAXException, IOException {
        try {
            SAXParserFactory f = SAXParserFactory.newInstance();
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.newSAXParser().parse(in, handler);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        } finally {
            in.close();
        }
    }
}
