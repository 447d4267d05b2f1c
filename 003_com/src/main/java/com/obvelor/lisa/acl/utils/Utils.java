/*
 * Prepares a command-line tool's session by selecting a named test registry, requiring that
 * registry to have security turned on, and then authenticating the user from the credentials in
 * the arguments. Each failed step throws, with a localized message from the module's resources, so
 * a caller only ever receives an authenticated User.
 */
package com.obvelor.lisa.acl.utils;

import com.obvelor.lisa.acl.ModuleACL;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.standards.utils.HashUtils;
import com.obvelor.lisa.coordinator.RegistryArgument;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.util.CmdLineArgument;
import com.obvelor.util.license.LicenseException;

import java.io.IOException;
import java.util.Map;

public class Utils extends HashUtils
{
    protected static final CmdLineArgument REGISTRY = new RegistryArgument();

    /**
     * The private constructor means the class is used only through its static members.
     */
    private Utils()
    {

    }

    public static User ensureTheRegistryAndAuthenticate(String[] commandLineArgs, String registryName)
        throws IOException, SecurityException, LicenseException
    {
        // Ensure the registry
        TestRegistry r = Environment.setTestRegistry(registryName);
        if (r == null) {
            throw new IllegalArgumentException(ModuleACL.resources.get("autogen.acl.utils.Utils.str.0", new String[] {
                registryName
            }));
        }
        // A registry with security disabled is rejected before any credentials are read.
        if (r.isSecurityEnabled() == false) {
            throw new RuntimeException(ModuleACL.resources.get("autogen.acl.utils.ResetAdminUser.str.5", new String[] {
                registryName
            }));
        }
        // Authenticate the user
        Map<String, String> credentials = LisaSecurityManager.getCredentials(commandLineArgs);
        User user = LisaSecurityManager.authenticateUser(credentials);

        // A null user means the credentials did not authenticate, and this is reported as a
        // SecurityException whose message takes no parameters.
        if (user == null) {
            throw new SecurityException(ModuleACL.resources.get("autogen.acl.utils.Utils.str.1", new String[0]));
        }
        return user;

    }
}
