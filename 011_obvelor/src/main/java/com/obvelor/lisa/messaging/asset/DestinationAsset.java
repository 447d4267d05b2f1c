package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.asset.Asset;
import javax.jms.Destination;

/**
 * Part of the "asset model" for the messaging project: each transport or object type supplies its own
 * asset classes holding the state needed to recreate a previously defined messaging object.
 *
 * This interface defines the methods required for a messaging destination such as a JMS Destination.
 *
 * @param <D> the destination type described by the asset
 */

public interface DestinationAsset<D extends Destination>
        extends Asset<D> {

    /**
     * True when the described destination is temporary.
     */
    boolean isTemp();

}
