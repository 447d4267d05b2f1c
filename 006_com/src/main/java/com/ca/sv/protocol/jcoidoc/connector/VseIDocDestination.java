/*
 * Pairs a non-null JCoDestination with its own new VseIDocStatistics. A null destination is
 * rejected with IllegalArgumentException, so both getters return non-null values.
 */
package com.ca.sv.protocol.jcoidoc.connector;

import com.sap.conn.jco.JCoDestination;

class VseIDocDestination {

    private final JCoDestination jCoDestination;
    private final VseIDocStatistics iDocStatistics;

    VseIDocDestination(JCoDestination jCoDestination) {
        if (jCoDestination == null) {
            throw new IllegalArgumentException("Destination cannot be null");
        }

        this.jCoDestination = jCoDestination;
        this.iDocStatistics = new VseIDocStatistics();
    }

    JCoDestination getJCoDestination() {
        return jCoDestination;
    }

    VseIDocStatistics getIDocStatistics() {
        return iDocStatistics;
    }

}
