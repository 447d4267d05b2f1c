package com.obvelor.lisa.vse.metrics;

import java.io.Serializable;

/***
 * Data transfer object for event metrics (such as a service being started or stopped) recorded by
 * our virtual service engine
 */
public class EventMetricDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String vseName;
    private String vsName;
    private String action;
    private Long actionTime;

    public EventMetricDTO() {
    }

    public EventMetricDTO(String action, Long actionTime) {
        this.action = action;
        this.actionTime = actionTime;
    }

    public String getVseName() {
        return this.vseName;
    }

    public void setVseName(String vseName) {
        this.vseName = vseName;
    }

    public String getVsName() {
        return this.vsName;
    }

    public void setVsName(String vsName) {
        this.vsName = vsName;
    }

    public String getAction() {
        return this.action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Long getActionTime() {
        return this.actionTime;
    }

    public void setActionTime(Long actionTime) {
        this.actionTime = actionTime;
    }

    @Override
    public String toString() {
        return vseName + "/" + vsName + " " + action + " at " + actionTime;
    }
}
