package com.obvelor.lisa.history;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * Class that embodies an alert on a metric.
 */
@Entity
@Table(name = "HST_METRIC_ALERT")
public class MetricHistoryAlert implements Serializable {

	public static final String METRIC_ALERT_TAG = "MetricAlert";

	static final String STG_TAG = "StageUnique";
	static final String LONG_TAG = "Long";
	static final String LOW_TAG = "Low";
	static final String HIGH_TAG = "High";
	static final String OBSERVED_TAG = "Observed";
	static final String WHEN_TAG = "When";

	/**
	 * The sequence row hands out ids in blocks of 25, so ids are unique but can have gaps after a
	 * restart.
	 */
	@Id
	@GeneratedValue( generator = "MetricHistorySeq" )
    @TableGenerator( name = "MetricHistorySeq", 
    		         table = "HST_SEQUENCE", 
		             pkColumnName = "ID_NAME", 
		             valueColumnName = "ID_VAL", 
		             pkColumnValue = "HST_METRIC_ALERT_SEQ",
		             allocationSize = 25 )
	@Column( name = "ALERT_ID" )
	private Long id;
	
	@Column( name = "STAGING_ID" )
	private String stagingId;
	
	@Column( name = "LONG_DESC", length = 2048 )
	private String longDesc;
	
	/**
	 * -1 marks an unset time; setTimeStamp never stores zero or below.
	 */
	@Column( name = "TIME_STAMP" )
	private long timeStamp = -1;
	
	/**
	 * Kept alongside timeStamp as a date column; setTimeStamp updates both.
	 */
	@Column( name = "TIME_STAMP_TS" )
	@Temporal( TemporalType.TIMESTAMP )
	private Date timeStampTS;
	
	@Column( name = "LOW_VALUE", precision = 31, scale = 5 )
	private Double low;
	
	@Column( name = "HIGH_VALUE", precision = 31, scale = 5 )
	private Double high;
	
	@Column( name = "OBSERVED_VALUE", precision = 31, scale = 5 )
	private Double observed;

	private static final long serialVersionUID = -8480661209933420782L;

	/**
	 * Ctor
	 */
	public MetricHistoryAlert() {
	}

	/**
	 * Provide tag name, long description and threshold values
	 * 
	 * @param tag
	 * @param ld
	 * @param low
	 * @param high
	 * @param observed
	 */
	public MetricHistoryAlert( String tag, String ld, Double low, Double high, Double observed ) {
		stagingId = tag;
		setLongDesc( ld );
		this.low = low;
		this.high = high;
		this.observed = observed;
		// The threshold constructor stamps the alert with the current time.
		setTimeStamp( System.currentTimeMillis() );
	}//ctor
	
	/**
	 * Construct from XML attributes
	 * @param attr The attributes
	 */
	public MetricHistoryAlert( Attributes attr ) {
		stagingId = attr.getValue( STG_TAG );
		setLongDesc( attr.getValue( LONG_TAG ) );
		// These attributes are parsed without a null check, so a missing Low, High or Observed
		// attribute throws instead of leaving the field null.
		low = Double.parseDouble( attr.getValue( LOW_TAG ) );
		high = Double.parseDouble( attr.getValue( HIGH_TAG ) );
		observed = Double.parseDouble( attr.getValue( OBSERVED_TAG ) );
		String s = attr.getValue( WHEN_TAG );
		// An absent or empty When attribute gives -1, which setTimeStamp ignores, so timeStamp
		// stays -1 and timeStampTS stays null.
		setTimeStamp( ((s != null && s.length() != 0 ) ? Long.parseLong( s ) : -1 ) );
	}//ctor
	
	/**
	 * Construct from a result set
	 * @param rs
	 * @throws SQLException 
	 */
	public MetricHistoryAlert( ResultSet rs ) throws SQLException {
		id = rs.getLong( "ALERT_ID" );
		stagingId = rs.getString( "STAGING_ID" );
		longDesc = rs.getString( "LONG_DESC" );
		// A stored value of zero or below is dropped by setTimeStamp, leaving -1.
		setTimeStamp( rs.getLong( "TIME_STAMP" ) );
		// getDouble returns 0 for SQL NULL, so wasNull is checked to keep a null threshold null.
		high = rs.getDouble( "HIGH_VALUE" );
		if ( rs.wasNull() ) high = null;
		low = rs.getDouble( "LOW_VALUE" );
		if ( rs.wasNull() ) low = null;
		observed = rs.getDouble( "OBSERVED_VALUE" );
		if ( rs.wasNull() ) observed = null;
	}

	/**
	 * @param alertEl
	 */
	public MetricHistoryAlert( Element alertEl ) {
		readXML( alertEl );
	}

	/**
	 * @param stagingId the stagingId to set
	 */
	public void setStagingId(String stagingId) {
		this.stagingId = stagingId;
	}

	/**
	 * @return the stagingId
	 */
	public String getStagingId() {
		return stagingId;
	}

	/**
	 * @param longDesc the long description to set
	 */
	public void setLongDesc(String longDesc) {
		this.longDesc = longDesc;
	}

	/**
	 * @return the longdesc
	 */
	public String getLongDesc() {
		return longDesc;
	}

	/**
	 * @return the low
	 */
	public Double getLow() {
		return low;
	}

	/**
	 * @param low the low to set
	 */
	public void setLow(Double low) {
		this.low = low;
	}

	/**
	 * @return the high
	 */
	public Double getHigh() {
		return high;
	}

	/**
	 * @param high the high to set
	 */
	public void setHigh(Double high) {
		this.high = high;
	}

	/**
	 * @param observed the observed to set
	 */
	public void setObserved(Double observed) {
		this.observed = observed;
	}

	/**
	 * @return the observed
	 */
	public Double getObserved() {
		return observed;
	}

	/**
	 * @return the timeStamp
	 */
	public long getTimeStamp() {
		return timeStamp;
	}
	
	/**
	 * Get the time stamp as a date
	 * @return
	 */
	public Date getTimeStampTS() {
		return timeStampTS;
	}

	/**
	 * @param timeStamp the timeStamp to set
	 */
	public void setTimeStamp(long timeStamp) {
		//Make sure > 0
		if (timeStamp > 0) {
			// Values of zero or below are ignored, so the field keeps its prior value (the initial
			// -1 for a new object) and timeStampTS stays null; the long and date forms are only
			// ever set together here.
			this.timeStamp = timeStamp;
			timeStampTS = new Date( timeStamp );			
		}
	}
	
	/**
	 * To XML
	 * @param header
	 * @return
	 */
	public String toXML( boolean header ) {
		StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter( 256 );
		if ( header ) {
			XMLUtils.streamXMLHeader(bw.getPW());
		}//if
		writeXML( bw.getPW() );
		// close returns the buffered text; the optional header comes before the element.
		return bw.close();
	}//toXML
	
	/**
	 * Read in the XML stuff
	 * @param alertEl
	 */
	private void readXML( Element alertEl ) {
		stagingId = XMLUtils.findChildGetItsText( alertEl, STG_TAG );
		longDesc = XMLUtils.findChildGetItsText( alertEl, LONG_TAG );
		// readTag maps empty text back to null, mirroring writeXML, which writes null thresholds
		// as empty text.
		low = readTag( alertEl, LOW_TAG );
		high = readTag( alertEl, HIGH_TAG );
		observed = readTag( alertEl, OBSERVED_TAG );
		// Long.valueOf throws NumberFormatException on the empty When text that writeXML cannot
		// produce, since it always writes the long, but a hand-written element may lack it.
		setTimeStamp( Long.valueOf( XMLUtils.findChildGetItsText( alertEl, WHEN_TAG ) ) );
	}//readXML 
	
	/**
	 * Stream as XML
	 * @param pw The writer
	 */
	public void writeXML( PrintWriter pw ) {
		// Child order here is the order readXML looks the children up by name, so order is not
		// required for reading back.
		XMLUtils.streamOpenTag( pw, METRIC_ALERT_TAG );
		XMLUtils.streamTagAndChild( pw, STG_TAG, stagingId );
		XMLUtils.streamTagAndChild( pw, LONG_TAG, longDesc );
		XMLUtils.streamTagAndChild( pw, LOW_TAG,
				low == null ? "" : low.toString() );
		XMLUtils.streamTagAndChild( pw, HIGH_TAG,
					high == null ? "" : high.toString() );
		XMLUtils.streamTagAndChild( pw, OBSERVED_TAG, observed == null ? 
				"" : observed.toString() );
		XMLUtils.streamTagAndChild( pw, WHEN_TAG, 
					Long.toString( timeStamp ) );
		XMLUtils.streamCloseTag( pw, METRIC_ALERT_TAG );
	}//writeXML

	/**
	 * Export as metric alert tag.
	 * @param w
	 */
	public void exportAsXML( PrintWriter w ) {
		// The number pattern comes from the resource bundle, so exported precision follows that
		// entry, not the column scale of 5.
		NumberFormat nf = new DecimalFormat(ModuleCore.resources.get("autogen.history.MetricHistoryAlert.str.6", new String[0]));
		HashMap<String, String> attrs = new HashMap<String, String>();
        attrs.put(MetricHistoryAlert.STG_TAG, stagingId);
        // When is left out for an unset time, so reading the attributes back yields -1 again.
        if (timeStamp > 0) {
            attrs.put(MetricHistoryAlert.WHEN_TAG, Long.toString(timeStamp));
        }
        // As in writeXML, a null threshold is written as empty text.
        attrs.put(MetricHistoryAlert.HIGH_TAG, high == null ? "" : nf.format(high));
        attrs.put(MetricHistoryAlert.LOW_TAG, low == null ? "" : nf.format(low));
        attrs.put(MetricHistoryAlert.OBSERVED_TAG, observed == null ? "" : nf.format(observed));
        attrs.put(MetricHistoryAlert.LONG_TAG, longDesc);
        XMLUtils.streamOpenTag( w, MetricHistoryAlert.METRIC_ALERT_TAG, attrs, false );
	}

	/**
	 * Read Threshold from element
	 * @param e
	 * @return
	 */
	private Double readTag( Element e, String tag ) {
		String s = XMLUtils.findChildGetItsText( e, tag );
		return StrUtil.isEmpty( s ) ? null : Double.parseDouble( s );
	}//readTag

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// toString gives the XML element without a header, for logging.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter( sw );
		writeXML( pw );
		return sw.toString();
	}//toString
	
	/**
	 * Before persisting, make sure no strings are too long
	 */
	@PrePersist
	@PreUpdate
	private void prePersist() {
		// Lengths match the column sizes: 2048 from the LONG_DESC mapping, and 255 for STAGING_ID,
		// which declares no length and so takes the JPA default.
		longDesc = JpaUtil.MakeSafeLength( longDesc, 2048 );
		stagingId = JpaUtil.MakeSafeLength( stagingId, 255 );
	}//prePersist

}
