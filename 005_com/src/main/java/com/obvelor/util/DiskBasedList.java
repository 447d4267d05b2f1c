/*
 * Implements a List and Queue over a LinkedList of CollectionsDataFile.Entry wrappers: createEntry
 * wraps and pushes each element, and freeEntry reads the value back before freeing the entry when
 * it leaves the list. modCount is bumped once per structural call, not once per element. SubList
 * and EntryIterator are views that hold absolute start/end bounds into the same entry list. They
 * translate view-relative indices by start and compare their expected modCount with the list's.
 * Package-private (start, end) variants of search, removal and toArray do the real work for both
 * the whole list and its sublists.
 */
package com.obvelor.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Queue;

/**
 * This class is a <code>List</code> and <code>Queue</code> implementation, similar to a <code>LinkedList</code>,
 * whose elements are held as <code>CollectionsDataFile</code> entries.
 * 
 * @param <E>
 *          The type of object to store in this <code>List</code>.
 */
public class DiskBasedList<E> implements List<E>, Queue<E>, Iterable<E> {
	/**
	 * Null unless a private data file was requested; it is passed to every Entry this list
	 * creates.
	 */
	private CollectionsDataFile dataFile;
	private LinkedList<CollectionsDataFile.Entry> entries;
	/**
	 * Views record this counter and throw ConcurrentModificationException when it no longer
	 * matches; set() does not change it because the size stays the same.
	 */
	private transient int modCount;

	// ---------------------------------------------------------[Constructors]
	public DiskBasedList() {
		this(false);
	}

	public DiskBasedList(boolean usePrivate) {
		dataFile = usePrivate ? CollectionsDataFile.create() : null;
		entries = new LinkedList<CollectionsDataFile.Entry>();
		modCount = 0;
	}

	public DiskBasedList(Collection<? extends E> list) {
		this(list, false);
	}

	public DiskBasedList(Collection<? extends E> list, boolean usePrivate) {
		this(usePrivate);
		this.addAll(list);
	}

	// -------------------------------------------------------[List Management]

	protected CollectionsDataFile.Entry createEntry(E element) {
		// Every entry is built and pushed here; each path that drops an entry from the list calls
		// freeEntry on it.
		CollectionsDataFile.Entry ret = new CollectionsDataFile.Entry(dataFile, element);
		ret.push();
		return (ret);
	}

	/**
	 * Matches by Entry.carries over absolute positions start (inclusive) to end (exclusive);
	 * returns null when no entry in the range matches.
	 */
	private CollectionsDataFile.Entry findEntry(Object o, int start, int end) {
		ListIterator<CollectionsDataFile.Entry> li = entries.listIterator(start);
		for (int i = start; li.hasNext() && i < end; i++) {
			CollectionsDataFile.Entry ent = li.next();
			if (ent.carries(o)) {
				return (ent);
			}
		}
		return (null);
	}

	/**
	 * The value is read before the entry is freed so that it can be returned to the caller.
	 */
	protected E freeEntry(CollectionsDataFile.Entry ent) {
		@SuppressWarnings("unchecked")
		E ret = (E) ent.get();
		ent.free();
		return (ret);
	}

	public E get(int index) {
		@SuppressWarnings("unchecked")
		E ret = (E) entries.get(index).get();
		return (ret);
	}

	public E getFirst() {
		@SuppressWarnings("unchecked")
		E ret = (E) entries.getFirst().get();
		return (ret);
	}

	public E getLast() {
		@SuppressWarnings("unchecked")
		E ret = (E) entries.getLast().get();
		return (ret);
	}

	public E set(int index, E element) {
		CollectionsDataFile.Entry oldEntry = entries.get(index);
		// The old entry is freed before the new one is created, and modCount is left alone because
		// the size does not change.
		E ret = freeEntry(oldEntry);
		entries.set(index, createEntry(element));
		return (ret);
	}

	public boolean add(E element) {
		CollectionsDataFile.Entry ent = createEntry(element);
		boolean ret = entries.add(ent);
		if (ret) {
			this.modCount++;
		} else {
			// An entry that the backing list does not accept is freed so it is not left allocated.
			freeEntry(ent);
		}
		return (ret);
	}

	public void add(int index, E element) {
		this.modCount++;
		entries.add(index, createEntry(element));
	}

	public boolean addAll(Collection<? extends E> collection) {
		boolean ret = false;
		for (E ent : collection) {
			CollectionsDataFile.Entry entry = createEntry(ent);
			if (entries.add(entry)) {
				ret = true;
			} else {
				freeEntry(entry);
			}
		}
		if (ret) {
			// A single bump covers the whole batch.
			this.modCount++;
		}
		return (ret);
	}

	public boolean addAll(int index, Collection<? extends E> collection) {
		boolean ret = false;
		for (E ent : collection) {
			CollectionsDataFile.Entry entry = createEntry(ent);
			// Incrementing index keeps the collection's order: adding [x, y] at 1 to [a, b] gives
			// [a, x, y, b].
			entries.add(index++, entry);
			ret = true;
		}
		if (ret) {
			this.modCount++;
		}
		return (ret);
	}

	public void addFirst(E element) {
		entries.addFirst(createEntry(element));
		this.modCount++;
	}

	public void addLast(E element) {
		entries.addLast(createEntry(element));
		this.modCount++;
	}

	public boolean retainAll(Collection<?> collection) {
		return (retainAll(collection, 0, this.size()) > 0);
	}

	/**
	 * After a removal, both end and i are decremented, so the loop stays on the same logical
	 * position while the range shrinks; it returns how many entries were removed so a SubList can
	 * shrink its own end.
	 */
	int retainAll(Collection<?> collection, int start, int end) {
		int ret = 0;
		ListIterator<CollectionsDataFile.Entry> li = entries.listIterator(start);
		for (int i = start; li.hasNext() && i < end; i++) {
			CollectionsDataFile.Entry ent = li.next();
			if (!collection.contains(ent.get())) {
				freeEntry(ent);
				li.remove();
				end--;
				i--;
				ret++;
			}
		}
		if (ret > 0) {
			this.modCount++;
		}
		return (ret);
	}

	public boolean remove(Object o) {
		return (remove(o, 0, this.size()));
	}

	boolean remove(Object o, int start, int end) {
		CollectionsDataFile.Entry ent = findEntry(o, start, end);
		boolean ret = ent == null ? false : entries.remove(ent);
		// The matched entry is freed even when the removal from entries does not report success.
		if (ent != null) {
			freeEntry(ent);
		}
		if (ret) {
			this.modCount++;
		}
		return (ret);
	}

	public E remove(int index) {
		E ret = freeEntry(entries.remove(index));
		this.modCount++;
		return (ret);
	}

	public E removeFirst() {
		E ret = freeEntry(entries.removeFirst());
		this.modCount++;
		return (ret);
	}

	public E removeLast() {
		E ret = freeEntry(entries.removeLast());
		this.modCount++;
		return (ret);
	}

	public boolean removeAll(Collection<?> collection) {
		return (removeAll(collection, 0, this.size()) > 0);
	}

	/**
	 * Uses the same shrinking-range loop as retainAll, but removes entries whose values are
	 * contained in the collection.
	 */
	int removeAll(Collection<?> collection, int start, int end) {
		int ret = 0;
		ListIterator<CollectionsDataFile.Entry> li = entries.listIterator(start);
		for (int i = start; li.hasNext() && i < end; i++) {
			CollectionsDataFile.Entry ent = li.next();
			if (collection.contains(ent.get())) {
				freeEntry(ent);
				li.remove();
				end--;
				i--;
				ret++;
			}
		}
		if (ret > 0) {
			this.modCount++;
		}
		return (ret);
	}

	/**
	 * start stays fixed and end counts down, so exactly end - start entries are removed starting
	 * at start.
	 */
	void removeRange(int start, int end) {
		boolean changed = false;
		ListIterator<CollectionsDataFile.Entry> li = entries.listIterator(start);
		while (li.hasNext() && start < end) {
			CollectionsDataFile.Entry ent = li.next();
			freeEntry(ent);
			li.remove();
			end--;
			changed = true;
		}
		if (changed) {
			this.modCount++;
		}
	}

	public boolean isEmpty() {
		return (entries.isEmpty());
	}

	public int size() {
		return (entries.size());
	}

	public boolean contains(Object o) {
		return (findEntry(o, 0, this.size()) != null);
	}

	public boolean containsAll(Collection<?> collection) {
		return (containsAll(collection, 0, this.size()));
	}

	/**
	 * Works on a copy and strikes each value once some entry carries it; k counts down so removals
	 * do not shift unvisited items, and one entry strikes every duplicate of its value. An empty
	 * collection returns true.
	 */
	boolean containsAll(Collection<?> collection, int start, int end) {
		List<Object> others = new ArrayList<Object>(collection);
		if (others.isEmpty()) {
			return (true);
		}
		ListIterator<CollectionsDataFile.Entry> li = entries.listIterator(start);
		for (int i = start; li.hasNext() && i < end; i++) {
			CollectionsDataFile.Entry ent = li.next();
			for (int k = others.size() - 1; k >= 0; k--) {
				if (ent.carries(others.get(k))) {
					others.remove(k);
				}
			}
			if (others.isEmpty()) {
				return (true);
			}
		}
		return (false);
	}

	public int indexOf(Object o) {
		return (indexOf(o, 0, this.size()));
	}

	/**
	 * The result is relative to start, so a SubList gets indices in its own numbering; for
	 * example, a match at absolute 5 with start 3 returns 2.
	 */
	int indexOf(Object o, int start, int end) {
		ListIterator<CollectionsDataFile.Entry> li = entries.listIterator(start);
		for (int i = start; li.hasNext() && i < end; i++) {
			if (li.next().carries(o)) {
				return (i - start);
			}
		}
		return (-1);
	}

	public int lastIndexOf(Object o) {
		return (lastIndexOf(o, 0, this.size()));
	}

	int lastIndexOf(Object obj, int start, int end) {
		// Starts the cursor at end and walks backwards, so the first match found is the last in
		// the range.
		ListIterator<CollectionsDataFile.Entry> li = entries.listIterator(end);
		for (int i = end - 1; li.hasPrevious() && i >= start; i--) {
			if (li.previous().carries(obj)) {
				return (i - start);
			}
		}
		return (-1);
	}

	// -------------------------------------------------------[Queue Management]

	public E peek() {
		@SuppressWarnings("unchecked")
		E ret = this.isEmpty() ? null : (E) entries.peek().get();
		return (ret);
	}

	public E element() {
		@SuppressWarnings("unchecked")
		E ret = (E) entries.element().get();
		return (ret);
	}

	public E poll() {
		boolean wasEmpty = this.isEmpty();
		// modCount is bumped only when an element was actually removed.
		E ret = wasEmpty ? null : freeEntry(entries.poll());
		if (!wasEmpty) {
			this.modCount++;
		}
		return (ret);
	}

	public E remove() {
		E ret = freeEntry(entries.remove());
		this.modCount++;
		return (ret);
	}

	public boolean offer(E e) {
		CollectionsDataFile.Entry ent = createEntry(e);
		boolean ret = entries.offer(ent);
		if (ret) {
			this.modCount++;
		} else {
			freeEntry(ent);
		}
		return (ret);
	}

	// ------------------------------------------------------------[Iteration]

	public List<E> subList(int fromIndex, int toIndex) {
		// A bad range raises IllegalArgumentException, not IndexOutOfBoundsException.
		if (fromIndex >= 0 && fromIndex <= toIndex && toIndex <= this.size()) {
			return (new SubList<E>(this, null, fromIndex, toIndex));
		}
		throw new IllegalArgumentException("Invalid sublist range specified.");
	}

	public Iterator<E> iterator() {
		return (listIterator());
	}

	public ListIterator<E> listIterator() {
		return (listIterator(0));
	}

	public ListIterator<E> listIterator(int index) {
		if (index >= 0 && index <= entries.size()) {
			return (new EntryIterator<E>(this, null, 0, entries.size(), index));
		}
		throw new IndexOutOfBoundsException("No such index to build an iterator for: " + index);
	}

	// --------------------------------------------------------------[Other Ops]

	public Object[] toArray() {
		return (toArray(0, this.size()));
	}

	Object[] toArray(int start, int end) {
		// The array is sized from the range, and filling stops early if the list runs out.
		int size = end - start;
		Object[] ret = new Object[size];
		int pos = 0;
		ListIterator<CollectionsDataFile.Entry> li = entries.listIterator(start);
		while (li.hasNext() && pos < size) {
			ret[pos++] = li.next().get();
		}
		return (ret);
	}

	public <T> T[] toArray(T[] a) {
		return (toArray(a, 0, this.size()));
	}

	@SuppressWarnings("unchecked")
	<T> T[] toArray(T[] inputArray, int start, int end) {
		int pos = 0;
		int size = end - start;

		T[] ret = null;
		// A new array of the same component type is made only when the given one is too short;
		// otherwise every slot after the copied range is nulled, so a length-5 array with a
		// 3-element range ends with slots 3 and 4 null.
		if (inputArray.length < size) {
			Class<T> c = (Class<T>) inputArray.getClass().getComponentType();
			ret = (T[]) Array.newInstance(c, size);
		} else {
			ret = inputArray;
		}

		ListIterator<CollectionsDataFile.Entry> li = entries.listIterator(start);
		while (li.hasNext() && pos < size) {
			ret[pos++] = (T) li.next().get();
		}

		for (; pos < ret.length; pos++) {
			ret[pos] = null;
		}

		return (ret);
	}

	public void clear() {
		// Goes through removeRange so each entry is freed.
		removeRange(0, this.size());
	}

	public void destroy() {
		// Only a private data file is destroyed; the method does nothing when the list was built
		// without one.
		if (dataFile != null) {
			dataFile.destroy();
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		for (CollectionsDataFile.Entry element : entries) {
			if (sb.length() > 1) {
				sb.append(", ");
			}
			sb.append(element.get());
		}
		sb.append(']');
		return (sb.toString());
	}

	@Override
	protected void finalize() {
		// Clears the list so every remaining entry is freed when the list is collected.
		this.clear();
	}

	// ------------------------------------------------[SubList<E> class]
	private static final class SubList<E> implements List<E> {
		/**
		 * A live view over absolute positions [start, end) of the backing list, where parent is
		 * the enclosing view for a nested sublist.
		 */
		private DiskBasedList<E> list;
		private SubList<E> parent;
		private int start;
		private int end;
		private int expectedModCount;

		SubList(DiskBasedList<E> list, SubList<E> parent, int start, int end) {
			this.list = list;
			this.parent = parent;
			this.start = start;
			this.end = end;
			// A nested view inherits its parent's expected count, so both views become stale at
			// the same time.
			this.expectedModCount = parent == null ? list.modCount : parent.expectedModCount;
		}

		public boolean add(E element) {
			this.checkForComodification();
			// Inserting at absolute end appends to the view, not to the whole list.
			list.add(end, element);
			this.syncModCount();
			this.changeEnd(1);
			return (true);
		}

		public void add(int index, E element) {
			this.checkRange(index, true);
			this.checkForComodification();
			list.add(index + start, element);
			this.syncModCount();
			this.changeEnd(1);
		}

		public boolean addAll(Collection<? extends E> c) {
			return addAll(this.size(), c);
		}

		public boolean addAll(int index, Collection<? extends E> c) {
			// The size is captured first so that end grows by exactly the number of elements
			// inserted.
			int originalSize = list.size();
			this.checkRange(index, true);
			this.checkForComodification();
			boolean ret = list.addAll(index + start, c);
			if (ret) {
				this.changeEnd(list.size() - originalSize);
				this.syncModCount();
			}
			return (ret);
		}

		public E get(int index) {
			this.checkRange(index, false);
			this.checkForComodification();
			return (list.get(index + start));
		}

		public E set(int index, E element) {
			this.checkRange(index, false);
			this.checkForComodification();
			E ret = list.set(index + start, element);
			this.syncModCount();
			return (ret);
		}

		public E remove(int index) {
			this.checkRange(index, false);
			this.checkForComodification();
			E ret = list.remove(index + start);
			this.syncModCount();
			this.changeEnd(-1);
			return (ret);
		}

		public boolean remove(Object o) {
			this.checkForComodification();
			boolean ret = list.remove(o, start, end);
			if (ret) {
				this.syncModCount();
				this.changeEnd(-1);
			}
			return (ret);
		}

		public int indexOf(Object o) {
			this.checkForComodification();
			return (list.indexOf(o, start, end));
		}

		public int lastIndexOf(Object o) {
			this.checkForComodification();
			return (list.lastIndexOf(o, start, end));
		}

		public void clear() {
			if (start < end) {
				this.checkForComodification();
				list.removeRange(start, end);
				// Shrinks end down to start, which leaves the view empty.
				this.changeEnd(start - end);
				this.syncModCount();
			}
		}

		public boolean contains(Object o) {
			this.checkForComodification();
			return (list.findEntry(o, start, end) != null);
		}

		public boolean containsAll(Collection<?> c) {
			this.checkForComodification();
			return (list.containsAll(c, start, end));
		}

		public boolean retainAll(Collection<?> c) {
			this.checkForComodification();
			int count = list.retainAll(c, start, end);
			this.syncModCount();
			this.changeEnd(-count);
			return (count > 0);
		}

		public boolean removeAll(Collection<?> c) {
			this.checkForComodification();
			int count = list.removeAll(c, start, end);
			this.syncModCount();
			this.changeEnd(-count);
			return (count > 0);
		}

		public List<E> subList(int fromIndex, int toIndex) {
			if (fromIndex >= 0 && fromIndex <= toIndex && toIndex <= this.size()) {
				this.checkForComodification();
				// Bounds are converted to absolute positions before the nested view is created.
				return (new SubList<E>(list, this, fromIndex + start, toIndex + start));
			}
			throw new IllegalArgumentException("Invalid sublist range specified.");
		}

		public Iterator<E> iterator() {
			return (listIterator());
		}

		public ListIterator<E> listIterator() {
			return (listIterator(0));
		}

		public ListIterator<E> listIterator(int index) {
			if (index >= 0 && index <= this.size()) {
				this.checkForComodification();
				return (new EntryIterator<E>(list, this, start, end, index + start));
			}
			throw new IndexOutOfBoundsException("No such index to build an iterator for: " + index);
		}

		public boolean isEmpty() {
			this.checkForComodification();
			return (this.start == this.end);
		}

		public int size() {
			this.checkForComodification();
			return (end - start);
		}

		public Object[] toArray() {
			this.checkForComodification();
			return (list.toArray(start, end));
		}

		public <T> T[] toArray(T[] a) {
			this.checkForComodification();
			return (list.toArray(a, start, end));
		}

		private void checkRange(int index, boolean allowAppend) {
			// allowAppend permits index == size, as add needs; for example, a view of size 3
			// accepts 0 through 3 for add and 0 through 2 for get.
			int max = this.size() + (allowAppend ? 1 : 0);
			if (index < 0 || index >= max) {
				throw new IndexOutOfBoundsException("Specified index is not valid.");
			}
		}

		private void checkForComodification() {
			if (expectedModCount != list.modCount) {
				throw new ConcurrentModificationException("Modifications have occurred outside this list.");
			}
		}

		/**
		 * The sync walks up the parent chain so that enclosing views also accept a change made
		 * through a child.
		 */
		private void syncModCount() {
			this.expectedModCount = list.modCount;
			if (parent != null) {
				parent.syncModCount();
			}
		}

		/**
		 * The end change is propagated to every ancestor, because a change inside a child also
		 * resizes each enclosing view.
		 */
		private void changeEnd(int delta) {
			this.end += delta;
			if (parent != null) {
				parent.changeEnd(delta);
			}
		}
	}

	// --------------------------------------------------[EntryIterator class]
	private static final class EntryIterator<E> implements ListIterator<E> {
		private DiskBasedList<E> list;
		/**
		 * control indexes the whole entry list, while start and end bound the view the iterator
		 * walks.
		 */
		private ListIterator<CollectionsDataFile.Entry> control;
		private int start;
		private int end;
		private CollectionsDataFile.Entry mostRecent;
		private SubList<E> sublist;

		EntryIterator(DiskBasedList<E> list, SubList<E> sublist, int start, int end, int pos) {
			this.control = list.entries.listIterator(pos);
			this.list = list;
			this.sublist = sublist;
			this.start = start;
			this.end = end;
			this.mostRecent = null;
		}

		public boolean hasNext() {
			return (this.control.nextIndex() < end);
		}

		public E next() {
			E ret;
			if (this.hasNext()) {
				mostRecent = this.control.next();
				@SuppressWarnings("unchecked")
				E r = (E) mostRecent.get();
				ret = r;
			} else {
				throw new NoSuchElementException("Iterator exhausted in the next direction.");
			}
			return (ret);
		}

		public int nextIndex() {
			// Converts the absolute cursor position into view-relative numbering.
			return (this.control.nextIndex() - start);
		}

		public boolean hasPrevious() {
			return (this.control.previousIndex() >= start);
		}

		public E previous() {
			E ret;
			if (this.hasPrevious()) {
				mostRecent = this.control.previous();
				@SuppressWarnings("unchecked")
				E r = (E) mostRecent.get();
				ret = r;
			} else {
				throw new NoSuchElementException("Iterator exhausted in the previous direction.");
			}
			return (ret);
		}

		public int previousIndex() {
			return (this.control.previousIndex() - start);
		}

		public void remove() {
			if (mostRecent == null) {
				throw new IllegalStateException("No element to remove.");
			}
			// The removed entry is freed, and both this iterator's end and the view's end shrink
			// by one.
			list.freeEntry(mostRecent);
			this.control.remove();
			mostRecent = null;
			end--;
			if (sublist != null) {
				sublist.changeEnd(-1);
			}
			this.bumpModCount();
		}

		public void set(E e) {
			if (mostRecent == null) {
				throw new IllegalStateException("No element to set.");
			}
			// The old entry is freed and replaced without a modCount bump, and mostRecent points
			// at the new entry so set can be called again.
			list.freeEntry(mostRecent);
			this.control.set(mostRecent = list.createEntry(e));
		}

		public void add(E e) {
			// Inserts before the cursor; clearing mostRecent makes a following remove or set throw
			// IllegalStateException.
			this.control.add(list.createEntry(e));
			mostRecent = null;
			end++;
			if (sublist != null) {
				sublist.changeEnd(1);
			}
			this.bumpModCount();
		}

		/**
		 * Syncing the sublist chain keeps the view this iterator came from usable after the
		 * iterator's own change.
		 */
		private void bumpModCount() {
			list.modCount++;
			if (sublist != null) {
				sublist.syncModCount();
			}
		}
	}
}
