package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.asset.PortableAsset;

import javax.jms.Destination;

/**
 * JMS asset which is a destination; tells whether it is a topic and
 * whether it is temporary.
 *
 * @param <D> the destination type
 */
public interface JmsDestinationAsset<D extends Destination> extends PortableAsset<D>{
    /**
     * @return whether this is a topic
     */
    boolean isTopic();

    /**
     * @return whether this is a temp destination
     */
    boolean isTemp();

}
