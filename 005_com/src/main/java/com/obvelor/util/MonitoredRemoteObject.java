package com.obvelor.util;

import java.rmi.Remote;

/**
 * A remote object that a {@link Monitor} can check.
 */
public interface MonitoredRemoteObject extends Remote, MonitoredObject {
}
