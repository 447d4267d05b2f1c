package com.obvelor.lisa.remote.transactions.trackers;

import java.io.Serializable;

import org.xml.sax.Attributes;

/**
 * Meta data of one result set column, as recorded from ResultSetMetaData; read back from the
 * attributes of a Column element (attribute names are the property names).
 */
public class ResultSetColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private String m_name;
    private String m_label;
    private String m_catalog;
    private String m_schema;
    private String m_table;
    private String m_typeName;
    private String m_className;
    private int m_type;
    private int m_nullable;
    private int m_displaySize;
    private int m_precision;
    private int m_scale;
    private boolean m_autoIncrement;
    private boolean m_caseSensitive;
    private boolean m_searchable;
    private boolean m_currency;
    private boolean m_signed;
    private boolean m_readOnly;
    private boolean m_writable;
    private boolean m_definitelyWritable;

    public ResultSetColumn(String name) {
        m_name = name;
        m_label = name;
        m_nullable = 2;
    }

    public ResultSetColumn(Attributes atts) {
        this(atts.getValue("name"));
        if (atts.getValue("label") != null) m_label = atts.getValue("label");
        if (atts.getValue("catalog") != null) m_catalog = atts.getValue("catalog");
        if (atts.getValue("schema") != null) m_schema = atts.getValue("schema");
        if (atts.getValue("table") != null) m_table = atts.getValue("table");
        if (atts.getValue("typeName") != null) m_typeName = atts.getValue("typeName");
        if (atts.getValue("className") != null) m_className = atts.getValue("className");
        m_type = toInt(atts.getValue("type"), m_type);
        m_nullable = toInt(atts.getValue("nullable"), m_nullable);
        m_displaySize = toInt(atts.getValue("displaySize"), m_displaySize);
        m_precision = toInt(atts.getValue("precision"), m_precision);
        m_scale = toInt(atts.getValue("scale"), m_scale);
        m_autoIncrement = Boolean.valueOf(atts.getValue("autoIncrement")).booleanValue();
        m_caseSensitive = Boolean.valueOf(atts.getValue("caseSensitive")).booleanValue();
        m_searchable = Boolean.valueOf(atts.getValue("searchable")).booleanValue();
        m_currency = Boolean.valueOf(atts.getValue("currency")).booleanValue();
        m_signed = Boolean.valueOf(atts.getValue("signed")).booleanValue();
        m_readOnly = Boolean.valueOf(atts.getValue("readOnly")).booleanValue();
        m_writable = Boolean.valueOf(atts.getValue("writable")).booleanValue();
        m_definitelyWritable = Boolean.valueOf(atts.getValue("definitelyWritable")).booleanValue();
    }

    private static int toInt(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public String getName() {
        return m_name;
    }

    /** The text shown for the column: its label, or its name without one. */
    public String getDisplayText() {
        return m_label != null && m_label.length() > 0 ? m_label : m_name;
    }

    public String getLabel() {
        return m_label;
    }

    public void setLabel(String label) {
        m_label = label;
    }

    public String getCatalog() {
        return m_catalog;
    }

    public void setCatalog(String catalog) {
        m_catalog = catalog;
    }

    public String getSchema() {
        return m_schema;
    }

    public void setSchema(String schema) {
        m_schema = schema;
    }

    public String getTable() {
        return m_table;
    }

    public void setTable(String table) {
        m_table = table;
    }

    public String getTypeName() {
        return m_typeName;
    }

    public void setTypeName(String typeName) {
        m_typeName = typeName;
    }

    public String getClassName() {
        return m_className;
    }

    public void setClassName(String className) {
        m_className = className;
    }

    public int getType() {
        return m_type;
    }

    public void setType(int type) {
        m_type = type;
    }

    public int getNullable() {
        return m_nullable;
    }

    public void setNullable(int nullable) {
        m_nullable = nullable;
    }

    public int getDisplaySize() {
        return m_displaySize;
    }

    public void setDisplaySize(int displaySize) {
        m_displaySize = displaySize;
    }

    public int getPrecision() {
        return m_precision;
    }

    public void setPrecision(int precision) {
        m_precision = precision;
    }

    public int getScale() {
        return m_scale;
    }

    public void setScale(int scale) {
        m_scale = scale;
    }

    public boolean isAutoIncrement() {
        return m_autoIncrement;
    }

    public void setAutoIncrement(boolean autoIncrement) {
        m_autoIncrement = autoIncrement;
    }

    public boolean isCaseSensitive() {
        return m_caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        m_caseSensitive = caseSensitive;
    }

    public boolean isSearchable() {
        return m_searchable;
    }

    public void setSearchable(boolean searchable) {
        m_searchable = searchable;
    }

    public boolean isCurrency() {
        return m_currency;
    }

    public void setCurrency(boolean currency) {
        m_currency = currency;
    }

    public boolean isSigned() {
        return m_signed;
    }

    public void setSigned(boolean signed) {
        m_signed = signed;
    }

    public boolean isReadOnly() {
        return m_readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        m_readOnly = readOnly;
    }

    public boolean isWritable() {
        return m_writable;
    }

    public void setWritable(boolean writable) {
        m_writable = writable;
    }

    public boolean isDefinitelyWritable() {
        return m_definitelyWritable;
    }

    public void setDefinitelyWritable(boolean definitelyWritable) {
        m_definitelyWritable = definitelyWritable;
    }

    /** True for character columns, whose empty value is "" rather than null. */
    public boolean isString() {
        switch (m_type) {
            case java.sql.Types.CHAR: case java.sql.Types.VARCHAR: case java.sql.Types.LONGVARCHAR:
            case java.sql.Types.NCHAR: case java.sql.Types.NVARCHAR: case java.sql.Types.LONGNVARCHAR:
            case java.sql.Types.CLOB: case java.sql.Types.NCLOB:
                return true;
            default:
                return String.class.getName().equals(m_className);
        }
    }
}
