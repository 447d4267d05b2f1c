package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveAuditInfo;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.stats.TestRunInfo;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.testing.StagedSuite;

import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

/**
 * A quartz job that executes the correct monitor archive and cleans up after
 * itself.
 */
public final class CVSMonitorRunner implements StatefulJob {
    private static final Log log = LogFactory.getLog(CVSMonitorRunner.class.getName());

    /**
     * String key that maps to the CVS Monitor to be executed.
     */
    private static final String MONITOR_KEY = "lisa.cvs.monitor";

    /**
     * String key that maps to the CVS Monitor information to be executed.
     */
    private static final String MONITOR_INFO_KEY = "lisa.cvs.monitor.info";

    /**
     * Binds a job and a CVS Monitor together. Call this when mapping the
     * CVSMonitor to the Job. This is what causes the Job data map to be filled
     * with the test/suite information to be executed.
     *
     * @param detail  detail a job detail to bind the job to
     * @param monitor the monitor to be directly executed
     */
    static final void bind(JobDetail detail, CVSMonitor monitor) {
        bind(detail, monitor, monitor.getMonitorInfo());
    }

    /**
     * Binds a job and a CVS Monitor together. Call this when mapping the
     * CVSMonitor to the Job. This is what causes the Job data map to be filled
     * with the test/suite information to be executed.
     *
     * @param detail      detail a job detail to bind the job to
     * @param monitor     the monitor to be directly executed
     * @param monitorInfo the actual info about the monitor to be used to
     *                    determine the type of monitor information
     */
    static final void bind(JobDetail detail, CVSMonitor monitor, CVSMonitorInfo monitorInfo) {
        detail.getJobDataMap().put(MONITOR_KEY, monitor);
        detail.getJobDataMap().put(MONITOR_INFO_KEY, monitorInfo);
    }

    /**
     * Returns the CVSMonitor associated with the current Job context. Call this
     * to obtain the test/suite to be executed and the test information that is
     * given from LISAScheduler UI.
     *
     * @param context the job execution context
     * @return CVSMonitor
     */
    static final CVSMonitor getMonitor(JobExecutionContext context) {
        return getMonitor(context.getJobDetail());
    }

    /**
     * Returns the CVSMonitor associated with the current Job detail. Call this
     * to obtain the test/suite to be executed and the test information that is
     * given from LISAScheduler UI.
     *
     * @param detail the job detail
     * @return CVSMonitor
     */
    static final CVSMonitor getMonitor(JobDetail detail) {
        return (CVSMonitor) detail.getJobDataMap().get(MONITOR_KEY);
    }

    /**
     * Returns the CVSMonitorInfo associated with the current Job context.
     * Call this to obtain the test/suite to be executed and the test information
     * that is given from LISAScheduler UI.
     *
     * @param context the job execution context
     * @return CVSMonitorInfo
     */
    static final CVSMonitorInfo getMonitorInfo(JobExecutionContext context) {
        return (CVSMonitorInfo) context.getJobDetail().getJobDataMap().get(MONITOR_INFO_KEY);
    }

    /**
     * Returns the CVSMonitorInfo associated with the current Job detail. Call this
     * to obtain the test/suite to be executed and the test information that is
     * given from LISAScheduler UI.
     *
     * @param detail the job detail
     * @return CVSMonitorInfo
     */
    static final CVSMonitorInfo getMonitorInfo(JobDetail detail) {
        return (CVSMonitorInfo) detail.getJobDataMap().get(MONITOR_INFO_KEY);
    }

    /**
     * This method is called by the scheduling service to actually execute the
     * job, which contains the CVS Monitor archive that needs to be opened,
     * checked and then fired off when ready. After running the test, the method
     * focuses on event handling regarding test state.
     *
     * @param context the context
     * @throws JobExecutionException any error
     */
    public final void execute(JobExecutionContext context) throws JobExecutionException {
        // Both values are read straight from the job data map without a null check, so a job that
        // was never passed to bind() fails here with a NullPointerException.
        CVSMonitor monitor = getMonitor(context);
        CVSMonitorInfo monitorInfo = getMonitorInfo(context);
        // Only TEST_MONITOR and SUITE_MONITOR run anything. Any other type is logged and the job
        // returns without raising an event.
        switch (monitorInfo.getType()) {
            case TEST_MONITOR:
                executeTest(monitor, monitorInfo);
                break;
            case SUITE_MONITOR:
                executeSuite(monitor, monitorInfo);
                break;
            default:
            	log.error(ModuleLegacy.resources.get("ltrj.badType")+" "+monitorInfo.getType());
                break;
        }
    }

    /**
     * Executes the archive and throws events.
     *
     * @param monitor     the monitor
     * @param monitorInfo the info
     */
    private final void executeTest(CVSMonitor monitor, CVSMonitorInfo monitorInfo) {
        // This is declared outside the try so the finally block can dispose of the session even
        // when a later step throws.
        MarUserSecutiryToken marUserToken = null;
        try {
            ModelArchive mar = monitor.getModelArchive();
            ModelArchiveInfo marInfo = mar.getMARInfo();
            String csName = marInfo.getDeploymentParameter("CoordinatorServerName");
            // set the security token
            marUserToken = MarUserSecutiryToken.getMarUserSecutiryToken(mar);
            // A null token means security is off, the archive has no audit user, or session
            // creation failed. In those cases the test runs under whatever security token the
            // thread already carries.
            if (marUserToken != null)
                LisaSecurityManager.setCurrentSecurityToken(marUserToken.getSecurityToken());
            CoordinatorServer cs = Environment.getTestRegistry().getCoordinatorServer(csName, marInfo);
            // This throw is caught by the catch (Throwable) below. It ends up as an
            // execution-problem event, not as a failure reported to Quartz.
            if (cs == null) {
                throw new JobExecutionException(ModuleCore.resources.get("autogen.coordinator.CVSMonitorRunner.str.0"));
            }
            TestCoordinator coordinator = cs.startTestCoordinator();
            coordinator.stageModelArchive(mar);
            // The coordinator is published on the monitor info only for the length of the run. The
            // finally block clears it again.
            monitorInfo.setCoordinator(coordinator);
            // run the test
            TestRunner.runThisTest(coordinator, 10, System.out);
            evaluateExecution(coordinator, monitorInfo);
        } catch (Throwable t) {
            // could not run the test
            raiseExecutionProblem(monitorInfo, t);
        } finally {
            // The security token is cleared on every path, even when no token was set. A pooled
            // Quartz thread therefore never carries this archive's user into the next job.
            if (marUserToken != null)
                marUserToken.dispose();
            LisaSecurityManager.setCurrentSecurityToken(null);
            monitorInfo.setCoordinator(null);
        }
    }

    /**
     * Executes the archive and throws events.
     *
     * @param monitor     the monitor
     * @param monitorInfo the info
     */
    private final void executeSuite(CVSMonitor monitor, CVSMonitorInfo monitorInfo) {
        // This method follows the same token lifecycle as executeTest, but uses a StagedSuite as
        // the coordinator.
        MarUserSecutiryToken marUserToken = null;
        try {
            // set the security token
            marUserToken = MarUserSecutiryToken.getMarUserSecutiryToken(monitor.getModelArchive());
            if (marUserToken != null)
                LisaSecurityManager.setCurrentSecurityToken(marUserToken.getSecurityToken());
            StagedSuite suite = new StagedSuite();
            // The suite is published on the monitor info before it runs, so it can be reached
            // while runNative() is still in progress.
            monitorInfo.setCoordinator(suite);
            suite.setMonitorArchive(monitor.getModelArchive());
            suite.runNative();
            evaluateExecution(suite, monitorInfo);
        } catch (Throwable t) {
            // could not run the suite
            raiseExecutionProblem(monitorInfo, t);
        } finally {
            if (marUserToken != null)
                marUserToken.dispose();
            LisaSecurityManager.setCurrentSecurityToken(null);
            monitorInfo.setCoordinator(null);
        }
    }

    /**
     * Evaluates the coordinator's current state and creates an event that is to
     * be posted to the registry.
     *
     * @param coordinator the coordinator
     * @param monitorInfo the descriptive information about the test/suite
     */
    private void evaluateExecution(Coordinator coordinator, CVSMonitorInfo monitorInfo) {
        ScheduleManager sMgr = getScheduleManager();
        if (sMgr != null) {
            try {
                String id = coordinator.getUniqueId();
                String message = coordinator.makeMessageFromErrorEvents();
                int errorEventCount = coordinator.getErrorEventListSize();
                // The stats are cloned, but the clone is never used afterwards. Removing this line
                // would still change behaviour, because a failing getTestStats() would no longer
                // fall through to the catch block.
                TestRunInfo tri = (TestRunInfo) coordinator.getTestStats().clone();
                // Action 4 is sent when a test error fired and action 3 otherwise. The catch below
                // also uses 4, with an error count of 1.
                int action = coordinator.hasTestErrorFired() ? 4 : 3;
                ScheduleEvent event = new ScheduleEvent(id, action, monitorInfo, message, errorEventCount);
                sMgr.sendEvent(event);
                // handle email notice
                sMgr.checkAndEmail(monitorInfo, event);
            } catch (Throwable t) {
                log.error("Error in evaluateExecution().", t);
                Exception e = new TestRunException(ModuleCore.resources.get("autogen.coordinator.CVSMonitorRunner.str.1"), t);
                ScheduleEvent event = new ScheduleEvent(null, 4, monitorInfo, e.getMessage(), 1);
                sMgr.sendEvent(event);
                sMgr.checkAndEmail(monitorInfo, event);
            }
        }
    }

    /**
     * Uses the exception that has been caught while executing the monitor
     * archive to fire an event into the registry.
     *
     * @param monitorInfo the monitor information
     * @param t           the throwable
     */
    private void raiseExecutionProblem(CVSMonitorInfo monitorInfo, Throwable t) {
        ScheduleManager sMgr = getScheduleManager();
        // With no ScheduleManager instance the problem is only logged and no event is sent.
        if (sMgr != null) {
            String message = LisaException.exceptionToString(ModuleCore.resources.get("autogen.coordinator.CVSMonitorRunner.str.2"), monitorInfo.getName(), ModuleLegacy.resources.get("ltrj.badExecTest")+" " + t.getMessage(), t);
            // Action 2 marks a run that could not be executed at all. It differs from 3 and 4,
            // which evaluateExecution sends after a run that completed.
            ScheduleEvent event = new ScheduleEvent(null, 2, monitorInfo, message, 1);
            sMgr.sendEvent(event);
        }
        log.error("There was a problem executing the " + monitorInfo.getServiceName() + "/" + monitorInfo.getName() + " CVS monitor.", t);
    }

    /**
     * Convenience method.
     *
     * @return test registry
     */
    private static final TestRegistry getTestRegistry() {
        return ScheduleManager.registry;
    }

    /**
     * Convenience method.
     *
     * @return schedule manager
     */
    private static final ScheduleManager getScheduleManager() {
        return ScheduleManager.instance;
    }

    /**
     * Helper class for tracking test model archive security credentials.
     */
    static class MarUserSecutiryToken {

        private User user;
        private String securityToken;
        private TestRegistry registry;

        private MarUserSecutiryToken(User user, String securityToken, TestRegistry registry) {
            this.user = user;
            this.securityToken = securityToken;
            this.registry = registry;
        }

        public static MarUserSecutiryToken getMarUserSecutiryToken(ModelArchive model) {
            MarUserSecutiryToken marToken = null;
            ModelArchiveAuditInfo auditInfo = model.getAuditInfo();
            if (auditInfo != null) {
                User user = auditInfo.getUser();
                if (user != null) {
                    TestRegistry registry = Environment.getTestRegistry();
                    // A session is created only when a registry is present and security is
                    // enabled. Otherwise null is returned and the caller runs without a token.
                    if (registry != null && LisaSecurityManager.isSecurityEnabled()) {
                        String token;
                        try {
                            token = registry.createUserSession(user);
                            if (token != null)
                                marToken = new MarUserSecutiryToken(user, token, registry);
                            // This debug line is logged even when createUserSession returned null
                            // and no token object was built.
                            log.debug("Created a new user session for user '" + user.getUniqueId() + "'");
                        } catch (RemoteException e) {
                            log.error("Error while creating a user session for user '" + user.getUniqueId() + "'");
                        }
                    }
                }
            }
            return marToken;
        }

        public String getSecurityToken() {
            return securityToken;
        }

        /**
         * A RemoteException here is logged and swallowed, so dispose never throws out of the
         * caller's finally block.
         */
        public void dispose() {
            try {
                registry.destroyUserSession(securityToken);
                log.debug("Destroyed a new user session for user '" + user.getUniqueId() + "'");
            } catch (RemoteException e) {
                log.error("Error while destroying a user session for user '" + user.getUniqueId() + "'");
            }
        }
    }

}
