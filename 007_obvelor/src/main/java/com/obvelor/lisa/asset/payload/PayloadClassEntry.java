package com.obvelor.lisa.asset.payload;

import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.TypeModelClassEntry;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset.payload.PayloadClassInfo;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.GraphUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Represents an entry for a payload class. Holds the search ordering
 * (searchThisAfter/searchThisBefore) and the {@link PayloadClassUsage}s of the
 * class, detecting {@link PayloadClassUsage#PORTABLE} and
 * {@link PayloadClassUsage#CONVERTIBLE} from the implemented interfaces.
 */
public class PayloadClassEntry extends TypeModelClassEntry<Payload<?>> implements GraphUtils.BeforeAfter {

    /**
     * Names of the payload classes that this class must be searched after.
     */
    private final Set<String> searchThisAfter;

    /**
     * Names of the payload classes that this class must be searched before. This set is the mirror
     * of searchThisAfter.
     */
    private final Set<String> searchThisBefore;

    /**
     * The category(s) that this payload should be included in when looking for
     * a payload.
     * @see PayloadClassUsage
     */
    private final Set<PayloadClassUsage> usages;

    /**
     * Loads the {@link PayloadClassInfo} loading the category, searchThisAfter,
     * and searchThisBefore properties
     * 
     * @param info
     *            the information from the annotations
     * @throws com.obvelor.lisa.test.LisaException
     *             thrown if there was a problem during load
     */
    public PayloadClassEntry(final PayloadClassInfo info) throws LisaException {
        super(info);

        // Save the custom values
		this.searchThisAfter = info.getSearchThisAfter() == null ? Collections.<String> emptySet()
				: new HashSet<String>(Arrays.asList(info.getSearchThisAfter()));

		// A null array becomes an immutable empty set. A non-null array is copied into a new
		// HashSet, which also drops duplicate names.
		this.searchThisBefore = info.getSearchThisBefore() == null ? Collections.<String> emptySet()
				: new HashSet<String>(Arrays.asList(info.getSearchThisBefore()));

		// This set must stay mutable, even when no usages were given, because detectUsage below
		// may add to it. An empty immutable set would fail at that point.
		this.usages = info.getUsages() == null ? new HashSet<PayloadClassUsage>(2)
				: new HashSet<PayloadClassUsage>(Arrays.asList(info.getUsages()));

		// Detect the interfaces
		detectUsage(this.usages, PayloadClassUsage.PORTABLE, PortablePayload.class);
		// Usages implied by the interfaces the class implements are added to those declared in the
		// annotation, so one need not be declared when the other is present.
		detectUsage(this.usages, PayloadClassUsage.CONVERTIBLE, ConvertiblePayload.class);
    }

    /**
     * Copy constructor; shares the ordering and usage sets of the base entry.
     * 
     * @param base
     *            base {@link PayloadClassEntry}
     */
    public PayloadClassEntry(final PayloadClassEntry base) {
        super(base);

		this.searchThisAfter = base.searchThisAfter;
		this.searchThisBefore = base.searchThisBefore;
		// The sets are shared, not copied. A change made through one entry's getters is also seen
		// by the other entry.
		this.usages = base.usages;
    }

    /**
     * A payload class is internal if it is marked
     * {@link PayloadClassUsage#SELECT_SPECIFIC} or has no usages at all.
     * 
     * @return {@inheritDoc}
     */
    @Override
    public boolean isInternal() {
        // A class with no declared or detected usage is also treated as internal, so it never
        // appears in general searches.
        return this.usages.contains(PayloadClassUsage.SELECT_SPECIFIC)
                // OR no usage specified
                || this.usages.isEmpty();
    }

    /**
     * Lists the payload class names that this needs to be searched after.
     * 
     * @return the payload class names that this needs to be searched after.
     */
    public Set<String> getSearchThisAfter() {
        return this.searchThisAfter;
    }

    /**
     * Lists the payload class names that this needs to be searched before.
     * 
     * @return The payload class names that this needs to be searched before.
     */
    public Set<String> getSearchThisBefore() {
        return this.searchThisBefore;
    }

    /**
     * The categories this class falls under.
     * 
     * @return The categories this class falls under.
     */
    public Set<PayloadClassUsage> getUsages() {
        return this.usages;
    }

	/** {@inheritDoc} */
	@Override
	public String getOrderName() {
		// The class name is the key that other entries' after/before sets refer to when the graph
		// is ordered.
		return getTypeModelClass().getName();
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getOrderThisAfter() {
		return this.searchThisAfter;
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getOrderThisBefore() {
		return this.searchThisBefore;
	}

    /** {@inheritDoc} */
    @Override
	public boolean equals(final Object obj) {
        // Ordering and usages are left out of equality on purpose, so it rests on the base entry
        // alone. This override only spells out that choice.
        return super.equals(obj);
    }

    /** {@inheritDoc} */
    @Override
	public int hashCode() {
        return super.hashCode();
    }

}
