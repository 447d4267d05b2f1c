/*
 * Collects registry login credentials interactively through a shared login dialog. The dialog is
 * placed against the owner window, then shown again and again until the user cancels or enters a
 * non-empty password. The username, registry URL and password go into a map keyed "username",
 * "registry_url" and "password". The username and URL are then stored as persistent preferences.
 * The command-line and saved-credential variants return null.
 */
package com.ca.l2w.security;

import com.obvelor.lisa.acl.ICredentialsProvider;
import com.obvelor.lisa.gui.L2WRegistryLoginDialog;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.SwingMisc;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A basic username/password/URL-based authentication module for logging into the L2W Registry
 */
public class L2WCredentialsProvider implements ICredentialsProvider {

    private static final String SAVED_USERNAME_KEY = "ITKOAuthenticationModule.username";
    private static final String SAVED_REGISTRY_URL_KEY = "ITKOAuthenticationModule.registryUrl";
    private static final Logger LOGGER = LoggerFactory.getLogger(L2WCredentialsProvider.class);

    @Override
    public Map<String, String> getCredentials() throws RemoteException {
        // bring up the login dialog
        Map<String, String> credentialsMap = null;
        Window ownerFrame = SwingMisc.getOwnerWindow();
        L2WRegistryLoginDialog loginDialog = L2WRegistryLoginDialog.getInstance();
        if (ownerFrame != null) {
            Rectangle bounds = ownerFrame.getBounds();
            Point locationOnScreen = ownerFrame.getLocationOnScreen();
            // Centres the dialog horizontally on the owner and puts its top just below the owner's
            // midline; e.g. owner at x=100, y=50, width 800, height 600 with dialog width 400
            // gives x = 100 - (400-800)/2 = 300 and y = 50 + 300 + 1 = 351.
            loginDialog.setLocation(locationOnScreen.x - (loginDialog.getWidth() - bounds.width) / 2 , locationOnScreen.y + bounds.height / 2 + 1);
        } else {
            SwingMisc.centerIn(ownerFrame, loginDialog);
        }

        // Each close with an empty password shows the dialog again; only cancel leaves the loop
        // early.
        do {
            loginDialog.setVisible(true);
            if (loginDialog.isCanceled()) {
                loginDialog.dispose();
                // Cancel yields null, since the map has not been built yet.
                return credentialsMap;
            }
        } while (StrUtil.isEmpty(loginDialog.getPassword()));

        credentialsMap = new HashMap<>();
        String username = loginDialog.getUsername();
        credentialsMap.put("username", username);
        String registryUrl = loginDialog.getRegistryURL();
        credentialsMap.put("registry_url", registryUrl);
        String password = null;
        try {
            password = loginDialog.getPassword();
            credentialsMap.put("password", password);
        } catch (Exception e) {
            LOGGER.error("Couldn't get hashed password.", e);
        }

        // Only the username and URL are persisted; the password is not.
        saveUsernameAndRegistryURL(username, registryUrl);
        return credentialsMap;
    }

    @Override
    public Map<String, String> getCredentials(String[] commandLineArgs) throws RemoteException {
        return null;
    }

    @Override
    public Map<String, String> getSavedCredentials() throws RemoteException {
        return null;
    }



    /**
     * A null value removes the stored preference instead of writing it.
     */
    private static void saveUsernameAndRegistryURL(String username, String registryURL) {
        if (username != null) {
            LisaPrefs.setPersistentPref(SAVED_USERNAME_KEY, username);
        } else {
            LisaPrefs.removePersistentPref(SAVED_USERNAME_KEY);
        }
        if (registryURL != null) {
            LisaPrefs.setPersistentPref(SAVED_REGISTRY_URL_KEY, registryURL);
        } else {
            LisaPrefs.removePersistentPref(SAVED_REGISTRY_URL_KEY);
        }
    }
}
