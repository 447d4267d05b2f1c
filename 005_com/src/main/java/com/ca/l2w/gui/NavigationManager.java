/*
 * Keeps a browser-like back/forward history of Navigator entries. The history list is walked by a
 * ListIterator cursor that sits just after the current entry: go inserts a new entry there and
 * drops everything ahead of it, while back and forward move the cursor and rerun the target entry.
 * NO_OP markers added by addNoOp break the chain and are removed once navigation moves off them.
 * The Swing back and forward actions are enabled from the cursor position, and entries added
 * through go notify NavigationListeners whenever they run.
 */
package com.ca.l2w.gui;

import com.ca.l2w.ModuleL2W;

import java.awt.event.ActionEvent;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to implement an action based navigation manager.
 */
public class NavigationManager {
    public NavigationManager() {
        // Field initializers, including both actions and the cursor, run before this body, so both
        // actions start disabled on an empty history.
        updateActions();
    }

    private static final Logger log = LoggerFactory.getLogger(NavigationManager.class);

    /**
     * Shared marker with a null id. It never moves the view itself; back, forward and go remove it
     * when they leave it.
     */
    private static final Navigator NO_OP = new Navigator() {
        public String go() {
            return null;
        }

        @Override
        public String getId() {
            return null;
        }

        public String toString() {
            return ModuleL2W.resources.get("autogen.ca.l2w.gui.NavigationManager.str.0");
        }
    };

    private AbstractAction backAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            back();
        }
    };

    private AbstractAction forwardAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            forward();
        }
    };

    private List<Navigator> history = new LinkedList<>();
    /**
     * Cursor into the history. After navigation the element just before it is current, so
     * previousIndex is the index of the current entry and hasNext means forward entries exist.
     */
    private ListIterator<Navigator> it = history.listIterator();
    private List<NavigationListener> navListeners = new LinkedList<>();
    private Navigator current;

    public void addNavigationListener(NavigationListener l) {
        navListeners.add(l);
    }

    public void removeNavigationListener(NavigationListener l) {
        navListeners.remove(l);
    }

    private void fireNavigationEvent(final String id) {
        for (NavigationListener l : navListeners) {
            (l).navigated(id);
        }
    }

    private synchronized void debug() {
        if (log.isDebugEnabled()) {
            log.debug("History ------------");
            for (Navigator n : history) {
                log.debug("navigator = " + n + " " + n.getId());
                if (current == n) {
                    log.debug("  current -->--^ (previous)");
                }
            }
            log.debug("it.nextIndex() = " + it.nextIndex());
            log.debug("it.previousIndex() = " + it.previousIndex());
        }
    }

    /**
     * use the back action
     */
    public void back() {
        back0(true);
    }

    /**
     * With go false, the cursor moves without running the entry; delete uses this. For example,
     * with history [A,B,C] and the cursor after C, the first previous returns C, the second
     * returns B, which is run, and next puts the cursor after B. Leaving a NO_OP removes it and
     * reruns the entry that came before it.
     */
    private synchronized void back0(boolean go) {
        if (it.previousIndex() > 0) {
            it.previous();
            if (current == NO_OP) {
                it.remove();
                current = null;
            }
            current = it.previous();
            if (go) {
                current.go();
            }
            it.next();
        }
        updateActions();
        debug();
    }

    private synchronized void updateActions() {
        // Back needs at least one entry before the current one at index previousIndex, so index 0
        // alone keeps it disabled.
        backAction.setEnabled(0 < it.previousIndex());
        forwardAction.setEnabled(it.hasNext());
    }

    /**
     * use the forward action
     */
    public synchronized void forward() {
        forward0(true);
    }

    /**
     * Leaving a NO_OP removes the marker before stepping to the next entry.
     */
    private synchronized void forward0(boolean go) {
        if (it.hasNext()) {
            if (current == NO_OP && it.hasPrevious()) {
                it.previous();
                it.remove();
                current = null;
            }
            current = it.next();
            if (go) {
                current.go();
            }
        }
        updateActions();
        debug();
    }

    /**
     * delete navigation actions for the given action ids
     */
    public void delete(List<String/*actionId*/> actionId) {
        // If the current entry is being deleted and earlier entries exist, the cursor steps back
        // without running anything until it reaches a surviving id or the start.
        if (it.previousIndex() > 0 && current != null && actionId.contains(current.getId())) {
            back0(false);
            while (current != null && actionId.contains(current.getId()) && it.previousIndex() > 0) {
                back0(false);
            }
        }
        // Still on a deleted entry at the start, or with no current entry: the cursor steps
        // forward to the first survivor instead.
        if (current == null || it.previousIndex() <= 0 && actionId.contains(current.getId())) {
            if (it.hasNext()) {
                forward0(false);
                while (current != null && actionId.contains(current.getId()) && it.hasNext()) {
                    if (it.hasNext()) {
                        forward0(false);
                    }
                }
            }
        }
        log.debug("History Delete - new currnet " + current + " id: " + (current == null ? null : current.getId()));
        Navigator old = current;

        // Drops every entry whose id is in the list, then merges neighbours that became adjacent
        // with the same id. For example, deleting X from [A,X,A] leaves [A,A] and then [A].
        history = this.deDupHistory(history.stream().collect(Collectors.partitioningBy(h -> splitDelete(h, actionId))).get(false), old);
        it = history.listIterator();

        // Repositions the cursor just after the chosen survivor and reruns it. This is the only
        // place where delete runs an entry; with no survivor chosen, the cursor stops after the
        // first entry.
        while (it.hasNext()) {
            current = it.next();
            if (old == null) {
                break;
            } else if (current == old) {
                log.debug("Found old current in new history, so navigating to " + current);
                current.go();
                break;
            }
        }
        updateActions();
        debug();
    }

    /**
     * In a run of entries with equal ids, the first one is kept unless a later one is save, in
     * which case the earlier one is removed and save is kept. Objects.equals also collapses
     * adjacent null ids, such as NO_OP markers.
     */
    private List<Navigator> deDupHistory(List<Navigator> history, Navigator save) {
        ListIterator<Navigator> it = history.listIterator();
        Navigator prev = null;

        while (it.hasNext()) {
            Navigator next = it.next();

            if (prev != null) {
                if (Objects.equals(prev.getId(), next.getId())) {
                    if (next == save) {
                        // Stepping back twice makes the cursor return prev, which is removed, and
                        // next then moves back past save.
                        it.previous();
                        it.previous();
                        it.remove();
                        it.next();
                        prev = next;
                    } else {
                        it.remove();
                    }
                } else {
                    prev = next;
                }
            } else {
                prev = next;
            }
        }
        return history;
    }

    public synchronized void delete(final String actionId) {
        this.delete(Collections.singletonList(actionId));
    }

    private boolean splitDelete(Navigator h, List<String> actionId) {
        return actionId.contains(h.getId());
    }

    /**
     * generic go action
     */
    public synchronized void go(final Navigator action) {
        log.debug("NavMgr.go " + action.getId() + " " + action.toString());
        // Wraps the caller's navigator so that running it records the returned name for toString
        // and notifies listeners with its id.
        Navigator newAction = new Navigator() {
            private String name;

            public String go() {
                name = action.go();
                fireNavigationEvent(action.getId());
                return name;
            }

            public String getId() {
                return action.getId();
            }

            public void projectMoved(Path oldProjectBasePath, Path newProjectBasePath) {
                action.projectMoved(oldProjectBasePath, newProjectBasePath);
            }

            public void idChanged(String oldId, String newId) {
                action.idChanged(oldId, newId);
            }

            public String toString() {
                return (name == null) ? super.toString() : name;
            }
        };
        // A NO_OP current entry is removed so the new entry replaces it; otherwise the cursor is
        // put back after the current entry.
        if (current != null && it.hasPrevious()) {
            if (it.previous() == NO_OP) {
                it.remove();
            } else {
                it.next();
            }
            current = null;
        }
        it.add(newAction);
        current = newAction;
        // Navigating somewhere new discards every forward entry, as a browser does.
        while (it.hasNext()) {
            it.next(); // do we remove all ?
            // when we navigate elsewhere instead?
            it.remove();
        }
        // The actions are updated before the entry runs, so listeners see the final enabled state.
        updateActions();
        newAction.go();
        debug();
    }

    /**
     * add a NO-OP to interrupt the next steps
     */
    public synchronized void addNoOp() {
        // Never places two NO_OPs in a row. The marker goes in at the cursor, so any forward
        // entries remain after it.
        if (current != NO_OP) {
            it.add(NO_OP);
            current = NO_OP;
            updateActions();
        }
        debug();
    }

    public Action getBackAction() {
        return backAction;
    }

    public Action getForwardAction() {
        return forwardAction;
    }

    public static interface NavigationListener {
        boolean navigated(String id);
    }

    public static interface Navigator {
        String go();

        String getId();

        default void projectMoved(Path oldProjectBasePath, Path newProjectBasePath) {

        }

        default void idChanged(String oldId, String newId) {

        }
    }

    /**
     * Lists the entries before the current one, newest first. For [A,B,C] with C current, the
     * iterator starts at index 2 and yields [B,A]. Choosing one removes a NO_OP current entry,
     * walks the cursor back to that entry without truncating the history, and runs it.
     */
    public synchronized List<Navigator> getBack() {
        debug();
        LinkedList<Navigator> results = new LinkedList<>();
        if (it.previousIndex() > 0) {
            ListIterator<Navigator> it = history.listIterator(this.it.previousIndex());
            while (it.hasPrevious()) {
                final Navigator r = it.previous();
                results.add(new Navigator() {
                    @Override
                    public String toString() {
                        return r.toString();
                    }

                    @Override
                    public String getId() {
                        return r.getId();
                    }

                    @Override
                    public void projectMoved(Path oldProjectBasePath, Path newProjectBasePath) {
                        r.projectMoved(oldProjectBasePath, newProjectBasePath);
                    }

                    @Override
                    public void idChanged(String oldId, String newId) {
                        r.idChanged(oldId, newId);
                    }

                    @Override
                    public String go() {

                        if (current == NO_OP) {
                            NavigationManager.this.it.previous();
                            NavigationManager.this.it.remove();
                        }
                        while (NavigationManager.this.it.previous() != r) ;
                        // The cursor is put back after r to keep the rule that the current entry
                        // sits just before the cursor.
                        NavigationManager.this.it.next();
                        updateActions();
                        current = r;

                        debug();
                        return r.go();
                    }
                });
            }
        }
        return results;
    }

    /**
     * Lists the entries after the cursor in order. Choosing one walks the cursor forward past it,
     * which leaves it current, and runs it.
     */
    public synchronized List<Navigator> getForward() {
        debug();
        LinkedList<Navigator> results = new LinkedList<>();
        if (it.hasNext()) {
            ListIterator<Navigator> it = history.listIterator(this.it.nextIndex());
            while (it.hasNext()) {
                final Navigator r = it.next();
                results.add(new Navigator() {
                    @Override
                    public String toString() {
                        return r.toString();
                    }

                    @Override
                    public String getId() {
                        return r.getId();
                    }

                    @Override
                    public void projectMoved(Path oldProjectBasePath, Path newProjectBasePath) {
                        r.projectMoved(oldProjectBasePath, newProjectBasePath);
                    }

                    @Override
                    public void idChanged(String oldId, String newId) {
                        r.idChanged(oldId, newId);
                    }

                    @Override
                    public String go() {

                        if (current == NO_OP) {
                            NavigationManager.this.it.previous();
                            NavigationManager.this.it.remove();
                        }
                        while (NavigationManager.this.it.next() != r) ;
                        updateActions();
                        current = r;
                        debug();
                        return r.go();
                    }
                });
            }
        }
        return results;
    }

    /**
     * Reruns the current entry without changing the history or the cursor.
     */
    public void goCurrent() {
        if (current != null) {
            current.go();
        }
    }

    public synchronized void projectMoved(Path oldProjectBasePath, Path newProjectBasePath) {
        history.forEach((action) -> action.projectMoved(oldProjectBasePath, newProjectBasePath));
    }

    /**
     * Only entries whose id equals the old path string are told about the rename; project moves
     * are sent to every entry.
     */
    public synchronized void fileMoved(Path oldFilePath, Path newFilePath) {
        String oldFile = oldFilePath.toString();
        String newFile = newFilePath.toString();

        history.stream()
                .filter((action) -> oldFile.equals(action.getId()))
                .forEach(action -> action.idChanged(oldFile, newFile));
    }
}
