/*
 * Holds one sample of an agent's runtime statistics as mutable fields: CPU, heap and non-heap
 * usage, I/O in and out, GC count and time, and a process id. Values come in through the
 * constructor or the setters. toString renders them for people. XML conversion both ways is handed
 * to StatsFrameMarshaller, which works on this same instance. The only state shared between
 * instances is the static date formatter that toString uses.
 */
package com.obvelor.lisa.remote.stats;

import com.obvelor.lisa.remote.transactions.serializers.StatsFrameMarshaller;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StatsFrame implements IStatsFrame {
	private static final long serialVersionUID = -8523710594410390845L;
    
	/**
	 * SimpleDateFormat is not thread-safe, so this single shared instance is only used inside
	 * synchronized (s_df). The pattern stops at minutes, so seconds never appear in toString.
	 */
	private static final DateFormat s_df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    
    private long m_agentId;
    /**
     * Passed to new Date in toString, so it is read as milliseconds since the epoch.
     */
    private long m_time;
    private long m_cpuUsage;
    private long m_heapUsage;
    private long m_nonHeapUsage;
    private long m_ioIn;
    private long m_ioOut;
    private long m_gcCount;
    private long m_gcTime;
    /**
     * Neither constructor sets this field, so it stays 0 until setPid is called.
     */
    private int m_pid;
    
    public StatsFrame() {
        // Every field, m_pid included, starts at zero until the setters or fromXML fill it.
        this(0, 0, 0, 0, 0, 0, 0, 0, 0);
    }
    
    public StatsFrame(long agentId, long time, long cpuUsage, long heapUsage, 
            long nonHeapUsage, long ioIn, long ioOut, long gcCount, long gcTime) {
        m_agentId = agentId;
        m_time = time;
        m_cpuUsage = cpuUsage;
        m_heapUsage = heapUsage;
        m_nonHeapUsage = nonHeapUsage;
        m_ioIn = ioIn;
        m_ioOut = ioOut;
        m_gcCount = gcCount;
        m_gcTime = gcTime;
    }

    public long getAgentId() {
        return m_agentId;
    }

    public void setAgentId(long agentId) {
        m_agentId = agentId;
    }

    public long getTime() {
        return m_time;
    }

    public void setTime(long time) {
        m_time = time;
    }

    public long getCpuUsage() {
        return m_cpuUsage;
    }

    public void setCpuUsage(long cpuUsage) {
        m_cpuUsage = cpuUsage;
    }

    public long getHeapUsage() {
        return m_heapUsage;
    }

    public void setHeapUsage(long heapUsage) {
        m_heapUsage = heapUsage;
    }

    public long getNonHeapUsage() {
        return m_nonHeapUsage;
    }

    public void setNonHeapUsage(long nonHeapUsage) {
        m_nonHeapUsage = nonHeapUsage;
    }

    public long getIoIn() {
        return m_ioIn;
    }

    public void setIoIn(long ioIn) {
        m_ioIn = ioIn;
    }

    public long getIoOut() {
        return m_ioOut;
    }

    public void setIoOut(long ioOut) {
        m_ioOut = ioOut;
    }

    public long getGcCount() {
        return m_gcCount;
    }

    public void setGcCount(long gcCount) {
        m_gcCount = gcCount;
    }

    public long getGcTime() {
        return m_gcTime;
    }

    public void setGcTime(long gcTime) {
        m_gcTime = gcTime;
    }

    public int getPid() {
        return m_pid;
    }

    public void setPid(int pid) {
        m_pid = pid;
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer();
        String s;
        Date d = new Date(getTime());
        synchronized (s_df) {
            s = s_df.format(d);
        }
        sb.append("[TIME: ").append(s).append("]");
        sb.append("[AGENT: ").append(getAgentId()).append("]");
        sb.append("[CPU: ").append(getCpuUsage()).append("%]");
        // Integer division by 1000, so fractions are dropped: 1,999 prints as "1 KB".
        sb.append("[Heap: ").append(getHeapUsage()/1000).append(" KB]");
        sb.append("[Non-Heap: ").append(getNonHeapUsage()/1000).append(" KB]");
        // Multiplying by 8 before dividing turns the byte figure into kilobits: 2,500 gives
        // 8*2500/1000 = 20 Kb/s.
        sb.append("[IO In: ").append(8*getIoIn()/1000).append(" Kb/s]");
        sb.append("[IO Out: ").append(8*getIoOut()/1000).append(" Kb/s]");
        // Only the GC time is printed; the GC count is left out of this text.
        sb.append("[GC: ").append(getGcTime()).append(" ms]");
        return sb.toString();
    }
    
    public String toXML() {
        StringBuffer sb = new StringBuffer();
        // The marshaller appends to the buffer, and the result is the buffer's whole contents.
        StatsFrameMarshaller.toXML(sb, this);
        return sb.toString();
    }
    
    /**
     * Gives the XML and this instance to StatsFrameMarshaller, then returns the same object, so a
     * fresh frame can be filled in one expression: new StatsFrame().fromXML(xml).
     */
    public StatsFrame fromXML(String xml) {
        StatsFrameMarshaller.fromXML(xml, this);
        return this;
    }

}
