/*
 * Wraps a model archive staged to a coordinator and gives GUI code a start/stop/close lifecycle
 * for it. Construction stages the archive through a StageHandler, which yields a Coordinator
 * unless one is passed in, and registers a test-event listener that reports run errors and stops
 * the run. startRun and stopRun delegate to the StageHandler, set the running/stopped flags and
 * then notify ModelRunEventListeners; a run that was stopped has its coordinator destroyed and
 * recreated before it starts again. One ReentrantLock guards the coordinator and the flags, and
 * because it is reentrant, methods such as close can call stopRun while already holding it.
 */
package com.ca.l2w.gui;

import com.ca.l2w.ModuleL2W;
import com.ca.lisa.gui.StageHandler;
import com.ca.lisa.gui.StageHandlerUtils;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.TestAdmin;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ModelRunHelper implements ModelRun {

    /**
     * The logger uses the LisaGuiPanel category, so its messages are filed under that panel's
     * logging name.
     */
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.gui.LisaGuiPanel");

    /**
     * Coordinator for the staged archive. It is null until staging succeeds and again after
     * cleanUpCoordinator; startRun treats null as a request to stage afresh.
     */
    private Coordinator c = null;

    private TestRegistry tr;

    private String coordServer;

    private ModelArchive mar;

    private StageHandler stageHandler;

    /**
     * Written under the lock but read without it by isRunning, isStopped and isReady, hence
     * volatile. Neither set means ready, running means started, and stopped means ended or stopped
     * by the user.
     */
    private volatile boolean running = false;

    private volatile boolean stopped = false;

    /**
     * Guarded by its own monitor rather than the lock, so listeners can be added while a run is
     * starting or stopping.
     */
    private List<ModelRunEventListener> modelRunEventListenerList = new ArrayList<>();

    private static final int[] filter = {TestEvent.EVENT_TESTRUNERROR};

    /**
     * Optional hook run by stage right after a coordinator is set. The argument constructors stage
     * before the setter can be called, so a hook set later only sees coordinators created by
     * restaging in startRun.
     */
    private AtCoordinatorCreation atCoordinatorCreation;

    public ModelRunHelper() {

    }

    public class AtCoordinatorCreation {
        /**
         * The default hook returns the coordinator unchanged; a subclass can override it to
         * observe each new coordinator.
         */
        public Coordinator callback(Coordinator c) {
            // default is noop
            return c;
        }
    }
    public void setAtCoordinatorCreation(AtCoordinatorCreation atCoordinatorCreation) {
        this.atCoordinatorCreation=atCoordinatorCreation;
    }

    public ModelRunHelper(File file) throws Exception {
        this(file, StageHandlerUtils.getVseStageHandler());
    }

    public ModelRunHelper(File file, StageHandler stageHandler) throws Exception {
        // Resolves the file to a ModelArchive in the current project of the main LISA panel, under
        // the "Local" setting.
        this(stageHandler.getModelArchive(LisaFrame.getLisaMainPanel().getCurrentProject(), file, "Local"), stageHandler);
    }

    public ModelRunHelper(ModelArchive mar, StageHandler stageHandler) throws Exception {
        // The coordinator server name comes from the archive's "CoordinatorServerName" deployment
        // parameter, and the registry comes from TestAdmin.
        this(
                TestAdmin.getTestRegistry(),
                mar.getMARInfo().getDeploymentParameter("CoordinatorServerName"),
                mar,
                stageHandler);
    }

    public ModelRunHelper(TestRegistry tr, String coordServer, ModelArchive mar, StageHandler stageHandler) throws Exception {
        this.tr = tr;
        this.coordServer = coordServer;
        this.mar = mar;
        this.stageHandler = stageHandler;

        // Staging happens at once, so a failure to create the coordinator surfaces as an exception
        // from the constructor.
        stage(null);
    }

    /**
     * Adopts an existing coordinator; tr, coordServer and mar stay null. Any staging exception is
     * swallowed, which can leave c null so that startRun tries to stage again.
     */
    public ModelRunHelper(Coordinator c) {
        try {
            this.stageHandler = StageHandlerUtils.getVseStageHandler();
            stage(c);
        } catch (Exception rte) {
            // ignore
        }
    }

    private final Lock lock = new ReentrantLock();

    /**
     * When c is null, the coordinator is obtained from the stage handler. The listener is
     * registered with noFilter, so every event is logged at debug level, but only
     * EVENT_TESTRUNERROR shows an error dialog and calls stopRun.
     */
    private void stage(Coordinator c) throws Exception {
        lock.lock();
        try {
            if (c == null) {
                c = stageHandler.stageToCoordinator(tr, coordServer, mar);
            }

            this.c = c;
            if( atCoordinatorCreation!=null ) {
                atCoordinatorCreation.callback(this.c);
            }

            this.c.addTestEventListener(new TestEventListener() {
                @Override
                public void testEvent(TestEvent e) throws Exception {
                    cat.debug("e.toString(true):[" + e.toString(true) + "]");
                    if (TestEvent.EVENT_TESTRUNERROR == e.getEventId()) {
                        cat.error("TestEvent.EVENT_TESTRUNERROR - e.toString(true):[" + e.toString(true) + "] e.getLongDesc():[" + e.getLongDesc() + "]");
                        final String msg = ModuleL2W.resources.get("autogen.ca.l2w.gui.ModelRunPanel.error.while.running.virtual.service");
                        LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleL2W.resources.get("autogen.ca.l2w.gui.ModelRunPanel.str.3"), msg);
                        // stopRun does nothing unless the run is currently marked as running.
                        stopRun();
                    }
                }
            }, TestEvent.noFilter);

        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns null when there is no coordinator or when the remote call fails.
     */
    public String getRunName() {
        lock.lock();
        try {
            if (c == null) {
                return null;
            }
            return c.getRunName();
        } catch (RemoteException e) {
            return null;
        }finally {
            lock.unlock();
        }
    }

    @Override
    public void startRun() {
        lock.lock();
        try {
            if (!running) {
                if (stopped) {   // Restage if the user stopped the Run and is trying to restart it.
                    cleanUpCoordinator();
                }
                // c is null here after the cleanup above, or when constructor staging failed.
                if (c == null) {
                    stage(null);
                }

                stageHandler.startCoordinator(c);

                running = true;
                stopped = false;
                // The flags are already updated at this point, so an exception thrown by a
                // listener is reported as a start error while the run stays marked as running.
                fireEventListener(ModelRunEventType.START_RUN_EVENT, null);
            }
        } catch (Exception ex) {
            final String msg = ModuleLegacy.resources.get("trp.start.errorex") + " " + ex.getMessage();
            LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleL2W.resources.get("autogen.ca.l2w.gui.ModelRunPanel.str.3"), msg, ex);
            return;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void stopRun() {
        lock.lock();
        try {
            if (!running) return;

            // Passes the current stopped flag. close sets it to true before calling, so the
            // handler receives true when closing a running model and false for an ordinary user
            // stop.
            stageHandler.stopCoordinator(c, stopped);

            stopped = true;
            running = false;
            fireEventListener(ModelRunEventType.STOP_RUN_EVENT, null);
            
        } catch (Exception ex) {
            final String msg = ModuleLegacy.resources.get("trp.stop.errorex") + " " + ex.getMessage();
            LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleL2W.resources.get("autogen.ca.l2w.gui.ModelRunPanel.str.3"), msg, ex);
            return;
        } finally {
            lock.unlock();
        }
    }

    /* marks the run as ended and stopped */
    public void runEnded() {
            lock.lock();
            try {
                running = false;
                stopped = true;
            } finally {
                lock.unlock();
            }
    }

    private void shutdownUnstartedTests() {
        // Ends the test without stopping a run, but only when the coordinator reports status 1.
        // Remote failures are only logged.
        lock.lock();
        try {
            if (c != null) {
                try {
                    if (c.getStatus() == 1) {
                        c.endTest(false);
                    }
                } catch (RemoteException e) {
                    cat.warn("Couldn't tell the coord to end the test", e);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    private void cleanUpCoordinator() {
        // A RemoteException from destroy is logged and ignored because the remote coordinator may
        // already be gone. The field is cleared either way, so the next startRun restages.
        lock.lock();
        try {
            if (c != null) {

                try {
                    c.destroy();
                } catch (RemoteException e) {
                    cat.debug("The remote instance of the coordinator does not exist. Ignoring the NoSuchObjectException.");
                }

                c = null;
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean close() {
        lock.lock();
        try {
            if (running) {
                stopped = true;
                stopRun();
            } else {
                shutdownUnstartedTests();
            }
        } finally {
            lock.unlock();
        }

        destroy();
        return true;
    }

    public void destroy() {
        cleanUpCoordinator();
    }

    @Override
    public Coordinator getCoordinator() {
        return c;
    }

    public TestRegistry getTr() {
        return tr;
    }

    public String getCoordServer() {
        return coordServer;
    }

    public ModelArchive getMAR() {
        return mar;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }

    @Override
    public boolean isReady() {
        // True only when the model is neither running nor stopped, which is the state right after
        // staging.
        return !stopped && !running;
    }

    @Override
    public void restageMarFile(File file) throws Exception {
        if (file != null) {
            try {
                lock.lock();
                close();
                mar = stageHandler.getModelArchive(LisaFrame.getLisaMainPanel().getCurrentProject(), file, "Local");
            } finally {
                lock.unlock();
            }
        }
    }

    @Override
    public void addEventListener(ModelRunEventListener eventListener) {
        synchronized (modelRunEventListenerList) {
            modelRunEventListenerList.add(eventListener);
        }
    }

    @Override
    public void removeEventListener(ModelRunEventListener eventListener) {
        synchronized (modelRunEventListenerList) {
            modelRunEventListenerList.remove(eventListener);
        }
    }

    private void fireEventListener(ModelRunEventType modelRunEventType, String message) throws Exception {
        // Listeners run while the list monitor is held and, when called from startRun or stopRun,
        // while the lock is held too. Each listener gets a fresh event naming this helper.
        synchronized (modelRunEventListenerList) {
            for (ModelRunEventListener eventListener : modelRunEventListenerList) {
                eventListener.runEvent(new ModelRunEvent(modelRunEventType, this));
            }
        }
    }

}
