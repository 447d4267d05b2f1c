package com.obvelor.lisa.vse.stateful;

import com.obvelor.lisa.vse.ModuleVSE;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class allows a request to search several session maps at the same time.  Pass in an array of
 * Session Maps via spinUp().  All Session maps given will be scanned at the same time each time you call find().
 */
public class ConcurrentSessionFinder  {

    private static Log LOGGER = LogFactory.getLog(ConcurrentSessionFinder.class);
    
    /**
     * One request to find a session by token, shared by every finder thread. The latch starts at
     * one count per map and reaches zero when any map reports a hit or every map reports a miss.
     */
    class UnitOfWork {
        private final String tokenToMatch;
        /**
         * NUM_MAPS is read when the object is built, so spinUp must run first; before that the
         * count is zero and await returns at once with no session.
         */
        private final CountDownLatch latch = new CountDownLatch(NUM_MAPS);
        private volatile Session found = null;
        /**
         * A null slot means that finder has not reported a miss yet. The index is the finder id,
         * from 0 to NUM_MAPS - 1.
         */
        private Boolean[] threadDidNotFind = new Boolean[NUM_MAPS];


        UnitOfWork(String token) {
            tokenToMatch = token;
        }

        /**
         * A hit drains the whole latch so the waiting request wakes at once, without waiting for
         * the other maps to report.
         */
        void found(Session hit) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Hit! " + hit + " " + this);
            }
            found = hit;
            while (latch.getCount() > 0L) {
                latch.countDown();
            }
            return;
        }
        /**
         * Synchronized so the null check and the set on a slot cannot interleave and count the
         * same thread down twice.
         */
        synchronized void didNotFind(int id) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Miss! " + this);
            }
            //only count down once per finder thread
            if (threadDidNotFind[id] == null) {
                threadDidNotFind[id] = true;
                latch.countDown();
            }
        }

        /**
         * Waits at most TIMEOUT (10,000 ms). If neither a hit nor a miss from every map arrives in
         * that time, this throws instead of returning null.
         */
        void await() throws InterruptedException {

            if (!latch.await(TIMEOUT, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException(ModuleVSE.resources.get("autogen.vse.stateful.ConcurrentSessionFinder.UnitOfWork.str.0", new String[0]));
            }
        }

        @Override
        public String toString() {
            return "UnitOfWork " + System.identityHashCode(this) + " [tokenToMatch=" + tokenToMatch + ", found=" + found + "]";
        }

    }

    /**
     * One per session map, each on its own thread. Each pass copies the shared work list, scans
     * its own map, and either claims a request or reports a miss for it.
     */
    static class SessionFinder implements Runnable {
        Map<String, Session> myMap;
        volatile boolean running = false;
        /**
         * Static, so all finders share one list. Every change to it is made while holding its
         * monitor.
         */
        private static List<UnitOfWork> unitOfWorkList = new ArrayList<UnitOfWork>();
        final int id;

        SessionFinder(int id, Map<String, Session> sessionMap) {
            myMap = sessionMap;
            this.id = id;
        }

        /**
         * notifyAll wakes every idle finder so each map is scanned for the new request.
         */
        static void addUnitOfWork(UnitOfWork uow) {
            synchronized (unitOfWorkList) {
                unitOfWorkList.add(uow);
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Added uow " + uow + " to shared worklist");
                }
                unitOfWorkList.notifyAll();
            }
        }
        static void removeUnitOfWork(UnitOfWork uow) {
            synchronized (unitOfWorkList) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Removing " + uow + " from shared worklist");
                }
                boolean didRemove = unitOfWorkList.remove(uow);
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("didRemove = " + didRemove);
                }
            }
        }

        @Override
        public void run() {
            // Waits only while the list is empty. After a wake-up, the copy is taken under the
            // lock, and the empty check is made on that copy.
            running = true;
            while (running) {
                //walk the list and look at all requests
                //if the session can claim any of them then set the session found value
                //and return it.
                try {
                    List<UnitOfWork> workingCopy;
                    synchronized (unitOfWorkList) {
                        if (unitOfWorkList.isEmpty()) {
                            unitOfWorkList.wait();
                        }
                        workingCopy = new ArrayList<UnitOfWork>(unitOfWorkList);
                    }
                    if (!workingCopy.isEmpty()) {
                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace("My worklist: " + workingCopy);
                            LOGGER.trace("My Map: " + myMap);
                        }
                        int count = 0;
                        Iterator<Session> sessionIterator = myMap.values().iterator();
                        while (sessionIterator.hasNext()) {
                            count++;
                            Session session = sessionIterator.next();
                            Iterator<UnitOfWork> uowIter = workingCopy.iterator();
                            while (uowIter.hasNext()) {
                                UnitOfWork uow = uowIter.next();
                                if (LOGGER.isTraceEnabled()) {
                                    LOGGER.trace("inspecting: " + uow);
                                }
                                //Check the current thread to see if this work has been
                                //declared done, or if the session can claim the token
                                if (uow != null && uow.found == null && uow.threadDidNotFind[id] == null
                                        && session.canClaim(uow.tokenToMatch)) {
                                    //This session can claim this token, do whatever housekeeping we need to do and
                                    //notify the waiting request
                                    uow.found(session);
                                    // The claimed session goes into the first map. It is removed
                                    // from this map only if the first map did not already hold
                                    // that token, so a session is never lost from both; nor is it
                                    // moved if the pulse has aged it out of this map meanwhile.
                                    SessionManager.Level_Lock.lock();
                                    try {
                                        if (myMap.get(session.getToken()) == session
                                                && sessionCacheCopy[0].putIfAbsent(session.getToken(), session) == null) {
                                            //We actually added the session!
                                            //If we did, just remove it from our own Map as
                                            //we are done looking at this step.
                                            sessionIterator.remove();
                                        }
                                    } finally {
                                        SessionManager.Level_Lock.unlock();
                                    }
                                    //then remove from work list
                                    uowIter.remove();
                                    // A session claims at most one request per pass; the scan
                                    // moves on to the next session.
                                    break;
                                }
                            }
                        }
                        //We are done our loop, so if we have any work left in the list here,
                        //we didn't find any Sessions to claim any tokens and should now declare
                        //that we didn't find them.  This is necessary so the waiting request don't time out
                        //on our behalf.
                        for (UnitOfWork uow : workingCopy) {
                            if (uow != null) {
                                uow.didNotFind(id);
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Any failure is logged and the loop goes on, so one bad pass does not stop
                    // this map's thread.
                    LOGGER.warn(t, t);
                }
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("My Map after doing work: " + myMap);
                }
            }
        }
        public void stop() {
            running = false;
        }
    }

    protected static ConcurrentSessionFinder INSTANCE = new ConcurrentSessionFinder();

    /**
     * Wait limit for one find, in milliseconds.
     */
    public static final long TIMEOUT = 1000L * 10L;// 10 Seconds
    private static int NUM_MAPS;
    private static Map<String, Session>[] sessionCacheCopy;
    private ConcurrentSessionFinder() { }

    /**
     * Starts one daemon finder per map. It must be called once before find. The first map also
     * takes every session a finder claims.
     */
    public static void spinUp(Map<String, Session>[] sessionCaches) {
        sessionCacheCopy = sessionCaches;
        NUM_MAPS = sessionCaches.length;
        for (int i = 0; i < NUM_MAPS; i++) {
            SessionFinder finder = new SessionFinder(i, sessionCaches[i]);
            Thread t = new Thread(finder);
            t.setName(ModuleVSE.resources.get("autogen.vse.stateful.ConcurrentSessionFinder.str.0", new Object[] { Integer.valueOf(i + 1) }));
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * find the session that matches the given token
     * 
     * @param token
     * @return Session if found, null otherwise
     */
    public Session find(String token) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Looking for token '" + token + "'");
            LOGGER.trace(sessionCacheCopy);
        }
        // With no sessions at all, this returns null without queueing any work.
        if (SessionManager.getNumSessions() == 0L) {
            return null;
        }
        UnitOfWork unitOfWork = new UnitOfWork(token);
        SessionFinder.addUnitOfWork(unitOfWork);
        try {
            // A timeout surfaces as a RuntimeException, but the finally block still removes the
            // request.
            unitOfWork.await();
        } catch (InterruptedException e) {
            //someone else woke us up...keep the interrupt status for the caller
            LOGGER.debug(e, e);
            Thread.currentThread().interrupt();

        } finally {
            // Removal keeps finders from scanning a request nobody waits for any more.
            SessionFinder.removeUnitOfWork(unitOfWork);// remove this item regardless of success or failure
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(unitOfWork);
        }
        return unitOfWork.found;

    }

}
