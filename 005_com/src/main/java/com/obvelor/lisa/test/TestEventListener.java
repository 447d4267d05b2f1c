package com.obvelor.lisa.test;

import java.rmi.Remote;

/**
 * Receives the events a {@link TestEventMgr} delivers. Listeners may live in another VM, so a
 * delivery may fail with a RemoteException.
 */
public interface TestEventListener extends Remote {

	void testEvent(TestEvent e) throws Exception;
}
