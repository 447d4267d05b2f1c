/*
 * Holds the transport settings of a web service call (SOAP and HTTP version, web method, MTOM,
 * don't-send flag, fault-as-error flag, timeout), loads them from a "transport" child element and
 * writes them back under the same tag names. Before a call is invoked, processHandlerConfig copies
 * them onto the Axis Call. It resolves the SOAP version, if needed through a test property, falls
 * back to 1.1, and returns the single request handler to run. No handlers are added for the
 * response.
 */
package com.obvelor.lisa.ws.nx;

import com.obvelor.lisa.dynexec.axis.AxisCallHandlerConfigurator;
import com.obvelor.lisa.dynexec.axis.CallPreparedCallback;
import com.obvelor.lisa.ws.axis.DontSendHandler;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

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

/**
 * Class: TransportInfo
 * ====================
 * Holds the SOAP/HTTP "transport" settings of a web service call
 * and gives the user dynamic control over them.
 */
public class TransportInfo implements Serializable, Cloneable, AxisCallHandlerConfigurator {

	private static final long serialVersionUID = 822506668307198307L;
	
    /**
     * Log object   
     */
    private static final Log log = LogFactory.getLog("com.obvelor.lisa.ws.nx.TransportInfo");
	
	
    
    /**
     * These defaults apply to a new object and are also passed as fallbacks when the XML
     * constructor reads each child element.
     */
    private String soapVersion = "1.1";
    private String httpVersion = HTTPConstants.HEADER_PROTOCOL_V11;
    private String webMethod = "POST";
    private boolean enableMtom = false;
    private boolean dontSend = false;
    /**
     * Passed unchanged as the Axis "axis.connection.timeout" property of the call.
     */
    private int callTimeout = 30000;
    
    private static final String TAG_TRANSPORT_INFO = "transport";    
    private static final String TAG_SOAP_FAULT_ERROR = "fault-as-error";
    private boolean treatSoapFaultAsError = true;
    
    /**
     * A do-nothing handler returned by processHandlerConfig whenever the request is to be sent;
     * one instance is reused for every call.
     */
    private BasicHandler basicHandler = new BasicHandler() {
        public void invoke(MessageContext msgContext) throws AxisFault {
        }
    };    
    
    
    
    /**
     * Built from the "transport" child of the given XML element
     * @param parent XML parent
     */
    public TransportInfo(Element parent) {
    		
        // Set all of the local variables for this object
    		Element node = XMLUtils.findChildElement(parent, TAG_TRANSPORT_INFO);
		// With no "transport" child every field keeps its default, so step XML without this block
		// still loads.
		if (node != null) {
        	setSoapVersion(XMLUtils.findChildGetItsText(node, "soapVersionUri", soapVersion));
        	setHttpVersion(XMLUtils.findChildGetItsText(node, "httpVersionUri", httpVersion));
        	setWebMethod(XMLUtils.findChildGetItsText(node, "webMethodUri", webMethod));
        	// Each field's current default is passed as the fallback, so the defaults above also
        	// govern partially filled XML.
        	setEnableMtom(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(node, "mtom"), enableMtom));
        	setDontSend(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(node, "dontSendRequest"), dontSend));
        	setTreatSoapFaultAsError(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(node, TAG_SOAP_FAULT_ERROR), treatSoapFaultAsError));
        	setCallTimeout(StrUtil.safeIntValue(XMLUtils.findChildGetItsText(node, "callTimeout"), callTimeout));
		}
    }
    
    /**
     * Create with default values
     */
    public TransportInfo() {}
    
 
    /**
     * Write out this object as an XML element
     * @param pw XML stream
     */
    public void writeXML(PrintWriter pw) {

    	// Tag names here must match those the XML constructor reads, or saved steps lose these
    	// settings on reload.
    	XMLUtils.streamOpenTag(pw, TAG_TRANSPORT_INFO);

    	XMLUtils.streamTagAndChild(pw, "soapVersionUri", soapVersion);
    	XMLUtils.streamTagAndChild(pw, "httpVersionUri", httpVersion);
    	XMLUtils.streamTagAndChild(pw, "webMethodUri", webMethod);
    	XMLUtils.streamTagAndChild(pw, "mtom", String.valueOf(enableMtom));
		XMLUtils.streamTagAndChild(pw, "dontSendRequest", String.valueOf(dontSend));
		XMLUtils.streamTagAndChild(pw, TAG_SOAP_FAULT_ERROR, String.valueOf(treatSoapFaultAsError));
		XMLUtils.streamTagAndChild(pw, "callTimeout", String.valueOf(callTimeout));    	
    	
    	XMLUtils.streamCloseTag(pw, TAG_TRANSPORT_INFO);    	
    }
    
    
    /**
     * super.clone() is a shallow copy, so the clone shares the same no-op handler object with the
     * original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    // -------------------------------------------------------------------------
    // Setter and Getter methods
    
    // Setters 
    public void setSoapVersion(String v) 		{ soapVersion = v; }
    public void setHttpVersion(String v) 		{ httpVersion = v; }    
    public void setWebMethod(String v) 			{ webMethod = v; }    
    public void setEnableMtom(boolean v) 		{ enableMtom = v; }
    public void setDontSend(boolean v) 			{ dontSend = v; }
    public void setTreatSoapFaultAsError(boolean v) { treatSoapFaultAsError = v; }
    public void setCallTimeout(int v)           { callTimeout = v; }

    // Getters
    public String getWebMethod() 			{ return webMethod; }
    public String getSoapVersion() 			{ return soapVersion; }    
    public String getHttpVersion() 			{ return httpVersion; }
    public boolean isEnableMtom() 			{ return enableMtom; }
    public boolean isDontSend() 			{ return dontSend; }
    public boolean isTreatSoapFaultAsError() { return treatSoapFaultAsError; }
    public int getCallTimeout()             { return callTimeout; }
    /**
     * Only the three string settings are scanned for property keys; the boolean and int settings
     * hold no property references.
     */
    public void fillAllPropertiesReferenced(Collection c) {
		TestExec.getKeysFromString(c, soapVersion);
		TestExec.getKeysFromString(c, httpVersion);
		TestExec.getKeysFromString(c, webMethod);
    }
    
	public Handler[] processHandlerConfig(TestExec ts, Call _call, CallPreparedCallback cb) throws AxisFault {
		
		// Set call timeout - used in many protocols
        _call.setProperty("axis.connection.timeout", new Integer(getCallTimeout()));
		
		//bind local variables
		String sv = soapVersion;

		
		// Set SOAP Version; a value other than 1.1 or 1.2 is looked up as a property
		if (!"1.2".equals(sv) && !"1.1".equals(sv)) {
			// A value that is not a literal version is taken as a property name: with soapVersion
			// "SOAP_VER" and SOAP_VER set to 1.2 this yields "1.2"; if the property is unset the
			// "1.1" default is used.
			sv = ts.getStateString(sv, "1.1");
		}

		// Anything still not 1.1 or 1.2 is logged and forced to 1.1, so the branch below only ever
		// sees these two values.
		if (!"1.2".equals(sv) && !"1.1".equals(sv)) {
			log.warn("The soap version ('" + sv + "' from property '" + soapVersion + "') was not one of the expected values (1.1 or 1.2), reverting to use 1.1.");
			sv = "1.1";
		}
		_call.getService().setTypeMappingVersion(sv);
		
		if("1.2".equals(sv)) {
			_call.setSOAPVersion(SOAPConstants.SOAP12_CONSTANTS);
			// The encoding style is only replaced when one is already set, so a call with an empty
			// encoding style keeps it empty.
			if (_call.getEncodingStyle().length() > 0)
				_call.setEncodingStyle("http://www.w3.org/2003/05/soap-encoding");
			// SOAP 1.2 sends no SOAPAction; the web method, with property references expanded, is
			// passed through the "soap12.webmethod" property, which the SOAP 1.1 branch never
			// sets.
			_call.setUseSOAPAction(false);
			_call.setProperty("soap12.webmethod", ts.parseInState(webMethod));
		} else {
			_call.setSOAPVersion(SOAPConstants.SOAP11_CONSTANTS);
			if (_call.getEncodingStyle().length() > 0)
				_call.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");
			_call.setUseSOAPAction(true);
		}

			
		// Set HTTP Version
		_call.setProperty("axis.transport.version", ts.parseInState(httpVersion));
		
		// Set "Don't Send Request"
		_call.setProperty(DontSendHandler.DONT_SEND, Boolean.valueOf(dontSend));
		
		// Don't deserialize the response: invoke() without arguments leaves the response as a message
		
		_call.setProperty("call.CheckMustUnderstand", Boolean.toString(false));
		
	
		// Exactly one handler is returned: DontSendHandler when the request must not go out,
		// otherwise the no-op handler; the DONT_SEND property set above carries the same flag.
		Handler[] h = new Handler[1];
		h[0] = dontSend ? new DontSendHandler() : basicHandler;	
	
		return h;		
	}
	
	public void postProcessHandlerConfig(TestExec ts, Call call) throws AxisFault {
	}
	
	
	/**
	 * Returns an empty array rather than null, since no response handlers are configured.
	 */
	public Handler[] processHandlerConfigResponse(TestExec ts, Call call) throws AxisFault {
		return new Handler[0];
	}


}
