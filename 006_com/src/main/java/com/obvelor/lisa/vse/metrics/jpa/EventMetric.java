/*
 * Maps one row of VSE_METRICS_EVENTS: an action string recorded for a VSE name, an optional VS
 * name and a timestamp. Because @Id sits on a getter, JPA uses property access, so the annotations
 * on the getters define the mapping and the provider reads and writes state through these getters
 * and setters.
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
@Table(name = "VSE_METRICS_EVENTS")
public class EventMetric implements Serializable {

	private static final long serialVersionUID = 3922610070339394225L;
	
	private Long id;
	private String vseName;
	private String vsName;
	private Calendar timestamp;
	
	private String action;
	
	
	/**
	 * Defaults the timestamp to the moment of construction, so a new event already has a value for
	 * the non-null PERIOD_TS column without a call to setTimeStamp.
	 */
	public EventMetric()
	{
		this.timestamp = Calendar.getInstance();
	}
	
	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="EVENT_METRIC_ID")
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
	
	@Column(name="ACTION", nullable=false, length=32)
	public String getAction()
	{
		return this.action;
	}
	
	public void setAction(String action)
	{
		this.action = action;
	}
}
