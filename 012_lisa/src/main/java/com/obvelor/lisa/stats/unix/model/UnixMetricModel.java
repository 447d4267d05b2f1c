/*
 * A flat bean that holds in one object the fields MetricCollectorSet keeps per command and the
 * fields MetricDef keeps per metric. The command fields are platform, command name, command line,
 * line and token skipping, and the continuous flag. The metric fields are gauge, name, offsets,
 * decimals and the tokenizer settings. Every property has a plain getter and setter with no
 * validation, so any value, including null, is stored as given. The two descriptions are kept
 * apart: commandDescription belongs to the command and description to the metric.
 */
package com.obvelor.lisa.stats.unix.model;

import java.util.Arrays;

public class UnixMetricModel {


    private String platform;
    private String cmdName;
    /**
     * Description of the command as a whole, kept separate from the per-metric description field.
     */
    private String commandDescription;
    private String commandLine;
    private int ignoreLineCount;
    /**
     * The array is stored and returned by reference, so changes made to it after a set are seen by
     * this object.
     */
    private String[] ignoreTokenList;
    private boolean gauge;
    private String name;
    private int startOffset;
    private int endOffset;
    private int decimalPlaces;
    private String description;
    private boolean useTokenizer;
    private String tokenDelimeter;
    private int tokenIndex;
    /**
     * Set to false explicitly; every other primitive field starts at Java's default of 0 or false.
     */
    private boolean continous = false;

    public boolean isGauge() {
        return gauge;
    }
    public void setGauge(boolean gauge) {
        this.gauge = gauge;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public int getStartOffset() {
        return startOffset;
    }
    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }
    public int getEndOffset() {
        return endOffset;
    }
    public void setEndOffset(int endOffset) {
        this.endOffset = endOffset;
    }
    public int getDecimalPlaces() {
        return decimalPlaces;
    }
    public void setDecimalPlaces(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public String getPlatform() {
        return platform;
    }
    public void setPlatform(String platform) {
        this.platform = platform;
    }
    public String getCmdName() {
        return cmdName;
    }
    public void setCmdName(String cmdName) {
        this.cmdName = cmdName;
    }
    public String getCommandDescription() {
        return commandDescription;
    }
    public void setCommandDescription(String commandDescription) {
        this.commandDescription = commandDescription;
    }
    public String getCommandLine() {
        return commandLine;
    }
    /**
     * The parameter name differs from the property, but the value is stored in commandLine and
     * read back by getCommandLine.
     */
    public void setCommandLine(String cmd) {
        this.commandLine = cmd;
    }
    public int getIgnoreLineCount() {
        return ignoreLineCount;
    }
    public void setIgnoreLineCount(int ignoreLineCount) {
        this.ignoreLineCount = ignoreLineCount;
    }
    public String[] getIgnoreTokenList() {
        return ignoreTokenList;
    }
    public void setIgnoreTokenList(String[] ignoreTokenList) {
        this.ignoreTokenList = ignoreTokenList;
    }
    public String getTokenDelimeter() {
        return tokenDelimeter;
    }

    public void setTokenDelimeter(String tokenDelimeter) {
        this.tokenDelimeter = tokenDelimeter;
    }

    public int getTokenIndex() {
        return tokenIndex;
    }

    public void setTokenIndex(int tokenIndex) {
        this.tokenIndex = tokenIndex;
    }

    public boolean isUseTokenizer() {
        return useTokenizer;
    }

    public void setUseTokenizer(boolean useTokenizer) {
        this.useTokenizer = useTokenizer;
    }
    public boolean isContinous() {
        return continous;
    }

    public void setContinous(boolean continous) {
        this.continous = continous;
    }
    @Override
    public String toString() {
        // Lists every field, with the command fields first. The token list goes through
        // Arrays.asList so that its elements print as [a, b] rather than as an array identity, and
        // a null list prints as null. Strings are wrapped in quotes, so a null name prints as
        // 'null'.
        return "UnixMetricModel{" +
                "cmdName='" + cmdName + '\'' +
                ", platform='" + platform + '\'' +
                ", commandDescription='" + commandDescription + '\'' +
                ", commandLine='" + commandLine + '\'' +
                ", ignoreLineCount=" + ignoreLineCount +
                ", ignoreTokenList=" + (ignoreTokenList == null ? null : Arrays.asList(ignoreTokenList)) +
                ", gauge=" + gauge +
                ", name='" + name + '\'' +
                ", startOffset=" + startOffset +
                ", endOffset=" + endOffset +
                ", decimalPlaces=" + decimalPlaces +
                ", description='" + description + '\'' +
                ", useTokenizer=" + useTokenizer +
                ", tokenDelimeter='" + tokenDelimeter + '\'' +
                ", tokenIndex=" + tokenIndex +
                ", continous=" + continous +
                '}';
    }
}
