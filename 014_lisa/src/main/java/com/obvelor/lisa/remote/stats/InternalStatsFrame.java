package com.obvelor.lisa.remote.stats;

public class InternalStatsFrame implements IStatsFrame {
    private static final long serialVersionUID = 1L;

    private long m_time;
    private long m_fragmentsReceivedPerSec;

    public InternalStatsFrame() {
    }

    public InternalStatsFrame(long time, long fragmentsReceivedPerSec) {
        m_time = time;
        m_fragmentsReceivedPerSec = fragmentsReceivedPerSec;
    }

    public long getTime() {
        return m_time;
    }

    public void setTime(long time) {
        m_time = time;
    }

    public long getFragmentsReceivedPerSec() {
        return m_fragmentsReceivedPerSec;
    }

    public void setFragmentsReceivedPerSec(long fragmentsReceivedPerSec) {
        m_fragmentsReceivedPerSec = fragmentsReceivedPerSec;
    }

    public String toString() {
        return "[TIME: " + m_time + "][Fragments: " + m_fragmentsReceivedPerSec + "/s]";
    }

    public String toXML() {
        return "<isf t='" + m_time + "' f='" + m_fragmentsReceivedPerSec + "'/>";
    }
}
