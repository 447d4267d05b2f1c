package com.obvelor.lisa.vse.stateful.common;

import com.obvelor.lisa.VSE;
import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.FilterBaseImpl;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Streamer;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;

/**
 * <code>DataProtocolFilter</code> is the filter that applies our
 * Data Protocol object operations to requests and responses
 */
@Filter(nameKey="com.obvelor.lisa.vse.stateful.common.DataProtocolFilter.name", descriptionKey="com.obvelor.lisa.vse.stateful.common.DataProtocolFilter.description", moduleKey="com.obvelor.lisa.vse.ModuleVSE", category="vse", controller="com.obvelor.lisa.vse.stateful.common.DataProtocolFilterController", editor="com.obvelor.lisa.vse.stateful.common.DataProtocolFilterEditor")
public
class DataProtocolFilter extends FilterBaseImpl
  {
    private static final long serialVersionUID = 1077386934417520261L;

    private static final String TAG_CUSTOM_FILTER_DATA = "CustomFilterData";
    
    @NonNls
    public static final String OLD_DP_PARAMETERS = "DataProtocolParameters";

    @NonNls
    static final String DATAPROTO_PARAM = "dataProtocol";
    @NonNls
    private static final String PROCESS_REQUESTS_PARAM = "processRequests";
    @NonNls
    private static final String PROCESS_RESPONSES_PARAM = "processResponses";

    /**
     * The data protocol plugin field name
     */
    static final String DATAPROTO_PARAM_DESC = ModuleVSE.resources.get("autogen.vse.stateful.common.DataProtocolStandardControlFilter.str.1");

    /**
     * The process inbound protocol requests field name
     */
    static final String PROCESS_REQUESTS_PARAM_DESC = ModuleVSE.resources.get("autogen.vse.stateful.common.DataProtocolStandardControlFilter.str.3");

    /**
     * The process inbound protocol responses field name
     */
    static final String PROCESS_RESPONSES_PARAM_DESC = ModuleVSE.resources.get("autogen.vse.stateful.common.DataProtocolStandardControlFilter.str.5");

    /**
     * Holds the persisted setting; the instance below is rebuilt from it whenever they disagree.
     */
    private String dataProtocolClassName;

    /**
     * Defaults match those in initialize: requests on, responses off.
     */
    private boolean processRequests = true;

    private boolean processResponses = false;

    private DataProtocol dataProtocolInstance;

    /**
     * Constructor for this class
     */
    public DataProtocolFilter()
      {
        // With no protocol, both the class name and the instance start out null.
        this(null);
      }

    /**
     * Constructor for this class
     *
     * @param dataProtocol for this filter
     */
    public DataProtocolFilter(DataProtocol dataProtocol)
      {
        setDataProtocolInstance(dataProtocol);
      }

    /**
     * Sets this and the dataProtocolInstance.
     *
     * @param dataProtocol new instance
     */
    private void setDataProtocolInstance(DataProtocol dataProtocol)
      {
        // Keeps the class name and the instance in step so getDataProtocolInstance does not
        // replace the given object.
        if (dataProtocol == null)
          {
            setDataProtocol(null);
            dataProtocolInstance = null;
          }
        else
          {
            setDataProtocol(dataProtocol.getClass().getName());
            dataProtocolInstance = dataProtocol;
          }
      }

    /**
     * Sets the data protocol class name.
     *
     * @param dataProtocolClassName the class name
     */
    public void setDataProtocol(String dataProtocolClassName)
      {
        this.dataProtocolClassName = dataProtocolClassName;
      }

    /**
     * Gets the data protocol class name.
     *
     * @return the class name
     */
    public String getDataProtocol()
      {
        return dataProtocolClassName;
      }

    /**
     * Gets the data protocol instance, creating it from the class name if needed.
     *
     * @return the instance
     * @throws ClassNotFoundException if class loading failed
     */
    public DataProtocol getDataProtocolInstance() throws ClassNotFoundException
      {
        // A new instance is created only when a name is set and the cached instance is missing or
        // of another class.
        if (!StrUtil.isEmpty(dataProtocolClassName)
            && (dataProtocolInstance == null || !dataProtocolInstance.getClass().getName().equals(dataProtocolClassName)))
          {
            // Just in time creation of the object
            ProtocolInfo info = ProtocolInfo.getProtocolInfo(dataProtocolClassName);
            // An unknown class name throws, which callers turn into a run or definition error.
            if (info == null)
              {
                throw new ClassNotFoundException(dataProtocolClassName);
              }

            // Replaces the cached instance, so any state held by the old one is lost.
            dataProtocolInstance = info.createDataProtocol();
          }
        else if (StrUtil.isEmpty(dataProtocolClassName) && dataProtocolInstance != null)
          {
            // Drop the instance when the class name setting has been cleared
            dataProtocolInstance = null;
          }

        // Null when no class name is set.
        return dataProtocolInstance;
      }

    /**
     * @return is the filter processing inbound requests?
     */
    public boolean isProcessRequests()
      {
        return processRequests;
      }

    /**
     * @param newState whether the filter should process inbound requests
     */
    public void setProcessRequests(boolean newState)
      {
        processRequests = newState;
      }

    /**
     * @return is the filter processing inbound responses?
     */
    public boolean isProcessResponses()
      {
        return processResponses;
      }

    /**
     * @param newState whether the filter should process inbound responses
     */
    public void setProcessResponses(boolean newState)
      {
        processResponses = newState;
      }

    /**
     * This is what will do the work if processing inbound responses.
     * <br>{@inheritDoc}
     *
     * @param ts the test to check
     * @return whether to NOT run the parent filter
     * @throws TestRunException if a work failure
     * 
     * @see com.obvelor.lisa.test.FilterBaseImpl#subPreFilter(com.obvelor.lisa.test.TestExec)
     */
    @Override
    public boolean subPreFilter(TestExec ts) throws TestRunException
      {
        // Response handling runs before the parent filter; it is skipped unless enabled.
        if (!processResponses)
          {
            return false; // we don't process responses
          }
        
        // Sets dataProtocolInstance as a side effect, which the check below relies on.
        getInstanceOrTRE(); // will throw if not found
        
        if (dataProtocolInstance != null)
          {// this has the core logic for processing a 'response'
            // Accepts a single response, a list of responses, or their XML form; other values are
            // ignored silently.
            Object object = getValueToFilter(ts);
            if ((object != null)
                && ((object instanceof TransientResponse)
                    || (object instanceof List)
                    || (object instanceof String)))
              {
                try
                  {
                    // Remembers the XML form so the result can be written back as XML rather than
                    // as an object.
                    boolean xmlForm = object instanceof String;
                    if (xmlForm)
                      {
                        object = Streamer.fromXML((String) object);
                      }
                    if (object instanceof List)
                      {
                        // Assumes every element is a TransientResponse; any other element type
                        // fails in the loop and lands in the warning below.
                        @SuppressWarnings("unchecked")
                        List<TransientResponse> responses = (List<TransientResponse>) object;
                        for (TransientResponse response : responses)
                          {
                            dataProtocolInstance.updateResponse(ts, response);
                          }
                      }
                    else if (object instanceof TransientResponse)
                      {
                        TransientResponse response = (TransientResponse) object;
                        dataProtocolInstance.updateResponse(ts, response);
                      }
                    // An object value is updated in place; XML is re-encoded and stored back.
                    object = setFilterResponse(object, xmlForm, ts);
                    //retain the original response if we didn't originally provide it
                    if (!"lisa.vse.response"
                        .equals(getValueToFilterPropKey()))
                      {
                        // Also published under the standard response key when the filter read its
                        // value from another key.
                        ts.setStateValue("lisa.vse.response",
                                         object,
                                         false);
                      }
                  }
                catch (Exception e)
                  {
                    // Processing errors are logged and skipped so the transaction still goes on.
                    ts.warn(getTypeName(),
                            "Did not get a valid response object so we ignore processing this transaction. ", //NOI18N
                            e);
                  }
              }
          }
        else
          {
            ts.warn("The VSE data protocol execution filter does not have a valid instance of the data protocol = [" + dataProtocolClassName + "]"); //NOI18N 
          }
        // Always false, so the parent filter is never suppressed.
        return false;
      }

    /**
     * This is what will do the work if processing inbound requests.
     * <br>{@inheritDoc}
     *
     * @param ts the test to check
     * @return whether to NOT run the parent filter
     * @throws TestRunException if a work failure
     * 
     * @see com.obvelor.lisa.test.FilterBaseImpl#subPostFilter(com.obvelor.lisa.test.TestExec)
     */
    @Override
    public boolean subPostFilter(TestExec ts) throws TestRunException
      {
        // Request handling runs after the parent filter; it is skipped unless enabled.
        if (!processRequests)
          {
            return false; // we don't process requests
          }
        
        getInstanceOrTRE(); // will throw if not found
        
        if (dataProtocolInstance != null)
          {// this has the core logic for processing a 'request'
            Object object = getValueToFilter(ts);
            if ((object != null)
                && ((object instanceof Request)
                || (object instanceof String)))
              {
                try
                  {
                    boolean xmlForm = object instanceof String;
                    final Request request;
                    if (xmlForm)
                      {
                        // XML that decodes to something other than a Request throws
                        // ClassCastException, which the catch below reports.
                        request = (Request) Streamer.fromXML((String) object);
                      }
                    else
                      {
                        request = (Request) object;
                      }
                    
                    if (request != null)
                      {
                        dataProtocolInstance.updateRequest(ts, request);
                      }
                    // Also called when the request is null, so a null request still goes through
                    // setFilterResponse.
                    object = setFilterResponse(request, xmlForm, ts);
                    if (VSE.isInfoEnabled())
                      {
                        VSE.info(ts, "Inbound Request", //NOI18N
                                 request == null ? null : request.toJSONString(false));
                      }
                    //retain the original request if we didn't originally provide it
                    if (!"lisa.vse.request"
                        .equals(getValueToFilterPropKey()))
                      {
                        // Also published under the standard request key when the filter read its
                        // value from another key.
                        ts.setStateValue("lisa.vse.request",
                                         object,
                                         false);
                      }
                  }
                catch (Exception e)
                  {
                    ts.warn(getTypeName(),
                            "Did not get a valid Request object so we ignore processing this transaction. ", //NOI18N
                            e);
                  }
              }
          }
        else
          {
            ts.warn("The VSE data protocol execution filter does not have a valid instance of the data protocol = [" + dataProtocolClassName + "]"); //NOI18N 
          }
        return false;
      }

    /**
     * @param obj of the response (or request) to possibly XML encode
     * @param wasXML indicates whether a given obj represented XML
     * @param ts of the test
     * @return obj or XML string based on boolean value
     */
    private Object setFilterResponse(Object obj, boolean wasXML, TestExec ts)
      {
        final Object o;
        if (wasXML)
          { // provide the XML form (the response is xml)
            o = Streamer.toXML(obj);
            // With no property key, the result becomes the step's last response instead of a named
            // state value.
            if (StrUtil.isEmpty(getValueToFilterPropKey()))
              {
                ts.setLastResponse(o);
              }
            else
              {
                ts.setStateObject(getValueToFilterPropKey(), o);
              }
          }
        else
          { // hand back the object as is
            // An object value was changed in place, so nothing needs storing.
            o = obj;
          }
        return o;
      }

    /**
     * @return Data Protocol object instance or throws a TestRunException
     * @throws TestRunException if a serious failure
     */
    private DataProtocol getInstanceOrTRE() throws TestRunException
      {
        try
          {
            return getDataProtocolInstance();
          }
        catch (ClassNotFoundException cnfe)
          {
            // A missing protocol class stops the run rather than being skipped.
            throw new TestRunException(ModuleVSE.resources.get("autogen.vse.stateful.common.DataProtocolDynamicParametersControlFilter.str.2"),
                                       ModuleVSE.resources.get("autogen.vse.stateful.common.DataProtocolDynamicParametersControlFilter.str.3"),
                                       cnfe);
          }
      }

    /**
     * This filter has 3 parameters (data protocol, process requests, process responses)
     * <br>{@inheritDoc}
     *
     * @see com.obvelor.lisa.test.FilterBaseImpl#getParameters()
     */
    @Override
    public ParameterList getParameters()
      {
        // Parameter order and keys here are what writeSubXML reads back by key.
        ParameterList pl = new ParameterList();
        pl.addParameter(new Parameter(DATAPROTO_PARAM_DESC,
                                      DATAPROTO_PARAM,
                                      dataProtocolClassName,
                                      ProtocolInfo.class));
        pl.addParameter(new Parameter(PROCESS_REQUESTS_PARAM_DESC,
                                      PROCESS_REQUESTS_PARAM,
                                      Boolean.toString(processRequests),
                                      Boolean.class));
        pl.addParameter(new Parameter(PROCESS_RESPONSES_PARAM_DESC,
                                      PROCESS_RESPONSES_PARAM,
                                      Boolean.toString(processResponses),
                                      Boolean.class));
        return pl;
      }

    /**
     * Initialize this filter based on XML that describes such a filter.
     * <br>{@inheritDoc}
     *
     * @param e node from which to parse this filter's properties
     * @throws TestDefException if we need to die fatally
     * 
     * @see com.obvelor.lisa.test.FilterBaseImpl#initialize(org.w3c.dom.Element)
     */
    @Override
    public void initialize(Element e) throws TestDefException
      {
        // Marks the filter thread safe, so the protocol instance is shared across threads.
        setThreadSafe(true);        
        // The class name must be set before getDataProtocolInstance, which creates the instance
        // from it.
        setDataProtocol(XMLUtils.getAttributeOrChildText(e, DATAPROTO_PARAM));
        setProcessRequests(StrUtil.safeBooleanValue(XMLUtils.getAttributeOrChildText(e, PROCESS_REQUESTS_PARAM), true));
        setProcessResponses(StrUtil.safeBooleanValue(XMLUtils.getAttributeOrChildText(e, PROCESS_RESPONSES_PARAM), false));
        final DataProtocol dph;
        try
          {
            dph = getDataProtocolInstance();
          }
        catch (ClassNotFoundException cnfe)
          {
            // A missing protocol class fails the definition load rather than the run.
            throw new TestDefException(ModuleVSE.resources.get("autogen.vse.stateful.common.DataProtocolDynamicParametersControlFilter.str.2"),
                                       ModuleVSE.resources.get("autogen.vse.stateful.common.DataProtocolDynamicParametersControlFilter.str.3"),
                                       cnfe);
          }
        if (dph != null)
          {
            // The current tag is preferred; the older tag name is still read so saved definitions
            // from before still load.
            Element node = XMLUtils.findChildElement(e,
                                                     TAG_CUSTOM_FILTER_DATA);
            if (node == null)
              {
                node = XMLUtils.findChildElement(e,
                                                 OLD_DP_PARAMETERS);
              }
            if (node != null)
              {
                dph.initialize(node);
              }
          }
      }

    /**
     * Writes all XML save data to the filter
     * <br>{@inheritDoc}
     *
     * @param pw stream to which to write the filter definition
     * 
     * @see com.obvelor.lisa.test.FilterBaseImpl#writeSubXML(java.io.PrintWriter)
     */
    @Override
    public void writeSubXML(PrintWriter pw)
      {
        ParameterList pl = getParameters();

        Parameter dp = pl.getParameter(DATAPROTO_PARAM);
        Parameter preq = pl.getParameter(PROCESS_REQUESTS_PARAM);
        Parameter presp = pl.getParameter(PROCESS_RESPONSES_PARAM);

        if (dp != null)
          {
            // Written as child elements that initialize reads back with getAttributeOrChildText.
            XMLUtils.streamTagAndChild(pw, DATAPROTO_PARAM, dp.getValue());
          }
        if (preq != null)
          {
            XMLUtils.streamTagAndChild(pw, PROCESS_REQUESTS_PARAM, preq.getValue());
          }
        if (presp != null)
          {
            XMLUtils.streamTagAndChild(pw, PROCESS_RESPONSES_PARAM, presp.getValue());
          }

        DataProtocol dph = null;
        try
          {
            // A missing class only drops the custom data; the basic parameters are still saved.
            dph = getDataProtocolInstance();
          }
        catch (ClassNotFoundException cnfe)
          {
            // ignore at this point
          }
        if (dph != null)
          {
            // Protocol-specific data is wrapped in the tag initialize looks for first.
            XMLUtils.streamOpenTag(pw,
                                   TAG_CUSTOM_FILTER_DATA);
            dph.writeSubXML(pw);
            XMLUtils.streamCloseTag(pw,
                                    TAG_CUSTOM_FILTER_DATA);
          }
      }

    /**
     * <br>{@inheritDoc}
     *
     * @see com.obvelor.lisa.test.FilterInterface#getTypeName()
     */
    public String getTypeName()
      {
        return ModuleVSE.resources.get("autogen.vse.stateful.common.DataProtocolFilter.str.0");
      }
  }
