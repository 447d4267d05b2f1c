// Stand-in for the SAP Java Connector (JCo 3), which no package registry serves: only the members the code calls.
package com.sap.conn.jco;

import java.math.BigDecimal;
import java.util.Date;

public interface JCoRecord extends Iterable<JCoField> {

    String getString(String name);

    int getInt(String name);

    JCoStructure getStructure(int index);

    JCoTable getTable(int index);

    JCoTable getTable(String name);

    void setValue(int index, String value);

    void setValue(int index, int value);

    void setValue(int index, double value);

    void setValue(int index, BigDecimal value);

    void setValue(int index, Date value);

    void setValue(int index, byte[] value);

    void setValue(String name, String value);

    JCoRecordFieldIterator getRecordFieldIterator();

    String toXML();
}
