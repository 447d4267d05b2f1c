/*
 * A JPA entity mapped to table HST_PERF_SUMMARY that holds one row of summary statistics: value
 * range, sample count and total, mean, modes, median, spread, percentiles and margins of error,
 * keyed by an embedded PerformanceSummaryPK. Every public getter and setter goes through a
 * matching _persistence_get_/_persistence_set_ accessor. That accessor first asks whether the
 * attribute is in the current EclipseLink fetch group and lets EntityManagerImpl handle it if not.
 * Setters then report the old and new values to any registered PropertyChangeListener before
 * storing. The name-based _persistence_get and _persistence_set, plus the clone, session,
 * cache-key and fetch-group hooks, let the persistence provider read, write and copy state
 * directly, without those checks or notifications.
 */
package com.obvelor.lisa.history;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;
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

/*
 * Entity class PerformanceSummary
 */
@Entity
@Table (name="HST_PERF_SUMMARY")
public class PerformanceSummary implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking {
	// Fixed serialization id, so a serialized instance can still be read back after the class is
	// recompiled, as long as the field layout stays compatible.
	static final long serialVersionUID = 6736533803787379013L;

	// The composite primary key, mapped as an embedded id. It is null until setKey,
	// _persistence_set("key", ...) or the provider assigns it.
	@EmbeddedId protected PerformanceSummaryPK key;
	
	@Column(name="STEP_TYPE")
	private String stepType;
	
	// Whole-number statistics are mapped with precision 32 and scale 0, so the column stores
	// integers only. The Java side keeps them in long fields.
	@Column(name="BANDWIDTH", precision=32, scale=0)
	private long bandwidth;
	
	@Column(name="ORDINAL", precision=32, scale=0)
	private long ordinal;
	
	@Column(name="FIRST_VALUE", precision=32, scale=0)
	private long firstValue;
	
	@Column(name="LAST_VALUE", precision=32, scale=0)
	private long lastValue ;
	
	@Column(name="MAX_VALUE" , precision=32, scale=0)
	private long maxValue;
	
	@Column(name="MIN_VALUE" , precision=32, scale=0)
	private long minValue;
	
	@Column(name="SAMPLE_SIZE" , precision=32, scale=0)
	private long sampleSize;
	
	// Limited to 5 characters in the column definition. A longer value set here is not truncated
	// by this class and will only meet the limit when written to the database.
	@Column(name="SUMMARY_TYPE", length=5)
	private String summaryType;

	
	// The Java name total maps to column SAMPLE_TOTAL. Name-based access below uses the Java name
	// "total", not the column name.
	@Column(name="SAMPLE_TOTAL" , precision=32, scale=0)
	private long total;
	
	// Derived statistics are doubles mapped with scale 5, so the column keeps five decimal places.
	// For example, a mean of 12.3456789 would be stored as 12.34568 if the database rounds.
	@Column(name="SAMPLE_MEAN" , precision=32, scale= 5)
	private double mean;
	
	@Column(name="SAMPLE_MODE" , precision=32, scale=5)
	private double mode1;
	
	@Column(name="SAMPLE_MODE2" , precision=32, scale=5)
	private double mode2;
	
	@Column(name="SAMPLE_MODE3" , precision=32, scale=5)
	private double mode3;
	
	@Column(name="SAMPLE_MEDIAN" , precision=32, scale=5)
	private double median;
	
	@Column(name="SAMPLE_STD_DEVIATION" , precision=32, scale=5)
	private double stddev;
	
	@Column(name="SAMPLE_VARIANCE" , precision=32, scale=5)
	private double variance;
	
	@Column(name="PERCENTILE_75" , precision=32, scale=5)
	private double percent75;
	
	@Column(name="PERCENTILE_90" , precision=32, scale=5)
	private double percent90;
	
	@Column(name="PERCENTILE_92" , precision=32, scale=5)
	private double percent92;
	
	@Column(name="PERCENTILE_95" , precision=32, scale=5)
	private double percent95;
	
	@Column(name="PERCENTILE_97" , precision=32, scale=5)
	private double percent97;
	
	@Column(name="PERCENTILE_99" , precision=32, scale=5)
	private double percent99;
	
	@Column(name="MARGIN_ERR_90" , precision=32, scale=5)
	private double marginErr90;
	
	@Column(name="MARGIN_ERR_92" , precision=32, scale=5)
	private double marginErr92;
	
	@Column(name="MARGIN_ERR_95" , precision=32, scale=5)
	private double marginErr95;
	
	@Column(name="MARGIN_ERR_97" , precision=32, scale=5)
	private double marginErr97;
	
	@Column(name="MARGIN_ERR_99" , precision=32, scale=5)
	private double marginErr99;
	
	// The explicit 0 matches the default a double field would get anyway, so stdErr starts like
	// every other statistic.
	@Column(name="STD_ERR" , precision=32, scale=5)
	private double stdErr = 0;
	
	@Column(name="RELATIVE_STD_ERR" , precision=32, scale=5)
	private double relativeStdErr;
	
    // No-argument constructor used by JPA to instantiate rows. Every statistic starts at 0 or null
    // and the key starts at null.
    public PerformanceSummary() {
    	this.key = null;
    }

    // Goes through the fetch-group-aware accessor, so reading the key on a partially fetched
    // entity may first trigger loading it.
    public PerformanceSummaryPK getKey() {
		return this._persistence_get_key();
	}
    
    // Like every public getter here, this delegates to its _persistence_get_ twin rather than
    // reading the field, so fetch-group handling is never bypassed by ordinary callers.
    public String getStepType() {
		return this._persistence_get_stepType();
	}

	// Like every public setter here, this delegates to its _persistence_set_ twin, which checks
	// the fetch group, notifies the change listener and only then assigns.
	public void setStepType(String stepType) {
		this._persistence_set_stepType(stepType);
	}

	public long getBandwidth() {
		return this._persistence_get_bandwidth();
	}

	public void setBandwidth(long bandwidth) {
		this._persistence_set_bandwidth(bandwidth);
	}

	// Replacing the key through this setter fires a "key" change event when a listener is attached
	// and the new key is a different object from the old one.
	public void setKey(PerformanceSummaryPK key) {
		this._persistence_set_key(key);
	}

	public long getFirstValue() {
		return this._persistence_get_firstValue();
	}

	public void setFirstValue(long firstValue) {
		this._persistence_set_firstValue(firstValue);
	}

	public long getLastValue() {
		return this._persistence_get_lastValue();
	}

	public void setLastValue(long lastValue) {
		this._persistence_set_lastValue(lastValue);
	}

	public double getMarginErr90() {
		return this._persistence_get_marginErr90();
	}

	public void setMarginErr90(double marginErr90) {
		this._persistence_set_marginErr90(marginErr90);
	}

	public double getMarginErr92() {
		return this._persistence_get_marginErr92();
	}

	public void setMarginErr92(double marginErr92) {
		this._persistence_set_marginErr92(marginErr92);
	}

	public double getMarginErr95() {
		return this._persistence_get_marginErr95();
	}

	public void setMarginErr95(double marginErr95) {
		this._persistence_set_marginErr95(marginErr95);
	}

	public double getMarginErr97() {
		return this._persistence_get_marginErr97();
	}

	public void setMarginErr97(double marginErr97) {
		this._persistence_set_marginErr97(marginErr97);
	}

	public double getMarginErr99() {
		return this._persistence_get_marginErr99();
	}

	public void setMarginErr99(double marginErr99) {
		this._persistence_set_marginErr99(marginErr99);
	}

	public long getMaxValue() {
		return this._persistence_get_maxValue();
	}

	public void setMaxValue(long maxValue) {
		this._persistence_set_maxValue(maxValue);
	}

	public double getMean() {
		return this._persistence_get_mean();
	}

	public void setMean(double mean) {
		this._persistence_set_mean(mean);
	}

	public double getMedian() {
		return this._persistence_get_median();
	}

	public void setMedian(double median) {
		this._persistence_set_median(median);
	}

	public long getMinValue() {
		return this._persistence_get_minValue();
	}

	public void setMinValue(long minValue) {
		this._persistence_set_minValue(minValue);
	}

	public double getMode1() {
		return this._persistence_get_mode1();
	}

	public void setMode1(double mode1) {
		this._persistence_set_mode1(mode1);
	}

	public double getMode2() {
		return this._persistence_get_mode2();
	}

	public void setMode2(double mode2) {
		this._persistence_set_mode2(mode2);
	}

	public double getMode3() {
		return this._persistence_get_mode3();
	}

	public void setMode3(double mode3) {
		this._persistence_set_mode3(mode3);
	}

	public long getOrdinal() {
		return this._persistence_get_ordinal();
	}

	public void setOrdinal(long ordinal) {
		this._persistence_set_ordinal(ordinal);
	}

	public double getPercent75() {
		return this._persistence_get_percent75();
	}

	public void setPercent75(double percent75) {
		this._persistence_set_percent75(percent75);
	}

	public double getPercent90() {
		return this._persistence_get_percent90();
	}

	public void setPercent90(double percent90) {
		this._persistence_set_percent90(percent90);
	}

	public double getPercent92() {
		return this._persistence_get_percent92();
	}

	public void setPercent92(double percent92) {
		this._persistence_set_percent92(percent92);
	}

	public double getPercent95() {
		return this._persistence_get_percent95();
	}

	public void setPercent95(double percent95) {
		this._persistence_set_percent95(percent95);
	}

	public double getPercent97() {
		return this._persistence_get_percent97();
	}

	public void setPercent97(double percent97) {
		this._persistence_set_percent97(percent97);
	}

	public double getPercent99() {
		return this._persistence_get_percent99();
	}

	public void setPercent99(double percent99) {
		this._persistence_set_percent99(percent99);
	}

	public double getRelativeStdErr() {
		return this._persistence_get_relativeStdErr();
	}

	public void setRelativeStdErr(double relativeStdErr) {
		this._persistence_set_relativeStdErr(relativeStdErr);
	}

	public long getSampleSize() {
		return this._persistence_get_sampleSize();
	}

	public void setSampleSize(long sampleSize) {
		this._persistence_set_sampleSize(sampleSize);
	}

	public double getStddev() {
		return this._persistence_get_stddev();
	}

	public void setStddev(double stddev) {
		this._persistence_set_stddev(stddev);
	}

	public double getStdErr() {
		return this._persistence_get_stdErr();
	}

	public void setStdErr(double stdErr) {
		this._persistence_set_stdErr(stdErr);
	}

	public long getTotal() {
		return this._persistence_get_total();
	}

	public void setTotal(long total) {
		this._persistence_set_total(total);
	}

	public double getVariance() {
		return this._persistence_get_variance();
	}

	public void setVariance(double variance) {
		this._persistence_set_variance(variance);
	}

	public String getSummaryType() {
		return this._persistence_get_summaryType();
	}

	public void setSummaryType(String summaryType) {
		this._persistence_set_summaryType(summaryType);
	}

	// Called after a shallow clone to detach the copy from the original's listener, fetch group,
	// session and cached id. Without this, the copy would keep reporting changes to, and reading
	// lazily through, the original's persistence context.
	public Object _persistence_post_clone()
	{
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		// Clearing the cached id means _persistence_getId on the clone returns null until the
		// provider sets it again.
		this._persistence_primaryKey = null;
		return this;

	}

	// Produces a field-by-field copy via Object.clone, which works because the class implements
	// Cloneable. Referenced objects such as the key are shared with the original, not copied.
	@Override
	public Object _persistence_shallow_clone()
	{
		try{
			return super.clone();
		}catch (Throwable t){
			// Any failure from clone, including the checked CloneNotSupportedException, is
			// rethrown as-is without being wrapped. The throw keyword lets the compiler treat this
			// line as ending the method.
			throw rethrow(t);
		}
	}

	// The provider's identity-map cache entry for this object. Being transient, it is dropped on
	// Java serialization and null after deserialization.
	protected transient org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_cacheKey;
	public org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_getCacheKey() { return _persistence_cacheKey; }
	public void _persistence_setCacheKey(org.eclipse.persistence.internal.identitymaps.CacheKey cacheKey) { _persistence_cacheKey = cacheKey; }
	// Returns the primary key value cached by the provider, which is separate from the key field
	// and may be null even when key is set.
	@Override
	public Object _persistence_getId()
	{
		return this._persistence_primaryKey;
	}

	// Stores the provider's cached id only. It does not change the key field, so the two can
	// differ until the provider reconciles them.
	@Override
	public void _persistence_setId(Object id)
	{
		this._persistence_primaryKey = id;
	}

	// Factory the provider uses to create a fresh instance. The parent argument is passed to a
	// constructor that ignores it.
	@Override
	public Object _persistence_new(PersistenceObject parent)
	{
		return new PerformanceSummary(parent);
	}

	// Reads an attribute by its Java field name, directly from the field. It skips fetch-group
	// checks, so an unfetched attribute returns whatever the field currently holds, usually 0 or
	// null. Primitive values come back boxed as Long or Double.
	@Override
	public Object _persistence_get(String name)
	{
		// Names are compared with ==, so a match needs the very same String instance as the
		// literal, such as an interned constant. An equal but separately built string falls
		// through every branch.
		if (name == "lastValue")
		{
			return Long.valueOf(this.lastValue);
		}

		else if (name == "stepType")
		{
			return this.stepType;
		}

		else if (name == "firstValue")
		{
			return Long.valueOf(this.firstValue);
		}

		else if (name == "mode3")
		{
			return Double.valueOf(this.mode3);
		}

		else if (name == "marginErr90")
		{
			return Double.valueOf(this.marginErr90);
		}

		else if (name == "sampleSize")
		{
			return Long.valueOf(this.sampleSize);
		}

		else if (name == "stdErr")
		{
			return Double.valueOf(this.stdErr);
		}

		else if (name == "minValue")
		{
			return Long.valueOf(this.minValue);
		}

		else if (name == "total")
		{
			return Long.valueOf(this.total);
		}

		else if (name == "relativeStdErr")
		{
			return Double.valueOf(this.relativeStdErr);
		}

		else if (name == "marginErr95")
		{
			return Double.valueOf(this.marginErr95);
		}

		else if (name == "marginErr92")
		{
			return Double.valueOf(this.marginErr92);
		}

		else if (name == "mode2")
		{
			return Double.valueOf(this.mode2);
		}

		else if (name == "stddev")
		{
			return Double.valueOf(this.stddev);
		}

		else if (name == "percent90")
		{
			return Double.valueOf(this.percent90);
		}

		else if (name == "marginErr99")
		{
			return Double.valueOf(this.marginErr99);
		}

		else if (name == "mode1")
		{
			return Double.valueOf(this.mode1);
		}

		else if (name == "key")
		{
			return this.key;
		}

		else if (name == "percent92")
		{
			return Double.valueOf(this.percent92);
		}

		else if (name == "marginErr97")
		{
			return Double.valueOf(this.marginErr97);
		}

		else if (name == "percent95")
		{
			return Double.valueOf(this.percent95);
		}

		else if (name == "percent75")
		{
			return Double.valueOf(this.percent75);
		}

		else if (name == "percent97")
		{
			return Double.valueOf(this.percent97);
		}

		else if (name == "bandwidth")
		{
			return Long.valueOf(this.bandwidth);
		}

		else if (name == "percent99")
		{
			return Double.valueOf(this.percent99);
		}

		else if (name == "maxValue")
		{
			return Long.valueOf(this.maxValue);
		}

		else if (name == "summaryType")
		{
			return this.summaryType;
		}

		else if (name == "median")
		{
			return Double.valueOf(this.median);
		}

		else if (name == "variance")
		{
			return Double.valueOf(this.variance);
		}

		else if (name == "mean")
		{
			return Double.valueOf(this.mean);
		}

		else if (name == "ordinal")
		{
			return Long.valueOf(this.ordinal);
		}

		// Returned both for an unknown name and for a known object attribute that is currently
		// null. For example, "stepType" when unset and "noSuchField" both yield null.
		return null;
	}

	// Writes an attribute by Java field name straight into the field, without fetch checks or
	// change notification. Callers must pass the exact boxed type: a Long for long fields and a
	// Double for double fields.
	@Override
	public void _persistence_set(String name, Object value)
	{
		if (name == "lastValue")
		{
			// Casting to Long means an Integer value throws ClassCastException and a null value
			// throws NullPointerException on unboxing. The double branches behave the same way
			// with Double.
			this.lastValue = ((Long) value).longValue();
			return;
		}

		else if (name == "stepType")
		{
			this.stepType = ((String) value);
			return;
		}

		else if (name == "firstValue")
		{
			this.firstValue = ((Long) value).longValue();
			return;
		}

		else if (name == "mode3")
		{
			this.mode3 = ((Double) value).doubleValue();
			return;
		}

		else if (name == "marginErr90")
		{
			this.marginErr90 = ((Double) value).doubleValue();
			return;
		}

		else if (name == "sampleSize")
		{
			this.sampleSize = ((Long) value).longValue();
			return;
		}

		else if (name == "stdErr")
		{
			this.stdErr = ((Double) value).doubleValue();
			return;
		}

		else if (name == "minValue")
		{
			this.minValue = ((Long) value).longValue();
			return;
		}

		else if (name == "total")
		{
			this.total = ((Long) value).longValue();
			return;
		}

		else if (name == "relativeStdErr")
		{
			this.relativeStdErr = ((Double) value).doubleValue();
			return;
		}

		else if (name == "marginErr95")
		{
			this.marginErr95 = ((Double) value).doubleValue();
			return;
		}

		else if (name == "marginErr92")
		{
			this.marginErr92 = ((Double) value).doubleValue();
			return;
		}

		else if (name == "mode2")
		{
			this.mode2 = ((Double) value).doubleValue();
			return;
		}

		else if (name == "stddev")
		{
			this.stddev = ((Double) value).doubleValue();
			return;
		}

		else if (name == "percent90")
		{
			this.percent90 = ((Double) value).doubleValue();
			return;
		}

		else if (name == "marginErr99")
		{
			this.marginErr99 = ((Double) value).doubleValue();
			return;
		}

		else if (name == "mode1")
		{
			this.mode1 = ((Double) value).doubleValue();
			return;
		}

		else if (name == "key")
		{
			// A null key is accepted here, because object-typed attributes need no unboxing.
			this.key = ((PerformanceSummaryPK) value);
			return;
		}

		else if (name == "percent92")
		{
			this.percent92 = ((Double) value).doubleValue();
			return;
		}

		else if (name == "marginErr97")
		{
			this.marginErr97 = ((Double) value).doubleValue();
			return;
		}

		else if (name == "percent95")
		{
			this.percent95 = ((Double) value).doubleValue();
			return;
		}

		else if (name == "percent75")
		{
			this.percent75 = ((Double) value).doubleValue();
			return;
		}

		else if (name == "percent97")
		{
			this.percent97 = ((Double) value).doubleValue();
			return;
		}

		else if (name == "bandwidth")
		{
			this.bandwidth = ((Long) value).longValue();
			return;
		}

		else if (name == "percent99")
		{
			this.percent99 = ((Double) value).doubleValue();
			return;
		}

		else if (name == "maxValue")
		{
			this.maxValue = ((Long) value).longValue();
			return;
		}

		else if (name == "summaryType")
		{
			this.summaryType = ((String) value);
			return;
		}

		else if (name == "median")
		{
			this.median = ((Double) value).doubleValue();
			return;
		}

		else if (name == "variance")
		{
			this.variance = ((Double) value).doubleValue();
			return;
		}

		else if (name == "mean")
		{
			this.mean = ((Double) value).doubleValue();
			return;
		}

		else if (name == "ordinal")
		{
			this.ordinal = ((Long) value).longValue();
			return;
		}

	}

	// Constructor used only by _persistence_new. It leaves every field at its Java default, which
	// matches what the no-argument constructor produces.
	public PerformanceSummary(PersistenceObject parent)
	{
	}

	// The fetch-group check runs before the field is read, so on a partially loaded entity the
	// value can be brought in before it is returned. With no fetch group the field is returned
	// directly.
	public long _persistence_get_lastValue()
	{
		if (!this._persistence_isAttributeFetched("lastValue"))
		{
			this._persistence_checkFetched("lastValue");
		}
		return this.lastValue;
	}

	// The order is fetch check, then change event, then assignment. The check makes sure the old
	// value passed to the listener is the real stored value, not an unloaded default.
	public void _persistence_set_lastValue(long lastValue)
	{
		if (!this._persistence_isAttributeFetched("lastValue"))
		{
			this._persistence_checkFetchedForSet("lastValue");
		}
		// Each call boxes with new Long, so old and new are always distinct objects. With a
		// listener attached, the event fires even when the value does not change, for example
		// setting 5 over 5.
		this._persistence_propertyChange("lastValue", new Long(this.lastValue), new Long(lastValue));
		// The field is assigned only after the listener returns. A listener that reads the field
		// sees the old value, and one that throws leaves the field unchanged.
		this.lastValue = lastValue;
	}

	public String _persistence_get_stepType()
	{
		if (!this._persistence_isAttributeFetched("stepType"))
		{
			this._persistence_checkFetched("stepType");
		}
		return this.stepType;
	}

	// For String attributes the raw references are passed to the change check. Setting the
	// identical String instance again sends no event, while an equal but distinct string does.
	public void _persistence_set_stepType(String stepType)
	{
		if (!this._persistence_isAttributeFetched("stepType"))
		{
			this._persistence_checkFetchedForSet("stepType");
		}
		this._persistence_propertyChange("stepType", this.stepType, stepType);
		this.stepType = stepType;
	}

	public long _persistence_get_firstValue()
	{
		if (!this._persistence_isAttributeFetched("firstValue"))
		{
			this._persistence_checkFetched("firstValue");
		}
		return this.firstValue;
	}

	public void _persistence_set_firstValue(long firstValue)
	{
		if (!this._persistence_isAttributeFetched("firstValue"))
		{
			this._persistence_checkFetchedForSet("firstValue");
		}
		this._persistence_propertyChange("firstValue", new Long(this.firstValue), new Long(firstValue));
		this.firstValue = firstValue;
	}

	public double _persistence_get_mode3()
	{
		if (!this._persistence_isAttributeFetched("mode3"))
		{
			this._persistence_checkFetched("mode3");
		}
		return this.mode3;
	}

	public void _persistence_set_mode3(double mode3)
	{
		if (!this._persistence_isAttributeFetched("mode3"))
		{
			this._persistence_checkFetchedForSet("mode3");
		}
		// Double attributes are boxed with Double.valueOf before being handed to the change check,
		// which compares the boxed objects by identity.
		this._persistence_propertyChange("mode3", Double.valueOf(this.mode3), Double.valueOf(mode3));
		this.mode3 = mode3;
	}

	public double _persistence_get_marginErr90()
	{
		if (!this._persistence_isAttributeFetched("marginErr90"))
		{
			this._persistence_checkFetched("marginErr90");
		}
		return this.marginErr90;
	}

	public void _persistence_set_marginErr90(double marginErr90)
	{
		if (!this._persistence_isAttributeFetched("marginErr90"))
		{
			this._persistence_checkFetchedForSet("marginErr90");
		}
		this._persistence_propertyChange("marginErr90", Double.valueOf(this.marginErr90), Double.valueOf(marginErr90));
		this.marginErr90 = marginErr90;
	}

	public long _persistence_get_sampleSize()
	{
		if (!this._persistence_isAttributeFetched("sampleSize"))
		{
			this._persistence_checkFetched("sampleSize");
		}
		return this.sampleSize;
	}

	public void _persistence_set_sampleSize(long sampleSize)
	{
		if (!this._persistence_isAttributeFetched("sampleSize"))
		{
			this._persistence_checkFetchedForSet("sampleSize");
		}
		this._persistence_propertyChange("sampleSize", new Long(this.sampleSize), new Long(sampleSize));
		this.sampleSize = sampleSize;
	}

	public double _persistence_get_stdErr()
	{
		if (!this._persistence_isAttributeFetched("stdErr"))
		{
			this._persistence_checkFetched("stdErr");
		}
		return this.stdErr;
	}

	public void _persistence_set_stdErr(double stdErr)
	{
		if (!this._persistence_isAttributeFetched("stdErr"))
		{
			this._persistence_checkFetchedForSet("stdErr");
		}
		this._persistence_propertyChange("stdErr", Double.valueOf(this.stdErr), Double.valueOf(stdErr));
		this.stdErr = stdErr;
	}

	public long _persistence_get_minValue()
	{
		if (!this._persistence_isAttributeFetched("minValue"))
		{
			this._persistence_checkFetched("minValue");
		}
		return this.minValue;
	}

	public void _persistence_set_minValue(long minValue)
	{
		if (!this._persistence_isAttributeFetched("minValue"))
		{
			this._persistence_checkFetchedForSet("minValue");
		}
		this._persistence_propertyChange("minValue", new Long(this.minValue), new Long(minValue));
		this.minValue = minValue;
	}

	public long _persistence_get_total()
	{
		if (!this._persistence_isAttributeFetched("total"))
		{
			this._persistence_checkFetched("total");
		}
		return this.total;
	}

	public void _persistence_set_total(long total)
	{
		if (!this._persistence_isAttributeFetched("total"))
		{
			this._persistence_checkFetchedForSet("total");
		}
		this._persistence_propertyChange("total", new Long(this.total), new Long(total));
		this.total = total;
	}

	public double _persistence_get_relativeStdErr()
	{
		if (!this._persistence_isAttributeFetched("relativeStdErr"))
		{
			this._persistence_checkFetched("relativeStdErr");
		}
		return this.relativeStdErr;
	}

	public void _persistence_set_relativeStdErr(double relativeStdErr)
	{
		if (!this._persistence_isAttributeFetched("relativeStdErr"))
		{
			this._persistence_checkFetchedForSet("relativeStdErr");
		}
		this._persistence_propertyChange("relativeStdErr", Double.valueOf(this.relativeStdErr), Double.valueOf(relativeStdErr));
		this.relativeStdErr = relativeStdErr;
	}

	public double _persistence_get_marginErr95()
	{
		if (!this._persistence_isAttributeFetched("marginErr95"))
		{
			this._persistence_checkFetched("marginErr95");
		}
		return this.marginErr95;
	}

	public void _persistence_set_marginErr95(double marginErr95)
	{
		if (!this._persistence_isAttributeFetched("marginErr95"))
		{
			this._persistence_checkFetchedForSet("marginErr95");
		}
		this._persistence_propertyChange("marginErr95", Double.valueOf(this.marginErr95), Double.valueOf(marginErr95));
		this.marginErr95 = marginErr95;
	}

	public double _persistence_get_marginErr92()
	{
		if (!this._persistence_isAttributeFetched("marginErr92"))
		{
			this._persistence_checkFetched("marginErr92");
		}
		return this.marginErr92;
	}

	public void _persistence_set_marginErr92(double marginErr92)
	{
		if (!this._persistence_isAttributeFetched("marginErr92"))
		{
			this._persistence_checkFetchedForSet("marginErr92");
		}
		this._persistence_propertyChange("marginErr92", Double.valueOf(this.marginErr92), Double.valueOf(marginErr92));
		this.marginErr92 = marginErr92;
	}

	public double _persistence_get_mode2()
	{
		if (!this._persistence_isAttributeFetched("mode2"))
		{
			this._persistence_checkFetched("mode2");
		}
		return this.mode2;
	}

	public void _persistence_set_mode2(double mode2)
	{
		if (!this._persistence_isAttributeFetched("mode2"))
		{
			this._persistence_checkFetchedForSet("mode2");
		}
		this._persistence_propertyChange("mode2", Double.valueOf(this.mode2), Double.valueOf(mode2));
		this.mode2 = mode2;
	}

	public double _persistence_get_stddev()
	{
		if (!this._persistence_isAttributeFetched("stddev"))
		{
			this._persistence_checkFetched("stddev");
		}
		return this.stddev;
	}

	public void _persistence_set_stddev(double stddev)
	{
		if (!this._persistence_isAttributeFetched("stddev"))
		{
			this._persistence_checkFetchedForSet("stddev");
		}
		this._persistence_propertyChange("stddev", Double.valueOf(this.stddev), Double.valueOf(stddev));
		this.stddev = stddev;
	}

	public double _persistence_get_percent90()
	{
		if (!this._persistence_isAttributeFetched("percent90"))
		{
			this._persistence_checkFetched("percent90");
		}
		return this.percent90;
	}

	public void _persistence_set_percent90(double percent90)
	{
		if (!this._persistence_isAttributeFetched("percent90"))
		{
			this._persistence_checkFetchedForSet("percent90");
		}
		this._persistence_propertyChange("percent90", Double.valueOf(this.percent90), Double.valueOf(percent90));
		this.percent90 = percent90;
	}

	public double _persistence_get_marginErr99()
	{
		if (!this._persistence_isAttributeFetched("marginErr99"))
		{
			this._persistence_checkFetched("marginErr99");
		}
		return this.marginErr99;
	}

	public void _persistence_set_marginErr99(double marginErr99)
	{
		if (!this._persistence_isAttributeFetched("marginErr99"))
		{
			this._persistence_checkFetchedForSet("marginErr99");
		}
		this._persistence_propertyChange("marginErr99", Double.valueOf(this.marginErr99), Double.valueOf(marginErr99));
		this.marginErr99 = marginErr99;
	}

	public double _persistence_get_mode1()
	{
		if (!this._persistence_isAttributeFetched("mode1"))
		{
			this._persistence_checkFetched("mode1");
		}
		return this.mode1;
	}

	public void _persistence_set_mode1(double mode1)
	{
		if (!this._persistence_isAttributeFetched("mode1"))
		{
			this._persistence_checkFetchedForSet("mode1");
		}
		this._persistence_propertyChange("mode1", Double.valueOf(this.mode1), Double.valueOf(mode1));
		this.mode1 = mode1;
	}

	// Same fetch-group guard as the statistics accessors, so the key itself can be treated as
	// unfetched if the fetch group omits it.
	public PerformanceSummaryPK _persistence_get_key()
	{
		if (!this._persistence_isAttributeFetched("key"))
		{
			this._persistence_checkFetched("key");
		}
		return this.key;
	}

	// Passes the old and new key objects to the change check by reference. Assigning the same
	// PerformanceSummaryPK instance again is silent.
	public void _persistence_set_key(PerformanceSummaryPK key)
	{
		if (!this._persistence_isAttributeFetched("key"))
		{
			this._persistence_checkFetchedForSet("key");
		}
		this._persistence_propertyChange("key", this.key, key);
		this.key = key;
	}

	public double _persistence_get_percent92()
	{
		if (!this._persistence_isAttributeFetched("percent92"))
		{
			this._persistence_checkFetched("percent92");
		}
		return this.percent92;
	}

	public void _persistence_set_percent92(double percent92)
	{
		if (!this._persistence_isAttributeFetched("percent92"))
		{
			this._persistence_checkFetchedForSet("percent92");
		}
		this._persistence_propertyChange("percent92", Double.valueOf(this.percent92), Double.valueOf(percent92));
		this.percent92 = percent92;
	}

	public double _persistence_get_marginErr97()
	{
		if (!this._persistence_isAttributeFetched("marginErr97"))
		{
			this._persistence_checkFetched("marginErr97");
		}
		return this.marginErr97;
	}

	public void _persistence_set_marginErr97(double marginErr97)
	{
		if (!this._persistence_isAttributeFetched("marginErr97"))
		{
			this._persistence_checkFetchedForSet("marginErr97");
		}
		this._persistence_propertyChange("marginErr97", Double.valueOf(this.marginErr97), Double.valueOf(marginErr97));
		this.marginErr97 = marginErr97;
	}

	public double _persistence_get_percent95()
	{
		if (!this._persistence_isAttributeFetched("percent95"))
		{
			this._persistence_checkFetched("percent95");
		}
		return this.percent95;
	}

	public void _persistence_set_percent95(double percent95)
	{
		if (!this._persistence_isAttributeFetched("percent95"))
		{
			this._persistence_checkFetchedForSet("percent95");
		}
		this._persistence_propertyChange("percent95", Double.valueOf(this.percent95), Double.valueOf(percent95));
		this.percent95 = percent95;
	}

	public double _persistence_get_percent75()
	{
		if (!this._persistence_isAttributeFetched("percent75"))
		{
			this._persistence_checkFetched("percent75");
		}
		return this.percent75;
	}

	public void _persistence_set_percent75(double percent75)
	{
		if (!this._persistence_isAttributeFetched("percent75"))
		{
			this._persistence_checkFetchedForSet("percent75");
		}
		this._persistence_propertyChange("percent75", Double.valueOf(this.percent75), Double.valueOf(percent75));
		this.percent75 = percent75;
	}

	public double _persistence_get_percent97()
	{
		if (!this._persistence_isAttributeFetched("percent97"))
		{
			this._persistence_checkFetched("percent97");
		}
		return this.percent97;
	}

	public void _persistence_set_percent97(double percent97)
	{
		if (!this._persistence_isAttributeFetched("percent97"))
		{
			this._persistence_checkFetchedForSet("percent97");
		}
		this._persistence_propertyChange("percent97", Double.valueOf(this.percent97), Double.valueOf(percent97));
		this.percent97 = percent97;
	}

	public long _persistence_get_bandwidth()
	{
		if (!this._persistence_isAttributeFetched("bandwidth"))
		{
			this._persistence_checkFetched("bandwidth");
		}
		return this.bandwidth;
	}

	public void _persistence_set_bandwidth(long bandwidth)
	{
		if (!this._persistence_isAttributeFetched("bandwidth"))
		{
			this._persistence_checkFetchedForSet("bandwidth");
		}
		this._persistence_propertyChange("bandwidth", new Long(this.bandwidth), new Long(bandwidth));
		this.bandwidth = bandwidth;
	}

	public double _persistence_get_percent99()
	{
		if (!this._persistence_isAttributeFetched("percent99"))
		{
			this._persistence_checkFetched("percent99");
		}
		return this.percent99;
	}

	public void _persistence_set_percent99(double percent99)
	{
		if (!this._persistence_isAttributeFetched("percent99"))
		{
			this._persistence_checkFetchedForSet("percent99");
		}
		this._persistence_propertyChange("percent99", Double.valueOf(this.percent99), Double.valueOf(percent99));
		this.percent99 = percent99;
	}

	public long _persistence_get_maxValue()
	{
		if (!this._persistence_isAttributeFetched("maxValue"))
		{
			this._persistence_checkFetched("maxValue");
		}
		return this.maxValue;
	}

	public void _persistence_set_maxValue(long maxValue)
	{
		if (!this._persistence_isAttributeFetched("maxValue"))
		{
			this._persistence_checkFetchedForSet("maxValue");
		}
		this._persistence_propertyChange("maxValue", new Long(this.maxValue), new Long(maxValue));
		this.maxValue = maxValue;
	}

	public String _persistence_get_summaryType()
	{
		if (!this._persistence_isAttributeFetched("summaryType"))
		{
			this._persistence_checkFetched("summaryType");
		}
		return this.summaryType;
	}

	public void _persistence_set_summaryType(String summaryType)
	{
		if (!this._persistence_isAttributeFetched("summaryType"))
		{
			this._persistence_checkFetchedForSet("summaryType");
		}
		this._persistence_propertyChange("summaryType", this.summaryType, summaryType);
		this.summaryType = summaryType;
	}

	public double _persistence_get_median()
	{
		if (!this._persistence_isAttributeFetched("median"))
		{
			this._persistence_checkFetched("median");
		}
		return this.median;
	}

	public void _persistence_set_median(double median)
	{
		if (!this._persistence_isAttributeFetched("median"))
		{
			this._persistence_checkFetchedForSet("median");
		}
		this._persistence_propertyChange("median", Double.valueOf(this.median), Double.valueOf(median));
		this.median = median;
	}

	public double _persistence_get_variance()
	{
		if (!this._persistence_isAttributeFetched("variance"))
		{
			this._persistence_checkFetched("variance");
		}
		return this.variance;
	}

	public void _persistence_set_variance(double variance)
	{
		if (!this._persistence_isAttributeFetched("variance"))
		{
			this._persistence_checkFetchedForSet("variance");
		}
		this._persistence_propertyChange("variance", Double.valueOf(this.variance), Double.valueOf(variance));
		this.variance = variance;
	}

	public double _persistence_get_mean()
	{
		if (!this._persistence_isAttributeFetched("mean"))
		{
			this._persistence_checkFetched("mean");
		}
		return this.mean;
	}

	public void _persistence_set_mean(double mean)
	{
		if (!this._persistence_isAttributeFetched("mean"))
		{
			this._persistence_checkFetchedForSet("mean");
		}
		this._persistence_propertyChange("mean", Double.valueOf(this.mean), Double.valueOf(mean));
		this.mean = mean;
	}

	public long _persistence_get_ordinal()
	{
		if (!this._persistence_isAttributeFetched("ordinal"))
		{
			this._persistence_checkFetched("ordinal");
		}
		return this.ordinal;
	}

	public void _persistence_set_ordinal(long ordinal)
	{
		if (!this._persistence_isAttributeFetched("ordinal"))
		{
			this._persistence_checkFetchedForSet("ordinal");
		}
		this._persistence_propertyChange("ordinal", new Long(this.ordinal), new Long(ordinal));
		this.ordinal = ordinal;
	}

	// The provider's cached id, read and written by _persistence_getId/_persistence_setId and
	// cleared after cloning. Transient, so not serialized.
	protected transient Object _persistence_primaryKey;

	// The listener that receives change events from the setters. While it is null, the setters
	// assign without notifying anyone.
	protected transient PropertyChangeListener _persistence_listener;

	// Excluded from JPA mapping and XML binding but not marked with the transient keyword. Unlike
	// the other bookkeeping fields, it is written out with Java serialization.
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;

	// A flag the provider sets and reads through the accessors below. Nothing else in this class
	// consults it.
	protected transient boolean _persistence_shouldRefreshFetchGroup;

	// The session that loaded or manages this instance. It is cleared on clone and, being
	// transient, is lost on serialization.
	protected transient Session _persistence_session;

	@Override
	public PropertyChangeListener _persistence_getPropertyChangeListener()
	{
		return _persistence_listener;
	}

	@Override
	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener)
	{
		_persistence_listener = listener;
	}

	// Central change hook used by every _persistence_set_ accessor. With no listener it does
	// nothing.
	public void _persistence_propertyChange(String name, Object oldValue, Object newValue)
	{
		if (this._persistence_listener != null)
		{
			// This is a reference comparison, not equals. It suppresses an event only when the
			// very same object is passed as old and new.
			if (oldValue != newValue)
			{
				// The event names the Java attribute, such as "mean", with this entity as source.
				// That name is what the listener uses to find the changed mapping.
				this._persistence_listener.propertyChange(new PropertyChangeEvent(this, name, oldValue, newValue));
			}
		}
	}

	@Override
	public Session _persistence_getSession()
	{
		return _persistence_session;
	}

	@Override
	public void _persistence_setSession(Session session)
	{
		_persistence_session = session;
	}

	// A null fetch group means the entity is treated as fully loaded. See
	// _persistence_isAttributeFetched.
	@Override
	public FetchGroup _persistence_getFetchGroup()
	{
		return _persistence_fetchGroup;
	}

	@Override
	public void _persistence_setFetchGroup(FetchGroup fetchGroup)
	{
		_persistence_fetchGroup = fetchGroup;
	}

	@Override
	public boolean _persistence_shouldRefreshFetchGroup()
	{
		return _persistence_shouldRefreshFetchGroup;
	}

	@Override
	public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup)
	{
		_persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
	}

	// The body is empty, so a request to reset the fetch group has no effect on this class's
	// state.
	@Override
	public void _persistence_resetFetchGroup()
	{
	}

	// Gatekeeper for all the per-attribute accessors. For example, with a fetch group containing
	// only "key" and "mean", "mean" returns true and "median" returns false. With no fetch group,
	// every name returns true.
	@Override
	public boolean _persistence_isAttributeFetched(String attribute)
	{
		return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attribute);
	}

	// Repeats the fetched test, so calling it for an attribute already fetched does nothing.
	// Otherwise it hands this entity and the attribute name to EntityManagerImpl to deal with the
	// unfetched read.
	public void _persistence_checkFetched(String attribute)
	{
		if (!this._persistence_isAttributeFetched(attribute))
		{
			EntityManagerImpl.processUnfetchedAttribute(this, attribute);
		}

	}

	// Write-side counterpart of _persistence_checkFetched. It delegates to the ForSet variant of
	// EntityManagerImpl's handler, so a setter can be treated differently from a getter on an
	// unfetched attribute.
	public void _persistence_checkFetchedForSet(String attribute)
	{
		if (!this._persistence_isAttributeFetched(attribute))
		{
			EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
		}

	}

	// Rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The unchecked cast disappears at run time, so this throws the original object untouched.
		// The declared RuntimeException return type exists only so callers can write throw
		// rethrow(t). The method never actually returns.
		throw (T) thrown;
	}
}
