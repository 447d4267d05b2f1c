package com.obvelor.lisa.gui;

import com.ca.lisa.gui.StageHandler;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stages a model archive and shows its run in a monitor tab; a quick test is started at once.
 */
public class StageTestSupport {

    private static final Set<Coordinator> staged = Collections.synchronizedSet(new HashSet<Coordinator>());

    private final TestRegistry tr;
    private final ModelArchive mar;
    private final boolean quickTest;
    private final StageHandler stageHandler;

    public StageTestSupport(TestRegistry tr, ModelArchive mar, boolean quickTest, StageHandler stageHandler) {
        this.tr = tr;
        this.mar = mar;
        this.quickTest = quickTest;
        this.stageHandler = stageHandler;
    }

    public void stage() throws Exception {
        String cs = mar.getMARInfo().getDeploymentParameter(ModelArchiveInfo.COORD_SERVER_NAME);
        TestRunPanel trp = new TestRunPanel(tr, cs, mar, stageHandler);
        Coordinator c = trp.getC();
        if (c == null) {
            return;
        }
        staged.add(c);
        LisaFrame.getLisaMainPanel().addAppPanelTab(c.getRunName(), trp);
        if (quickTest) {
            stageHandler.startCoordinator(c);
        }
    }

    /** Forgets a coordinator that is being destroyed. */
    public static void cleanup(Coordinator c) {
        staged.remove(c);
    }
}
