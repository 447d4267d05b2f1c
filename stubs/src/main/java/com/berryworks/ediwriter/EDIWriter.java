/*
 * Stand-in for com.berryworks.ediwriter.EDIWriter (EDIWriter, the premium counterpart of EDIReader; not served
 * by any registry). Writes the XML form that EDIReader produces (ediroot / interchange / group / transaction /
 * segment / element / subelement) back as an ANSI X12 interchange. The element separator, component
 * separator and segment terminator (and any line break after it) are those of the template's ISA segment.
 * ISA fields are padded to their fixed widths; the SE segment count, GE transaction count and IEA group
 * count are computed from the document.
 */
package com.berryworks.ediwriter;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class EDIWriter {
    private static final int[] ISA_WIDTHS = { 0, 2, 10, 2, 10, 2, 15, 2, 15, 6, 4, 1, 5, 9, 1, 1 };

    private final char element;
    private final char component;
    private final String terminator;
    private Document document;

    EDIWriter(InputSource template) throws SAXException, IOException {
        String t = read(template);
        int start = 0;
        while (start < t.length() && Character.isWhitespace(t.charAt(start))) {
            start++;
        }
        if (!t.startsWith("ISA", start) || t.length() < start + 106) {
            throw new SAXException("The EDI template has no ISA segment to take the delimiters from");
        }
        element = t.charAt(start + 3);
        component = t.charAt(start + 104);
        StringBuilder term = new StringBuilder().append(t.charAt(start + 105));
        for (int i = start + 106; i < t.length() && (t.charAt(i) == '\r' || t.charAt(i) == '\n'); i++) {
            term.append(t.charAt(i));
        }
        terminator = term.toString();
    }

    private static String read(InputSource source) throws IOException {
        Reader r = source.getCharacterStream();
        if (r == null) {
            if (source.getByteStream() == null) {
                throw new IOException("The EDI template has no content");
            }
            r = new java.io.InputStreamReader(source.getByteStream(), "ISO-8859-1");
        }
        StringBuilder b = new StringBuilder();
        char[] buf = new char[4096];
        int n;
        while ((n = r.read(buf)) > 0) {
            b.append(buf, 0, n);
        }
        return b.toString();
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public void write(Writer out) throws SAXException, IOException {
        if (document == null) {
            throw new SAXException("No document to write");
        }
        Element root = document.getDocumentElement();
        List<Element> interchanges = "interchange".equals(root.getNodeName()) ? single(root) : children(root, "interchange");
        for (Element ic : interchanges) {
            Element sender = first(first(ic, "sender"), "address");
            Element receiver = first(first(ic, "receiver"), "address");
            String[] isa = { "ISA", attr(ic, "AuthorizationQual"), attr(ic, "Authorization"), attr(ic, "SecurityQual"),
                    attr(ic, "Security"), attr(sender, "Qual"), attr(sender, "Id"), attr(receiver, "Qual"),
                    attr(receiver, "Id"), attr(ic, "Date"), attr(ic, "Time"), attr(ic, "StandardsId"),
                    attr(ic, "Version"), attr(ic, "Control"), attr(ic, "AckRequest"), attr(ic, "TestIndicator") };
            StringBuilder b = new StringBuilder("ISA");
            for (int i = 1; i < isa.length; i++) {
                b.append(element).append(pad(isa[i], ISA_WIDTHS[i], i == 13));
            }
            b.append(element).append(component);
            out.write(b.toString());
            out.write(terminator);
            List<Element> groups = children(ic, "group");
            for (Element g : groups) {
                writeSegment(out, "GS", attr(g, "GroupType"), attr(g, "ApplSender"), attr(g, "ApplReceiver"),
                        attr(g, "Date"), attr(g, "Time"), attr(g, "Control"), attr(g, "StandardCode"),
                        attr(g, "StandardVersion"));
                List<Element> transactions = children(g, "transaction");
                for (Element tx : transactions) {
                    writeSegment(out, "ST", attr(tx, "DocType"), attr(tx, "Control"));
                    int count = 1 + writeSegments(out, tx);
                    writeSegment(out, "SE", String.valueOf(count + 1), attr(tx, "Control"));
                }
                writeSegment(out, "GE", String.valueOf(transactions.size()), attr(g, "Control"));
            }
            writeSegment(out, "IEA", String.valueOf(groups.size()), pad(attr(ic, "Control"), 9, true));
        }
        out.flush();
    }

    /** Writes the segments under a transaction (also inside loop elements); returns how many. */
    private int writeSegments(Writer out, Element parent) throws IOException {
        int n = 0;
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (!(c instanceof Element)) {
                continue;
            }
            Element e = (Element) c;
            if ("segment".equals(e.getNodeName())) {
                String id = attr(e, "Id");
                TreeMap<Integer, String> fields = new TreeMap<Integer, String>();
                for (Element el : children(e, "element")) {
                    String eid = attr(el, "Id");
                    int pos = position(eid, id);
                    if (pos <= 0) {
                        continue;
                    }
                    List<Element> subs = children(el, "subelement");
                    if (subs.isEmpty()) {
                        fields.put(pos, el.getTextContent());
                    } else {
                        TreeMap<Integer, String> parts = new TreeMap<Integer, String>();
                        int next = 1;
                        for (Element s : subs) {
                            String seq = attr(s, "Sequence");
                            int k = seq.isEmpty() ? next : Integer.parseInt(seq);
                            parts.put(k, s.getTextContent());
                            next = k + 1;
                        }
                        StringBuilder v = new StringBuilder();
                        for (int k = 1; k <= parts.lastKey(); k++) {
                            if (k > 1) {
                                v.append(component);
                            }
                            v.append(parts.getOrDefault(k, ""));
                        }
                        fields.put(pos, v.toString());
                    }
                }
                String[] values = new String[fields.isEmpty() ? 1 : fields.lastKey() + 1];
                values[0] = id;
                for (int k = 1; k < values.length; k++) {
                    values[k] = fields.getOrDefault(k, "");
                }
                writeSegment(out, values);
                n++;
            } else {
                n += writeSegments(out, e);
            }
        }
        return n;
    }

    /** "BEG03" of segment "BEG" is position 3. */
    private static int position(String elementId, String segmentId) {
        String digits = elementId.startsWith(segmentId) ? elementId.substring(segmentId.length())
                : elementId.replaceAll("^\\D*", "");
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void writeSegment(Writer out, String... values) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                b.append(element);
            }
            b.append(values[i] == null ? "" : values[i]);
        }
        out.write(b.toString());
        out.write(terminator);
    }

    private static String pad(String v, int width, boolean zeros) {
        String s = v == null ? "" : v;
        if (s.length() >= width) {
            return s.substring(0, width);
        }
        StringBuilder b = new StringBuilder();
        if (zeros) {
            for (int i = s.length(); i < width; i++) {
                b.append('0');
            }
            return b.append(s).toString();
        }
        b.append(s);
        while (b.length() < width) {
            b.append(' ');
        }
        return b.toString();
    }

    private static String attr(Element e, String name) {
        return e == null ? "" : e.getAttribute(name);
    }

    private static List<Element> single(Element e) {
        List<Element> l = new ArrayList<Element>();
        l.add(e);
        return l;
    }

    private static Element first(Element parent, String name) {
        List<Element> l = children(parent, name);
        return l.isEmpty() ? null : l.get(0);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> out = new ArrayList<Element>();
        if (parent == null) {
            return out;
        }
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element && name.equals(c.getNodeName())) {
                out.add((Element) c);
            }
        }
        return out;
    }
}
