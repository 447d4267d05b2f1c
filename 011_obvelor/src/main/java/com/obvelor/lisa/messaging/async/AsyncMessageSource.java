/*
 * A message source that async receivers attach to with addAsyncReceiver and detach from with
 * removeAsyncReceiver; TYPE names its asset type.
 */
package com.obvelor.lisa.messaging.async;

public interface AsyncMessageSource<M, D> {
    public static final String TYPE = "com.obvelor.lisa.messaging.asset.AsyncMessageSource";

    public void addAsyncReceiver(AsyncMessageReceiver<M, D> receiver);
    public void removeAsyncReceiver(AsyncMessageReceiver<M, D> receiver);

}
