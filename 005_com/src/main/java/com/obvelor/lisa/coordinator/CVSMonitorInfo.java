package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveInfoType;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.controls.CronInfo;

import java.io.Serializable;
import java.util.Date;

/**
 * What the Continuous Validation Service knows about one monitor: its service and monitor names,
 * the kind of archive it runs (test or suite monitor), its schedule and notify address, taken from
 * the deployment parameters of the monitor archive, plus its current run state.
 */
public class CVSMonitorInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String serviceName;
    private final ModelArchiveInfoType type;
    private final String notifyEMail;
    private final CronInfo cronInfo;

    private boolean active = true;
    private boolean running;
    private Date previousRun;
    private Date nextRun;

    /** The coordinator of the run in progress; only meaningful in the registry, so not sent. */
    private transient Coordinator coordinator;

    public CVSMonitorInfo(ModelArchiveInfo marInfo) {
        this.name = marInfo.getName();
        this.serviceName = marInfo.getDeploymentParameter(ModelArchiveInfo.SERVICE_NAME);
        this.type = marInfo.getType();
        this.notifyEMail = marInfo.getDeploymentParameter(ModelArchiveInfo.NOTIFY_EMAIL);
        String cron = marInfo.getDeploymentParameter(ModelArchiveInfo.CRON_INFO);
        this.cronInfo = StrUtil.isEmpty(cron) ? new CronInfo() : new CronInfo(cron);
    }

    public String getName() {
        return name;
    }

    public String getServiceName() {
        return serviceName;
    }

    public ModelArchiveInfoType getType() {
        return type;
    }

    /** @return the notify address list, or null when none is set */
    public String getNotifyEMail() {
        return notifyEMail;
    }

    public CronInfo getCronInfo() {
        return cronInfo;
    }

    /** @return false while the monitor is paused */
    public boolean isActive() {
        return active;
    }

    void setActive(boolean active) {
        this.active = active;
    }

    /** @return true while a run of the monitor is in progress */
    public boolean isRunning() {
        return running;
    }

    public Coordinator getCoordinator() {
        return coordinator;
    }

    /** Set to the coordinator of the run in progress, and back to null when the run ends. */
    public void setCoordinator(Coordinator coordinator) {
        this.coordinator = coordinator;
        this.running = coordinator != null;
    }

    /** @return when the monitor last ran on schedule, or null */
    public Date getPreviousRun() {
        return previousRun;
    }

    void setPreviousRun(Date previousRun) {
        this.previousRun = previousRun;
    }

    /** @return when the monitor runs next on schedule, or null */
    public Date getNextRun() {
        return nextRun;
    }

    void setNextRun(Date nextRun) {
        this.nextRun = nextRun;
    }

    @Override
    public String toString() {
        return serviceName + "/" + name;
    }
}
