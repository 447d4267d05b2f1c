/*
 * Looks up a named object through a JNDI context that another asset supplies, for owners that hand
 * this job to a delegate. createInstance opens the context asset through the asset runtime,
 * resolves the lookup name, and returns the typed result. Progress runs from 0 to 0.5 while the
 * context opens and ends at 1 when it closes. The context is closed afterwards unless retention
 * was switched on. The getters expose both specs so owners can edit them.
 */
package com.obvelor.lisa.jndi.asset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.jms.JndiUtils;
import com.obvelor.lisa.jndi.ModuleJndi;
import com.obvelor.lisa.test.LisaException;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class JndiLookupAssetDelegate {
	@NonNls private static final String TAG_CONTEXT = "Context";
	@NonNls public static final String TAG_NAME = "Name";

	private final SpecPayload<String> lookupName;
	/**
	 * Built from the static spec below when each instance is constructed; the class's static
	 * initialisation finishes before any instance exists, so the later declaration is already set.
	 */
	private final SpecAsset<Context> jndiContextAsset = ASSET_SPEC_CONTEXT.cloneMetaData();
	/**
	 * Defaults to false, so each createInstance call closes its context after the lookup.
	 */
	private boolean retainJndiContextInstance;

	private static final SpecAsset<Context> ASSET_SPEC_CONTEXT = 
			new SpecAsset<Context>(
					TAG_CONTEXT,
					ModuleJndi.resources.get("asset.type.jndi.context"),
					ModuleJndi.resources.get("autogen.jndi.asset.JndiLookupAssetDelegate.str.3"),
					Spec.CATEGORY_BASIC,
					true,
					"javax.naming.Context")
	;

	public JndiLookupAssetDelegate(SpecPayload<String> lookupName) {
		this.lookupName = lookupName;
	}

	public void setRetainJndiContextInstance(boolean retainJndiContextInstance) {
		this.retainJndiContextInstance = retainJndiContextInstance;
	}

	public <C> C createInstance(AssetContext context, Class<C> expectedClass, ProgressCallback progress)
			throws LisaException {
		// Opening the context is mapped onto the first half of the progress range, 0 to 0.5.
		Context jndiContext = (Context) context.getAssetRuntime().openAsset(context, getJndiContextAsset(), ProgressUtils.wrap(progress, 0d, 0.5d));
		try {
			try {
				// The name is resolved against the asset context, so its value can differ from one
				// run to the next.
				String lookupName = this.lookupName.getValueInstance(context);
				// progress may be null when there is no interactive caller.
				if (progress != null) {
					progress.setDeterminate(0.5d);
					progress.setStatus(ModuleJndi.resources.get("autogen.jndi.asset.JndiLookupAssetDelegate.str.6", lookupName));
				}
				return JndiUtils.lookupWithExpectedType(jndiContext, lookupName, expectedClass);
			} catch (NameNotFoundException e) {
				throw new LisaException(ModuleJndi.resources.get("autogen.jndi.asset.JndiLookupAssetDelegate.str.0",  this.lookupName, AssetUtils.getAssetName(context, getJndiContextAsset())), e);
			} catch (NamingException e) {
				throw new LisaException(ModuleJndi.resources.get("autogen.jndi.asset.JndiLookupAssetDelegate.str.1",  this.lookupName, AssetUtils.getAssetName(context, getJndiContextAsset())), e);
			}
		} finally {
			// Inside finally, so the context is also closed when the lookup throws.
			if (!retainJndiContextInstance) {
				context.getAssetRuntime().closeAsset(context, getJndiContextAsset(), jndiContext, ProgressUtils.wrap(progress, 1d, 1d));
			}
		}
	}

	public SpecAsset<Context> getJndiContextSpecParameter() {
		return jndiContextAsset;
	}

	public Asset<? extends Context> getJndiContextAsset() {
		return jndiContextAsset.getValue();
	}

	public void setJndiContextAsset(Asset<? extends Context> jndiContextAsset) {
		this.jndiContextAsset.setValue(jndiContextAsset);
	}

	public SpecPayload<String> getLookupNameSpecParameter() {
		return lookupName;
	}

	/**
	 * Returns the stored value without an asset context, unlike the resolved name that
	 * createInstance uses.
	 */
	public String getLookupName() {
		return lookupName.getValueInstance();
	}

	public void setLookupName(String lookupName) {
		this.lookupName.setValueInstance(lookupName);
	}

	/**
	 * Combines the stored lookup name with the name of the context asset.
	 */
	public String generateName(AssetContext context) {
		return ModuleJndi.resources.get("autogen.jndi.asset.JndiLookupAssetDelegate.str.2",
			lookupName.getValueInstance(),
			AssetUtils.getAssetName(context,
					jndiContextAsset.getValue()));
	}
}
