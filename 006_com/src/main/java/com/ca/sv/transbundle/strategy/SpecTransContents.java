package com.ca.sv.transbundle.strategy;

import java.util.List;

/**
 * The SpecTransContents is an interface representing the set of response contents associated to one request content
 */
public interface SpecTransContents {
    /**
     * return the set of response contents linked to the transaction
     * @return the list of response contents
     */
    List<SpecTransContent> getContents() ;

}
