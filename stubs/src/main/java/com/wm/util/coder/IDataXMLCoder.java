// Stand-in for the webMethods Integration Server client (wm-isclient), which no package registry serves: only the members the code calls.
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes an IData as an IDataXMLCoder document and reads it back: records, record arrays,
 * strings and string arrays; any other value is written as its string.
 */
public class IDataXMLCoder {

    public void encode(OutputStream out, IData data) throws IOException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("IDataXMLCoder");
            root.setAttribute("version", "1.0");
            doc.appendChild(root);
            root.appendChild(record(doc, null, data));
            javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.transform(new DOMSource(doc), new StreamResult(out));
        } catch (Exception e) {
            throw new IOException("Cannot encode IData: " + e.getMessage(), e);
        }
    }

    public IData decode(InputStream in) throws IOException {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            if (!"IDataXMLCoder".equals(root.getTagName())) {
                throw new IOException("Not an IDataXMLCoder document: " + root.getTagName());
            }
            Element rec = first(root, "record");
            return rec == null ? IDataFactory.create() : readRecord(rec);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot decode IData: " + e.getMessage(), e);
        }
    }

    private static Element record(Document doc, String name, IData data) {
        Element rec = doc.createElement("record");
        if (name != null) {
            rec.setAttribute("name", name);
        }
        IDataCursor c = data.getCursor();
        while (c.next()) {
            rec.appendChild(value(doc, c.getKey(), c.getValue()));
        }
        c.destroy();
        return rec;
    }

    private static Element value(Document doc, String name, Object v) {
        if (v instanceof IData) {
            return record(doc, name, (IData) v);
        }
        if (v instanceof Object[]) {
            Element array = doc.createElement("array");
            array.setAttribute("name", name);
            array.setAttribute("type", v instanceof IData[] ? "record" : "value");
            for (Object item : (Object[]) v) {
                array.appendChild(value(doc, null, item));
            }
            return array;
        }
        Element e = doc.createElement(v == null ? "null" : "value");
        if (name != null) {
            e.setAttribute("name", name);
        }
        if (v != null) {
            e.setTextContent(String.valueOf(v));
        }
        return e;
    }

    private static IData readRecord(Element rec) {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        for (Node n = rec.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element e = (Element) n;
                c.insertAfter(e.getAttribute("name"), read(e));
            }
        }
        c.destroy();
        return data;
    }

    private static Object read(Element e) {
        String tag = e.getTagName();
        if (tag.equals("record")) {
            return readRecord(e);
        }
        if (tag.equals("array")) {
            List<Object> items = new ArrayList<Object>();
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    items.add(read((Element) n));
                }
            }
            return "record".equals(e.getAttribute("type")) ? items.toArray(new IData[0]) : items.toArray(new String[0]);
        }
        return tag.equals("null") ? null : e.getTextContent();
    }

    private static Element first(Element parent, String tag) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                return (Element) n;
            }
        }
        return null;
    }
}
