/*
 * Gives one consumer a snapshot of the container's content objects and an iterator that can look
 * at, pass over or take each one. The constructor copies the container's current content into its
 * own list and records the container's version number. Every public call first compares that
 * number with the container's current one and throws ConcurrentModificationException once any
 * store, delete or info change has raised it. Claiming through the iterator removes the object
 * from the same list that getUnclaimedContent returns, so that list shrinks as content is claimed.
 */
package com.ca.sv.transbundle.inputcontainer.file;

import com.ca.sv.transbundle.inputcontainer.ContentIterator;
import com.ca.sv.transbundle.inputcontainer.ContentObject;
import com.ca.sv.transbundle.inputcontainer.InputContainerAccessor;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.ListIterator;

class FileBasedContentAccessor implements InputContainerAccessor {
    /**
     * Own copy of the content; claims remove objects from here, never from the container's map.
     */
    final private List<ContentObject> availableContentObjects = new ArrayList<>();
    final private FileBasedInputContainer fileBasedInputContainer;
    final private int associatedContentVersion;

    FileBasedContentAccessor(FileBasedInputContainer fileBasedInputContainer) {
        this.fileBasedInputContainer = fileBasedInputContainer;
        this.associatedContentVersion = fileBasedInputContainer.getContentVersionInt();
        this.availableContentObjects.addAll(fileBasedInputContainer.getContent());
    }

    @Override
    public ContentIterator getIterator() {
        doVersionCheck();
        return new FileBasedContentIterator(availableContentObjects.listIterator());
    }

    private void doVersionCheck() throws ConcurrentModificationException {
        if (associatedContentVersion != fileBasedInputContainer.getContentVersionInt()) {
            throw new ConcurrentModificationException("Content has been modified behind the scenes in the original container, iterator and accessor are no longer valid");
        }
    }

    @Override
    public List<ContentObject> getUnclaimedContent() {
        doVersionCheck();
        // This is the live list, not a copy: after claiming A from [A, B] it holds only B.
        return availableContentObjects;
    }

    private class FileBasedContentIterator implements ContentIterator {
        private ListIterator<ContentObject> availableIterator;
        private ContentObject peeked = null;

        FileBasedContentIterator(ListIterator<ContentObject> availableIterator) {
            this.availableIterator = availableIterator;
        }

        @Override
        public ContentObject peek() {
            doVersionCheck();
            if (peeked == null) {
                // next is only called when nothing is cached, so repeated peeks return the same
                // object, and the cached object is always the one that ListIterator.remove in
                // claim drops. Past the end, next throws NoSuchElementException.
                peeked = availableIterator.next();
            }
            return peeked;
        }

        @Override
        public ContentObject claim() {
            doVersionCheck();
            ContentObject ret = getCurrentAndPrepForNext();
            availableIterator.remove();
            return ret;
        }

        @Override
        public void skip() {
            doVersionCheck();
            getCurrentAndPrepForNext();
        }

        @Override
        public boolean hasNext() {
            doVersionCheck();
            return peeked != null || availableIterator.hasNext();
        }

        private ContentObject getCurrentAndPrepForNext(){
            //We are caching the next value to get here
            ContentObject ret = this.peek();
            peeked = null;
            return ret;
        }
    }
}
