package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.asset.Asset;

import java.util.Set;

/**
 * Represents a JMS asset that can run in a certain domain (Queue|Topic).
 */
public interface JmsDomainAwareAsset <C> extends Asset<C> {
	Set<JmsDomain> getSupportedDomains();
	/**
	 * Returns a boolean so that implementations can report whether they accepted the domain.
	 */
	boolean setRuntimeDomain(JmsDomain domain);
}
