// Stand-in for the SAP IDoc class library (sapidoc3), which no package registry serves: only the members the code calls.
package com.sap.conn.idoc;

import java.math.BigDecimal;

public interface IDocSegment {

    IDocSegment addChild(String type) throws IDocMetaDataUnavailableException;

    IDocSegment addSibling(String type) throws IDocMetaDataUnavailableException;

    IDocSegment getLastChild();

    int getHierarchyLevel();

    int getNumFields();

    IDocRecordMetaData getRecordMetaData();

    void setValue(String field, String value);

    void setValue(String field, BigDecimal value);

    void setValue(String field, byte[] value);

    void setValue(String field, double value);

    void setValue(String field, int value);
}
