package com.obvelor.lisa.remote.vse.jca;

import java.util.HashMap;

/** 
 * The Mapped Record represents a single record whose structure is comprised of a collection of key, value pairs.
 */

public class VSEMappedRecord extends HashMap implements VSERecord{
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
	return m_recordName;
    }

    /**
     * Method setting the name of the record.
     * @param name The proposed record name of the mapped
     * virtual record.
     */
    
    public void setRecordName(String name) {
	m_recordName = name;
    }

    /**
     * Method setting the short description of the record.
     * @param description The mapped virtual record description
     * proposed by the client.
     */
    public void setRecordShortDescription(String description) {
	m_recordDescription = description;
    }

    /**
     * Method returning the short description of the record.
     */
    
    public String getRecordShortDescription() {
	return m_recordDescription;
    }

}
