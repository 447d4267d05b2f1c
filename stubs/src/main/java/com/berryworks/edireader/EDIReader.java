/*
 * Stand-in for com.berryworks.edireader.EDIReader (EDIReader, not served by any registry here).
 * A SAX XMLReader that reads an ANSI X12 interchange and reports it as XML:
 *   <ediroot><interchange Standard="ANSI X.12" ...ISA fields...>
 *     <sender><address Id=".." Qual=".."/></sender><receiver><address .../></receiver>
 *     <group GroupType StandardVersion ...GS fields...>
 *       <transaction DocType=".." Control="..">
 *         <segment Id="BEG"><element Id="BEG01">text</element>
 *           <element Id="BEG05" Composite="yes"><subelement Sequence="1">..</subelement>...</element>
 *         </segment>...
 *       </transaction></group></interchange></ediroot>
 * The delimiters are taken from the ISA segment (element separator at offset 3, component separator at
 * 104, segment terminator at 105). Segments are reported in order, without loop structure; empty elements
 * are left out. Envelope trailers (SE, GE, IEA) are checked against their headers' control numbers.
 */
package com.berryworks.edireader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

public class EDIReader implements XMLReader {
    private ContentHandler contentHandler;
    private DTDHandler dtdHandler;
    private EntityResolver entityResolver;
    private ErrorHandler errorHandler;
    private final Map<String, Boolean> features = new HashMap<String, Boolean>();
    private final Map<String, Object> properties = new HashMap<String, Object>();

    public EDIReader() {
    }

    /** The delimiters of an X12 interchange, read from its ISA segment. */
    static final class Delimiters {
        final char element;
        final char component;
        final char segment;
        final int start;

        private Delimiters(char element, char component, char segment, int start) {
            this.element = element;
            this.component = component;
            this.segment = segment;
            this.start = start;
        }

        static Delimiters of(String text) throws EDISyntaxException {
            int start = 0;
            while (start < text.length() && Character.isWhitespace(text.charAt(start))) {
                start++;
            }
            if (!text.startsWith("ISA", start)) {
                throw new EDISyntaxException("Not an ANSI X12 interchange: it does not begin with an ISA segment");
            }
            if (text.length() < start + 106) {
                throw new EDISyntaxException("The ISA segment is shorter than 106 characters");
            }
            char element = text.charAt(start + 3);
            char component = text.charAt(start + 104);
            char segment = text.charAt(start + 105);
            if (Character.isLetterOrDigit(element) || element == segment || component == segment) {
                throw new EDISyntaxException("The ISA segment does not define usable delimiters");
            }
            return new Delimiters(element, component, segment, start);
        }
    }

    static String readAll(InputSource source) throws IOException {
        Reader r = source.getCharacterStream();
        if (r == null) {
            InputStream in = source.getByteStream();
            if (in == null && source.getSystemId() != null) {
                in = new URL(source.getSystemId()).openStream();
            }
            if (in == null) {
                throw new IOException("The input source has no content");
            }
            r = new InputStreamReader(in, source.getEncoding() != null ? source.getEncoding() : "ISO-8859-1");
        }
        StringBuilder b = new StringBuilder();
        char[] buf = new char[8192];
        int n;
        while ((n = r.read(buf)) > 0) {
            b.append(buf, 0, n);
        }
        return b.toString();
    }

    public void parse(InputSource input) throws IOException, SAXException {
        String text = readAll(input);
        Delimiters d = Delimiters.of(text);
        if (contentHandler == null) {
            return;
        }
        List<List<String>> segments = new ArrayList<List<String>>();
        for (String raw : text.substring(d.start).split(java.util.regex.Pattern.quote(String.valueOf(d.segment)))) {
            String s = raw.trim();
            if (s.isEmpty()) {
                continue;
            }
            List<String> fields = new ArrayList<String>();
            int from = 0;
            while (true) {
                int at = s.indexOf(d.element, from);
                if (at < 0) {
                    fields.add(s.substring(from));
                    break;
                }
                fields.add(s.substring(from, at));
                from = at + 1;
            }
            segments.add(fields);
        }
        ContentHandler h = contentHandler;
        h.startDocument();
        start(h, "ediroot", new AttributesImpl());
        String isaControl = null;
        String gsControl = null;
        String stControl = null;
        int groups = 0;
        int transactions = 0;
        int segmentsInTransaction = 0;
        boolean inInterchange = false, inGroup = false, inTransaction = false;
        for (List<String> f : segments) {
            String id = f.get(0);
            switch (id) {
            case "ISA": {
                AttributesImpl a = new AttributesImpl();
                a.addAttribute("", "", "Standard", "CDATA", "ANSI X.12");
                String[] names = { null, "AuthorizationQual", "Authorization", "SecurityQual", "Security", null, null,
                        null, null, "Date", "Time", "StandardsId", "Version", "Control", "AckRequest", "TestIndicator" };
                for (int i = 1; i < names.length && i < f.size(); i++) {
                    if (names[i] != null) {
                        a.addAttribute("", "", names[i], "CDATA", f.get(i).trim());
                    }
                }
                isaControl = field(f, 13);
                start(h, "interchange", a);
                inInterchange = true;
                groups = 0;
                party(h, "sender", field(f, 6), field(f, 5));
                party(h, "receiver", field(f, 8), field(f, 7));
                break;
            }
            case "GS": {
                AttributesImpl a = new AttributesImpl();
                String[] names = { null, "GroupType", "ApplSender", "ApplReceiver", "Date", "Time", "Control",
                        "StandardCode", "StandardVersion" };
                for (int i = 1; i < names.length && i < f.size(); i++) {
                    a.addAttribute("", "", names[i], "CDATA", f.get(i).trim());
                }
                gsControl = field(f, 6);
                start(h, "group", a);
                inGroup = true;
                groups++;
                transactions = 0;
                break;
            }
            case "ST": {
                AttributesImpl a = new AttributesImpl();
                a.addAttribute("", "", "DocType", "CDATA", field(f, 1));
                a.addAttribute("", "", "Control", "CDATA", field(f, 2));
                stControl = field(f, 2);
                start(h, "transaction", a);
                inTransaction = true;
                transactions++;
                segmentsInTransaction = 1;
                break;
            }
            case "SE":
                if (!inTransaction) {
                    throw new EDISyntaxException("SE segment outside a transaction");
                }
                segmentsInTransaction++;
                check(stControl, field(f, 2), "SE");
                check(String.valueOf(segmentsInTransaction), field(f, 1), "SE segment count");
                end(h, "transaction");
                inTransaction = false;
                break;
            case "GE":
                if (!inGroup) {
                    throw new EDISyntaxException("GE segment outside a functional group");
                }
                check(gsControl, field(f, 2), "GE");
                check(String.valueOf(transactions), field(f, 1), "GE transaction count");
                end(h, "group");
                inGroup = false;
                break;
            case "IEA":
                if (!inInterchange) {
                    throw new EDISyntaxException("IEA segment outside an interchange");
                }
                check(isaControl, field(f, 2), "IEA");
                check(String.valueOf(groups), field(f, 1), "IEA group count");
                end(h, "interchange");
                inInterchange = false;
                break;
            default:
                if (!inTransaction) {
                    throw new EDISyntaxException("Segment " + id + " outside a transaction");
                }
                segmentsInTransaction++;
                segment(h, f, d.component);
            }
        }
        if (inTransaction || inGroup || inInterchange) {
            throw new EDISyntaxException("The interchange ends without its SE/GE/IEA trailers");
        }
        end(h, "ediroot");
        h.endDocument();
    }

    private static String field(List<String> f, int i) {
        return i < f.size() ? f.get(i).trim() : "";
    }

    private static void check(String expected, String actual, String what) throws EDISyntaxException {
        if (!expected.equals(actual) && !stripZeros(expected).equals(stripZeros(actual))) {
            throw new EDISyntaxException(what + " control value " + actual + " does not match " + expected);
        }
    }

    private static String stripZeros(String s) {
        String t = s.replaceFirst("^0+(?=.)", "");
        return t;
    }

    private static void party(ContentHandler h, String name, String id, String qual) throws SAXException {
        start(h, name, new AttributesImpl());
        AttributesImpl a = new AttributesImpl();
        a.addAttribute("", "", "Id", "CDATA", id);
        a.addAttribute("", "", "Qual", "CDATA", qual);
        start(h, "address", a);
        end(h, "address");
        end(h, name);
    }

    private static void segment(ContentHandler h, List<String> f, char component) throws SAXException {
        String id = f.get(0);
        AttributesImpl sa = new AttributesImpl();
        sa.addAttribute("", "", "Id", "CDATA", id);
        start(h, "segment", sa);
        for (int i = 1; i < f.size(); i++) {
            String v = f.get(i);
            if (v.isEmpty()) {
                continue;
            }
            AttributesImpl ea = new AttributesImpl();
            ea.addAttribute("", "", "Id", "CDATA", id + (i < 10 ? "0" : "") + i);
            if (v.indexOf(component) >= 0) {
                ea.addAttribute("", "", "Composite", "CDATA", "yes");
                start(h, "element", ea);
                String[] parts = v.split(java.util.regex.Pattern.quote(String.valueOf(component)), -1);
                for (int k = 0; k < parts.length; k++) {
                    if (parts[k].isEmpty()) {
                        continue;
                    }
                    AttributesImpl pa = new AttributesImpl();
                    pa.addAttribute("", "", "Sequence", "CDATA", String.valueOf(k + 1));
                    start(h, "subelement", pa);
                    chars(h, parts[k]);
                    end(h, "subelement");
                }
                end(h, "element");
            } else {
                start(h, "element", ea);
                chars(h, v);
                end(h, "element");
            }
        }
        end(h, "segment");
    }

    private static void start(ContentHandler h, String name, AttributesImpl a) throws SAXException {
        h.startElement("", name, name, a);
    }

    private static void end(ContentHandler h, String name) throws SAXException {
        h.endElement("", name, name);
    }

    private static void chars(ContentHandler h, String s) throws SAXException {
        h.characters(s.toCharArray(), 0, s.length());
    }

    public void parse(String systemId) throws IOException, SAXException {
        parse(new InputSource(systemId));
    }

    public boolean getFeature(String name) {
        Boolean v = features.get(name);
        return v != null && v.booleanValue();
    }

    public void setFeature(String name, boolean value) {
        features.put(name, value);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public void setEntityResolver(EntityResolver resolver) {
        this.entityResolver = resolver;
    }

    public EntityResolver getEntityResolver() {
        return entityResolver;
    }

    public void setDTDHandler(DTDHandler handler) {
        this.dtdHandler = handler;
    }

    public DTDHandler getDTDHandler() {
        return dtdHandler;
    }

    public void setContentHandler(ContentHandler handler) {
        this.contentHandler = handler;
    }

    public ContentHandler getContentHandler() {
        return contentHandler;
    }

    public void setErrorHandler(ErrorHandler handler) {
        this.errorHandler = handler;
    }

    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }
}
