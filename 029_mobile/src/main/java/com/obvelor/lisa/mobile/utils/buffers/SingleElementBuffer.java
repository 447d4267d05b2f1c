package com.obvelor.lisa.mobile.utils.buffers;

/**
 * Holds a single pending element and flushes it after a delay.
 * A newly put element restarts the delay and may replace the pending one.
 */
public class SingleElementBuffer<T> {
	private T element;
	private T next;
	private long delay;
	
	private class FlushThread extends Thread {
		@Override
		public void run() {
			// Each pass sleeps the full delay; an interrupt from put means a newer element
			// arrived, so the loop runs again.
			boolean interrupted = false;
			do {
				interrupted = false;
				try {
					sleep(delay);
				} catch (InterruptedException ex) {
					// Something arrived.
					interrupted = true;
				}
				
				// Flush the pending element unless the next one replaces it.
				synchronized (lock) {
					advance();
					
					// Check if we have to terminate
					if (!interrupted) {
						if (element != null) {
							flush(element);
						}
						
						element = null;
						next = null;
						thread = null;
						break;
					}
				}
			} while (true);
		}
	}
	
	private Object lock = new Object();
	private SingleElementBuffer<T>.FlushThread thread;
	
	public SingleElementBuffer(long delay) {
		super();
		this.delay = delay;
	}

	/**
	 * Subclasses override this; it is called while holding the lock, usually on the flush thread.
	 */
	public void flush(T element) {}
	
	/**
	 * Makes the next element the pending one, called while holding the lock. The pending element
	 * is dropped only when replaces says the newer one supersedes it; otherwise it is flushed first.
	 */
	private void advance() {
		if (element != null && !replaces(element, next)) {
			flush(element);
		}
		element = next;
		next = null;
	}

	public void put(T element) {
		synchronized (lock) {
			if (this.next != null) {
				advance();
			}
			this.next = element;
			// A live thread is woken to take the new element; otherwise a fresh thread starts, so
			// at most one flush thread runs per buffer.
			if (thread != null && thread.isAlive()) {
				thread.interrupt();
			} else {
				thread = new FlushThread();
				thread.start();
			}
		}
	}
	
	/**
	 * Subclasses override this; returning false keeps every element, so each put is flushed.
	 */
	public boolean replaces(T previous, T next) {
		return false;
	}
}
