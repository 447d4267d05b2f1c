package com.obvelor.lisa.jms;

import com.obvelor.lisa.annotations.DataSet;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.test.DataSetImpl;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.GUID;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Generates Correlation ID values for JMS and stores each in the configured property.
 */
@DataSet(
        nameKey = "com.obvelor.lisa.jms.DataSetCorrelationIDGenerator.name",
        descriptionKey = "com.obvelor.lisa.jms.DataSetCorrelationIDGenerator.description",
        moduleKey = "com.obvelor.lisa.esb.ModuleESB",
        category = "knowndatasets",
        controller = "com.obvelor.lisa.editor.CorrelationIDDataSetController",
        editor = "com.obvelor.lisa.editor.DefaultDataSetEditor")
public class DataSetCorrelationIDGenerator extends DataSetImpl{
    
    private static final String TYPE_NAME = ModuleLegacy.resources.get("test.dscid.typeNameMsg"); //$NON-NLS-1$
    
    
    /** The name used for the property parameter and its XML element. */
    public static final String PROP_TO_SET = "PropToSet";
    
    /**
     * This is the property that this Routine will set. Defaults to JMSNode.HIDDEN_JMS_CORRELATION_ID_PROP_KEY
     */
    private String propToSet = JMSNode.HIDDEN_JMS_CORRELATION_ID_PROP_KEY;
    
    /** Cons calls the DataSetImpl cons.
     * @throws RemoteException
     */
    public DataSetCorrelationIDGenerator()throws RemoteException{
        super();
    }

    /** 
     * Set the property name which correlation id is set to.
     * @param propToSet
     */
    public void setPropToSet(String propToSet){
        this.propToSet = propToSet;
    }
    
    /** Get the property name correlation id is set to.
     * @return Returns the correlation id property set.
     */
    public String getPropToSet(){
        return(propToSet);
    }
    
    /**
     * Returns the type name of this data set.
     * @return the type name.
     */
    public String getTypeName(){
        return TYPE_NAME;
    }
    
    
    /**
     * Generates a record for the test
     *
     * @return a map
     * @throws RemoteException on error
     * @throws TestRunException on error
     */
    public synchronized Map<String, ?> getRecord(Map<Serializable, Serializable> testState) throws RemoteException, TestRunException{
        // The random and sequential paths both yield a fresh ID, since getRandomRecord is not
        // overridden here and getNextRecord ignores ordering.
        if(isRandom())
            return(getRandomRecord(testState));
        else
            return(getNextRecord(testState));
    }
    
    
    /**
     * Generates the next value and update the key.
     * 
     * @return the map
     * @throws RemoteException on error
     * @throws TestRunException on error
     */
    protected synchronized Map<String, ?> getNextRecord(Map<Serializable, Serializable> testState) throws TestRunException, RemoteException{
        HashMap<String, String> map = new HashMap<String, String>();
        // Each call creates a new ID; the map carries a single entry keyed by the configured
        // property name.
        String guid = generateId();
        
        // set the next value
        map.put(getPropToSet(), guid);
        
        return(map);
    }


    /** Adds the property parameter to the inherited parameters.
     * @throws RemoteException
     */
    public synchronized ParameterList getParameters() throws RemoteException{
        ParameterList p = super.getParameters();

        String propToSet = getPropToSet();
        p.addParameter(new Parameter(ModuleESB.resources.get("autogen.jms.DataSetCorrelationIDGenerator.str.0"), 
                PROP_TO_SET, propToSet == null ? "" : propToSet, TestExec.PROPERTY_PARAM_TYPE));  //$NON-NLS-1$

        return(p);
    }
    
    /** Reads the property name from the XML element.
     * @throws TestDefException
     */    
    public void initialize(Element dataset, Map tcProps) throws TestDefException{
        // The property name comes from the PropToSet child element, replacing the default hidden
        // correlation-ID key.
        setPropToSet(XMLUtils.getChildText(XMLUtils.findChildElement(dataset, PROP_TO_SET)));
        }

    /** Reads the property name from the parameters, parsed against the test state.
     * @throws TestDefException 
     */
    public synchronized void initialize(ParameterList pl, TestExec ts) throws TestDefException{
                
        // Property references in the parameter value are resolved against the running test state
        // before use.
        setPropToSet(ts.parseInState(pl.getParameterValue(PROP_TO_SET)));
    }

    
    /** Nothing to validate.
     * @throws RemoteException
     */
    public void validateData(Map<Serializable, Serializable> ts) throws RemoteException, TestRunException{
    }
    
    
    /**
     * Generates a Correlation ID from a random GUID with the dashes removed,
     * cut to 24 characters.
     * @return a new ID to use 
     */
    public static String generateId(){
        String guid = GUID.newGUID(GUID.Type.RANDOM);
        // Removing dashes from a standard 36-character GUID leaves 32 hex characters; the first 24
        // are kept, e.g. "1234abcd-..." becomes a 24-character string starting "1234abcd".
        guid = guid.replaceAll("-", "").substring(0, 24);
        return(guid);
    }
}
