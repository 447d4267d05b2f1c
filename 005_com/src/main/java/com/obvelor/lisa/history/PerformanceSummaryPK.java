/*
 * An embeddable composite key for a performance summary, made of a staging unique id, a step name
 * and a one-character summary type. equals and hashCode compare all three fields by value. Setters
 * route through the _persistence_set methods, which notify any attached PropertyChangeListener
 * before assigning. Getters read fields directly, since this class has no fetch-group checks.
 * Before insert or update, prePersist passes stepName and summaryType through
 * JpaUtil.MakeSafeLength with their column lengths. stagingUnique does not go through that helper.
 */
package com.obvelor.lisa.history;

import com.obvelor.lisa.utils.JpaUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;

@Embeddable
public class PerformanceSummaryPK
        implements Serializable, Cloneable, PersistenceWeaved, PersistenceObject,
        ChangeTracker, PersistenceWeavedChangeTracking
{
    /**
     * This field and stepName are package-private, so code in this package can assign them
     * directly and skip change tracking.
     */
    @Column( name="STAGING_UNIQUE",
        length=50 )
    String stagingUnique;

    @Column( name="STEP_NAME",
        length=255 )
    String stepName;

    @Column( name="SUMMARY_TYPE",
        length=1 )
    private String summaryType;

    static final long  serialVersionUID = 6654400636002595980L;

    /**
     * JPA needs this no-arg constructor; all three fields start null.
     */
    public PerformanceSummaryPK() {
    }

    public PerformanceSummaryPK(String stagingUnique,
            String stepName,
            String summaryType) {

        this.stagingUnique = stagingUnique;
        this.stepName = stepName;
        this.summaryType = summaryType;
    }

    public String getStagingUnique() {
        return stagingUnique;
    }

    public void setStagingUnique(String stagingUnique) {
        this._persistence_set_stagingUnique(stagingUnique);
    }

    public String getStepName() {
        return stepName;
    }

    public void setStepName(String stepName) {
        this._persistence_set_stepName(stepName);
    }

    public String getSummaryType() {
        return summaryType;
    }

    public void setSummaryType(String summaryType) {
        this._persistence_set_summaryType(summaryType);
    }

    /**
     * getClass comparison means a subclass instance never equals this class. The fields are
     * compared with null-safe equals, so two null stepNames match.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (this.getClass() != o.getClass())) {
            return false;
        }

        PerformanceSummaryPK that = (PerformanceSummaryPK) o;

        if (stagingUnique != null ? !stagingUnique.equals(that.stagingUnique)
                : that.stagingUnique != null) {
            return false;
        }
        if (stepName != null ? !stepName.equals(that.stepName)
                : that.stepName != null) {
            return false;
        }
        if (summaryType != null ? !summaryType.equals(that.summaryType)
                : that.summaryType != null) {
            return false;
        }
        return true;
    }

    /**
     * Combines the fields with multiplier 31, treating null as 0. For example, stagingUnique "A"
     * alone gives 65, then 31*65 = 2015, then 31*2015 = 62465. If prePersist changes a field, the
     * hash and equality change with it.
     */
    public int hashCode() {
        int result;
        result = (stagingUnique != null ? stagingUnique.hashCode() : 0);
        result = (31 * result) + (stepName != null ? stepName.hashCode() : 0);
        result =
                (31 * result)
                        + (summaryType != null ? summaryType.hashCode() : 0);
        return result;
    }

    /**
     * Routing through the tracked setters lets a listener see any value that MakeSafeLength
     * replaces.
     */
    @PrePersist
    @PreUpdate
    private void prePersist() {
        _persistence_set_stepName(JpaUtil.MakeSafeLength(stepName,
            255));
        _persistence_set_summaryType(JpaUtil.MakeSafeLength(summaryType,
            1));
    }
    /* Code weaved for changetracking */
    protected transient PropertyChangeListener _persistence_listener;

    /**
     * The argument is ignored and every field stays null; _persistence_new uses this constructor.
     */
    public PerformanceSummaryPK(PersistenceObject obj) {
    }

    public PropertyChangeListener _persistence_getPropertyChangeListener() {
        return _persistence_listener;
    }

    public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
        this._persistence_listener = listener;
    }

    /**
     * Fires only when a listener is set and old and new are different references; equal but
     * distinct strings still fire.
     */
    public void _persistence_propertyChange(String property, Object oldValue, Object newValue) {
        if ((this._persistence_listener != null) && (oldValue != newValue)) {
            this._persistence_listener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
        }
    }

    /**
     * Clears only the listener, since the listener is the only persistence state this class holds.
     */
    public Object _persistence_post_clone() {
        this._persistence_listener = null;
        return this;
    }

    public Object _persistence_shallow_clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException exception) {
            throw sneakyThrow(exception);
        }
    }

    public Object _persistence_new(PersistenceObject obj) {
        return new PerformanceSummaryPK(obj);
    }

    /**
     * Names are matched by reference, as in the entity's version; unmatched names return null.
     */
    public Object _persistence_get(String member) {
        if (member == "stagingUnique") {
            return this.stagingUnique;
        } else if (member == "stepName") {
            return this.stepName;
        } else if (member == "summaryType") {
            return this.summaryType;
        }
        return null;
    }

    /**
     * Assigns directly with no change event; a non-String value throws ClassCastException, and
     * unmatched names are ignored.
     */
    public void _persistence_set(String member, Object value) {
        if (member == "stagingUnique") {
            this.stagingUnique = (String) value;
        } else if (member == "stepName") {
            this.stepName = (String) value;
        } else if (member == "summaryType") {
            this.summaryType = (String) value;
        }
    }

    public String _persistence_get_stagingUnique() {
        return this.stagingUnique;
    }

    /**
     * Notifies before assigning, so the event carries the previous value.
     */
    public void _persistence_set_stagingUnique(String newValue) {
        _persistence_propertyChange("stagingUnique", this.stagingUnique, newValue);
        this.stagingUnique = newValue;
    }

    public String _persistence_get_stepName() {
        return this.stepName;
    }

    public void _persistence_set_stepName(String newValue) {
        _persistence_propertyChange("stepName", this.stepName, newValue);
        this.stepName = newValue;
    }

    public String _persistence_get_summaryType() {
        return this.summaryType;
    }

    public void _persistence_set_summaryType(String newValue) {
        _persistence_propertyChange("summaryType", this.summaryType, newValue);
        this.summaryType = newValue;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
