package com.obvelor.lisa.remote.vse.jca;

import java.util.ArrayList;

/**
 * Record instance implementing an indexed record type holds Records as an indexed entity or a group.
 * Indexed Record extends java.util.List interface. The Records in an Indexed Record are homogeneous.
 * An Indexed Record may have a name, a short description and another list of Records describing it.
 * The indexed virtual record introduces modifier methods for record name 
 * and short description used also in the (XML) transport encoding.
 *
 */
public class VSEIndexedRecord extends ArrayList implements VSERecord {

    /**
     * Instance variable containing the name of the record.
     */
    private String m_recordName = null;
    
    /**
     * Instance variable containing short description of the record.
     */
    private String m_recordDescription = null;


    /**
     * Method returning the name of the record.
     */
   
    public String getRecordName() {
	// Null until setRecordName is called; the proxy handler sets it from the createIndexedRecord
	// argument.
	return m_recordName;
    }

    /**
     * Method setting the name of the record.
     * @param name The proposed record name of the indexed
     * virtual record.
     */
     
    public void setRecordName(String name) {
	m_recordName = name;
    }

    /**
     * Method setting the short description of the record.
     * @param description Record description proposed by the client.
     */
    
    public void setRecordShortDescription(String description) {
	// Stored only; the list contents are unaffected, and ArrayList equality ignores this field.
	m_recordDescription = description;
    }

    /**
     * Method obtaining the short description of the record.
     * 
     */
    
    public String getRecordShortDescription() {
	return m_recordDescription;
    }

}
