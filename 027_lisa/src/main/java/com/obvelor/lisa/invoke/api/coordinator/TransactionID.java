package com.obvelor.lisa.invoke.api.coordinator;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * The id of a transaction (a Pathfinder PATH) made by the server.
 */
@XmlRootElement(name = "TransactionID")
public class TransactionID {

    private String value;

    @XmlValue
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
