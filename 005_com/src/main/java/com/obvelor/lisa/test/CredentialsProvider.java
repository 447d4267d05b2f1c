/*
 * Collects login credentials as a map with "username" and "password" entries, taking them from
 * persistent preferences, a Swing login dialog, or command-line arguments. Values saved after a
 * dialog login are read back by getSavedCredentials: the username is stored as-is and the password
 * is stored only when "remember me" is ticked, passed through AESCrypto on save and on load. When
 * security is disabled, every public method returns an immutable empty map and touches neither
 * preferences nor the UI.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.acl.ICredentialsProvider;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.LoginDialog;
import com.obvelor.util.AESCrypto;
import com.obvelor.util.CmdLineArgument;
import com.obvelor.util.CmdLineArgumentHandler;
import com.obvelor.util.CmdLineArgumentSet;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.SwingMisc;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CredentialsProvider implements ICredentialsProvider
{
    protected static Logger log = LoggerFactory.getLogger(CredentialsProvider.class);

    private static final String SAVED_USERNAME_KEY = "ITKOAuthenticationModule.username";
    private static final String SAVED_ENCRYPTED_HASHED_PASSWORD_KEY = "ITKOAuthenticationModule.password";

    /**
     * Set only by the constructors, so a provider's enabled state is fixed for its lifetime.
     */
    private boolean isSecurityEnabled;

    public CredentialsProvider()
    {
        this(true);
    }

    public CredentialsProvider(boolean isSecurityEnabled)
    {
        this.isSecurityEnabled = isSecurityEnabled;
    }

    private static void saveUsername(String username)
    {
        // A null username deletes the stored preference instead of writing a null value.
        if (username != null)
        {
            LisaPrefs.setPersistentPref(SAVED_USERNAME_KEY, username);
        }
        else
        {
            LisaPrefs.removePersistentPref(SAVED_USERNAME_KEY);
        }
    }

    @Override
    public Map<String, String> getSavedCredentials()
    {
        if (isSecurityEnabled)
        {
            // Either entry may be null when nothing is stored, or when decryption fails and
            // getSavedHashedPassword returns null.
            Map<String, String> credentialsMap = new HashMap<String, String>();

            String username = getSavedUsername();
            credentialsMap.put("username", username);

            String hashedPassword = getSavedHashedPassword();
            credentialsMap.put("password", hashedPassword);

            return credentialsMap;
        }
        else
        {
            // The empty map is immutable, so callers must not add entries to it.
            return Collections.emptyMap();
        }
    }

    private static String getSavedUsername()
    {
        return (String)LisaPrefs.getPersistentPref(SAVED_USERNAME_KEY);
    }

    private static void saveHashedPassword(String hashedPassword)
    {
        // A null password removes any stored value. If encryption fails, the error is only logged
        // and the earlier stored value, if any, stays in place.
        if (hashedPassword != null)
        {
            try
            {
                String encryptedHashedPassword = AESCrypto.encrypt(hashedPassword, "UTF-8");
                LisaPrefs.setPersistentPref(SAVED_ENCRYPTED_HASHED_PASSWORD_KEY, encryptedHashedPassword);
            }
            catch (Exception e)
            {
                log.error("Couldn't encrypt hashed password.", e);
            }
        }
        else
        {
            LisaPrefs.removePersistentPref(SAVED_ENCRYPTED_HASHED_PASSWORD_KEY);
        }
    }

    private static String getSavedHashedPassword()
    {
        try
        {
            String encryptedHashedPassword =
                (String)LisaPrefs.getPersistentPref(SAVED_ENCRYPTED_HASHED_PASSWORD_KEY);
            // A missing preference returns null without calling decrypt. Decryption errors are
            // logged and also return null, so callers cannot tell the two cases apart.
            if (encryptedHashedPassword == null)
            {
                return null;
            }
            else
            {
                return AESCrypto.decrypt(encryptedHashedPassword, "UTF-8");
            }
        }
        catch (Exception e)
        {
            log.error("Couldn't decrypt hashed password.", e);
            return null;
        }
    }

    @Override
    public Map<String, String> getCredentials()
    {
        if (isSecurityEnabled)
        {
            Window ownerFrame = SwingMisc.getOwnerWindow();
            // The dialog is pre-filled with the last saved username.
            LoginDialog loginDialog = new LoginDialog(ownerFrame, getSavedUsername());

            if (ownerFrame != null)
            {
                Rectangle bounds = ownerFrame.getBounds();
                Point locationOnScreen = ownerFrame.getLocationOnScreen();
                // Centres the dialog horizontally on the owner and puts its top just below the
                // owner's vertical midpoint. For example, an owner at (100, 50) sized 800x600 with
                // a 400-wide dialog gives x = 100 - (400 - 800) / 2 = 300 and y = 50 + 300 + 1 =
                // 351.
                loginDialog.setLocation(locationOnScreen.x - (loginDialog.getWidth() - bounds.width) / 2,
                        locationOnScreen.y + bounds.height / 2 + 1);
            }
            else
            {
                SwingMisc.centerIn(ownerFrame, loginDialog);
            }

            // The dialog is shown again for as long as the password is empty; only cancelling
            // leaves early, and then the method returns null rather than a map.
            do
            {
                loginDialog.setVisible(true);

                if (loginDialog.isCanceled())
                {
                    loginDialog.dispose();
                    return null;
                }
            }
            while (StrUtil.isEmpty(loginDialog.getPassword()));

            loginDialog.dispose();

            Map<String, String> credentialsMap = new HashMap<String, String>();

            String username = loginDialog.getUsername();
            credentialsMap.put("username", username);

            String password = null;
            try
            {
                password = loginDialog.getPassword();
                credentialsMap.put("password", password);
            }
            catch (Exception e)
            {
                log.error("Couldn't get hashed password.", e);
            }

            // The username is saved in both branches. Without "remember me", any previously stored
            // password is removed.
            if (loginDialog.isRememberMe())
            {
                saveUsername(username);
                saveHashedPassword(password);
            }
            else
            {
                saveUsername(username);
                saveHashedPassword(null);
            }

            return credentialsMap;
        }
        else
        {
            return Collections.emptyMap();
        }
    }

    @Override
    public Map<String, String> getCredentials(String[] commandLineArgs)
    {
        if (isSecurityEnabled)
        {
            Map<String, String> credentialsMap = new HashMap<String, String>();

            String username = null;
            String password = null;

            // Only the user and password options are declared; setIgnoreExtraArguments(true)
            // accepts other program arguments in the same array.
            CmdLineArgumentSet cmdLineArgumentSet = new CmdLineArgumentSet(
                    Integer.MAX_VALUE,
                    new CmdLineArgument[] {CmdLineArgumentSet.USER_ARGUMENT, CmdLineArgumentSet.PASSWORD_ARGUMENT});
            cmdLineArgumentSet.setIgnoreExtraArguments(true);

            CmdLineArgumentHandler cmdLineArgumentHandler =
                new CmdLineArgumentHandler(cmdLineArgumentSet, commandLineArgs, false);

            CmdLineArgumentHandler.Argument arg = cmdLineArgumentHandler.getNextArgument();
            // Goes through every parsed argument. If an option appears more than once, its last
            // value wins.
            while (arg != null)
            {
                CmdLineArgument<?> spec = arg.getArgument();
                if (CmdLineArgumentSet.USER_ARGUMENT.equals(spec))
                {
                    username = arg.getValueAsString();
                }
                else if (CmdLineArgumentSet.PASSWORD_ARGUMENT.equals(spec))
                {
                    try
                    {
                        password = arg.getValueAsString();
                    }
                    catch (Exception e)
                    {
                        // A failure to read the password value is logged, and the password stays
                        // as it was before this argument.
                        log.error("Couldn't get hashed password.", e);
                    }
                }

                arg = cmdLineArgumentHandler.getNextArgument();
            }

            // Options that were not given are stored as null values, so both keys are always
            // present.
            credentialsMap.put("username", username);
            credentialsMap.put("password", password);

            return credentialsMap;
        }
        else
        {
            return Collections.emptyMap();
        }
    }
}
