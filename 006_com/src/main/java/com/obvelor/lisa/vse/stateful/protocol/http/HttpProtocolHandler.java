/*
 * Turns HTTP traffic into the virtual-service model and back: static helpers split request lines,
 * URIs, path parameters, cookies and bodies into Request metadata, arguments and attributes, and
 * build fixed responses. Recording starts a Proxy. Each captured transaction reaches
 * postTransaction, which either hands a stripped transaction to the TransactionSink given to
 * startRecording or completes it (session key, body, base path, Date placeholder, desensitizing)
 * and adds it. applyStructure then nests each transaction under the earlier one its Referer header
 * names. Settings live in an HttpTransportProtocolConfiguration that is read from and written to
 * XML and copied to and from VSRecordingDetails.
 */
package com.obvelor.lisa.vse.stateful.protocol.http;

import com.ca.devtest.util.compression.GzipUtils;
import com.ca.lisa.core.json.JSONSerializer;
import com.ca.sv.bundle.BundleRecorderTransport;
import com.ca.sv.bundle.TransactionSink;
import com.ca.sv.vsbuilder.VSBuilderTransport;
import com.ca.sv.vsbuilder.VSTransportRecorder;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.adaptable.Adaptable;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.vse.TPH;
import com.obvelor.lisa.annotations.vse.TPHEditor;
import com.obvelor.lisa.annotations.vse.TPHEditorType;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.http.HttpClientConstants;
import com.obvelor.lisa.http.HttpResponseUtils;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.ArtifactGeneration;
import com.obvelor.lisa.vse.KeystoreConfig;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.TransportProtocolConfig;
import com.obvelor.lisa.vse.VSRecordingDetails;
import com.obvelor.lisa.vse.common.SSLClientAuthType;
import com.obvelor.lisa.vse.http.HTTPTransaction;
import com.obvelor.lisa.vse.http.TextHTTPServer;
import com.obvelor.lisa.vse.stateful.common.CommonUtils;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.IPortalRecordingEnabled;
import com.obvelor.lisa.vse.stateful.protocol.InputStreamConsumer;
import com.obvelor.lisa.vse.stateful.protocol.Marker;
import com.obvelor.lisa.vse.stateful.protocol.RequestOperationValidationStyle;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.protocol.pcap.PCAPInputStreamConsumer;
import com.obvelor.lisa.vse.stateful.protocol.rrpairs.RequestResponseUpdater;
import com.obvelor.lisa.vse.stateful.protocol.tcp.TCPProtocolHandler;
import com.obvelor.lisa.vse.stateful.recorder.RecorderSelector;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.VSERecorderAction;
import com.obvelor.lisa.vse.stateful.recorder.WizardPhase;
import com.obvelor.util.Base64;
import com.obvelor.util.HtmlUtils;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * @see com.obvelor.lisa.vse.stateful.protocol.TransportProtocol
 */
@TPH(moduleKey = "com.obvelor.lisa.vse.ModuleVSE", nameKey = "HttpProtocolHandler.name",
      descriptionKey = "HttpProtocolHandler.description", dataNameKey = "HttpProtocolHandler.dataname", id = "HTTP",
      editors = { @TPHEditor(type = TPHEditorType.PRE_RECORDING_CONFIG, fqcn = "com.obvelor.lisa.vse.stateful.protocol.http.HttpConnectionPanel"),
                  @TPHEditor(type = TPHEditorType.POST_RECORDING_CONFIG, fqcn = "com.obvelor.lisa.vse.stateful.protocol.http.HttpDataPanel") },
      supportsPcap = true)
public final class HttpProtocolHandler extends TransportProtocol implements Adaptable, IPortalRecordingEnabled,
                                                                               VSBuilderTransport,
                                                                               VSTransportRecorder,
                                                                               BundleRecorderTransport {
   // ==========================================================
   // Constants.
   // ==========================================================
   public static final String PROTOCOL_ID = "HTTP";

   public static boolean canDeployResource(URI resourceUri) {
      Preconditions.checkNotNull(resourceUri, "Specified URI must not be null.");

      String host = resourceUri.getHost();
      int port = resourceUri.getPort();
      String path = resourceUri.getPath();

      // Assume 80 for HTTP.
      if (port == -1) {
         port = 80;
      }

      if (path == null) {
         // Guard against null paths; use root in that case.
         path = "/";
      }

      Preconditions.checkArgument(port != 0, "Specified port cannot be 0");

      // With no host in the URI the address carries only the port, which is the wildcard address
      // in java.net.
      InetSocketAddress addr = (host == null) ? new InetSocketAddress(port) : new InetSocketAddress(host, port);

      TextHTTPServer server = null;
      try {
         // An IOException here is swallowed on purpose, so server stays null and the TCP fallback
         // below decides.
         server = TextHTTPServer.getServer(addr, false, null, '\0');
      }
      catch (IOException e) {
         // Do nothing.
      }

      if (server == null) {
         // No HTTP server available; defer to the TCP handler.
         return TCPProtocolHandler.canDeployResource(resourceUri);
      }
      else {
         return server.nobodyInterested(path);
      }
   }

   private static final Logger log = LoggerFactory.getLogger(HttpProtocolHandler.class);

   // Separate named logger for tracing recorded traffic; postTransaction and configureFromPortal
   // write to it only when debug is enabled.
   static final Logger VSE_RECORDER = LoggerFactory.getLogger("VSE_RECORDER"); //$NON-NLS-1$

   // This key and the URI and version keys below are pseudo-headers that buildHTTPRequest puts in
   // request metadata; updateBasePath and isReferrer read the URI one back.
   @NonNls
   static final String METHOD_HEADER = "HTTP-Method";

   @NonNls
   static final String URI_HEADER = "HTTP-URI";

   @NonNls
   static final String VERSION_HEADER = "HTTP-Version";

   // buildPathParams stores named path parameters as this prefix plus the name, and unnamed ones
   // as this prefix plus a running number starting at 1.
   @NonNls
   private static final String PATH_PARM_PREFIX = "HTTP-Path-Parm-";

   // Argument key under which buildHTTPRequest stores the text after '#'.
   @NonNls
   private static final String PATH_FRAGMENT_PREFIX = "HTTP-Fragment-Parm";

   /**
    * Path attr prefix. Used to add the original request split and parsed path element as an attribute.
    */
   private static final String PATH_ELEMENT_PREFIX = "HTTP-Segment-Attr-";

   // getResponseCodeMeta writes the status under this key, and findTokenInRedirect reads it back
   // to detect redirects.
   @NonNls
   public static final String RESPONSE_CODE_HEADER = "HTTP-Response-Code";

   @NonNls
   public static final String RESPONSE_TEXT_HEADER = "HTTP-Response-Code-Text";

   @NonNls
   private static final String COOKIE_HEADER = "Cookie";

   // getReferrerValue tries this spelling first and the other one only when this is absent.
   @NonNls
   private static final String REFERRER_HEADER_1 = "Referrer";

   @NonNls
   private static final String REFERRER_HEADER_2 = "Referer";

   @NonNls
   private static final String SET_COOKIE_HEADER = "Set-Cookie";

   @NonNls
   private static final String TOKEN_SESSION_NAME = "JSESSIONID";

   // "JSESSIONID=" is matched as is in Set-Cookie headers and in lower case in redirect locations
   // and response bodies.
   @NonNls
   private static final String TOKEN_SESSION_MARKER = TOKEN_SESSION_NAME + "=";

   // markStarterToken treats responses of image types or this stylesheet type as stateless and
   // looks for no session token in them.
   @NonNls
   private static final String IMAGE_PREFIX = "image/";

   @NonNls
   private static final String CSS_STYLE_SHEET = "text/css";

   private static final String SUPPRESS_FORM_DECODING = "lisa.vse.http.suppress.form.decode";

   // Read once at class load. When the property is "true", request arguments, attributes and
   // metadata are not flagged as encoded, and form bodies are kept as received rather than
   // URL-decoded.
   private static final boolean suppressFormDecoding =
         Boolean.parseBoolean(Environment.getProperty(SUPPRESS_FORM_DECODING));

   private static final String NOT_FOUND_RESPONSE_BODY = ModuleVSE.resources.get("HttpProtocolHandler.Message.404");

   private static final String MISSING_RESPONSE_RESPONSE_BODY =
         ModuleVSE.resources.get("HttpProtocolHandler.Message.500");

   private static final String LISTEN_HOST_TAG = "listenHost";

   private static final String LISTEN_PORT_TAG = "listenPort";

   private static final String TARGET_HOST_TAG = "targetHost";

   private static final String TARGET_PORT_TAG = "targetPort";

   private static final String USE_GATEWAY_TAG = "useGateway";

   public static final String HOST_HEADER_PASS_THROUGH_TAG = "hostHeaderPassThrough";

   private static final String SSL_TAG = "ssl";

   @NonNls
   private static final String TO_SERVER_ATTR = "toServer";

   private static final String SSL_CLIENT_KEYSTORE_FILE_TAG = "sslClientKeystoreFile";

   private static final String SSL_CLIENT_KEYSTORE_PW_TAG = "sslClientKeystorePW";

   @NonNls
   private static final String SSL_CLIENT_KEYSTORE_PW_TAG_ENC = "sslClientKeystorePWEnc";

   @NonNls
   private static final String TO_CLIENT_ATTR = "toClient";

   private static final String SSL_SERVER_KEYSTORE_FILE_TAG = "keystoreFile";

   private static final String SSL_SERVER_KEYSTORE_PW_TAG = "keystorePW";

   @NonNls
   private static final String SSL_SERVER_KEYSTORE_PW_TAG_ENC = "keystorePWEnc";

   @NonNls
   private static final String SSL_CLIENT_AUTH_TYPE_ATTR = "sslClientAuthType";

   private static final String BASE_PATH_TAG = "basePath";

   private static final String SEPARATE_BIND_TAG = "needSeparateBind";

   @NonNls
   private static final String PROTOCOL = "http"; //$NON-NLS-1$
   @NonNls
   private static final String PROTOCOL_SSL = "https"; //$NON-NLS-1$

   // Metadata for the stock 404 response, built once. It holds the status code and text, a Server
   // header, a text/html content type, and Date and X-Powered-By values written as {{=...}}
   // expressions, the same form updateResponseMetaData uses for Date.
   private static final ParameterList META404 = new ParameterList(
         getResponseCodeMeta(404) + "&Server=LISA/Virtual-Environment-Server&Date={{=httpNow()}}&X-Powered-By=LISA/{{=lisaVersionString()}}&" +
         getResponseContentType("text/html"));

   // Null for the file constructor, when the handler is not for the UI wizard, when not in GUI
   // mode, or under L2w. Every use is guarded by a null check.
   private final HttpFeedbackPanel feedback;

   // Created in setup and kept bound to the current TestExec by setTestExec; the create-step and
   // updateModel calls go through it.
   private HttpModelBuilder modelBuilder;

   // Set by beginRecordProcess and cleared by endRecordProcess; its thread is kept separately in
   // recorderThread.
   private Proxy recorder;

   private Thread recorderThread;

   // Non-null only between startRecording and endRecordProcess. While set, postTransaction passes
   // bare transactions to it and skips parsing them.
   private TransactionSink txnSink;

   @Override
   public Thread getRecorderThread() {
      return this.recorderThread;
   }

   // ==========================================================
   // Constructors.
   // ==========================================================
   public HttpProtocolHandler(File file) {
      // Loaded from a file and used without a wizard, so no feedback panel is made.
      super(file, new HttpTransportProtocolConfiguration());
      feedback = null;
      setup();
   }

   public HttpProtocolHandler() {
      this(true);
   }

   public HttpProtocolHandler(boolean forUIWizard) {
      super(new HttpTransportProtocolConfiguration());
      // setup runs before feedback is assigned; that order is fine because setup only touches the
      // config and the model builder.
      setup();
      feedback =
            (forUIWizard
             && LicenseHelper.isGUI()
             && !Environment.isL2w()) ? new HttpFeedbackPanel() : null;
   }

   private void setup() {
      // Turns on applyStructure's Referer nesting by default, then builds the model builder from
      // this config and the TestExec known at construction time.
      getConfig().setDoApplyStructureUnparsed(Boolean.TRUE.toString());
      modelBuilder = new HttpModelBuilder(getConfig(), getTestExec());
   }

   // ==========================================================
   // Class methods.
   // ==========================================================
   @NonNls
   private static final List<String> Text_Content_Types = new ArrayList<String>();

   @NonNls
   public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved"; //$NON-NLS-1$

   static {
      // Text content types start with five fixed entries. The lisa.vse.http.text.mime.types
      // property can add more as a comma-separated list, each entry trimmed.
      String others = Environment.getProperty("lisa.vse.http.text.mime.types"); //$NON-NLS-1$
      Text_Content_Types.add("application/soap+xml");
      Text_Content_Types.add("application/xml");
      Text_Content_Types.add("application/json");
      Text_Content_Types.add("application/javascript");
      Text_Content_Types.add("application/x-www-form-urlencoded");
      if (!StrUtil.isEmpty(others)) {
         for (String other : StrUtil.makeArrayFromCommas(others)) {
            Text_Content_Types.add(other.trim());
         }
      }
   }

   // Builds a Request from a live HTTPTransaction at playback time. A JSESSIONID taken from a path
   // parameter becomes the session key first. A LISA-VSE-Session-Key header, matched
   // case-insensitively, then overrides it and is not copied into metadata; every other header is
   // copied. The cookie check only fills a key that is still missing, and the body is applied with
   // isPlayback true, so no raw-request attribute is saved.
   static Request createRequest(HTTPTransaction transaction) {
      Request request = new Request();
      buildHTTPRequest(request, transaction.getRequestMethod(), transaction.getRequestedURI(), transaction.getHTTPVersion());

      String sessionId = request.getMetaData().get(TOKEN_SESSION_NAME); // try to find standard session cookie
      if (sessionId != null) {
         request.getMetaData().setParameterValue("lisa.vse.session.key", sessionId);
      }

      for (Parameter parameter: transaction.getRequestHeaders()) {
         String name = parameter.getKey();
         String value = parameter.getValue();
         if ("LISA-VSE-Session-Key".equalsIgnoreCase(name)) {
            request.getMetaData().setParameterValue("lisa.vse.session.key", value);
         }
         else {
            request.getMetaData().put(name, value);
         }
      }
      request.getArguments().setEncoded(!suppressFormDecoding);
      request.getAttributes().setEncoded(!suppressFormDecoding);
      request.getMetaData().setEncoded(!suppressFormDecoding);
      checkForCookieSession(request, true);
      applyRequestBody(request, transaction.getRequestContent(), true);
      return request;
   }

   // Splits a request line at its first and last space. "GET /a?b=1 HTTP/1.1" gives firstSpace 3
   // and lastSpace 10: method "GET", uri "/a?b=1", version "HTTP/1.1". With one space, as in "GET
   // /a", both spaces are the same, so the version is empty and buildHTTPRequest later defaults
   // it. With no space the whole line becomes the URI and the method is empty.
   static void parseHTTPRequestLine(Request request, String line) {
      int firstSpace = line.indexOf(' ');
      if (firstSpace < 0) {
         firstSpace = 0;
      }
      int lastSpace = line.lastIndexOf(' ');
      if ((lastSpace == -1) || (firstSpace == lastSpace)) {
         lastSpace = line.length();
      }
      String method = line.substring(0, firstSpace).trim();
      String uri = line.substring(firstSpace, lastSpace).trim();
      String version = line.substring(lastSpace).trim();
      buildHTTPRequest(request, method, uri, version);
   }

   // Fills the operation, the method, URI and version pseudo-headers, query and fragment
   // arguments, and path parameters. The operation is the method plus any scheme and authority
   // plus the path with its parameters removed, for example "GET /a/b".
   private static void buildHTTPRequest(Request request, String method, String uri, String version) {
      ParameterList metaData = request.getMetaData();
      ParameterList attributes = request.getAttributes();
      String querySegment = null;
      String fragSegment = null;
      String pathSegment = null;
      String schemeAuthority = "";

      int queryStart = uri.indexOf('?');
      int colonSlashes = uri.indexOf("://");
      if ((colonSlashes > 0) && ((queryStart <= -1) || (colonSlashes <= queryStart))) {
         int pathStart = uri.indexOf('/', colonSlashes + 3);
         pathStart = (pathStart > 0) ? pathStart : uri.length();
         schemeAuthority = uri.substring(0, pathStart);
         uri = (pathStart < uri.length()) ? uri.substring(pathStart) : "/";
      }

      queryStart = uri.indexOf('?');
      // When a query is present, only a '#' after the '?' counts as a fragment. "/p?x=1#f" gives
      // query "x=1", fragment "f" and path "/p".
      int fragStart = uri.indexOf('#', (queryStart > 0) ? queryStart : 0);
      if ((queryStart >= 0) && (fragStart >= 0)) {
         querySegment = uri.substring(queryStart + 1, fragStart);
         fragSegment = uri.substring(fragStart + 1);
         pathSegment = uri.substring(0, queryStart);
      }
      else if (queryStart >= 0) {
         querySegment = uri.substring(queryStart + 1);
         pathSegment = uri.substring(0, queryStart);
      }
      else if (fragStart >= 0) {
         fragSegment = uri.substring(fragStart + 1);
         pathSegment = uri.substring(0, fragStart);
      }
      else {
         pathSegment = uri;
      }

      // chomp the path stuff out
      String path = buildPathParams(metaData, attributes, pathSegment);

      // a POST with a "?wsdl" query gets no query arguments
      if ("POST".equals(method) && (querySegment != null) && querySegment.equalsIgnoreCase("wsdl")) {
         querySegment = null;
      }

      // set the request operation and metadata
      String operation = method + " " + schemeAuthority + path;
      request.setOperation(operation);

      metaData.put(METHOD_HEADER, method);
      metaData.put(URI_HEADER, schemeAuthority + uri);
      // Requests with no version, such as one-word request lines, are recorded as HTTP/1.0.
      metaData.put(VERSION_HEADER, StrUtil.isEmpty(version) ? "HTTP/1.0" : version);

      if ((querySegment != null) && !querySegment.isEmpty()) {
         request.getArguments().addParameters(querySegment, true);
      }
      if ((fragSegment != null) && !fragSegment.isEmpty()) {
         request.getArguments().put(PATH_FRAGMENT_PREFIX, fragSegment);
      }
   }

   /**
    * Add any path args as arguments, return the cleaned up path portion
    */
   private static String buildPathParams(ParameterList metaData, ParameterList attributes, String pathSegment) {
      // anonArgs counts across all segments, so unnamed parameters are numbered 1, 2, ... over the
      // whole path rather than per segment.
      int anonArgs = 0;
      int pathElementCount = 0;

      // re-build the uri without any parameter strings

      StringBuilder uriBuilder = new StringBuilder(pathSegment.length());
      // Drops one leading slash and splits on '/'. Each raw segment is stored as an attribute. A
      // segment with a reserved character keeps only the text before its first reserved character
      // in the returned path. For example, "/a;x=1;y/b" returns "/a/b", puts 1 under
      // HTTP-Path-Parm-x and puts y under HTTP-Path-Parm-1. An empty path returns "/".
      String path = pathSegment, majorDelim;

      if (path.startsWith("/")) {
         path = path.substring(1);
      }

      // split the slashes, process additional name=value args (after a /)
      for (String pathElement: Splitter.on("/").split(path)) {
         attributes.put(PATH_ELEMENT_PREFIX + (pathElementCount++), pathElement);
         int majorDelimLoc = findFirstReservedChar(pathElement);
         if (-1 != majorDelimLoc) {
            uriBuilder.append('/');
            // The first reserved character found in the segment becomes the separator for that
            // segment, whichever character it is. "a=b" therefore splits on '=' and yields path
            // "a" and an unnamed parameter "b".
            majorDelim = new String(new char[] { pathElement.charAt(majorDelimLoc) });
            boolean first = true;
            // Pattern.split with LITERAL treats the separator as plain text and drops trailing
            // empty pieces, so "a;" yields only "a".
            for (String argumentCandidate: Pattern.compile(majorDelim, Pattern.LITERAL).split(pathElement)) {
               if (first) {
                  uriBuilder.append(argumentCandidate);
                  first = false;
               }
               else {
                  int minorDelimLoc = findFirstReservedChar(argumentCandidate);
                  if (-1 != minorDelimLoc) {
                     String name = argumentCandidate.substring(0, minorDelimLoc), value;

                     value = HtmlUtils.decodeFromPOST(argumentCandidate.substring(minorDelimLoc + 1));
                     // The JSESSIONID name is matched in any case and stored under the upper-case
                     // key, which createRequest then turns into the session key.
                     if (name.toUpperCase().equals(TOKEN_SESSION_NAME)) {
                        metaData.put(TOKEN_SESSION_NAME, value);
                     }
                     else {
                        // look for value collisions
                        String longName = PATH_PARM_PREFIX + name;

                        if (!metaData.containsKey(longName)) {
                           metaData.put(longName, value);
                        }
                        else {
                           // A repeated name gets a numbered key, so a second x lands under
                           // HTTP-Path-Parm-x1 and the first value is kept.
                           metaData.put(makeUniqueArgListName(longName, metaData), value);
                        }
                     }
                  }
                  else { // do not have a name part
                     String name = PATH_PARM_PREFIX + (++anonArgs), value;

                     value = HtmlUtils.decodeFromPOST(argumentCandidate);
                     metaData.put(name, value);
                  }
               }
            }
         }
         else { // no reserved character in the path element
            uriBuilder.append('/').append(pathElement);
         }
      }

      return (uriBuilder.toString());
   }

   // Appends 1, 2, ... to the prefix and returns the first name not yet in the list. With
   // HTTP-Path-Parm-x and HTTP-Path-Parm-x1 taken, it returns HTTP-Path-Parm-x2.
   private static String makeUniqueArgListName(String namePrefix, ParameterList paramList) {
      int separator = 0;
      String candidate;

      do {
         candidate = namePrefix + (++separator);
      } while (paramList.containsKey(candidate));
      return candidate;
   }

   // Returns the index of the first character among ! $ & ' ( ) * + , : ; = @, or -1. The octal
   // '\046' is '&', so the range check covers '&' through ','. These are the URI sub-delimiters
   // plus ':' and '@'.
   private static final int findFirstReservedChar(String s) {
      char[] chars = s.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         char c = chars[i];
         if (('!' == c) || ('$' == c) || (c >= '\046' && c <= ',') || (':' == c) || (';' == c) || ('=' == c) || ('@' == c)) {
            return i;
         }
      }
      return -1;
   }

   // Runs only when no session key is set and a Cookie header exists. It splits the cookie on ';'
   // and trims each name and value. The first LISA-VSE-Session-Key cookie, matched with exact
   // case, becomes the session key. JSESSIONID is accepted only when forRuntime is true, and the
   // recording path passes false.
   private static void checkForCookieSession(Request request, boolean forRuntime) {
      ParameterList meta = request.getMetaData();
      String session = meta.get("lisa.vse.session.key");
      String cookie = meta.get(COOKIE_HEADER);
      if ((session == null) && (cookie != null)) {
         StringTokenizer exprs = new StringTokenizer(cookie, ";");
         while (exprs.hasMoreTokens()) {
            String expr = exprs.nextToken();
            int p = expr.indexOf('=');
            if (p >= 0) {
               String name = expr.substring(0, p).trim(), value;

               value = expr.substring(p + 1).trim();
               if (("LISA-VSE-Session-Key".equals(name)) || (forRuntime && TOKEN_SESSION_NAME.equals(name))) {
                  meta.put("lisa.vse.session.key", value);
                  return; // all done, bye
               }
            }
         }
      }
   }

   // Recording-side variant. It passes isPlayback false, so the request also gets its raw-request
   // attribute.
   static void applyRequestBody(Request request, byte[] requestBody) {
      applyRequestBody(request, requestBody, false);
   }

   // Does nothing for a null or empty body. Otherwise it sets charset and binary from Content-Type
   // and the bytes, gunzips when Content-Encoding says gzip, and stores a String body only for a
   // non-binary POST. Every other request keeps the byte array.
   static void applyRequestBody(Request request, byte[] requestBody, boolean isPlayback) {

      if ((requestBody != null) && (requestBody.length > 0)) {
         String contentType = setCharsetAndBinaryFromRawBody(request, requestBody);

         String charset = request.getCharset();
         boolean binary = request.isBinary();

         // apply the body to the request, but if the content-encoding indicates that the txn is gzip'ed,
         // unzip the stream into a new byte[] then try to create the string.
         boolean isGzip = HttpClientConstants.hasGzip(request.getMetaData().get("Content-Encoding"));
         if (isGzip) {
            try {
               // If gunzipping fails, the warning is logged and the compressed bytes are kept.
               // Binary detection is then redone below on whatever bytes remain, because the first
               // check ran on the compressed form.
               requestBody = GzipUtils.decompress(requestBody);
            }
            catch (IOException e) {
               log.warn("Error unzipping the request body", e);
            }
            binary = looksBinary(requestBody, charset);
            request.setBinary(binary);
         }

         boolean isPost = false;
         if (request.getOperation() == null) {
            // log the missing operation rather than failing on it
            log.error(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageValidator.str.19", request));
         }
         else {
            // POST is detected from the operation prefix set by buildHTTPRequest, so the operation
            // must be set before this runs. With no operation, the body is treated as non-POST.
            isPost = request.getOperation().startsWith("POST ");
         }

         // it is a non-binary POST
         if (!binary && isPost) {
            try {
               String text = new String(requestBody, charset);
               if ((contentType != null) && (contentType.contains("application/x-www-form-urlencoded"))) {
                  // ok we do need to treat this as a command list so let's go there

                  parseFormPayload(text, charset, request.getArguments());

                  if (!suppressFormDecoding) {
                     text = HtmlUtils.decodeFromPOST(text, charset);
                  }
               }
               request.setBody(text);
            }
            catch (UnsupportedEncodingException e) {
               log.debug("*** Code that shouldn't happen, happened", e);
            }
         }
         else {
            request.setBody(requestBody);
         }
         if (!isPlayback) {
            request.setRawRequestAttributeFromCurrent();
         }
      }
   }

   // Reads Content-Type and uses its charset when one is given, otherwise keeps the payload's
   // current charset. If setCharset rejects the name with IllegalArgumentException, the payload's
   // charset is used instead. Returns the raw Content-Type header, which may be null, so
   // applyRequestBody can test for form encoding.
   static String setCharsetAndBinaryFromRawBody(BodyCarrier payload, byte[] requestBody) {
      String contentType = payload.getMetaData().get("Content-Type");
      String charset = getCharsetFromHeader(contentType, null);
      charset = (charset == null) ? payload.getCharset() : charset;

      try {
         payload.setCharset(charset);
      }
      catch (IllegalArgumentException iae) {
         log.warn("Charset " + charset + " isn't supported on this platform.");

         charset = payload.getCharset();
         log.warn("Falling back to charset defined on payload: " + charset);

      }

      // The binary guess uses whichever charset survived above, so an unsupported header charset
      // does not break the check.
      boolean binary = looksBinary(requestBody, charset);

      payload.setBinary(binary);

      return contentType;
   }

   // Only text that passes looksLikeAForm is parsed. Runs of '&' collapse to one and leading and
   // trailing '&' are removed, so "&&a=1&&b=2&" becomes "a=1&b=2". Duplicate names are kept as
   // separate arguments.
   static void parseFormPayload(String text, String charset, ParameterList argList) {
      if (looksLikeAForm(text)) {
         // Cleanup start and end input
         String tmpText = text.replaceAll("[&]+", "&");
         tmpText = removeStartingAmpersands(tmpText);
         tmpText = removeTrailingAmpersands(tmpText);

         boolean isAllowDupes = true;
         argList.addAll(new ParameterList(tmpText.trim(), isAllowDupes, true, charset));
      }
   }

   // Returns the text without its trailing ampersands: "a=1&&" becomes "a=1". The loop never
   // removes the first character, so a text made only of '&' keeps one.
   private static String removeTrailingAmpersands(String s) {
      if (StrUtil.isEmpty(s)) {
         return s;
      }
      int index = s.length();
      int i = index - 1;
      while ((s.charAt(i) == '&') && i > 0) {
         i--;
         index--;
      }
      return s.substring(0, index);
   }

   // Counts leading '&' characters and cuts them off. "&&a" becomes "a", and a text made only of
   // '&' becomes empty.
   private static String removeStartingAmpersands(String s) {
      String candidate = s;

      if ((candidate == null) || (candidate.length() == 0)) {
         return candidate;
      }

      int index = 0;
      for (int i = 0; ((i + 1 <= candidate.length()) && candidate.substring(i, i + 1).equals("&"));) {
         index += 1;
         i++;
      }
      return candidate.substring(index, candidate.length());
   }

   // go ahead and make some assumptions that we're lookin at a form
   private static boolean looksLikeAForm(String text) {
      // really hope there is not an '=' in the argument list name
      int p = text.indexOf('=');

      int ampersandPosition = text.indexOf('&');

      // an inner ampersand before the first '=' ends the name
      if ( (ampersandPosition > 0 ) && ( (ampersandPosition < p) || (p < 0) ) && (ampersandPosition < text.length() - 1) ) {
            p = ampersandPosition;
      }

      // A body starting with '=' or holding neither character has no name, so it is not treated as
      // a form.
      if (p <= 0) {
         return false; // nothing to find
      }
      String name = text.substring(0, p).trim();
      if (name.length() < 1) {
         return false; // nothing being declared as a posted value
      }

      // An '&' in first position is not picked up as the name's end above, so "&a=1" yields the
      // name "&a", and it is stripped here to "a".
      name = removeStartingAmpersands(name);

      for (int loop = 0; loop < name.length(); loop += 1) {
         // Any character outside the allowed set rejects the body, so "a b=1" is not a form
         // because of the space.
         if (!isValidUrlCharacter(name.charAt(loop))) {
            return false; // this doesn't appear to be a form
         }
      }

      return true;
   }

   // Allows Java identifier characters, which cover letters, digits, '_' and '$', plus the
   // brackets and dot used in names such as "a[0].b".
   private static boolean isValidUrlCharacter(char c) {
      return (Character.isJavaIdentifierPart(c) || (c == '[') || (c == ']') || (c == '.'));
   }

   // A null or zero-length body counts as binary. Otherwise the bytes are decoded with the given
   // charset, or the platform default when none is given, and CommonUtils decides. An unsupported
   // charset falls back to the platform default.
   static boolean looksBinary(byte[] body, String charset) {
      String theText = null;

      try {
         if (body == null) {
            return true;
         }
         theText = StrUtil.isEmpty(charset) ? new String(body) : new String(body, charset);
         return (body.length == 0) || CommonUtils.looksBinary(theText);
      }
      catch (UnsupportedEncodingException ignore) {
         return CommonUtils.looksBinary(new String(body));
      }
   }

   static String getCharsetFromHeader(String contentType) {
      return getCharsetFromHeader(contentType, "UTF-8");
   }

   // Returns the charset only when the parser gives back two parts and the second is non-empty;
   // otherwise null. The one-argument form passes UTF-8 to the parser as its default.
   static String getCharsetFromHeader(String contentType, String defaultCharset) {
      String[] typeInfo = HttpResponseUtils.parseOutContentTypeAndCharset(contentType, defaultCharset);
      if ((typeInfo != null) && (typeInfo.length == 2)) {
         // return the charset that was in the header
         if (!StrUtil.isEmpty(typeInfo[1])) {
            return typeInfo[1];
         }
      }
      return null;
   }

   // Binds a throwaway ServerSocket on the port and closes it right away. Any failure, not only a
   // bind conflict, reports the port as in use.
   static boolean portInUse(int listenPort) {
      try (ServerSocket tempServerSock = new ServerSocket(listenPort)) {
         return false;
      }
      catch (Throwable e) {
         return true;
      }
   }

   // Same as createOfflineSession except for the forUIWizard flag, which decides whether a
   // feedback panel can exist.
   public static RecordingSession createRecordingSession(String name, int listenPort, String targetHost, int targetPort,
                                                         boolean useGateway, boolean useSSL, DataProtocol dataProtocol) {
      return createRecordingSession(new HttpProtocolHandler(true), name, listenPort, targetHost, targetPort, useGateway, useSSL,
                                    dataProtocol);
   }

   public static RecordingSession createOfflineSession(String name, int listenPort, String targetHost, int targetPort,
                                                       boolean useGateway, boolean useSSL, DataProtocol dataProtocol) {
      return createRecordingSession(new HttpProtocolHandler(false), name, listenPort, targetHost, targetPort, useGateway, useSSL,
                                    dataProtocol);
   }

   // Stores each value as text in the config's unparsed fields, then builds the session around
   // this handler and the data protocol.
   private static RecordingSession createRecordingSession(HttpProtocolHandler transportProtocol, String name,
                                                          int listenPort, String targetHost, int targetPort,
                                                          boolean useGateway, boolean useSSL, DataProtocol dataProtocol) {
      HttpTransportProtocolConfiguration config = transportProtocol.getConfig();
      config.setListenPortUnparsed(String.valueOf(listenPort));
      config.setTargetHostUnparsed(targetHost);
      config.setTargetPortUnparsed(String.valueOf(targetPort));
      config.setUseGatewayUnparsed(String.valueOf(useGateway));
      config.setInitiateSSLToServerUnparsed(String.valueOf(useSSL));
      return RecordingSession.createRecordingSession(name, transportProtocol, dataProtocol);
   }

   @Override
   public WizardStep[] getWizardSteps(RecordingWizard wizard, WizardPhase phase) {
      // Supplies the connection panel for configuration and the data panel for finalizing. Any
      // other phase gets null, meaning no steps.
      switch (phase) {
         case CONFIGURATION:
            return new WizardStep[] { new HttpConnectionPanel(wizard, this, getTestExec()) };
         case FINALIZE:
            return new WizardStep[] { new HttpDataPanel(this, getTestExec()) };
         default:
            return null;
      }
   }

   @Override
   public RecorderSelector.SmartWizardStep getSmartWizardStep(RecordingWizard wizard, WizardPhase phase) {
      return phase == WizardPhase.CONFIGURATION ? new HttpConnectionPanel2(wizard, this, getTestExec()) : null;
   }

   @Override
   public HttpTransportProtocolConfiguration getConfig() {
      return (HttpTransportProtocolConfiguration)super.getConfig();
   }

   @Override
   public void setTestExec(TestExec testExec) {
      super.setTestExec(testExec);
      modelBuilder.setTestExec(testExec);
   }

   @Override
   public Component getRecordingFeedbackComponent() {
      return feedback;
   }

   @Override
   public void startRecording(TestExec testExec, TransactionSink txnSink) throws Exception {
      Preconditions.checkNotNull(txnSink);
      this.txnSink = txnSink;
      cleanupResources();
      beginRecordProcess(testExec);
   }

   // True only when no sink is set; then transactions are parsed and added here instead of handed
   // to the sink.
   boolean shouldParseTransactions() {
      return (this.txnSink == null);
   }

   @Override
   protected void beginRecordProcess(TestExec testExec) {
      // The proxy thread is kept for getRecorderThread. Without a feedback panel there is no check
      // that the proxy actually started.
      recorder = new Proxy(this, testExec);
      recorderThread = recorder.startProxy();
      if (feedback != null) {
         // If the proxy is not running, an error is shown and the method returns before the panel
         // is configured.
         if (!recorder.isProxyRunning()) {
            LisaGuiPanel.errorMsg(feedback, VSERecorderAction.TITLE, ModuleVSE.resources.get("HttpProtocolHandler.Error.Start.Proxy")); // only run if we init feedback
            return;
         }
         // The panel is configured with the TestExec passed in when one is given, otherwise with
         // the stored one, and its status names gateway or proxy mode.
         feedback.configureFrom(getConfig(), (testExec != null) ? testExec : getTestExec());
         String gateway = ModuleVSE.resources.get("HttpProtocolHandler.Message.Recording.Gateway");
         String proxy = ModuleVSE.resources.get("HttpProtocolHandler.Message.Recording.Proxy");
         feedback.setStatus(ModuleVSE.resources.get("HttpProtocolHandler.Message.Recording", getConfig().isUseGatewayParsed(testExec) ? gateway : proxy));
      }
   }

   // Hands recorded traffic onward after optional debug tracing of the request and response
   // bodies. In sink mode the request keeps only its charset and binary flags, is desensitized and
   // goes to the sink. Otherwise completeTransaction parses it before addTransaction.
   void postTransaction(Transaction transaction, byte[] requestBody) {
      if (VSE_RECORDER.isDebugEnabled()) {
         VSE_RECORDER.debug("HttpProtocolHandler.postTransaction(): Request:" + transaction.getRequest().getBodyAsString());
         if (transaction.getResponses() != null && transaction.getResponses().size() > 0) {
            VSE_RECORDER.debug("HttpProtocolHandler.postTransaction(): Responses: " + transaction.getResponses().size());
            for (int i=0; i<transaction.getResponses().size(); i++) {
               VSE_RECORDER.debug("HttpProtocolHandler.postTransaction(): Response " + i + ":" +transaction.getResponses().get(i).getBodyAsString());
            }
         }
      }
      if (!shouldParseTransactions()) {
         Request req = transaction.getRequest();
         // set charset and binary flag from the raw body, then hand the bare transaction to the sink
         setCharsetAndBinaryFromRawBody(req, requestBody);
         // An empty or missing body would be judged binary by looksBinary, so it is forced back to
         // text here.
         if (requestBody == null || requestBody.length == 0) {
            req.setBinary(false);
         }
         // Metadata, arguments and attributes are cleared before desensitize and handoff, so the
         // sink never receives them.
         req.getMetaData().clear();
         req.getArguments().clear();
         req.getAttributes().clear();

         desensitize(transaction);
         this.txnSink.addTransaction(transaction);
         return;
      }

      completeTransaction(transaction, requestBody);

      if (VSE_RECORDER.isDebugEnabled()) {
         VSE_RECORDER.debug("HttpProtocolHandler.postTransaction(): completeTransaction done");
      }
      addTransaction(transaction);
      if (VSE_RECORDER.isDebugEnabled()) {
         VSE_RECORDER.debug("HttpProtocolHandler.postTransaction(): addTransaction done");
      }
   }

   // Recording path; desensitizing is always on here.
   void completeTransaction(Transaction transaction, byte[] requestBody) {
      completeTransaction(transaction, requestBody, true);
   }

   // Order matters. The cookie check reads only metadata. applyRequestBody needs the operation to
   // detect POST. updateBasePath reads the URI pseudo-header. Desensitizing runs last, after the
   // body and arguments are in place.
   private void completeTransaction(Transaction transaction, byte[] requestBody, boolean desensitize) {
      checkForCookieSession(transaction.getRequest(), false);
      applyRequestBody(transaction.getRequest(), requestBody);
      updateBasePath(transaction.getRequest());
      updateResponseMetaData(transaction.getResponses());
      if (desensitize) {
         desensitize(transaction);
      }
   }

   @Override
   public void adjustImportedTransaction(Transaction transaction) {
      Request req = transaction.getRequest();
      completeTransaction(transaction, req.getBodyAsByteArray(), false);
      super.adjustImportedTransaction(transaction);
   }

   // Replaces any recorded Date header value with the {{=httpNow()}} expression. Responses without
   // a Date header get none.
   private void updateResponseMetaData(List<Response> responses) {
      for (Response response : responses) {
         if (response.getMetaData().containsKey("Date")) {
            response.getMetaData().removeParameter("Date");
            response.getMetaData().put("Date", "{{=httpNow()}}");
         }
      }
   }

   // Cuts the URI at '?', or at the last '#' when there is no query. The first URI seen becomes
   // the base path. Each later URI shrinks it to the common prefix ending at a '/'. Base
   // "/api/v1/users" against "/api/v2/x" first differs at index 6, and the last shared '/' is at
   // 4, so the base path becomes "/api".
   private void updateBasePath(Request request) {
      if (request == null) {
         log.warn("Can not determine the base path of a null/missing request!");
         return;
      }

      String uri = request.getMetaData().get(URI_HEADER);

      if (uri == null) {
         // A request missing the URI pseudo-header still counts, as "/".
         log.warn(String.format("Request with ID=%s does not contain the original URI in its meta (missing a '%s' entry) - defaulting to '/' as the URI", request.getId(), URI_HEADER));
         uri = "/";
      }
      int questionMarkIndex = uri.indexOf("?");
      int poundMarkIndex = uri.lastIndexOf("#");

      if (questionMarkIndex != -1) {
         uri = uri.substring(0, questionMarkIndex);
      }
      else if (poundMarkIndex != -1) {
         uri = uri.substring(0, poundMarkIndex);
      }

      HttpTransportProtocolConfiguration config = getConfig();
      if (config.getBasePathUnparsed() != null) {
         int lastSlash = 0;
         String basePath = config.getBasePathParsed(getTestExec());
         for (int i = 0; i < Math.min(uri.length(), basePath.length()); i++) {
            char ch1 = uri.charAt(i);
            char ch2 = basePath.charAt(i);
            if (ch1 != ch2) {
               break;
            }

            if (ch1 == '/') {
               lastSlash = i;
            }

            // When the whole base path matches, its full length is kept, so base "/api" against
            // "/api/x" stays "/api".
            if (i == basePath.length() - 1) {
               lastSlash = i + 1;
            }
         }

         // With no shared prefix, lastSlash is 0 and the first character of the base path is kept,
         // which is "/" for rooted paths. The comparison uses the parsed value, but the result is
         // stored as the unparsed one.
         config.setBasePathUnparsed(basePath.substring(0, Math.max(lastSlash, 1)));
      }
      else {
         config.setBasePathUnparsed(uri);
      }
   }

   @Override
   public RequestOperationValidationStyle getRequestOperationValidationStyle() {
      // OPEN validation style, with the standard HTTP method names as the list of known
      // operations.
      return RequestOperationValidationStyle.OPEN;
   }

   @Override
   public String[] getRequestOperations() {
      return HTTPTransaction.HTTP_REQUEST_METHODS;
   }

   @Override
   protected void markStarterToken(Transaction transaction, Marker marker) {
      if (transaction.getResponses() == null || transaction.getResponses().size() == 0) {
         throw new IllegalArgumentException("Transaction:" + transaction.getId() + " doesn't have any response.");
      }

      Response response = transaction.getResponses().get(0);
      String contentType = response.getMetaData().get("Content-Type");
      boolean ignore = (contentType != null) && contentType.startsWith(IMAGE_PREFIX) ||
                       CSS_STYLE_SHEET.equals(contentType);
      marker.setForceStateless(ignore);

      if (!ignore) {
         String token = StringUtils.EMPTY;
         if (response.getMetaData().size() > 0) {
            token = findTokenInSetCookie(response);
            if (StringUtils.isEmpty(token)) {
               token = findTokenInRedirect(response);
            }
         }

         if (StringUtils.isEmpty(token)) {
            token = findTokenInBody(response);
         }

         if (StringUtils.isNotEmpty(token)) {
            marker.setToken(null, null, null, token);
         }
      }
   }

   // Returns the JSESSIONID value from the first Set-Cookie header that holds one, cut at the next
   // ';'. "JSESSIONID=abc; Path=/" gives "abc". The header name and marker are matched with exact
   // case.
   private String findTokenInSetCookie(Response response) {
      // first look in the Set-Cookie header
      for (Parameter meta: response.getMetaData()) {
         if (SET_COOKIE_HEADER.equals(meta.getKey())) {
            String cookieData = meta.getValue();
            int p = cookieData.indexOf(TOKEN_SESSION_MARKER);
            if (p >= 0) {
               int q = cookieData.indexOf(';', p);
               if (q < 0) {
                  q = cookieData.length();
               }
               return cookieData.substring(p + TOKEN_SESSION_MARKER.length(), q);
            }
         }
      }
      return null;
   }

   // Redirects are found from the first three characters of the status: 301, 302, 303 and 307. The
   // token comes from ";jsessionid=" in Location, up to '?' or the end. "/app;jsessionid=XYZ?a=1"
   // gives "XYZ", because p moves past the ';' and then past the 11-character marker.
   private String findTokenInRedirect(Response response) {
      // next, look for a Location redirect header
      String responseCode = response.getMetaData().get(HttpProtocolHandler.RESPONSE_CODE_HEADER);
      if (responseCode != null) {
         // could use startsWith but this is a little better on the CPU and memory
         char x = responseCode.charAt(0);
         char y = responseCode.charAt(1);
         char z = responseCode.charAt(2);

         // redirect codes 301, 302, 303 and 307
         if (x == '3' && y == '0' && "1237".indexOf(z) >= 0) {
            String newUrl = response.getMetaData().get("Location");
            int p = newUrl.indexOf(";" + TOKEN_SESSION_MARKER.toLowerCase()); // ";jsessionid="
            if (p >= 0) {
               p += 1;
               int q = newUrl.indexOf('?', p);
               if (q < 0) {
                  q = newUrl.length();
               }
               return newUrl.substring(p + TOKEN_SESSION_MARKER.length(), q);
            }
         }
      }
      return null;
   }

   // Text bodies only. The value after the first lower-case "jsessionid=" runs to the nearest ';'
   // or '"', or to the body end. `href="/a;jsessionid=Q1"` gives "Q1", and an empty value returns
   // null.
   private String findTokenInBody(Response response) {
      // and finally search through the response body for cookies
      if (!response.isBinary()) {
         String body = response.getBodyAsString();
         if (!StrUtil.isEmpty(body)) {
            int p = body.indexOf(TOKEN_SESSION_MARKER.toLowerCase()); // "jsessionid="
            if (p >= 0) {
               int q1 = body.indexOf(';', p);
               int q2 = body.indexOf('\"', p);
               int q = body.length();
               p += TOKEN_SESSION_MARKER.length();
               if (q1 >= 0 || q2 >= 0) {
                  q = Math.min((q1 < 0) ? q : q1, (q2 < 0) ? q : q2);
               }
               if (q - p > 0) {
                  return body.substring(p, q);
               }
            }
         }
      }
      return null;
   }

   @Override
   protected void endRecordProcess() {
      if (recorder != null) {
         recorder.stopProxy();
      }
      recorder = null;
      txnSink = null;
      if (feedback != null) {
         feedback.setStatus(ModuleVSE.resources.get("HttpProtocolHandler.Message.Not.Recording"));
      }
   }

   @Override
   public void applyStructure(List<Transaction> transactions) {
      // Runs only when structuring is enabled, transactions are not all stateless, and no data
      // protocols are set.
      if (getConfig().isDoApplyStructureParsed(getTestExec()) && !isTreatAllAsStateless() &&
          (getDataProtocols(true).size() == 0)) {
         Transaction txn;

         // Walks from the last transaction down to index 1; the first is never moved. Walking
         // backward means a transaction's own children are attached before it is moved under its
         // parent. Removing an element at index does not shift the earlier elements being
         // searched.
         for (int index = transactions.size() - 1; index > 0; index -= 1) {
            txn = transactions.get(index);

            // wired in now to make sense for HTTP only
            String referrerValue = getReferrerValue(txn);
            // Only earlier transactions are searched, and the nearest match wins, so a page
            // requested twice adopts the child of its later request.
            Transaction ref =
                  (referrerValue == null) ? null : findReferringTransaction(transactions.subList(0, index), referrerValue);
            if (ref != null) {
               // ok we found the link so now remove the child from og txn list. mv to parents suggestedChildren
               transactions.remove(index);
               addSuggestedChild(ref, txn);
               // The parent may again become current. The child declines to be current only when
               // it has no suggested children of its own.
               ref.setDeclineBeingCurrent(false);
               txn.setDeclineBeingCurrent(getSuggestedChildCount(txn) == 0);
            }
         }
      }
   }

   private void addSuggestedChild(Transaction parent, Transaction child) {
      // Creates the suggested-children list on first use; later children are added in the order
      // they are found.
      List<Transaction> suggested = parent.getSuggestedChildren();

      if (suggested == null) {
         parent.setSuggestedChildren(suggested = new LinkedList<Transaction>());
      }
      suggested.add(child);
   }

   private int getSuggestedChildCount(Transaction transaction) {
      List<Transaction> suggested = transaction.getSuggestedChildren();

      return (suggested == null) ? 0 : suggested.size();
   }

   private String getReferrerValue(Transaction transaction) {
      Request request = transaction.getRequest();
      String value = request.getMetaData().get(REFERRER_HEADER_1);

      if (value == null) {
         value = request.getMetaData().get(REFERRER_HEADER_2);
      }
      if (value != null) {
         int q = value.indexOf('?');
         if (q >= 0) {
            value = value.substring(0, q);
         }
         int p = value.indexOf(';');
         if (p >= 0) {
            value = value.substring(0, p);
         }
      }
      return value;
   }

   private Transaction findReferringTransaction(List<Transaction> list, String referrerValue) {
      Transaction transaction;

      for (int loop = list.size() - 1; loop >= 0; loop -= 1) {
         transaction = list.get(loop);
         if (isReferrer(transaction, referrerValue)) {
            return transaction;
         }
      }
      return null;
   }

   private boolean isReferrer(Transaction transaction, String referrerValue) {
      String self = transaction.getRequest().getMetaData().get(URI_HEADER);

      if ((self == null) || (referrerValue == null)) {
         return (false);
      }
      if (self.equals(referrerValue)) {
         return (true);
      }
      if (referrerValue.startsWith(PROTOCOL)) {
         referrerValue = stripHost(referrerValue);
      }
      else if (self.startsWith(PROTOCOL)) {
         self = stripHost(self);
      }
      return self.equals(referrerValue);
   }

   private static String stripHost(String uri) {
      if (uri.startsWith(PROTOCOL)) {
         int p = uri.indexOf("//");
         if (p < 0) {
            return uri;
         }
         p += 2;
         p = uri.indexOf('/', p);
         return (p < 0) ? "/" : uri.substring(p);
      }
      return uri;
   }

   @Override
   protected Response createUnknownConversationalResponse() {
      return create404Response();
   }

   @Override
   protected Response createUnknownStatelessResponse() {
      return create404Response();
   }

   private Response create404Response() {

      // Both unknown-conversation and unknown-stateless lookups answer with this fixed 404 built
      // from META404 and the localized body text.
      return Response.createFixedResponse(META404, false, NOT_FOUND_RESPONSE_BODY);
   }

   // Answer for a matched transaction that has no recorded response: status 500, text/html, and a
   // localized text body.
   static Response createMissingResponseResponse() {
      Response response = new Response();
      setResponseHeaders(response, 500); // this is because its missing from the repository
      setResponseContentType(response, "text/html");
      response.setBinary(false);
      response.setBody(MISSING_RESPONSE_RESPONSE_BODY);
      return response;
   }

   @Override
   public Response createEmptyResponse() {
      Response response = new Response();
      setResponseHeaders(response, 200);
      return response;
   }

   private static void setResponseHeaders(Response response, int responseCode) {
      setResponseCode(response, responseCode);
      HttpResponseMetaDataUtil.addMandatoryMetaData(response.getMetaData());
   }

   public static void setResponseCode(Response response, int responseCode) {
      HttpResponseMetaDataUtil.setResponseCode(response.getMetaData(), responseCode);
   }

   // Updates an existing Content-Type entry in place, so repeated calls do not add a second
   // header.
   public static void setResponseContentType(Response response, String contentType) {
      ParameterList metaData = response.getMetaData();
      if (metaData.containsKey("Content-Type")) {
         metaData.getParameter("Content-Type").setValue(contentType);
      }
      else {
         metaData.put("Content-Type", contentType);
      }
   }

   // Builds "HTTP-Response-Code=404&HTTP-Response-Code-Text=" followed by the status text that
   // CommTrans returns, in the '&'-joined form the ParameterList constructor reads.
   public static String getResponseCodeMeta(int responseCode) {
      return new StringBuilder().append(RESPONSE_CODE_HEADER).append("=")
                                .append(String.valueOf(responseCode)).append("&")
                                .append(HttpProtocolHandler.RESPONSE_TEXT_HEADER).append("=")
                                .append(CommTrans.getResponseText(responseCode))
                                .toString();
   }

   public static String getResponseContentType(String contentType) {
      return "Content-Type=" + contentType;
   }

   @Override
   public TestNode createListenStep(TestCase testCase) {
      return modelBuilder.createListenStep(testCase);
   }

   @Override
   public TestNode createLiveInvocationStep(TestCase testCase) {
      return modelBuilder.createLiveInvocationStep(testCase);
   }

   @Override
   public TestNode createRespondStep(TestCase testCase) {
      return modelBuilder.createRespondStep(testCase);
   }

   @Override
   public void updateModel(TestCase tc) {
      modelBuilder.updateModel(tc);
   }

   @Override
   public void updateRecordingDetails(TestCase vsm, VSRecordingDetails details) {
      if (details == null) {
         details = new VSRecordingDetails();
      }
      details.getArtifactGenerationParams().setBasePath(getConfig().getBasePathUnparsed());

      HttpGatewayProtocolConfig protocol =
            details.getTransportProtocol() != null ? (HttpGatewayProtocolConfig)details.getTransportProtocol() : new HttpGatewayProtocolConfig();

      HttpEndpointConfig recordingEndpoint =
            protocol.getRecordingEndpoint() != null ? protocol.getRecordingEndpoint() : new HttpEndpointConfig(false);
      // A listen host of "*" or null is exported as "All", which configureFromPortal turns back
      // into null.
      recordingEndpoint.setHost(String.valueOf((!"*".equalsIgnoreCase(getConfig().getListenHostParsed(getTestExec())) &&
                                        (getConfig().getListenHostParsed(getTestExec()) != null)) ? getConfig().getListenHostParsed(getTestExec()) : "All"));
      recordingEndpoint.setPort(getConfig().getListenPortParsed(getTestExec()));
      recordingEndpoint.setUseSSL(Boolean.valueOf(getConfig().getExpectSSLFromClientsUnparsed()));

      // A keystore is attached only when SSL is on and a keystore path is set. Its file name comes
      // from the unparsed path and its local name from the parsed one. Its bytes are
      // Base64-encoded only if that local file exists, and the first alias is used. The keystore
      // password is also used as the alias password.
      if (recordingEndpoint.isUseSSL() && getConfig().getClientFacingKeyStoreFileUnparsed() != null) {
         KeystoreConfig keystoreConfig = new KeystoreConfig();
         File keystoreFile = new File(getConfig().getClientFacingKeyStoreFileUnparsed());
         keystoreConfig.setFilename(keystoreFile.getName());
         keystoreConfig.setLocalFilename(getConfig().getClientFacingKeyStoreFileParsed(getTestExec()));
         if (keystoreConfig.getLocalFilename() != null) {
            File keystoreLocalFile = new File(keystoreConfig.getLocalFilename());
            if (keystoreLocalFile.exists()) {
               String keystoreBytes = Base64.encodeFromFile(keystoreLocalFile.getAbsolutePath());
               keystoreConfig.setBytes(keystoreBytes);
            }
         }
         keystoreConfig.setKeystorePassword(getConfig().getClientFacingKeyStorePasswordParsed(getTestExec()));
         List<String> aliases = keystoreConfig.getAliases();
         if (aliases != null && aliases.size() > 0) {
            keystoreConfig.setAlias(aliases.get(0));
         }
         keystoreConfig.setAliasPassword(getConfig().getClientFacingKeyStorePasswordParsed(getTestExec()));

         // Only the client-facing endpoint carries a client-authentication type; the target
         // endpoint below gets the same keystore handling without it.
         recordingEndpoint.setSSLClientAuthType(SSLClientAuthType.getType(getConfig().getSSLClientAuthTypeUnparsed()));
         recordingEndpoint.setKeystoreConfig(keystoreConfig);
      }
      protocol.setRecordingEndpoint(recordingEndpoint);

      HttpEndpointConfig targetEndpoint =
            protocol.getTargetEndpoint() != null ? protocol.getTargetEndpoint() : new HttpEndpointConfig(true);
      targetEndpoint.setHost(getConfig().getTargetHostParsed(getTestExec()));
      targetEndpoint.setPort(getConfig().getTargetPortParsed(getTestExec()));
      targetEndpoint.setUseSSL(Boolean.valueOf(getConfig().getInitiateSSLToServerUnparsed()));

      if (targetEndpoint.isUseSSL() && getConfig().getServerFacingKeyStoreFileUnparsed() != null) {
         KeystoreConfig keystoreConfig = new KeystoreConfig();
         File keystoreFile = new File(getConfig().getServerFacingKeyStoreFileUnparsed());
         keystoreConfig.setFilename(keystoreFile.getName());
         keystoreConfig.setLocalFilename(getConfig().getServerFacingKeyStoreFileParsed(getTestExec()));
         if (keystoreConfig.getLocalFilename() != null) {
            File keystoreLocalFile = new File(keystoreConfig.getLocalFilename());
            if (keystoreLocalFile.exists()) {
               String keystoreBytes = Base64.encodeFromFile(keystoreLocalFile.getAbsolutePath());
               keystoreConfig.setBytes(keystoreBytes);
            }
         }
         keystoreConfig.setKeystorePassword(getConfig().getServerFacingKeyStorePasswordParsed(getTestExec()));
         List<String> aliases = keystoreConfig.getAliases();
         if (aliases != null && aliases.size() > 0) {
            keystoreConfig.setAlias(aliases.get(0));
         }
         keystoreConfig.setAliasPassword(getConfig().getServerFacingKeyStorePasswordParsed(getTestExec()));

         targetEndpoint.setKeystoreConfig(keystoreConfig);
      }

      protocol.setTargetEndpoint(targetEndpoint);

      details.setTransportProtocol(protocol);
   }

   @Override
   public VSTransportRecorder getTransportRecorder() {
      return this;
   }

   @Override
   public JSONSerializer getJSONSerializer() {
      return new HttpProtocolJsonSerializer(getConfig(), super.getBaseJSONSerializer(), getTestExec());
   }

   @Override
   public void initialize(Element element) {
      super.initialize(element);
      getConfig().setListenHostUnparsed(XMLUtils.findChildGetItsText(element, LISTEN_HOST_TAG));
      getConfig().setListenPortUnparsed(XMLUtils.findChildGetItsText(element, LISTEN_PORT_TAG));
      getConfig().setTargetPortUnparsed(XMLUtils.findChildGetItsText(element, TARGET_PORT_TAG));
      getConfig().setTargetHostUnparsed(XMLUtils.findChildGetItsText(element, TARGET_HOST_TAG));
      getConfig().setUseGatewayUnparsed(XMLUtils.findChildGetItsText(element, USE_GATEWAY_TAG));
      getConfig().setHostHeaderPassThroughUnparsed(XMLUtils.findChildGetItsText(element, HOST_HEADER_PASS_THROUGH_TAG));

      Element sslElement = XMLUtils.findChildElement(element, SSL_TAG);
      if (sslElement != null) {
         getConfig().setInitiateSSLToServerUnparsed(sslElement.getAttribute(TO_SERVER_ATTR));
         getConfig().setServerFacingKeyStoreFileUnparsed(XMLUtils.findChildGetItsText(element, SSL_CLIENT_KEYSTORE_FILE_TAG));
         getConfig().setServerFacingKeyStorePasswordUnparsed(XMLUtils.findEncryptedChildGetItsText(element,
                                                                                                   SSL_CLIENT_KEYSTORE_PW_TAG_ENC,
                                                                                                   SSL_CLIENT_KEYSTORE_PW_TAG));

         getConfig().setExpectSSLFromClientsUnparsed(sslElement.getAttribute(TO_CLIENT_ATTR));
         getConfig().setSSLClientAuthTypeUnparsed(sslElement.getAttribute(SSL_CLIENT_AUTH_TYPE_ATTR));
         getConfig().setClientFacingKeyStoreFileUnparsed(XMLUtils.findChildGetItsText(element, SSL_SERVER_KEYSTORE_FILE_TAG));
         getConfig().setClientFacingKeyStorePasswordUnparsed(XMLUtils.findEncryptedChildGetItsText(element,
                                                                                                   SSL_SERVER_KEYSTORE_PW_TAG_ENC,
                                                                                                   SSL_SERVER_KEYSTORE_PW_TAG));
      }

      getConfig().setBasePathUnparsed(XMLUtils.findChildGetItsText(element, BASE_PATH_TAG));
      // Anything other than a case-insensitive "true" is stored as false, including a missing tag.
      getConfig().setNeedSeparateBindUnparsed(String.valueOf("true".equalsIgnoreCase(XMLUtils.findChildGetItsText(element,
                                                                                                                 SEPARATE_BIND_TAG))));
   }

   @Override
   public void writeSubXML(PrintWriter out) {
      super.writeSubXML(out);

      XMLUtils.streamTagAndChild(out, LISTEN_HOST_TAG, getConfig().getListenHostUnparsed());
      XMLUtils.streamTagAndChild(out, LISTEN_PORT_TAG, getConfig().getListenPortUnparsed());
      XMLUtils.streamTagAndChild(out, TARGET_HOST_TAG, getConfig().getTargetHostUnparsed());
      XMLUtils.streamTagAndChild(out, TARGET_PORT_TAG, getConfig().getTargetPortUnparsed());
      XMLUtils.streamTagAndChild(out, USE_GATEWAY_TAG, getConfig().getUseGatewayUnparsed());
      XMLUtils.streamTagAndChild(out, HOST_HEADER_PASS_THROUGH_TAG, getConfig().getHostHeaderPassThroughUnparsed());

      // A LinkedHashMap keeps the ssl attributes in a fixed order: toClient, sslClientAuthType,
      // toServer.
      Map<String, String> attrs = new LinkedHashMap<String, String>();
      attrs.put(TO_CLIENT_ATTR, getConfig().getExpectSSLFromClientsUnparsed());
      attrs.put(SSL_CLIENT_AUTH_TYPE_ATTR, getConfig().getSSLClientAuthTypeUnparsed());
      attrs.put(TO_SERVER_ATTR, getConfig().getInitiateSSLToServerUnparsed());
      XMLUtils.streamOpenTag(out, SSL_TAG, attrs, false);

      XMLUtils.streamTagAndChild(out, SSL_CLIENT_KEYSTORE_FILE_TAG, getConfig().getServerFacingKeyStoreFileUnparsed());
      XMLUtils.streamTagAndEncryptedChild(out, SSL_CLIENT_KEYSTORE_PW_TAG_ENC, SSL_CLIENT_KEYSTORE_PW_TAG,
                                               getConfig().getServerFacingKeyStorePasswordUnparsed());
      XMLUtils.streamTagAndChild(out, SSL_SERVER_KEYSTORE_FILE_TAG, getConfig().getClientFacingKeyStoreFileUnparsed());
      XMLUtils.streamTagAndEncryptedChild(out, SSL_SERVER_KEYSTORE_PW_TAG_ENC, SSL_SERVER_KEYSTORE_PW_TAG,
                                                  getConfig().getClientFacingKeyStorePasswordUnparsed());

      XMLUtils.streamTagAndChild(out, BASE_PATH_TAG, getConfig().getBasePathUnparsed());
      // The separate-bind tag is written only when true, since initialize reads a missing tag as
      // false.
      if (getConfig().isNeedSeparateBindParsed(getTestExec())) {
         XMLUtils.streamTagAndChild(out, SEPARATE_BIND_TAG, "true");
      }
   }

   @Override
   @SuppressWarnings("unchecked")
   public <T> T adaptTo(Class<T> adapterType) {
      // Each call returns a new consumer, so each stream session gets its own Coordinator and
      // buffer. Unsupported types get null.
      if (adapterType == InputStreamConsumer.class || adapterType == PCAPInputStreamConsumer.class) {
         return (T)new HttpInputStreamConsumer();
      }
      else if (adapterType == RequestResponseUpdater.class) {
         return (T)new HttpRRPairProcessor(this, getTestExec());
      }

      return null;
   }

   // Feeds raw captured streams into a Coordinator. start must come before processInputStreams,
   // and finish ends the use. The request stream is read to its end before the response stream.
   private class HttpInputStreamConsumer implements PCAPInputStreamConsumer {
      private Coordinator coordinator;
      private boolean isSecure;
      private byte[] byteArray;

      @Override
      public void start() {
         coordinator = new Coordinator(HttpProtocolHandler.this, getTestExec());
         // SSL is taken from the client-facing setting, and a 16 KiB buffer is reused for every
         // read.
         isSecure = Boolean.valueOf(getConfig().getExpectSSLFromClientsUnparsed());
         byteArray = new byte[1024 * 16];
      }

      @Override
      public void processInputStreams(InputStream requestStream, InputStream responseStream) throws IOException {
         processInputStream(requestStream, true);
         processInputStream(responseStream, false);
      }

      protected void processInputStream(InputStream input, boolean isRequestStream) throws IOException {
         int length = 0;
         while (length != -1) {
            // Zero-length reads are skipped, and only the bytes read are passed on; the loop stops
            // at end of stream.
            length = input.read(byteArray);

            if (length > 0) {
               if (isRequestStream)
                  coordinator.handleRequestChunk(byteArray, length, isSecure);
               else
                  coordinator.handleResponseChunk(byteArray, length);
            }
         }
      }

      @Override
      public void finish() {
         coordinator.cleanup();
         coordinator = null;
         byteArray = null;
      }

      @Override
      public String getHost() {
         return getConfig().getTargetHostUnparsed();
      }

      @Override
      public int getPort() {
         // Parses the stored target port text, so a non-numeric value raises
         // NumberFormatException.
         return Integer.parseInt(getConfig().getTargetPortUnparsed());
      }
   }

   @Override
   public void configureFromPortal(VSRecordingDetails details, File keystoreDir) throws UnrecoverableKeyException,
                                                                                        CertificateException,
                                                                                        NoSuchAlgorithmException,
                                                                                        KeyStoreException, IOException {
      HttpTransportProtocolConfiguration config = getConfig();
      ArtifactGeneration genParams = details.getArtifactGenerationParams();

      config.setAllowingDupTxnsUnparsed(String.valueOf(genParams.isAllowDuplicateSpecificTransactions()));
      config.setAsObjectUnparsed(String.valueOf(genParams.isEfficientStyle()));
      config.setBasePathUnparsed(((genParams.getBasePath() == null) || (genParams.getBasePath().trim().length() == 0)) ? "/" :
                                 genParams.getBasePath());
      config.setNeedSeparateBindUnparsed(String.valueOf(false));
      config.setExportFileUnparsed(genParams.getExportFile());

      TransportProtocolConfig protocol = details.getTransportProtocol();
      if (VSE_RECORDER.isDebugEnabled()) {
         VSE_RECORDER.debug("VSRecordingSession.updateTransportProtocolConfig(): top level config done");
      }

      if (protocol != null && "HTTP_GATEWAY".equalsIgnoreCase(protocol.getProtocolId())) {
         HttpGatewayProtocolConfig httpConfig = (HttpGatewayProtocolConfig)protocol;
         config.setUseGatewayUnparsed(String.valueOf(true));
         config.setHostHeaderPassThroughUnparsed(String.valueOf(httpConfig.isAllowModifyHostHeader()));
         config.setDesensitizeUnparsed(String.valueOf(httpConfig.isDeidentifyTxn()));
         config.setAllAreStatelessUnparsed(String.valueOf(httpConfig.isStatelessTxns()));

         HttpEndpointConfig recordingEndPoint = httpConfig.getRecordingEndpoint();
         if (recordingEndPoint == null) {
            recordingEndPoint = new HttpEndpointConfig(false);
         }
         // The "All" host becomes null, the inverse of updateRecordingDetails.
         config.setListenHostUnparsed("All".equalsIgnoreCase(recordingEndPoint.getHost()) ? null : recordingEndPoint.getHost());
         config.setListenPortUnparsed(String.valueOf(recordingEndPoint.getPort()));
         config.setExpectSSLFromClientsUnparsed(String.valueOf(recordingEndPoint.isUseSSL()));
         if (recordingEndPoint.isUseSSL()) {
            // Keystore files are updated and checked only when a keystore directory is given.
            if (keystoreDir != null) {
               recordingEndPoint.updateLocalKeystore(keystoreDir);
            }

            KeystoreConfig keystoreConfig = recordingEndPoint.getKeystoreConfig();
            if (keystoreConfig != null) {
               if (keystoreDir != null) {
                  keystoreConfig.validate();
               }
               config.setClientFacingKeyStoreFileUnparsed(ProjectManager.convertFileToUseRelativeProjectPath(keystoreConfig.getLocalFilename()));
               config.setClientFacingKeyStorePasswordUnparsed(keystoreConfig.getPassword());
               config.setAliasUnparsed(keystoreConfig.getAlias());
            }
            else {
               // With no keystore config, the environment's client keystore is used only when a
               // keystore directory was given; otherwise the fields are cleared.
               config.setClientFacingKeyStoreFileUnparsed(keystoreDir == null ? null : Environment.getClientKeyStorePath());
               config.setClientFacingKeyStorePasswordUnparsed(keystoreDir == null ? null : Environment.getClientKeyStorePassword());
               config.setAliasUnparsed(null);
            }

            config.setSSLClientAuthTypeUnparsed(recordingEndPoint.getSSLClientAuthType().getType());
         }

         HttpEndpointConfig targetEndpoint = httpConfig.getTargetEndpoint();
         if (targetEndpoint == null) {
            targetEndpoint = new HttpEndpointConfig(true);
         }
         if (VSE_RECORDER.isDebugEnabled()) {
            VSE_RECORDER.debug("VSRecordingSession.updateTransportProtocolConfig(): targethost:targetport "
                               + String.valueOf(targetEndpoint.getHost()) + ":" + String.valueOf(targetEndpoint.getPort()));
         }
         config.setTargetHostUnparsed(String.valueOf(targetEndpoint.getHost()));
         config.setTargetPortUnparsed(String.valueOf(targetEndpoint.getPort()));
         config.setInitiateSSLToServerUnparsed(String.valueOf(targetEndpoint.isUseSSL()));
         if (targetEndpoint.isUseSSL()) {
            if (keystoreDir != null) {
               targetEndpoint.updateLocalKeystore(keystoreDir);
            }

            KeystoreConfig keystoreConfig = targetEndpoint.getKeystoreConfig();
            if (keystoreConfig != null) {
               if (keystoreDir != null) {
                  keystoreConfig.validate();
               }
               config.setServerFacingKeyStoreFileUnparsed(ProjectManager.convertFileToUseRelativeProjectPath(keystoreConfig.getLocalFilename()));
               config.setServerFacingKeyStorePasswordUnparsed(keystoreConfig.getPassword());
               config.setServerFacingAliasUnparsed(keystoreConfig.getAlias());
            }
            else {
               config.setServerFacingKeyStoreFileUnparsed(null);
               config.setServerFacingKeyStorePasswordUnparsed(null);
               config.setServerFacingAliasUnparsed(null);
            }
         }
      }

      if (VSE_RECORDER.isDebugEnabled()) {
         VSE_RECORDER.debug("VSRecordingSession.updateTransportProtocolConfig(): all done");
      }
   }

   @Override
   public void configureFromPortalForFinish(VSRecordingDetails details) throws UnrecoverableKeyException,
                                                                               CertificateException,
                                                                               NoSuchAlgorithmException, KeyStoreException,
                                                                               IOException {
      // Passes no keystore directory, so no local keystore is updated or validated and a missing
      // client-facing keystore config leaves the fields null.
      configureFromPortal(details, null);
   }

   @Override
   public void recordingStopped(TransportProtocolConfig config) {
   }

   @Override
   public List<String> getExtraFiles() {
      List<String> extraFiles = new ArrayList<String>();
      if (getConfig() != null && getConfig().getClientFacingKeyStoreFileUnparsed() != null) {
         extraFiles.add(getConfig().getClientFacingKeyStoreFileUnparsed());
      }
      if (getConfig() != null && getConfig().getServerFacingKeyStoreFileUnparsed() != null) {
         extraFiles.add(getConfig().getServerFacingKeyStoreFileUnparsed());
      }
      return extraFiles;
   }
}
