package com.obvelor.lisa.remote.plumbing;

import com.obvelor.lisa.remote.profiler.SamplingFrame;

/**
 * Hears the thread samples an agent sends.
 */
public interface ISamplingListener {

    void onSampleReceived(long guid, SamplingFrame frame);
}
