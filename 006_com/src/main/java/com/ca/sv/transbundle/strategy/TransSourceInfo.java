package com.ca.sv.transbundle.strategy;

/**
 * Interface to represent the source information from where a set of transactions are collected/ or created.
 * That information can then be used by a strategy to go back and process the transactions again from that source.
 */
public interface TransSourceInfo {

    /**
     * Shared key constant for the info value.
     */
    String INFO ="info";



    /**
     *
     * @return the id of the transsourceinfo
     */
    public String getId();

    /**
     *
     * @return string representing the source of the input container
     */
    public String getSourceType();

    /**
     *
     * @param sourceType source type to set for the source where the content objects of the input container came from.
     */
    public void setSourceType(String sourceType);

    /**
     *
     * @return the source of the input container
     */
    public String getSource();

    /**
     *
     * @param source the source of the input container
     */
    public void setSource(String source);



    /**
     * to get the strategy info - used in case, the content object will need to go back to process the transaction ...
     * @return strategy object
     */
    public String getType() ;


    /**
     * Free-form text that a strategy uses to process the source again; its format depends on the
     * implementation.
     */
    public String  getInfo();
    public void setInfo(String info);



}
