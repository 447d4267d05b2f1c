package com.obvelor.lisa.remote.vse;

/**
 * Receives the VSE frames an agent sends to a console or VSE: recorded frames, and frames to
 * play back, for which it returns the frame with the response filled in.
 */
public interface IVSECallback {

    void onFrameRecord(VSEFrame frame);

    VSEFrame onFramePlayback(VSEFrame frame);
}
