package com.obvelor.lisa.remote.plumbing;

/**
 * Hears log records of the console, passed on as notifications.
 */
public interface ILoggingListener {

    void onLogReceived(Notification notification);
}
