/*
 * Contract between message stores and one waiter: stores report new messages, the waiter marks
 * which store it waits on, and two flags tune interruption.
 */
package com.obvelor.lisa.messaging.async;

public interface AsyncMessageControl<M,D> {

    boolean notifyNewMessage(AsyncMessageStore<M,D> messageStore);
    boolean wasNotifiedBy(AsyncMessageStore<M,D> messageStore);
    boolean startWaiting(AsyncMessageStore<M,D> messageStore);
    boolean checkWaiting(AsyncMessageStore<M,D> messageStore);
    void stopWaiting(AsyncMessageStore<M,D> messageStore);

    boolean isInterruptible();
    void setInterruptible(boolean interruptible);
    boolean isNonInterrupting();
    void setNonInterrupting(boolean nonInterrupting);

}
