package com.obvelor.lisa.remote.plumbing;

/**
 * Hears the notifications the console receives from the broker.
 */
public interface INotificationListener {

    void onNotificationReceived(Notification notification);
}
