package com.obvelor.lisa.vse.observed;

/** 
 * Data retrieved from a provider at some offset into the cycle.
 */
public final class Sample {

    /** The id. */
    private String id;

    /** The offset. */
    private long offset;

    /** The next response time. */
    private long responseTime;

    /** The std deviation of the data. */
    private long standardDeviation;

    /**
     * Constructor without a std deviation.
     * @param id
     * @param offset
     * @param responseTime
     */
    public Sample(String id, long offset, long responseTime) {
        // A standard deviation of 0 means getResponseTime returns responseTime unchanged.
        this(id, offset, responseTime, 0);
    }

    /**
     * Constructor.
     * @param id
     * @param offset
     * @param responseTime
     * @param standardDeviation
     */
    public Sample(String id, long offset, long responseTime, long standardDeviation) {
        this.id = id;
        this.offset = offset;
        this.responseTime = responseTime;
        this.standardDeviation = standardDeviation;
    }

    /** Get the id. */
    public String getId() {
        return id;
    }

    /** Get the offset. */
    public long getOffset() {
        return offset;
    }

    /**
     * Gets the adjusted response time calculated from
     * the supplied std deviation.
     */
    public long getResponseTime() {
        // With a non-zero deviation each call draws a new random value, so repeated calls can
        // differ; getOriginalResponseTime gives the stored value.
        if (standardDeviation != 0) {
            return getRespTimeFromStdDeviation(standardDeviation, responseTime);
        }
        return responseTime;
    }

    /** Get the std deviation. */
    public long getStandardDeviation() {
        return standardDeviation;
    }

    /** Gets the original value for response time before 
     *  random adjustment from std deviation.
     */
    public long getOriginalResponseTime() {
        return responseTime;
    }

    /**
     * Given a std deviation, the supplied responseTime
     * will be adjusted with a random value within three std deviations. 
     * @param standardDev
     * @param responseTime
     */
    public static  long getRespTimeFromStdDeviation(long standardDev, long responseTime) {
        if (standardDev != 0) {
            // Range is three deviations each side; e.g. 100 with deviation 10 gives 70 to 130
            // inclusive. The lower bound can be negative when the deviation is large.
            long min = responseTime - 3 * standardDev;
            long max = responseTime + 3 * standardDev;
            responseTime = getRandom(min, max);
        }

        return responseTime;
    }

    /**
     * Get a random in a range.
     * @param min
     * @param max
     */
    public static  long getRandom(long min, long max) {
        // The +1 makes max inclusive; Math.random() is below 1, so the result stays within
        // min..max.
        return (long) (Math.random() * (max - min + 1)) + min;
    }

} // Sample
