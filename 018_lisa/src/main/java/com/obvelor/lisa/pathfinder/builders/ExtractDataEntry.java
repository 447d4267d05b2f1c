package com.obvelor.lisa.pathfinder.builders;

/**
 * This class holds the instructions for extracting one data entry from a session.
 */
public final class ExtractDataEntry
{
    /**
     * This enumeration defines where a data extraction will occur in the session.
     */
    public enum Type
    {
        /** Extract data from a session request. */
        REQUEST,

        /** Extract data from a response frame. */
        RESPONSE
    }

    /** The name of the transaction frame in the session that we are extracting data from. */
    private String transactionName;

    /** The name of the column containing this extracted data entry. */
    private String name;

    /** The type of the data extraction from the transaction frame. */
    private Type type;

    /** The xPath query for the data extraction from the frame. */
    private String xPath;

    /**
     * Constructor.
     *
     * @param transactionName the name of the transaction frame to extract data from
     * @param name            the name of the column used to contain this extraction
     * @param type            the type of the data extraction
     * @param xPath           the xPath query entity
     *
     * @throws NullPointerException if any of the parameters are null
     */
    public ExtractDataEntry(String transactionName, String name, Type type, String xPath)
    {
        // All four fields are required, so the getters never return null.
        if ( (transactionName == null) || (name == null) || (type == null) || (xPath == null) )
            throw new NullPointerException("Extract data entry information cannot be null.");

        this.transactionName = transactionName;
        this.name = name;
        this.type = type;
        this.xPath = xPath;
    }


    /**
     * @return the name of the column containing this extracted data entry
     */
    public String getName()
    {
        return this.name;
    }


    /**
     * @return the type of the data extraction from the transaction frame
     */
    public Type getType()
    {
        return this.type;
    }


    /**
     * @return the xPath query for the data extraction from the frame
     */
    public String getXPath()
    {
        return this.xPath;
    }


    /**
     * @return the name of the transaction frame in the session that we are extracting data from
     */
    public String getTransactionName()
    {
        return this.transactionName;
    }
}
