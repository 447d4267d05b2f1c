package com.obvelor.lisa.vse.metrics;

import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.lisa.vse.metrics.jpa.TransactionCounts;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes VSE metrics to the VSE database on a background thread. Event and periodic metrics are
 * stored as they come; request metrics are added up per day, service and request into the
 * transaction counts. The datasets read back are JPQL queries with the parameters vseName, vsName,
 * startTime and endTime (and metricName for the periodic ones).
 */
final class MetricPersister implements Runnable
{
    private static final Log log = LogFactory.getLog(MetricPersister.class);

    private static final Object STOP = new Object();

    private static final String PERIODIC = "SELECT m FROM PeriodicMetric m WHERE m.VSEName = :vseName AND m.VSName = :vsName AND m.timeStamp >= :startTime AND m.timeStamp <= :endTime";
    private static final String COUNTS = "SELECT m FROM TransactionCounts m WHERE m.VSEName = :vseName AND m.VSName = :vsName AND m.date >= :startTime AND m.date <= :endTime ORDER BY m.date";
    private static final Map<String, String> QUERIES = new HashMap<String, String>();
    static
    {
        QUERIES.put("stps", PERIODIC + " AND m.metricName = :metricName ORDER BY m.timeStamp");
        QUERIES.put("sfd", PERIODIC + " AND m.metricName = :metricName ORDER BY m.timeStamp");
        QUERIES.put("srt", PERIODIC + " AND m.metricName = :metricName ORDER BY m.timeStamp");
        QUERIES.put("sttp", PERIODIC + " ORDER BY m.timeStamp");
        QUERIES.put("shm", COUNTS);
        QUERIES.put("stpd", COUNTS);
        QUERIES.put("ut", "SELECT m FROM EventMetric m WHERE m.VSEName = :vseName AND m.timeStamp >= :startTime AND m.timeStamp <= :endTime ORDER BY m.timeStamp");
    }

    private final BlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();
    private final Map<String, TransactionCounts> todaysCounts = new HashMap<String, TransactionCounts>();
    private Calendar today;
    private Thread thread;

    synchronized void start()
    {
        if(this.thread == null)
        {
            this.thread = new Thread(this, "VSE Metrics Persister");
            this.thread.setDaemon(true);
            this.thread.start();
        }
    }

    /**
     * Waits until everything queued before has been written.
     */
    void stop()
    {
        Thread t;
        synchronized(this)
        {
            t = this.thread;
            this.thread = null;
        }
        if(t != null)
        {
            this.queue.add(STOP);
            try
            {
                t.join();
            }
            catch(InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    void queue(Object metric)
    {
        this.queue.add(metric);
    }

    /**
     * Starts a new day for the transaction counts.
     * @return the start of the next day, when this is to be called again
     */
    Date createTodaysCalendar()
    {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        synchronized(this.todaysCounts)
        {
            this.today = cal;
            this.todaysCounts.clear();
        }
        Calendar next = (Calendar)cal.clone();
        next.add(Calendar.DAY_OF_MONTH, 1);
        return next.getTime();
    }

    void deleteOldData(long cutoff)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(cutoff);
        EntityManager em = JpaUtil.getVSEUtil().getIsolatedEm();
        try
        {
            em.getTransaction().begin();
            em.createQuery("DELETE FROM EventMetric m WHERE m.timeStamp < :cutoff").setParameter("cutoff", cal).executeUpdate();
            em.createQuery("DELETE FROM PeriodicMetric m WHERE m.timeStamp < :cutoff").setParameter("cutoff", cal).executeUpdate();
            em.createQuery("DELETE FROM TransactionCounts m WHERE m.date < :cutoff").setParameter("cutoff", cal).executeUpdate();
            em.getTransaction().commit();
        }
        finally
        {
            if(em.getTransaction().isActive())
                em.getTransaction().rollback();
            em.close();
        }
    }

    String getQueryString(String dsname)
    {
        return QUERIES.get(dsname);
    }

    List getMetrics(String dsname, String vseName, String vsName, Date startTime, Date endTime)
    {
        return this.getMetricsWithQueryString(this.getQueryString(dsname), vseName, vsName, startTime, endTime);
    }

    List getMetricsWithQueryString(String queryString, String vseName, String vsName, Date startTime, Date endTime)
    {
        return this.getMetricsWithQueryString(queryString, vseName, vsName, startTime, endTime, Collections.<String, String>emptyMap());
    }

    /**
     * Only the parameters the query names are set.
     */
    List getMetricsWithQueryString(String queryString, String vseName, String vsName, Date startTime, Date endTime, Map<String, String> subVars)
    {
        if(queryString == null)
            return null;
        Map<String, Object> params = new HashMap<String, Object>(subVars);
        params.put("vseName", vseName);
        params.put("vsName", vsName);
        params.put("startTime", toCalendar(startTime, 0L));
        params.put("endTime", toCalendar(endTime, Long.MAX_VALUE));
        EntityManager em = JpaUtil.getVSEUtil().getIsolatedEm();
        try
        {
            Query query = em.createQuery(queryString);
            for(Map.Entry<String, Object> param : params.entrySet())
                if(queryString.contains(":" + param.getKey()))
                    query.setParameter(param.getKey(), param.getValue());
            return query.getResultList();
        }
        finally
        {
            em.close();
        }
    }

    private static Calendar toCalendar(Date date, long dflt)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date == null ? dflt : date.getTime());
        return cal;
    }

    @Override
    public void run()
    {
        EntityManager em = null;
        try
        {
            for(Object metric = this.queue.take(); metric != STOP; metric = this.queue.take())
            {
                try
                {
                    if(em == null)
                        em = JpaUtil.getVSEUtil().getIsolatedEm();
                    em.getTransaction().begin();
                    if(metric instanceof RequestMetricInfo)
                        this.count(em, (RequestMetricInfo)metric);
                    else
                        em.persist(metric);
                    em.getTransaction().commit();
                }
                catch(RuntimeException e)
                {
                    log.error("Could not store a VSE metric.", e);
                    if(em != null)
                    {
                        if(em.getTransaction().isActive())
                            em.getTransaction().rollback();
                        em.close();
                        em = null;
                    }
                    synchronized(this.todaysCounts)
                    {
                        this.todaysCounts.clear();
                    }
                }
            }
        }
        catch(InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        finally
        {
            if(em != null)
                em.close();
        }
    }

    private void count(EntityManager em, RequestMetricInfo info)
    {
        String request = info.getRequestOperation() == null && info.getRequestArgList() == null ? null
                : (info.getRequestOperation() == null ? "" : info.getRequestOperation()) + (info.getRequestArgList() == null ? "" : info.getRequestArgList());
        String key = info.getVSEName() + '\u0001' + info.getVSName() + '\u0001' + request;
        TransactionCounts counts;
        synchronized(this.todaysCounts)
        {
            if(this.today == null)
                this.createTodaysCalendar();
            counts = this.todaysCounts.get(key);
            if(counts == null)
            {
                counts = new TransactionCounts();
                counts.setVSEName(info.getVSEName());
                counts.setVSName(info.getVSName());
                counts.setDate(this.today);
                counts.setRequest(request);
                em.persist(counts);
                this.todaysCounts.put(key, counts);
            }
        }
        switch(info.getHitType())
        {
            case NODE:
                counts.bumpTransactionNodeHits(1);
                break;
            case SPECIFIC:
                counts.bumpSpecificTransactionHits(1);
                break;
            case MISS:
                counts.bumpMisses(1);
                break;
            default:
                break;
        }
        counts.bumpTotal(1);
    }
}
