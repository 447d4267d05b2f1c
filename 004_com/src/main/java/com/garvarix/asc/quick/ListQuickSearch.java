/*
 * Implements type-ahead search over a JQuickList. handleKey reads the typed prefix from input and
 * calls findMatch. When preferred selection is on, findMatch first tries the current selection;
 * otherwise it scans model elements from a start index in either direction. findMatch stores the
 * model index of each hit in lastMatchIndex, and handleKey reads that field right after the call
 * to select and scroll, so the two must run in that order. Ctrl+A repeats findMatch from just past
 * each hit to select every matching element, while Up and Down restart the search next to the lead
 * selection.
 */
package com.garvarix.asc.quick;

import java.awt.event.KeyEvent;
import java.util.Vector;

class ListQuickSearch extends QuickSearch {
    // Model index of the element most recently returned by findMatch.
    private int lastMatchIndex = -1;

    private JQuickList getList() {
        return (JQuickList) component;
    }

    public ListQuickSearch(JQuickList list) {
        super(list);
    }

    /**
     * Returns the matching element or null. On a hit, lastMatchIndex is set to its model index,
     * and callers use that index rather than the returned object.
     */
    Object findMatch(String prefix, int startIndex, boolean forward) {
        if (isPrefereSelection()) { // examine preffered selection first
            // Throwing here is a jump to the catch. A selection on the wrong side of startIndex
            // for the search direction, a null selection (whose toString fails) or any other
            // exception falls through to the full scan below.
            try {
                Object object = getList().getSelectedValue();
                int index;
                if ((index = getList().getSelectedIndex()) != -1) {
                    if (index < startIndex && forward) {
                        throw new Exception();
                    }
                    if (index > startIndex && !forward) {
                        throw new Exception();
                    }
                }
                String string = object.toString();
                if (startsWithIgnoreCase(string, prefix)) {
                    lastMatchIndex = index;
                    return object;
                }
            }
            catch (Exception e) {
                //ignore -> proceed iteration
            }
        }

        int length = getList().getModel().getSize();
        // The do-while examines startIndex before any range test, so callers pass an index already
        // clamped to 0..size-1. With 5 elements, startIndex 3 backward visits 3, 2, 1, 0 and stops
        // when i becomes -1, while forward it visits 3, 4 and stops at 5.
        int i = startIndex;
        do {
            Object object = getList().getModel().getElementAt(i);
            String str = object == null ? null : object.toString();
            if (startsWithIgnoreCase(str, prefix)) {
                lastMatchIndex = i;
                return object;
            }
        } while ((i += (forward ? 1 : -1)) >= 0 && i < length);
        return null;
    }

    /**
     * Ignores the key unless the list has elements and focus, the search is enabled and input
     * holds a non-empty prefix. Plain keys search forward from index 0.
     */
    void handleKey(KeyEvent e) {
        if (getList().getModel().getSize() <= 0) {
            return;
        }
        if (!getList().hasFocus()) {
            return;
        }
        if (!isEnabled()) {
            return;
        }
        String searchString;
        if ((searchString = input.getText()) == null || searchString.length() == 0) {
            return;
        }

        int startIndex = 0;
        boolean goUp = e.getKeyCode() == KeyEvent.VK_UP;
        boolean goDown = e.getKeyCode() == KeyEvent.VK_DOWN;
        boolean selectAll = e.isControlDown() && e.getKeyCode() == KeyEvent.VK_A;

        if (selectAll) { // select all items that start with given prefix
            // Preferred selection is off for the whole collection so each findMatch call scans the
            // model, and the saved flag is restored before returning.
            boolean previousPrefereSelection = isPrefereSelection();
            setPrefereSelection(false); // we have to ignore preferred selection

            Object lastMatch;
            if ((lastMatch = findMatch(searchString, startIndex, true)) != null) {
                Vector indices = new Vector();

                // With matches at indices 1 and 4 of 6 elements, the first hit gives startIndex 2
                // and records 1. The scan from 2 hits 4, giving startIndex 5 and recording 4. The
                // scan from 5 finds nothing, so indices 1 and 4 are selected.
                while (true) {
                    // The index of the match just found is used; the next scan starts one past it.
                    startIndex = lastMatchIndex + 1;
                    indices.add(new Integer(startIndex - 1));
                    // Stopping here keeps findMatch from starting past the last element, since its
                    // do-while reads an element before checking bounds.
                    if (startIndex < getList().getModel().getSize()) {
                        lastMatch = findMatch(searchString, startIndex, true);
                    }
                    else {
                        lastMatch = null;
                    }
                    if (lastMatch == null) {
                        break;
                    }
                }
                int[] indices2 = new int[indices.size()];
                for (int i = 0; i < indices2.length; i++) {
                    indices2[i] = ((Integer) indices.get(i)).intValue();
                }

                getList().setSelectedIndices(indices2);
            }
            setPrefereSelection(previousPrefereSelection);
            return;
        }

        if (e.isControlDown()) {
            return; // nothing is done
        }

        if (goUp || goDown) { // obtain starting index in list
            // Starts one step from the lead selection and clamps into range. With no selection
            // (lead -1), Down gives 0 and Up gives -2, clamped to 0; Down from the last of 5
            // elements gives 5, clamped to 4.
            startIndex = getList().getSelectionModel().getLeadSelectionIndex();
            if (goUp) {
                startIndex--;
            }
            if (goDown) {
                startIndex++;
            }

            if (startIndex >= getList().getModel().getSize()) {
                startIndex = getList().getModel().getSize() - 1;
            }
            if (startIndex < 0) {
                startIndex = 0;
            }
        }

        // find and select the match
        Object match;
        // Up searches backward and every other key searches forward.
        if ((match = findMatch(searchString, startIndex, !goUp)) != null) {
            // The found index is selected and scrolled into view.
            getList().setSelectedIndex(lastMatchIndex);
            getList().ensureIndexIsVisible(lastMatchIndex);
        }
    }
}
