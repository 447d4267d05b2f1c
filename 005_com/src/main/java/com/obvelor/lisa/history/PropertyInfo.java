/*
 * Holds one named string value with a millisecond time stamp, recorded against a test run and
 * optionally a step, and moves it between four forms: a JPA row in HST_PROPERTY_INFO, a DOM
 * element read back into the object, a Prop XML fragment written to a PrintWriter, and a JSON
 * object. The public getters and setters route through the _persistence_get_ and _persistence_set_
 * accessors. Those accessors first let EclipseLink load an attribute that a fetch group left out,
 * and then report the change to any registered PropertyChangeListener. The static helpers read and
 * write whole collections, either by looping over child Prop elements or by calling writeXML on
 * each item. Subclasses may override getType, which writeXML, exportAsXML and exportAsJson all
 * include.
 */
package com.obvelor.lisa.history;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.util.XMLUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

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
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * The persisted Property
 *
 */
@Entity
@Table(name = "HST_PROPERTY_INFO")
@DiscriminatorColumn(name="PTYPE", discriminatorType=DiscriminatorType.CHAR, length=1)
@DiscriminatorValue("P")
public class PropertyInfo implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject,
		FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking {

	private static final long serialVersionUID = 8770461492119627437L;

	/**
	 * Stamps the new instance with the current time; _persistence_new also builds its instances
	 * through this constructor.
	 */
	public PropertyInfo() {
        setTimeStamp(System.currentTimeMillis());
    }

	public PropertyInfo(String name, String value) {
		this.name = name;
		this.value = value;
		setTimeStamp(System.currentTimeMillis());
	}

	/**
	 * Reads the Name, Value and time child texts that writeXML produces; the Type child is not
	 * read. A time that parses to zero or less is ignored by setTimeStamp, so timeStamp keeps its
	 * initial -1 and timeStampTS stays null.
	 */
	public PropertyInfo(Element e) {
		this.name = XMLUtils.findChildGetItsText(e, NAME_TAG);
		this.value = XMLUtils.findChildGetItsText(e, VALUE_TAG);
        String time = XMLUtils.findChildGetItsText(e, "time");
        try {
            long lval = Long.valueOf(time);
            setTimeStamp(lval);
        } catch (NumberFormatException nfe) {
            // missing or malformed time: use the current time instead
            setTimeStamp(System.currentTimeMillis());
        }
	}

	/**
	 * Reads PROP_ID, PROP_NAME, PROP_VALUE and TIME_STAMP from the current row, assigning id
	 * directly without change tracking. A SQL NULL time stamp reads as 0 from getLong, which
	 * setTimeStamp ignores, so timeStamp stays -1.
	 */
	public PropertyInfo(ResultSet rs) throws SQLException {
		this.id = rs.getLong("PROP_ID");
		this.name = rs.getString("PROP_NAME");
		this.value = rs.getString("PROP_VALUE");
		setTimeStamp(rs.getLong("TIME_STAMP"));
	}

	/**
	 * Values are drawn from the HST_PROP_INFO_SEQ row of table HST_SEQUENCE in blocks of 200 and
	 * assigned on persist; an unsaved instance has a null id unless the ResultSet constructor
	 * filled it.
	 */
	@Id
	@Column(name = "PROP_ID")
	@GeneratedValue(generator = "PropInfoSeq")
	@TableGenerator(name = "PropInfoSeq", table = "HST_SEQUENCE", pkColumnName = "ID_NAME", valueColumnName = "ID_VAL", pkColumnValue = "HST_PROP_INFO_SEQ", allocationSize = 200)
	protected Long id;

	/**
	 * These element names are used by writeXML and the Element constructor, while exportAsXML
	 * writes its own literal names.
	 */
	public static final String PROP_TAG = "Prop";

	public static final String NAME_TAG = "Name";

	public static final String VALUE_TAG = "Value";

	public static final String TYPE_TAG = "Type";

	/**
	 * Date format
	 */
	protected static final String DATE_FORMAT = ResourceLoader.undoPseudoL10N(ModuleLegacy.resources.get(
			"test.te.dateformat", new String[0]));

	/**
	 * Default type
	 */
	@NonNls
	public static final String DEFAULT_TYPE = "P";

    @Column(name = "PROP_NAME", nullable = false)
    protected String name;

    /**
     * Milliseconds since the epoch; it stays -1 until a positive value is set, because
     * setTimeStamp ignores zero and negatives.
     */
    @Column(name = "TIME_STAMP", nullable = false)
    protected long timeStamp = -1;
    
    /**
     * A Date copy of timeStamp, kept in step only by setTimeStamp; it is null while timeStamp is
     * still -1.
     */
    @Column(name = "TIME_STAMP_TS", nullable=false)
    @Temporal(TemporalType.TIMESTAMP)
    protected Date timeStampTS;

	@Lob
	@Column(name = "PROP_VALUE", length = Integer.MAX_VALUE)
	protected String value;

	/**
	 * Owning test run; its JPA mapping is declared on getTest rather than on this field.
	 */
	private TestRunHistory test;

	private NodeExecHistory step;

	/**
	 * The primary key object EclipseLink keeps for this instance, separate from the id field; a
	 * detached clone has it cleared.
	 */
	protected transient Object _persistence_primaryKey;

	protected transient PropertyChangeListener _persistence_listener;

	/**
	 * The attributes EclipseLink has loaded for this instance; null means all of them, as
	 * _persistence_isAttributeFetched shows.
	 */
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;

	protected transient boolean _persistence_shouldRefreshFetchGroup;

	protected transient Session _persistence_session;

	/**
	 * Get the name
	 *
	 * @return String
	 */
	public String getName() {
        return _persistence_get_name();
    }

	/**
	 * Set the name
	 *
	 * @param name
	 *            The name to set
	 */
	public void setName(String name) {
		_persistence_set_name(name);
	}

	/**
	 * Get the value
	 *
	 * @return String
	 */
	public String getValue() {
		return _persistence_get_value();
	}

	/**
	 * Set the value
	 *
	 * @param value
	 *            The value to set
	 */
	public void setValue(String value) {
		_persistence_set_value(value);
	}

	/**
	 * @return long
	 */
	public long getTimeStamp() {
		return _persistence_get_timeStamp();
	}

	/**
	 * @return java.util.Date for the timestamp, used to query in JPQL
	 */
	public java.util.Date getTimeStampTS() {
	    return _persistence_get_timeStampTS();
	}
	
    /**
     * @param timeStamp
     *            The timeStamp to set and create a corresponding java.util.Date
     */
	public void setTimeStamp(long timeStamp) {
	    // Only positive values are taken. setTimeStamp(0) or setTimeStamp(-5) leaves both fields
	    // as they were, so a fresh instance keeps -1 and a null Date. setTimeStamp(1000) sets 1000
	    // and new Date(1000) together.
	    if (timeStamp>0) {
	        _persistence_set_timeStamp(timeStamp);
	        _persistence_set_timeStampTS(new Date(timeStamp));
	    }
	}

	/**
	 * Reads the properties under the child element of the given tag, each made by make, into the
	 * collection and links each to the step. A missing element reads nothing.
	 */
	protected static <T extends PropertyInfo> void readPropList(Element e, String tag, Collection<T> props,
			NodeExecHistory step, java.util.function.Function<Element, T> make) {
		Element parent = XMLUtils.findChildElement(e, tag);
		if (parent == null) {
			return;
		}
		for (Element pe : XMLUtils.findChildElements(parent, PROP_TAG)) {
			T p = make.apply(pe);
			// With a step, setStep also fills in a test run from the step when none is set yet;
			// with a null step the properties are added unlinked.
			if (step != null) {
				p.setStep(step);
			}
			props.add(p);
		}
	}

	/**
	 * Get all PropertyInfo from parent.
	 * 
	 * @param parent
	 *            the parent Element
	 * @param props
	 *            the collection found
	 */
	public static void readAllProperties(Element parent, Collection<PropertyInfo> props) {
		// Reads only the direct Prop children of parent, each into a plain PropertyInfo, and
		// appends them without clearing props.
		Element[] list = XMLUtils.findChildElements(parent, PROP_TAG);
		for (Element ds : list) {
			props.add(new PropertyInfo(ds));
		}
	}

	/**
	 * Write all P properties
	 * 
	 * @param pw
	 *            PrintWriter to use
	 * @param props
	 *            the Collection of P properties
	 */
	public static void writeAllProperties(PrintWriter pw, Collection<? extends PropertyInfo> props) {
		// A null or empty collection writes nothing at all.
		if (props == null || props.isEmpty()) {
			return;
		}
		for (PropertyInfo mi : props) {
			// Each item writes itself, so a subclass that overrides getType shows its own value in
			// the Type child.
			mi.writeXML(pw);
		}
	}

	/**
	 * Get test
	 * 
	 * @return TestRunHistory
	 */

	@ManyToOne(optional = false)
	@JoinColumn(name = "TEST_RUN_ID", nullable = false)
	public TestRunHistory getTest() {
		return _persistence_get_test();
	}

	/**
	 * Set test
	 * 
	 * @param parent
	 *            test run history
	 */
	public void setTest(TestRunHistory parent) {
		_persistence_set_test(parent);
	}

	/**
	 * @return Returns the step.
	 */
	@ManyToOne(optional = true)
	@JoinColumn(name = "STEP_RUN_ID", nullable = false)
	public NodeExecHistory getStep() {
		return _persistence_get_step();
	}

	/**
	 * @param step
	 *            The step to set.
	 */
	public void setStep(NodeExecHistory step) {
		_persistence_set_step(step);
		// When no test run is set yet, one is built from the step's test run id, so in that case
		// the step must not be null. This method never replaces a test run that is already set.
		if (_persistence_get_test() == null)
			_persistence_set_test(new TestRunHistory(step.getTestRunId()));
	}

	/**
	 * Get "P"
	 * 
	 * @return "P"
	 */
	public String getType() {
		// The same P as this entity's discriminator value; the writers take the type from here.
		return DEFAULT_TYPE;
	}

	/**
	 * write out the xml
	 * 
	 * @param pw
	 *            PrintWriter to use
	 */
	public void writeXML(PrintWriter pw) {
		// Writes Type, Name, Value and time as child elements. Time is always written, so an unset
		// stamp appears as -1, unlike exportAsXML, which leaves it out.
		XMLUtils.streamOpenTag(pw, PROP_TAG);
		XMLUtils.streamTagAndChild(pw, TYPE_TAG, getType());
		XMLUtils.streamTagAndChild(pw, NAME_TAG, _persistence_get_name());
		XMLUtils.streamTagAndChild(pw, VALUE_TAG, _persistence_get_value());
		XMLUtils.streamTagAndChild(pw, "time", Long.toString(_persistence_get_timeStamp()));
		XMLUtils.streamCloseTag(pw, PROP_TAG);
	}

	/*
	 * If the value contains only XML safe characters, it can be written without
	 * extra encoding. Otherwise, it will be Base64 encoded and it can be
	 * differentiated from the base data by that fact (we have an "itko_enc"
	 * attribute for that).
	 */
	public void exportAsXML(PrintWriter w) {
		// Checked once, and the same result drives both the itko_enc attribute and the streamCDATA
		// call, so the marker and the way the value is written agree.
		final boolean valid = XMLUtils.isAllSafeXMLBytes(_persistence_get_value());
        HashMap<String, String> attrs = new HashMap<String, String>();
        attrs.put("Type", getType());
        attrs.put("Name", _persistence_get_name());
		// Time is written only when positive, so an unset -1 is omitted.
		if (_persistence_get_timeStamp() > 0) {
            attrs.put("time", Long.toString(_persistence_get_timeStamp()) );
		}
        if (!valid)
            attrs.put("itko_enc", "base64" );
        
        XMLUtils.streamOpenTag(w, "Prop", attrs );
        XMLUtils.streamCDATA( w, valid, _persistence_get_value() );
        XMLUtils.streamCloseTag( w, "Prop" );
	}
	
	public void exportAsJson (JSONObject attrs) {
		// Makes the same checks as exportAsXML, but puts the value unchanged into the given object
		// under both Prop and CDATA; itko_enc here is only a flag.
		boolean valid = XMLUtils.isAllSafeXMLBytes(_persistence_get_value());
		try {
			attrs.put("Type", getType());
			attrs.put("Name", _persistence_get_name());
			if (_persistence_get_timeStamp() > 0){
				attrs.put("time", Long.toString(_persistence_get_timeStamp()));
			}
			if (!valid){
				attrs.put("itko_enc", "base64");
			}
			attrs.put("Prop", _persistence_get_value());
			attrs.put("CDATA", _persistence_get_value());
        }
        catch(JSONException e) {
        	// A JSONException stops at the failing put, leaving the keys added so far in attrs;
        	// the exception is printed, not thrown.
        	e.printStackTrace();
        }
	}

	/**
	 * Get string
	 * 
	 * @return String
	 */
	@Override
	public String toString() {
		// Returns the same fragment writeXML produces.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		writeXML(pw);
		return sw.toString();
	}


    @PrePersist
    @PreUpdate
    private void prePersist() {
        // Runs before every insert and update. The name goes through JpaUtil.MakeSafeLength with a
        // limit of 255 and the value with Integer.MAX_VALUE. Each result is stored back through
        // the tracked setters, so a listener sees the change.
        _persistence_set_name(JpaUtil.MakeSafeLength(_persistence_get_name(),255));
        _persistence_set_value(JpaUtil.MakeSafeLength(_persistence_get_value(),Integer.MAX_VALUE));
    }

	        /**
	         * Clears the listener, fetch group, session and primary key on the copy, so it reports
	         * no changes and carries no EclipseLink identity.
	         */
	        public Object _persistence_post_clone() {
	            // ensure a clone of the entity is always detached
	            this._persistence_listener = null;
	            this._persistence_fetchGroup = null;
	            this._persistence_session = null;
	            this._persistence_primaryKey = null;
	            return this;
	        }
	    public Object _persistence_shallow_clone() {
	        try{
	            // Object.clone copies every field as is, so the copy shares references such as
	            // test, step and the Date with the original.
	            return super.clone();
	        }catch (Throwable t){
	            // propagated unchanged, without declaring it
	            throw sneakyThrow(t);
	        }
	    }
	    // PersistenceEntity's methods
	    protected transient org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_cacheKey;
	    /**
	     * Plain accessors for the cache key EclipseLink stores on this instance.
	     */
	    public org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_getCacheKey() { return _persistence_cacheKey; }
	    public void _persistence_setCacheKey(org.eclipse.persistence.internal.identitymaps.CacheKey cacheKey) { _persistence_cacheKey = cacheKey; }
	    /**
	     * Returns EclipseLink's primary key object, not the value of the id column.
	     */
	    public Object _persistence_getId(){
	        return this._persistence_primaryKey;
	    }
	    public void _persistence_setId(Object id){
	        this._persistence_primaryKey = id;
	        }
	    // PersistenceWeaved's methods
	    public Object _persistence_new(PersistenceObject factory){
	        // The factory is ignored; the no-argument constructor also stamps the current time.
	        return new PropertyInfo();
	    }
	    public Object _persistence_get(String attributeName){
	        // Names are compared with ==, so only the same String instance as the literal matches,
	        // such as an interned constant; any other name returns null. timeStamp comes back
	        // boxed as a Long.
	        if (attributeName == "timeStamp"){
	            return this.timeStamp;
	        }else if (attributeName == "test"){
	            return this.test;
	        }else if (attributeName == "name"){
	            return this.name;
	        }else if (attributeName == "step"){
	            return this.step;
	        }else if (attributeName == "id"){
	            return this.id;
	        }else if (attributeName == "value"){
	            return this.value;
	        }else if (attributeName == "timeStampTS"){
	            return this.timeStampTS;
	        }else{
	            return null;
	        }
	    }
	    public void _persistence_set(String attributeName, Object value){
	        // Uses the same reference match. Each value is cast to its field type, so a null for
	        // timeStamp throws NullPointerException on unboxing and a wrong type throws
	        // ClassCastException. Fields are set directly, with no fetch check and no change
	        // event.
	        if (attributeName == "timeStamp"){
	            this.timeStamp = (Long)value;
	        } else if (attributeName == "test"){
	            this.test = (TestRunHistory)value;
	        } else if (attributeName == "name"){
	            this.name = (String)value;
	        } else if (attributeName == "step"){
	            this.step = (NodeExecHistory)value;
	        } else if (attributeName == "id"){
	            this.id = (Long)value;
	        } else if (attributeName == "value"){
	            this.value = (String)value;
	        } else if (attributeName == "timeStampTS"){
	            this.timeStampTS = (Date)value;
	        }
	    }

	    public long _persistence_get_timeStamp() {
	        // Lets EclipseLink load the attribute first if the current fetch group left it out;
	        // the other getters below follow the same pattern.
	        _persistence_checkFetched("timeStamp");
	        return timeStamp;
	    }

	    public void _persistence_set_timeStamp(long timeStamp) {
	        _persistence_checkFetchedForSet("timeStamp");
	        // Old and new values are boxed into fresh Long objects, which are never the same
	        // reference. With a listener set, an event therefore fires even when the value is
	        // unchanged, for example setting 1000 over 1000.
	        _persistence_propertyChange("timeStamp", new Long(this.timeStamp), new Long(timeStamp));
	        this.timeStamp = timeStamp;
	    }

	    public TestRunHistory _persistence_get_test() {
	        _persistence_checkFetched("test");
	        return test;
	    }

	    public void _persistence_set_test(TestRunHistory test) {
	        _persistence_checkFetchedForSet("test");
	        _persistence_propertyChange("test", this.test, test);
	        this.test = test;
	    }

	    public String _persistence_get_name() {
	        _persistence_checkFetched("name");
	        return name;
	    }

	    public void _persistence_set_name(String name) {
	        _persistence_checkFetchedForSet("name");
	        // Strings are compared by reference, so an equal but distinct String still fires an
	        // event, while passing the very same instance does not.
	        _persistence_propertyChange("name", this.name, name);
	        this.name = name;
	    }

	    public NodeExecHistory _persistence_get_step() {
	        _persistence_checkFetched("step");
	        return step;
	    }

	    public void _persistence_set_step(NodeExecHistory step) {
	        _persistence_checkFetchedForSet("step");
	        _persistence_propertyChange("step", this.step, step);
	        this.step = step;
	    }

	    public Long _persistence_get_id() {
	        _persistence_checkFetched("id");
	        return id;
	    }

	    public void _persistence_set_id(Long id) {
	        _persistence_checkFetchedForSet("id");
	        _persistence_propertyChange("id", this.id, id);
	        this.id = id;
	    }

	    public String _persistence_get_value() {
	        _persistence_checkFetched("value");
	        return value;
	    }

	    public void _persistence_set_value(String value) {
	        _persistence_checkFetchedForSet("value");
	        _persistence_propertyChange("value", this.value, value);
	        this.value = value;
	    }

	    public Date _persistence_get_timeStampTS() {
	        _persistence_checkFetched("timeStampTS");
	        return timeStampTS;
	    }

	    public void _persistence_set_timeStampTS(Date timeStampTS) {
	        _persistence_checkFetchedForSet("timeStampTS");
	        _persistence_propertyChange("timeStampTS", this.timeStampTS, timeStampTS);
	        this.timeStampTS = timeStampTS;
	    }
	    // PersistenceWeavedChangeTracking methods
	    public PropertyChangeListener _persistence_getPropertyChangeListener() {
	        return this._persistence_listener;
	    }
	    public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
	        this._persistence_listener = listener;
	    }
	    public void _persistence_propertyChange(String property, Object oldValue, Object newValue){
	        // Nothing is sent without a listener, so changes made before one is attached, such as
	        // those in the constructors, go unreported.
	        if (this._persistence_listener != null && oldValue != newValue){
	            this._persistence_listener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue)); 
	        }
	    }
	    // PersistenceWeaved
	    public Session _persistence_getSession() {
	        return this._persistence_session;
	    }
	    public void _persistence_setSession(Session session) {
	        this._persistence_session = session;
	    }
	    // PersistenceWeavedFetchGroups methods
	    public FetchGroup _persistence_getFetchGroup() {
	        return this._persistence_fetchGroup;
	    }
	    public void _persistence_setFetchGroup(FetchGroup fetchGroup) {
	        this._persistence_fetchGroup = fetchGroup;
	    }
	    public boolean _persistence_shouldRefreshFetchGroup() {
	        return this._persistence_shouldRefreshFetchGroup;
	    }
	    public void _persistence_setShouldRefreshFetchGroup(boolean refreshFG) {
	        this._persistence_shouldRefreshFetchGroup = refreshFG;
	    }
	    public void _persistence_resetFetchGroup() {}
	    
	    public boolean _persistence_isAttributeFetched(String attribute) {
	        // A null fetch group means the object was loaded in full, so every attribute counts as
	        // fetched.
	        return this._persistence_fetchGroup == null || this._persistence_fetchGroup.containsAttributeInternal(attribute);
	    }
	    
	    /**
	     * This method is used to trigger attribute fetching.
	     */
	    public void _persistence_checkFetched(String attribute) {
	        if(!_persistence_isAttributeFetched(attribute)) {
	            // Hands the attribute to EclipseLink to load before the caller reads the field.
	            EntityManagerImpl.processUnfetchedAttribute(this, attribute);
	        }
	    }
	    
	    /**
	     * This method is used to trigger attribute fetching before an attribute set is invoked.
	     */
	    public void _persistence_checkFetchedForSet(String attribute) {
	        if(!_persistence_isAttributeFetched(attribute)) {
	            // Makes the same check before a write, using EclipseLink's entry point for an
	            // attribute that is about to be set.
	            EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
	        }
	    }

	    /**
	     * T is erased at run time, so the cast does nothing and the original throwable is rethrown
	     * as is. Callers infer T as a RuntimeException, so no throws clause is needed. The
	     * RuntimeException return type only lets callers write throw sneakyThrow(t).
	     */
	    @SuppressWarnings("unchecked")
	    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
	        throw (T) thrown;
	    }
}
