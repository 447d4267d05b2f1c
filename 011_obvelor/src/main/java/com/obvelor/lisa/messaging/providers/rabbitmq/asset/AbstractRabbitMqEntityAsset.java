/*
 * Base for assets whose runtime value is a RabbitMQ entity of type T. Each instance clones its own
 * channel spec from RabbitMqAssetConstants.SPEC_CHANNEL, and subclasses read or set it through
 * getChannel and setChannel.
 */
package com.obvelor.lisa.messaging.providers.rabbitmq.asset;

import com.obvelor.lisa.asset.AbstractSpecRuntimeAsset;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.rabbitmq.client.Channel;

/**
 * Base for all rabbitMQ entity assets.
 */
public abstract class AbstractRabbitMqEntityAsset<T> extends AbstractSpecRuntimeAsset<T> {

    /** Communication channel */
    protected final SpecAsset<Channel> channel = RabbitMqAssetConstants.SPEC_CHANNEL.cloneMetaData();

    /**
     * Returns the channel asset held by the spec, not a Channel itself.
     */
    public Asset<? extends Channel> getChannel() {
        return channel.getValue();
    }

    public void setChannel(Asset<? extends Channel> channel) {
        this.channel.setValue(channel);
    }

}
