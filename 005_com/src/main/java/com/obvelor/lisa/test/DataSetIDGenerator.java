package com.obvelor.lisa.test;

import com.obvelor.util.GUID;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.Serializable;
import java.math.BigInteger;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Hands out a new unique ID with every record, under the data set's name: the prefix followed by
 * a random GUID written in the data set's return type.
 */
public class DataSetIDGenerator extends DataSetImpl {

    private static final long serialVersionUID = 1L;

    public static final String PREFIX = "Prefix";
    public static final String RETURN_TYPE = "ReturnType";

    private String prefix = "";

    public DataSetIDGenerator() throws RemoteException {
        super();
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = StrUtil.safeString(prefix);
    }

    public String getTypeName() {
        return "ID Generator";
    }

    protected synchronized Map<String, ?> getNextRecord(Map<Serializable, Serializable> testState) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(getName(), prefix + generateId(getReturnType()));
        return map;
    }

    public static String generateId(DataType type) {
        String hex = GUID.newGUID(GUID.Type.RANDOM).replace("-", "");
        if (type == DataType.Numeric)
            return new BigInteger(hex, 16).toString();
        if (type == DataType.Alpha) {
            StringBuilder sb = new StringBuilder();
            for (char c : hex.toCharArray())
                sb.append((char) ('A' + Character.digit(c, 16)));
            return sb.toString();
        }
        return hex;
    }

    public ParameterList getParameters() throws RemoteException {
        ParameterList p = super.getParameters();
        p.addParameter(new Parameter(PREFIX, prefix));
        p.addParameter(new Parameter(RETURN_TYPE, getReturnType().name()));
        return p;
    }

    public void initialize(Element dataset, Map<String, ?> tcProps) {
        setPrefix(XMLUtils.getChildText(XMLUtils.findChildElement(dataset, PREFIX)));
        String type = XMLUtils.getChildText(XMLUtils.findChildElement(dataset, RETURN_TYPE));
        if (!StrUtil.isEmpty(type))
            setReturnType(DataType.valueOf(type));
    }

    public void validateData(Map<Serializable, Serializable> testState) {
    }
}
