/*
 * Holds one component's identity, location, host platform and lifecycle data as nullable strings.
 * The only logic is checkLength, which enforces length limits on the free-text fields. Each value
 * over its limit is cut down in place and recorded as a BeanCheckLengthBean naming table
 * "Component", the column and both lengths. Because truncation changes the bean, the returned list
 * is the only record of what was cut. A second call on the same bean finds every field within
 * bounds and returns an empty list.
 */
package com.obvelor.lisa.dradis.client;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Java bean storage class that represents a Component
 */

public class ComponentBean implements Serializable {
    /**
     * Fixed so that the stream's class version comes from this value rather than from a hash
     * computed from the class shape.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every field starts null and no setter validates, so any of them may be null when the bean is
     * read; checkLength skips null fields.
     */
    private String componentUuid = null;
    private String registryUuid = null;
    private String labUuid = null;
    private String componentType = null;
    private String componentUrl = null;
    private String componentName = null;
    private String displayName = null;
    /**
     * The isHidden, isSecurityEnabled and isDeleted flags are kept as strings, not booleans, so
     * they hold whatever text the sender set and must be compared as text.
     */
    private String isHidden = null;
    private String lisaVersion = null;
    private String hostName = null;
    private String osName = null;
    private String javaVersion = null;
    private String isSecurityEnabled = null;
    private String consoleUrl = null;
    /**
     * The three timestamps are also opaque strings; nothing here parses or orders them.
     */
    private String lastStartTime = null;
    private String lastEndTime = null;
    private String lastUpdateTime = null;
    private String isDeleted = null;

    // getters and setters
    public String getComponentUuid() {
        return componentUuid;
    }

    public void setComponentUuid(String componentUuid) {
        this.componentUuid = componentUuid;
    }

    public String getRegistryUuid() {
        return registryUuid;
    }

    public void setRegistryUuid(String registryUuid) {
        this.registryUuid = registryUuid;
    }

    public String getLabUuid() {
        return labUuid;
    }

    public void setLabUuid(String labUuid) {
        this.labUuid = labUuid;
    }

    public String getComponentType() {
        return componentType;
    }

    public void setComponentType(String componentType) {
        this.componentType = componentType;
    }

    public String getComponentUrl() {
        return componentUrl;
    }

    public void setComponentUrl(String componentUrl) {
        this.componentUrl = componentUrl;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getIsHidden() {
        return isHidden;
    }

    public void setIsHidden(String isHidden) {
        this.isHidden = isHidden;
    }

    public String getLisaVersion() {
        return lisaVersion;
    }

    public void setLisaVersion(String lisaVersion) {
        this.lisaVersion = lisaVersion;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getJavaVersion() {
        return javaVersion;
    }

    public void setJavaVersion(String javaVersion) {
        this.javaVersion = javaVersion;
    }

    public String getIsSecurityEnabled() {
        return isSecurityEnabled;
    }

    public void setIsSecurityEnabled(String isSecurityEnabled) {
        this.isSecurityEnabled = isSecurityEnabled;
    }

    public String getConsoleUrl() {
        return consoleUrl;
    }

    public void setConsoleUrl(String consoleUrl) {
        this.consoleUrl = consoleUrl;
    }

    public String getLastStartTime() {
        return lastStartTime;
    }

    public void setLastStartTime(String lastStartTime) {
        this.lastStartTime = lastStartTime;
    }

    public String getLastEndTime() {
        return lastEndTime;
    }

    public void setLastEndTime(String lastEndTime) {
        this.lastEndTime = lastEndTime;
    }

    /**
     * @return the lastUpdateTime
     */
    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * @param lastUpdateTime the lastUpdateTime to set
     */
    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(String isDeleted) {
        this.isDeleted = isDeleted;
    }

    /**
     * Checks eight fields against fixed limits: 1024 characters for componentUrl, componentName,
     * displayName and consoleUrl, and 100 for lisaVersion, hostName, osName and javaVersion. The
     * uuids, type, flags and times are not checked. The result is never null and is empty when
     * nothing exceeds its limit.
     */
    public ArrayList<BeanCheckLengthBean> checkLength() {
        ArrayList<BeanCheckLengthBean> results = new ArrayList<BeanCheckLengthBean>();
        // Lengths are String.length() values, counted in UTF-16 units. For example, a
        // 1500-character componentUrl yields a result with data length "1500" and schema length
        // "1024", and the field keeps its first 1024 characters.
        if (componentUrl != null && componentUrl.length() > 1024) {
            // data length exceed schema length
            BeanCheckLengthBean result = new BeanCheckLengthBean();
            // The table and column names are fixed display labels, not the Java field names.
            result.setTableName("Component");
            result.setColumnName("Component Url");
            // The full length is recorded here, before the substring below overwrites the field;
            // reversing the order would always report the limit itself.
            result.setDataLength(String.valueOf(componentUrl.length()));
            result.setSchemaLength(String.valueOf(1024));
            results.add(result);

            // truncate data length if necessary
            componentUrl = componentUrl.substring(0, 1024);
        }

        // Same pattern as componentUrl: a 1025-character name is reported with data length "1025"
        // and cut to 1024.
        if (componentName != null && componentName.length() > 1024) {
            // data length exceed schema length
            BeanCheckLengthBean result = new BeanCheckLengthBean();
            result.setTableName("Component");
            result.setColumnName("Component Name");
            result.setDataLength(String.valueOf(componentName.length()));
            result.setSchemaLength(String.valueOf(1024));
            results.add(result);

            // truncate data length if necessary
            componentName = componentName.substring(0, 1024);
        }

        // A value of exactly 1024 characters passes untouched because the test is strictly greater
        // than the limit.
        if (displayName != null && displayName.length() > 1024) {
            // data length exceed schema length
            BeanCheckLengthBean result = new BeanCheckLengthBean();
            result.setTableName("Component");
            result.setColumnName("Display Name");
            result.setDataLength(String.valueOf(displayName.length()));
            result.setSchemaLength(String.valueOf(1024));
            results.add(result);

            // truncate data length if necessary
            displayName = displayName.substring(0, 1024);
        }

        // The version, host, OS and Java fields use the smaller limit of 100. For example, a
        // 130-character lisaVersion is reported as "130" against "100" and keeps its first 100
        // characters.
        if (lisaVersion != null && lisaVersion.length() > 100) {
            // data length exceed schema length
            BeanCheckLengthBean result = new BeanCheckLengthBean();
            result.setTableName("Component");
            result.setColumnName("Lisa Version");
            result.setDataLength(String.valueOf(lisaVersion.length()));
            result.setSchemaLength(String.valueOf(100));
            results.add(result);

            // truncate data length if necessary
            lisaVersion = lisaVersion.substring(0, 100);
        }

        // Each field is checked on its own, so one call can return several results, one per
        // overlong field, in this fixed order.
        if (hostName != null && hostName.length() > 100) {
            // data length exceed schema length
            BeanCheckLengthBean result = new BeanCheckLengthBean();
            result.setTableName("Component");
            result.setColumnName("Host Name");
            result.setDataLength(String.valueOf(hostName.length()));
            result.setSchemaLength(String.valueOf(100));
            results.add(result);

            // truncate data length if necessary
            hostName = hostName.substring(0, 100);
        }

        if (osName != null && osName.length() > 100) {
            // data length exceed schema length
            BeanCheckLengthBean result = new BeanCheckLengthBean();
            result.setTableName("Component");
            result.setColumnName("OS Name");
            result.setDataLength(String.valueOf(osName.length()));
            result.setSchemaLength(String.valueOf(100));
            results.add(result);

            // truncate data length if necessary
            osName = osName.substring(0, 100);
        }        

        if (javaVersion != null && javaVersion.length() > 100) {
            // data length exceed schema length
            BeanCheckLengthBean result = new BeanCheckLengthBean();
            result.setTableName("Component");
            result.setColumnName("Java Version");
            result.setDataLength(String.valueOf(javaVersion.length()));
            result.setSchemaLength(String.valueOf(100));
            results.add(result);

            // truncate data length if necessary
            javaVersion = javaVersion.substring(0, 100);
        }        

        // consoleUrl is checked last, so its result, if there is one, is always the final list
        // entry.
        if (consoleUrl != null && consoleUrl.length() > 1024) {
            // data length exceed schema length
            BeanCheckLengthBean result = new BeanCheckLengthBean();
            result.setTableName("Component");
            result.setColumnName("Console Url");
            result.setDataLength(String.valueOf(consoleUrl.length()));
            result.setSchemaLength(String.valueOf(1024));
            results.add(result);

            // truncate data length if necessary
            consoleUrl = consoleUrl.substring(0, 1024);
        }        
        // A new list is built on every call and the bean keeps no reference to it.
        return results;
    }
}
