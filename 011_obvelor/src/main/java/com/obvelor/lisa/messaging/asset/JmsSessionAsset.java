/*
 * Defines a session asset that covers every JMS domain and that the framework can set up by itself
 * from one connection asset. Auto-configuration takes the first parameter as the connection and
 * stores it. deepClone passes a new instance of this class through copyTo.
 */
package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AutoConfigurableAssetClass;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AutoConfigurableAsset;
import com.obvelor.lisa.test.LisaException;

import java.util.List;

import javax.jms.Connection;
import javax.jms.Session;

@AssetClass(
		tag=JmsSessionAsset.TAG,
		type="javax.jms.Session",
		categoryI18N="com.obvelor.lisa.messaging.ModuleMessaging#asset.category.jms",
		typeI18N="com.obvelor.lisa.messaging.ModuleMessaging#asset.type.jms.session",
		classI18N="com.obvelor.lisa.messaging.ModuleMessaging#asset.class.jms.session",
		descriptionI18N="com.obvelor.lisa.messaging.ModuleMessaging#asset.desc.jms.session"
)
@AutoConfigurableAssetClass(parameterTypes="javax.jms.Connection")
/**
 * A JMS Session asset (session based)
 */
public class JmsSessionAsset extends AbstractJmsSessionAsset<Session> implements AutoConfigurableAsset<Session> {

    @NonNls
	public static final String TAG = "SessionFromConnection";

	public JmsSessionAsset() {
		super(JmsDomain.ALL);
	}

	public Asset<Session> deepClone() {
		return copyTo(new JmsSessionAsset());
	}

	@Override
	public boolean autoConfigure(AssetContext context, List<Asset<?>> assetParameters) throws LisaException {
		// Only the first entry is used, which matches the single Connection parameter type
		// declared on the class. An empty list throws IndexOutOfBoundsException, and the cast is
		// unchecked, so a non-connection asset is not rejected here.
		setConnectionAsset((Asset<? extends Connection>) assetParameters.get(0));
		return true;
	}

}
