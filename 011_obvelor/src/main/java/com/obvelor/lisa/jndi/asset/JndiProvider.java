package com.obvelor.lisa.jndi.asset;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.spec.SpecPayloadMap;
import com.obvelor.lisa.test.LisaException;

import javax.annotation.Nullable;
import javax.naming.Context;

/**
 * Describes one JNDI provider: its URL format, its fields, how its environment is checked and how
 * its names are discovered.
 */
public interface JndiProvider {
	String getUrlFormat(String serverLocation);

	SpecPayloadMap<?, ?> getFieldListSpec(String urlFormat);

	/**
	 * Performs checking to ensure the environment parameters set for the InitialContext make sense
	 * and are correct enough to possibly result in a successful connection. If there is a problem
	 * it should throw an exception indicating the exact problem.
	 *
	 * @param urlFormat Which JNDI variant is being used
	 * @param progress  The user interface for cancelling and reporting progress
	 */
	void verifyEnvironment(String urlFormat, @Nullable ProgressCallback progress) throws LisaException;

	/**
	 * Reports whether the provider's naming is flat, which callers can use to decide how to browse
	 * names.
	 */
	boolean isFlat();

	/**
	 * The context passed in is already open, and InterruptedException lets a discovery be
	 * cancelled while it runs.
	 */
	boolean runCustomDiscovery(AssetContext context, ProgressCallback progress, Context jndiContext, JndiInitialContextAsset jndiInitialContextAsset) throws LisaException, InterruptedException;
}
