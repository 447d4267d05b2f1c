package com.obvelor.lisa.dynexec.axis;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.http.SSLConstants;
import com.obvelor.lisa.http.SSLInfo;
import com.obvelor.lisa.test.PropertyUser;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.lisa.ws.axis.DontSendHandler;
import com.obvelor.util.CloneImplemented;
import com.obvelor.util.StrUtil;
import com.obvelor.util.TypeSafeEnum;
import com.obvelor.util.XMLUtils;

import java.io.InvalidObjectException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Collection;

import org.apache.axis.AxisFault;
import org.apache.axis.Handler;
import org.apache.axis.MessageContext;
import org.apache.axis.client.Call;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.soap.SOAPConstants;
import org.apache.axis.transport.http.HTTPConstants;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.wsi.test.analyzer.config.AssertionResultType;

/**
 * This value object represents the WSGlobalInfo-keeps configuration of the 
 * transport settings applied to a web services call.
 * 
 * It provides an object form to set and retrieve global information needed 
 * to define a ws call, it also provides support for marshal/unmarshal the
 * contents to xml format.
 */
public class WSGlobalInfo implements Serializable, CloneImplemented, AxisCallHandlerConfigurator, PropertyUser, SSLConstants {

    /**
     * Standard logging object to use when logging inside of this class.
     */
    private final static Log LOG = LogFactory.getLog(WSGlobalInfo.class.getName());

    /**
     * These two strings are the only SOAP versions that processHandlerConfig accepts without a
     * property lookup.
     */
    @NonNls
    public static final String SOAP_VERSION_11 = "1.1";
    @NonNls
    public static final String SOAP_VERSION_12 = "1.2";
    /**
     * The default soap version
     */
    public static final String DEFAULT_SOAP_VERSION = System.getProperty("lisa.webservices.encode.version", SOAP_VERSION_11);
    /**
     * The default http protocol version
     */
    public static final String DEFAULT_HTTP_VERSION = HTTPConstants.HEADER_PROTOCOL_V11;
    /**
     * The default web call method
     */
    public static final String WEB_METHOD_POST = "POST";
    /**
     * This value is used only under SOAP 1.2, where webMethod is forwarded to the call.
     */
    @NonNls
    public static final String WEB_METHOD_GET = "GET";
    /**
     * The xml tag name to marshal and unmarshal the global info objects
     */
    private static final String WSGLOBAL_TAG = "wsGlobalInfo";
    /**
     * The xml tag for marshal and unmarshal the soap version (1.1 or 1.2) to be used
     */
    public static final String SOAP_VERSION_URI_TAG = "soapVersionUri";
    /**
     * The xml tag for marshal and unmarshal the http version (1.1 or 1.0) to be used
     */
    public static final String HTTP_VERSION_URI_TAG = "httpVersionUri";
    /**
     * The xml tag for marshal and unmarshal the http method (POST or GET) to be used
     */
    public static final String HTTP_WEB_METHOD_TAG  = "webMethodUri";
    /**
     * The xml tag for marshal and unmarshal the mtom flag to boolean xml tag; default false
     */
    public static final String MTOM_TAG             = "mtom";
    /**
     * The xml tag for marshal and unmarshal the wsi check wsdl to boolean xml tag; default false
     */
    public static final String WSI_CHECK_WSDL_TAG   = "wsi-check-wsdl";
    /**
     * The xml tag for marshal and unmarshal the wsi check message to boolean xml tag; default false
     */
    public static final String WSI_CHECK_MSG_TAG    = "wsi-check-msg";
    /**
     * The xml tag for marshal and unmarshal the wsi assertion type the QA must see
     */
    public static final String WSI_DISPLAY_TYPE_TAG = "wsi-display-type";
    /**
     * The xml tag for marshal and unmarshal the action the successful node must take in case of a WSI
     * problem (continue, errorpass, errorfail).
     */
    public static final String WSI_ON_FAIL_TAG      = "wsi-on-fail";
    /**
     * The xml tag for marshal and unmarshal the web call timeout
     */
    @NonNls
    public static final String CALL_TIMEOUT         = "callTimeout";
    /**
     * This tag, and TAG_ALLOW_NON_NILLABLE below, are persisted by writeXML and read by the
     * Element constructor.
     */
    public static final String TAG_DONT_SEND        = "dontSendRequest";
    /**
     * The tag text is the stored XML name. Changing it would stop existing documents from loading
     * this flag.
     */
    private static final String TAG_DONT_DESERIALIZE = "dontDeserialze";
    public static final String TAG_ALLOW_NON_NILLABLE = "allowNonNillable";

    /**
     * The soap version (1.1 by default)
     */
    private String        soapVersion            = DEFAULT_SOAP_VERSION;
    /**
     * The http version (1.1 by default)
     */
    private String        httpVersion            = DEFAULT_HTTP_VERSION;
    /**
     * The web call method (POST by default)
     */
    private String        webMethod              = WEB_METHOD_POST;
    /**
     * enable MTOM (attachments)
     */
    private boolean       enableMtom             = false;
    /**
     * The socket connection timeout
     */
    private int           callTimeout            = 30000;
    /**
     * The basic handler (NOOP)
     */
    private BasicHandler  basicHandler           = new BasicHandler() {
      // The anonymous handler is held in a Serializable outer object, so it carries its own serial
      // version.
      private static final long  serialVersionUID  = 1L;

      // This handler does nothing on purpose. It is returned only so the call gets a non-empty
      // handler chain.
      public void invoke(MessageContext msgContext) throws AxisFault {
        // do nothing
      }
    };
    /**
     * Check the wsdl against the wsi profile
     */
    private boolean       checkWSDL              = false;
    /**
     * Check the message against the wsi profile
     */
    private boolean       checkMesage            = false;
    /**
     * display the appropiate wsi result
     */
    private WSIAssertionResultType    wsiType     = WSIAssertionResultType.NOT_PASSED;
    /**
     * on failed nodes (wsi check) the action to take: continue; errorpass and errorfail
     */
    private String        onWSIFailNode          = "continue";

    /**
     * The ssl related information
     */
    private SSLInfo       sslInfo                = new SSLInfo();
    
    /** Flag that when true bypasses this call all together, including extractors and assertions */
    private boolean dontSend = false;
    /** flag that when set, bypasses only the response deserialization */
    private boolean dontDeseralize = false;
    /**
     * Allow non-nillable elements to be ommitted
     */
    private boolean allowNonNillable = false;

    /**
     * Changing this value breaks deserialization of previously serialized instances.
     */
    private static final long serialVersionUID = 6432431894564873585L;

    /**
     * Value object for check mesage type 
     *
     */
    public static class WSIAssertionResultType extends TypeSafeEnum {
        /**
         * serial vuid
         */
        private static final long serialVersionUID = 1L;
        /**
         * All types
         */
        public static WSIAssertionResultType ALL = new WSIAssertionResultType(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfo.WSIAssertionResultType.str.0"), AssertionResultType.ALL.toString());
        /**
         * All not info types
         */
        public static WSIAssertionResultType NOT_INFO = new WSIAssertionResultType(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfo.WSIAssertionResultType.str.1"), AssertionResultType.NOT_INFO.toString());
        /**
         * Only failed 
         */
        public static WSIAssertionResultType ONLY_FAILED = new WSIAssertionResultType(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfo.WSIAssertionResultType.str.2"), AssertionResultType.ONLY_FAILED.toString());
        /**
         * Not passed
         */
        public static WSIAssertionResultType NOT_PASSED = new WSIAssertionResultType(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfo.WSIAssertionResultType.str.3"), AssertionResultType.NOT_PASSED.toString());
        /**
         * Constructor
         * @param display the display name for gui
         * @param assertionResultType
         */
        private WSIAssertionResultType(String display, @NonNls String assertionResultType) {
            // The second argument is the lookup key used by valueOf. The display text comes from
            // the resource bundle and may be localized.
            super(display, assertionResultType);
        }
        /**
         * Returns back a wsi assertion type accordong to the given string
         * @param value the string value representing the wsi assertion type
         * @return the wsi assertion type value object
         */
        public static WSIAssertionResultType valueOf(@NonNls String value) {
            try {
                // resolve throws InvalidObjectException for an unknown name or a null name. That
                // is turned into a null return, which callers treat as "not found".
                return (WSIAssertionResultType)resolve(WSIAssertionResultType.class,value);
            } catch (InvalidObjectException e) {
                // not found
                return null;
            }
        }
    }
    /**
     * Array with all the wsi assertion types possible (gui purposes)
     */
    public static final WSIAssertionResultType[] WSI_ASSERTION_RESULT_TYPES = new WSIAssertionResultType[]{
      WSIAssertionResultType.ALL,
      WSIAssertionResultType.NOT_INFO,
      WSIAssertionResultType.ONLY_FAILED,
      WSIAssertionResultType.NOT_PASSED
    };

    /**
     * Default constructor
     */
    public WSGlobalInfo() {
    }

    /**
     * Constructor with the parent element (the one that keeps the node)
     * @param parent the parent element
     */
    public WSGlobalInfo(Element parent) {
        // find the global info node
        Element child = XMLUtils.findChildElement(parent, WSGLOBAL_TAG);
        // found? load the data
        if (child != null) {
            // A missing tag yields null or empty, which the setter turns into
            // DEFAULT_SOAP_VERSION. The same holds for the next two lines with their own defaults.
            setSoapVersion(XMLUtils.findChildGetItsText(child, SOAP_VERSION_URI_TAG));
            setHttpVersion(XMLUtils.findChildGetItsText(child, HTTP_VERSION_URI_TAG));
            setWebMethod(XMLUtils.findChildGetItsText(child, HTTP_WEB_METHOD_TAG));
            // Each boolean passes the current field as its default, so an absent or unparsable tag
            // keeps the field initializer value, false.
            setEnableMtom(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(child, MTOM_TAG), enableMtom));
            setDontSend(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(child, TAG_DONT_SEND), dontSend));
            setDontDeseralize(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(child, TAG_DONT_DESERIALIZE), dontDeseralize));
            setAllowNonNillable(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(child, TAG_ALLOW_NON_NILLABLE), allowNonNillable));
            // A missing or unparsable timeout falls back to 600000 here, not to the 30000 field
            // default. So XML without callTimeout loads with a different timeout than a new
            // WSGlobalInfo().
            setCallTimeout(StrUtil.safeIntValue(XMLUtils.findChildGetItsText(child, CALL_TIMEOUT), 600000));
            setCheckWSDL(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(child, WSI_CHECK_WSDL_TAG), checkWSDL));
            setCheckMesage(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(child, WSI_CHECK_MSG_TAG), checkMesage));
            // valueOf returns null for an absent or unknown name. setWsiType ignores null, so the
            // field keeps NOT_PASSED.
            setWsiType(WSIAssertionResultType.valueOf(XMLUtils.findChildGetItsText(child, WSI_DISPLAY_TYPE_TAG)));
            // A missing tag yields null, which setOnWSIFailNode ignores, so "continue" is kept.
            setOnWSIFailNode(XMLUtils.findChildGetItsText(child, WSI_ON_FAIL_TAG));
            setSSLKeystorePath(XMLUtils.findChildGetItsText(child, "ssl-keystore-file"));
            // The encrypted tag is read first and the plain tag is used as a fallback. When
            // neither is present the password becomes "".
            setSSLKeystorePassword(XMLUtils.findEncryptedChildGetItsText(child, "ssl-keystore-password-enc", "ssl-keystore-password", ""));
            setSSLAlias(XMLUtils.findChildGetItsText(child, "ssl-alias"));
            setSSLAliasPassword(XMLUtils.findEncryptedChildGetItsText(child, "ssl-key-password-enc", "ssl-key-password", ""));
        }
    }

    /**
     * Serializes it self to a xml fragment
     * @param pw the print writer object
     */
    public void writeXML(PrintWriter pw) {
        // open the global info node
        XMLUtils.streamOpenTag(pw, WSGLOBAL_TAG);
        // The element order here need not match the reading order, because the constructor finds
        // each child by tag name.
        XMLUtils.streamTagAndChild(pw, SOAP_VERSION_URI_TAG, this.soapVersion);
        XMLUtils.streamTagAndChild(pw, HTTP_VERSION_URI_TAG, this.httpVersion);
        XMLUtils.streamTagAndChild(pw, HTTP_WEB_METHOD_TAG, this.webMethod);
        XMLUtils.streamTagAndChild(pw, MTOM_TAG, String.valueOf(this.enableMtom));
        XMLUtils.streamTagAndChild(pw, TAG_DONT_SEND, String.valueOf(this.dontSend));
        XMLUtils.streamTagAndChild(pw, TAG_DONT_DESERIALIZE, String.valueOf(this.dontDeseralize));
        XMLUtils.streamTagAndChild(pw, TAG_ALLOW_NON_NILLABLE, String.valueOf(this.allowNonNillable));
        XMLUtils.streamTagAndChild(pw, CALL_TIMEOUT, String.valueOf(this.callTimeout));
        XMLUtils.streamTagAndChild(pw, WSI_CHECK_WSDL_TAG, String.valueOf(this.checkWSDL));
        XMLUtils.streamTagAndChild(pw, WSI_CHECK_MSG_TAG, String.valueOf(this.checkMesage));
        // The wsi type is written by name(), and the constructor reads it back through
        // WSIAssertionResultType.valueOf. Both sides must keep using the same key.
        XMLUtils.streamTagAndChild(pw, WSI_DISPLAY_TYPE_TAG, this.wsiType.name());
        XMLUtils.streamTagAndChild(pw, WSI_ON_FAIL_TAG, this.onWSIFailNode);
        XMLUtils.streamTagAndChild(pw, "ssl-keystore-file", sslInfo.getKeystorePath());
        // Passwords are written under the encrypted tag. The plain tag name is passed as well, so
        // the reader in the constructor can accept either form.
        XMLUtils.streamTagAndEncryptedChild(pw, "ssl-keystore-password-enc", "ssl-keystore-password", sslInfo.getKeystorePassword());
        XMLUtils.streamTagAndChild(pw, "ssl-alias", sslInfo.getAlias());
        XMLUtils.streamTagAndEncryptedChild(pw, "ssl-key-password-enc", "ssl-key-password", sslInfo.getKeyPassword());
        // close the parent node
        XMLUtils.streamCloseTag(pw, WSGLOBAL_TAG);
    }
    
    /**
     * Returns back a clone of the object
     * @return a clone of the object
     */
    public Object clone() throws CloneNotSupportedException {
        // super.clone() copies fields shallowly. Strings, booleans and the shared wsiType constant
        // are fine to share, but sslInfo is mutable and is cloned on the next line. Without that,
        // setSSL* on the clone would change the original. basicHandler stays shared; it does
        // nothing, so sharing it is harmless.
        WSGlobalInfo clone = (WSGlobalInfo) super.clone();
        // get a clone of the ssl information
        clone.sslInfo      = (SSLInfo) sslInfo.clone();
        return clone;
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.dynexec.axis.AxisCallHandlerConfigurator#processHandlerConfig(com.obvelor.lisa.test.TestExec, org.apache.axis.client.Call, com.obvelor.lisa.dynexec.axis.CallPreparedCallback)
     */
    public Handler[] processHandlerConfig(TestExec ts, Call call, CallPreparedCallback callback) throws AxisFault {
        // set the http connection timeout
        call.setProperty("axis.connection.timeout", Integer.valueOf(getCallTimeout()));

        // The stored soapVersion may be a property name instead of "1.1" or "1.2". It is resolved
        // into a local so that the stored value, and any XML written later, keeps the property
        // reference.
        String sv = soapVersion;
        // if it does not match a valid one, try to resolve it against the state
        if (!SOAP_VERSION_12.equals(sv) && !SOAP_VERSION_11.equals(sv)) {
          // try to find the state (will return back the default value if nothing to lookup
          sv = ts.getStateString(sv, SOAP_VERSION_11);
        }
        
        // If this is invalid by now, revert to 1.1
        if (!SOAP_VERSION_12.equals(sv) && !SOAP_VERSION_11.equals(sv)) {
            // Any value still not "1.1" or "1.2" after the state lookup is logged and replaced by
            // 1.1, so an unknown value never fails the call. Example: a property resolving to
            // "2.0" runs as 1.1.
            LOG.warn("The soap version ('" + sv + "' from property '" + soapVersion + "') was not one of the expected values (" + SOAP_VERSION_11 + " or " + SOAP_VERSION_12 + "), reverting to use " + SOAP_VERSION_11 + ".");
            sv = SOAP_VERSION_11;
        }

        // set the soap version
        call.getService().setTypeMappingVersion(sv);
        // if its 1.2
        if (SOAP_VERSION_12.equals(sv)) {
            // set the soap version as 1.2
            call.setSOAPVersion(SOAPConstants.SOAP12_CONSTANTS);
            // if the web service have custom encoding
            if (call.getEncodingStyle().length() > 0) {
                // return back to default for soap 12
                call.setEncodingStyle("http://www.w3.org/2003/05/soap-encoding");
            }
            // do not use soap action
            call.setUseSOAPAction(false);
            // Under SOAP 1.2 the HTTP method is passed to the transport as a call property. The
            // 1.1 branch never sets it, so webMethod only takes effect for 1.2 calls.
            call.setProperty("soap12.webmethod", this.webMethod);
        }
        else {
            // set soap version to 1.1
            call.setSOAPVersion(SOAPConstants.SOAP11_CONSTANTS);
            // if the web service have custom encoding
            if (call.getEncodingStyle().length() > 0) {
                // return back to default for soap 11
                call.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");
            }
            // SOAP 1.1 carries the operation in the SOAPAction header, so it is switched back on
            // here. Without this, a Call that earlier ran as 1.2 could keep it off.
            call.setUseSOAPAction(true);
        }

        // set the http version
        call.setProperty("axis.transport.version", httpVersion);

        // send, deserialize and mustUnderstand flags
        call.setProperty(DontSendHandler.DONT_SEND, Boolean.valueOf(dontSend));
        // A request that is never sent has no response to deserialize, so dontSend forces
        // deserialization off as well. Example: dontSend=true with dontDeseralize=false still
        // gives setDontDeseralize(true).
        // (the stock Axis call has no switch to leave a response undeserialized)
        // mustUnderstand headers are checked only when the response is both sent for and
        // deserialized. If either flag is set there is no parsed envelope to check, so the
        // property becomes "false".
        call.setProperty("call.CheckMustUnderstand", Boolean.toString(!dontSend && !dontDeseralize));
        call.setProperty("lisa.ws.allow.nonnillable", Boolean.valueOf(allowNonNillable));
        
        // return the no-op handler
        return new Handler[] { dontSend ? new DontSendHandler() : basicHandler };
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.dynexec.axis.AxisCallHandlerConfigurator#postProcessHandlerConfig(com.obvelor.lisa.test.TestExec, org.apache.axis.client.Call)
     */
    public void postProcessHandlerConfig(TestExec ts, Call call) throws AxisFault {
      // do nothing
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.dynexec.axis.AxisCallHandlerConfigurator#processHandlerConfigResponse(com.obvelor.lisa.test.TestExec, org.apache.axis.client.Call)
     */
    public Handler[] processHandlerConfigResponse(TestExec ts, Call call) throws AxisFault {
        // no need for response processing
        return new Handler[0];
    }

    /**
     * Returns back the soap version
     * @return the soap version
     */
    public String getSoapVersion() {
        return soapVersion;
    }

    /**
     * Set the soap version
     * @param soapVersion the soap version to set
     */
    public void setSoapVersion(String soapVersion) {
      // Null or empty means "not configured", and the system-property default is restored. Any
      // other text, including a property name, is stored unchecked and resolved later in
      // processHandlerConfig.
      if (soapVersion == null || soapVersion.length() <= 0) {
          this.soapVersion = DEFAULT_SOAP_VERSION;
      }
      else {
        this.soapVersion = soapVersion;
      }
    }

    /**
     * Returns back the http version
     * @return the http version
     */
    public String getHttpVersion() {
        return httpVersion;
    }

    /**
     * Set the http version
     * @param httpVersion the http version to set
     */
    public void setHttpVersion(String httpVersion) {
      // Null or empty falls back to HTTP 1.1. Other values are stored as given and passed to the
      // transport unchecked.
      if (httpVersion == null || httpVersion.length() <=0) {
        this.httpVersion = DEFAULT_HTTP_VERSION;
      }
      else {
        this.httpVersion = httpVersion;
      }
    }

    /**
     * Returns back the web call method (POST by default)
     * @return the web call method
     */
    public String getWebMethod() {
        return webMethod;
    }

    /**
     * Set the web call method
     * @param webMethod the web call method to set (POST by default)
     */
    public void setWebMethod(String webMethod) {
      // Null or empty falls back to POST. The value is not checked against GET or POST.
      if (webMethod == null || webMethod.length() <=0) {
        this.webMethod = WEB_METHOD_POST;
      }
      else {
        this.webMethod = webMethod;
      }
    }

    /**
     * Checks if mime attachments are enabled
     * @return true for enabled, false (deault) for disabled
     */
    public boolean isEnableMtom() {
        return enableMtom;
    }

    /**
     * Set the mtom mode (default disabled)
     * @param enableMime true for enable mime, false for disable
     */
    public void setEnableMtom(boolean enableMime) {
        // The flag is stored and persisted only. processHandlerConfig does not apply it to the
        // call.
        this.enableMtom = enableMime;
    }

    /**
     * Returns back the web call timeout
     * @return the web call timeout
     */
    public int getCallTimeout() {
        return callTimeout;
    }

    /**
     * Sets the web call timeout
     * @param callTimeout the web call timeout to set
     */
    public void setCallTimeout(int callTimeout) {
        // The value is in milliseconds and is passed to axis.connection.timeout. It is not range
        // checked, so zero or negative values go through unchanged.
        this.callTimeout = callTimeout;
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.test.PropertyUser#fillAllPropertiesReferenced(java.util.Collection)
     */
    public void fillAllPropertiesReferenced(Collection vars) {
      // not referencing properties
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.test.PropertyUser#fillAllPropertiesSet(java.util.Collection)
     */
    public void fillAllPropertiesSet(Collection vars) {
      // not setting properties
    }

    /**
     * Checks the wsdl against the wsi profile 
     * @return true for checking the wsdl, false otherwise
     */
    public boolean isCheckWSDL() {
        return checkWSDL;
    }

    /**
     * Sets the wsdl check against the wsi profile
     * @param checkWSDL true for checking against wsi, false otherwise (default)
     */
    public void setCheckWSDL(boolean checkWSDL) {
        this.checkWSDL = checkWSDL;
    }

    /**
     * Checks the web service messages against the wsi profile
     * @return ture for checking messages, false otherwise
     */
    public boolean isCheckMesage() {
        return checkMesage;
    }

    /**
     * Sets the checking of the web service message against the wsi profile
     * @param checkMesage true for checking messages, false otherwise
     */
    public void setCheckMesage(boolean checkMesage) {
        this.checkMesage = checkMesage;
    }

    /**
     * Returns back the wsi assertion type
     * @return the wsi assertion type
     */
    public WSIAssertionResultType getWsiType() {
        return wsiType;
    }

    /**
     * Sets the assertion result type
     * @param wsiType the wsi assertion type (default is not passed)
     */
    public void setWsiType(WSIAssertionResultType wsiType) {
      // Null is ignored, so the field never becomes null. writeXML depends on this, since it calls
      // wsiType.name().
      if (wsiType != null) {
        this.wsiType = wsiType;
      }
    }

    /**
     * Returns back the on wsi fail node (continue, errorpass, errorfail)
     * @return the action to take on fail nodes
     */
    public String getOnWSIFailNode() {
        return onWSIFailNode;
    }

    /**
     * Sets the on fail node (continue by default, errorpass and errorfail are the other valid values)
     * @param onFailNode the action to take in case of down node
     */
    public void setOnWSIFailNode(String onFailNode) {
      // Null or empty is ignored and the previous action stays in place. Other text is stored
      // unchecked.
      if (onFailNode != null && onFailNode.length() > 0) {
        this.onWSIFailNode = onFailNode;
      }
    }

    /**
     * Get the ssl information
     * @return the ssl info object
     */
    public SSLInfo getSSLInfo()
    {
        // This returns the live SSLInfo, not a copy, so callers that change it change this object.
        return sslInfo;
    }

    /**
     * Sets the ssl keystore path
     * @param path the path
     */
    public void setSSLKeystorePath(String path)
    {
      sslInfo.setKeystorePath(path);
    }

    /**
     * Set the ssl key store password
     * @param pass the password (not encrypted)
     */
    public void setSSLKeystorePassword(String pass)
    {
        sslInfo.setKeystorePassword(pass);
    }

    /**
     * Sets the ssl alias
     * @param alias the alias to set
     */
    public void setSSLAlias(String alias)
    {
        sslInfo.setAlias(alias);
    }

    /**
     * Sets the ssl alias password
     * @param pass the alias password to set (not encrypted)
     */
    public void setSSLAliasPassword(String pass)
    {
        sslInfo.setKeyPassword(pass);
    }

  /**
   * @return Returns the dontSend.
   */
  public boolean isDontSend() {
    return this.dontSend;
  }

  /**
   * @param dontSend The dontSend to set.
   */
  public void setDontSend(boolean dontSend) {
    this.dontSend = dontSend;
  }

  /**
   * @return Returns the dontDeseralize.
   */
  public boolean isDontDeseralize() {
    return this.dontDeseralize;
  }

  /**
   * @param value The dontDeseralize to set.
   */
  public void setDontDeseralize(boolean value) {
    this.dontDeseralize = value;
  }

  /**
   * @return Returns the allowNonNillable.
   */
  public boolean isAllowNonNillable() {
    return this.allowNonNillable;
  }

  /**
   * @param allowNonNillable The allowNonNillable to set.
   */
  public void setAllowNonNillable(boolean allowNonNillable) {
    this.allowNonNillable = allowNonNillable;
  }

}
