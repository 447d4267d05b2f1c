/*
 * Contract for message payloads, where M is the message type and D the destination type. It
 * exposes the body as a nested payload, the reply-to and destination assets, an id, and a
 * timestamp.
 */
package com.obvelor.lisa.messaging.asset.payload;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.test.LisaException;

public interface MessagePayload<M, D> extends Payload<M> {
   String getId();

   Payload<?> getInnerPayload();

   void setInnerPayload(AssetContext context, Object innerPayload, Convertible.ConvertibleCallback callback) throws LisaException;

   Asset<? extends D> getReplyToAsset();

   void setReplyToAsset(Asset<? extends D> replyToAsset);

   void setReplyToAssetAutomatic();

   Asset<? extends D> getDestinationAsset();

   long getTimestamp();
}
