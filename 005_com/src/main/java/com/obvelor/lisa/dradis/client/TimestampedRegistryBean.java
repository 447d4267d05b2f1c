package com.obvelor.lisa.dradis.client;

import java.util.List;

/**
 * Java bean storage class that represents a Registry and its components over a period of time
 */

public class TimestampedRegistryBean extends RegistryBean {
    private static final long serialVersionUID = 1L;

    private long beginTime;
    private long endTime;
    private boolean wasStoppedDuringPeriod = false;
    private List<ComponentBeanEx> labs;
    private List<ComponentBeanEx> coordinators;
    private List<ComponentBeanEx> simulators;
    private List<ComponentBeanEx> vses;
    private List<ComponentBeanEx> workstations;
    private List<ComponentBeanEx> agents;

    public TimestampedRegistryBean(long beginTime, long endTime) {
        this.beginTime = beginTime;
        this.endTime = endTime;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public boolean getWasStoppedDuringPeriod() {
        return wasStoppedDuringPeriod;
    }

    public void setWasStoppedDuringPeriod(boolean wasStoppedDuringPeriod) {
        this.wasStoppedDuringPeriod = wasStoppedDuringPeriod;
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
}
