package com.ca.sv.transbundle.strategy;

import java.net.URL;

/**
 * An interface to handle the specification retrieval and it being parsed by the transaction processor
 */
public interface SpecProcessor {
    /**
     * Getter for the location of the specification in case need to go by reference
     * @return URL of the specification
     */
    public URL getSpecReference();

    /**
     * return the specification request which is to be used in all transactions
     * @param specInfo generic interface to get spec name/id
     * @return the request content
     */
    public SpecTransContent getRequestContent(SpecInfo specInfo);

    /**
     * return the specification responses belonging to the request
     * @param specInfo generic interface to get spec name/id
     * @return the response contents
     */
    public SpecTransContents getResponseContents(SpecInfo specInfo);
}
