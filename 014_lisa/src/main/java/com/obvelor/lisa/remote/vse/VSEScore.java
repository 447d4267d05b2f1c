package com.obvelor.lisa.remote.vse;

import java.io.Serializable;

/**
 * The interception score {@link VSEAnalyzer} gives a class: whether it is a service point or an
 * exit point and its average time ratio per call. Scores sort highest first.
 */
public class VSEScore implements Comparable, Serializable {
    private static final long serialVersionUID = 1L;

    private String m_clazz;
    private boolean m_service;
    private boolean m_exitPoint;
    private double m_avgRatioPerCall;
    private int m_score;

    public String getClazz() {
        return m_clazz;
    }

    public void setClass(String clazz) {
        m_clazz = clazz;
    }

    public boolean isService() {
        return m_service;
    }

    public void setService(boolean service) {
        m_service = service;
    }

    public boolean isExitPoint() {
        return m_exitPoint;
    }

    public void setExitPoint(boolean exitPoint) {
        m_exitPoint = exitPoint;
    }

    public double getAvgRatioPerCall() {
        return m_avgRatioPerCall;
    }

    public void setAvgRatioPerCall(double avgRatioPerCall) {
        m_avgRatioPerCall = avgRatioPerCall;
    }

    public int getScore() {
        return m_score;
    }

    public void setScore(int score) {
        m_score = score;
    }

    public String getExplanation() {
        StringBuilder sb = new StringBuilder();
        if (m_service) sb.append("service point");
        if (m_exitPoint) sb.append(sb.length() > 0 ? ", " : "").append("exit point");
        if (m_avgRatioPerCall > 0) {
            sb.append(sb.length() > 0 ? ", " : "").append("avg time ratio per call ")
                    .append(Math.round(m_avgRatioPerCall * 100) / 100.0);
        }
        return sb.toString();
    }

    public int compareTo(Object o) {
        VSEScore other = (VSEScore) o;
        return other.m_score != m_score ? (other.m_score > m_score ? 1 : -1) : String.valueOf(m_clazz).compareTo(String.valueOf(other.m_clazz));
    }

    public String toString() {
        return m_score + " " + m_clazz + " (" + getExplanation() + ")";
    }
}
