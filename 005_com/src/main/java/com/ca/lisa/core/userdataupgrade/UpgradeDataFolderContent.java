/*
 * Upgrades the user's data folder at startup. When ManageUserDataFolder says it is required, the
 * folder is created. If DataVersionProvider then reports the data as out of date, default
 * installer content is refreshed through RefreshDataFolder and a modal wizard dialog is shown.
 * Every wizard button reaches one change listener, which runs the chosen step inside a processing
 * dialog. Both the copy and skip steps update the data version file and close the dialog. The
 * dialog field is only set by display, which runs after the listener is registered, so the
 * listener reads it only when a button is clicked later.
 */
package com.ca.lisa.core.userdataupgrade;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.swing.SwingMisc;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpgradeDataFolderContent {
    private static final Log cat = LogFactory.getLog("com.ca.lisa.core.userdataupgrade.UpgradeDataFolderContent");

    /**
     * Owner of the processing dialog and the window the copy and skip steps dispose; null until
     * display has run.
     */
    private JDialog dialog;

    public UpgradeDataFolderContent() {

    }

    public void process() {
        ManageUserDataFolder manageUserDataFolder = new ManageUserDataFolder();

        if (manageUserDataFolder.isRequired()) {
            manageUserDataFolder.createUserDataFolder();

            DataVersionProvider dataVersionProvider = new DataVersionProvider();

            if (!dataVersionProvider.isUptoDate()) {

                RefreshDataFolder refreshDataFolder = new RefreshDataFolder();
                refreshDataFolder.refreshAll();

                //Get the last known data dir
                String lastKnownDataDir = (String) LisaPrefs.getPersistentPref("LAST_KNOWN_APP_DATA_DIR");
                // Picks the folder to copy user data from: the last recorded data dir, or
                // LISA_HOME when none is recorded or when the recorded dir is the same location as
                // the current configured data dir, so the current folder is never offered as its
                // own source.
                if (lastKnownDataDir == null) {
                    lastKnownDataDir = Environment.LISA_HOME;
                } else if (isSameFile(lastKnownDataDir, Environment.getConfiguredDataDir())){
                    lastKnownDataDir = Environment.LISA_HOME;
                }

                NewDataVersionDetectedDialogBox newDataVersionDetectedDialogBox = new NewDataVersionDetectedDialogBox();
                newDataVersionDetectedDialogBox.setDetectedUserDataFolder(Environment.getConfiguredDataDir());
                newDataVersionDetectedDialogBox.setSourceUserDataFolder(lastKnownDataDir);
                // All wizard buttons share this listener: the event source is cast to ActionEvent
                // and its action command, compared ignoring case, selects the step. Any other
                // command does nothing, and any Throwable escaping the processing dialog is logged
                // and not rethrown.
                newDataVersionDetectedDialogBox.addChangeListener(e -> {
                    try {
                        LisaGuiPanel.doProcessingDialog(
                                ModuleLegacy.resources.get("lisaframe.copy.projects.title"),
                                this.dialog,
                                ModuleLegacy.resources.get("lisaframe.copy.projects.please.wait"),
                                o -> {
                                    if (((ActionEvent) e.getSource()).getActionCommand().equalsIgnoreCase("WantToCopy")) {
                                        FindUserData findUserData = new FindUserData(newDataVersionDetectedDialogBox.getSourceUserDataFolder());
                                        List<String> userDataItems = newDataVersionDetectedDialogBox.determineFilesToCopy(findUserData);

                                        // A null or empty list of items found in the chosen source
                                        // folder shows the error step instead of the confirmation
                                        // step.
                                        if (userDataItems == null || userDataItems.isEmpty()) {
                                            displayError(newDataVersionDetectedDialogBox);
                                        } else {
                                            displayConfirmation(newDataVersionDetectedDialogBox);
                                        }
                                    }

                                    if (((ActionEvent) e.getSource()).getActionCommand().equalsIgnoreCase("ExecuteCopy")) {
                                        CopyUserData copyUserData = new CopyUserData(newDataVersionDetectedDialogBox.getSourceUserDataFolder());
                                        copyUserData.copyAll();

                                        // The data version is recorded only after copyAll returns
                                        // without throwing, so a failed copy leaves the version
                                        // unchanged; logging and system properties are reloaded
                                        // afterwards.
                                        dataVersionProvider.updateDataVersionFile();

                                        //Update logger with new data dir
                                        Environment.setupLogging();
                                        Environment.refreshSystemProperties();

                                        // Guards against a click arriving before display has
                                        // created the dialog.
                                        if (this.dialog != null) {
                                            this.dialog.dispose();
                                        }
                                    }

                                    // Skip records the new data version without copying anything,
                                    // then closes the dialog.
                                    if (((ActionEvent) e.getSource()).getActionCommand().equalsIgnoreCase("Skip")) {
                                        dataVersionProvider.updateDataVersionFile();

                                        if (this.dialog != null) {
                                            this.dialog.dispose();
                                        }
                                    }

                                    if (((ActionEvent) e.getSource()).getActionCommand().equalsIgnoreCase("Previous")) {
                                        displayCopyDataPanel(newDataVersionDetectedDialogBox);
                                    }
                                }
                        );
                    } catch (Throwable t) {
                        cat.error("Error occurred while migrating projects", t);
                    }
                });

                display(newDataVersionDetectedDialogBox);

            }
        }
    }

    /**
     * Compares the two locations with Files.isSameFile rather than string equality, so differently
     * written paths to one folder match. An I/O error, such as a path that does not exist, is
     * logged and the result is false.
     */
    private boolean isSameFile(String path1, String path2) {
        boolean rc = false;
        try {
            Path p1 = Paths.get(path1);
            Path p2 = Paths.get(path2);
            rc = Files.isSameFile(p1, p2);

        } catch (IOException ioe) {
            cat.error(String.format("Error determining whether %s and %s represent same file", path1, path2), ioe);
        }
        return rc;
    }

    public void displayCopyDataPanel(NewDataVersionDetectedDialogBox newDataVersionDetectedDialogBox) {
        newDataVersionDetectedDialogBox.showCopyStep();
    }

    public void displayConfirmation(NewDataVersionDetectedDialogBox newDataVersionDetectedDialogBox) {
        newDataVersionDetectedDialogBox.showConfirmStep();
    }

    public void displayError(NewDataVersionDetectedDialogBox newDataVersionDetectedDialogBox) {
        newDataVersionDetectedDialogBox.showErrorStep();
    }

    /**
     * The dialog is modal and its window close control does nothing, so it is closed only by the
     * listener's dispose calls.
     */
    public void display(JPanel panel) {
        this.dialog = new JDialog(LisaFrame.getMe(),
                ModuleLegacy.resources.get("lisaframe.copy.projects.title"), true);
        this.dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        this.dialog.add(panel);
        SwingMisc.showDialogBox(this.dialog, true);
    }
}
