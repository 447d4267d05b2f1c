/*
 * Describes one command run on a platform and the named metrics read from its output. It holds the
 * command name and line, a description, a count of lines to skip, tokens to ignore, a continuous
 * flag, and a map of MetricDef entries. It is built either from explicit values with at most one
 * metric, or from an XML element whose child texts fill the fields and whose Metric children each
 * become a MetricDef. getMetrics hands out the live map, so callers that change it change this
 * set.
 */
package com.obvelor.lisa.stats.unix.model;

import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

public class MetricCollectorSet {

    // HashMap<name:String, MetricDef>
    private HashMap<String, MetricDef> metrics = new HashMap<String, MetricDef>();
    private String platform;
    private String cmdName;
    private String cmdLine;
    private String description;
    private int ignoreLineCount;
    private String[] ignoreTokenList;
    private boolean continous;


    private static final String NAME_TAG = "Name";
    private static final String CMD_TAG = "CommandLine";
    private static final String DESC_TAG = "Description";
    // ignore <ignoreLineCount> number of lines before parsing the output
    private static final String IGNORECOUNT_TAG = "IgnoreLineCount";

    private static final String IGNORETOKENS_TAG = "IgnoreTokenList";

    private static final String CONTINOUS        = "Continous";


    public MetricCollectorSet(){}

    /**
     * A null metric leaves the map empty rather than failing, so a set can be made with no metrics
     * and filled later through addMetric.
     */
    public MetricCollectorSet(String platform, final String cmdName, final String cmdLine, final String description, final int ignoreLineCount, final String[] ignoreTokenList, final boolean continous, final MetricDef metric) {
        this.platform = platform;
        this.cmdName = cmdName;
        this.cmdLine = cmdLine;
        this.description = description;
        this.ignoreLineCount = ignoreLineCount;
        this.ignoreTokenList = ignoreTokenList;
        this.continous = continous;

        if (metric != null){
            metrics.put(metric.getName(), metric);
        }
    }
    public MetricCollectorSet(String platform, Element emcs){
        this.platform = platform;
        description  = XMLUtils.findChildGetItsText(emcs, DESC_TAG);
        cmdName = XMLUtils.findChildGetItsText(emcs, NAME_TAG);
        cmdLine = XMLUtils.findChildGetItsText(emcs, CMD_TAG);
        // 0 is passed as the fallback value for a missing or unreadable IgnoreLineCount element.
        ignoreLineCount = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(emcs, IGNORECOUNT_TAG), 0);

        // possible multivalues
        ignoreTokenList = StrUtil.makeArrayFromCommas(XMLUtils.findChildGetItsText(emcs, IGNORETOKENS_TAG, ""));
        // Only a value that parses to exactly 1 sets the flag, so 0, 2 or a missing Continous
        // element leaves it false.
        continous = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(emcs, CONTINOUS), 0) == 1;

        // add metrics for this command
        List l = XMLUtils.getChildNodeList(emcs, "Metric");
        for(Object o : l){
            Element emd = (Element)o;
            MetricDef md = new MetricDef(emd);
            metrics.put(md.getName(), md);
        }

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
    public String getCmdLine() {
        return cmdLine;
    }
    public void setCmdLine(String cmdLine) {
        this.cmdLine = cmdLine;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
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

    public MetricDef getMetric(String name){
        return metrics.get(name);
    }
    public HashMap<String, MetricDef> getMetrics() {
        return metrics;
    }
    /**
     * metric must not be null, since its name is read for the key. An existing entry with the same
     * name is overwritten.
     */
    public void addMetric(MetricDef metric){
        this.metrics.put(metric.getName(), metric);

    }
    public boolean isContinous() {
        return continous;
    }
    public void setContinous(boolean continous) {
        this.continous = continous;
    }

    @Override
    public String toString() {
      return StrUtil.safeString(cmdName);
    }
}
