/*
 * Holds one named, typed string parameter for a method-based Hawk monitor and moves it to and from
 * XML. writeXML emits a hawkMethodParameter element with name, value and type children, and
 * initialize reads the same three child tags back. The tag constants therefore serve both
 * directions, and a change to one affects reading and writing alike.
 */
package com.obvelor.lisa.stats.tibco.hawk;

import com.obvelor.lisa.test.TestDefException;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * Encapsulates the parameters to be used for method based monitors.
 */
public class HawkMethodParameterInfo implements Serializable {
    private static final long serialVersionUID = -823473527700613310L;
    /**
     * Class names offered as parameter types. The type field is a free string, and nothing in this
     * class checks it against these constants.
     */
    public static final String STRING_TYPE = "java.lang.String";
    public static final String INTEGER_TYPE = "java.lang.Integer";
    public static final String LONG_TYPE = "java.lang.Long";

    private String parameterName;
    private String parameterValue;
    private String parameterType;

    public static final String MAIN_TAG = "hawkMethodParameter";
    public static final String NAME_TAG = "name";
    public static final String VALUE_TAG = "value";
    public static final String TYPE_TAG = "type";

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public String getParameterValue() {
        return parameterValue;
    }

    public void setParameterValue(String parameterValue) {
        this.parameterValue = parameterValue;
    }

    public String getParameterType() {
        return parameterType;
    }

    public void setParameterType(String parameterType) {
        this.parameterType = parameterType;
    }

    /**
     * Renders name=value and prints the word null when the value is null or empty; for name
     * "count" and value "", the result is "count=null". A null name is also appended as "null" by
     * StringBuffer.
     */
    public String toString() {
        StringBuffer out = new StringBuffer(33);
        out.append(parameterName);
        out.append("=");
        if (!StrUtil.isEmpty(parameterValue)) {
            out.append(parameterValue);
        } else {
            out.append("null");
        }
        return out.toString();
    }

    /**
     * The element opens at indent 8, and its children follow at indent 12 in name, value, type
     * order, the same tags initialize looks for.
     */
    public void writeXML(PrintWriter ps) {
        XMLUtils.streamIndent(ps, 8);
        XMLUtils.streamOpenTag(ps, MAIN_TAG);

        XMLUtils.streamIndent(ps, 12);
        XMLUtils.streamTagAndChild(ps, NAME_TAG, getParameterName());

        XMLUtils.streamIndent(ps, 12);
        XMLUtils.streamTagAndChild(ps, VALUE_TAG, getParameterValue());

        XMLUtils.streamIndent(ps, 12);
        XMLUtils.streamTagAndChild(ps, TYPE_TAG, getParameterType());

        XMLUtils.streamCloseTag(ps, MAIN_TAG);
    }

    /**
     * Overwrites all three fields from the element's name, value and type children, mirroring
     * writeXML.
     */
    public void initialize(Element e) throws TestDefException {
        setParameterName(XMLUtils.findChildGetItsText(e, NAME_TAG));
        setParameterValue(XMLUtils.findChildGetItsText(e, VALUE_TAG));
        setParameterType(XMLUtils.findChildGetItsText(e, TYPE_TAG));
    }
}
