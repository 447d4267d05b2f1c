/*
 * Holds the common state of a transaction-source info object. The id is fixed per instance and is
 * made from a "C" prefix plus a random id. The source type and source stay null until their
 * setters are called.
 */
package com.ca.sv.transbundle.strategy.rrpair;

import com.ca.sv.transbundle.IDGenerator;
import com.ca.sv.transbundle.strategy.TransSourceInfo;

public abstract class AbstractTransSourceInfo implements TransSourceInfo {
    private final String id = "C" + IDGenerator.createRandomId();
    private String sourceType;
    private String source;

    @Override
    public final String getId() {
        return this.id;
    }

    @Override
    public String getSourceType() {
        return this.sourceType;
    }

    @Override
    public String getSource() {
        return this.source;
    }

    @Override
    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    @Override
    public void setSource(String source) {
        this.source = source;

    }

}
