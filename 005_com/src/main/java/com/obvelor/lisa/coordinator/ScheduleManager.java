package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.net.CTSClient;
import com.obvelor.util.JavaMail;
import com.obvelor.util.StrUtil;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The registry's Continuous Validation Service engine. It keeps the deployed monitors (through
 * {@link CVSCatalog}, which watches the monitors directory), runs each monitor on its schedule with
 * a Quartz scheduler ({@link CVSMonitorRunner} does the run), keeps the latest events of each
 * monitor and mails the monitor's notify address when a run fails. It answers the calls of
 * {@link CTSClient} under the registry's <code>cvs</code> service name.
 */
public class ScheduleManager extends LisaServerObjectImpl implements ContinuousValidationService {
    private static final Log log = LogFactory.getLog(ScheduleManager.class.getName());

    /** The registry the monitors run against; set by the registry before it creates the engine. */
    static volatile TestRegistry registry;

    /** The running engine, or null. */
    static volatile ScheduleManager instance;

    /** How many events are kept per monitor (newest first). */
    private static final int MAX_EVENTS_PER_MONITOR = 100;

    private final CTSClient client;
    private final Scheduler scheduler;
    private final CVSCatalog catalog;
    private final Map<String, LinkedList<ScheduleEvent>> events = new TreeMap<String, LinkedList<ScheduleEvent>>();

    public ScheduleManager(CTSClient client) throws Exception {
        this.client = client;

        Properties props = new Properties();
        props.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "LisaCVS");
        props.setProperty(StdSchedulerFactory.PROP_THREAD_POOL_CLASS, "org.quartz.simpl.SimpleThreadPool");
        props.setProperty("org.quartz.threadPool.threadCount", "5");
        props.setProperty(StdSchedulerFactory.PROP_JOB_STORE_CLASS, "org.quartz.simpl.RAMJobStore");
        this.scheduler = new StdSchedulerFactory(props).getScheduler();
        this.scheduler.start();

        instance = this;
        this.catalog = new CVSCatalog(this);
        // The catalog only loads the known monitors; schedule them now.
        for (CVSMonitor mon : new ArrayList<CVSMonitor>(catalog.getMonitors())) {
            try {
                scheduleMonitor(mon);
            } catch (Throwable t) {
                log.error("Unable to schedule the monitor " + mon, t);
            }
        }
        register();
    }

    @Override
    public ServiceName getServiceName() {
        return client.getServiceName();
    }

    @Override
    public CTSClient getClient() {
        return client;
    }

    // ---------------------------------------------------------------- scheduling (catalog side)

    private static JobKey jobKey(CVSMonitorInfo info) {
        return new JobKey(info.getName(), info.getServiceName());
    }

    void scheduleMonitor(CVSMonitor mon) throws SchedulerException {
        CVSMonitorInfo info = mon.getMonitorInfo();
        if (info == null || mon.isDestroyed()) {
            return;
        }
        JobDetail detail = JobBuilder.newJob(CVSMonitorRunner.class).withIdentity(jobKey(info)).storeDurably().build();
        CVSMonitorRunner.bind(detail, mon);

        String cron = info.getCronInfo().toCron();
        if (StrUtil.isEmpty(cron)) {
            // No schedule: the monitor only runs when asked to (runMonitorNow).
            scheduler.addJob(detail, true);
        } else {
            TriggerBuilder<Trigger> tb = TriggerBuilder.newTrigger().withIdentity(info.getName(), info.getServiceName()).forJob(detail);
            if (info.getCronInfo().getStartTime() != null) {
                tb.startAt(info.getCronInfo().getStartTime());
            } else {
                tb.startNow();
            }
            if (info.getCronInfo().getStopTime() != null) {
                tb.endAt(info.getCronInfo().getStopTime());
            }
            Trigger trigger = tb.withSchedule(CronScheduleBuilder.cronSchedule(cron)).build();
            scheduler.scheduleJob(detail, Collections.singleton(trigger), true);
        }
        if (mon.getState() == CVSMonitor.State.PAUSED) {
            scheduler.pauseJob(detail.getKey());
        }
    }

    void rescheduleMonitor(CVSMonitor oldMon, CVSMonitor newMon) throws SchedulerException {
        if (oldMon != null) {
            unscheduleMonitor(oldMon);
            // the new archive keeps the paused/active state of the monitor it replaces
            newMon.setState(oldMon.getState());
        }
        scheduleMonitor(newMon);
    }

    void unscheduleMonitor(CVSMonitor mon) throws SchedulerException {
        CVSMonitorInfo info = mon.getMonitorInfo();
        if (info != null) {
            scheduler.deleteJob(jobKey(info));
        }
    }

    // ---------------------------------------------------------------- events (runner side)

    private static String eventKey(String serviceName, String monitorName) {
        return serviceName + "/" + monitorName;
    }

    /** Records an event of a monitor (the newest comes first). */
    void sendEvent(ScheduleEvent event) {
        CVSMonitorInfo info = event.getMonitorInfo();
        String key = eventKey(info.getServiceName(), info.getName());
        synchronized (events) {
            LinkedList<ScheduleEvent> list = events.get(key);
            if (list == null) {
                list = new LinkedList<ScheduleEvent>();
                events.put(key, list);
            }
            list.addFirst(event);
            while (list.size() > MAX_EVENTS_PER_MONITOR) {
                list.removeLast();
            }
        }
        log.info("CVS monitor " + key + ": " + event.getActionMsg());
    }

    /**
     * Mails the monitor's notify address about a failed run. Uses the mail host and sender address
     * of the alert e-mail settings (lisa.alert.email.defHosts, lisa.alert.email.emailAddr); nothing
     * is sent when the monitor has no notify address or these are not set.
     */
    void checkAndEmail(CVSMonitorInfo info, ScheduleEvent event) {
        if (!event.isErrorAction() || StrUtil.isEmpty(info.getNotifyEMail())) {
            return;
        }
        String host = System.getProperty("lisa.alert.email.defHosts");
        String from = System.getProperty("lisa.alert.email.emailAddr");
        if (StrUtil.isEmpty(host) || StrUtil.isEmpty(from)) {
            log.warn("CVS monitor " + info + " failed, but no mail host or sender address is set; no mail sent.");
            return;
        }
        Hashtable<String, String> to = new Hashtable<String, String>();
        for (String addr : info.getNotifyEMail().split("[,;\\s]+")) {
            if (addr.length() > 0) {
                to.put(addr, addr);
            }
        }
        String subject = info + ": " + event.getActionMsg();
        String body = subject + "\n" + event.getTimeStampString() + "\n" + StrUtil.safeString(event.getEndErrorMessage());
        try {
            new JavaMail(host).sendMessage(to, from, from, subject, body);
        } catch (Exception e) {
            log.error("Unable to mail the notify address of CVS monitor " + info, e);
        }
    }

    // ---------------------------------------------------------------- ContinuousValidationService

    private CVSMonitor findMonitor(String serviceName, String monitorName) throws ScheduleException {
        CVSMonitor mon = catalog.getMonitor(serviceName, monitorName);
        if (mon == null || mon.getMonitorInfo() == null) {
            throw new ScheduleException(eventKey(serviceName, monitorName));
        }
        return mon;
    }

    @Override
    public void deployMonitor(ModelArchive mar) throws IOException {
        catalog.addMonitor(mar);
    }

    @Override
    public void redeployMonitor(ModelArchive mar) throws IOException {
        catalog.updateMonitor(mar);
    }

    @Override
    public List<ScheduleEvent> getMonitorEvents(String serviceName, String monitorName) throws IOException {
        synchronized (events) {
            LinkedList<ScheduleEvent> list = events.get(eventKey(serviceName, monitorName));
            return list == null ? new ArrayList<ScheduleEvent>() : new ArrayList<ScheduleEvent>(list);
        }
    }

    @Override
    public boolean deleteMonitor(String serviceName, String monitorName) throws IOException, ScheduleException {
        return catalog.removeMonitor(findMonitor(serviceName, monitorName).getMonitorInfo());
    }

    @Override
    public boolean pauseMonitor(String serviceName, String monitorName) throws IOException, ScheduleException {
        CVSMonitor mon = findMonitor(serviceName, monitorName);
        catalog.setState(mon.getMonitorInfo(), CVSMonitor.State.PAUSED);
        try {
            scheduler.pauseJob(jobKey(mon.getMonitorInfo()));
        } catch (SchedulerException e) {
            throw new ScheduleException(e.getMessage(), e);
        }
        return true;
    }

    @Override
    public boolean resumeMonitor(String serviceName, String monitorName) throws IOException, ScheduleException {
        CVSMonitor mon = findMonitor(serviceName, monitorName);
        catalog.setState(mon.getMonitorInfo(), CVSMonitor.State.ACTIVE);
        try {
            scheduler.resumeJob(jobKey(mon.getMonitorInfo()));
        } catch (SchedulerException e) {
            throw new ScheduleException(e.getMessage(), e);
        }
        return true;
    }

    @Override
    public boolean runMonitorNow(String serviceName, String monitorName) throws IOException, ScheduleException {
        CVSMonitor mon = findMonitor(serviceName, monitorName);
        try {
            scheduler.triggerJob(jobKey(mon.getMonitorInfo()));
        } catch (SchedulerException e) {
            throw new ScheduleException(e.getMessage(), e);
        }
        return true;
    }

    @Override
    public String[] getAllServiceNames() throws IOException {
        TreeSet<String> names = new TreeSet<String>();
        for (CVSMonitor mon : new ArrayList<CVSMonitor>(catalog.getMonitors())) {
            if (mon.getMonitorInfo() != null) {
                names.add(mon.getMonitorInfo().getServiceName());
            }
        }
        return names.toArray(new String[names.size()]);
    }

    @Override
    public Map<String, List<CVSMonitorInfo>> getAllMonitors() throws IOException {
        Map<String, List<CVSMonitorInfo>> ret = new TreeMap<String, List<CVSMonitorInfo>>();
        for (CVSMonitor mon : new ArrayList<CVSMonitor>(catalog.getMonitors())) {
            CVSMonitorInfo info = mon.getMonitorInfo();
            if (info == null) {
                continue;
            }
            // fill in the run times of the schedule
            try {
                List<? extends Trigger> triggers = scheduler.getTriggersOfJob(jobKey(info));
                Trigger t = triggers.isEmpty() ? null : triggers.get(0);
                info.setPreviousRun(t == null ? null : t.getPreviousFireTime());
                info.setNextRun(t == null ? null : t.getNextFireTime());
            } catch (SchedulerException e) {
                log.warn("Unable to read the schedule of CVS monitor " + info, e);
            }
            List<CVSMonitorInfo> list = ret.get(info.getServiceName());
            if (list == null) {
                list = new ArrayList<CVSMonitorInfo>();
                ret.put(info.getServiceName(), list);
            }
            list.add(info);
        }
        return ret;
    }

    /** Stops the engine: the directory watch, the scheduler (running monitors finish) and the service. */
    public void shutdown() {
        catalog.shutdown();
        try {
            scheduler.shutdown(false);
        } catch (SchedulerException e) {
            log.warn("Unable to stop the CVS scheduler", e);
        }
        try {
            deregister();
        } catch (RemoteException e) {
            log.warn("Unable to deregister the CVS service", e);
        }
        instance = null;
    }
}
