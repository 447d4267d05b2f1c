/*
 * Stand-in for org.uddi4j.client.UDDIProxy of UDDI4J 2.0 (the UDDI v2 client library; uddi4j:uddi4j is not
 * served by any registry here). Sends the UDDI v2 inquiry calls the project makes (find_business,
 * find_tModel, get_businessDetail, get_serviceDetail, get_bindingDetail, get_tModelDetail) as SOAP 1.1
 * requests over HTTP(S) to the inquiry URL, and reads the reply into the UDDI4J data types. A SOAP fault
 * becomes a UDDIException carrying the registry's dispositionReport. The transport named in the properties
 * ("org.uddi4j.TransportClassName") is not used: the JDK's HTTP client sends every request.
 */
package org.uddi4j.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.uddi4j.UDDIElement;
import org.uddi4j.UDDIException;
import org.uddi4j.datatype.Name;
import org.uddi4j.response.BindingDetail;
import org.uddi4j.response.BusinessDetail;
import org.uddi4j.response.BusinessList;
import org.uddi4j.response.DispositionReport;
import org.uddi4j.response.ServiceDetail;
import org.uddi4j.response.TModelDetail;
import org.uddi4j.response.TModelList;
import org.uddi4j.util.CategoryBag;
import org.uddi4j.util.DiscoveryURLs;
import org.uddi4j.util.FindQualifier;
import org.uddi4j.util.FindQualifiers;
import org.uddi4j.util.IdentifierBag;
import org.uddi4j.util.KeyedReference;
import org.uddi4j.util.TModelBag;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class UDDIProxy {
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String UDDI_NS = UDDIElement.XMLNS;

    private final Properties config;
    private URL inquiryURL;

    public UDDIProxy() {
        this(new Properties());
    }

    public UDDIProxy(Properties config) {
        this.config = config == null ? new Properties() : config;
    }

    public void setInquiryURL(String url) throws MalformedURLException {
        this.inquiryURL = new URL(url);
    }

    public BusinessList find_business(Vector names, DiscoveryURLs discoveryURLs, IdentifierBag identifierBag,
            CategoryBag categoryBag, TModelBag tModelBag, FindQualifiers findQualifiers, int maxRows)
            throws UDDIException, IOException {
        Document doc = newDocument();
        Element call = call(doc, "find_business", maxRows);
        qualifiers(call, findQualifiers);
        if (names != null) {
            for (Object n : names) {
                Name name = (Name) n;
                Element e = add(call, "name", name.getText());
                if (name.getLang() != null) {
                    e.setAttribute("xml:lang", name.getLang());
                }
            }
        }
        keyedBag(call, "identifierBag", identifierBag == null ? null : identifierBag.getKeyedReferenceVector());
        keyedBag(call, "categoryBag", categoryBag == null ? null : categoryBag.getKeyedReferenceVector());
        if (tModelBag != null) {
            Element bag = add(call, "tModelBag", null);
            for (String k : tModelBag.getTModelKeyStrings()) {
                add(bag, "tModelKey", k);
            }
        }
        if (discoveryURLs != null) {
            Element urls = add(call, "discoveryURLs", null);
            for (String u : discoveryURLs.getDiscoveryURLStrings()) {
                add(urls, "discoveryURL", u);
            }
        }
        return new BusinessList(send(doc));
    }

    public TModelList find_tModel(String name, IdentifierBag identifierBag, CategoryBag categoryBag,
            FindQualifiers findQualifiers, int maxRows) throws UDDIException, IOException {
        Document doc = newDocument();
        Element call = call(doc, "find_tModel", maxRows);
        qualifiers(call, findQualifiers);
        if (name != null) {
            add(call, "name", name);
        }
        keyedBag(call, "identifierBag", identifierBag == null ? null : identifierBag.getKeyedReferenceVector());
        keyedBag(call, "categoryBag", categoryBag == null ? null : categoryBag.getKeyedReferenceVector());
        return new TModelList(send(doc));
    }

    public BusinessDetail get_businessDetail(String businessKey) throws UDDIException, IOException {
        return new BusinessDetail(getByKey("get_businessDetail", "businessKey", businessKey));
    }

    public ServiceDetail get_serviceDetail(String serviceKey) throws UDDIException, IOException {
        return new ServiceDetail(getByKey("get_serviceDetail", "serviceKey", serviceKey));
    }

    public BindingDetail get_bindingDetail(String bindingKey) throws UDDIException, IOException {
        return new BindingDetail(getByKey("get_bindingDetail", "bindingKey", bindingKey));
    }

    public TModelDetail get_tModelDetail(String tModelKey) throws UDDIException, IOException {
        return new TModelDetail(getByKey("get_tModelDetail", "tModelKey", tModelKey));
    }

    private Element getByKey(String operation, String keyElement, String key) throws UDDIException, IOException {
        Document doc = newDocument();
        Element call = call(doc, operation, 0);
        add(call, keyElement, key);
        return send(doc);
    }

    private static Document newDocument() throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            return f.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        }
    }

    private static Element call(Document doc, String operation, int maxRows) {
        Element env = doc.createElementNS(SOAP_NS, "SOAP-ENV:Envelope");
        doc.appendChild(env);
        Element body = doc.createElementNS(SOAP_NS, "SOAP-ENV:Body");
        env.appendChild(body);
        Element call = doc.createElementNS(UDDI_NS, operation);
        call.setAttribute("generic", "2.0");
        if (maxRows > 0) {
            call.setAttribute("maxRows", String.valueOf(maxRows));
        }
        body.appendChild(call);
        return call;
    }

    private static Element add(Element parent, String name, String text) {
        Element e = parent.getOwnerDocument().createElementNS(UDDI_NS, name);
        if (text != null) {
            e.setTextContent(text);
        }
        parent.appendChild(e);
        return e;
    }

    private static void qualifiers(Element call, FindQualifiers findQualifiers) {
        if (findQualifiers == null || findQualifiers.getFindQualifierVector().isEmpty()) {
            return;
        }
        Element fqs = add(call, "findQualifiers", null);
        for (Object o : findQualifiers.getFindQualifierVector()) {
            add(fqs, "findQualifier", ((FindQualifier) o).getText());
        }
    }

    private static void keyedBag(Element call, String bagName, Vector refs) {
        if (refs == null) {
            return;
        }
        Element bag = add(call, bagName, null);
        for (Object o : refs) {
            KeyedReference r = (KeyedReference) o;
            Element e = add(bag, "keyedReference", null);
            if (r.getTModelKey() != null) {
                e.setAttribute("tModelKey", r.getTModelKey());
            }
            if (r.getKeyName() != null) {
                e.setAttribute("keyName", r.getKeyName());
            }
            e.setAttribute("keyValue", r.getKeyValue() == null ? "" : r.getKeyValue());
        }
    }

    /** Posts the envelope and returns the first element of the reply's Body, or throws the fault. */
    private Element send(Document request) throws UDDIException, IOException {
        if (inquiryURL == null) {
            throw new IOException("No inquiry URL set");
        }
        byte[] payload = serialize(request);
        if ("true".equalsIgnoreCase(config.getProperty("org.uddi4j.logEnabled"))) {
            System.err.println("UDDI request to " + inquiryURL + ": " + new String(payload, StandardCharsets.UTF_8));
        }
        HttpURLConnection con = (HttpURLConnection) inquiryURL.openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        con.setRequestProperty("SOAPAction", "\"\"");
        try (OutputStream out = con.getOutputStream()) {
            out.write(payload);
        }
        int status = con.getResponseCode();
        InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
        if (in == null) {
            throw new IOException("HTTP " + status + " from " + inquiryURL);
        }
        byte[] reply;
        try (InputStream body = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = body.read(b)) > 0) {
                buf.write(b, 0, n);
            }
            reply = buf.toByteArray();
        } finally {
            con.disconnect();
        }
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = f.newDocumentBuilder();
            doc = db.parse(new java.io.ByteArrayInputStream(reply));
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("HTTP " + status + ": the reply from " + inquiryURL + " is not XML", e);
        }
        Element body = firstChild(doc.getDocumentElement(), "Body");
        if (body == null) {
            throw new IOException("HTTP " + status + ": the reply from " + inquiryURL + " has no SOAP Body");
        }
        Element first = firstChild(body, null);
        if (first == null) {
            throw new IOException("The reply from " + inquiryURL + " has an empty SOAP Body");
        }
        if ("Fault".equals(localName(first))) {
            Element code = firstChild(first, "faultcode");
            Element string = firstChild(first, "faultstring");
            Element detail = firstChild(first, "detail");
            Element report = detail == null ? null : firstChild(detail, "dispositionReport");
            throw new UDDIException(code == null ? null : code.getTextContent().trim(),
                    string == null ? null : string.getTextContent().trim(),
                    report == null ? null : new DispositionReport(report));
        }
        return first;
    }

    private static String localName(Element e) {
        String n = e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
        int colon = n.indexOf(':');
        return colon >= 0 ? n.substring(colon + 1) : n;
    }

    private static Element firstChild(Element parent, String localName) {
        if (parent == null) {
            return null;
        }
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(localName((Element) n)))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static byte[] serialize(Document doc) throws IOException {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(doc), new StreamResult(w));
            return w.toString().getBytes(StandardCharsets.UTF_8);
        } catch (TransformerException e) {
            throw new IOException(e);
        }
    }
}
