package com.obvelor.lisa.vse.stateful.protocol.http;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.repo.ProjectUtils;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.lisa.vse.raml.helper.RamlBody;
import com.obvelor.lisa.vse.raml.helper.RamlEndpoint;
import com.obvelor.lisa.vse.raml.helper.RamlHelper;
import com.obvelor.lisa.vse.raml.helper.RamlHelper.RAML_Status;
import com.obvelor.lisa.vse.raml.helper.RamlMethod;
import com.obvelor.lisa.vse.raml.helper.RamlParam;
import com.obvelor.lisa.vse.raml.helper.RamlRequest;
import com.obvelor.lisa.vse.raml.helper.RamlResponse;
import com.obvelor.lisa.vse.raml.helper.RamlTransaction;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.protocol.rest.RestDataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.rest.RestDataProtocolConfiguration;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.WizardPhase;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.TypedMessage;
import com.obvelor.util.XMLUtils;
import com.obvelor.xstream.XStream;
import com.obvelor.xstream.converters.reflection.Sun14ReflectionProvider;
import com.obvelor.xstream.io.xml.DomDriver;

import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Extends TransportProtocol, which itself extends Configurable. The Configurable
 * extension declares the following methods:
 *         public void initialize(Element el);
 *         public String getConfigFileName();
 *     public void writeXML(PrintWriter fw);
 * These are used to facilitate the transport protocol to write its state to a
 * protocol handler document. In this particular case, it is saved as a set of tags
 * with a "<proto-hand cLass=..."
 */
public final class FromRAMLProtocolHandler extends TransportProtocol
{
   @NonNls public static final String CONTENT_TYPE_HEADER = "Content-Type";
   @NonNls public static final String CONTENT_LENGTH_HEADER = "Content-Length";
   @NonNls public static final String THINK_TIME = "0";
   @NonNls public static final String SERVER = "Server";
   @NonNls public static final String LISA_VIRTUAL_ENVIRONMENT_SERVER = "LISA/Virtual-Environment-Server";
   @NonNls public static final String DATE1 = "Date";
   @NonNls public static final String HTTP_NOW = "{{=httpNow()}}";
   @NonNls public static final String X_POWERED_BY = "X-Powered-By";
   @NonNls public static final String LISA_LISA_VERSION_STRING = "LISA/{{=lisaVersionString()}}";
   @NonNls public static final String TEXT_HTML = "text/html";
   @NonNls static final String METHOD_HEADER = "HTTP-Method";
   @NonNls static final String VERSION_HEADER = "HTTP-Version";

   private static final Logger log = LoggerFactory.getLogger(FromRAMLProtocolHandler.class);
   private static final String LISTEN_STEP_NAME = ModuleVSE.resources.get("FromWSDLProtocolHandler.Label.Listen");
   private static final String RESPOND_STEP_NAME = ModuleVSE.resources.get("FromWSDLProtocolHandler.Label.Respond");
   private static final List<String> REST_DPHS = Arrays.asList("com.obvelor.lisa.vse.stateful.protocol.rest.RestDataProtocol");
   @NonNls private static final String DATAPROTOCOL = "com.obvelor.lisa.vse.stateful.protocol.rest.RestDataProtocol";
   private static final String LISTEN_PORT_TAG = "listenPort";
   private static final String METHODS_TO_MOCK_TAG = "methodsToMock";
   private static final String RAML_URI_TAG = "ramlUri";
   private static final String SELECTED_ENDPOINT_TAG = "selectedEndpoint";
   private static final String NOT_FOUND_RESPONSE_BODY = ModuleVSE.resources.get("FromWSDLProtocolHandler.Response.404");

   private List<RamlMethod> methodsToMock = new ArrayList<>();
   private RamlEndpoint ramlEndpoint;
   private RamlHelper ramlHelper;
   private String ramlUri;
   private int listenPort;
   private DataProtocol dataProtocol;


   /**
    * Handler will be treated statelessly upon hand created
    */
   public FromRAMLProtocolHandler()
   {
      setTreatAllAsStateless(true);
   }

   /**
    * Handler will be treated statelessly and it will be allowed to add default data protocol
    * upon hand created
    *
    * @param DoAddDefaultDataProtocol if true, then default data protocol will be added to handler
    */
   public FromRAMLProtocolHandler(boolean DoAddDefaultDataProtocol)
   {
      setTreatAllAsStateless(true);
      if (DoAddDefaultDataProtocol) {
         addDefaultDataProtocol();
      }
   }


   /**
    * Disables rule editing on a RestDataProtocol
    *
    * @param dph The DataProtocol to modify
    */

   public void skipRuleEdit(DataProtocol dph)
   {
      if ((dph != null) && (dph instanceof RestDataProtocol)) {
         ((RestDataProtocol) dph).setEnableRuleEdit(false);
      }
   }

   /**
    * Creates defult RestDataProtocol and add it to hand
    */
   public void addDefaultDataProtocol()
   {
      // does this data protocol exist yet?
      List<DataProtocol> protocols = getDataProtocols(true);
      for (DataProtocol dph : protocols) {
         if (dph instanceof RestDataProtocol) {
            dataProtocol = (RestDataProtocol) dph;
            skipRuleEdit(dataProtocol);
         }
      }

      if (dataProtocol == null) {
         // no? ok, add it.
         ProtocolInfo info = ProtocolInfo.getProtocolInfo(DATAPROTOCOL);
         dataProtocol = info.createDataProtocol();
         addDataProtocol(dataProtocol, true);
         skipRuleEdit(dataProtocol);
      }
   }

   /**
    * due to popmenu DPH -> Listen & Respond -> this method returns RAMLDefinitionsPanel
    *
    * @param wizard RecordingWizard
    * @param phase current wizard phase
    * @return array of step classes for perform
    */
   @Override
   public WizardStep[] getWizardSteps(RecordingWizard wizard, WizardPhase phase)
   {
      return phase == WizardPhase.CONFIGURATION ? new WizardStep[]{new RAMLDefinitionsPanel(wizard, this)} : null;
   }

   /**
    * overrides default one. checks if response is acceptable
    *
    * @param proposed the proposed data protocol classes (or instances, which resolves to their classes)
    * @param wantRequestSide true if checking request side of the transport protocol handler. false for response
    * @return TypedMessage if something wrong. otherwise null
    */
   @Override
   public TypedMessage areAcceptable(List<ProtocolInfo> proposed, boolean wantRequestSide)
   {
      if (wantRequestSide) {
         for (ProtocolInfo info : proposed) {
            if (REST_DPHS.contains(info.getClassName())) {
               return null;
            }
         }
         return TypedMessage.warning(ModuleVSE.resources.get("FromRAMLProtocolHandler.Response.Not.REST"));
      }
      return null;
   }

   private void setVsiNotes(String notes)
   {
      if ((notes == null) || notes.isEmpty()) {
         return;
      }
      ServiceImage image = null;
      RecordingSession sess = getRecordingSession();
      if (sess != null) {
         image = sess.getServiceImage();
         if (image != null) {
            image.setNotes(notes);
         }
      }
   }

   /**
    * Defined in TransportProtocol, this method is called just before the
    * test case is actually built. By the time we get here, the other hand
    * methods have been called and the line judge and code creator has been
    * assigned
    *
    * @param texc The TestExec instance
    * @exception Exception Do not really need to bother with this
    */
   @Override
   protected void beginRecordProcess(TestExec texc) throws Exception
   {
      if ((this.getRamlHelper() != null) && (this.getRamlEndpoint() != null) && (this.getRamlEndpoint().getName() != null) &&
                  (this.getMethodsToTest() != null) && (this.getMethodsToTest().size() != 0)) {
         // Get rid of all old transactions
         clearRecordedTransactions();
         RestDataProtocolConfiguration config = (RestDataProtocolConfiguration) dataProtocol.getConfig();
         setVsiNotes(ramlEndpoint.getDocs());
         int maxOptQueryParams = Rules.getMaxOptQueryParams();
         for (RamlMethod method : this.getMethodsToTest()) {
            config.getRestAnalyser().addRule(FromRAMLProtocolHandler.getOperationNameFromMethod(method, false));
            List<RamlTransaction> ramlTransactions = ramlHelper.getTransactions(method, maxOptQueryParams);
            for (RamlTransaction wtransact : ramlTransactions) {
               Request req = makeRequestFromRamlRequest(method, wtransact);
               Response rsp = makeResponseFromRamlResponse(wtransact);
               addTransaction(Transaction.promote(req, rsp));
            }
         }
         log.info("Number of Transactions created: " + getLineJudge().getTransactionCount());
      } else {
         log.error("RAML Endpoint is not specified or no methods have been selected");
      }
   }

   private Request makeRequestFromRamlRequest(RamlMethod method, RamlTransaction wtransact)
   {
      RamlRequest wreq = wtransact.getRequest();
      Request req = new Request();
      req.setOperation(getOperationNameFromMethod(method, true));
      List<RamlParam> templateParams = wtransact.getRequestTemplateParams();
      if (!templateParams.isEmpty()) {
         req.getArguments().addAll(getParametersRamlParameters(wtransact.getRequestTemplateParams()));
      }
      req.getMetaData().put(METHOD_HEADER, method.getVerb());
      req.getMetaData().put(VERSION_HEADER, "HTTP/1.1");
      List<RamlParam> queryParams = wtransact.getRequestQueryParams();
      if (!queryParams.isEmpty()) {
         req.getArguments().addAll(getParametersRamlParameters(queryParams));
      }
      List<RamlParam> reqHeaderParams = wtransact.getRequestHeaderParams();
      if (!reqHeaderParams.isEmpty()) {
         req.getMetaData().addAll(getParametersRamlParameters(reqHeaderParams));
      }
      RamlBody wreqbody = wreq.getBody();
      if (wreqbody != null) {
         if (wreqbody.getMediaType() != null) {
            req.getMetaData().put(CONTENT_TYPE_HEADER, wreqbody.getMediaType());
         }
         String reqBodyContent = ramlHelper.getBodyContent(wreqbody);
         if (reqBodyContent != null && !reqBodyContent.isEmpty()) {
            req.setBody(reqBodyContent);
            req.getMetaData().put(CONTENT_LENGTH_HEADER, String.valueOf(reqBodyContent.getBytes().length));
         }
      }
      req.setBinary(false);
      return req;
   }

   private Response makeResponseFromRamlResponse(RamlTransaction wtransact)
   {
      Response rsp = new Response();
      RamlResponse wrsp = wtransact.getResponse();
      List<RamlParam> rspHeaderParams = wtransact.getResponseHeaderParams();
      if (!rspHeaderParams.isEmpty()) {
         rsp.getMetaData().addAll(getParametersRamlParameters(rspHeaderParams));
      }
      rsp.setBinary(false);
      setResponseHeaders(rsp, wrsp.getStatus());
      RamlBody wrspbody = wrsp.getBody();
      if (wrspbody != null) {
         if (wrspbody.getMediaType() != null) {
            rsp.getMetaData().put(CONTENT_TYPE_HEADER, wrspbody.getMediaType());
         }
         String rspBodyContent = ramlHelper.getBodyContent(wrspbody);
         if (rspBodyContent != null && !rspBodyContent.isEmpty()) {
            rsp.setBody(rspBodyContent);
            rsp.getMetaData().put(CONTENT_LENGTH_HEADER, String.valueOf(rspBodyContent.getBytes().length));
         }
      }
      rsp.setThinkTimeSpec(THINK_TIME);
      return rsp;
   }

   private ParameterList getParametersRamlParameters(List<RamlParam> ramlParams)
   {
      if ((ramlParams == null) || ramlParams.isEmpty()) {
         return new ParameterList();
      }
      ParameterList result = new ParameterList();
      for (RamlParam ramlParam : ramlParams) {
         String parameterName = ramlParam.getName();
         String parameterValue = ramlParam.getValue();
         result.put(parameterName, parameterValue);
      }
      return result;
   }

   /**
    * Defined in TransportProtocol, this method is called just after the
    * test case is built. By the time we get here, the other hand
    * methods have been called and the line judge and code creator has been
    * assigned
    *
    */
   @Override
   protected void endRecordProcess()
   {
      // Does nothing
   }

   /**
    * Generate the response that will be given if the resource is a nonstateful
    * resource item not encountered during capture.
    *
    * @return A Response instance. Headers will be set.
    */
   @Override
   protected Response createUnknownConversationalResponse()
   {
      Response response = new Response();
      setResponseHeaders(response, HttpURLConnection.HTTP_OK);
      return response;
   }

   /**
    * Generate the response that will be given if the resource is a
    * completely unknown resource. We just give a short "Not Found"
    * message and a 404 error code.
    *
    * @return A Response instance. Headers will be set.
    */
   @Override
   protected Response createUnknownStatelessResponse()
   {
      Response response = new Response();
      setResponseHeaders(response, HttpURLConnection.HTTP_NOT_FOUND);
      response.getMetaData().put(CONTENT_TYPE_HEADER, TEXT_HTML);
      response.setBinary(false);
      response.setBody(NOT_FOUND_RESPONSE_BODY);
      return response;
   }

   /**
    * Defined in TransportProtocol, this method is called while the test case is
    * being built and should provide a TestNode instance which represents the first
    * test step. Typically this will be a Listen step. Although using other types
    * of steps have their uses in certain situations.
    *
    * @param tcase the TestCase which will hold the returned TestNode
    * @return The TestNode which represents the first test step
    */
   @Override
   public TestNode createListenStep(TestCase tcase)
   {
      TestNode step = RecordingSession.createStep(tcase, LISTEN_STEP_NAME, HttpListenStep.class);
      configureListenStep(step);
      return (step);
   }

   /**
    * Configures it.
    *
    * @param step the step to configure
    */
   private void configureListenStep(TestNode step)
   {
      HttpListenStep lstep = (HttpListenStep) step;
      lstep.setBasePath("/");
      lstep.setListenPort(String.valueOf(listenPort));
      lstep.setBindOnly(false);
      lstep.setUseSSL(false);
      lstep.setOnError("abort");
   }

   /**
    * Defined in TransportProtocol, this method is called while the test case is
    * being built and should provide a TestNode instance which represents the
    * response step. Typically this will be a Respond step. Although using other
    * types of response steps have their uses in certain situations.
    *
    * @param tcase the TestCase which will hold the returned TestNode
    * @return The TestNode which represents the response step
    */
   @Override
   public TestNode createRespondStep(TestCase tcase)
   {
      TestNode step = RecordingSession.createStep(tcase, RESPOND_STEP_NAME, HttpRespondStep.class);
      HttpRespondStep rstep = (HttpRespondStep) step;
      rstep.setOnError("abort");
      step.setQuiet(false);
      return (step);
   }


   /**
    * @param response the Response instance
    * @param rc       the HTTP rc to set it into
    */
   private void setResponseHeaders(Response response, int rc)
   {
      ParameterList meta = response.getMetaData();
      HttpProtocolHandler.setResponseCode(response, rc);
      meta.put(SERVER, LISA_VIRTUAL_ENVIRONMENT_SERVER);
      meta.put(DATE1, HTTP_NOW);
      meta.put(X_POWERED_BY, LISA_LISA_VERSION_STRING);
   }

   /**
    * @param panel      the Source&Methods WizardStep configure stateful generation
    * @param listenPort the HTTP port to be listened
    * @throws Exception on some error
    */
   public void configure(RAMLPanel panel, int listenPort) throws Exception
   {
      if (listenPort > 0) {
         this.listenPort = listenPort;
      }
      if (panel != null) {
         this.methodsToMock = panel.getMethodsToTest();
         this.ramlHelper = panel.getRamlHelper();
         this.ramlEndpoint = panel.getSelectedEndpoint();
         this.ramlUri = panel.getRamlUrl();
         // Initialize the protocol handler with the list of operations
         // to generate
         beginRecordProcess(ProjectUtils.createTestExec());
      } else {
         this.ramlHelper = null;
         this.methodsToMock = null;
         this.ramlEndpoint = null;
         this.ramlUri = null;
      }
   }

   /**
    * @return the RAML URL
    */
   public String getRamlUrl()
   {
      return (ramlUri);
   }

   /**
    * @return the List of RamlMethod(s)
    */
   public List<RamlMethod> getMethodsToTest()
   {
      return (methodsToMock);
   }

   /**
    * @return the HTTP port to be listened
    */
   public int getListenPort()
   {
      return (listenPort);
   }

   /**
    * @return RamlEndpoint RAML Endpoint
    */
   public RamlEndpoint getRamlEndpoint()
   {
      return ramlEndpoint;
   }

   /**
    * @return RamlHelper reference instance
    */
   public RamlHelper getRamlHelper()
   {
      return ramlHelper;
   }

   /**
    * @return the DataProtocol
    */
   public DataProtocol getDataProtocol()
   {
      return dataProtocol;
   }

   /**
    * Defined in TransportProtocol which itself inherits it in Configurable, this
    * method receives an XML element replays it to restore a
    * previously persisted instance for the same class type
    * @param el The XML element
    */
   @Override
   public void initialize(Element el)
   {
      super.initialize(el);
      XStream xs = new XStream(new Sun14ReflectionProvider(), new DomDriver());
      String tmp = XMLUtils.findChildGetItsText(el, LISTEN_PORT_TAG);
      if (!StrUtil.isEmpty(tmp)) {
         listenPort = Integer.parseInt(tmp);
      }
      ramlUri = XMLUtils.findChildGetItsText(el, RAML_URI_TAG);
      String selectedEndpointString = XMLUtils.findChildGetItsText(el, SELECTED_ENDPOINT_TAG);
      String methodsSpec = XMLUtils.findChildGetItsText(el, METHODS_TO_MOCK_TAG);

      List<String> allSelectedMethodString = null;
      try {
         allSelectedMethodString = StrUtil.isEmpty(methodsSpec) ? null : (List<String>) xs.fromXML(methodsSpec);
      } catch (Exception e) {
         allSelectedMethodString = null;
      }

      ramlHelper = null;
      ramlEndpoint = null;
      methodsToMock = null;
      if (parseRAML(ramlUri) && (ramlHelper != null)) {
         if (selectedEndpointString != null) {
            RamlEndpoint tmpEndpoint = ramlHelper.getEndpoint();
            if (selectedEndpointString.equals(tmpEndpoint.getName())) {
               ramlEndpoint = tmpEndpoint;
            }
            if (ramlEndpoint == null) {
               log.error("Unable to load Raml Endpoint from the raml: " + ramlUri);
            }
         } else {
            log.error("Unable to load selectedEndpointString from the VRS file");
         }
         if ((ramlEndpoint != null) && (allSelectedMethodString != null)) {
            List<RamlMethod> allRamlmethods = ramlHelper.getMethods(ramlEndpoint);
            for (String operation : allSelectedMethodString) {
               RamlMethod method = convert2Method(allRamlmethods, operation);
               if (method != null) {
                  if (methodsToMock == null) {
                     methodsToMock = new ArrayList<>();
                  }
                  methodsToMock.add(method);
               }
            }
            if ((methodsToMock == null) || methodsToMock.isEmpty()) {
               log.error("Unable to construct methodsToMock from the raml and VRS file");
            }
         } else {
            log.error("Unable to load the allSelectedMethodString from the raml and VRS file");
         }
      } else {
         log.error("Unable to parse Raml: " + ramlUri);
      }

      addDefaultDataProtocol();
   }

   /**
    * Defined in TransportProtocol which itself inherits it in Configurable, this
    * method streams out the contents of the type which can be re-stored via a call to
    * initialize (above)
    * @param out The PrintWriter
    */
   @Override
   public void writeSubXML(PrintWriter out)
   {
      super.writeSubXML(out);
      XMLUtils.streamTagAndChild(out, LISTEN_PORT_TAG, Integer.toString(getListenPort()));
      XStream xs = new XStream(new Sun14ReflectionProvider(), new DomDriver());
      XMLUtils.streamTagAndChild(out, RAML_URI_TAG, getRamlUrl());
      if (getRamlEndpoint() != null) {
         XMLUtils.streamTagAndChild(out, SELECTED_ENDPOINT_TAG, getRamlEndpoint().getName());
      }
      if (getMethodsToTest() != null) {
         XMLUtils.streamTagAndChild(out, METHODS_TO_MOCK_TAG, xs.toXML(convert2OperationNames(getMethodsToTest())));
      }
   }

   /**
    * <p>parseRAML.</p>
    *
    * @param fullRamlUrl a {@link java.lang.String} object.
    * @return a boolean.
    */
   public boolean parseRAML(String fullRamlUrl)
   {
      if (fullRamlUrl != null) {
         fullRamlUrl = fullRamlUrl.trim();
         if (StrUtil.isEmpty(fullRamlUrl)) {
            log.error("Failed to parse since it is an empty raml");
            return false;
         }
         ramlHelper = new RamlHelper();
         RAML_Status rc = RAML_Status.OPEN_FAIL;
         rc = ramlHelper.parse(fullRamlUrl);
         if (rc != RAML_Status.SUCCESS) {
            log.error(getParseError(rc) + " " + ramlHelper.getLastError());
            return false;
         }
         log.info("Successfully parsed raml" + fullRamlUrl);
         return true;
      }
      log.error("raml url is not specified, unable to parse");
      return false;
   }

   /**
    * <p>convert2OperationNames.</p>
    *
    * @param methodsToTest a {@link java.util.List} object.
    * @return a {@link java.util.List} object.
    */
   public List<String> convert2OperationNames(List<RamlMethod> methodsToTest)
   {
      List<String> methodOperationNames = new ArrayList<>();
      for (RamlMethod method : methodsToTest) {
         methodOperationNames.add(FromRAMLProtocolHandler.getOperationNameFromMethod(method, false));
      }
      return methodOperationNames;
   }

   /**
    * <p>convert2Method.</p>
    *
    * @param ramlmethods a {@link java.util.List} object.
    * @param operationName a {@link java.lang.String} object.
    * @return a {@link com.obvelor.lisa.vse.raml.helper.RamlMethod} object.
    */
   public RamlMethod convert2Method(List<RamlMethod> ramlmethods, String operationName)
   {
      for (RamlMethod method : ramlmethods) {
         if (operationName.equals(FromRAMLProtocolHandler.getOperationNameFromMethod(method, false))) {
            return method;
         }
      }
      log.error("Unable to find the method instance for operation: " + operationName);
      return null;
   }

   /**
    * <p>getOperationNameFromMethod.</p>
    *
    * @param method a {@link com.obvelor.lisa.vse.raml.helper.RamlMethod} object.
    * @param appendBackSlash a boolean.
    * @return a {@link java.lang.String} object.
    */
   @SuppressWarnings("squid:HiddenFieldCheck")
   public static String getOperationNameFromMethod(RamlMethod method, boolean appendBackSlash)
   {
      // Take a RamlMethod and turn it into an operation name
      // Format needs to be VERB uri
      String op = method.getVerb() + " " + method.getURI();
      if (appendBackSlash && !op.endsWith("/")) {
         op += "/";
      }
      return op;
   }

   /**
    * <p>getParseError.</p>
    *
    * @param rc a {@link com.obvelor.lisa.vse.raml.helper.RamlHelper.RAML_Status} object.
    * @return a {@link java.lang.String} object.
    */
   public static String getParseError(RAML_Status rc)
   {
      if (rc == RAML_Status.OPEN_FAIL) {
         return ModuleWS.resources.get("autogen.vse.stateful.protocol.http.RAMLPanel.err.1");
      }
      if (rc == RAML_Status.RAML_PARSE_FAIL) {
         return ModuleWS.resources.get("autogen.vse.stateful.protocol.http.RAMLPanel.err.3");
      }
      return ("");
   }

}
