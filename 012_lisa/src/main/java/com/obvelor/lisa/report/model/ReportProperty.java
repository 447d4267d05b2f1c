package com.obvelor.lisa.report.model;

import org.apache.log4j.Logger;

/**
 * A named custom property of a Report.
 */
public class ReportProperty extends AbstractModelObject {

    private static final Logger LOG = Logger.getLogger(ReportProperty.class.getName());

    private static final String NAME_NAME = "name";
    private static final String VALUE_NAME = "value";

    private Integer id;
    private String name;
    private String value;
    private Report report;

    public ReportProperty() {
        super();
    }

    public ReportProperty(String name, String value) {
        setName(name);
        setValue(value);
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = enforceColumnLength(LOG, ReportProperty.class, NAME_NAME, name);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = enforceColumnLength(LOG, ReportProperty.class, VALUE_NAME, value);
    }

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }
}
