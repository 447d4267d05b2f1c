/*
 * Chooses, from an interaction library, the interaction whose distance to a request is smallest,
 * using a supplied distance function and a cutoff.
 */
package com.ca.calabs.bilby;

public class BasicSelector implements Selector {

    /**
     * Default cutoff, so distances of 1.0 or more are never selected.
     */
    private static final double DEF_THRESHOLD = 1.0;
    private final DistanceF distf;
    private final double threshold;

    public BasicSelector(DistanceF aDistanceFunction, double threshold) {
        distf = aDistanceFunction;
        this.threshold = threshold;
    }

    public BasicSelector(DistanceF aDistanceFunction) {
        this(aDistanceFunction, DEF_THRESHOLD);
    }

    @Override
    public Interaction select(Message aRequest, InteractionLibrary translib) {

        // Stays null when the library is empty or no distance falls below the threshold; on ties
        // the earlier interaction wins because the comparison is strict.
        Interaction result = null;
        double minDistance = threshold;

        // Pick the closest interaction strictly below the threshold.
        for (Interaction trans : translib.getInteractions()) {
            double dist = distf.calculate(trans, aRequest);

            if (dist < minDistance) {
                minDistance = dist;
                result = trans;
            }
        }

        return result;
    }

    @Override
    public void setWeightings(int[] ws) {
        // Forwards weightings with alignment type 1 and does nothing without a distance function.
        if (distf != null) {
            distf.setWeightings(ws, (byte) 1);
        }
    }

    @Override
    public int[] getWeightings() {
        if (distf != null) {
            return distf.getWeightings();
        } else {
            return null;
        }
    }

    @Override
    public DistanceF getDistanceF() {
        return distf;
    }

    public double getThreshold() {
        return threshold;
    }
}
