/*
 * Alternative ModelRun that deploys the archive file to a named VSE server rather than running it
 * locally. Only startRun does anything; the other lifecycle methods are empty or report false or
 * null.
 */
package com.ca.l2w.gui;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.gui.LisaPrefs;

import java.io.File;
import java.util.Map;

public class ModelRunOnServer implements ModelRun {

  File mar;
  IGatherModelRunArguments deploymentArguments;

  ModelRunOnServer(){}
  
  public ModelRunOnServer(File mar, IGatherModelRunArguments deploymentArguments){
    this.mar = mar;
    this.deploymentArguments = deploymentArguments;    
  }

  @Override
  public void startRun() {
    // The target server comes from the gathered deployment arguments under "vseServerName", and
    // the registry URL comes from a persistent preference.
    Map<String, Object> arguments = deploymentArguments.getArguments();
    String vseServerName = arguments.get("vseServerName").toString();
    String uri = (String)LisaPrefs.getPersistentPref("ITKOAuthenticationModule.registryUrl");
    VSEClient vseClient = new VSEClient(uri);
    vseClient.deployVS(vseServerName, mar);
  }

  @Override
  public void stopRun() {
  }

  @Override
  public boolean close() {
    // Reports false because there is no local run to close.
    return false;
  }

  @Override
  public void restageMarFile(File file) throws Exception {
  }

  @Override
  public boolean isStopped() {
    return false;
  }

  @Override
  public boolean isRunning() {
    return false;
  }

  @Override
  public boolean isReady() {
    return false;
  }

  @Override
  public Coordinator getCoordinator() {
    return null;
  }

}
