package com.ca.lisa.core.userdataupgrade;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.remote.utils.FileUtils;
import com.obvelor.lisa.test.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class copies
 * 1 . Hotdeploy files
 * 2 . Configuration files
 * 3 . Project Folders
 * To CA_LISA_DATA
 */
public class CopyUserData {

    /* Copies files from this directory to CA_LISA_DATA */
    String copyFrom;

    public enum UserDataType {
        PROJECT,
        HOT_DEPLOY,
        CONFIGURATIONS
    }

    /**
     * Constructor
     *
     * @param copyFrom directory to copy the user data from
     */
    public CopyUserData(String copyFrom) {
        this.copyFrom = copyFrom;
    }

    /**
     * Copies Hotdeploy Files, Configuration Files and Project Folders
     */
    public void copyAll() {
        // Find the user files and copy them to CA_LISA_DATA.
        FindUserData findUserData = new FindUserData(copyFrom);

        // Copy Hotdeploy Files
        List<UserDataItem> hotDeployFilesList = findUserData.findHotDeployFiles();
        // A null or empty result skips the copy step entirely, so the copy methods never see an
        // empty list from here. The order is hot deploy files, then configuration files, then
        // project folders.
        if (hotDeployFilesList != null && hotDeployFilesList.size() > 0) {
            copyHotDeployFiles(hotDeployFilesList);
        }

        // Copy Configuration Files
        List<UserDataItem> configurationFilesList = findUserData.findConfigurationFiles();
        if (configurationFilesList != null && configurationFilesList.size() > 0) {
            copyConfigurationFiles(configurationFilesList);
        }

        // Copy Project Folders
        List<UserDataItem> projectFilesList = findUserData.findProjectFolders();
        if (projectFilesList != null && projectFilesList.size() > 0) {
            copyProjectFolders(projectFilesList);
        }
    }

    /**
     * Copies HotDeploy Files to CA_LISA_DATA/hotDeploy
     *
     * @param files User Data Files
     */
    public void copyHotDeployFiles(List<UserDataItem> files) {
        // Every hot deploy item goes to the same target, the hotDeploy directory under the data
        // directory, not to a path built from the item's name.
        String copyTo = Environment.getAppDataDir() + File.separator + FindUserData.HOTDEPLOY;
        for (UserDataItem userDataItem : files) {

            // A failure is handled per item. The loop goes on with the next file instead of
            // stopping the copy.
            try {
                FileUtils.copy(userDataItem.getSourceFile(), new File(copyTo));
                log.info(String.format("Copied : %s", userDataItem.getDisplayPathName()));
            } catch (IOException e) {
                try {
                    // On a failed copy the whole hotDeploy target is deleted, not only the item
                    // being copied. Files.delete fails on a non-empty directory, and in that case
                    // the failure is logged and the error dialog below is still shown.
                    Files.delete(new File(copyTo).toPath());
                } catch (IOException e1) {
                    log.error("copyHotDeployFiles: Error while deleting logging for cleanup");
                }
                LisaGuiPanel.errorMsg(LisaFrame.getMe(), ModuleLegacy.resources.get("lisaframe.copy.error"), ModuleLegacy.resources.get("lisaframe.copy.hotdeploy.to.data.dir"), e);

            }
        }


    }

    /**
     * Copies Configuration Files to CA_LISA_DATA
     *
     * @param files User Data Files
     */
    public void copyConfigurationFiles(List<UserDataItem> files) {
        for (UserDataItem userDataItem : files) {
            // Configuration files keep their display name and are placed directly in the data
            // directory root.
            String copyTo = Environment.getAppDataDir() + File.separator + userDataItem.getDisplayName();
            try {
                FileUtils.copy(userDataItem.getSourceFile(), new File(copyTo));
                log.info(String.format("Copied : %s", userDataItem.getDisplayPathName()));
            } catch (IOException e) {
                try {
                    // The partial target, if any, is removed before the error is shown. If that
                    // delete throws, the failure is logged and the dialog still appears.
                    Files.deleteIfExists(new File(copyTo).toPath());
                } catch (IOException e1) {
                    log.error("copyConfigurationFiles: Error while deleting logging for cleanup");
                }
                LisaGuiPanel.errorMsg(LisaFrame.getMe(), ModuleLegacy.resources.get("lisaframe.copy.error"), ModuleLegacy.resources.get("lisaframe.copy.config.to.data.dir"), e);
            }
        }
    }

    /**
     * Copies Project Folders to CA_LISA_DATA/Projects
     *
     * @param files User Data Files
     */
    public void copyProjectFolders(List<UserDataItem> files) {
        for (UserDataItem userDataItem : files) {

            // Each project keeps its display name under the Projects directory in the data
            // directory.
            String copyTo = Environment.getAppDataDir() + File.separator + FindUserData.PROJECTS + File.separator + userDataItem.getDisplayName();
            boolean existed = new File(copyTo).exists();
            try {
                FileUtils.copy(userDataItem.getSourceFile(), new File(copyTo));
                log.info(String.format("Copied : %s", userDataItem.getDisplayPathName()));
            } catch (IOException e) {
                try {
                    // A partly copied project folder is removed with its contents, unless it
                    // was there before. A failed delete is logged and the dialog still appears.
                    if (!existed) {
                        deleteRecursively(new File(copyTo));
                    }
                } catch (IOException e1) {
                    log.error("copyProjectFolders : Error while deleting logging for cleanup");
                }
                LisaGuiPanel.errorMsg(LisaFrame.getMe(), ModuleLegacy.resources.get("lisaframe.copy.error"), ModuleLegacy.resources.get("lisaframe.copy.projects.to.data.dir"), e);
            }
        }
    }

    private static void deleteRecursively(File file) throws IOException {
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        Files.deleteIfExists(file.toPath());
    }

    // STATIC VARIABLES
    protected static Log log = LogFactory.getLog(CopyUserData.class.getName());

}
