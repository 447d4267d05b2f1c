/*
 * Static entry point for VSE metrics. initialize reads the count level and interval properties and
 * starts the reporting persistence framework, the shared MetricPersister and, when collecting, the
 * PeriodicSampler. A single daemon Timer, guarded by the class lock, runs three one-shot task
 * chains (delete sweep, date rollover, sample), and each run schedules the next. recordMetric and
 * recordEventMetric feed the persister and sampler. The query methods read stored rows through the
 * persister and copy them into DTO lists. shutdown flushes the sampler, stops the persister and
 * cancels the Timer.
 */
package com.obvelor.lisa.vse.metrics;

import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.PeriodicMetricDTO;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.lisa.vse.TransactionCountsDTO;
import com.obvelor.lisa.vse.metrics.jpa.EventMetric;
import com.obvelor.lisa.vse.metrics.jpa.PeriodicMetric;
import com.obvelor.lisa.vse.metrics.jpa.TransactionCounts;
import com.obvelor.util.StrDateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class VSEMetrics
{
	private static final Log log = LogFactory.getLog(VSEMetrics.class);
	
    public static final String REQUEST_METRIC_INFO_PROPERTY = "lisa.vse.request.metric.info";
    private static final String COUNTS_PROPERTY = "lisa.vse.metrics.txn.counts.level";
    private static final String SAMPLE_PROPERTY = "lisa.vse.metrics.sample.interval";
    private static final String DELETE_CYCLE_PROPERTY = "lisa.vse.metrics.delete.cycle";
    private static final String DELETE_AGE_PROPERTY = "lisa.vse.metrics.delete.age";

    /**
     * Read once when the class loads, so it reflects the rules at that time and not later changes.
     */
    private static boolean COLLECTING_METRICS = Rules.isCollectingMetrics();
    /**
     * Controls how much request detail recordMetric keeps, from NONE (nothing queued) up to
     * ARGUMENTS (everything kept).
     */
    private static CountLevel TXN_COUNT_LEVEL = CountLevel.SERVICE;
    private static final MetricPersister PERSISTER = new MetricPersister();
    private static final PeriodicSampler SAMPLER = new PeriodicSampler(PERSISTER);
    private static Timer TIMER = null;
    private static long SAMPLE_INTERVAL;
    private static long DELETE_CYCLE_PERIOD;
    private static long DELETE_DATA_AGE;

    public static final Thread initialize()
    {
        Thread bgThread = null;
        String countLevel = Rules.getTransactionCountLevel();
        // With collection off the level is forced to SERVICE, so transaction counts are still
        // queued but the sampler is never fed.
        if(COLLECTING_METRICS == false)
        {
            TXN_COUNT_LEVEL = CountLevel.SERVICE;
            log.info("VSE Metrics logging is disabled (lisa.vse.metrics.collect)");
        }
        else
        {
            log.info("VSE Metrics logging is enabled (lisa.vse.metrics.collect)");
	        try
	        {
	            // The word "false" in any case means NONE. Any other value must match a CountLevel
	            // name exactly, or valueOf throws and the catch below falls back to SERVICE.
	            if("false".equalsIgnoreCase(countLevel))
	                TXN_COUNT_LEVEL = CountLevel.NONE;
	            else
	            	TXN_COUNT_LEVEL = CountLevel.valueOf(countLevel);
	        }
	        catch(IllegalArgumentException iae)
	        {
	            log.error(new StringBuilder().append("The value \"").append(countLevel).append("\" of the \"").append(COUNTS_PROPERTY).append("\" property is not valid.  We will default to the SERVICE level.").toString());
	            TXN_COUNT_LEVEL = CountLevel.SERVICE;
	        }
        }

		// The handler shuts metrics down, logs and prints the message and stack trace, then ends
		// the JVM with status 255.
		bgThread = JpaUtil.startReportingPersistenceFramework(
				new Thread.UncaughtExceptionHandler() {
					@Override
					public void uncaughtException(Thread t, Throwable e) {
						VSEMetrics.shutdown();

						String message = ModuleVSE.resources
								.get("autogen.coordinator.VirtualServiceEnvironmentImpl.str.16"); //$NON-NLS-1$
						log.error(message, e);
						System.err.println(message);
						if (e != null) {
							e.printStackTrace();
						}
						System.exit(255);
					}
				}, false);

        // Each interval comes from a system property with a text default such as "5m". If parsing
        // returns null, the numeric fallbacks below are used.
        Long sampleInterval = StrDateUtils.stringToMillis(System.getProperty(SAMPLE_PROPERTY, "5m"));
        Long deleteCyclePeriod = StrDateUtils.stringToMillis(System.getProperty(DELETE_CYCLE_PROPERTY, "1h"));
        Long deleteDataAge = StrDateUtils.stringToMillis(System.getProperty(DELETE_AGE_PROPERTY, "30d"));
        SAMPLE_INTERVAL = sampleInterval == null ? 5 * 60 * 1000 : sampleInterval.longValue();
        DELETE_CYCLE_PERIOD = deleteCyclePeriod == null ? 60 * 60 * 1000 : deleteCyclePeriod.longValue();
        // The 30L makes the product a long: 30*24*60*60*1000 = 2,592,000,000 exceeds
        // Integer.MAX_VALUE (2,147,483,647) and would overflow in int arithmetic.
        DELETE_DATA_AGE = deleteDataAge == null ? 30L * 24 * 60 * 60 * 1000 : deleteDataAge.longValue();

        // This call must come first. It is the only place that creates TIMER, and doDateRollover
        // and takeASample schedule nothing while TIMER is null.
        scheduleNextDeleteSweep(true);
        VSEMetrics.doDateRollover();

        // The persister starts before sampling begins, so samples flushed later have somewhere to
        // go.
        PERSISTER.start();
        if(COLLECTING_METRICS)
        {
            // The first call only schedules the first Sampler task without recording.
            // SAMPLER.start then sets the baseline that the first period length is measured from.
            VSEMetrics.takeASample(true);
	        SAMPLER.start();
        }
        
        return bgThread;
    }

    public static final void recordEventMetric(String vseName, String vsName, String action)
    {
        EventMetric metric = new EventMetric();
        metric.setVSEName(vseName);
        metric.setVSName(vsName);
        metric.setAction(action);

        PERSISTER.queue(metric);
    }

    /**
     * This changes the caller's object: fields above the configured level are cleared before it is
     * queued.
     */
    public static final void recordMetric(RequestMetricInfo metricInfo)
    {
        if(TXN_COUNT_LEVEL != CountLevel.NONE)
        {
        	// This depends on the enum order. At SERVICE both the argument list and the operation
        	// are cleared, at OPERATION only the argument list is cleared, and at ARGUMENTS both
        	// are kept.
        	if(TXN_COUNT_LEVEL.ordinal() < CountLevel.ARGUMENTS.ordinal())
        		metricInfo.clearArgList();
        	if(TXN_COUNT_LEVEL.ordinal() < CountLevel.OPERATION.ordinal())
        		metricInfo.clearOperation();
	        if(COLLECTING_METRICS)
	            SAMPLER.recordMetric(metricInfo);
	        // The request info itself is queued for the persister, separately from the per-period
	        // statistics the sampler builds.
	        PERSISTER.queue(metricInfo);
        }
    }

    public static final void shutdown()
    {
        // The sampler stops before the persister so the last partial period is queued while the
        // persister is still running.
        if(COLLECTING_METRICS)
            SAMPLER.stop();
        PERSISTER.stop();

        // Cancelling and nulling TIMER under the class lock stops future tasks, and any scheduling
        // call that checks TIMER after this schedules nothing.
        synchronized(VSEMetrics.class)
        {
            if(TIMER != null)
            {
                TIMER.cancel();
                TIMER = null;
            }
        }
    }

    private static void scheduleNextDeleteSweep(boolean firstTime)
    {
        synchronized(VSEMetrics.class)
        {
            // The Timer is created lazily here and runs as a daemon, so it does not keep the JVM
            // alive.
            if(TIMER == null)
                TIMER = new Timer(ModuleVSE.resources.get("autogen.vse.metrics.VSEMetrics.str.0"), true); //$NON-NLS-1$

            // The first sweep runs 30 seconds after startup and each later one runs
            // DELETE_CYCLE_PERIOD after the previous run. It is a single-shot schedule that
            // DeleteSweeper renews.
            TIMER.schedule(new DeleteSweeper(), firstTime ? 30000 : DELETE_CYCLE_PERIOD);
        }
    }

    private static void takeASample(boolean firstTime)
    {
        if(COLLECTING_METRICS)
        {
            // On the initial call there is no finished period yet, so only the next task is
            // scheduled.
            if(firstTime == false)
                SAMPLER.recordSample();
    
            synchronized(VSEMetrics.class)
            {
                // Each Sampler run re-arms the next one SAMPLE_INTERVAL later. Once TIMER is null
                // the chain ends.
                if(TIMER != null)
                    TIMER.schedule(new Sampler(), SAMPLE_INTERVAL);
            }
        }
    }

    static void doDateRollover()
    {
        // The next run time comes from the persister. Each DateRollover run calls back here, so
        // the chain keeps going while TIMER exists.
        Date next = PERSISTER.createTodaysCalendar();

        synchronized(VSEMetrics.class)
        {
            if(TIMER != null)
                TIMER.schedule(new DateRollover(), next);
        }
    }

    static void doDeleteSweep()
    {
        // Rows older than this cutoff are deleted. For example, with the default 30-day age the
        // cutoff is now minus 2,592,000,000 ms.
        long cutoff = System.currentTimeMillis() - DELETE_DATA_AGE;
        try
        {
            PERSISTER.deleteOldData(cutoff);
        }
        catch(Throwable th)
        {
            log.error("An error occurred performing a VSE metrics delete sweep.", th);
        }
    }

    private static final class DateRollover extends TimerTask
    {
        @Override
        public void run()
        {
            VSEMetrics.doDateRollover();
        }
    }

    private static final class Sampler extends TimerTask
    {
        @Override
        public void run()
        {
            VSEMetrics.takeASample(false);
        }
    }

    private static final class DeleteSweeper extends TimerTask
    {
        @Override
        public void run()
        {
            // Deletes first, then schedules the next sweep one cycle later.
            VSEMetrics.doDeleteSweep();
            VSEMetrics.scheduleNextDeleteSweep(false);
        }
    }

    /**
     * recordMetric compares ordinals, so the order of these constants decides what gets cleared.
     * Reordering them changes filtering.
     */
    private enum CountLevel 
    {
        NONE, 
        SERVICE, 
        OPERATION, 
        ARGUMENTS
    };


	public static boolean isCollectingMetrics()
	{
		return COLLECTING_METRICS;
	}

    /**
     * Resolves the query text for the named data source and then delegates.
     */
    public static ArrayList<TransactionCountsDTO> getTransactionCounts(String dsname, String vseName, String vsName, Date startTime, Date endTime)
    {
        return getTransactionCountsWithQueryString(PERSISTER.getQueryString(dsname), vseName, vsName, startTime, endTime);
    }

    public static ArrayList<TransactionCountsDTO> getTransactionCountsWithQueryString(String queryString, String vseName, String vsName, Date startTime, Date endTime)
    {
        if(log.isTraceEnabled())
        {
            log.trace( "getTransactionCountsWithQueryString entered with query='" + queryString + "', vseName=" + vseName + ", vsName=" + vsName + ", startTime=" + startTime + ", endTime=" + endTime);
        }

        ArrayList<TransactionCountsDTO> results = new ArrayList<TransactionCountsDTO>();

        // Every element is cast to TransactionCounts below, so the query must return those
        // entities.
        List list = PERSISTER.getMetricsWithQueryString(queryString, vseName, vsName, startTime, endTime);

        if(log.isTraceEnabled())
        {
            log.trace( "getTransactionCountsWithQueryString getMetricsWithQueryString returned, list '" + list + "'" );
        }
        if(list == null || list.size() == 0)
            return results;

        for(Object o : list)
        {
            TransactionCounts metric = (TransactionCounts)o;

            TransactionCountsDTO dto = new TransactionCountsDTO();
            dto.setVseName(metric.getVSEName());
            dto.setVsName(metric.getVSName());
            Calendar metricDate = metric.getDate();
            // A row without a date gives a null timestamp in the DTO.
            dto.setDate(metricDate == null ? null : new Long(metricDate.getTimeInMillis()));
            dto.setMisses(new Long(metric.getMisses()));
            dto.setRequest(metric.getRequest());
            dto.setSpecificHits(new Long(metric.getSpecificTransactionHits()));
            dto.setNodeHits(new Long(metric.getTransactionNodeHits()));
            dto.setTotal(new Long(metric.getTotal()));

            results.add(dto);
        }
        if(log.isTraceEnabled())
        {
            log.trace( "getTransactionCounts returning results of '" + results.size() + "' entries." );
        }
        return results;
    }

    public static ArrayList<PeriodicMetricDTO> getPeriodicMetric(String dsname, String vseName, String vsName, Date startTime, Date endTime)
    {
        return getPeriodicMetricWithQueryString(PERSISTER.getQueryString(dsname), vseName, vsName, startTime, endTime);
    }


    public static ArrayList<PeriodicMetricDTO> getPeriodicMetricWithQueryString(String queryString, String vseName, String vsName, Date startTime, Date endTime)
    {
        if(log.isTraceEnabled())
        {
            log.trace( "getPeriodicMetricWithQueryString entered with query='" + queryString + "'");
        }
        List list = PERSISTER.getMetricsWithQueryString(queryString, vseName, vsName, startTime, endTime);
        if(log.isTraceEnabled())
        {
            log.trace( "getPeriodicMetricWithQueryString getMetrics returned, list '" + list + "'" );
        }

        return processPeriodicMetricList(list);
    }

    public static ArrayList<PeriodicMetricDTO> getPeriodicMetric(String dsname, String vseName, String vsName, Date startTime, Date endTime, String metricName)
    {
        return getPeriodicMetricWithQueryString(PERSISTER.getQueryString(dsname), vseName, vsName, startTime, endTime, metricName);
    }

    public static ArrayList<PeriodicMetricDTO> getPeriodicMetricWithQueryString(String queryString, String vseName, String vsName, Date startTime, Date endTime, String metricName)
    {
        if(log.isTraceEnabled())
        {
            log.trace( "getPeriodicMetricWithQueryString entered with query='" + queryString + "', vseName=" + vseName + ", vsName=" + vsName + ", startTime=" + startTime + ", endTime=" + endTime + ", metricName=" + metricName);
        }
        // The metric name is passed to the persister as the substitution variable "metricName" for
        // the query.
        Map<String, String> mapSubVars = new HashMap<String, String>();
        mapSubVars.put("metricName", metricName);
        List list = PERSISTER.getMetricsWithQueryString(queryString, vseName, vsName, startTime, endTime,mapSubVars);

        if(log.isTraceEnabled())
        {
            log.trace( "getPeriodicMetricWithQueryString getMetrics returned, list '" + list + "'" );
        }

        return processPeriodicMetricList(list);
    }

    /**
     * Shared by both periodic query paths. A null or empty list gives an empty, non-null result.
     */
    private static ArrayList<PeriodicMetricDTO> processPeriodicMetricList(List list)
    {
        ArrayList<PeriodicMetricDTO> results = new ArrayList<PeriodicMetricDTO>();

        if(list == null || list.size() == 0)
            return results;

        for(Object o : list)
        {
            PeriodicMetric metric = (PeriodicMetric)o;

            PeriodicMetricDTO dto = new PeriodicMetricDTO();
            dto.setVseName(metric.getVSEName());
            dto.setVsName(metric.getVSName());
            dto.setMetricName(metric.getMetricName());
            Calendar metricDate = metric.getTimeStamp();
            dto.setTimestamp(metricDate == null ? null : new Long(metricDate.getTimeInMillis()));
            dto.setMetricMaxValue(new Long(metric.getMetricMaxValue()));
            dto.setMetricMinValue(new Long(metric.getMetricMinValue()));
            dto.setMetricValue(new Long(metric.getMetricValue()));
            dto.setPeriodLength(new Long(metric.getPeriodLength()));

            results.add(dto);
        }
        if(log.isTraceEnabled())
        {
            log.trace("getPeriodicMetricWithQueryString returning results of '" + results.size() + "' entries.");
        }
        return results;
    }

    public static ArrayList<EventMetricDTO> getEventMetric(String dsname, String vseName, String vsName, Date startTime, Date endTime)
    {
        return getEventMetricWithQueryString(PERSISTER.getQueryString(dsname), vseName, vsName, startTime, endTime);
    }


    public static ArrayList<EventMetricDTO> getEventMetricWithQueryString(String queryString, String vseName, String vsName, Date startTime, Date endTime)
    {
        if(log.isTraceEnabled())
        {
            log.trace( "getEventMetricWithQueryString entered with query='" + queryString + "'");
        }
        ArrayList<EventMetricDTO> results = new ArrayList<EventMetricDTO>();

        List list = PERSISTER.getMetricsWithQueryString(queryString, vseName, vsName, startTime, endTime);
        if(log.isTraceEnabled())
        {
            log.trace( "getEventMetricWithQueryString getMetrics returned, list '" + list + "'" );
        }
        if(list == null || list.size() == 0)
            return results;

        for(Object o : list)
        {
            EventMetric metric = (EventMetric)o;

            EventMetricDTO dto = new EventMetricDTO();
            dto.setVseName(metric.getVSEName());
            dto.setVsName(metric.getVSName());
            Calendar metricDate = metric.getTimeStamp();
            dto.setActionTime(metricDate == null ? null : new Long(metricDate.getTimeInMillis()));
            dto.setAction(metric.getAction());

            results.add(dto);
        }
        if(log.isTraceEnabled())
        {
            log.trace("getPeriodicMetricWithQueryString returning results of '" + results.size() + "' entries.");
        }
        return results;
    }

    public static ArrayList<TransactionCountsDTO> getServiceTxnsPerDay(String vseName, String vsName, Date startTime, Date endTime)
    {
        ArrayList<TransactionCountsDTO> results = new ArrayList<TransactionCountsDTO>();

        // Uses the query named "stpd" and copies only the date and total into each DTO.
        List list = PERSISTER.getMetrics("stpd", vseName, vsName, startTime, endTime);
        if(list == null || list.size() == 0)
            return results;

        for(Object o : list)
        {
            TransactionCounts metric = (TransactionCounts)o;

            TransactionCountsDTO dto = new TransactionCountsDTO();
            dto.setDate(metric.getDate().getTimeInMillis());
            dto.setTotal(new Long(metric.getTotal()));

            results.add(dto);
        }

        return results;
    }

    public static ArrayList<EventMetricDTO> getUptime(String vseName, Date startTime, Date endTime)
    {
        ArrayList<EventMetricDTO> results = new ArrayList<EventMetricDTO>();

        // Uses the query named "ut" with a null VS name. Each row becomes a DTO holding the action
        // and its time in milliseconds.
        List list = PERSISTER.getMetrics("ut", vseName, null, startTime, endTime);
        if(list == null || list.size() == 0)
            return results;

        for(Object o : list)
        {
            EventMetric metric = (EventMetric)o;
            results.add(new EventMetricDTO(metric.getAction(), metric.getTimeStamp().getTimeInMillis()));
        }

        return results;
    }
}
