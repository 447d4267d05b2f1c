package com.obvelor.lisa.history;

import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The start of a metric in a run: which metric (its short name and description) and its
 * definition as written to the metrics XML, recorded before its values.
 */
@Entity
@Table(name = "HST_METRIC_INFO")
public class MetricHistoryStart implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String METRIC_START_TAG = "MetricStart";
	static final String STG_TAG = "StageUnique";
	static final String SHORT_TAG = "Short";
	static final String LONG_TAG = "Long";
	static final String WHEN_TAG = "When";
	static final String DEF_TAG = "Definition";

	@Id
	@GeneratedValue(generator = "MetricInfoSeq")
	@TableGenerator(name = "MetricInfoSeq", table = "HST_SEQUENCE", pkColumnName = "ID_NAME", valueColumnName = "ID_VAL", pkColumnValue = "HST_METRIC_INFO_SEQ", allocationSize = 25)
	@Column(name = "INFO_ID")
	private Long id;

	@Column(name = "STAGING_ID")
	private String stagingId;

	@Column(name = "SHORT_DESC")
	private String shortDesc;

	@Column(name = "LONG_DESC", length = 2048)
	private String longDesc;

	@Lob
	@Column(name = "METRIC_XML", length = Integer.MAX_VALUE)
	private String metricXml;

	@Column(name = "TIME_STAMP")
	private long timeStamp = -1;

	@Column(name = "TIME_STAMP_TS")
	@Temporal(TemporalType.TIMESTAMP)
	private Date timeStampTS;

	public MetricHistoryStart() {
	}

	/**
	 * @param stagingId the run the metric belongs to
	 * @param shortDesc the short name of the metric
	 * @param longDesc the description of the metric
	 * @param metricXml the metric's definition
	 */
	public MetricHistoryStart(String stagingId, String shortDesc, String longDesc, String metricXml) {
		this.stagingId = stagingId;
		this.shortDesc = shortDesc;
		this.longDesc = longDesc;
		this.metricXml = metricXml;
		setTimeStamp(System.currentTimeMillis());
	}

	public Long getId() {
		return id;
	}

	public String getStagingId() {
		return stagingId;
	}

	public String getShortDesc() {
		return shortDesc;
	}

	public String getLongDesc() {
		return longDesc;
	}

	public String getMetricXml() {
		return metricXml;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public Date getTimeStampTS() {
		return timeStampTS;
	}

	/** Ignores values that are not positive. */
	public void setTimeStamp(long timeStamp) {
		if (timeStamp > 0) {
			this.timeStamp = timeStamp;
			this.timeStampTS = new Date(timeStamp);
		}
	}

	/** Writes the metric start as a report element, with the definition as CDATA. */
	public void exportAsXML(PrintWriter w) {
		HashMap<String, String> attrs = new HashMap<String, String>();
		if (stagingId != null)
			attrs.put(STG_TAG, stagingId);
		if (shortDesc != null)
			attrs.put(SHORT_TAG, shortDesc);
		if (longDesc != null)
			attrs.put(LONG_TAG, longDesc);
		if (timeStamp > 0)
			attrs.put(WHEN_TAG, Long.toString(timeStamp));
		XMLUtils.streamOpenTag(w, METRIC_START_TAG, attrs);
		if (metricXml != null)
			XMLUtils.streamCDATA(w, DEF_TAG, metricXml);
		XMLUtils.streamCloseTag(w, METRIC_START_TAG);
	}

	@PrePersist
	@PreUpdate
	private void prePersist() {
		shortDesc = JpaUtil.MakeSafeLength(shortDesc, 255);
		longDesc = JpaUtil.MakeSafeLength(longDesc, 2048);
	}

	@Override
	public String toString() {
		return shortDesc + " (" + stagingId + ")";
	}
}
