/*
 * Wraps a caller-supplied List so one object serves as both a Swing ListModel and a List. Reads go
 * straight to the backing list. Mutating methods change the backing list first and then fire the
 * matching interval or contents event, so attached views stay in step. Edits made directly on the
 * backing list fire nothing until refresh is called. Iterators route add, set and remove back
 * through the model's own methods, so changes made while iterating also notify listeners.
 */
package com.obvelor.util.swing;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import javax.swing.AbstractListModel;

/**
 * A ListModel that wraps another List instance. This allows the
 * developer to write the model in terms of Collection and List
 * objects, and still have it be a proper ListModel at the end.
 */
public class ListListModel<E> extends AbstractListModel implements List<E>, Iterable<E> {

  /**
   * A null list is rejected at once. The list is kept by reference, so later outside changes to it
   * show up here.
   */
  public ListListModel(List<E> backingList) {
    if (backingList == null) {
      throw new NullPointerException("Backing list cannot be null.");
    }
    this.backingList = backingList;
  }
  
  //--- Required for the ListModel interface
  
  public int getSize() {
    return backingList.size();
  }
  
  public Object getElementAt(final int index) {
    return backingList.get(index);
  }
  
  /**
   * Call this method to indicate that the backing list has changed in
   * any way. 
   */
  public void refresh() {
    // The reported range spans every current index; for five elements it is 0 to 4.
    fireContentsChanged(this, 0, backingList.size() - 1);
  }

  //--- Implement the List interface: most methods are forwarded to the 
  //    backing list
  
  public int size() {
    return backingList.size();
  }
  
  public boolean isEmpty() {
    return backingList.isEmpty();
  }
  
  public boolean contains(Object object) {
    return backingList.contains(object);
  }
  
  public Iterator<E> iterator() {
    return new WrappedIterator(0);
  }

  public ListIterator<E> listIterator() {
    return new WrappedIterator(0);
  }

  public ListIterator<E> listIterator(int index) {
    return new WrappedIterator(index);
  }
  
  public Object[] toArray() {
    return backingList.toArray();
  }
  
  public <T> T [] toArray(final T [] array) {
    return backingList.toArray(array);
  }

  //--- Add/remove methods fire a model change event

  public boolean add(E element) {
    // The size before appending is the index the new element will occupy; with three elements the
    // new one lands at 3 and the event covers 3 to 3. The event fires only when the backing list
    // reports a change.
    final int index = backingList.size();
    final boolean result = backingList.add(element);
    if (result) {
      fireIntervalAdded(this, index, index);
    }
    return result;
  }
  
  public void add(int index, E element) {
    backingList.add(index, element);
    fireIntervalAdded(this, index, index);
  }
  
  public boolean remove(Object element) {
    // The index is read before removal because List.remove(Object) drops the first equal element,
    // the same one indexOf finds; in [a, b, a], removing a reports index 0.
    final int index = backingList.indexOf(element);
    final boolean result = backingList.remove(element);
    if (result) {
      fireIntervalRemoved(this, index, index);
    }
    return result;
  }
  
  public E remove(int index) {
    final E result = backingList.remove(index);
    fireIntervalRemoved(this, index, index);
    return result;
  }

  //--- The remaining List methods are all forwarded to the wrapped list

  public boolean containsAll(Collection<?> collection) {
    return backingList.containsAll(collection);
  }

  public boolean addAll(Collection<? extends E> collection) {
    // The appended block runs from the old size to the new last index; with two elements and three
    // added, the event covers 2 to 4.
    final int index = backingList.size();
    final boolean result = backingList.addAll(collection);
    if (result) {
      fireIntervalAdded(this, index, backingList.size() - 1);
    }
    return result;
  }

  public boolean addAll(int index, Collection<? extends E> collection) {
    // The added count comes from the size difference; inserting two items at index 1 reports 1 to
    // 2.
    final int oldSize = backingList.size();
    final boolean result = backingList.addAll(index, collection);
    final int addedCount = backingList.size() - oldSize;
    if (result) {
      fireIntervalAdded(this, index, index + addedCount - 1);
    }
    return result;
  }

  public boolean removeAll(Collection<?> collection) {
    // Removed elements may be scattered, so every surviving index is reported changed and the
    // vanished tail is reported removed; with five elements and two removed, that is changed 0 to
    // 2, then removed 3 to 4.
    final int oldSize = backingList.size();
    final boolean result = backingList.removeAll(collection);
    final int removedCount = oldSize - backingList.size();
    if (result) {
      fireContentsChanged(this, 0, backingList.size() - 1);
      fireIntervalRemoved(this, backingList.size(), backingList.size() + removedCount - 1);
    }
    return result;
  }

  public boolean retainAll(Collection<?> collection) {
    // Same event pattern as removeAll: the survivors are reported changed and the lost tail is
    // reported removed.
    final int oldSize = backingList.size();
    final boolean result = backingList.retainAll(collection);
    final int removedCount = oldSize - backingList.size();
    if (result) {
      fireContentsChanged(this, 0, backingList.size() - 1);
      fireIntervalRemoved(this, backingList.size(), backingList.size() + removedCount - 1);
    }
    return result;
  }

  public void clear() {
    // The last index is captured before clearing, and no event fires if the list was already
    // empty.
    final int lastIndex = backingList.size() - 1;
    backingList.clear();
    if (lastIndex >= 0) {
      fireIntervalRemoved(this, 0, lastIndex);
    }
  }

  public E get(int index) {
    return backingList.get(index);
  }

  public E set(int index, E element) {
    final E result = backingList.set(index, element);
    fireContentsChanged(this, index, index);
    return result;
  }

  public int indexOf(Object object) {
    return backingList.indexOf(object);
  }

  public int lastIndexOf(Object object) {
    return backingList.lastIndexOf(object);
  }
  
  public boolean equals(Object object) {
    return backingList.equals(object);
  }
  
  public int hashCode() {
    return backingList.hashCode();
  }

  public List<E> subList(int fromIndex, int toIndex) {
    // sub-lists are not supported
    throw new UnsupportedOperationException();
  }
  
  //--- Wrapped iterator that allows users to modify the parent list
  //    using the iterator.
  
  private final class WrappedIterator implements ListIterator<E> {
    
    /**
     * The index is the cursor position, the element next() would return. servedIndex holds the
     * last element handed out by next or previous, and -1 means set and remove are not allowed.
     */
    WrappedIterator(int index) {
      this.index = index;
      this.servedIndex = -1;
    }

    public boolean hasNext() {
      return index < backingList.size();
    }
    public int nextIndex() {
      return index;
    }
    public E next() {
      if (index >= backingList.size()) {
        throw new NoSuchElementException("No more elements in this iterator.");
      }
      servedIndex = index;
      return backingList.get(index++);
    }
    public boolean hasPrevious() {
      return index > 0;
    }
    public int previousIndex() {
      return index - 1;
    }
    /**
     * The cursor steps back and serves the element it now points at; from index 3 this returns
     * element 2 and sets servedIndex to 2.
     */
    public E previous() {
      if (index <= 0) {
        throw new NoSuchElementException("No more elements in this iterator.");
      }
      servedIndex = index-1;
      return backingList.get(--index);
    }
    public void add(E element) {
      // Inserts at the cursor and then advances it, so the next call to next() returns the element
      // after the new one.
      ListListModel.this.add(index++, element);
    }
    public void set(E element) {
      if (servedIndex < 0) {
        throw new IllegalStateException("set() cannot be called now.");
      }
      ListListModel.this.set(servedIndex, element);
      servedIndex = -1;
    }
    public void remove() {
      if (servedIndex < 0) {
        throw new IllegalStateException("remove() cannot be called now.");
      }
      // Removing from the model shifts later elements down, so index moves back when the removed
      // element was before it.
      ListListModel.this.remove(servedIndex);
      if (servedIndex < index) {
        index--;
      }
      servedIndex = -1;
    }

    private int index;
    private int servedIndex;
    
  }

  /**
   * The only storage; getSize and getElementAt read it live, with no cached copy.
   */
  private List<E> backingList;

}
