/*
 * Suite is a report model object for one suite run, with per-suite text fields, pass and fail
 * counts, execution-time statistics and a link to its owning Report. Five setters pass their value
 * through enforceColumnLength with a column-name constant and store what it returns. Each numeric
 * setter has a primitive form and a boxed form, and the boxed form turns null into zero. Instance
 * and execution counts are held per simulator key in two maps, which updateRobotInstanceStats
 * fills while a run is recorded; the getters sum them. equals and hashCode compare the derived
 * values returned by the getters, not the maps themselves.
 */
package com.obvelor.lisa.report.model;

import com.obvelor.util.StrUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class Suite extends AbstractModelObject {

    private static final Logger LOG = Logger.getLogger("com.obvelor.lisa.report.model." +
        "TestEventMetric");

    /**
     * Column-name keys handed to enforceColumnLength, one for each length-checked text field.
     */
    private static final String NAME_NAME = "name";
    private static final String STATUS_NAME = "status";
    private static final String TESTCASE_NAME = "testcase";
    private static final String COORD_NAME = "coordinator";
    private static final String STAGING_DOC_NAME = "staging_doc";

    private Integer id;
    private String name;
    private String status;
    private String testcase;
    private String coordinator;
    private String stagingDoc;
    /**
     * Keyed by simulator name, holding IntHolder values; getInstances returns the sum over all
     * keys.
     */
    private Map instanceCounts = new HashMap();
    /**
     * Same layout as instanceCounts, for execution counts; getTotalExecCount sums it.
     */
    private Map execCounts = new HashMap();
    private long totalExecTime = 0;
    private long minExecTime = 0;
    private long maxExecTime = 0;
    /**
     * Both BigDecimal statistics start from the value DBUtil.makeBigDecimal builds, and their
     * setters replace a null argument with a freshly made one, so the getters do not return null
     * after construction.
     */
    private BigDecimal avgExecTime = DBUtil.makeBigDecimal("0.0");
    private BigDecimal stdDevExecTime = DBUtil.makeBigDecimal("0.0");
    private int passedCount;
    private int failedCount;
    
    private long ordinal;	
    private Report report;


    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // The stored name is whatever enforceColumnLength returns for the "name" column, so it may
        // differ from the argument.
        this.name = enforceColumnLength(LOG, Suite.class, NAME_NAME, name);
    }
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = enforceColumnLength(LOG, Suite.class, STATUS_NAME, status);
    }

    public String getTestcase() {
        return testcase;
    }

    public void setTestcase(String testcase) {
        this.testcase = enforceColumnLength(LOG, Suite.class, TESTCASE_NAME, testcase);
    }

    public String getCoordinator() {
        return coordinator;
    }

    public void setCoordinator(String coordinator) {
        this.coordinator = enforceColumnLength(LOG, Suite.class, COORD_NAME, coordinator);
    }

    public String getStagingDoc() {
        return stagingDoc;
    }

    public void setStagingDoc(String stagingdoc) {
        this.stagingDoc = enforceColumnLength(LOG, Suite.class, STAGING_DOC_NAME, stagingdoc);
    }

    /**
     * Sums every simulator's highest instance count; for example, a=3 and b=2 give 5, and an empty
     * map gives 0.
     */
    public Integer getInstances() {
    	int total = 0;
        for (Iterator i = instanceCounts.values().iterator(); i.hasNext();) {
        	IntHolder ih = (IntHolder) i.next();
        	total += ih.getValue();
        }
        return new Integer(total);
    }

    /**
     * Replaces all per-simulator entries with one entry under the key "setValue", so getInstances
     * then returns exactly this number. A later updateRobotInstanceStats call adds new keys beside
     * it rather than merging into it.
     */
    public void setInstances(int instances) {
    	this.instanceCounts.clear();
    	this.instanceCounts.put("setValue", new IntHolder(instances));
    }

    /**
     * A null argument is treated as zero.
     */
    public void setInstances(Integer instances) {
        this.setInstances(instances == null ? 0 : instances.intValue());
    }

    public Integer getTotalExecCount() {
        int total = 0;
        for (Iterator i = execCounts.values().iterator(); i.hasNext();) {
        	IntHolder ih = (IntHolder) i.next();
        	total += ih.getValue();
        }
        return new Integer(total);
    }

    /**
     * Same replace-all behaviour as setInstances: the map is cleared and one "setValue" entry is
     * stored.
     */
    public void setTotalExecCount(int totalExecCount) {
    	this.execCounts.clear();
    	this.execCounts.put("setValue", new IntHolder(totalExecCount));
    }

    public void setTotalExecCount(Integer totalExecCount) {
        this.setTotalExecCount(totalExecCount == null ? 0 : totalExecCount.intValue());
    }

    public Long getTotalExecTime() {
        return new Long(totalExecTime);
    }

    public void setTotalExecTime(long totalExecTime) {
        this.totalExecTime = totalExecTime;
    }

    public void setTotalExecTime(Long totalExecTime) {
        this.totalExecTime = (totalExecTime == null ? 0 : totalExecTime.longValue());
    }

    public Long getMinExecTime() {
        return new Long(minExecTime);
    }

    public void setMinExecTime(long minExecTime) {
        this.minExecTime = minExecTime;
    }

    public void setMinExecTime(Long minExecTime) {
        this.minExecTime = (minExecTime == null ? 0 : minExecTime.longValue());
    }

    public Long getMaxExecTime() {
        return new Long(maxExecTime);
    }

    public void setMaxExecTime(long maxExecTime) {
        this.maxExecTime = maxExecTime;
    }

    public void setMaxExecTime(Long maxExecTime) {
        this.maxExecTime = (maxExecTime == null ? 0 : maxExecTime.longValue());
    }

    public BigDecimal getAvgExecTime() {
        return avgExecTime;
    }

    public void setAvgExecTime(BigDecimal avgExecTime) {
        // A non-null average is stored as DBUtil.enforceBounds returns it, not necessarily as
        // passed.
        this.avgExecTime = (avgExecTime == null ? DBUtil.makeBigDecimal("0.0") : DBUtil.enforceBounds(avgExecTime));
    }

    public BigDecimal getStdDevExecTime() {
        return stdDevExecTime;
    }

    public void setStdDevExecTime(BigDecimal stdDevExecTime) {
        this.stdDevExecTime = (stdDevExecTime == null ? DBUtil.makeBigDecimal("0.0") : DBUtil.enforceBounds(stdDevExecTime));
    }

    public Long getOrdinal() {
        return new Long(ordinal);
    }

    public void setOrdinal(long ordinal) {
        this.ordinal = ordinal;
    }

    public void setOrdinal(Long ordinal) {
        this.ordinal = (ordinal == null ? 0 : ordinal.longValue());
    }	
    public Report getReport() {
        return report;
    }

    public void setReport(Report owner) {
        this.report = owner;
    }
    
	public Integer getPassedCount() {
		return new Integer(passedCount);
	}
	
	public void setPassedCount(Integer pass) {
		this.passedCount = ((pass == null) ? 0 : pass.intValue());
	}
	
	public void setPassedCount(int pass) {
		this.passedCount = pass;
	}

	public Integer getFailedCount() {
		return new Integer(failedCount);
	}
	
	public void setFailedCount(int fail) {
		this.failedCount = fail;
	}
	
	public void setFailedCount(Integer fail) {
		this.failedCount = ((fail == null) ? 0 : fail.intValue());
	}
	
	/**
	 * Records, for each simulator, the highest thread index and the highest instance index seen,
	 * each plus one so that zero-based indices become counts. For example, calls for "a" with
	 * threads 0 and 2, then "b" with thread 1, leave execution counts a=3 and b=2, a total of 5.
	 * An empty or null simulator name is ignored. The method is synchronized because it both reads
	 * and inserts map entries.
	 */
	public synchronized void updateRobotInstanceStats(String sim, int thread, int instance) {
		if (!StrUtil.isEmpty(sim)) {
			IntHolder execHold = (IntHolder) execCounts.get(sim);
			IntHolder instHold = (IntHolder) instanceCounts.get(sim);
			// The first event for a simulator creates its holder; later events can only raise the
			// value, never lower it.
			if (execHold==null) {
				execHold = new IntHolder(thread+1);
				execCounts.put(sim, execHold);
			} else {
				execHold.setMaxValue(thread+1);
			}
			if (instHold==null) {
				instHold = new IntHolder(instance+1);
				instanceCounts.put(sim, instHold);
			} else {
				instHold.setMaxValue(instance+1);
			}
        }
	}
	
    /**
     * Compares every reported value except id and report. Instance and execution counts are
     * compared as totals, so two suites with different per-simulator breakdowns but equal sums are
     * equal. BigDecimal.equals takes scale into account, so averages of 1.0 and 1.00 count as
     * different.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final Suite suite = ((Suite) o);
        if (getAvgExecTime() != null ? !getAvgExecTime().equals(suite.getAvgExecTime()) : suite.getAvgExecTime() != null) {
            return false;
        }
        if (getInstances() != null ? !getInstances().equals(suite.getInstances()) : suite.getInstances() != null) {
            return false;
        }
        if (
            getMaxExecTime() != null ?
                !getMaxExecTime().equals(suite.getMaxExecTime()) : suite.getMaxExecTime() != null) {
            return false;
        }
        if (
            getMinExecTime() != null ?
                !getMinExecTime().equals(suite.getMinExecTime()) : suite.getMinExecTime() != null) {
            return false;
        }
        if (getOrdinal() != null ? !getOrdinal().equals(suite.getOrdinal()) : suite.getOrdinal() != null) {
            return false;
        }
        if (
            getStdDevExecTime() != null ?
                !getStdDevExecTime().equals(suite.getStdDevExecTime()) :
                suite.getStdDevExecTime() != null) {
            return false;
        }
        if (
            getTotalExecCount() != null ?
                !getTotalExecCount().equals(suite.getTotalExecCount()) :
                suite.getTotalExecCount() != null) {
            return false;
        }
        if (
            getTotalExecTime() != null ?
                !getTotalExecTime().equals(suite.getTotalExecTime()) :
                suite.getTotalExecTime() != null) {
            return false;
        }
        if (getCoordinator() != null ? !getCoordinator().equals(suite.getCoordinator()) : suite.getCoordinator() != null) {
            return false;
        }
        if (getName() != null ? !getName().equals(suite.getName()) : suite.getName() != null) {
            return false;
        }
        if (getStagingDoc() != null ? !getStagingDoc().equals(suite.getStagingDoc()) : suite.getStagingDoc() != null) {
            return false;
        }
        if (getStatus() != null ? !getStatus().equals(suite.getStatus()) : suite.getStatus() != null) {
            return false;
        }
        if (getTestcase() != null ? !getTestcase().equals(suite.getTestcase()) : suite.getTestcase() != null) {
            return false;
        }
        if (
        	getPassedCount() != null ? !getPassedCount().equals(suite.getPassedCount()) : suite.getPassedCount() != null) {
        		return false;
        }
        if (
        	getFailedCount() != null ? !getFailedCount().equals(suite.getFailedCount()) : suite.getFailedCount() != null) {
        		return false;
        }
        return true;
    }

    /**
     * Uses the same getter values as equals, folded in with multiplier 29, so equal suites get
     * equal hashes.
     */
    public int hashCode() {
        int result;
        result = ((getName() != null ? getName().hashCode() : 0));
        result = 29 * result + (getStatus() != null ? getStatus().hashCode() : 0);
        result = 29 * result + (getTestcase() != null ? getTestcase().hashCode() : 0);
        result = 29 * result + (getCoordinator() != null ? getCoordinator().hashCode() : 0);
        result = 29 * result + (getStagingDoc() != null ? getStagingDoc().hashCode() : 0);
        result = 29 * result + (getInstances() != null ? getInstances().hashCode() : 0);
        result = 29 * result + (getTotalExecCount() != null ? getTotalExecCount().hashCode() : 0);
        result = 29 * result + (getTotalExecTime() != null ? getTotalExecTime().hashCode() : 0);
        result = 29 * result + (getMinExecTime() != null ? getMinExecTime().hashCode() : 0);
        result = 29 * result + (getMaxExecTime() != null ? getMaxExecTime().hashCode() : 0);
        result = 29 * result + (getAvgExecTime() != null ? getAvgExecTime().hashCode() : 0);
        result = 29 * result + (getStdDevExecTime() != null ? getStdDevExecTime().hashCode() : 0);
        result = 29 * result + (getOrdinal() != null ? getOrdinal().hashCode() : 0);
        result = 29 * result + (getPassedCount() != null ? getPassedCount().hashCode() : 0);
        result = 29 * result + (getFailedCount() != null ? getFailedCount().hashCode() : 0);
        return result;
    }

    /**
     * Only name, testcase and status are printed, separated by "|"; a null field appears as
     * "null".
     */
    public String toString() {
        StringBuffer b = new StringBuffer(128);
        b
            .append(this.getName())
            .append("|")
            .append(this.getTestcase())
            .append("|")
            .append(this.getStatus());
        return b.toString();
    }
    
    /**
     * Mutable int holder used as a map value so a count can be raised in place without putting a
     * new entry.
     */
    private class IntHolder {
    	int myInt = 0;
    	public IntHolder() {}
    	public IntHolder(int i) { myInt = i; }
    	public int getValue() { return myInt; }
    	public void setValue(int i) { myInt = i; }
    	/**
    	 * Keeps the larger of the current and given values; updateRobotInstanceStats relies on
    	 * this to track maxima.
    	 */
    	public void setMaxValue(int i) { if (i>myInt) myInt = i; }
    	public void setLeastValue(int i) { if (i<myInt) myInt = i; }
    }
}
