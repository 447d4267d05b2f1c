/*
 * Command-line tool that adds a user with a role to a LISA registry, but only after the caller
 * logs in with an account that may administer users and roles. main parses the arguments into
 * local variables and hashes the new password as soon as it is read. It then requires the new user
 * name and password and the caller's own user name and password, and exits with 255 if any is
 * absent. Next it creates an Environment, authenticates against the chosen registry, checks the
 * administration activity and hands the name, hash and role to addUser. Exit status 0 means
 * success, 1 a failed add, and 255 a usage, login or permission problem.
 */
package com.obvelor.lisa.acl.utils;

import com.obvelor.lisa.acl.AclDbUtility;
import com.obvelor.lisa.acl.ModuleACL;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.model.DbUser;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.util.CmdLineArgument;
import com.obvelor.util.CmdLineArgumentHandler;
import com.obvelor.util.CmdLineArgumentSet;
import com.obvelor.util.SHA2;
import com.obvelor.util.StringArgument;

/**
 *  A secure utility for adding a user to a LISA registry. This code explicitely requires
 *  proper LISA authentication before adding the user.
 */
public class AddUser {
    @NonNls
    private static final String ADD_USER_SERVICE_NAME = "AddUser";

    @NonNls
    private static final CmdLineArgument ADD_USER_ARGUMENT = new StringArgument('d', "adduser", "addusername", ModuleACL.resources.get("autogen.acl.utils.AddUser.str.3"));

    @NonNls
    private static final CmdLineArgument ADD_PASSWORD_ARGUMENT = new StringArgument('w', "addpassword", "addpassword", ModuleACL.resources.get("autogen.acl.utils.AddUser.str.5"));

    @NonNls
    private static final CmdLineArgument ROLE = new StringArgument('r', "rolename", "rolename", ModuleACL.resources.get("autogen.acl.utils.AddUser.str.7"));

    /**
     * Holds help, the three options specific to this tool and the shared registry option; main
     * also matches CmdLineArgumentSet.USER_ARGUMENT and PASSWORD_ARGUMENT, which are not in this
     * array.
     */
    private static final CmdLineArgumentSet CMD_LINE_ARGS = new CmdLineArgumentSet(Integer.MAX_VALUE, true, false, new CmdLineArgument[] { new CmdLineArgument.Help(), ADD_USER_ARGUMENT, ADD_PASSWORD_ARGUMENT, ROLE, Utils.REGISTRY });
    static {
        CMD_LINE_ARGS.addUsage(new String[] {
                ModuleACL.resources.get("autogen.acl.utils.AddUser.str.8"),
                ModuleACL.resources.get("autogen.acl.utils.AddUser.str.9")
        });
    }

    private static final int EXIT_STATUS_FAILED = 1;

    /**
     * Set to the default test registry URL once parsing succeeds and replaced by the registry
     * option's value if one is given; it names the registry to authenticate against.
     */
    private static String registryName;

    public static void main (String[] args) throws Exception {

        // The first two describe the account being created and the next two the caller's own
        // credentials; role may stay null because none of the checks below requires it.
        String addUserName = null, addHashedPassword = null, userName = null, password = null, role = null;

        // get the command line arguments
        CmdLineArgumentHandler cmdLineArgumentHandler = new CmdLineArgumentHandler(CMD_LINE_ARGS, args, true);
        if (cmdLineArgumentHandler.isAllOk()) {
            // The default is set before the loop so that a registry option anywhere in the
            // arguments overrides it.
            registryName = Environment.getDefaultTestRegistryUrl();
            for (CmdLineArgumentHandler.Argument argument = cmdLineArgumentHandler.getNextArgument();
                    argument != null;
                    argument = cmdLineArgumentHandler.getNextArgument()) {
                CmdLineArgument cmdLineArgument = argument.getArgument();
                if (Utils.REGISTRY.equals(cmdLineArgument)) {
                    registryName = argument.getValueAsString();
                } else if (CmdLineArgumentSet.USER_ARGUMENT.equals(cmdLineArgument)) {
                    userName = argument.getValueAsString();
                } else if (CmdLineArgumentSet.PASSWORD_ARGUMENT.equals(cmdLineArgument)) {
                    password = argument.getValueAsString();
                } else if (ADD_USER_ARGUMENT.equals(cmdLineArgument)) {
                    addUserName = argument.getValueAsString();
                } else if (ADD_PASSWORD_ARGUMENT.equals(cmdLineArgument)) {
                    // The plain password is hashed at once and only the hash is kept, which is why
                    // addUser stores it through the hash-password call.
                    addHashedPassword = SHA2.createHash(argument.getValueAsString(), "UTF-8");
                } else if (ROLE.equals(cmdLineArgument)) {
                    role = argument.getValueAsString();
                }
            }
        } else {
            // Parsing failed; the tool exits with 255, the same status as its other usage errors.
            System.exit(255);
        }

        // The four checks run in this order, so when several values are missing only the first
        // missing one is reported before exit.
        if (addUserName == null) {
            System.err.println(ModuleACL.resources.get("autogen.acl.utils.AddUser.str.10"));
            CMD_LINE_ARGS.usage();
            System.exit(255);
        }

        if (addHashedPassword == null) {
            System.err.println(ModuleACL.resources.get("autogen.acl.utils.AddUser.str.11"));
            CMD_LINE_ARGS.usage();
            System.exit(255);
        }

        if (userName == null) {
            System.err.println(ModuleACL.resources.get("autogen.acl.utils.AddUser.str.12"));
            CMD_LINE_ARGS.usage();
            System.exit(255);
        }

        if (password == null) {
            System.err.println(ModuleACL.resources.get("autogen.acl.utils.AddUser.str.13"));
            CMD_LINE_ARGS.usage();
            System.exit(255);
        }

        // We need an environment to be able to get connected to an object server
        new Environment(ADD_USER_SERVICE_NAME);
        User user = null;

        try {
            // now we connect to the LISA server and authenticate
            try {
                // Any failure to reach the registry or log in prints only the exception message
                // and exits with 255, so user is non-null past this point.
                user = Utils.ensureTheRegistryAndAuthenticate(args, registryName);
            } catch (Exception e) {
                System.err.println(e.getMessage());
                System.exit(255);
            }

            // ensure we have the correct privileges require to add a user
            if ( !user.canPerformActivity(ITKOActivity.USER_ROLE_ADMINISTRATION)) {
                // The message is built with the caller's user name, not the name being added.
                System.err.println(ModuleACL.resources.get("autogen.acl.utils.AddUser.str.14",userName));
                System.exit(255);
            }

            System.out.println(ModuleACL.resources.get("autogen.acl.utils.AddUser.str.15",addUserName,role));

            // Now the user has been authenticated and has the correct permissions, we can do the
            // actual add user operation.
            try {
                // Reaching here means the login and permission checks passed; addUser itself exits
                // with 1 when nothing is created, so the success message and exit 0 follow only
                // when a user came back.
                addUser(addUserName, addHashedPassword, role);
                System.out.println(ModuleACL.resources.get("autogen.acl.utils.AddUser.str.16",addUserName));
                System.exit(0);
            } catch (Exception e) {
                System.err.println(ModuleACL.resources.get("autogen.acl.utils.AddUser.str.17"));
                // Prints the exception message and, when there is one, the cause's message on the
                // next line, to standard output rather than standard error.
                System.out.println(""+e.getMessage()+"\n"+(e.getCause() != null ? e.getCause().getMessage() : "")+"");
                System.exit(EXIT_STATUS_FAILED);
            }
        } finally {
            // clear the session
            LisaSecurityManager.logout();
        }
    }

    /**
     * Delegates to AclDbUtility.addUserWithHashPassword with the already hashed password; a null
     * result counts as failure and ends the process with status 1, while any exception propagates
     * to the handler in main.
     */
    private static void addUser(String userName, String hashedPassword, String roleName) throws Exception {
        DbUser user = AclDbUtility.addUserWithHashPassword(userName, hashedPassword, roleName);
        if (user == null) {
            System.out.println(ModuleACL.resources.get("autogen.acl.utils.AddUser.str.19"));
            System.exit(EXIT_STATUS_FAILED);
        }
    }
}
