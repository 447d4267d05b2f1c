/*
 * Holds a step's list of custom HTTP request headers and saves it as XML. It applies the headers
 * to an Axis Call by setting the call's request-headers property, not by returning handlers. At
 * call time, getStaticHeaders loads header files switched on by state properties under a prefix.
 * Those are merged into a Hashtable together with the step's own headers resolved against test
 * state, and a step header wins when keys are equal.
 */
package com.obvelor.lisa.dynexec.axis;

import com.obvelor.lisa.editor.AbstractCustomHTTPHeaderInfo;
import com.obvelor.lisa.test.PropertyUserUtils;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import org.apache.axis.AxisFault;
import org.apache.axis.Handler;
import org.apache.axis.client.Call;
import org.apache.axis.transport.http.HTTPConstants;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

public class CustomHTTPHeaderInfo extends AbstractCustomHTTPHeaderInfo
    implements AxisCallHandlerConfigurator
{ 
    /**
     * Element name wrapping the header list; the Element constructor and writeXML must use the
     * same name.
     */
    private static final String CHTTPH_TAG = "customHTTPHeaderInfo";

    private ParameterList headers = new ParameterList();

    final static private long serialVersionUID = -7543181228972752789L;

    private static final Log log = LogFactory.getLog(CustomHTTPHeaderInfo.class.getName());

    public CustomHTTPHeaderInfo()
    {
    }

    /**
     * Reads headers from the named child of parent; when the child is absent the list starts
     * empty, so headers is non-null after this constructor.
     */
    public CustomHTTPHeaderInfo(Element parent)
    {
        Element e = XMLUtils.findChildElement(parent, CHTTPH_TAG);
        if (e != null) {
            setHeaders(new ParameterList(e));
        } else {
            setHeaders(new ParameterList());
        }
    }

    public void writeXML(PrintWriter ps)
    {
        // Nothing is written when headers is null, so reading that XML back gives an empty list.
        if (headers != null) {
	        XMLUtils.streamOpenTag(ps, CHTTPH_TAG);
	        headers.writeXML(ps, 4);
	        XMLUtils.streamCloseTag(ps, CHTTPH_TAG);
        }
    }

    public Object clone()
        throws CloneNotSupportedException
    {
        CustomHTTPHeaderInfo h = (CustomHTTPHeaderInfo)super.clone();
        // Replaces the field reference copied by super.clone() with the list's own clone, so the
        // two objects do not hold the same list reference.
        h.headers = (ParameterList)this.headers.clone();
        return h;
    }

    public ParameterList getHeaders()
    {
        return headers;
    }

    public void setHeaders(ParameterList headers)
    {
        this.headers = headers;
    }

    /**
     * Adds the headers held in the state object 'lisa.dynamic.http.headers' (a ParameterList or a
     * Map) to the step's headers.
     */
    public void addDynamicHeaders(TestExec ts)
    {
        Object dyn = ts.getStateObject("lisa.dynamic.http.headers");
        // Creates the list when it is missing so the state headers can still be added; a state
        // object of any other type, or none at all, adds nothing.
        if (headers == null)
            headers = new ParameterList();
        if (dyn instanceof ParameterList)
            headers.addAll((ParameterList)dyn);
        else if (dyn instanceof Map)
            headers.addAll((Map<?, ?>)dyn);
    }

    public Handler[] processHandlerConfig(TestExec ts, Call call, CallPreparedCallback cb)
    {
      String clientJar = cb.getJarName();
      // The service name is the jar name up to its first dot, e.g. "Orders.jar" gives "Orders";
      // with the operation name it selects per-service and per-operation header files.
      String justJarFileName = clientJar.substring(0,clientJar.indexOf("."));
      // Passing true resolves the static header keys and values against state here; the step
      // headers are resolved later, in getHashTable.
      ParameterList staticHeaders = getStaticHeaders(ts, true, "lisa.ws.transport-headers.", justJarFileName, call.getOperation().getName());
        // The property is set only when some header exists, so otherwise the call is left
        // untouched. The method returns null because the headers travel as a call property, not
        // through a handler.
        if ((headers != null && headers.size() > 0) || 
            (staticHeaders != null && staticHeaders.size() > 0))
            call.setProperty(HTTPConstants.REQUEST_HEADERS, getHashTable(ts, staticHeaders)); 
        return null;
    }
    
    public void postProcessHandlerConfig(TestExec ts, Call c)
        throws AxisFault
    {
    }

    public Handler[] processHandlerConfigResponse(TestExec ts, Call c)
        throws AxisFault
    {
        // An empty array rather than null: this configurator adds no response handlers.
        return new Handler[0];
    }
    
    /**
     * Static headers go in first, then the step headers with keys and values passed through
     * parseInState. Hashtable.put replaces an existing key, so a step header X-Env that resolves
     * to "prod" overrides a static X-Env=test.
     */
    private Hashtable getHashTable(TestExec ts, ParameterList staticHeaders)
    {
        Hashtable h = new Hashtable();
        
        for (Parameter staticHeader : staticHeaders)
            h.put(staticHeader.getKey(), staticHeader.getValue());
        
        if (headers != null && headers.size() > 0) {
	        Enumeration e = headers.terms();
	        while (e.hasMoreElements()) {
	            Parameter param = (Parameter)e.nextElement();
	            String key = ts.parseInState(param.getKey());
	            String val = ts.parseInState(param.getValue());
	            h.put(key, val);
	        }
        }
        return h;
    }

    public void fillAllPropertiesReferenced(Collection l)
    {
        PropertyUserUtils.addAllPropsWithBraceBrace(l, headers);
    }
                
    public void fillAllPropertiesSet(Collection l)
    {
    }
    
    /**
     * With no service or operation name, the service-specific and operation-specific switches are
     * never checked; only the global and service-dir switches apply.
     */
    public static ParameterList getStaticHeaders(TestExec ts, boolean parseInState,String propertyNamePrefix)
    {
        return getStaticHeaders(ts,parseInState,propertyNamePrefix,null,null);
    }
    
    /**
     * Merges header properties from up to five files, each switched on by a boolean state property
     * under propertyNamePrefix, in this order: global, service-dir files, service file, operation
     * file. For prefix "lisa.ws.transport-headers.", service "Orders" and operation "submit", the
     * switches checked are "...global.enabled", "...service-dir.enabled", "...Orders.enabled" and
     * "...Orders.submit.enabled".
     */
    public static ParameterList getStaticHeaders(TestExec ts, 
                                                 boolean parseInState,
                                                 String propertyNamePrefix,
                                                 String serviceName,
                                                 String operationName)
    {
      ParameterList result = new ParameterList(false);
      if (ts.getStateBoolean(propertyNamePrefix+"global.enabled",false)){
        String file = ts.getStateString(propertyNamePrefix+"global.file","");
        try{
        // The configured path is resolved against state before reading; a read failure is logged
        // and skipped, so one bad file does not stop the merge.
        result.addAll(StreamHelp.readPropertiesFile(ts.parseInState(file)));
        }catch(IOException e){
          log.warn("the global header file "+ file +" was not able to be loaded",e);
        }
      } 
      if (ts.getStateBoolean(propertyNamePrefix+"service-dir.enabled",false)){
        String dir = ts.getStateString(propertyNamePrefix+"service-dir","");
        File serviceDir = new File(ts.parseInState(dir));
        // Looks in the directory for "Orders.properties" and "Orders.submit.properties" (service,
        // then service.operation). A missing directory or file is skipped without logging, and
        // each read failure is logged on its own.
        if (serviceDir.exists()) {
          try {
            File file = new File(serviceDir, "" + serviceName + ".properties");
            if (file.exists())
              result.addAll(StreamHelp.readPropertiesFile(file.getPath()));
          }
          catch (IOException e) {
            log.warn("Unable to load service specific properties file from service dir "+serviceDir+" for service "+serviceName, e);
          }
          try {
            File opfile = new File(serviceDir, "" + serviceName + "." + operationName + ".properties");
            if (opfile.exists())
              result.addAll(StreamHelp.readPropertiesFile(opfile.getPath()));
          }
          catch (IOException e) {
            log.warn("Unable to load service operation specific properties file from service dir "+serviceDir+" for service "+serviceName+" and operation "+operationName, e);
          }
        }
      }
      if (serviceName!=null && ts.getStateBoolean(propertyNamePrefix+serviceName+".enabled",false)){
        String file = ts.getStateString(propertyNamePrefix+serviceName+".file","");
        try{
        result.addAll(StreamHelp.readPropertiesFile(ts.parseInState(file)));
        }catch(IOException e){
          log.warn("the service header file "+ file +" was not able to be loaded",e);
        }
      }
      if (operationName!=null && ts.getStateBoolean(propertyNamePrefix+serviceName+"."+operationName+".enabled",false)){
        String file = ts.getStateString(propertyNamePrefix+serviceName+"."+operationName+".file","");
        try{
        result.addAll(StreamHelp.readPropertiesFile(ts.parseInState(file)));
        }catch(IOException e){
          log.warn("the operation header file "+ file +" was not able to be loaded",e);
        }
      }
      // Builds a new list instead of editing result, because a resolved key can differ from the
      // stored key it came from.
      if (parseInState){
        String []keys = result.getKeyArray();
        ParameterList newResult = new ParameterList(false);
        for (String key: keys){
          newResult.put(ts.parseInState(key),ts.parseInState(result.get(key)));
        }
        result = newResult;
      }
      return result;
    }
}
