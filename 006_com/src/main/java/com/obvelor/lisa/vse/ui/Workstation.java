/*
 * Starts the workstation GUI as a TestManager subclass. main switches the application into GUI
 * mode, creates the Environment, prints the banner and a start message built from the brand and
 * version, and exits with status 0 if a version flag is given. Otherwise it builds an instance,
 * hands it the arguments and runs it. getLogger and getLocal give the superclass this class's
 * logger and the fixed name "LISA-VSE-GUI".
 */
package com.obvelor.lisa.vse.ui;

import com.ca.l2w.gui.AppUtils;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.TestManager;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.vse.ModuleVSE;

import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the workstation main class
 */
public class Workstation extends TestManager {
  
  private static final Log log = LogFactory.getLog("com.obvelor.lisa.vse.ui.Workstation");
  
  /** Name of this remote runner */
  @NonNls
  private static final String LOCAL_NAME = "LISA-VSE-GUI";

  /**
   * Constructor
   * @throws java.rmi.RemoteException if it fails to export my service
   */
  public Workstation() throws RemoteException {
    // nothing
  }

  // main entry point
  public static void main(String args[]) {
    AppUtils.setIsGui(true, false);
    new Environment(ModuleLegacy.resources.get("lisaframe.testmanager.title"), 10, true);
    Environment.banner(ModuleLegacy.resources.get("lisaframe.testmanager.title"));
      
    String vseStartMsg = ModuleVSE.resources.get("autogen.vse.stateful.ServiceImageManager.str.14", Environment.getBrand(), Environment.getVersionString());
    log.info(vseStartMsg);
    System.out.println(vseStartMsg);

    // The check comes after the start message, so a version request still prints brand and version
    // before exiting.
    if (hasVersionFlag(args))
      System.exit(0);
    try {
      Workstation tm = new Workstation(); 
      tm.setArgs(args);
      tm.runMain();
    } catch (Exception ex) {
      System.out.println(ModuleVSE.resources.get("autogen.vse.ui.Workstation.str.1"));
      ex.printStackTrace();
    }
  }

  protected Log getLogger() {
    return log;
  }
  
  protected String getLocal() {
    return LOCAL_NAME;
  }
}
