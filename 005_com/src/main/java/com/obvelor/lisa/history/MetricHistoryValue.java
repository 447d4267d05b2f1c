/*
 * A JPA entity for one historical metric reading, stored in HST_METRIC_VALUE: a staging id, a long
 * description, a millisecond time stamp with a matching Date, and a Double value. Instances can be
 * built empty and stamped with the current time, from an XML element, from SAX attributes, from
 * explicit values, or from a JDBC row. They serialize to child-element XML through writeXML, toXML
 * and toString, or to one attribute-style tag through exportAsXML. Public accessors go through the
 * _persistence_get/_set methods, which check the fetch group before touching a field and report
 * each change to any attached PropertyChangeListener. Before insert or update, prePersist passes
 * the description through the column-length helper.
 */
package com.obvelor.lisa.history;

import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

@Entity
@Table( name="HST_METRIC_VALUE" )
public class MetricHistoryValue
        implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity,
        PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker,
        PersistenceWeavedChangeTracking
{

    private static final long serialVersionUID = -4045618479232417029L;
    /**
     * This logger is used only by prePersist, and only when debug output is enabled.
     */
    private static Log        cat              = LogFactory
                                                       .getLog("com.obvelor.lisa.history.MetricHistoryValue");

    /**
     *  XML element and attribute names
     */
    public static final String METRIC_VALUE_TAG = "MetricValue";
    /**
     * Each name serves as a child element name in writeXML and readXML and as an attribute name in
     * exportAsXML and the Attributes constructor, so renaming one changes both formats.
     */
    static final String        STG_TAG          = "StageUnique";
    static final String        LONG_TAG         = "Long";
    static final String        WHEN_TAG         = "When";
    static final String        VALUE_TAG        = "Value";

    /**
     * Ids come from the HST_SEQUENCE row keyed HST_METRIC_VALUE_SEQ; with allocationSize 1000 the
     * provider reserves 1000 ids each time it updates that row.
     */
    @Id
    @TableGenerator( name="MetricValueSeq",
        table="HST_SEQUENCE",
        pkColumnName="ID_NAME",
        valueColumnName="ID_VAL",
        pkColumnValue="HST_METRIC_VALUE_SEQ",
        allocationSize=1000 )
    @GeneratedValue( strategy=GenerationType.TABLE,
        generator="MetricValueSeq" )
    @Column( name="METRIC_VALUE_ID" )
    private Long              id;

    @Column( name="STAGING_ID",
        length=50 )
    private String            stagingId;

    @Column( name="LONG_DESC",
        length=2048 )
    private String            longDesc;

    /**
     * -1 means no stamp. setTimeStamp ignores values that are not positive, so the field keeps -1
     * until a positive millisecond value arrives.
     */
    @Column( name="TIME_STAMP" )
    private long              timeStamp        = -1;

    /**
     * Mirrors timeStamp as a Date. Both fields are written together only in setTimeStamp, so they
     * agree whenever a positive stamp was given; otherwise this stays null.
     */
    @Temporal( TemporalType.TIMESTAMP )
    @Column( name="TIME_STAMP_TS" )
    private Date              timeStampTS;

    @Column( name="METRIC_VALUE",
        precision=31,
        scale=5 )
    private Double            value;

    public MetricHistoryValue() {
        setTimeStamp(System.currentTimeMillis());
    }

    public MetricHistoryValue(Element e) {
        this.readXML(e);
    }

    /**
     * Reads the attribute form that exportAsXML writes. A missing or empty Value becomes 0.0 here,
     * whereas readXML yields null for it. A missing or empty When passes -1, so timeStamp stays -1
     * and timeStampTS stays null. Non-numeric text throws NumberFormatException.
     */
    public MetricHistoryValue(Attributes attr) {
        this.stagingId = attr.getValue(MetricHistoryValue.STG_TAG);
        this.longDesc = attr.getValue(MetricHistoryValue.LONG_TAG);
        String sValue = attr.getValue(MetricHistoryValue.VALUE_TAG);
        if ((sValue == null) || sValue.isEmpty()) {
            this.value = new Double(0);
        } else {
            this.value = Double.parseDouble(sValue);
        }
        String v = attr.getValue(MetricHistoryValue.WHEN_TAG);
        setTimeStamp(((v != null) && (v.length() != 0)) ? Long.parseLong(v)
                : -1);
    }

    /**
     * A millisWhen of 0 or less leaves timeStamp at -1 and timeStampTS null; value may be null.
     */
    public MetricHistoryValue(String stagingId,
            String longDesc,
            long millisWhen,
            Double value) {
        this.stagingId = stagingId;
        this.longDesc = longDesc;
        this.value = value;
        setTimeStamp(millisWhen);
    }

    /**
     * Reads columns by name. For SQL NULL, JDBC getLong and getDouble return 0. A null TIME_STAMP
     * therefore reaches setTimeStamp as 0, which is ignored, so the stamp stays -1, and a null
     * METRIC_VALUE becomes 0.0 rather than null.
     */
    public MetricHistoryValue(ResultSet rs)
        throws SQLException {
        this.id = rs.getLong("METRIC_VALUE_ID");
        this.stagingId = rs.getString("STAGING_ID");
        this.longDesc = rs.getString("LONG_DESC");
        setTimeStamp(rs.getLong("TIME_STAMP"));
        this.value = rs.getDouble("METRIC_VALUE");
    }

    public String getStagingId() {
        return _persistence_get_stagingId();
    }

    public void setStagingId(String stagingId) {
        _persistence_set_stagingId(stagingId);
    }

    public String getLongDesc() {
        return _persistence_get_longDesc();
    }

    public void setLongDesc(String longDesc) {
        _persistence_set_longDesc(longDesc);
    }

    public Double getValue() {
        return _persistence_get_value();
    }

    public void setValue(Double value) {
        _persistence_set_value(value);
    }

    /**
     * Returns -1 when no positive stamp has been set.
     */
    public long getTimeStamp() {
        return _persistence_get_timeStamp();
    }

    public Date getTimeStampTS() {
        return _persistence_get_timeStampTS();
    }

    /**
     * Only positive input is stored. For example, 1000 sets timeStamp to 1000 and timeStampTS to a
     * Date one second after the epoch. Passing 0 or -1 changes neither field, so this method
     * cannot clear an existing stamp.
     */
    public void setTimeStamp(long timeStamp) {
        if (timeStamp > 0) {
            _persistence_set_timeStamp(timeStamp);
            _persistence_set_timeStampTS(new Date(timeStamp));
        }
    }

    /**
     * With header true, whatever XMLUtils.streamXMLHeader writes comes before the element;
     * toString omits it.
     */
    public String toXML(boolean header) {
        StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(256);
        if (header) {
            XMLUtils.streamXMLHeader(bw.getPW());
        }
        this.writeXML(bw.getPW());
        return bw.close();
    }

    /**
     * Reads child elements written by writeXML. A missing, empty or "null" Value reads back as
     * null. Otherwise Value and When go through Double.valueOf and Long.parseLong, so text that is
     * not a number throws NumberFormatException.
     */
    private void readXML(Element e) {
        _persistence_set_stagingId(XMLUtils.findChildGetItsText(e,
            MetricHistoryValue.STG_TAG));
        _persistence_set_longDesc(XMLUtils.findChildGetItsText(e,
            MetricHistoryValue.LONG_TAG));
        String sValue = XMLUtils.findChildGetItsText(e,
            MetricHistoryValue.VALUE_TAG);
        // The "null" check matches writeXML, which writes a null value as the text "null", so a
        // null value round-trips as null.
        _persistence_set_value(((sValue == null) || sValue.isEmpty() || "null".equals(sValue)) ? null
                : Double.valueOf(sValue));
        // If the When text is null or empty, Long.parseLong throws NumberFormatException, so the
        // When element is effectively required. A stored -1 parses back to -1, which setTimeStamp
        // ignores, leaving the stamp at -1.
        this.setTimeStamp(Long.parseLong(XMLUtils.findChildGetItsText(e,
            MetricHistoryValue.WHEN_TAG)));
    }

    /**
     * Writes the MetricValue element with four children in this order. A null value becomes the
     * text "null" through String.valueOf, and an unset stamp is written as "-1"; readXML turns
     * both back into the same state.
     */
    public void writeXML(PrintWriter pw) {
        XMLUtils.streamOpenTag(pw,
            MetricHistoryValue.METRIC_VALUE_TAG);
        XMLUtils.streamTagAndChild(pw,
            MetricHistoryValue.STG_TAG,
            _persistence_get_stagingId());
        XMLUtils.streamTagAndChild(pw,
            MetricHistoryValue.LONG_TAG,
            _persistence_get_longDesc());
        XMLUtils.streamTagAndChild(pw,
            MetricHistoryValue.VALUE_TAG,
            String.valueOf(_persistence_get_value()));
        XMLUtils.streamTagAndChild(pw,
            MetricHistoryValue.WHEN_TAG,
            Long.toString(_persistence_get_timeStamp()));

        XMLUtils.streamCloseTag(pw,
            MetricHistoryValue.METRIC_VALUE_TAG);
    }

    /**
     * Emits one MetricValue tag that carries the fields as attributes, the form read by the
     * Attributes constructor. When is left out if the stamp is not positive, and reading that back
     * gives -1 again.
     */
    public void exportAsXML(PrintWriter w) {
        HashMap<String, Object> attr = new HashMap<String, Object>();
        attr.put(MetricHistoryValue.STG_TAG,
            _persistence_get_stagingId());
        attr.put(MetricHistoryValue.LONG_TAG,
            _persistence_get_longDesc());
        if (_persistence_get_timeStamp() > 0) {
            attr.put(MetricHistoryValue.WHEN_TAG,
                _persistence_get_timeStamp());
        }
        attr.put(MetricHistoryValue.VALUE_TAG,
            _persistence_get_value());
        XMLUtils.streamOpenTag(w,
            MetricHistoryValue.METRIC_VALUE_TAG,
            attr,
            false);
    }

    public Long getId() {
        return _persistence_get_id();
    }

    /**
     * Builds the same XML as writeXML without a header. prePersist's debug message relies on this
     * text.
     */
    @Override
    public String toString() {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        this.writeXML(pw);
        return sw.toString();
    }

    /**
     * Runs before both insert and update. It reassigns longDesc through the tracked setter using
     * the 2048 column length, so a listener sees the change when the helper returns a different
     * string.
     */
    @PrePersist
    @PreUpdate
    private void prePersist() {
        // Enforce column length constraints.

        _persistence_set_longDesc(JpaUtil.MakeSafeLength(_persistence_get_longDesc(),
            2048));
        if (MetricHistoryValue.cat.isDebugEnabled()) {
            cat.debug("Persisting/updating a MetricHistoryValue with ID : "
                    + this.getId() + this);
        }
    }
    /* Code weaved for changetracking */

    @Transient
    @XmlTransient
    protected FetchGroup _persistence_fetchGroup;
    /**
     * Transient flag that EclipseLink sets and reads through the accessors below; nothing else in
     * this class reads it.
     */
    protected transient boolean _persistence_shouldRefreshFetchGroup;
    protected transient Session _persistence_session;
    /**
     * This primary key is held apart from the id field and is only set through _persistence_setId;
     * post-clone clears it.
     */
    protected transient Object _persistence_primaryKey;
    protected transient PropertyChangeListener _persistence_listener;

    public Session _persistence_getSession() {
        return _persistence_session;
    }

    public void _persistence_setSession(Session session) {
        this._persistence_session = session;
    }

    public PropertyChangeListener _persistence_getPropertyChangeListener() {
        return _persistence_listener;
    }

    public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
        this._persistence_listener = listener;
    }

    /**
     * The event fires only when a listener is attached and old and new differ by reference. The
     * timeStamp setter boxes both sides with new Long, so it passes distinct objects and fires
     * even when the number does not change; passing the identical String instance fires nothing.
     */
    public void _persistence_propertyChange(String property, Object oldValue, Object newValue) {
        if ((this._persistence_listener != null) && (oldValue != newValue)) {
            this._persistence_listener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
        }
    }

    public FetchGroup _persistence_getFetchGroup() {
        return _persistence_fetchGroup;
    }

    public void _persistence_setFetchGroup(FetchGroup fetchGroup) {
        this._persistence_fetchGroup = fetchGroup;
    }

    /**
     * Intentionally empty; resetting a fetch group leaves all state as it is.
     */
    public void _persistence_resetFetchGroup() {
    }

    public boolean _persistence_shouldRefreshFetchGroup() {
        return _persistence_shouldRefreshFetchGroup;
    }

    public void _persistence_setShouldRefreshFetchGroup(boolean newValue) {
        this._persistence_shouldRefreshFetchGroup = newValue;
    }

    /**
     * With no fetch group, every attribute counts as fetched; otherwise only those that the group
     * contains.
     */
    public boolean _persistence_isAttributeFetched(String attribute) {
        return (this._persistence_fetchGroup == null) || this._persistence_fetchGroup.containsAttributeInternal(attribute);
    }

    /**
     * Each getter calls this before reading. An unfetched attribute is handed to EclipseLink's
     * EntityManagerImpl.
     */
    public void _persistence_checkFetched(String attribute) {
        if (!_persistence_isAttributeFetched(attribute)) {
            EntityManagerImpl.processUnfetchedAttribute(this, attribute);
        }
    }

    /**
     * This is the setter counterpart; it runs before every tracked write.
     */
    public void _persistence_checkFetchedForSet(String attribute) {
        if (!_persistence_isAttributeFetched(attribute)) {
            EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
        }
    }

    /**
     * Detaches a copy from the original's persistence state by clearing its key, listener, fetch
     * group and session. The cache key is not cleared here.
     */
    public Object _persistence_post_clone() {
        this._persistence_primaryKey = null;
        this._persistence_listener = null;
        this._persistence_fetchGroup = null;
        this._persistence_session = null;
        return this;
    }

    /**
     * Uses Object.clone for a field-by-field copy. The class implements Cloneable, and any
     * CloneNotSupportedException is rethrown unchecked through sneakyThrow.
     */
    public Object _persistence_shallow_clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException exception) {
            throw sneakyThrow(exception);
        }
    }

    /**
     * The argument is ignored. The no-arg constructor stamps the new instance with the current
     * time.
     */
    public Object _persistence_new(PersistenceObject obj) {
        return new MetricHistoryValue();
    }

    protected transient org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_cacheKey;
    public org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_getCacheKey() { return _persistence_cacheKey; }
    public void _persistence_setCacheKey(org.eclipse.persistence.internal.identitymaps.CacheKey cacheKey) { _persistence_cacheKey = cacheKey; }
    public Object _persistence_getId() {
        return this._persistence_primaryKey;
    }

    public void _persistence_setId(Object id) {
        this._persistence_primaryKey = id;
    }

    /**
     * member is matched by reference with ==. String literals are interned, so a literal such as
     * "value" matches, while an equal string built at run time does not; any unmatched name
     * returns null.
     */
    public Object _persistence_get(String member) {
        if (member == "timeStamp") {
            return this.timeStamp;
        } else if (member == "stagingId") {
            return this.stagingId;
        } else if (member == "id") {
            return this.id;
        } else if (member == "value") {
            return this.value;
        } else if (member == "timeStampTS") {
            return this.timeStampTS;
        } else if (member == "longDesc") {
            return this.longDesc;
        }
        return null;
    }

    /**
     * Writes fields directly, with no fetch check or change event. timeStamp is unboxed from Long,
     * so a null for it throws NullPointerException, and a value of the wrong type throws
     * ClassCastException. Unmatched names are ignored.
     */
    public void _persistence_set(String member, Object value) {
        if (member == "timeStamp") {
            this.timeStamp = (Long) value;
        } else if (member == "stagingId") {
            this.stagingId = (String) value;
        } else if (member == "id") {
            this.id = (Long) value;
        } else if (member == "value") {
            this.value = (Double) value;
        } else if (member == "timeStampTS") {
            this.timeStampTS = (Date) value;
        } else if (member == "longDesc") {
            this.longDesc = (String) value;
        }
    }

    public long _persistence_get_timeStamp() {
        _persistence_checkFetched("timeStamp");
        return this.timeStamp;
    }

    /**
     * Boxing old and new separately means _persistence_propertyChange always sees distinct objects
     * for this field.
     */
    public void _persistence_set_timeStamp(long newValue) {
        _persistence_checkFetchedForSet("timeStamp");
        _persistence_propertyChange("timeStamp", new Long(this.timeStamp), new Long(newValue));
        this.timeStamp = newValue;
    }

    public String _persistence_get_stagingId() {
        _persistence_checkFetched("stagingId");
        return this.stagingId;
    }

    public void _persistence_set_stagingId(String newValue) {
        _persistence_checkFetchedForSet("stagingId");
        _persistence_propertyChange("stagingId", this.stagingId, newValue);
        this.stagingId = newValue;
    }

    public Long _persistence_get_id() {
        _persistence_checkFetched("id");
        return this.id;
    }

    public void _persistence_set_id(Long newValue) {
        _persistence_checkFetchedForSet("id");
        _persistence_propertyChange("id", this.id, newValue);
        this.id = newValue;
    }

    public String _persistence_get_longDesc() {
        _persistence_checkFetched("longDesc");
        return this.longDesc;
    }

    public void _persistence_set_longDesc(String newValue) {
        _persistence_checkFetchedForSet("longDesc");
        _persistence_propertyChange("longDesc", this.longDesc, newValue);
        this.longDesc = newValue;
    }

    public Double _persistence_get_value() {
        _persistence_checkFetched("value");
        return this.value;
    }

    /**
     * Order matters here: the event carries the previous value, so the notification must come
     * before the assignment.
     */
    public void _persistence_set_value(Double newValue) {
        _persistence_checkFetchedForSet("value");
        _persistence_propertyChange("value", this.value, newValue);
        this.value = newValue;
    }

    public Date _persistence_get_timeStampTS() {
        _persistence_checkFetched("timeStampTS");
        return this.timeStampTS;
    }

    public void _persistence_set_timeStampTS(Date newValue) {
        _persistence_checkFetchedForSet("timeStampTS");
        _persistence_propertyChange("timeStampTS", this.timeStampTS, newValue);
        this.timeStampTS = newValue;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
