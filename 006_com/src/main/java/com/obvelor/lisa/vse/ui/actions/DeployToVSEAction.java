/*
 * Deploys a selected model file either locally or to a named VSE. actionPerformed reads the VSE
 * name from the action command set by the menu builder. deployToVSE checks the user's permission
 * and gets a ModelArchiveInfo, from a .mari file or from a temporary one built for a .vsm. It
 * checks that info against the current project, then, inside a processing dialog, adds the archive
 * to the VSE or updates or replaces a service of the same name. The static override flag carries
 * the callback's outcome back to decide whether a success message is shown, and most failures end
 * in one error dialog.
 */
package com.obvelor.lisa.vse.ui.actions;

import com.ca.lisa.gui.StageHandler;
import com.ca.lisa.gui.StageHandlerUtils;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.VirtualServiceEnvironment;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.TestAdmin;
import com.obvelor.lisa.gui.menu.action.FileActionable;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ui.CreateMARInfoDialog;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.awt.event.ActionEvent;
import java.io.File;
import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeployToVSEAction implements FileActionable {
    
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Software Ltd. All rights reserved";

    /**
     * setFile can replace the file after construction; actionPerformed always uses the current
     * value.
     */
    private File file;
    static final Log log = LogFactory.getLog(DeployToVSEAction.class.getName());

    public DeployToVSEAction(File f) {
        file = f;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public void actionPerformed(ActionEvent e) {
        String vseName;

        vseName = e.getActionCommand();
        // Only an exactly empty command means local deployment; any other command, including null,
        // goes to deployToVSE.
        if ("".equals(vseName)) {
            deployLocally(file);
        } else {
            deployToVSE(file, vseName);
        }
    }
    
    /**
     * The archive is obtained from the VSE stage handler with the name "Local". If that fails, the
     * error is shown and mar stays null, so no test monitor is created. A failure while creating
     * the monitor is reported separately under another message key.
     */
    public static void deployLocally(File file) {
        StageHandler stageHandler;
        ModelArchive mar;

        stageHandler = StageHandlerUtils.getVseStageHandler();
        mar = null;
        try {
            mar = stageHandler.getModelArchive(LisaFrame.getLisaMainPanel().getCurrentProject(), file, "Local");
        } catch (Exception e) {
            LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.44"), e.getMessage(), e);
        }
        if (mar != null) {
            try {
                LisaFrame.getLisaMainPanel().createTestMonitor(TestAdmin.getTestRegistry(), mar, stageHandler);
            } catch (Throwable th) {
                LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.44"), ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.21"), th);
            }
        }
    }
    
    private static void deployToVSE(File file, String vseName) {
        // A denied permission is thrown out of the action as a SecurityException rather than shown
        // through the msg path at the end.
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VSE_SERVICE_DEPLOYMENT, file.getName(), ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.31", vseName))) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.VSE_SERVICE_DEPLOYMENT)); 
        }
        String msg = null;
        String shortName = new ServiceName(vseName).getName();
        Throwable ex = null;
        // With no registry, only msg is set, and the final block reports it.
        if (TestAdmin.getTestRegistry() == null) {
            msg = ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.32");
        } else {
            // okay, we must figure out what type this is
            String fname = file.getName().toLowerCase();
            ModelArchiveInfo marInfo = null;
            if (fname.endsWith(".mari")) {
                marInfo = ModelArchiveInfo.load(file);
            } else if (fname.endsWith(".vsm")) {
                File mari = null;
                // a model file is made deployable by building a temporary MARI file for it
                String balloonText = ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.34");
                // A null result leaves marInfo null, and the method ends with no message. The info
                // is loaded into memory before the temporary file is deleted, so a failed delete
                // is only logged.
                mari = CreateMARInfoDialog.createMARInfoFile(balloonText, LisaFrame.getLisaMainPanel().getCurrentProject(), file, "_vsmodel_.mari", false, vseName);
                LisaFrame.getLisaMainPanel().refreshProjectPanel();
                if (mari != null) {
                    marInfo = ModelArchiveInfo.load(mari);
                    if (!mari.delete()) {
                        log.warn("Unable to delete temporary mari file " + mari);
                    }
                }
            }
            if (marInfo != null) {
                try {
                    // An unusable archive shows its own message and returns at once, skipping
                    // deployment and the final error dialog.
                    marInfo.checkUsable(LisaFrame.getLisaMainPanel().getCurrentProject());
                } catch (RuntimeException re) {
                    LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.44"), re.getMessage());
                    return;
                }
                try {
                    final VirtualServiceEnvironment ve = TestAdmin.getTestRegistry().getVirtualServiceEnvironment(vseName);
                    // The anonymous callback can only read final locals, so marInfo is copied into
                    // a final variable.
                    final ModelArchiveInfo finalMI = marInfo;
                    if (ve == null) {
                        msg = ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.37", shortName);
                    } else {
                        LisaGuiPanel.doProcessingDialog(ModuleLegacy.resources.get("project.tree.label"), LisaFrame.getInstance(),
                                ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.39", shortName), new ProcessingCallback() {
                                    public void doCallback(Object obj) throws Throwable {
                                        ModelArchive mar = new ModelArchive(LisaFrame.getLisaMainPanel().getCurrentProject(), finalMI);
                                        // The flag is set true at the start of each deployment and
                                        // cleared only on the decline path below.
                                        setOverride(true);
                                        
                                        // A service with the same name is updated. If the update
                                        // throws, the user may accept removal and re-adding;
                                        // declining clears override, so no success message
                                        // follows. Exceptions from removeService or addService
                                        // leave the callback.
                                        if (ve.getServiceNames().contains(mar.getMARInfo().getName())) {
                                            try {
                                                ve.updateService(mar);
                                            } catch (Exception ex) {
                                                String msg = ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.38", mar.getMARInfo().getName());
                                                if (LisaGuiPanel.askYesNo(LisaFrame.getInstance(), ModuleLegacy.resources
                                                        .get("project.tree.label"), msg)) {
                                                    ve.removeService(mar.getMARInfo().getName());
                                                    ve.addService(mar);
                                                } else {
                                                    setOverride(false);
                                                }
                                            }
                                        } else {
                                            ve.addService(mar);
                                        }
                                    }
                                }, false);
                        // override is cleared only when the user declined to replace the service
                        if (override) {
                            String deployedMessage = ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.deployed.41", shortName);
                            LisaGuiPanel.infoMsg(LisaFrame.getInstance(), ModuleLegacy.resources.get("project.tree.label"), deployedMessage);
                        }
                    }
                } catch (Throwable t) {
                    // Any failure gets the generic deploy message, with the throwable attached to
                    // the dialog.
                    ex = t;
                    msg = ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.deploy.42");

                    // For remote or LISA exceptions the cause chain is walked to its deepest
                    // element. Example: a RemoteException wrapping a LisaException whose caught
                    // throwable is an IllegalArgumentException gives cause = the LisaException and
                    // rootCause = the IllegalArgumentException, so the LisaException's message is
                    // shown without a stack trace. If t has no cause, rootCause is null, and the
                    // generic message stays.
                    if (t instanceof RemoteException || t instanceof LisaException) {
                        Throwable cause = getCause(t);
                        Throwable rootCause = cause;
                        while (getCause(rootCause) != null) {
                            rootCause = getCause(rootCause);
                        }
                        if (rootCause instanceof IllegalArgumentException) {
                            msg = cause.getMessage();
                            ex = null;
                        } else if (rootCause instanceof ClassNotFoundException) {
                            msg = ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.43", rootCause.getMessage());
                            ex = null;// no need to show an exception in a popup.
                        }
                    }
                }
            }
        }

        // All paths that set msg end here; ex is null when only a message should be shown.
        if (msg != null) {
            LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleLegacy.resources.get("project.tree.label"), msg, ex);
        }
    }
    
    /**
     * LisaException keeps its wrapped throwable in getCaught rather than getCause. A null input
     * returns null, which ends the walk in the catch block.
     */
    private static Throwable getCause(Throwable th) {
      if (th == null) {
          return null;
      }
      return th instanceof LisaException ? ((LisaException) th).getCaught() : th.getCause();
    }

    /**
     * Static, so the value is shared by every instance and every deployment call.
     */
    private static boolean override = false;

    private static void setOverride(boolean o) {
        override = o;
    }

}
