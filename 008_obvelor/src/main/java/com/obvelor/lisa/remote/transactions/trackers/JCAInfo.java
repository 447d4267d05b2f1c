package com.obvelor.lisa.remote.transactions.trackers;

import com.obvelor.lisa.remote.utils.XStreamFactory;

import java.io.Serializable;
import java.util.Map;

/**
 * Info object for storing information required for doing and transaction.
 */
public class JCAInfo implements Serializable {
    /**
     * Instances are serialized, so changing field types breaks reading of previously written
     * copies.
     */
    private static final long serialVersionUID = 1L;

    private String m_connectionFactoryClass;

    private String m_connectionClass;

    private String m_interactionClass;

    private String m_recordClass;

    private String m_jndiFactory;

    private String m_jndiUrl;

    private String m_jndiName;

    /**
     * The map is stored and returned as given, so callers share it with this object.
     */
    private java.util.Map m_connectionSpec;

    private String m_functionName;

    private String m_functionSet;

    /**
     * Kept as a raw int; this class puts no range check on it.
     */
    private int m_interactionVerb;

    private int m_executionTimeout;
    
    private String m_programName;
    
    public JCAInfo() {
    }

    /**
     * Get the value of connectionFactoryClass
     * 
     * @return Returns the connectionFactoryClass.
     */
    public String getConnectionFactoryClass() {
        return m_connectionFactoryClass;
    }

    /**
     * Set the value of connectionFactoryClass.
     * 
     * @param connectionFactoryClass The connectionFactoryClass to set.
     */
    public void setConnectionFactoryClass(String connectionFactoryClass) {
        m_connectionFactoryClass = connectionFactoryClass;
    }

    /**
     * Get the value of connectionClass
     * 
     * @return Returns the connectionClass.
     */
    public String getConnectionClass() {
        return m_connectionClass;
    }

    /**
     * Set the value of connectionClass.
     * 
     * @param connectionClass The connectionClass to set.
     */
    public void setConnectionClass(String connectionClass) {
        m_connectionClass = connectionClass;
    }

    /**
     * Get the value of interactionClass
     * 
     * @return Returns the interactionClass.
     */
    public String getInteractionClass() {
        return m_interactionClass;
    }

    /**
     * Set the value of interactionClass.
     * 
     * @param interactionClass The interactionClass to set.
     */
    public void setInteractionClass(String interactionClass) {
        m_interactionClass = interactionClass;
    }

    /**
     * Get the value of recordClass
     * 
     * @return Returns the recordClass.
     */
    public String getRecordClass() {
        return m_recordClass;
    }

    /**
     * Set the value of recordClass.
     * 
     * @param recordClass The recordClass to set.
     */
    public void setRecordClass(String recordClass) {
        m_recordClass = recordClass;
    }

    /**
     * Get the value of jndiUrl
     * 
     * @return Returns the jndiUrl.
     */
    public String getJndiUrl() {
        return m_jndiUrl;
    }

    /**
     * Set the value of jndiUrl.
     * 
     * @param jndiUrl The jndiUrl to set.
     */
    public void setJndiUrl(String jndiUrl) {
        m_jndiUrl = jndiUrl;
    }

    /**
     * Get the value of jndiFactory
     * 
     * @return Returns the jndiFactory.
     */
    public String getJndiFactory() {
        return m_jndiFactory;
    }

    /**
     * Set the value of jndiFactory.
     * 
     * @param jndiFactory The jndiFactory to set.
     */
    public void setJndiFactory(String jndiFactory) {
        m_jndiFactory = jndiFactory;
    }

    /**
     * Get the value of jndiName
     * 
     * @return Returns the jndiName.
     */
    public String getJndiName() {
        return m_jndiName;
    }

    /**
     * Set the value of jndiName.
     * 
     * @param jndiName The jndiName to set.
     */
    public void setJndiName(String jndiName) {
        m_jndiName = jndiName;
    }

    /**
     * Get the value of connectionSpec
     * 
     * @return Returns the connectionSpec.
     */
    public java.util.Map getConnectionSpec() {
        return m_connectionSpec;
    }

    /**
     * Set the value of connectionSpec.
     * 
     * @param connectionSpec The connectionSpec to set.
     */
    public void setConnectionSpec(java.util.Map connectionSpec) {
        m_connectionSpec = connectionSpec;
    }

    /**
     * Get the value of functionName
     * 
     * @return Returns the functionName.
     */
    public String getFunctionName() {
        return m_functionName;
    }

    /**
     * Set the value of functionName.
     * 
     * @param functionName The functionName to set.
     */
    public void setFunctionName(String functionName) {
        m_functionName = functionName;
    }

    /**
     * Get the value of functionSet
     * 
     * @return Returns the functionSet.
     */
    public String getFunctionSet() {
        return m_functionSet;
    }

    /**
     * Set the value of functionSet.
     * 
     * @param functionSet The functionSet to set.
     */
    public void setFunctionSet(String functionSet) {
        m_functionSet = functionSet;
    }

    /**
     * Get the value of interactionVerb
     * 
     * @return Returns the interactionVerb.
     */
    public int getInteractionVerb() {
        return m_interactionVerb;
    }

    /**
     * Set the value of interactionVerb.
     * 
     * @param interactionVerb The interactionVerb to set.
     */
    public void setInteractionVerb(int interactionVerb) {
        m_interactionVerb = interactionVerb;
    }

    /**
     * Get the value of executionTimeout
     * 
     * @return Returns the executionTimeout.
     */
    public int getExecutionTimeout() {
        return m_executionTimeout;
    }

    /**
     * Set the value of executionTimeout.
     * 
     * @param executionTimeout The executionTimeout to set.
     */
    public void setExecutionTimeout(int executionTimeout) {
        m_executionTimeout = executionTimeout;
    }

    /**
     * Get the program name.
     * 
     * @return  the program name
     */
    public String getProgramName() {
        return m_programName;
    }

    /**
     * Set the program name
     * 
     * @param programName   the program name
     */
    public void setProgramName(String programName) {
        m_programName = programName;
    }

    /**
     * Uses the stream from the JDBC factory method for this class as well; changing that stream's
     * configuration changes this XML too.
     */
    public String toXML() {
        return XStreamFactory.newJDBCStream().toXML(this);
    }

    /**
     * Ignores this instance and returns a new object built from the XML, so the result has to be
     * used in place of the receiver.
     */
    public JCAInfo fromXML(String xml) {
        return (JCAInfo) XStreamFactory.newJDBCStream().fromXML(xml);
    }
    
    /**
     * Returns null, not a string, when there is no function set, function name or program name, so
     * callers must check for null before using the label.
     */
    public String toString() {
        if (m_functionSet == null && m_functionName == null && m_programName == null) {
            return null;
        }
        StringBuffer operation = new StringBuffer();
        // The URL and name prefix appears only when both values are set; with just one of them the
        // label starts straight at " {".
        if (getJndiUrl() != null && getJndiName() != null) {
            operation.append(getJndiUrl()).append("/").append(getJndiName());
        }
        operation.append(" {");
        if (getFunctionSet() != null) {
            // Only the part after the last dot is kept. For example "a.b.Set" gives "Set.", and
            // "Set" with no dot is used whole.
            int idx = getFunctionSet().lastIndexOf('.');
            operation.append(idx == -1 ? getFunctionSet() : getFunctionSet().substring(idx+1)).append(".");
        }
        if (getFunctionName() != null) {
            operation.append(getFunctionName());
        }
        if (m_programName != null) {
            operation.append(" ").append(getProgramName());
        }
        operation.append("}");
        return operation.toString();
    }
}
