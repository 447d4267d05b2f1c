package com.obvelor.lisa.dynexec.axis;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.util.wsdl.UrlUtils;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.schema.SchemaImport;
import javax.wsdl.extensions.schema.SchemaReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WSDLBundleUtils {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Software Corp. All rights reserved";

    private static final Log log = LogFactory.getLog("com.obvelor.lisa.dynexec.axis.WSDLBundleUtils");

    private static final String CREATED_DATE = "createdDate";
    
    private static final String WSDLBUNDLER_VERSION = "WSDLBundler.version";

    
    /**
     * 
     * @param wsdlURL  The url, path, file name, uri as a string
     * @param zipFileName The zip file name the resulting WSDL Bundle will be written to as a string uri.
     * @param filePrefix  The interior file name of the WSDL in the zip file as a string. This will also be the same prefix used to name the underlying
     *                    import filenames if any. 
     * @param extraFiles List of extra filenames (no need to make these URLS as we'll do that here).
     * @throws TestRunException
     * @throws IOException
     * @throws SAXException
     * @throws WSDLException
     * @throws URISyntaxException 
     */
    public static void createWSDLBundle(String wsdlURL, String zipFileName, String filePrefix, List<File> extraFiles) throws TestRunException, IOException, SAXException, WSDLException, URISyntaxException 
                                                                                            {
        createWSDLBundle(TestExec.makeSimpleTestExec(), wsdlURL, zipFileName, filePrefix, extraFiles);
    }
    
    public static void createWSDLBundle(String wsdlURL, OutputStream outputStream, String filePrefix, List<File> extraFiles) throws TestRunException, IOException, SAXException, WSDLException, URISyntaxException 
                                                                                            {
        createWSDLBundle(TestExec.makeSimpleTestExec(), wsdlURL, outputStream, filePrefix, extraFiles);
    }
    
    
    public static void createWSDLBundle(TestExec ts, String wsdlURL, String zipFileName, String filePrefix, List<File> extraFiles) throws TestRunException, IOException, SAXException, WSDLException, URISyntaxException 
                                                                                            {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(new URI(zipFileName))), 20480); 
        createWSDLBundle(ts, wsdlURL,  bos,  filePrefix, extraFiles);
        
    }


    /**
     * 
     * @param ts     The owner of the connection made here in case it needed to be intercepted.
     * @param wsdlURL The location of the wsdl the user has specified.
     * @param outputStream Where to write the zip file that comprises the wsdl bundle.
     * @param filePrefix  The file name inside the zip file of the main WSDL.
     * @param extraFiles  A list of additional files added to the end of the zip file (they're added by reference and renamed with an "extraFile-" prefix and their index) 
     * @throws IOException
     * @throws TestRunException
     * @throws SAXException
     * @throws WSDLException
     */
    public static void createWSDLBundle(TestExec ts, String wsdlURL,
                                        OutputStream outputStream, String filePrefix, List<File> extraFiles) 
                                                          throws IOException, TestRunException, SAXException, WSDLException {

        // The current thread-level TestExec is saved and restored in the finally block, so fetches
        // made during bundling use ts without leaking it to the caller.
        TestExec testExec0 = WebServiceNode.getTestExec0();
        WebServiceNode.setupJustTestExec(ts);

        // set the socket timeout used while fetching the documents
        ts.setStateObject("lisa.http.timeout.socket", 20000);
        
        // Closing zos in the finally block also closes the caller's outputStream, including the
        // file stream opened by the zip-file-name overload.
        ZipOutputStream zos = new ZipOutputStream(outputStream);
        // the main wsdl is always the first entry in the zip file
        
        try {

            // save the main WSDL
            writeZipEntry("" + filePrefix + ".wsdl", wsdlURL, zos);
            
            // get the wsdl definition and locator so that we can get the dependent connections
            // this is verbose, but it allows us to collect the valid dependent files
            // and allows us to write out each one only once
            WSUtilities.WSDLResults results = WSUtilities.processExternalWSDL(wsdlURL, false);
            Definition def = results.getDefinition();
    
            // map original imports to new local file names
            Map<String, String> iis = new HashMap<String, String>();
            
            Set<String> processed = new HashSet<String>();

            int importNum = 0;
            // The main WSDL's own URL is marked as processed up front so a child document that
            // imports it back is not written a second time as an import file.
            processed.add(normalizeURL(def.getDocumentBaseURI()));
            // for dependent files write out the file and create an entry 
            // in the properties file that converts the original import into a basic file name
            importNum = processDefinitions(def, filePrefix, importNum, iis, processed, zos);
            
            // process local locator
            // note - does NOT do a recurrsive lookup (but should not matter)
            importNum = processLocator(results.getLocator(), filePrefix, importNum, iis, processed, zos);
                
            log.debug("creating WSDL bundle found " + importNum + " import/include files");
            
            StringBuffer buf = new StringBuffer();
            // Version 2 marks bundles carrying the createdDate and two-way mapping lines, as read
            // back by getWsdlUrl.
            buf.append(WSDLBUNDLER_VERSION+"=2").append(System.getProperty("line.separator"));
            buf.append(CREATED_DATE+"=").append(System.currentTimeMillis()).append(System.getProperty("line.separator"));
            buf.append("wsdl-url=").append(wsdlURL.replace("\\", "\\\\")).append(System.getProperty("line.separator"));

            // add dependent URLs first as keys
            for (Map.Entry<String, String> entry: iis.entrySet()){
                buf.append(URLEncoder.encode(entry.getKey().toString(), "UTF-8")).append("=").append(entry.getValue()).append(System.getProperty("line.separator"));
            }
            
            // add dependent URLS as values then
            for (Map.Entry<String, String> entry: iis.entrySet()){
                buf.append(entry.getValue()).append("=").append(URLEncoder.encode(entry.getKey().toString(), "UTF-8")).append(System.getProperty("line.separator"));
            }

            // add the supplementary extra files provided
            int i = 0;
            // extraFiles must be non-null. An empty list just adds no entries.
            for(File extraFile: extraFiles) {
                // The index keeps same-named files from different directories distinct; e.g. two
                // "a.xml" files become "extraFile-0-a.xml" and "extraFile-1-a.xml".
                String filename = "extraFile-" + i + "-" + extraFile.getName() + "";
                writeZipEntry(filename, extraFile.toURI().toURL().toString(), zos);
                buf.append(URLEncoder.encode(extraFile.toURI().toURL().toString(), "UTF-8")).append("=").append(filename);
                buf.append(System.getProperty("line.separator"));

                buf.append(filename).append("=").append(URLEncoder.encode(extraFile.toURI().toURL().toString(), "UTF-8"));
                buf.append(System.getProperty("line.separator"));
                
                i++;
            }
            
            
            // write out the meta data properties file
            writeZipEntry("" + filePrefix + ".properties", new ByteArrayInputStream(buf.toString().getBytes("UTF-8")), zos);
            
           
        } finally {
            
            try {
                zos.close();
            } finally {
                WebServiceNode.setupJustTestExec(testExec0);
            }
        }
        
    }
       
    
    public static byte[] createWSDLBundle(TestExec ts, String wsdlURL, 
                                          String filePrefix, List<File> extraFiles) 
                 throws IOException, TestRunException, SAXException, WSDLException {
        
        
        // The in-memory variant returns the whole zip as a byte array once it is complete.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(20480);
        createWSDLBundle(ts, wsdlURL, baos, filePrefix, extraFiles);
        
        return baos.toByteArray();
        
    }

    
    public static String normalizeURL(String url){
        // some servers return http://something.com:80/
        // when URI parsing it creates a different FQN. We want to 
        // strip out port 80 during the compare to ensure we are not adding
        // this twice.
        return UrlUtils.normalizeURL(url);
    }

    private static void writeZipEntry(String entryName, String entryURL, ZipOutputStream zos) throws IOException, TestRunException {
        InputStream is = getContentStream(entryURL);
        writeZipEntry(entryName, is, zos);
    }
    
    private static void writeZipEntry(String entryName, InputStream is, ZipOutputStream zos) throws IOException, TestRunException {
        
        ZipEntry ze = new ZipEntry(entryName);

        zos.putNextEntry(ze);
        // copy in chunks of 8k
        byte[] buffer = new byte[8192];
        int count = 0;
        // read returns -1 only at end of stream. A zero-length read just loops again.
        try {
            while ((count = is.read(buffer, 0, buffer.length)) != -1) {
                zos.write(buffer, 0, count);
            }
        } finally {
            // The input is closed but the zip entry is left open. The next putNextEntry or close on
            // zos finishes it.
            is.close();
        }
    }
    
    public static InputStream getContentStream(String url) throws IOException, TestRunException {
        
        InputStream results;
        if (url.startsWith("http")) {
            
            // try to use the cached version to get around importing
            // the same WSDLs from the same server over and over again.
            WSUtilities.ERWSDLLocator standardLocator = WSUtilities.getStandardLocator();
            
            if (standardLocator != null) {
                
                // A cached import source comes back as-is; only on a cache miss is a fresh GET
                // issued.
                InputSource source = standardLocator.getImportInputSource(null, url);
                if (source != null) {
                    
                    return source.getByteStream();
                    
                }
            }
            
            // fall through to the old way if we can't find it in the cache.
            // note: this will occur if we are not using WSDL import caching.
            CommTrans ct = new CommTrans(TestExec.makeSimpleTestExec());

            // The fallback GET runs with a new simple TestExec rather than the caller's. The
            // returned bytes are the raw page from that response.
            try {
                ct.sendGET(new URL(url));
                results = new ByteArrayInputStream(ct.getLastRawPage());
            } finally {
                ct.close();
            }
            ct = null;
        } else {
            
            // Anything not starting with "http" is treated as a file path or other location that
            // StreamHelp can open.
            results = StreamHelp.fileOpener(url);
        }
        
        return results;
    }
    
    
    private static int processLocator(WSUtilities.ERWSDLLocator locator, String justJarName, int importNum, 
            Map<String, String> iis, Set<String> processed, ZipOutputStream zos) throws TestRunException, IOException {
          
        // items cached (if any)
        URL[] urls = locator.getLocatedURLs();
        for (URL url : urls) {
            
            importNum = processDocument(".dtd", url, justJarName, importNum, iis, processed, zos);
            
        }
        return importNum;
    }
    

    /**
     * Writes the documents imported by a wsdl definition into the zip.
     * 
     * @param def          The definition to process imports for.
     * @param justJarName  The prefix used to name the import files.
     * @param importNum    The import number
     * @param iis          The map of imports.
     * @param processed    The normalized URLs already written.
     * @param zos          The zip being written.
     * @return The import number
     * @throws IOException
     */
    public static int processDefinitions(Definition def, String justJarName,
            int importNum, Map<String, String> iis, Set<String> processed,
            ZipOutputStream zos) throws IOException, TestRunException {

        Map importsMap = def.getImports();
        Collection imports = null;
        if (importsMap != null)
            imports = importsMap.values();
        importNum = processImports(imports, def.getDocumentBaseURI(),
                justJarName, importNum, iis, processed, zos);

        // process xsd includes
        Types types = def.getTypes();
        List extensibilityElements = null;
        if (types != null)
            extensibilityElements = types.getExtensibilityElements();
        importNum = processExtensibilityElements(extensibilityElements, def
                .getDocumentBaseURI(), justJarName, importNum, iis, processed,
                zos);

        return importNum;
    }

    private static int processExtensibilityElements(
            List extensibilityElements, String docBaseUri, String justJarName,
            int importNum, Map<String, String> iis, Set<String> processed,
            ZipOutputStream zos) throws IOException, TestRunException {
        if (extensibilityElements == null)
            return importNum;

        for (int j = 0; j < extensibilityElements.size(); j++) {
            // Every element that is not an UnknownExtensibilityElement is assumed to be a Schema;
            // any other extension type would fail the cast here.
            if (!(extensibilityElements.get(j) instanceof UnknownExtensibilityElement)) {

                Schema schema = (Schema) extensibilityElements.get(j);

                importNum = processSchema(schema, docBaseUri, justJarName,
                        importNum, iis, processed, zos);

            }
        }
        return importNum;
    }

    private static int processSchema(Schema schema, String docBaseUri,
            String justJarName, int importNum, Map<String, String> iis, Set<String> processed,
            ZipOutputStream zos) throws IOException, TestRunException {
        if (schema == null)
            return importNum;

        // Imports are handled before includes. Because they share processed and importNum, file
        // numbering follows the order the documents are first seen.
        importNum = processImports(schema.getImports().values(), docBaseUri,
                justJarName, importNum, iis, processed, zos);

        importNum = processIncludes(schema.getIncludes(), docBaseUri,
                justJarName, importNum, iis, processed, zos);
        return importNum;
    }

    private static int processIncludes(List includes, String contextURI,
            String justJarName, int importNum, Map<String, String> iis,
            Set<String> processed, ZipOutputStream zos) throws IOException, TestRunException {
        if (includes != null) {

            for (int i = 0; i < includes.size(); i++) {
                SchemaReference include = (SchemaReference) includes.get(i);

                String locationURI = include.getSchemaLocationURI();
                if (locationURI != null) {
                    // The include location is resolved against the including document's URL, which
                    // then becomes the context for that schema's own nested references.
                    URL importURL = AxisWSClientGenerator.getImportURL(
                            locationURI, contextURI);

                    int oldNum = importNum;
                    importNum = processDcoument(locationURI, contextURI,
                            justJarName, importNum, iis, processed, zos);
                    // The nested schema is walked only when processDcoument wrote a new entry (the
                    // counter grew), so a document seen before is never descended again and cyclic
                    // includes terminate.
                    if (oldNum < importNum) {
                        importNum = processSchema(include
                                .getReferencedSchema(), importURL.toString(),
                                justJarName, importNum, iis, processed, zos);
                    }

                }
            }
        }
        return importNum;
    }

    private static int processImports(Collection imports, String contextURI,
            String justJarName, int importNum, Map<String, String> iis, Set<String> processed,
            ZipOutputStream zos) throws IOException, TestRunException {
        if (imports != null) {

            // component imports
            Iterator iterator = imports.iterator();
            while (iterator.hasNext()) {
                // Definition and schema import maps hold a List per namespace, which is why each
                // value is iterated again.
                List importList = (List) iterator.next();

                for (int i = 0; i < importList.size(); i++) {

                    Object o = importList.get(i);
                    if (o instanceof Import) {
                        Import anImport = (Import) o;
                        // process the locationURI of WSDL instances
                        String locationURI = anImport.getLocationURI();
                        if (locationURI != null) {

                            int oldNum = importNum;
                            importNum = processDcoument(locationURI,
                                    contextURI, justJarName, importNum, iis,
                                    processed, zos);

                            // need to do recursion here in case we have non-xsd
                            // type imports
                            if (oldNum < importNum) {
                                importNum = processDefinitions(anImport
                                        .getDefinition(), justJarName,
                                        importNum, iis, processed, zos);
                            }
                        }
                    } else if (o instanceof SchemaImport) {
                        SchemaImport schemaImport = (SchemaImport) o;

                        // process the locationURI of WSDL instances
                        String locationURI = schemaImport
                                .getSchemaLocationURI();
                        if (locationURI != null) {
                            int oldNum = importNum;
                            importNum = processDcoument(locationURI,
                                    contextURI, justJarName, importNum, iis,
                                    processed, zos);
                            if (oldNum < importNum) {
                                URL importURL = AxisWSClientGenerator
                                        .getImportURL(locationURI, contextURI);

                                importNum = processSchema(schemaImport
                                        .getReferencedSchema(), importURL
                                        .toString(), justJarName, importNum,
                                        iis, processed, zos);
                            }
                        }
                    }
                }
            }
        }
        return importNum;
    }

    private static int processDcoument(String locationURI, String contextURI,
            String justJarName, int importNum, Map<String, String> iis, Set<String> processed,
            ZipOutputStream zos) throws IOException, TestRunException {
        return processDocument(".xsd", locationURI, contextURI, justJarName,
                importNum, iis, processed, zos);

    }

    private static int processDocument(String extension, String locationURI,
            String contextURI, String justJarName, int importNum, Map<String, String> iis, Set<String> processed,
            ZipOutputStream zos) throws IOException, TestRunException {
        URL importURL = AxisWSClientGenerator.getImportURL(locationURI,
                contextURI);

        return processDocument(extension, importURL, justJarName,
                importNum, iis, processed, zos); 
    }

    private static int processDocument(String extension, URL importURL,
            String justJarName, int importNum, Map<String, String> iis, Set<String> processed,
            ZipOutputStream zos) throws IOException, TestRunException {
        if (processed.contains(normalizeURL(importURL.toString()))) {

            // the same import is sourced by several different parts of the resolution tree;
            // it is only written to the zip archive once.

            log.debug("The same importURL was previous processed. This might be a problem if the same URI maps to two different real files: " + importURL.toString());

        } else {

            processed.add(normalizeURL(importURL.toString()));

            // Names follow "<prefix>-import<n><ext>"; e.g. prefix "svc" with number 3 and ".xsd"
            // gives "svc-import3.xsd". Numbers start at 0 and only rise when a new document is
            // written.
            String filename = "" + justJarName + "-import" + importNum + ""
                    + extension + "";

            // The map entry is added before the write, so a failed fetch still leaves the mapping
            // and the processed mark, but the exception ends bundling.
            iis.put(importURL.toString(), filename);

            importNum++;

            writeZipEntry(filename, importURL.toString(), zos);
        }
        return importNum;
    }
    

    public static void extractBundle(String wsdlBundleURL, String toDir)
            throws TestRunException, IOException {

        File file = new File(wsdlBundleURL);
        // Strips the last four characters, assuming a ".zip"-style extension; e.g. "orders.zip"
        // gives "orders", which must match the prefix used when the bundle was written.
        String bundleName = file.getName().substring(0,
                file.getName().length() - 4);
        File dest = new File(toDir, bundleName);

        ZipFile zipFile = new ZipFile(file);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            // The extraction folder is named after the bundle without its extension, beneath
            // toDir.
            if (!dest.exists() && !dest.mkdirs()) {
                throw new IOException(
                        ModuleWS.resources.get("autogen.dynexec.axis.WSDLBundleUtils.str.6", new Object[]{dest}));
            }

            Properties props = new Properties();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();

                String fname = entry.getName();
                // skip zip dirctories
                if (entry.isDirectory())
                    continue;

                if (fname.equals("" + bundleName + ".properties")) {
                    InputStream in = zipFile.getInputStream(entry);
                    try {
                        props.load(in);
                    } finally {
                        if (in != null)
                            in.close();
                    }
                    // Only the first entry named "<bundle>.properties" is loaded. If no such entry
                    // exists, props stays empty and nothing is extracted at all.
                    break;
                }

            }

            if (props.size() > 0) {

                // Entries are enumerated again because the first pass stopped at the properties
                // file.
                entries = zipFile.entries();

                Map<String, String> map = new HashMap<String, String>();

                Set keys = props.keySet();
                for (Object okey : keys) {
                    if (okey instanceof String) {
                        String key = (String) okey;

                        // Only the "file name = encoded URL" lines have keys starting with the
                        // bundle name and ending in ".xsd". Their values are decoded back to the
                        // original URL, so this map rewrites original URLs to local file names.
                        if (key.startsWith(bundleName) && key.endsWith(".xsd")) {

                            String url = URLDecoder.decode(props
                                    .getProperty(key), "UTF-8");
                            map.put(url, key);
                        }
                    }
                }

                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String fname = entry.getName();
                    // create zip directories
                    if (entry.isDirectory()) {
                        log.debug("Extracting directory: " + fname);

                        File file1 = entryFile(dest, fname);
                        // mkdir creates a single level and fails if the folder already exists, so
                        // a directory entry listed after a file inside it, or a duplicate
                        // directory entry, aborts extraction.
                        if (!file1.mkdir()) {
                            throw new IOException(
                                    ModuleWS.resources.get("autogen.dynexec.axis.WSDLBundleUtils.str.6", new Object[]{file1}));
                        }
                        continue;
                    }

                    // The metadata file is not copied to the output folder.
                    if (fname.equals("" + bundleName + ".properties")) {
                        continue;
                    }

                    InputStream in = zipFile.getInputStream(entry);
                    BufferedReader reader = null;
                    BufferedWriter writer = null;
                    try {
                        // Entries are read and written byte for byte as ISO-8859-1 and
                        // rewritten line by line, so the line separators in the output become the
                        // platform ones.
                        reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
                        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(entryFile(
                                dest, fname)), "ISO-8859-1"));
                        String input = "";
                        while (null != (input = reader.readLine())) {
                            if (map != null && map.size() > 0) {
                                for (String key : map.keySet()) {
                                    String value = map.get(key);

                                    // Replacement is plain substring replacement over every
                                    // mapping, line by line. A URL that is a prefix of another URL
                                    // can rewrite part of the longer one, depending on HashMap
                                    // iteration order.
                                    input = input.replace(key, value);
                                }
                            }
                            writer.write(input);
                            writer.write(System.getProperty("line.separator"));
                        }

                        log.debug("Extracting file: " + fname);
                    } finally {

                        if (writer != null) {
                            writer.close();
                            writer = null;
                        }

                        if (reader != null) {
                            reader.close();
                            reader = null;
                        }

                        if (in != null) {
                            in.close();
                            in = null;
                        }
                    }
                }
            }
        } finally {
            zipFile.close();
        }
    }

    // resolves a zip entry below the destination directory and rejects entries that would escape it
    private static File entryFile(File dest, String fname) throws IOException {
        File target = new File(dest, fname);
        // Appending the separator keeps a sibling such as "out-evil" from passing the prefix test
        // for "out"; canonical paths also resolve ".." segments before the comparison.
        String destPath = dest.getCanonicalPath() + File.separator;
        if (!target.getCanonicalPath().startsWith(destPath)) {
            throw new IOException("Zip entry is outside of the target directory: " + fname);
        }
        return target;
    }
    
    /**
     * Immutable Properties detail item.
     */
    public static class WSDLMetaData {
        
        private int version;
        private String wsdlURL;
        private long lastModified;
        
        public WSDLMetaData(int version, String wsdlURL, long lastModified) {
            this.version = version;
            this.wsdlURL = wsdlURL;
            this.lastModified = lastModified;
        }
        
        public int getVersion() {
            return version;
        }
        public String getWsdlURL() {
            return wsdlURL;
        }
        public long getLastModified() {
            return lastModified;
        }
    }
    
    /**
     * Parses the wsdl bundle zip file and returns the WSDL URL contained in the meta data properties file.
     * This allows a tool to parse the wsdl zip bundle and figure out what was their last order base wsdl url.
     * Does NOT apply to all zip files in general and is only used to parse wsdl bundles.
     *
     * @param fileURL the zip file we're parsing
     * @return the WSDLMetaData object.
     * @throws IOException if the meta data, the wsdl entry or the wsdl url can't be found
     * @throws URISyntaxException 
     */
    public static WSDLMetaData getWsdlUrl(String fileURL) 
                                   throws IOException, URISyntaxException {
        Properties properties = new Properties();
        Properties properties2 = new Properties(); // protects against old zip files
        // Entries are enumerated through a stream over the URL but read through a ZipFile opened
        // on the same file, so fileURL must be a file URI that both can open.
        ZipInputStream zis = new ZipInputStream(WSUtilities.streamURL(fileURL));
        ZipFile zfile = null;
        try {
            
            File file = new File(new URI(fileURL));
            String fileName = file.getName();
            // Same four-character extension strip as in extractBundle. The result is used as the
            // expected prefix of the metadata and WSDL entry names.
            fileName = fileName.substring(0, fileName.length() - 4);
            zfile = new ZipFile(file);
            
            ZipEntry wsdlEntry = null;
            ZipEntry wsdlEntry2 = null; // protects against old zip files
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                String fname = StrUtil.safeString(entry.getName());
                log.debug("WSDLBundle: entry: " + fname);
                // look for the metadata properties file.
                // any properties file will be loaded here - that way we pickup the old one in case the canonically
                // named one isn't there. 
                try {
                    // Prefix-named entries are preferred. If several prefix-named properties files
                    // exist, all of them load into the same Properties, and later keys overwrite
                    // earlier ones.
                    if ( fname.startsWith(fileName) && fname.endsWith(".properties") ) {
                        log.debug("WSDLBundle: found properties file: " + fname);
                        InputStream inputStream = zfile.getInputStream(entry);
                        try {
                            properties.load(inputStream);
                        } finally {
                            inputStream.close();
                        }
                    // look for a "canonically" named wsdl files. this is for when the wsdl name has changed.
                    // note, if we can't find this file named correctly, we accept any other wsdl file.
                    } else if (fname.startsWith(fileName) && fname.endsWith(".wsdl")) {
                        log.debug("WSDLBundle: found wsdl file: " + fname);
                        wsdlEntry = entry;
                    // protect against older zip files which did not call out the zip file name
                    // as the first property prefix.
                    } else if ( fname.endsWith(".properties") ) {
                        log.debug("WSDLBundle: found (secondary) properties file: " + fname);
                        InputStream inputStream = zfile.getInputStream(entry);
                        try {
                            properties2.load(inputStream);
                        } finally {
                            inputStream.close();
                        }
                    // protect against older zip files which did not call out the zip file name
                    // as the first file prefix
                    } else if (fname.endsWith(".wsdl")) {
                        log.debug("WSDLBundle: found (secondary) wsdl file: " + fname);
                        wsdlEntry2 = entry;
                    } 
                } catch (Throwable tw) {
                    log.debug("Couldn't parse: " +fname, tw);
                }
            }
            // fall back to the secondary entries for older zip files.
            if (wsdlEntry == null) {
                wsdlEntry = wsdlEntry2;
                properties = properties2;
            }
            if (properties.isEmpty()) {
                log.error("Unable to load wsdl metadata properties file. Did not find file the looked like "+fileName+".properties");
                throw new IOException(ModuleWS.resources.get("autogen.dynexec.axis.WSDLBundleUtils.str.9", new String[0]));
            }
            if (wsdlEntry == null) {
                log.error("Unable to load wsdl stream from wsdl bundle (zip) file. Did not find file the looked like "+fileName+".wsdl");
                throw new IOException(ModuleWS.resources.get("autogen.dynexec.axis.WSDLBundleUtils.str.10", new String[0]));
            }
            String zipWsdlURL = properties.getProperty("wsdl-url");
            int version = 1;
            try {
                // Bundles without a version key default to 1. This writer stamps 2, and a
                // malformed value also leaves 1.
                version = Integer.decode(properties.getProperty(WSDLBUNDLER_VERSION,"1"));
            } catch (NumberFormatException e){
                // we're just going to ignore the number format exception here
            }
            long  createdDate = 0L;
            try {
                // A missing or unparsable timestamp yields 0 rather than failing the read.
                createdDate = Long.decode(properties.getProperty(CREATED_DATE,"0"));
            } catch (Exception e){
            }
            // Any non-empty wsdl-url is accepted without further validation.
            if (StrUtil.isEmpty(zipWsdlURL)) {
                log.error("Unable to load wsdl url from wsdl bundle (zip) properties file");
                throw new IOException(ModuleWS.resources.get("autogen.dynexec.axis.WSDLBundleUtils.str.11", new String[0]));
            }
            log.debug("WSDLBundle: found wsdl URL in meta data file: "+zipWsdlURL);
            return new WSDLMetaData(version, zipWsdlURL, createdDate);
        } finally {
            StreamHelp.close(zis);
            StreamHelp.close(zfile);
        }
    }

}
