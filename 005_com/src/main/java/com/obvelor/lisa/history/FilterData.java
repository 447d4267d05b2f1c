/*
 * Maps one row of HST_FILTER_DATA through JPA. A row links a required Filter and a required
 * Criteria and holds a criteria name, an int relation, a creator and a timestamp kept as epoch
 * milliseconds and as a Date. Public accessors go through _persistence_get_ and _persistence_set_
 * methods that run the fetch-group check and, on set, send a change event to the registered
 * listener before assigning. The rest holds EclipseLink state per instance (session, cache key,
 * primary key object, listener, fetch group) and provides reflective access by attribute name and
 * clone hooks for the library.
 */
package com.obvelor.lisa.history;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.queries.FetchGroupTracker;

/**
 * The EclipseLink interfaces let the library read and write attributes by name, attach a change
 * listener and a fetch group, and copy instances.
 */
@Entity
@Table(name = "HST_FILTER_DATA")
public class FilterData implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject,
		FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking {

	/**
	 * Fixed stream identifier, so serialized instances stay readable as long as this value is
	 * unchanged.
	 */
	static final long serialVersionUID = 7491668747071986893L;
	
	/**
	 * No generation strategy is declared, so callers must assign the id before persisting.
	 */
	@Id
	@Column(name="FILTER_DATA_ID")
	private String id;
	
	/**
	 * Required link: optional=false and nullable=false mean a row cannot be stored without a
	 * Filter, and FILTER_ID holds that Filter's key. Setting null in memory is not blocked here.
	 */
	@ManyToOne(optional=false)
	@JoinColumn(name="FILTER_ID", nullable=false)
    private Filter filter;
   	
	/**
	 * Same rule for Criteria, joined through CRITERIA_ID.
	 */
	@ManyToOne(optional=false)
	@JoinColumn(name="CRITERIA_ID", nullable=false)
    private Criteria criteria;
   	
	/**
	 * Its own column, written only through setCriteriaName; setCriteria does not change it.
	 */
	@Column(name="CRITERIA_NAME")
    private String criteriaName;
	
	/**
	 * Plain int column with no range check here; a new instance starts at 0.
	 */
	@Column(name="RELATION")
    private int relation;
	
	@Column(name="CREATED_BY")
    private String createdBy;
	
	/**
	 * Epoch milliseconds, kept in step with timeStampTS by setTimeStamp.
	 */
	@Column(name="TIME_STAMP")
    private long timeStamp;

	@Column(name="TIME_STAMP_TS")
    @Temporal(TemporalType.TIMESTAMP)
    private Date timeStampTS;
	
    /**
     * JPA needs this no-argument constructor to build instances when it loads rows.
     */
    public FilterData() {
	}
	
	public String getId() {
		return _persistence_get_id();
	}

	public void setId(String id) {
		_persistence_set_id(id);
	}

	/**
	 * Returns the referenced Filter after the fetch-group check for the filter attribute.
	 */
	public Filter getFilter() {
		return _persistence_get_filter();
	}

	/**
	 * The change event carries the old and new Filter references; passing the instance already
	 * held sends no event.
	 */
	public void setFilter(Filter filter) {
		_persistence_set_filter(filter);
	}

	
	public Criteria getCriteria() {
		return _persistence_get_criteria();
	}
	
	public void setCriteria(Criteria criteria) {
		_persistence_set_criteria(criteria);
	}
	
	public String getCriteriaName() {
		return _persistence_get_criteriaName();
	}
	
	public void setCriteriaName(String criteriaName) {
		_persistence_set_criteriaName(criteriaName);
	}

	public int getRelation() {
		return _persistence_get_relation();
	}
	
	public void setRelation(int relation) {
		_persistence_set_relation(relation);
	}
	
	public String getCreatedBy() {
		return _persistence_get_createdBy();
	}
	
	public void setCreatedBy(String createdBy) {
		_persistence_set_createdBy(createdBy);
	}

	public long getTimeStamp() {
		return _persistence_get_timeStamp();
	}

	public Date getTimeStampTS() {
		return _persistence_get_timeStampTS();
	}

	/**
	 * Writes both forms: setTimeStamp(0) stores 0 and a Date at the epoch, and with a listener set
	 * it fires two change events. Writing timeStamp any other way leaves timeStampTS as it was.
	 */
	public void setTimeStamp(long t) {
		_persistence_set_timeStamp(t);
		_persistence_set_timeStampTS(new Date(t));
	}

	
	/**
	 * Reflective read for the library that skips the fetch-group check. timeStamp is boxed as Long
	 * and relation as Integer, filter and criteria are returned as held, and any unlisted name
	 * gives null.
	 */
	public Object _persistence_get(String attribute) {
		if (attribute == "timeStamp") {
			return Long.valueOf(this.timeStamp);
		} else if (attribute == "filter") {
			return this.filter;
		} else if (attribute == "createdBy") {
			return this.createdBy;
		} else if (attribute == "criteria") {
			return this.criteria;
		} else if (attribute == "criteriaName") {
			return this.criteriaName;
		} else if (attribute == "id") {
			return this.id;
		} else if (attribute == "timeStampTS") {
			return this.timeStampTS;
		} else if (attribute == "relation") {
			return relation;
		} else {
			return null;
		}
	}

	/**
	 * Reflective write that skips fetch checks and change events. A null value for timeStamp or
	 * relation fails on unboxing, a value of the wrong type fails at its cast, and unknown names
	 * are ignored.
	 */
	public void _persistence_set(String attribute, Object value) {
		if (attribute == "timeStamp") {
			this.timeStamp = ((Long)value).longValue();
		} else if (attribute == "filter") {
			this.filter = ((Filter)value);
		} else if (attribute == "createdBy") {
			this.createdBy = ((String)value);
		} else if (attribute == "criteria") {
			this.criteria = ((Criteria)value);
		} else if (attribute == "criteriaName") {
			this.criteriaName = ((String)value);
		} else if (attribute == "id") {
			this.id = ((String)value);
		} else if (attribute == "timeStampTS") {
			this.timeStampTS = ((Date)value);
		} else if (attribute == "relation") {
			this.relation = ((Integer)value).intValue();
		}
	}

	/**
	 * Primary key object that the library assigns through _persistence_setId; it is kept apart
	 * from id and is transient.
	 */
	protected transient Object _persistence_primaryKey;
	
	/**
	 * Clears the listener, fetch group, session and primary key object on a fresh copy so it
	 * shares none of them with its source.
	 */
	public Object _persistence_post_clone() {
		this._persistence_listener = null;
		this._persistence_fetchGroup = null;
		this._persistence_session = null;
		this._persistence_primaryKey = null;
		return this;
	}

	/**
	 * Shallow copy through Object.clone, so the copy points at the same Filter, Criteria and Date
	 * objects as the original.
	 */
	public Object _persistence_shallow_clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException cloneNotSupported) {
			// Object.clone throws this only when Cloneable is missing, which this class
			// implements; it is rethrown unchecked.
			throw sneakyThrow(cloneNotSupported);
		}
	}

	/**
	 * Cache entry the library links to this instance; transient, so it is not serialized.
	 */
	protected transient org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_cacheKey;
	public org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_getCacheKey() { return _persistence_cacheKey; }
	public void _persistence_setCacheKey(org.eclipse.persistence.internal.identitymaps.CacheKey cacheKey) { _persistence_cacheKey = cacheKey; }
	public Object _persistence_getId() {
		return this._persistence_primaryKey;
	}

	public void _persistence_setId(Object primaryKey) {
		this._persistence_primaryKey = primaryKey;
	}

	/**
	 * Factory the library uses for a blank FilterData; the constructor ignores its argument.
	 */
	public Object _persistence_new(PersistenceObject object) {
		return new FilterData(object);
	}

	/**
	 * Leaves every field at its Java default, including null filter and criteria references.
	 */
	public FilterData(PersistenceObject object) {
	}

	public long _persistence_get_timeStamp() {
		_persistence_checkFetched("timeStamp");
		return this.timeStamp;
	}

	public void _persistence_set_timeStamp(long timeStamp) {
		_persistence_checkFetchedForSet("timeStamp");
		// Boxing into new Long objects always yields distinct references, so an event fires on
		// every call while a listener is set, even for an unchanged value.
		_persistence_propertyChange("timeStamp", new Long(this.timeStamp), new Long(timeStamp));
		this.timeStamp = timeStamp;
	}

	public Filter _persistence_get_filter() {
		_persistence_checkFetched("filter");
		return this.filter;
	}

	public void _persistence_set_filter(Filter parameterFilter) {
		_persistence_checkFetchedForSet("filter");
		_persistence_propertyChange("filter", this.filter, parameterFilter);
		this.filter = parameterFilter;
	}

	public String _persistence_get_createdBy() {
		_persistence_checkFetched("createdBy");
		return this.createdBy;
	}

	public void _persistence_set_createdBy(String parameterString) {
		_persistence_checkFetchedForSet("createdBy");
		_persistence_propertyChange("createdBy", this.createdBy, parameterString);
		this.createdBy = parameterString;
	}

	public Criteria _persistence_get_criteria() {
		_persistence_checkFetched("criteria");
		return this.criteria;
	}

	public void _persistence_set_criteria(Criteria parameterCriteria) {
		_persistence_checkFetchedForSet("criteria");
		_persistence_propertyChange("criteria", this.criteria, parameterCriteria);
		this.criteria = parameterCriteria;
	}


	public String _persistence_get_criteriaName() {
		_persistence_checkFetched("criteriaName");
		return this.criteriaName;
	}

	public void _persistence_set_criteriaName(String parameterString) {
		_persistence_checkFetchedForSet("criteriaName");
		_persistence_propertyChange("criteriaName", this.criteriaName, parameterString);
		this.criteriaName = parameterString;
	}


	public String _persistence_get_id() {
		_persistence_checkFetched("id");
		return this.id;
	}

	public void _persistence_set_id(String parameterString) {
		_persistence_checkFetchedForSet("id");
		_persistence_propertyChange("id", this.id, parameterString);
		this.id = parameterString;
	}


	public Date _persistence_get_timeStampTS() {
		_persistence_checkFetched("timeStampTS");
		return this.timeStampTS;
	}

	public void _persistence_set_timeStampTS(Date parameterDate) {
		_persistence_checkFetchedForSet("timeStampTS");
		_persistence_propertyChange("timeStampTS", this.timeStampTS, parameterDate);
		this.timeStampTS = parameterDate;
	}

	public int _persistence_get_relation() {
		_persistence_checkFetched("relation");
		return this.relation;
	}

	public void _persistence_set_relation(int relation) {
		_persistence_checkFetchedForSet("relation");
		// The new Integer objects are distinct references, so with a listener set an event fires
		// even when relation keeps its value.
		_persistence_propertyChange("relation", new Integer(this.relation), new Integer(relation));
		this.relation = relation;
	}


	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return this._persistence_listener;
	}
	
	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		this._persistence_listener = listener;
	}

	/**
	 * Receives one PropertyChangeEvent per setter call that passes the reference check; null means
	 * nothing is reported.
	 */
	protected transient PropertyChangeListener _persistence_listener;
	
	/**
	 * Builds an event with this entity as its source only when a listener is set and the two
	 * values are not the same reference.
	 */
	public void _persistence_propertyChange(String propertyName, Object oldValue, Object newValue) {
		if ((this._persistence_listener != null) && (oldValue != newValue)) {
			this._persistence_listener.propertyChange(new PropertyChangeEvent(this, propertyName, oldValue, newValue));
		}
	}

	/**
	 * Session the instance belongs to, managed by the library; transient.
	 */
	protected transient org.eclipse.persistence.sessions.Session _persistence_session;
	
	public org.eclipse.persistence.sessions.Session _persistence_getSession() {
		return this._persistence_session;
	}
	
	public void _persistence_setSession(org.eclipse.persistence.sessions.Session session) {
		this._persistence_session = session;
	}

	/**
	 * Not mapped to a column and left out of XML binding; null means every attribute counts as
	 * fetched.
	 */
	@Transient
	@XmlTransient
	protected org.eclipse.persistence.queries.FetchGroup _persistence_fetchGroup;

	public org.eclipse.persistence.queries.FetchGroup _persistence_getFetchGroup() {
		return this._persistence_fetchGroup;
	}
   
	public void _persistence_setFetchGroup(org.eclipse.persistence.queries.FetchGroup fetchGroup) {
		this._persistence_fetchGroup = fetchGroup;
	}

	public void _persistence_resetFetchGroup() {
	}

	
	/**
	 * Flag that the library sets and reads; nothing in this class acts on it.
	 */
	protected transient boolean _persistence_shouldRefreshFetchGroup;

	public boolean _persistence_shouldRefreshFetchGroup() {
		return this._persistence_shouldRefreshFetchGroup;
	}

	
	public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefresh) {
		this._persistence_shouldRefreshFetchGroup = shouldRefresh;
	}

	
	/**
	 * True when no fetch group is set or the group lists the attribute. For example, with a group
	 * of id and filter, asking for criteriaName returns false.
	 */
	public boolean _persistence_isAttributeFetched(String attribute) {
		return (this._persistence_fetchGroup == null) || (this._persistence_fetchGroup.containsAttributeInternal(attribute));
	}


	/**
	 * Before reading an attribute outside the fetch group, it hands this entity and the name to
	 * EntityManagerImpl.processUnfetchedAttribute.
	 */
	public void _persistence_checkFetched(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			org.eclipse.persistence.internal.jpa.EntityManagerImpl
					.processUnfetchedAttribute(this, attribute);
		}
	}
	
	/**
	 * Same check before a write, which uses processUnfetchedAttributeForSet instead.
	 */
	public void _persistence_checkFetchedForSet(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			org.eclipse.persistence.internal.jpa.EntityManagerImpl
					.processUnfetchedAttributeForSet(this, attribute);
		}
	}

	// Rethrows the given throwable unchanged without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
