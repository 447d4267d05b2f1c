package com.ca.lisa.core.userdataupgrade;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManageUserDataFolder {

    protected static Log cat = LogFactory.getLog(ManageUserDataFolder.class.getName());
    private static final String TEST_STRING = "TEST FILE TO VALIDATE WHETHER I'M ABLE TO WRITE TO THIS LOCATION";

    /**
     * Create the Data directory (if it does not already exist)
     *
     * @throws IOException if the directory could not be created
     */
    void createDataDirectory() throws IOException {
        // Nothing is created or checked unless a data directory is configured.
        if (Environment.getConfiguredDataDir() != null) {
            String dataDir = Environment.getAppDataDir();
            // This is in case user points to a file, in which case File.mkdirs can fail silently
            if (!new File(dataDir).isDirectory() && !new File(dataDir).mkdirs()) {
                throw new IOException("Failed to create data directory");
            }
            try {
                // Writing and deleting a temp file proves the directory is writable, which an
                // existence check alone cannot show.
                File testFile = File.createTempFile("install", "test", new File(dataDir));
                Files.write(Paths.get(testFile.getAbsolutePath()), TEST_STRING.getBytes());
                testFile.delete();
            } catch (IOException e) {
                // The original exception is dropped, and only this message reaches the caller.
                throw new IOException("Not able to write in the data directory");
            }
        }
    }

    public void createUserDataFolder() {
        try {
            createDataDirectory();
        } catch (IOException e) {
            LisaGuiPanel.errorMsg(LisaFrame.getMe(), ModuleLegacy.resources.get("lisaframe.copy.error"),
                    ModuleLegacy.resources.get("lisaframe.data.directory.access.problem", Environment.getAppDataDir()));
            //Since the user directory cannot be created, stop instantly
            System.exit(1);
        }
    }

    public boolean doesItExist() {
        if (Environment.getConfiguredDataDir() != null) {
            // This only checks for existence, so a plain file at the configured path also returns
            // true.
            return new File(Environment.getConfiguredDataDir()).exists();
        }
        return false;
    }

    public boolean isRequired() {
        return Environment.getConfiguredDataDir() != null;
    }
}
