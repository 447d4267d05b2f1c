package com.obvelor.lisa.uddi;

import java.io.Serializable;

import org.uddi4j.util.KeyedReference;

/**
 * A category of a UDDI entry: a name/value pair in the taxonomy of a tModel.
 */
public class TModelKeyReference implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String keyName;
    private final String keyValue;
    private final String tModelKey;

    public TModelKeyReference(KeyedReference reference) {
        this(reference.getKeyName(), reference.getKeyValue(), reference.getTModelKey());
    }

    public TModelKeyReference(String keyName, String keyValue, String tModelKey) {
        this.keyName = keyName;
        this.keyValue = keyValue;
        this.tModelKey = tModelKey;
    }

    public String getKeyName() {
        return keyName;
    }

    public String getKeyValue() {
        return keyValue;
    }

    public String getTModelKey() {
        return tModelKey;
    }

    public String toString() {
        return keyName + " - " + keyValue;
    }
}
