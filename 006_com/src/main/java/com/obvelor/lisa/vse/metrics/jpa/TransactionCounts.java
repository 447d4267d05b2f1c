/*
 * Maps one row of VSE_METRICS_TXN_COUNTS: per-date hit, miss and total counters for a VSE name, an
 * optional VS name and optional request text. Counters start at 0 and change either through the
 * setters or through the bump methods, which add a delta to the current value. Mapping uses
 * property access because @Id is on a getter.
 */
package com.obvelor.lisa.vse.metrics.jpa;

import java.io.Serializable;
import java.util.Calendar;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "VSE_METRICS_TXN_COUNTS")
public class TransactionCounts implements Serializable {

	private static final long serialVersionUID = -444784792773271892L;
	
	private Long id;
	private String vseName;
	private String vsName;
	private Calendar date;
	private String request;
	private long nodeHits;
	private long specificHits;
	private long misses;
	private long total;


	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="TXN_COUNTS_ID")
	public Long getId()
	{
		return id;
	}

	protected void setId(Long id)
	{
		this.id = id;
	}

	@Column(name="VSE_NAME", nullable=false, length=100)
	public String getVSEName()
	{
		return vseName;
	}
	
	public void setVSEName(String name)
	{
		this.vseName = name;
	}
	
	@Column(name="VS_NAME", nullable=true, length=100)
	public String getVSName()
	{
		return vsName;
	}
	
	public void setVSName(String name)
	{
		this.vsName = name;
	}
	
	/**
	 * DATE keeps only the calendar date, so any time of day held in the Calendar is not stored.
	 */
	@Temporal(TemporalType.DATE)
	@Column(name="COUNTS_DATE", nullable=true)
	public Calendar getDate()
	{
		return this.date;
	}
	
	public void setDate(Calendar date)
	{
		this.date = date;
	}
	
	@Column(name="REQUEST", nullable=true, length=4000)
	public String getRequest()
	{
		return this.request;
	}
	
	public void setRequest(String request)
	{
		this.request = request;
	}

	@Column(name = "NODE_HITS", nullable = false)
	public long getTransactionNodeHits() {
		return this.nodeHits;
	}
	
	public void setTransactionNodeHits(long count)
	{
		this.nodeHits = count;
	}
	
	/**
	 * Reads through the getter and writes through the setter, so a count of 5 bumped by 3 becomes
	 * 8, a negative delta lowers the count, and a sum past Long.MAX_VALUE wraps negative. Only
	 * this counter changes, so the total is not updated with it.
	 */
	public void bumpTransactionNodeHits(long delta) {
		setTransactionNodeHits(getTransactionNodeHits() + delta);
	}
	
	@Column(name = "SPECIFIC_HITS", nullable = false)
	public long getSpecificTransactionHits() {
		return this.specificHits;
	}

	public void setSpecificTransactionHits(long count) {
		this.specificHits = count;
	}
	
	public void bumpSpecificTransactionHits(long delta) {
		setSpecificTransactionHits(getSpecificTransactionHits() + delta);
	}

	@Column(name = "MISSES", nullable = false)
	public long getMisses() {
		return this.misses;
	}

	public void setMisses(long count) {
		this.misses = count;
	}
	
	public void bumpMisses(long delta) {
		setMisses(getMisses() + delta);
	}

	@Column(name = "TOTAL_COUNT", nullable = false)
	public long getTotal() {
		return this.total;
	}

	public void setTotal(long count) {
		this.total = count;
	}
	
	public void bumpTotal(long delta) {
		setTotal(getTotal() + delta);
	}
}
