/*
 * Implements type-ahead search over the visible rows of a JQuickTree and returns TreePath objects.
 * When preferred selection is on, findMatch tries the selected path first. It then scans rows from
 * a start row in either direction, comparing each row's text as produced by convertValueToText.
 * handleKey turns Up and Down into a start row next to the lead selection and selects and scrolls
 * to one hit; on Ctrl+A it collects every hit by restarting one row past the previous one. Rows
 * are numbered through getRowForPath and getPathForRow, so only rows currently shown take part.
 */
package com.garvarix.asc.quick;

import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.tree.TreePath;

class TreeQuickSearch extends QuickSearch {
    private JQuickTree getTree() {
        return (JQuickTree) component;
    }

    public TreeQuickSearch(JQuickTree tree) {
        super(tree);
    }

    Object findMatch(String prefix, int startIndex, boolean forward) {
        if (isPrefereSelection()) { // examine preffered selection first
            try {
                TreePath treePath = getTree().getSelectionPath();
                int index;
                // A selection on the wrong side of startIndex, a null selection path or any other
                // failure throws into the catch and falls through to the row scan. The selected
                // path is compared by the toString of its last component.
                if ((index = getTree().getRowForPath(treePath)) != -1) {
                    if (index < startIndex && forward) {
                        throw new Exception();
                    }
                    if (index > startIndex && !forward) {
                        throw new Exception();
                    }
                }
                String string = treePath.getLastPathComponent().toString();
                if (startsWithIgnoreCase(string, prefix)) {
                    return treePath;
                }
            }
            catch (Exception e) {
                //ignore -> proceed iteration
            }
        }
        int length = getTree().getRowCount();
        int i = startIndex;
        // The scan examines startIndex before any bound check, so callers clamp it to
        // 0..rowCount-1. With 4 rows, start 2 forward visits rows 2 and 3.
        do {
            TreePath treePath = getTree().getPathForRow(i);
            // Row text comes from convertValueToText with the row's selection and expansion state,
            // leaf passed as true and focus as false.
            String str = getTree().convertValueToText(
                    treePath.getLastPathComponent(),
                    getTree().isRowSelected(i),
                    getTree().isExpanded(i),
                    true,
                    i,
                    false);
            if (startsWithIgnoreCase(str, prefix)) {
                return treePath;
            }
        } while ((i += (forward ? 1 : -1)) >= 0 && i < length);
        return null;
    }

    void handleKey(KeyEvent e) {
        if (getTree().getRowCount() <= 0) {
            return;
        }
        if (!getTree().hasFocus()) {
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

        if (selectAll) { // select all nodes that starts with given prefix
            boolean previousPrefferedSelection = isPrefereSelection();
            setPrefereSelection(false); // we have to ignore preffered selection

            TreePath lastMatch;
            if ((lastMatch = (TreePath) findMatch(searchString, startIndex, true)) != null) {
                Vector treePaths = new Vector();
                while (true) {
                    treePaths.add(lastMatch);

                    // The next scan continues from the row after the hit. With hits on rows 0 and
                    // 3 of 5, scans start at 0, 1 and 4, and both paths end up selected.
                    startIndex = getTree().getRowForPath(lastMatch) + 1;
                    if (startIndex < getTree().getRowCount()) {
                        lastMatch = (TreePath) findMatch(searchString, startIndex, true);
                    }
                    else {
                        lastMatch = null;
                    }
                    if (lastMatch == null) {
                        break;
                    }
                }
                TreePath[] treePaths2 = (TreePath[]) treePaths.toArray(new TreePath[0]);
                getTree().setSelectionPaths(treePaths2);
            }
            setPrefereSelection(previousPrefferedSelection);
            return;
        }

        if (e.isControlDown()) {
            return; // nothing is done
        }

        if (goUp || goDown) { // obtain starting row in tree
            // Starts one row from the lead selection row and clamps into range; Up then searches
            // backward.
            startIndex = getTree().getSelectionModel().getLeadSelectionRow();
            if (goUp) {
                startIndex--;
            }
            if (goDown) {
                startIndex++;
            }

            if (startIndex >= getTree().getRowCount()) {
                startIndex = getTree().getRowCount() - 1;
            }
            if (startIndex < 0) {
                startIndex = 0;
            }
        }

        // find and select the match
        TreePath match;
        if ((match = (TreePath) findMatch(searchString, startIndex, !goUp)) != null) {
            // The hit becomes the only selected path and is scrolled into view.
            getTree().setSelectionPath(match);
            getTree().scrollPathToVisible(match);
        }
    }
}
