/*
 * Command-line tool that resets the administrator account in a registry that has security enabled.
 * Unless the reset flag is given, main only prints usage and exits with 255. With the flag it
 * builds an Environment, binds the default or chosen registry, exits with 1 if that registry has
 * security off, and calls AclDbUtility.resetAdminUser. On success it records in the registry's log
 * the operating-system user and local host name that ran it. Unlike AddUser, it takes no login
 * credentials before changing the account.
 */
package com.obvelor.lisa.acl.utils;

import com.obvelor.lisa.acl.AclDbUtility;
import com.obvelor.lisa.acl.ModuleACL;
import com.obvelor.lisa.acl.model.DbUser;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.CmdLineArgument;
import com.obvelor.util.CmdLineArgumentHandler;
import com.obvelor.util.CmdLineArgumentSet;
import com.obvelor.util.FlagArgument;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.security.NoSuchAlgorithmException;

public class ResetAdminUser {
    private static final int EXIT_STATUS_FAILED = 1;

    @NonNls
    private static final CmdLineArgument RESET = new FlagArgument(' ', "reset", ModuleACL.resources.get("autogen.acl.utils.ResetAdminUser.str.1"));
    private static final CmdLineArgumentSet CMD_LINE_ARGS = new CmdLineArgumentSet(Integer.MAX_VALUE, false, false, new CmdLineArgument[] {new CmdLineArgument.Help(), RESET, Utils.REGISTRY} );
    static {
        CMD_LINE_ARGS.addUsage(new String[] {
                ModuleACL.resources.get("autogen.acl.utils.ResetAdminUser.str.2"),
                ModuleACL.resources.get("autogen.acl.utils.AddUser.str.9"),
        });
    }

    /**
     * Holds the default test registry URL unless the shared registry option overrides it; it is
     * used both to bind the registry and in the security-disabled message.
     */
    private static String registryName;

    public static void main (String[] args) throws Exception {
        // get the command line arguments
        CmdLineArgumentHandler cmdLineArgumentHandler = new CmdLineArgumentHandler(CMD_LINE_ARGS, args, true);
        boolean reset = false;

        if (cmdLineArgumentHandler.isAllOk()) {
            registryName = Environment.getDefaultTestRegistryUrl();
            for (CmdLineArgumentHandler.Argument argument = cmdLineArgumentHandler.getNextArgument();
                    argument != null;
                    argument = cmdLineArgumentHandler.getNextArgument()) {
                CmdLineArgument cmdLineArgument = argument.getArgument();
                if (Utils.REGISTRY.equals(cmdLineArgument)) {
                    registryName = argument.getValueAsString();
                } else if (RESET.equals(cmdLineArgument)){
                    // The flag only records the request; the reset happens after every argument is
                    // read, so a registry option placed after the flag still applies.
                    reset = true;
                }
            }
        } else {
            System.exit(255);
        }
        if (reset) {
            System.out.println(ModuleACL.resources.get("autogen.acl.utils.ResetAdminUser.str.3"));
            new Environment(ModuleACL.resources.get("autogen.acl.utils.ResetAdminUser.str.4"));
            // Set up the registry
            TestRegistry registry = Environment.setTestRegistry(registryName);
            // Exits with 1, not 255, when the registry runs without security, before anything in
            // the ACL database is touched.
            if (!registry.isSecurityEnabled()) {
                System.err.println(ModuleACL.resources.get("autogen.acl.utils.ResetAdminUser.str.5",registryName));
                System.exit(EXIT_STATUS_FAILED);
            }
            try {
                resetAdminUser();
                // Logged only after resetAdminUser returns, so a null result, which exits inside
                // resetAdminUser, leaves no entry in the registry log.
                Environment.getTestRegistry().logMessage(new ServiceName(ModuleACL.resources.get("autogen.acl.utils.ResetAdminUser.str.4")),
                        ModuleACL.resources.get("autogen.acl.utils.ResetAdminUser.str.6",System.getProperty("user.name"),InetAddress.getLocalHost().getHostName()));
                System.out.println(ModuleACL.resources.get("autogen.acl.utils.ResetAdminUser.str.7"));
                System.exit(0);

            } catch (Exception e) {
                System.err.println(ModuleACL.resources.get("autogen.acl.utils.ResetAdminUser.str.8"));
                e.printStackTrace();
                System.exit(EXIT_STATUS_FAILED);
            }
        } else {
            CMD_LINE_ARGS.usage();
            System.exit(255);
        }
    }

    /**
     * A null DbUser from AclDbUtility.resetAdminUser counts as failure and ends the process with
     * status 1; the declared NoSuchAlgorithmException and UnsupportedEncodingException propagate
     * to the catch in main, which prints the stack trace and exits with 1.
     */
    private static void resetAdminUser() throws NoSuchAlgorithmException, UnsupportedEncodingException {
            DbUser user = AclDbUtility.resetAdminUser();
            if (user == null) {
                System.out.println(ModuleACL.resources.get("autogen.acl.utils.ResetAdminUser.str.9"));
                System.exit(EXIT_STATUS_FAILED);
            }
    }
}
