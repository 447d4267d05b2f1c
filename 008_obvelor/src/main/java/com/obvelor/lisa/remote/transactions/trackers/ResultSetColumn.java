package com.obvelor.lisa.remote.transactions.trackers;

import java.io.Serializable;

import org.xml.sax.Attributes;

/**
 * Meta data of one result set column, as recorded from ResultSetMetaData; read back from the
 * attributes of a Column element (attribute names are the property names).
 */
public class ResultSetColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String label;
    private String catalog;
    private String schema;
    private String table;
    private String typeName;
    private String className;
    private int type;
    private int nullable;
    private int displaySize;
    private int precision;
    private int scale;
    private boolean autoIncrement;
    private boolean caseSensitive;
    private boolean searchable;
    private boolean currency;
    private boolean signed;
    private boolean readOnly;
    private boolean writable;
    private boolean definitelyWritable;

    public ResultSetColumn(String name) {
        this.name = name;
        this.label = name;
        this.nullable = 2;
    }

    public ResultSetColumn(Attributes atts) {
        this(atts.getValue("name"));
        if (atts.getValue("label") != null) this.label = atts.getValue("label");
        if (atts.getValue("catalog") != null) this.catalog = atts.getValue("catalog");
        if (atts.getValue("schema") != null) this.schema = atts.getValue("schema");
        if (atts.getValue("table") != null) this.table = atts.getValue("table");
        if (atts.getValue("typeName") != null) this.typeName = atts.getValue("typeName");
        if (atts.getValue("className") != null) this.className = atts.getValue("className");
        this.type = toInt(atts.getValue("type"), this.type);
        this.nullable = toInt(atts.getValue("nullable"), this.nullable);
        this.displaySize = toInt(atts.getValue("displaySize"), this.displaySize);
        this.precision = toInt(atts.getValue("precision"), this.precision);
        this.scale = toInt(atts.getValue("scale"), this.scale);
        this.autoIncrement = Boolean.valueOf(atts.getValue("autoIncrement")).booleanValue();
        this.caseSensitive = Boolean.valueOf(atts.getValue("caseSensitive")).booleanValue();
        this.searchable = Boolean.valueOf(atts.getValue("searchable")).booleanValue();
        this.currency = Boolean.valueOf(atts.getValue("currency")).booleanValue();
        this.signed = Boolean.valueOf(atts.getValue("signed")).booleanValue();
        this.readOnly = Boolean.valueOf(atts.getValue("readOnly")).booleanValue();
        this.writable = Boolean.valueOf(atts.getValue("writable")).booleanValue();
        this.definitelyWritable = Boolean.valueOf(atts.getValue("definitelyWritable")).booleanValue();
    }

    private static int toInt(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The text shown for the column: its label, or its name without one. */
    public String getDisplayText() {
        return this.label != null && this.label.length() > 0 ? this.label : this.name;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getCatalog() {
        return this.catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public String getSchema() {
        return this.schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getTable() {
        return this.table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getTypeName() {
        return this.typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getClassName() {
        return this.className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getNullable() {
        return this.nullable;
    }

    public void setNullable(int nullable) {
        this.nullable = nullable;
    }

    public int getDisplaySize() {
        return this.displaySize;
    }

    public void setDisplaySize(int displaySize) {
        this.displaySize = displaySize;
    }

    public int getPrecision() {
        return this.precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return this.scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public boolean isAutoIncrement() {
        return this.autoIncrement;
    }

    public void setAutoIncrement(boolean autoIncrement) {
        this.autoIncrement = autoIncrement;
    }

    public boolean isCaseSensitive() {
        return this.caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public boolean isSearchable() {
        return this.searchable;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    public boolean isCurrency() {
        return this.currency;
    }

    public void setCurrency(boolean currency) {
        this.currency = currency;
    }

    public boolean isSigned() {
        return this.signed;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isWritable() {
        return this.writable;
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }

    public boolean isDefinitelyWritable() {
        return this.definitelyWritable;
    }

    public void setDefinitelyWritable(boolean definitelyWritable) {
        this.definitelyWritable = definitelyWritable;
    }

    /** True for character columns, whose empty value is "" rather than null. */
    public boolean isString() {
        switch (this.type) {
            case java.sql.Types.CHAR: case java.sql.Types.VARCHAR: case java.sql.Types.LONGVARCHAR:
            case java.sql.Types.NCHAR: case java.sql.Types.NVARCHAR: case java.sql.Types.LONGNVARCHAR:
            case java.sql.Types.CLOB: case java.sql.Types.NCLOB:
                return true;
            default:
                return String.class.getName().equals(this.className);
        }
    }
}
