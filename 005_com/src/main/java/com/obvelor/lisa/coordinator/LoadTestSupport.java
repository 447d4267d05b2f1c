/*
 * Static helpers that a coordinator consults when a run looks like a load test.
 * configureForLoadTest switches the process into a load-oriented setup at most once, and records
 * that in the shared volatile flag isLoadTesting. The other predicates inspect a test case's think
 * times and the configured report generators. The switch is gated by the
 * lisa.load.auto.reconfigure property, which is read once when the class loads.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.report.DefaultReportToDataModel;
import com.obvelor.lisa.report.LoadReportToDataModel;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.lisa.utils.Profiler;
import com.obvelor.lisaint.PathfinderSupport;
import com.obvelor.util.StrUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadTestSupport {
    private static Logger logger = LoggerFactory.getLogger(LoadTestSupport.class.getName());
    /**
     * Volatile so that isLoadTesting() sees the latest value without taking the class lock that
     * configureForLoadTest holds.
     */
    private static volatile boolean isLoadTesting = false;
    /**
     * Read once at class initialization; the second argument makes true the fallback, so changing
     * the property later has no effect.
     */
    private final static boolean canReconfigureForLoadTesting = StrUtil.safeBooleanValue(Environment.getProperty("lisa.load.auto.reconfigure"), true);

    private LoadTestSupport() {
        // Static only
    }

    /**
     * Synchronized and guarded by isLoadTesting, so the reconfiguration runs at most once and
     * later calls only log.
     */
    public static synchronized void configureForLoadTest() {
        logger.debug("(configureForLoadTest) entered. canReconfigureForLoadTesting? {}", canReconfigureForLoadTesting());
        if (!isLoadTesting && canReconfigureForLoadTesting()) {
            logger.info(ModuleCore.resources.get("autogen.coordinator.LoadTestSupport.str.0"));
            long cacheTimeout = JpaUtil.getCacheTimeoutMillis();
            int oneHour = 60 * 60 * 1000;
            // Only raises the timeout: anything under one hour (3,600,000 ms) is lifted to one
            // hour and a longer one is kept. The persistence reporting framework is started only
            // in the raising case.
            if (cacheTimeout < oneHour) {
                JpaUtil.setCacheTimeoutMillis(oneHour);
                JpaUtil.startReportingPersistenceFramework();
            }
            if (PathfinderSupport.isOn()) {
                String msg = ModuleCore.resources.get("autogen.coordinator.BaseCoordinator.str.3");
                logger.info(msg);
            }
            Profiler.setEnabled(false);
            // Set last, so an exception in an earlier step leaves the flag false and a later call
            // tries again.
            isLoadTesting = true;
        }
        logger.debug("(configureForLoadTest) isLoadTesting? {}", isLoadTesting);
    }

    public static boolean isLoadTesting() {
        return isLoadTesting;
    }

    /**
     * Logs the warning on every call while disabled; configureForLoadTest calls this twice when
     * disabled, once for its debug line and once in its guard.
     */
    public static boolean canReconfigureForLoadTesting() {
        if (!canReconfigureForLoadTesting) {
            logger.warn("It appears that we are running a lot of tests but we have been ordered not to compensate at runtime. Set lisa.load.auto.reconfigure=true");
        }
        return canReconfigureForLoadTesting;
    }

    /**
     * Evaluates each step's think spec against a throwaway TestExec and stops at the first
     * non-zero result. A test case with no nodes yields true.
     */
    public static boolean allStepsHaveZeroThink(TestCase testCase) {
        TestExec te = TestExec.makeSimpleTestExec();

        for (TestNode step : testCase.getNodes().values()) {
            if (step.calcThinkTimeFromSpec(te, step.getThink()) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matches the exact class, so subclasses of LoadReportToDataModel do not count. A null or
     * empty list counts as having a load report, which is the opposite of what hasDefaultReport
     * returns for the same input.
     */
    public static boolean hasLoadReport(List<ReportGenerator> reportGenerators) {
        if (reportGenerators == null || reportGenerators.size() == 0) {
            return true;
        } else {
            for (ReportGenerator r : reportGenerators) {
                if (r.getClass().equals(LoadReportToDataModel.class)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * A null or empty list yields false; otherwise this is true only when some element's class is
     * exactly DefaultReportToDataModel.
     */
    public static boolean hasDefaultReport(List<ReportGenerator> reportGenerators) {
        if (reportGenerators == null || reportGenerators.size() == 0) {
            return false;
        } else {
            for (ReportGenerator r : reportGenerators) {
                if (r.getClass().equals(DefaultReportToDataModel.class)) {
                    return true;
                }
            }

            return false;
        }
    }
}
