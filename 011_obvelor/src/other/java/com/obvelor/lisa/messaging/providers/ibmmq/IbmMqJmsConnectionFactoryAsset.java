/*
 * Ties the shared IBM MQ connection factory asset base to the plain JMS ConnectionFactory type and
 * reports it as the asset type.
 */
package com.obvelor.lisa.messaging.providers.ibmmq;

import javax.jms.ConnectionFactory;

public class IbmMqJmsConnectionFactoryAsset extends AbstractIbmMqJmsConnectionFactoryAsset<ConnectionFactory> {
    public static final String TAG = "IbmMqJmsConnectionFactory";

    @Override
    public Class<? extends ConnectionFactory> getAssetType() {
        return ConnectionFactory.class;
    }
}
