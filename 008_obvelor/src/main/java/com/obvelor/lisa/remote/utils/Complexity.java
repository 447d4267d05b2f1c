package com.obvelor.lisa.remote.utils;

import java.io.Serializable;

/**
 * The complexity of a transaction frame's subtree: number of frames, depth, category changes,
 * SQL statements and whether it holds an error, packed into one long for storage. Each figure
 * is capped at the width of its field.
 */
public class Complexity implements Serializable, Comparable<Complexity> {
    private static final long serialVersionUID = 1L;

    private static final int TOTAL_SHIFT = 42, DEPTH_SHIFT = 30, CATEGORIES_SHIFT = 18, SQL_SHIFT = 0;
    private static final long TOTAL_MASK = (1L << 20) - 1, DEPTH_MASK = (1L << 12) - 1,
        CATEGORIES_MASK = (1L << 12) - 1, SQL_MASK = (1L << 18) - 1;
    private static final long ERRORS_BIT = 1L << 62;

    private int m_total;
    private int m_depth;
    private int m_categories;
    private int m_sqlTotal;
    private boolean m_errors;

    public Complexity() {
    }

    public Complexity(long packed) {
        m_total = (int) ((packed >>> TOTAL_SHIFT) & TOTAL_MASK);
        m_depth = (int) ((packed >>> DEPTH_SHIFT) & DEPTH_MASK);
        m_categories = (int) ((packed >>> CATEGORIES_SHIFT) & CATEGORIES_MASK);
        m_sqlTotal = (int) ((packed >>> SQL_SHIFT) & SQL_MASK);
        m_errors = (packed & ERRORS_BIT) != 0;
    }

    private static long cap(int value, long mask) {
        return Math.min(Math.max(value, 0), mask);
    }

    public long toLong() {
        return (cap(m_total, TOTAL_MASK) << TOTAL_SHIFT) | (cap(m_depth, DEPTH_MASK) << DEPTH_SHIFT)
            | (cap(m_categories, CATEGORIES_MASK) << CATEGORIES_SHIFT) | (cap(m_sqlTotal, SQL_MASK) << SQL_SHIFT)
            | (m_errors ? ERRORS_BIT : 0);
    }

    /** Orders by the packed value: errors first, then frame count, depth, category changes and SQL. */
    public int compareTo(Complexity other) {
        return Long.compare(toLong(), other.toLong());
    }

    public int getTotal() {
        return m_total;
    }

    public void setTotal(int total) {
        m_total = total;
    }

    public int getDepth() {
        return m_depth;
    }

    public void setDepth(int depth) {
        m_depth = depth;
    }

    public int getCategories() {
        return m_categories;
    }

    public void setCategories(int categories) {
        m_categories = categories;
    }

    public int getSqlTotal() {
        return m_sqlTotal;
    }

    public void setSqlTotal(int sqlTotal) {
        m_sqlTotal = sqlTotal;
    }

    public boolean getErrors() {
        return m_errors;
    }

    public void setErrors(boolean errors) {
        m_errors = errors;
    }

    public String toString() {
        return "total=" + m_total + " depth=" + m_depth + " categories=" + m_categories + " sql=" + m_sqlTotal
            + " errors=" + m_errors;
    }
}
