package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.asset.AbstractAsset;
import com.obvelor.lisa.asset.AbstractSpecRuntimeAsset;
import com.obvelor.lisa.asset.Asset;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Abstract JMS Domain aware Asset. Provides standard constructors, copyTo and getters
 *
 * @param <C> Destination or ConnectionFactory
 */
public abstract class AbstractJmsDomainAwareAsset<C> extends AbstractSpecRuntimeAsset<C> implements JmsDomainAwareAsset<C> {

    /** Represents the Domains supported by this asset */
    protected Set<JmsDomain> supportedDomains;

    /**
     * Runtime Domain. This value is set by setRuntimeDomain(). Transient prevents it from
     * persisting.
     */
    private transient JmsDomain runtimeDomain;

    /**
     * Used to retrieve the JMS parameter asset that this Asset contains.
     *
     * @return an Asset
     */
    protected abstract Asset<?> getParameterDomainAwareAsset();

    /**
     * Constructor
     *
     * @param dom  the domains
     */
    public AbstractJmsDomainAwareAsset(JmsDomain... dom) {
        // With no domains given, the empty set is immutable, and setRuntimeDomain then rejects
        // every domain except one equal to the current runtime domain.
        supportedDomains = dom.length == 0 ? Collections.<JmsDomain>emptySet() : new HashSet<>(Arrays.asList(dom));
    }

    /**
     * Helper method that copies data in the fields of this class to
     * the copy.
     *
     * @param clone the clone
     * @return the asset that was copied to
     */
    protected AbstractAsset<C> copyTo(AbstractJmsDomainAwareAsset<C> clone) {
        // The set is shared with the clone, not copied, so changes to it show in both.
        clone.supportedDomains = supportedDomains;
        clone.runtimeDomain = runtimeDomain;

        return super.copyTo(clone);
    }

    /**
     * Returns the Domain supported
     *
     * @return s set of JmsDomains
     */
    public Set<JmsDomain> getSupportedDomains() {
        return supportedDomains;
    }


    /**
     * Sets the Domain for this Asset. The supportedDomain
     * field should be consulted. The runtime Domain can only be changed
     * while it is null or the COMMON value.
     *
     * @param domain sets the domain for this asset
     * @return boolean indicating success/failure
     */
    public boolean setRuntimeDomain(JmsDomain domain) {

        // Re-setting the same domain succeeds even when it is not in the supported set and without
        // asking the parameter asset.
        if (domain == runtimeDomain) {
            return true;
        }

        // Check if the domain is supported and
        // setting the domain does not result in changing it.
        // The only acceptable values are: A null value indicating lack of
        // initialization. Or the common Domain indicating compatibility.
        if (!supportedDomains.contains(domain)
                        || (runtimeDomain != null && runtimeDomain != JmsDomain.COMMON && runtimeDomain != domain)) {
            return false;
        }

        // Verify that the parameter asset supports
        // this domain. The getParameterDomainAwareAsset can be null, and in that case
        // the check should return positive.
        if (!checkDomainSupportedByParameter(domain)) {
            return false;
        }

        runtimeDomain = domain;
        return true;
    }


    /**
     * This method checks if the parameter asset
     * does support the specified domain.
     *
     * @param domain an Enum
     *
     * @return a boolean
     */
    protected boolean checkDomainSupportedByParameter(JmsDomain domain) {
        Asset<?> parameter = getParameterDomainAwareAsset();
        // A parameter that is null or not domain aware never blocks the change.
        if (parameter instanceof JmsDomainAwareAsset) {
            return ((JmsDomainAwareAsset<?>) parameter).setRuntimeDomain(domain);
        }
        return true;
    }

    /**
     * Returns the runtime Domain that this Asset has been 'set' to
     * at runtime
     *
     * @return the RuntimeDomain
     */
    protected JmsDomain getRuntimeDomain() {
        return runtimeDomain;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        AbstractJmsDomainAwareAsset<?> that = (AbstractJmsDomainAwareAsset<?>) o;
        if (!supportedDomains.equals(that.supportedDomains)) {
            return false;
        }
        // Enum constants are singletons, so reference comparison is enough.
        if (runtimeDomain != that.runtimeDomain) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The supported domains are left out of the hash. Objects that are equal still hash the
        // same, since equality also requires equal runtime domains.
        int hashcode = super.hashCode();
        hashcode = 31 * hashcode + (runtimeDomain != null ? runtimeDomain.hashCode() : 0);
        return hashcode;
    }
}
