package com.obvelor.lisa.vse.metrics;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.PeriodicMetricDTO;
import com.obvelor.lisa.vse.TransactionCountsDTO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Static facade mapping public API metric names onto the dataset names and labels used by
 * VSEMetrics. Holds no state beyond the two name lists filled once at class load.
 */
public final class VSEMetricsApi
{
  /**
   * Use this to denote copyright for the class.
   */
  @NonNls
	public static final String copyrightNotice = "Copyright 2014 Example Corp. All rights reserved";

  /** Constant for {@code txnsPerSecond} API metric name */
  final static String APINAME_SERVICE_TXNS_PER_SEC = "txnsPerSecond";
  /** Constant for {@code forcedDelay} API metric name */
  final static String APINAME_SERVICE_FORCED_DELAY = "forcedDelay";
  /** Constant for {@code responseTime} API metric name */
  final static String APINAME_SERVICE_RESPONSE_TIME = "responseTime";
  /** Constant for {@code txnHitsMisses} API metric name */
  final static String APINAME_SERVICE_HITS_MISSES = "txnHitsMisses";
  /** Constant for {@code txnThroughput} API metric name */
  final static String APINAME_SERVICE_TXN_THROUGHPUT = "txnThroughput";

  /**
   * Periodic metric names accepted by getPeriodicMetric. The list is returned as is, so a caller
   * that adds or removes entries changes what every later caller sees.
   */
  private static final List<String> listPeriodicMetricNames = new ArrayList<String>();
  static {
    listPeriodicMetricNames.add(APINAME_SERVICE_TXNS_PER_SEC);
    listPeriodicMetricNames.add(APINAME_SERVICE_FORCED_DELAY);
    listPeriodicMetricNames.add(APINAME_SERVICE_RESPONSE_TIME);
    listPeriodicMetricNames.add(APINAME_SERVICE_TXN_THROUGHPUT);
  }

  /**
   * Transaction count names accepted by getTransactionCounts; currently only txnHitsMisses.
   */
  private static final List<String> listTransactionCountsNames;
  static {
    listTransactionCountsNames = new ArrayList<String>();
    listTransactionCountsNames.add(APINAME_SERVICE_HITS_MISSES);
  }

  public static List<String> getPeriodicMetricNames() {
    return listPeriodicMetricNames;
  }

  public static List<String> getTransactionCountsNames() {
    return listTransactionCountsNames;
  }

  /**
   * Returns null, not an empty list, for a name not in getPeriodicMetricNames, including a null
   * name, because equals is called on the constant.
   */
  public static List<PeriodicMetricDTO> getPeriodicMetric(String apiMetricName, String vseName, String vsName, 
                                                          Date startTime, Date endTime) {
    /** The API metric names are mapped to the underlying dataset names as follows:
     *  
     *    txnsPerSecond -> "stps"
     *    forcedDelay -> "sfd"
     *    responseTime -> "srt"
     *    txnThroughput -> "sttp"
     */
    if (APINAME_SERVICE_TXNS_PER_SEC.equals(apiMetricName)) {
      return VSEMetrics.getPeriodicMetric("stps", vseName, vsName, startTime, endTime, "Transactions/Second");
    } else if (APINAME_SERVICE_FORCED_DELAY.equals(apiMetricName)) {
      return VSEMetrics.getPeriodicMetric("sfd", vseName, vsName, startTime, endTime, "Forced Delay");
    } else if (APINAME_SERVICE_RESPONSE_TIME.equals(apiMetricName)) {
      return VSEMetrics.getPeriodicMetric("srt", vseName, vsName, startTime, endTime, "Response Time");
    }
    // Calculations below are only for result of txnThroughput
    else if (APINAME_SERVICE_TXN_THROUGHPUT.equals(apiMetricName)) {
      // Throughput is not read directly: it is derived per day from the rows of the "sttp"
      // dataset, and metricName becomes the label of every result row.
      return getTransactionThroughput("sttp", vseName, vsName, startTime, endTime, "Transaction Throughput");
    }
    return null;
  }
  /**
   * Returns the transaction counts for the given API metric name.
   * 
   * @param apiMetricName One of the values from {@link VSEMetricsApi#getTransactionCountsNames}.
   * @param vseName The name of the VSE machine to retrieve metrics for
   * @param vsName The name of the VSE service to retrieve metrics for
   * @param startTime Starting timestamp for metrics to be obtained
   * @param endTime Ending timestamp for metrics to be obtained
   * @return the transaction counts, or {@code null} if the metric name is not supported
   */
  public static List<TransactionCountsDTO> getTransactionCounts(String apiMetricName, String vseName, String vsName,
                                                           Date startTime, Date endTime) {
    // Only txnHitsMisses is supported, mapped to the "shm" dataset
    if (APINAME_SERVICE_HITS_MISSES.equals(apiMetricName)) {
      return VSEMetrics.getTransactionCounts("shm", vseName, vsName, startTime, endTime);
    }
    return null;
  }
  
  /**
   * Groups the rows by local calendar day and emits one row per day, in ascending day order since
   * the map is sorted. Each value is the absolute difference between the response time and forced
   * delay figures; for example an average response time of 120 and forced delay of 20 gives 100.
   * An empty or null dataset yields an empty list.
   */
  private static List<PeriodicMetricDTO> getTransactionThroughput(String datasetName, String vseName, String vsName, 
                                                                  Date startTime, Date endTime, String metricName) 
  {
    // Use 2 metrics (Response Time & Forced Delay) from VSE Broker (vseName)
    // for particular VS (vsName) to calculate Transactions Throughput for each day in between these
    // 2 dates (startTime & endTime), using their MAX, MIN and AVG values.
    
    List<PeriodicMetricDTO> dtoList = VSEMetrics.getPeriodicMetric(datasetName, vseName, vsName, startTime, endTime);
    if (dtoList == null || dtoList.size() == 0) {
      return new ArrayList<PeriodicMetricDTO>();
    }

    // One Calendar is reused for every row to avoid allocation; it is local, so the method is not
    // shared across threads through it.
    Calendar cal = Calendar.getInstance();
    SortedMap<Long, MaxMinAvg> mapPeriodic = new TreeMap<Long, MaxMinAvg>();
    
    for (PeriodicMetricDTO dto : dtoList) {
      Long dtoStartOfDayTS = getStartOfDayAsLong(cal, dto.getTimestamp());
      if (!mapPeriodic.containsKey(dtoStartOfDayTS)) {
        mapPeriodic.put(dtoStartOfDayTS, new MaxMinAvg(dtoStartOfDayTS));
      }
      MaxMinAvg mma = mapPeriodic.get(dtoStartOfDayTS);
      // Rows whose name is neither label still create a day entry, so a day with only such rows
      // reports zeros.
      if ("Forced Delay".equals(dto.getMetricName())) {
        mma.addForcedDelayAvg(dto.getMetricValue());
        mma.addForcedDelayMax(dto.getMetricMaxValue());
        mma.addForcedDelayMin(dto.getMetricMinValue());
      } else if ("Response Time".equals(dto.getMetricName())) {
        mma.addResponseTimeAvg(dto.getMetricValue());
        mma.addResponseTimeMax(dto.getMetricMaxValue());
        mma.addResponseTimeMin(dto.getMetricMinValue());
      }
    }
    
    List<PeriodicMetricDTO> results = new ArrayList<PeriodicMetricDTO>();
    for (Map.Entry<Long, MaxMinAvg> entry : mapPeriodic.entrySet()) {
      MaxMinAvg mma = entry.getValue();
      PeriodicMetricDTO result = new PeriodicMetricDTO();
      result.setMetricName(metricName);
      result.setTimestamp(mma.getTstamp());
      // Math.abs keeps the result non-negative even when forced delay exceeds response time for
      // that day.
      result.setMetricValue(Math.abs(mma.getResponseTimeAvg() - mma.getForcedDelayAvg()));
      result.setMetricMaxValue(Math.abs(mma.getResponseTimeMax() - mma.getForcedDelayMax()));
      result.setMetricMinValue(Math.abs(mma.getResponseTimeMin() - mma.getForcedDelayMin()));
      // The period length field carries the day's average response time, not a duration.
      result.setPeriodLength(mma.getResponseTimeAvg());
      results.add(result);
    }
    return results;
  }

  private static long getStartOfDayAsLong(Calendar cal, long date) {
    return getStartOfDay(cal, date).getTime();
  }
  /**
   * Truncates to midnight in the default time zone. The result therefore depends on the JVM's
   * zone, and the same instant may fall on different days on different hosts.
   */
  private static Date getStartOfDay(Calendar cal, long date) {
    cal.setTimeInMillis(date);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MILLISECOND, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MINUTE, 0);
    return cal.getTime();
  }
  

  /**
   * Per-day accumulator. Max values keep the largest value seen; min and avg values are summed and
   * divided by the number of rows of their own metric on read.
   */
  private static class MaxMinAvg {
    
    private final Long tstamp;
    /**
     * Incremented only by addForcedDelayMin; forced delay sums are divided by it. For example,
     * three forced delay rows with averages summing to 300 give 100.
     */
    private long minAvgCount;
    /** Incremented only by addResponseTimeMin; response time sums are divided by it. */
    private long rtCount;
    private long fdMax;
    private long fdMin;
    private long fdAvg;
    private long rtMax;
    private long rtMin;
    private long rtAvg;
    
    public MaxMinAvg(Long tstamp) {
      this.tstamp = tstamp;
      this.minAvgCount = 0;
    }
    
    public long getForcedDelayMax() {
      return fdMax;
    }

    public long getForcedDelayMin() {
      return minAvgCount == 0 ? fdMin : fdMin / minAvgCount;
    }

    public long getForcedDelayAvg() {
      return minAvgCount == 0 ? fdAvg : fdAvg / minAvgCount;
    }

    public void addForcedDelayMax(long fdMax) {
      if (fdMax > this.fdMax) {
        this.fdMax = fdMax;
      }
    }

    /**
     * Counts every call, but only positive values are added, so zero or negative rows still lower
     * the computed mean.
     */
    public void addForcedDelayMin(long fdMin) {
      minAvgCount++;
      if (fdMin > 0) {
        this.fdMin += fdMin;
      }
    }

    public void addForcedDelayAvg(long fdAvg) {
      if (fdAvg > 0) {
        this.fdAvg += fdAvg;
      }
    }

    public long getResponseTimeMax() {
      return rtMax;
    }

    public long getResponseTimeMin() {
      return rtCount == 0 ? rtMin : rtMin / rtCount;
    }

    public long getResponseTimeAvg() {
      return rtCount == 0 ? rtAvg : rtAvg / rtCount;
    }

    public void addResponseTimeMax(long rtMax) {
      if (rtMax > this.rtMax) {
        this.rtMax = rtMax;
      }
    }

    public void addResponseTimeMin(long rtMin) {
      rtCount++;
      if (rtMin > 0) {
        this.rtMin += rtMin;
      }
    }

    public void addResponseTimeAvg(long rtAvg) {
      if (rtAvg > 0) {
        this.rtAvg += rtAvg;
      }
    }

    public Long getTstamp() {
      return tstamp;
    }
  }  
}
