/*
 * Declares the contract for a component that gathers a model run's settings as a map of named
 * values. String constants name the map keys and the local or remote run choices, and getters
 * expose the run and its start/stop button.
 */
package com.ca.l2w.gui;

import com.obvelor.lisa.annotations.NonNls;

import java.util.Map;

import javax.annotation.Nullable;
import javax.swing.JButton;

public interface IGatherModelRunArguments {

    public static final String RUN_LOCALLY = "local";
    public static final String RUN_REMOTELY = "remote";
    public static final String MODELRUN_INSTANCE = "modelrun_instance";
    public static final String START_STOP_BUTTON = "startStopVSButton";

    /**
     * Interface fields are implicitly static and final, so modelRun and startButton are fixed at
     * null and no implementer can assign them.
     */
    public static final ModelRun modelRun = null;

    @Nullable
    public static final JButton startButton = null;

    @NonNls
    public static final String VS_DEPLOYMENT_TYPE = "vsDeploymentType";

    @NonNls
    public static final String VSE_SERVER_NAME = "vseServerName";

    @NonNls
    public static final String CONCURRENT_CAPACITY = "ConcurrentCapacity";

    @NonNls
    public static final String THINK_TIME_PERCENT = "ThinkTimePercent";

    @NonNls
    public static final String AUTO_RESTART = "AutoRestart";

    @NonNls
    public static final String START_ON_DEPLOY = "StartOnDeploy";

    @NonNls
    public static final String GROUP_TAG = "GroupTag";


    public ModelRun getModelRun();


    public JButton getStartStopButton();


    public Map<String, Object> getArguments();

    public void setArguments(Map<String, Object> arguments);


}
