/*
 * Maps one row of VSE_METRICS_PERIODICS: a named metric for a VSE name and optional VS name at a
 * timestamp, with a period length and a minimum, value and maximum. Annotations on the getters,
 * @Id among them, make JPA use property access, so renaming a getter changes the mapped property.
 * The numeric fields are primitive longs, so they read 0 until set and can never be null, matching
 * their non-null columns.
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
@Table(name = "VSE_METRICS_PERIODICS")
public class PeriodicMetric implements Serializable {

	private static final long serialVersionUID = 93007164839116675L;
	
	private Long id;
	private String vseName;
	private String vsName;
	/**
	 * Unlike EventMetric, no constructor fills this in; it stays null until setTimeStamp is
	 * called, even though PERIOD_TS is declared non-null.
	 */
	private Calendar timestamp;
	private long periodLength;
	private String metricName;
	private long metricMinValue;
	private long metricValue;
	private long metricMaxValue;

	/**
	 * AUTO leaves the key generation strategy to the persistence provider; the id is null on a new
	 * instance, and setId is protected, which keeps it out of the public API.
	 */
	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="PERIODIC_METRIC_ID")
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
	
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name="PERIOD_TS", nullable=false)
	public Calendar getTimeStamp()
	{
		return this.timestamp;
	}
	
	public void setTimeStamp(Calendar ts)
	{
		this.timestamp = ts;
	}
	
	@Column(name="PERIOD_LENGTH", nullable=false)
	public long getPeriodLength()
	{
		return this.periodLength;
	}
	
	public void setPeriodLength(long length)
	{
		this.periodLength = length;
	}

	
	@Column(name="METRIC_NAME", nullable=false, length=100)
	public String getMetricName()
	{
		return this.metricName;
	}
	
	public void setMetricName(String name)
	{
		this.metricName = name;
	}

	@Column(name="METRIC_MIN_VALUE", nullable=false)
	public long getMetricMinValue()
	{
		return this.metricMinValue;
	}
	
	public void setMetricMinValue(long value)
	{
		this.metricMinValue = value;
	}

	@Column(name="METRIC_VALUE", nullable=false)
	public long getMetricValue()
	{
		return this.metricValue;
	}
	
	public void setMetricValue(long value)
	{
		this.metricValue = value;
	}

	
	@Column(name="METRIC_MAX_VALUE", nullable=false)
	public long getMetricMaxValue()
	{
		return this.metricMaxValue;
	}
	
	public void setMetricMaxValue(long value)
	{
		this.metricMaxValue = value;
	}
}
