package com.obvelor.lisa.remote.plumbing;

import com.obvelor.lisa.remote.stats.InternalStatsFrame;
import com.obvelor.lisa.remote.stats.StatsFrame;

/**
 * Listener for received stats frames.
 */
public interface IStatsEventListener {

    /**
     * Callback invoked when a stat frame has been received
     *
     * @param frame the frame just received
     */
    public void onStatFrameReceived(StatsFrame frame);

    /**
     * Callback invoked when an internal (broker) stat frame has been received
     *
     * @param frame the frame just received
     */
    default void onInternalStatFrameReceived(InternalStatsFrame frame) {
    }
}
