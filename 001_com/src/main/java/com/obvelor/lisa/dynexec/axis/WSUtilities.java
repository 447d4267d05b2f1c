package com.obvelor.lisa.dynexec.axis;

import com.obvelor.lisa.dynexec.Call;
import com.obvelor.lisa.dynexec.ComplexObj;
import com.obvelor.lisa.dynexec.DynExecEx;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.dynexec.InvocationEx;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.util.wsdl.StreamContentBase;
import com.obvelor.lisa.util.wsdl.UrlUtils;
import com.obvelor.lisa.util.wsdl.WSDLResultsBase;
import com.obvelor.lisa.xml.EntityLSResolver;
import com.obvelor.util.HotDeployClassLoader;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.wsdl.Definition;
import javax.wsdl.Operation;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.http.HTTPAddress;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.extensions.soap12.SOAP12Binding;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLLocator;
import javax.wsdl.xml.WSDLReader;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Stub;
import org.apache.axis.utils.JavaUtils;
import org.apache.axis.wsdl.toJava.Utils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.dom.DOMInputImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSInput;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Loads WSDL documents (from a URL, a file, a client jar or a WSDL bundle zip) with everything they
 * import, and offers the small WSDL helpers the web-service steps and editors share.
 * <p>
 * Remote documents are read through {@link CommTrans} with the {@link TestExec} set up on the
 * thread by {@link WebServiceNode#setupJustTestExec(TestExec)}, so proxy and SSL settings of the
 * test apply.
 */
public class WSUtilities {

    private static final Log log = LogFactory.getLog(WSUtilities.class);

    private static final String SOAP11_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String SOAP12_NS = "http://www.w3.org/2003/05/soap-envelope";

    /** Results of WSDLs loaded with caching on, by the URL asked for. */
    private static final Map<String, WSDLResults> wsdlBuffers = Collections.synchronizedMap(new HashMap<String, WSDLResults>());

    /** Open WSDL bundle zips, by absolute file path. */
    private static final Map<String, ZipFile> zipFileMap = Collections.synchronizedMap(new HashMap<String, ZipFile>());

    /** The locator of the last WSDL loaded on this thread. */
    private static final ThreadLocal<ERWSDLLocator> standardLocator = new ThreadLocal<ERWSDLLocator>();

    private static final Pattern XML_DECL_ENCODING = Pattern.compile("^<\\?xml[^>]*encoding\\s*=\\s*[\"']([A-Za-z0-9._:\\-]+)[\"']");

    private WSUtilities() {
    }

    /**
     * Loads the WSDL at the URL and everything it imports.
     *
     * @param wsdlURL the WSDL URL, file or WSDL bundle
     * @param cache if true, the results are kept for the URL and handed out again until
     *            {@link #clearBuffers(String)} is called for it
     */
    public static WSDLResults processExternalWSDL(String wsdlURL, boolean cache) throws IOException, WSDLException {
        if (cache) {
            WSDLResults buffered = wsdlBuffers.get(wsdlURL);
            if (buffered != null) {
                standardLocator.set(buffered.getLocator());
                return buffered;
            }
        }
        ERWSDLLocator locator = new ERWSDLLocator(wsdlURL);
        StreamContent contents = locator.getBaseContents();
        Document document;
        try {
            document = parse(new ByteArrayInputStream(contents.getAsBytes()), locator.getBaseURI(), locator);
        } catch (SAXException e) {
            throw new WSDLException(WSDLException.PARSER_ERROR, "Unable to parse WSDL " + wsdlURL + ": " + e.getMessage(), e);
        }
        WSDLResults results = readDefinition(wsdlURL, document, contents, locator);
        if (cache) {
            wsdlBuffers.put(wsdlURL, results);
        }
        return results;
    }

    /**
     * Reads the WSDL definition from a document already loaded, resolving its imports against the
     * URL.
     */
    public static WSDLResults processExternalWSDL(String wsdlURL, Document document, boolean cache) throws IOException, WSDLException {
        if (cache) {
            WSDLResults buffered = wsdlBuffers.get(wsdlURL);
            if (buffered != null) {
                standardLocator.set(buffered.getLocator());
                return buffered;
            }
        }
        ERWSDLLocator locator = new ERWSDLLocator(wsdlURL);
        String text = toString(document);
        StreamContent contents = new StreamContent(text, text.getBytes("UTF-8"), "UTF-8");
        WSDLResults results = readDefinition(wsdlURL, document, contents, locator);
        if (cache) {
            wsdlBuffers.put(wsdlURL, results);
        }
        return results;
    }

    /**
     * Loads the WSDL of a web service for the legacy web-service step. When the WSDL cannot be
     * read from its URL, the copy stored in the client jar <code>wsName.jar</code> is used.
     *
     * @return the results, or null if the WSDL could not be loaded
     */
    public static WSDLResults processWSDL(String wsdlURL, String wsName, boolean cache) {
        try {
            return processExternalWSDL(wsdlURL, cache);
        } catch (Exception e) {
            log.warn("Unable to process WSDL " + wsdlURL + " for " + wsName, e);
        }
        InputStream in = loadResourceFromJarAsStream("" + wsName + ".wsdl");
        if (in == null) {
            return null;
        }
        try {
            StreamContent contents = getWSDLContents(in);
            ERWSDLLocator locator = new ERWSDLLocator(wsdlURL);
            Document document = parse(new ByteArrayInputStream(contents.getAsBytes()), locator.getBaseURI(), locator);
            WSDLResults results = readDefinition(wsdlURL, document, contents, locator);
            if (cache) {
                wsdlBuffers.put(wsdlURL, results);
            }
            return results;
        } catch (Exception e) {
            log.warn("Unable to process WSDL stored in " + wsName + ".jar", e);
            return null;
        } finally {
            StreamHelp.close(in);
        }
    }

    private static WSDLResults readDefinition(String wsdlURL, Document document, StreamContent contents, ERWSDLLocator locator) throws WSDLException {
        WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
        reader.setFeature("javax.wsdl.verbose", false);
        reader.setFeature("javax.wsdl.importDocuments", true);
        Definition definition = reader.readWSDL(locator, document.getDocumentElement());
        standardLocator.set(locator);
        return new WSDLResults(wsdlURL, definition, document, contents, locator);
    }

    /**
     * Forgets the results kept for the URL, so the next load reads it again.
     */
    public static void clearBuffers(String wsdlURL) {
        if (wsdlURL == null) {
            return;
        }
        WSDLResults results = wsdlBuffers.remove(wsdlURL);
        if (results != null && standardLocator.get() == results.getLocator()) {
            standardLocator.remove();
        }
    }

    /**
     * @return the locator of the last WSDL loaded on this thread (it holds the documents that WSDL
     *         imported), or null
     */
    public static ERWSDLLocator getStandardLocator() {
        return standardLocator.get();
    }

    /**
     * @return the open WSDL bundle zips, by absolute file path; a caller that removes one closes it
     */
    public static Map<String, ZipFile> getZipFileMap() {
        return zipFileMap;
    }

    /**
     * @return true if the URL names a WSDL bundle (a zip file made by WSDLBundleUtils)
     */
    public static boolean isWSDLUrlWSDLBundle(String wsdlURL) {
        if (StrUtil.isEmpty(wsdlURL)) {
            return false;
        }
        String path = wsdlURL.trim();
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        return path.toLowerCase().endsWith(".zip");
    }

    /**
     * Opens a stream to the contents at the URL. HTTP(S) URLs are read through {@link CommTrans};
     * a location without a URL scheme is opened as a file.
     */
    public static InputStream streamURL(String location) throws IOException {
        if (location == null) {
            throw new IOException("No location given");
        }
        String lower = location.toLowerCase();
        if (lower.startsWith("http:") || lower.startsWith("https:")) {
            TestExec ts = WebServiceNode.getTestExec0();
            if (ts == null) {
                ts = TestExec.makeSimpleTestExec();
            }
            CommTrans ct = new CommTrans(ts);
            try {
                ct.sendGET(new URL(location));
                if (!ct.isGoodResponse()) {
                    throw new IOException("Unable to read " + location + ": " + ct.getResponseStatusLine());
                }
                byte[] page = ct.getLastRawPage();
                return new ByteArrayInputStream(page != null ? page : new byte[0]);
            } finally {
                ct.close();
            }
        }
        if (hasScheme(location)) {
            return new URL(location).openStream();
        }
        return StreamHelp.fileOpener(location);
    }

    private static boolean hasScheme(String location) {
        int colon = location.indexOf(':');
        // a single letter before the colon is a windows drive
        return colon > 1 && location.substring(0, colon).matches("[A-Za-z][A-Za-z0-9+.\\-]*");
    }

    /**
     * Reads the whole stream and decodes it in the encoding its byte order mark or XML
     * declaration names (UTF-8 when it names none).
     */
    public static StreamContent getWSDLContents(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("No stream to read");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        byte[] bytes = out.toByteArray();
        String encoding = detectEncoding(bytes);
        String text;
        try {
            text = new String(bytes, encoding);
        } catch (UnsupportedEncodingException e) {
            encoding = "UTF-8";
            text = new String(bytes, encoding);
        }
        // a byte order mark is not part of the text
        if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
            text = text.substring(1);
        }
        return new StreamContent(text, bytes, encoding);
    }

    private static String detectEncoding(byte[] b) {
        if (b.length >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF) {
            return "UTF-8";
        }
        if (b.length >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF) {
            return "UTF-16BE";
        }
        if (b.length >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE) {
            return "UTF-16LE";
        }
        if (b.length >= 2 && b[0] == 0 && b[1] == '<') {
            return "UTF-16BE";
        }
        if (b.length >= 2 && b[0] == '<' && b[1] == 0) {
            return "UTF-16LE";
        }
        String head = new String(b, 0, Math.min(b.length, 200), Charset.forName("ISO-8859-1")).trim();
        Matcher m = XML_DECL_ENCODING.matcher(head);
        if (m.find()) {
            String name = m.group(1);
            if (Charset.isSupported(name)) {
                return name;
            }
        }
        return "UTF-8";
    }

    /**
     * @return a stream to the resource in the client jars on the class path of the environment, or
     *         null if there is none
     */
    public static InputStream loadResourceFromJarAsStream(String resource) {
        ClassLoader cl = Environment.getClassLoader();
        if (cl == null) {
            cl = WSUtilities.class.getClassLoader();
        }
        return cl.getResourceAsStream(resource);
    }

    /**
     * @return the text of the resource in the client jars (decoded as its XML declaration says), or
     *         null if there is no such resource or it cannot be read
     */
    public static String loadResourceFromJar(String resource) {
        InputStream in = loadResourceFromJarAsStream(resource);
        if (in == null) {
            return null;
        }
        try {
            return getWSDLContents(in).getAsString();
        } catch (IOException e) {
            log.debug("Unable to read " + resource + " from the client jars", e);
            return null;
        } finally {
            StreamHelp.close(in);
        }
    }

    /**
     * Adds the web services of the client jars in the hot deploy directory (jars made by the
     * client generator, which hold <code>name.properties</code> with the WSDL URL) that are not
     * registered yet, by jar name.
     *
     * @return the list given, with the services added
     */
    public static ParameterList parseHotDeployForJars(ParameterList registeredServices) {
        ClassLoader cl = Environment.getClassLoader();
        if (!(cl instanceof HotDeployClassLoader) || registeredServices == null) {
            return registeredServices;
        }
        File[] jars = new File(((HotDeployClassLoader) cl).getHotDeployPath()).listFiles();
        if (jars == null) {
            return registeredServices;
        }
        for (File jar : jars) {
            String fileName = jar.getName();
            if (!jar.isFile() || !fileName.toLowerCase().endsWith(".jar")) {
                continue;
            }
            String name = fileName.substring(0, fileName.length() - 4);
            if (registeredServices.getParameter(name) != null) {
                continue;
            }
            try {
                JarFile jarFile = new JarFile(jar);
                try {
                    ZipEntry entry = jarFile.getEntry(name + ".properties");
                    if (entry == null) {
                        continue;
                    }
                    Properties props = new Properties();
                    InputStream in = jarFile.getInputStream(entry);
                    try {
                        props.load(in);
                    } finally {
                        in.close();
                    }
                    String wsdl = props.getProperty("wsdl-url");
                    if (!StrUtil.isEmpty(wsdl)) {
                        registeredServices.addParameter(new Parameter(name, wsdl));
                    }
                } finally {
                    jarFile.close();
                }
            } catch (IOException e) {
                log.debug("Unable to read client jar " + jar, e);
            }
        }
        return registeredServices;
    }

    /**
     * @return the URL with the test state parsed into it
     */
    public static URL makeURL(TestExec ts, String url) throws MalformedURLException {
        String parsed = ts != null ? ts.parseInState(url) : url;
        return new URL(parsed);
    }

    /**
     * @return the endpoint address of the port (SOAP 1.1, SOAP 1.2 or HTTP address), or null if
     *         the port has none
     */
    public static String getSOAPBindingAddr(Port port) {
        if (port == null || port.getExtensibilityElements() == null) {
            return null;
        }
        for (Object element : port.getExtensibilityElements()) {
            if (element instanceof SOAPAddress) {
                return ((SOAPAddress) element).getLocationURI();
            }
            if (element instanceof SOAP12Address) {
                return ((SOAP12Address) element).getLocationURI();
            }
        }
        for (Object element : port.getExtensibilityElements()) {
            if (element instanceof HTTPAddress) {
                return ((HTTPAddress) element).getLocationURI();
            }
        }
        return null;
    }

    /**
     * @param extensibilityElements the extensibility elements of a binding
     * @return true if the binding is a SOAP 1.1 or SOAP 1.2 binding
     */
    public static boolean isSupportedBinding(Iterator<?> extensibilityElements) {
        while (extensibilityElements != null && extensibilityElements.hasNext()) {
            Object element = extensibilityElements.next();
            if (element instanceof SOAPBinding || element instanceof SOAP12Binding) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the local name of the first element in the body of the SOAP message (the operation
     *         of a document/literal wrapped or RPC request), or null
     */
    public static String findOperationName(String soapMessage) {
        if (StrUtil.isEmpty(soapMessage)) {
            return null;
        }
        try {
            Document doc = parse(new ByteArrayInputStream(soapMessage.getBytes("UTF-8")), null, null);
            Element envelope = doc.getDocumentElement();
            for (Node n = envelope.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && "Body".equals(n.getLocalName())
                        && (SOAP11_NS.equals(n.getNamespaceURI()) || SOAP12_NS.equals(n.getNamespaceURI()))) {
                    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                        if (c instanceof Element) {
                            return c.getLocalName();
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.debug("Unable to find the operation name in the SOAP message", e);
        }
        return null;
    }

    private static Document parse(InputStream in, String systemId, EntityResolver resolver) throws SAXException, IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        DocumentBuilder db;
        try {
            // A WSDL's entities and DTDs are read through its locator (and bundled from it); any
            // other document gets no external entities.
            if (resolver == null) {
                dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            }
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        if (resolver != null) {
            db.setEntityResolver(resolver);
        }
        InputSource source = new InputSource(in);
        if (systemId != null) {
            source.setSystemId(systemId);
        }
        return db.parse(source);
    }

    private static String toString(Document document) throws IOException {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(document), new StreamResult(w));
            return w.toString();
        } catch (Exception e) {
            throw new IOException("Unable to write the WSDL document: " + e.getMessage(), e);
        }
    }

    /**
     * Contents read from a stream, as text and as bytes.
     */
    /**
     * Builds the full object of a web service step: the generated service locator of the
     * navigator's service, with the call of the getter of its port recorded on it. The getter
     * takes the endpoint from the bind address property at run time; the SOAP address of the port
     * is put in accessPointHolder. The classes are named as WSDL2Java names them: in pkg, else in
     * the package mapped to the service namespace, else in the package made from it.
     */
    public static ComplexObj makeFullObjectOfWS(String pkg, WebServiceNavigator wsn, StringBuffer accessPointHolder,
            HashMap namespaces, String jarName) throws ClassNotFoundException, NoSuchMethodException {
        if (wsn.getService() == null || wsn.getPort() == null) {
            return null;
        }
        return makeFullObject(pkg, wsn.getService(), wsn.getPort(), accessPointHolder, namespaces);
    }

    /**
     * The full object of the port (see makeFullObjectOfWS) with a call of the operation, its
     * parameters blank, recorded on the port object.
     */
    public static ComplexObj makeCallFromOperation(String pkg, Service service, Port port, Operation operation,
            StringBuffer accessPointHolder, HashMap namespaces, String jarName) throws ClassNotFoundException, NoSuchMethodException, DynExecEx {
        ComplexObj full = makeFullObject(pkg, service, port, accessPointHolder, namespaces);
        Call getter = full.getCalls().get(0);
        Class portType = getter.getMethodInfo().getReturnType();
        String name = JavaUtils.xmlNameToJava(operation.getName());
        for (java.lang.reflect.Method m : portType.getMethods()) {
            if (m.getName().equals(name)) {
                getter.getResult().addCall(new Call(getter.getResult(), m));
                return full;
            }
        }
        throw new NoSuchMethodException(portType.getName() + "." + name);
    }

    private static ComplexObj makeFullObject(String pkg, Service service, Port port, StringBuffer accessPointHolder,
            HashMap namespaces) throws ClassNotFoundException, NoSuchMethodException {
        String ns = service.getQName().getNamespaceURI();
        String p = !StrUtil.isEmpty(pkg) ? pkg
                : namespaces != null && namespaces.get(ns) != null ? (String) namespaces.get(ns) : Utils.makePackageName(ns);
        String svc = (StrUtil.isEmpty(p) ? "" : p + ".") + Utils.xmlNameToJavaClass(service.getQName().getLocalPart());
        ClassLoader cl = Environment.getClassLoader();
        Class locator;
        try {
            locator = Class.forName(svc + "Locator", true, cl);
        } catch (ClassNotFoundException ex) {
            locator = Class.forName(svc + "_ServiceLocator", true, cl);
        }
        ComplexObj full = (ComplexObj) DynObject.makeDynObjectOf(locator);
        Call getter = new Call(full, locator.getMethod("get" + Utils.xmlNameToJavaClass(port.getName()), new Class[] { URL.class }));
        getter.getParameter(0).setPropForValue(WebServiceNode.WS_ACCESS_POINT_LISA_PROP);
        full.addCall(getter);
        accessPointHolder.append(StrUtil.safeString(getSOAPBindingAddr(port)));
        return full;
    }

    /**
     * The port object of a full object: the result of the port getter, made first if needed.
     */
    public static ComplexObj getPortObjectFromFullObj(ComplexObj fullObj, TestExec ts) throws DynExecEx {
        Call getter = fullObj.getCalls().get(0);
        if (!getter.isCallMade()) {
            if (fullObj.getValue() == null) {
                try {
                    fullObj.setValue(fullObj.getValueClass().getConstructor().newInstance());
                } catch (Exception ex) {
                    throw new DynExecEx(fullObj.getClassName(), ex);
                }
            }
            getter.execute(ts);
        }
        if (getter.didCallThrowEx()) {
            throw getter.getCallEx();
        }
        return (ComplexObj) getter.getResult();
    }

    /**
     * The last SOAP call the port stub made, with the fault it ended with, if any.
     */
    public static CallWrapper getLastCall(ComplexObj fullObj, boolean dontSend, TestExec ts) throws DynExecEx {
        ComplexObj port = getPortObjectFromFullObj(fullObj, ts);
        if (!(port.getValue() instanceof Stub)) {
            return null;
        }
        InvocationEx ex = port.findInvocationEx();
        AxisFault fault = ex != null && ex.getCaught() instanceof AxisFault ? (AxisFault) ex.getCaught() : null;
        return new CallWrapper(((Stub) port.getValue())._getCall(), dontSend, ts, fault);
    }

    /**
     * Publishes the new endpoint (text, which may hold properties) as the bind address and has
     * the port getter made again with it.
     */
    public static void handleChangeOfUrls(ComplexObj fullObj, String url, TestExec ts) throws DynExecEx {
        try {
            ts.setStateValue(WebServiceNode.WS_ACCESS_POINT_LISA_PROP,
                    DynObject.makeDynObjectFrom(URL.class, makeURL(ts, url)));
        } catch (MalformedURLException ex) {
            throw new DynExecEx(url, ex);
        }
        fullObj.getCalls().get(0).setIsCallMade(false);
    }

    public static class StreamContent extends StreamContentBase {

        public StreamContent(String asString, byte[] asBytes, String encoding) {
            super(asString, asBytes, encoding);
        }
    }

    /**
     * Results of loading a WSDL.
     */
    public static class WSDLResults extends WSDLResultsBase {

        public WSDLResults(String wsdlURL, Definition definition, Document document, StreamContent wsdlContents, ERWSDLLocator locator) {
            super(wsdlURL, definition, document, wsdlContents, locator);
        }

        public ERWSDLLocator getLocator() {
            return (ERWSDLLocator) super.getLocator();
        }

        public StreamContent getWsdlContents() {
            return (StreamContent) super.getWsdlContents();
        }
    }

    /**
     * A WSDL locator that reads the WSDL and its imports either from their URLs or, for a WSDL
     * bundle zip, from the entries of the zip: the bundle maps each original import URL to an
     * entry, and the WSDL is read under its original URL so that its relative imports resolve to
     * those URLs.
     */
    public static class ZippedWSDLLocator implements WSDLLocator {

        /** The URL asked for (the bundle URL for a bundle). */
        protected final String wsdlURL;
        /** The URL the WSDL document is read under. */
        protected String baseURI;
        /** Absolute path of the bundle zip, or null. */
        private String zipPath;
        /** Entry of the WSDL in the bundle. */
        private String wsdlEntry;
        /** Original URL to bundle entry. */
        private final Map<String, String> urlToEntry = new HashMap<String, String>();
        private String latestImportURI;

        public ZippedWSDLLocator(String wsdlURL) throws IOException {
            this.wsdlURL = wsdlURL;
            this.baseURI = wsdlURL;
            if (isWSDLUrlWSDLBundle(wsdlURL)) {
                openBundle();
            }
        }

        private void openBundle() throws IOException {
            File file;
            try {
                file = hasScheme(wsdlURL) ? new File(new URI(wsdlURL)) : new File(wsdlURL);
            } catch (URISyntaxException | IllegalArgumentException e) {
                throw new IOException("Not a WSDL bundle file: " + wsdlURL, e);
            }
            zipPath = file.getAbsolutePath();
            ZipFile zip = getZip();
            String prefix = file.getName().substring(0, file.getName().length() - 4);
            Properties props = null;
            String anyWsdl = null;
            Properties anyProps = null;
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                String name = entry.getName();
                if (name.equals(prefix + ".wsdl")) {
                    wsdlEntry = name;
                } else if (name.equals(prefix + ".properties")) {
                    props = load(zip, entry);
                } else if (name.endsWith(".wsdl") && anyWsdl == null) {
                    anyWsdl = name;
                } else if (name.endsWith(".properties") && anyProps == null) {
                    anyProps = load(zip, entry);
                }
            }
            if (wsdlEntry == null) {
                wsdlEntry = anyWsdl;
            }
            if (props == null) {
                props = anyProps;
            }
            if (wsdlEntry == null) {
                throw new IOException("No WSDL found in WSDL bundle " + wsdlURL);
            }
            if (props != null) {
                String original = props.getProperty("wsdl-url");
                if (!StrUtil.isEmpty(original)) {
                    baseURI = original;
                }
                for (String key : props.stringPropertyNames()) {
                    String value = props.getProperty(key);
                    if (zip.getEntry(value) != null) {
                        urlToEntry.put(UrlUtils.normalizeURL(URLDecoder.decode(key, "UTF-8")), value);
                    }
                }
            }
            urlToEntry.put(UrlUtils.normalizeURL(baseURI), wsdlEntry);
        }

        private static Properties load(ZipFile zip, ZipEntry entry) throws IOException {
            Properties p = new Properties();
            InputStream in = zip.getInputStream(entry);
            try {
                p.load(in);
            } finally {
                in.close();
            }
            return p;
        }

        private ZipFile getZip() throws IOException {
            synchronized (zipFileMap) {
                ZipFile zip = zipFileMap.get(zipPath);
                if (zip == null) {
                    zip = new ZipFile(zipPath);
                    zipFileMap.put(zipPath, zip);
                }
                return zip;
            }
        }

        /**
         * @return true if this locator reads from a WSDL bundle
         */
        public boolean isZipped() {
            return zipPath != null;
        }

        /**
         * @return the contents of the WSDL itself
         */
        public StreamContent getBaseContents() throws IOException {
            InputStream in = isZipped() ? getZip().getInputStream(getZip().getEntry(wsdlEntry)) : streamURL(wsdlURL);
            try {
                return getWSDLContents(in);
            } finally {
                in.close();
            }
        }

        public InputSource getBaseInputSource() {
            try {
                InputSource source = new InputSource(new ByteArrayInputStream(getBaseContents().getAsBytes()));
                source.setSystemId(baseURI);
                return source;
            } catch (IOException e) {
                log.warn("Unable to read WSDL " + wsdlURL, e);
                return null;
            }
        }

        public String getBaseURI() {
            return baseURI;
        }

        public String getLatestImportURI() {
            return latestImportURI;
        }

        /**
         * Resolves the import location against the parent location (the WSDL itself when the
         * parent is null or the bundle) and opens it.
         *
         * @return the source, or null if it cannot be read
         */
        public InputSource getImportInputSource(String parentLocation, String importLocation) {
            String url = resolve(parentLocation, importLocation);
            if (url == null) {
                return null;
            }
            latestImportURI = url;
            try {
                byte[] bytes = read(url);
                if (bytes == null) {
                    return null;
                }
                InputSource source = new InputSource(new ByteArrayInputStream(bytes));
                source.setSystemId(url);
                return source;
            } catch (IOException e) {
                log.debug("Unable to read import " + importLocation + " of " + parentLocation, e);
                return null;
            }
        }

        /**
         * @return the absolute URL of the location against the parent, or null
         */
        protected String resolve(String parentLocation, String location) {
            if (location == null) {
                return null;
            }
            String parent = parentLocation;
            if (parent == null || parent.equals(wsdlURL)) {
                parent = baseURI;
            }
            try {
                if (parent != null && hasScheme(parent)) {
                    return new URL(new URL(parent), location).toExternalForm();
                }
                if (hasScheme(location)) {
                    return new URL(location).toExternalForm();
                }
                if (parent != null) {
                    File base = new File(parent);
                    File f = new File(location);
                    if (!f.isAbsolute()) {
                        f = new File(base.isDirectory() ? base : base.getParentFile(), location);
                    }
                    return f.toURI().toURL().toExternalForm();
                }
                return new File(location).toURI().toURL().toExternalForm();
            } catch (MalformedURLException e) {
                log.debug("Unable to resolve " + location + " against " + parentLocation, e);
                return null;
            }
        }

        /**
         * Reads the document at the absolute URL: from the bundle when it holds it, else from the
         * URL.
         */
        protected byte[] read(String url) throws IOException {
            if (isZipped()) {
                String entry = urlToEntry.get(UrlUtils.normalizeURL(url));
                if (entry != null) {
                    return toBytes(getZip().getInputStream(getZip().getEntry(entry)));
                }
            }
            return toBytes(streamURL(url));
        }

        public void close() {
            // bundle zips stay open in the zip file map for the next load
        }
    }

    static byte[] toBytes(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * The locator of a loaded WSDL: besides the WSDL imports it resolves entities and schema
     * resources, and keeps every document it read so each is fetched once.
     */
    public static class ERWSDLLocator extends ZippedWSDLLocator implements EntityLSResolver {

        /** Documents read, by absolute URL, in the order read (not kept when the results are serialized). */
        private transient Map<String, byte[]> located;

        public ERWSDLLocator(String wsdlURL) throws IOException {
            super(wsdlURL);
        }

        private synchronized Map<String, byte[]> located() {
            if (located == null) {
                located = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
            }
            return located;
        }

        protected byte[] read(String url) throws IOException {
            byte[] bytes = located().get(url);
            if (bytes == null) {
                bytes = super.read(url);
                if (bytes != null) {
                    located().put(url, bytes);
                }
            }
            return bytes;
        }

        /**
         * @return the URLs of the documents this locator has read
         */
        public URL[] getLocatedURLs() {
            java.util.List<URL> urls = new java.util.ArrayList<URL>();
            Map<String, byte[]> documents = located();
            synchronized (documents) {
                for (String url : documents.keySet()) {
                    try {
                        urls.add(new URL(url));
                    } catch (MalformedURLException e) {
                        log.debug("Not a URL: " + url, e);
                    }
                }
            }
            return urls.toArray(new URL[urls.size()]);
        }

        /**
         * @return an entity resolver that reads through this locator
         */
        public EntityResolver createEntityResolver() {
            return this;
        }

        /**
         * Resolves the system id against the public id (when that is a URL) or the WSDL.
         */
        public InputSource resolveEntity(String publicId, String systemId) {
            String parent = null;
            if (publicId != null && hasScheme(publicId)) {
                parent = publicId;
            }
            String url = resolve(parent, systemId);
            if (url == null) {
                return null;
            }
            try {
                byte[] bytes = read(url);
                if (bytes == null) {
                    return null;
                }
                InputSource source = new InputSource(new ByteArrayInputStream(bytes));
                source.setSystemId(url);
                return source;
            } catch (IOException e) {
                log.debug("Unable to resolve entity " + systemId, e);
                return null;
            }
        }

        public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
            String url = resolve(baseURI, systemId);
            if (url == null) {
                return null;
            }
            try {
                byte[] bytes = read(url);
                if (bytes == null) {
                    return null;
                }
                StreamContent content = getWSDLContents(new ByteArrayInputStream(bytes));
                return new DOMInputImpl(publicId, url, baseURI, content.getAsString(), content.getEncoding());
            } catch (IOException e) {
                log.debug("Unable to resolve resource " + systemId, e);
                return null;
            }
        }
    }
}
