/*
 * Describes a registry as a component itself, through ComponentBeanEx. To that it adds lists of
 * the components under it by kind, a count string per kind, a running flag and a status time.
 * DradisServer receives it as registry metadata, and the events and metrics beans extend it to
 * carry the same registry description with their data. All added fields start null.
 */
package com.obvelor.lisa.dradis.client;

import java.util.List;

/**
 * Java bean storage class that represents a Registry
 */

public class RegistryBean extends ComponentBeanEx {
    private static final long serialVersionUID = 1L;

    /**
     * Boxed Boolean, so it has three states: null, true and false. Unboxing a null value throws
     * NullPointerException, so callers must check it first.
     */
    private Boolean isRunning = null;
    private List<ComponentBeanEx> labs = null;
    private List<ComponentBeanEx> coordinators = null;
    private List<ComponentBeanEx> simulators = null;
    private List<ComponentBeanEx> vses = null;
    private List<ComponentBeanEx> workstations = null;
    private List<ComponentBeanEx> agents = null;
    /**
     * The counts are separate strings and are never derived from the lists above. A sender may set
     * either or both, and they need not agree.
     */
    private String labsCount = null;
    private String coordinatorsCount = null;
    private String simulatorsCount = null;
    private String vsesCount = null;
    private String workstationsCount = null;
    private String agentsCount = null;
    private String statusTime = null;

    /**
     * Leaves every field null. It is needed beside the other constructor so the class still has a
     * no-argument constructor.
     */
    public RegistryBean() {
        // NOP
    }

    /**
     * Sets the uuid, URL and name, then copies the name into displayName, which keeps that value
     * until setDisplayName is called. For example, new RegistryBean(id, url, "reg1") has both
     * componentName and displayName equal to "reg1".
     */
    public RegistryBean(String componentUuid, String componentUrl, String componentName) {
        this.setComponentUuid(componentUuid);
        this.setComponentUrl(componentUrl);
        this.setComponentName(componentName);
        this.setDisplayName(componentName);
    }

    public Boolean getIsRunning() {
        return isRunning;
    }

    public void setIsRunning(Boolean isRunning) {
        this.isRunning = isRunning;
    }

    public List<ComponentBeanEx> getLabs() {
        return labs;
    }

    public void setLabs(List<ComponentBeanEx> labs) {
        this.labs = labs;
    }

    public List<ComponentBeanEx> getCoordinators() {
        return coordinators;
    }

    public void setCoordinators(List<ComponentBeanEx> coordinators) {
        this.coordinators = coordinators;
    }

    public List<ComponentBeanEx> getSimulators() {
        return simulators;
    }

    public void setSimulators(List<ComponentBeanEx> simulators) {
        this.simulators = simulators;
    }

    public List<ComponentBeanEx> getVses() {
        return vses;
    }

    public void setVses(List<ComponentBeanEx> vses) {
        this.vses = vses;
    }

    public List<ComponentBeanEx> getWorkstations() {
        return workstations;
    }

    public void setWorkstations(List<ComponentBeanEx> workstations) {
        this.workstations = workstations;
    }

    public List<ComponentBeanEx> getAgents() {
        return agents;
    }

    public void setAgents(List<ComponentBeanEx> agents) {
        this.agents = agents;
    }

    public String getLabsCount() {
        return labsCount;
    }

    public void setLabsCount(String labsCount) {
        this.labsCount = labsCount;
    }

    public String getCoordinatorsCount() {
        return coordinatorsCount;
    }

    public void setCoordinatorsCount(String coordinatorsCount) {
        this.coordinatorsCount = coordinatorsCount;
    }

    public String getSimulatorsCount() {
        return simulatorsCount;
    }

    public void setSimulatorsCount(String simulatorsCount) {
        this.simulatorsCount = simulatorsCount;
    }

    public String getVsesCount() {
        return vsesCount;
    }

    public void setVsesCount(String vsesCount) {
        this.vsesCount = vsesCount;
    }

    public String getWorkstationsCount() {
        return workstationsCount;
    }

    public void setWorkstationsCount(String workstationsCount) {
        this.workstationsCount = workstationsCount;
    }

    public String getAgentsCount() {
        return agentsCount;
    }

    public void setAgentsCount(String agentsCount) {
        this.agentsCount = agentsCount;
    }

    public String getStatusTime() {
        return statusTime;
    }

    public void setStatusTime(String statusTime) {
        this.statusTime = statusTime;
    }
}
