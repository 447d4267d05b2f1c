package com.obvelor.lisa.report.ext;

import com.obvelor.lisa.report.model.DBUtil;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Running statistics of a series of long values (step times, bytes): size, sum, min, max,
 * average and standard deviation (population).
 */
public class Sample implements Serializable {

    private long size = 0;
    private long sum = 0;
    private long min = 0;
    private long max = 0;
    private double sumOfSquares = 0.0;

    public Sample() {
    }

    public synchronized void add(long value) {
        if (size == 0) {
            min = value;
            max = value;
        } else {
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        size++;
        sum += value;
        sumOfSquares += (double) value * (double) value;
    }

    public synchronized long getSize() {
        return size;
    }

    public synchronized long getSum() {
        return sum;
    }

    public synchronized long getMin() {
        return min;
    }

    public synchronized long getMax() {
        return max;
    }

    public synchronized BigDecimal getAverage() {
        if (size == 0) {
            return DBUtil.makeBigDecimal("0.0");
        }
        return DBUtil.makeBigDecimal((double) sum / size);
    }

    public synchronized BigDecimal getStdDev() {
        if (size == 0) {
            return DBUtil.makeBigDecimal("0.0");
        }
        double mean = (double) sum / size;
        double var = sumOfSquares / size - mean * mean;
        return DBUtil.makeBigDecimal(Math.sqrt(Math.max(0.0, var)));
    }

    private static final long serialVersionUID = 1L;
}
