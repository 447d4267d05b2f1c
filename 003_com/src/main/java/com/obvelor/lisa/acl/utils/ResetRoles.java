/*
 * Command-line tool that restores the default roles and their permissions in the ACL database
 * behind the default registry. main acts only on the reset flag. It builds an Environment, binds
 * the default test registry, exits with 1 if security is off, then runs resetRoles and exits with
 * 0 or 1. Without the flag the argument loop does nothing and main simply returns.
 */
package com.obvelor.lisa.acl.utils;

import com.obvelor.lisa.acl.AclDbUtility;
import com.obvelor.lisa.acl.ModuleACL;
import com.obvelor.lisa.acl.model.DbRole;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.CmdLineArgument;
import com.obvelor.util.CmdLineArgumentHandler;
import com.obvelor.util.CmdLineArgumentSet;
import com.obvelor.util.FlagArgument;

import java.util.List;

public class ResetRoles {
    private static final int EXIT_STATUS_FAILED = 1;

    @NonNls
    private static final CmdLineArgument RESET = new FlagArgument(' ', "reset", ModuleACL.resources.get("autogen.acl.utils.ResetRoles.str.0"));
    /**
     * Holds only help and the reset flag, so unlike ResetAdminUser this tool offers no registry
     * option.
     */
    private static final CmdLineArgumentSet CMD_LINE_ARGS = new CmdLineArgumentSet(Integer.MAX_VALUE, false, false, new CmdLineArgument[] {new CmdLineArgument.Help(), RESET} );
    static {
        CMD_LINE_ARGS.addUsage(new String[] {
                ModuleACL.resources.get("autogen.acl.utils.ResetRoles.str.1"),
                ModuleACL.resources.get("autogen.acl.utils.AddUser.str.9"),
        });
    }

    public static void main (String[] args) throws Exception {
        // get the command line arguments
        CmdLineArgumentHandler cmdLineArgumentHandler = new CmdLineArgumentHandler(CMD_LINE_ARGS, args, true);
        if (cmdLineArgumentHandler.isAllOk()) {
            for (CmdLineArgumentHandler.Argument argument = cmdLineArgumentHandler.getNextArgument();
                    argument != null;
                    argument = cmdLineArgumentHandler.getNextArgument()) {
                CmdLineArgument cmdLineArgument = argument.getArgument();
                // The work runs inside the loop, and both success and handled failure call
                // System.exit, so in those cases no argument after the reset flag is examined.
                if (RESET.equals(cmdLineArgument)) {
                    System.out.println(ModuleACL.resources.get("autogen.acl.utils.ResetRoles.str.2"));
                    new Environment(ModuleACL.resources.get("autogen.acl.utils.ResetRoles.str.3"));
                    // Set up the registry
                    TestRegistry registry = Environment.setTestRegistry(Environment.getDefaultTestRegistryUrl());
                    if (!registry.isSecurityEnabled()) {
                        // Reuses ResetAdminUser's message key, with the registry's name as the
                        // argument.
                        System.err.println(ModuleACL.resources.get("autogen.acl.utils.ResetAdminUser.str.5",registry.getName()));
                        System.exit(EXIT_STATUS_FAILED);
                    }
                    try {
                        resetRoles();
                        System.out.println(ModuleACL.resources.get("autogen.acl.utils.ResetRoles.str.4"));
                        System.exit(0);
                    } catch (Exception e) {
                        System.err.println(ModuleACL.resources.get("autogen.acl.utils.ResetRoles.str.5"));
                        e.printStackTrace();
                        System.exit(EXIT_STATUS_FAILED);
                    }
                }
            }
        } else {
            System.exit(255);
        }
    }

    /**
     * Order matters: existing roles are deleted and the defaults added, then every role is
     * reloaded from the database and passed to addPermissionsForRoles, so the permission step
     * works on the roles now stored. Any runtime exception propagates to main, which reports it
     * and exits with 1.
     */
    private static void resetRoles() {

        AclJpaUtil aclJpaUtil = AclJpaUtil.getJpaUtil();
        aclJpaUtil.deleteRoles();
        aclJpaUtil.addDefaultRoles();
        List<DbRole> roles = AclDbUtility.loadAllDbRoles();
        aclJpaUtil.addPermissionsForRoles(roles);

    }
}
