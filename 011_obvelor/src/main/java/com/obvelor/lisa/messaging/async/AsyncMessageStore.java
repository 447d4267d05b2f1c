/*
 * Store that async messages are fetched from: take and poll each return a message for an optional
 * control, poll takes a timeout, and interruptPoll targets a given control.
 */
package com.obvelor.lisa.messaging.async;

import com.obvelor.lisa.test.LisaException;

import javax.annotation.Nullable;

public interface AsyncMessageStore<M, D> {
    public static final String TYPE = "com.obvelor.lisa.messaging.asset.AsyncMessageStore";

    public AsyncMessage<M, D> take(@Nullable AsyncMessageControl<M, D> control) throws LisaException;
    public AsyncMessage<M, D> poll(@Nullable AsyncMessageControl<M, D> control, long timeout) throws LisaException;
    public void interruptPoll(AsyncMessageControl<M, D> control);
    
}
