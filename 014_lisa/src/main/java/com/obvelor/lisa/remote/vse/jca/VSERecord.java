package com.obvelor.lisa.remote.vse.jca;

/**
 * Common interface for Mapped, Indexed and Ordered (ResultSet) records implemented to
 * provide common set and get methods for record name and short description.
 *
 */
public interface VSERecord {

    /**
     * Method returning the name of the record.
     */
   
    public String getRecordName();

    /**
     * Method setting the name of the record.
     * @param name The proposed record name of the virtual record.
     */
    
    public void setRecordName(String name);
   
    /**
     * Method setting the short description of the record.
     * @param description Virtual record description proposed by the client.
     */
    
    public void setRecordShortDescription(String description);


    /**
     * Method obtaining the short description of the record.
     * 
     */
    
    public String getRecordShortDescription();
}
