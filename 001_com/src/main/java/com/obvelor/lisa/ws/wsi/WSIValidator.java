package com.obvelor.lisa.ws.wsi;

import com.obvelor.lisa.dynexec.axis.WebServiceNode;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.wsi.WSIException;
import org.wsi.WSIFileNotFoundException;
import org.wsi.test.ToolInfo;
import org.wsi.test.analyzer.Analyzer;
import org.wsi.test.analyzer.BasicProfileAnalyzer;
import org.wsi.test.document.DocumentFactory;
import org.wsi.test.log.LogWriter;
import org.wsi.test.log.MessageEntry;
import org.wsi.test.monitor.config.MonitorConfig;
import org.wsi.test.report.impl.ReportImpl;
import org.wsi.util.MessageList;
import org.wsi.util.Utils;
import org.wsi.util.WSIProperties;
import org.wsi.wsdl.WSDLDocument;

/**
 * Interface to the WSI Library
 */
public class WSIValidator {
   /**
    * Logger name is a literal string, so renaming the class does not change the log category.
    */
   private static final Log log = LogFactory.getLog("com.obvelor.lisa.ws.wsi.WSIValidator");
   private static URL tadURL;
   public static final String LISA_WS_WSI_BP11_TAD_URL = "lisa.ws.wsi.bp11.tad.url";


   static {
      // tell the wsi library to use our version of the DocumentFactory
      System.setProperty("wsi.document.factory", "com.obvelor.lisa.ws.wsi.WSIDocumentFactoryImpl");

      // set the location of the tad file
      tadURL = ClassLoader.getSystemResource("common/profiles/BasicProfile_1.1_TAD.xml");
      // A missing TAD resource is not an error here; analyzeWSDL0 throws on every call instead, so
      // the class still loads.
      if (tadURL != null) {
         System.out.println(ModuleWS.resources.get("autogen.ws.wsi.WSIValidator.str.0", new String[] { tadURL.toString() }));
         log.debug("setting TAD file location to " + tadURL.toString());
      }

      // set the locations of various schemas
      String props[][] = {
               {"common/schemas/XMLSchema.xsd", "wsi.analyzer.xmlschema.schema"},
               {"common/schemas/soapEnvelope.xsd", "wsi.analyzer.soap.schema"},
               {"common/schemas/wsdl11.xsd", "wsi.analyzer.wsdl.schema"},
               {"common/schemas/wsdlsoap.xsd", "wsi.analyzer.wsdlsoap.schema"},
               {"common/schemas/wsdlSoap.xsd", "wsi.analyzer.wsdlsoap.schema"}
      };
      // Both the lowercase and camel-case wsdlsoap schema rows set the same property, so when both
      // resources exist the later row wins.
      for (int i = 0; i < props.length; i++) {
         String defXmlSchema = props[i][0];
         String propXmlSchema = props[i][1];
         URL url = ClassLoader.getSystemResource(defXmlSchema);
         if (url != null) {
            System.out.println(ModuleWS.resources.get("autogen.ws.wsi.WSIValidator.str.1", new String[] { propXmlSchema, url.toString() }));
            log.debug("setting " + propXmlSchema + " to " + url.toString());
            // Properties are only set for schemas found on the system class path; a missing
            // resource leaves any existing value untouched.
            System.setProperty(propXmlSchema, url.toString());
         }
      }
   }

   /**
    * Results for analyzeWSDL.
    */
   public static class WSIResults {
      private Document report;
      private boolean passed;
      private String string;

      /**
       * Gets the report document.
       * @return xml report document
       */
      public Document getReport() {
         return report;
      }

      /**
       * @return true if report passed
       */
      public boolean isPassed() {
         return passed;
      }

      /**
       * @return report as a string
       */
      public String getString(){
         return string;
      }

      public WSIResults(String s, Document report, boolean passed) {
         this.report = report;
         this.passed = passed;
         this.string = s;
      }
   }


   /**
    * Analyze WSDL
    * @param ts test execution used while analyzing
    * @param outputType assertion results type passed to the analyzer
    * @param wsdl location of the wsdl
    * @param logStr log to analyze, may be null
    * @return WSIResults[] reports run
    * @throws Exception when analyzer fails
    */
   public static WSIResults[] analyzeWSDL(TestExec ts, String outputType, String wsdl, String logStr) throws Exception {
      // get the wsdl document and loop through all services and ports
      List reports = new ArrayList();
      // Only WSDLException is caught; it is printed and then rethrown to the caller.
      try {
         WSDLDocument wsdlDocument = new WSDLDocument(wsdl);
         Service services[] = wsdlDocument.getServices();
         for (int i = 0; i < services.length; i++) {
            Service service = services[i];
            System.out.println(ModuleWS.resources.get("autogen.ws.wsi.WSIValidator.str.2", new Object[] { service.getQName() }));

            // now loop through the ports for this service
            Map ports = service.getPorts();
            Iterator iterator = ports.values().iterator();
            while (iterator.hasNext()) {
               Port port = (Port)iterator.next();
               System.out.println(ModuleWS.resources.get("autogen.ws.wsi.WSIValidator.str.3", new String[] { port.getName() }));
               System.out.println(ModuleWS.resources.get("autogen.ws.wsi.WSIValidator.str.4", new Object[] { port.getBinding().getQName() }));
               System.out.println(ModuleWS.resources.get("autogen.ws.wsi.WSIValidator.str.5", new Object[] { port.getBinding().getPortType().getQName() }));

               // display the operations for this port
               List operations = port.getBinding().getPortType().getOperations();
               for (int j = 0; j < operations.size(); j++){
                  Operation op = (Operation)operations.get(j);
                  System.out.println(ModuleWS.resources.get("autogen.ws.wsi.WSIValidator.str.6", new String[] { op.getName() }));
               }
               System.out.println(ModuleWS.resources.get("autogen.ws.wsi.WSIValidator.str.7", new String[0]));

               // analyze this port of the service
               String portName = port.getName();
               QName serviceQName = service.getQName();
               // One report per port, in service then port iteration order; a WSDL with no
               // services or ports yields an empty array.
               reports.add(analyzeWSDL(ts, outputType, wsdl, portName, serviceQName, logStr));

               System.out.println("");
            }
         }

         // display the messages defined in this wsdl
         Message messages[] = (Message[])wsdlDocument.getDefinitions().getMessages().values().toArray(new Message[0]);
         for (int i = 0; i < messages.length; i++) {
            Message message = messages[i];
            System.out.println(ModuleWS.resources.get("autogen.ws.wsi.WSIValidator.str.8", new Object[] { message.getQName() }));
         }
      } catch (WSDLException e) {
         e.printStackTrace();
         throw e;
      }
      return (WSIResults[])reports.toArray(new WSIResults[0]);
   }
   /**
    * @param ts test execution used while analyzing
    * @param outputType assertion results type passed to the analyzer
    * @param wsdl location of the wsdl
    * @param servicePort name of the port to analyze
    * @param serviceQName qualified name of the service owning the port
    * @param logStr log to analyze, may be null
    * @return WSIResults a report
    * @throws Exception on error
    */
   public static WSIResults analyzeWSDL(TestExec ts, String outputType, String wsdl, String servicePort, QName serviceQName,
                                        String logStr) throws Exception {
      // figure out which testexec to use and setup webservcie node
      TestExec old = WebServiceNode.getTestExec0();
      // The previous test exec is swapped out and restored in finally, so nested or failing calls
      // leave WebServiceNode as it was.
      WebServiceNode.setupJustTestExec(ts);
      try {
         // The service QName is split into namespace and local part because the analyzer takes
         // them as separate wsdlElement arguments.
         return analyzeWSDL0(ts, outputType, wsdl, servicePort, "port", serviceQName.getNamespaceURI(), serviceQName.getLocalPart(),
               logStr);
      } finally {
         WebServiceNode.setupJustTestExec(old);
      }
   }

   /**
    * @param ts test execution used while analyzing
    * @param outputType assertion results type passed to the analyzer
    * @param wsdl location of the wsdl
    * @param wsdlElement name of the wsdl element to analyze
    * @param wsdlElementType such as "port"
    * @param wsdlElementNS namespace of the wsdl element
    * @param wsdlElementParent such as name of service
    * @param logStr log to analyze, may be null
    * @return the report
    * @throws Exception on error
    */
   private static WSIResults analyzeWSDL0(TestExec ts, String outputType, String wsdl, String wsdlElement, String wsdlElementType,
                                          String wsdlElementNS, String wsdlElementParent, String logStr) throws Exception {
      // check the tad url - if its null, then fail now
      if (tadURL == null)
         throw new Exception(ModuleWS.resources.get("autogen.ws.wsi.WSIValidator.str.10", new String[0]));

      // check for alternative tad url
      String tadURLToUse = tadURL.toString();
      // A state value under LISA_WS_WSI_BP11_TAD_URL overrides the bundled TAD location, and
      // parseInState expands any properties inside it.
      tadURLToUse = ts.getStateString(LISA_WS_WSI_BP11_TAD_URL, tadURLToUse);
      tadURLToUse = ts.parseInState(tadURLToUse);
      if (!tadURL.toString().equals(tadURLToUse))
         log.info("Using alternatice Basic Profile 1.1 TAD file url: " + tadURLToUse);

      String args[] = null;

      // A log is passed to the analyzer only when both the log and the WSDL are non-empty; an
      // empty log string counts as no log.
      if (logStr != null && logStr.length() > 0 && wsdl != null && wsdl.length() > 0) {
         // The -logFile argument names lisa.properties, while the log text itself reaches the
         // analyzer through setCurrentLog on the document factory.
         args = new String[] {
                  "-verbose", "false", "-wsdlURI", wsdl, "-wsdlElement", wsdlElement, wsdlElementType,
                  wsdlElementNS, wsdlElementParent, "-testAssertionFile", tadURLToUse, "-assertionResults", outputType, "-logFile", Environment.LISA_HOME + "lisa.properties", "-reportFile",
                  "wsi-report.xml", "-replace", "true",};
      } else if (wsdl != null && wsdl.length() > 0){
         args = new String[] {
                  "-verbose", "false", "-wsdlURI", wsdl, "-wsdlElement", wsdlElement, wsdlElementType,
                  wsdlElementNS, wsdlElementParent, "-testAssertionFile", tadURLToUse, "-assertionResults", outputType, "-reportFile",
                  "wsi-report.xml", "-replace", "true",};
      } else {
         // With no WSDL the analyzer runs on the log alone, and this branch also runs when both
         // logStr and wsdl are empty.
         args = new String[] {
                  "-verbose", "false", "-testAssertionFile", tadURLToUse, "-assertionResults", outputType, "-logFile", Environment.LISA_HOME + File.separatorChar + "lisa.properties", "-reportFile",
                  "wsi-report.xml", "-replace", "true",};
      }



      // new up a BasicProfileAnalyzer
      MyBasicProfileAnalyzer analyzer = null;
      // The test exec is set again here because analyzeWSDL0 can be reached without the public
      // overload that sets it.
      TestExec oldTestExec = WebServiceNode.getTestExec0();
      try {
         WebServiceNode.setupJustTestExec(ts);

         // set the built in java properties to the WSI library versions of the properties
         System.setProperty("javax.xml.parsers.DocumentBuilderFactory", WSIProperties.getProperty("javax.xml.parsers.DocumentBuilderFactory"));
         // These global properties stay changed after the call returns; they are not restored in
         // finally.
         System.setProperty("org.uddi4j.TransportClassName", WSIProperties.getProperty("org.uddi4j.TransportClassName"));

         // run the analyzer
         analyzer = new MyBasicProfileAnalyzer(args);

         ((WSIDocumentFactoryImpl)analyzer.getDocumentFactory()).setCurrentLog(logStr);
         // setCurrentLog must run before validation so the factory can serve the log text when the
         // analyzer asks for it.
         analyzer.validateConformance();
         analyzer.printMessage("created01", null, ModuleWS.resources.get("autogen.ws.wsi.WSIValidator.str.21", new String[0]));

         // get the report object
         WSIDocumentFactoryImpl wsiDocumentFactory = (WSIDocumentFactoryImpl)analyzer.getDocumentFactory();
         ReportImpl report = wsiDocumentFactory.getReport();
         // Only the exact summary string "passed" counts as a pass; any other value, including
         // different case, counts as a failure.
         boolean passed = report.getSummaryResult().equals("passed");

         // get the report writer and from that the xml string
         StringWriter out = wsiDocumentFactory.getWsiReportWriter().getOut();
         String xmlreport = out.toString();

         // turn the report into a doc
         Document doc = XMLUtils.openXMLDocFromStrBuffer(xmlreport);
         return new WSIResults(xmlreport, doc, passed);
      } catch (Exception e) {
         e.printStackTrace();
         String messageID;
         String defaultMessage;
         String messageData;
         // Missing files and bad arguments report only the message; every other error reports the
         // full toString, which includes the exception class.
         if (e instanceof WSIFileNotFoundException || e instanceof IllegalArgumentException) {
            messageID = "error01";
            defaultMessage = ModuleWS.resources.get("autogen.ws.wsi.WSIValidator.str.23", new String[0]);
            messageData = e.getMessage();
         } else {
            messageID = "error02";
            defaultMessage = ModuleWS.resources.get("autogen.ws.wsi.WSIValidator.str.25", new String[0]);
            messageData = e.toString();
         }

         // The analyzer is null when its constructor threw, so the static printer is used instead.
         if (analyzer != null)
            analyzer.printMessage(messageID, messageData, defaultMessage);
         else
            Analyzer.staticPrintMessage(messageID, messageData, defaultMessage);

         // Dump the stack trace to the log file
         if (analyzer != null &&
             analyzer.getAnalyzerConfig() != null &&
             analyzer.getAnalyzerConfig().getVerboseOption())
            BasicProfileAnalyzer.dump(e);

         // The original exception is rethrown after reporting, so callers still see the failure.
         throw e;
      } finally {
         WebServiceNode.setupJustTestExec(oldTestExec);
      }
   }

   /**
    * Processes a report into readable text via an xsl transform.
    *
    * @param results report to process.
    *
    * @return the transformed report.
    */
   public static String processReport(WSIResults results) {
      // get the report stylesheet
      URL reportXslURL = ClassLoader.getSystemResource("common/xsl/report.xsl");

      // get a reference to the report
      StringReader stringReader = new StringReader(results.getString());
      StreamSource in = new StreamSource(stringReader);
      StringWriter stringWriter = new StringWriter();
      StreamResult out = new StreamResult(stringWriter);

      // do the transformation
      try {
         TransformerFactory tFactory = TransformerFactory.newInstance();
         // A missing report.xsl resource makes reportXslURL null, which fails here with a
         // NullPointerException rather than a TransformerException.
         Transformer transformer = tFactory.newTransformer(new StreamSource(reportXslURL.toString()));
         transformer.setOutputProperty("{http://xml.apache.org/xalan}omit-meta-tag", "yes");
         transformer.transform(in, out);
      } catch (TransformerException e) {
         // On a transform error only the log records it; the caller receives whatever partial
         // output was written, possibly an empty string.
         log.error("Unable to transform report", e);
      }

      return stringWriter.toString();
   }

   /**
    * Subclass exists only to expose the protected documentFactory, which analyzeWSDL0 casts to
    * WSIDocumentFactoryImpl.
    */
   private static class MyBasicProfileAnalyzer extends BasicProfileAnalyzer {
      public MyBasicProfileAnalyzer(String[] args) throws WSIException {
         super(args);
      }

      public DocumentFactory getDocumentFactory(){
         return documentFactory;
      }
   }

   /**
    * Builds the XML string of a monitor configuration.
    * @exception WSIException thrown when an error occurs
    */
   private static String monitortoXMLString(WSIDocumentFactoryImpl documentFactory, String name) throws WSIException {
      String monitor = "Monitor";
      ToolInfo toolInfo = new ToolInfo(monitor);

      MonitorConfig monitorConfig = documentFactory.newMonitorConfig();
      MessageList messageList = new MessageList("org.wsi.test.monitor.Monitor");
      monitorConfig.init(messageList);
      // Fixed placeholder arguments: parseArgs needs a complete monitor configuration, and only
      // its XML form is used in the log.
      String args[] =
               {
                        "-logFile", "logFile", "-manInTheMiddle", "51000", "http://noone", "3", "10",};

      monitorConfig.parseArgs(args);

      StringWriter stringwriter = new StringWriter();
      PrintWriter printwriter = new PrintWriter(stringwriter);
      printwriter.print(toolInfo.getStartXMLString(name));
      printwriter.print(monitorConfig.toXMLString("wsi-monConfig"));
      printwriter.println(toolInfo.getEndXMLString(name));
      return stringwriter.toString();
   }
   /**
    * Method to create an XML string that
    * gets used as the log message for analyze
    * purpose.
    *
    * @param receiverHostAndPort  host:port of the WS
    * @param requestHeaders       Request Headers
    * @param request              Request
    * @param responseHeaders      Response Headers
    * @param response             Response
    * @exception WSIException thrown when in error
    * @exception IOException thrown during IO exceptions
    * @return log message
    */
   public static String createXMLLog(String receiverHostAndPort, String requestHeaders, String request, String responseHeaders,
                                     String response) throws WSIException, IOException {
      // instantiate log writer -
      // build an XML string that gets written to the output writer
      WSIDocumentFactoryImpl documentFactory = (WSIDocumentFactoryImpl) DocumentFactory.newInstance();

      // build the log first
      org.wsi.test.log.Log log = documentFactory.newLog();

      // build the log writer
      LogWriter logWriter = documentFactory.newLogWriter();
      // The name is ignored by the custom writer, which buffers in memory instead of writing a
      // file.
      logWriter.setWriter("log");
      logWriter.write(new StringReader(log.getStartXMLString("")));

      // write the MonitorConfig
      logWriter.write(new StringReader(monitortoXMLString(documentFactory, "")));

      // only write the request if both headers and body were given
      if ((requestHeaders != null) && (request != null)) {

         // build the message entry for the request
         MessageEntry messageentry = createMessageEntry(log, 0, "request", Utils.getTimestamp(), "localhost", receiverHostAndPort, requestHeaders, request, 0, "UTF-8");
         // Request and response get fixed ids 1 and 2 and share conversation 0, so the analyzer
         // pairs them as one exchange.
         messageentry.setId("1");  // need the ID

         // Build Request Message XML String.
         StringReader stringreader = new StringReader(messageentry.toXMLString(""));
         logWriter.write(stringreader);
      }

      // double check if user passed in response data
      if (responseHeaders != null && response != null) {

         // build the message entry for the response
         MessageEntry messageentry1 = createMessageEntry(log, 0, "response", Utils.getTimestamp(), "localhost", receiverHostAndPort, responseHeaders, response, 0, "UTF-8");
         messageentry1.setId("2");   // need the ID

         // Build Response Message XML String.
         StringReader stringreader1 = new StringReader(messageentry1.toXMLString(""));
         logWriter.write(stringreader1);
      }

      // write the end of the log file.
      logWriter.write(new StringReader(log.getEndXMLString("")));

      // close the writer
      logWriter.close();

      // return what was written to the log writer
      return documentFactory.getWsiLogWriter().getOut().toString();
   }

   /**
    * Method to create a message entry from the passed in values
    *
    * private to this class.
    *
    * @param log                  Log object used to create a log message
    * @param conversationID       Conversation ID for the message
    * @param messageType          Type of message (request or response)
    * @param timestamp            Timestamp for the message
    * @param senderHostAndPort    host:port of sender
    * @param receiverHostAndPort  host:port of receiver
    * @param httpHeaders          headers for the message
    * @param message              message
    * @param bom                  byte order mark, set only if not 0
    * @param encoding             encoding type
    *
    * @exception WSIException thrown if an error occurs
    *
    * @return MessageEntry object
    */
   private static MessageEntry createMessageEntry(org.wsi.test.log.Log log, int conversationID, String messageType,
                                                  String timestamp, String senderHostAndPort, String receiverHostAndPort,
                                                  String httpHeaders, String message, int bom, String encoding) throws WSIException {
      MessageEntry messageEntry = log.createLogEntry();

      messageEntry.setConversationId(String.valueOf(conversationID));
      messageEntry.setType(messageType);
      messageEntry.setTimestamp(timestamp);
      messageEntry.setSenderHostAndPort(senderHostAndPort);
      messageEntry.setReceiverHostAndPort(receiverHostAndPort);
      messageEntry.setEncoding(encoding);
      messageEntry.setHTTPHeaders(httpHeaders);
      messageEntry.setMessage(message);
      messageEntry.setMimeContent(false);

      // Zero means no byte order mark, so setBOM is skipped and the entry keeps the library
      // default.
      if (bom != 0)
         messageEntry.setBOM(bom);

      return messageEntry;
   }
}
