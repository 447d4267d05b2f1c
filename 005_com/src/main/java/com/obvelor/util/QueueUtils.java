package com.obvelor.util;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Queue;
import java.util.function.Predicate;

/**
 * Helpers for queues.
 */
public class QueueUtils {

	private QueueUtils() {
	}

	/**
	 * A view of the queue whose operations are synchronized on the view. Iterating walks over a
	 * copy taken under the lock, so it is safe while other threads add and remove.
	 */
	public static <E> Queue<E> synchronizedQueue(Queue<E> queue) {
		if (queue == null)
			throw new NullPointerException("queue");
		return new SynchronizedQueue<E>(queue);
	}

	private static final class SynchronizedQueue<E> extends AbstractQueue<E> implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
		private final Queue<E> queue;

		SynchronizedQueue(Queue<E> queue) {
			this.queue = queue;
		}

		public synchronized boolean offer(E e) {
			return queue.offer(e);
		}

		@Override
		public synchronized boolean add(E e) {
			return queue.add(e);
		}

		public synchronized E poll() {
			return queue.poll();
		}

		public synchronized E peek() {
			return queue.peek();
		}

		@Override
		public synchronized int size() {
			return queue.size();
		}

		@Override
		public synchronized void clear() {
			queue.clear();
		}

		@Override
		public synchronized boolean remove(Object o) {
			return queue.remove(o);
		}

		@Override
		public synchronized boolean contains(Object o) {
			return queue.contains(o);
		}

		@Override
		public synchronized boolean addAll(Collection<? extends E> c) {
			return queue.addAll(c);
		}

		@Override
		public synchronized boolean removeAll(Collection<?> c) {
			return queue.removeAll(c);
		}

		@Override
		public synchronized boolean retainAll(Collection<?> c) {
			return queue.retainAll(c);
		}

		@Override
		public synchronized boolean removeIf(Predicate<? super E> filter) {
			return queue.removeIf(filter);
		}

		@Override
		public synchronized Object[] toArray() {
			return queue.toArray();
		}

		@Override
		public synchronized <T> T[] toArray(T[] a) {
			return queue.toArray(a);
		}

		@Override
		public Iterator<E> iterator() {
			ArrayList<E> copy;
			synchronized (this) {
				copy = new ArrayList<E>(queue);
			}
			return copy.iterator();
		}

		@Override
		public synchronized String toString() {
			return queue.toString();
		}
	}
}
