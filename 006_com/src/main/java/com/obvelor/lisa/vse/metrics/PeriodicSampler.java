package com.obvelor.lisa.vse.metrics;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.metrics.jpa.PeriodicMetric;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

final class PeriodicSampler
{
    @NonNls
    private static final String  MARKER       = "\u0001";
    private static final long    ONE_SECOND   = 1 * 1000;


    private MetricPersister      persister;
    private Map<String, Sample>  samples;
    private long                 lastSampleTime;

    private Lock                 lock;


    PeriodicSampler(MetricPersister persister)
    {
        this.persister = persister;
        this.samples   = new LinkedHashMap<String, Sample>();
        this.lock      = new ReentrantLock();
    }

    final void start()
    {
        this.lock.lock();
        try
        {
            this.lastSampleTime = System.currentTimeMillis();
        }
        finally
        {
            this.lock.unlock();
        }
    }

    final void recordMetric(RequestMetricInfo metricInfo)
    {
        String key = new StringBuilder().append(metricInfo.getVSEName()).append(MARKER).append(metricInfo.getVSName()).toString();
        this.lock.lock();
        try
        {
            Sample sample = this.samples.get(key);
            if(sample == null)
                this.samples.put(key, sample = new Sample(metricInfo));
            sample.accumulate(metricInfo);
        }
        finally
        {
            this.lock.unlock();
        }
    }

    final void recordSample()
    {
        this.lock.lock();
        try
        {
            long now = System.currentTimeMillis();
            if(this.samples.size() > 0)
            {
                Calendar timestamp = Calendar.getInstance();
                long     length    = now - this.lastSampleTime;
                for(Sample sample : this.samples.values())
                    sample.record(this.persister, timestamp, length);
                this.samples.clear();
            }
            this.lastSampleTime = now;
        }
        finally
        {
            this.lock.unlock();
        }
    }
    
    final void stop()
    {
    	this.recordSample();
    }

    private static final class Sample
    {
        private String vseName;
        private String vsName;
        private Metric transactionRate;
        private Metric responseTime;
        private Metric forcedDelay;
        private int    count;
        private long   timestamp;

        Sample(RequestMetricInfo metricInfo)
        {
            this.vseName         = metricInfo.getVSEName();
            this.vsName          = metricInfo.getVSName();
            this.transactionRate = new Metric();
            this.responseTime    = new Metric();
            this.forcedDelay     = new Metric();
            this.count           = 0;
            this.timestamp       = System.currentTimeMillis();
        }

        final void accumulate(RequestMetricInfo metricInfo)
        {
            if(System.currentTimeMillis() - this.timestamp > ONE_SECOND)
                this.accumulateTransactionRate();

            this.count += 1;
            this.responseTime.accumulate(metricInfo.getResponseTime());
            this.forcedDelay.accumulate(metricInfo.getForcedDelay());
        }

        final void accumulateTransactionRate()
        {
            this.transactionRate.accumulate(this.count);
            this.count = 0;
            this.timestamp = System.currentTimeMillis();
        }

        final void record(MetricPersister persister, Calendar timestamp, long periodLength)
        {
            this.accumulateTransactionRate();
            if(this.transactionRate.hasData())
                persister.queue(this.createTransactionRateMetric(timestamp, periodLength));
            if(this.responseTime.hasData())
                persister.queue(this.createResponseTimeMetric(timestamp, periodLength));
            if(this.forcedDelay.hasData())
                persister.queue(this.createForcedDelayMetric(timestamp, periodLength));
        }

        private final PeriodicMetric createTransactionRateMetric(Calendar timestamp, long periodLength)
        {
            PeriodicMetric metric = this.createMetric(ModuleVSE.resources.get("autogen.vse.metrics.PeriodicSampler.Sample.str.0"), timestamp, periodLength);
            this.transactionRate.fill(metric);
            return metric;
        }

        private final PeriodicMetric createResponseTimeMetric(Calendar timestamp, long periodLength)
        {
            PeriodicMetric metric = this.createMetric(ModuleVSE.resources.get("autogen.vse.metrics.PeriodicSampler.Sample.str.1"), timestamp, periodLength);
            this.responseTime.fill(metric);
            return metric;
        }

        private final PeriodicMetric createForcedDelayMetric(Calendar timestamp, long periodLength)
        {
            PeriodicMetric metric = this.createMetric(ModuleVSE.resources.get("autogen.vse.metrics.PeriodicSampler.Sample.str.2"), timestamp, periodLength);
            this.forcedDelay.fill(metric);
            return metric;
        }

        final PeriodicMetric createMetric(String name, Calendar timestamp, long periodLength)
        {
            PeriodicMetric metric = new PeriodicMetric();
            metric.setVSEName(this.vseName);
            metric.setVSName(this.vsName);
            metric.setTimeStamp(timestamp);
            metric.setPeriodLength(periodLength);
            metric.setMetricName(name);
            return metric;
        }
    }

    private static final class Metric
    {
        private long min = Long.MAX_VALUE;
        private long value = 0;
        private long max = Long.MIN_VALUE;
        private long count = 0;

        final void accumulate(long value)
        {
            if(this.min > value)
                this.min = value;
            this.value += value;
            if(this.max < value)
                this.max = value;
            this.count += 1;
        }

        final boolean hasData()
        {
            return this.min > 0 || this.value > 0 || this.max > 0;
        }

        final void fill(PeriodicMetric metric)
        {
            metric.setMetricValue(this.value / this.count);
            metric.setMetricMinValue(this.min);
            metric.setMetricMaxValue(this.max);
        }
    }
}
