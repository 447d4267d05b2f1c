package com.obvelor.lisa.messaging.async;

/**
 * Interface for objects that can put new messages.
 * This interface is actually used for both sources and receivers
 * depending on how that terminology is used since an object that
 * can receive a new message is basically a source.
 */
public interface AsyncMessageReceiver<M, D> {

  /**
   * Asset Type identifier for asyncMessageReceivers.
   */
  public static final String TYPE = "com.obvelor.lisa.messaging.asset.AsyncMessageReceiver";

  /**
   * Put a new message.
   * Returns false if the receiver no longer accepts new messages.
   * 
   * @param message The message.
   * @return False if store no longer accepts new messages.
   */
  public boolean put(AsyncMessage<M, D> message);

  /**
   * Trigger self-shutdown if this object is not used.
   * An implementation should shutdown and return true if the instance is
   * not waiting for or going to get any messages. If it is in use then
   * the instance should return false.
   * 
   * @return Whether shutdown was triggered.
   */
  public boolean closeIfUsedAndEmpty();

}
