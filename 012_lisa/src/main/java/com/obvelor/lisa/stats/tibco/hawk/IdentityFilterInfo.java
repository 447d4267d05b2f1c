package com.obvelor.lisa.stats.tibco.hawk;

import com.obvelor.lisa.test.TestDefException;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * <p/>
 * This is a container class for a method identity fileters passed to HAWK. An instance of this class
 * can be constructed using the available getter/setter methods or the alternate and convenient
 * public void initialize(Element e) with an XML Element node.
 */
public class IdentityFilterInfo implements Serializable {

    private static final long serialVersionUID = 7480472445216252525L;
    public static final String STRING_TYPE = "java.lang.String";
    public static final String INTEGER_TYPE = "java.lang.Integer";
    public static final String LONG_TYPE = "java.lang.Long";

    private String fieldName;
    private String filterValue;
    private String fieldType;
    /**
     * This value is never written by writeXML, so it is lost when the object is stored as XML and
     * read back.
     */
    private int currentColumnIndex;

    public static final String MAIN_TAG = "hawkIdentityFilter";
    public static final String NAME_TAG = "name";
    public static final String VALUE_TAG = "value";
    public static final String TYPE_TAG = "type";

    /**
     * @return a <code>java.lang.String</code> object
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * @param fieldName a java.lang.String object
     */
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * This is the string value of the value to use to filter on
     *
     * @return a <code>java.lang.String</code> object
     */
    public String getFilterValue() {
        return filterValue;
    }

    /**
     * @param filterValue a java.lang.String object
     */
    public void setFilterValue(String filterValue) {
        this.filterValue = filterValue;
    }

    /**
     * This is the java.lang type name of the filtered field, e.g.
     * 		java.lang.String
     * 		java.lang.Long
     * 		java.lang.Integer
     *
     * @return a <code>java.lang.String</code> object
     */
    public String getFieldType() {
        return fieldType;
    }

    /**
     * @param fieldType a java.lang.String object
     */
    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    /**
     * Quick reference
     *
     * @return a int object representing the current column index position of this filter
     */
    public int getCurrentColumnIndex() {
        return currentColumnIndex;
    }

    /**
     * Set the current column index position of this filter.
     *
     * @param currentColumnIndex a int variable
     */
    public void setCurrentColumnIndex(int currentColumnIndex) {
        this.currentColumnIndex = currentColumnIndex;
    }

    /**
     * To string result
     *
     * @return a <code>java.lang.String</code> object
     */
    public String toString() {
        StringBuffer out = new StringBuffer(33);
        out.append(fieldName);
        out.append("=");
        // A blank value prints as the text "null"; an unset field name also prints as "null"
        // through string append.
        if (!StrUtil.isEmpty(filterValue)) out.append(filterValue); else out.append("null");

        return out.toString();
    }

    /**
     * This method is used to generate externalizeable XML representation of this class instance.
     *
     * @param ps a <code>PrintWriter</code> object
     */
    public void writeXML(PrintWriter ps) {
        XMLUtils.streamIndent(ps, 8);
        XMLUtils.streamOpenTag(ps, MAIN_TAG);
        XMLUtils.streamIndent(ps, 12);
        XMLUtils.streamTagAndChild(ps, NAME_TAG, getFieldName());
        XMLUtils.streamIndent(ps, 12);
        XMLUtils.streamTagAndChild(ps, VALUE_TAG, getFilterValue());
        XMLUtils.streamIndent(ps, 12);
        XMLUtils.streamTagAndChild(ps, TYPE_TAG, getFieldType());

        // No indent is written before the close tag, unlike the children, which are written at 12
        // spaces.
        XMLUtils.streamCloseTag(ps, MAIN_TAG);
    }

    /**
     * This method is used to initialize/configure an instance of this class from an Element containing XML definition.
     *
     * @param e a <code>Element</code> object
     * @throws TestDefException if an error occurs
     */
    public void initialize(Element e) throws TestDefException {
        // Missing child elements leave the matching field as whatever findChildGetItsText returns
        // for them.
        setFieldName(XMLUtils.findChildGetItsText(e, NAME_TAG));
        setFilterValue(XMLUtils.findChildGetItsText(e, VALUE_TAG));
        setFieldType(XMLUtils.findChildGetItsText(e, TYPE_TAG));
    }
}
