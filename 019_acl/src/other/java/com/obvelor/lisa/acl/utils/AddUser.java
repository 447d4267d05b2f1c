/*
 * Command-line tool that adds one user to the security database. main reads the username, password
 * and optional role name from the arguments, hashing the password as soon as it is read. It checks
 * that a username and password were given, then calls addUser, which looks up the role and passes
 * all three values to AclJpaUtil. Each outcome ends the process with its own exit status: 255 for
 * bad or missing arguments, 1 for an exception while adding, and 0 on success.
 */
package com.obvelor.lisa.acl.utils;

import com.obvelor.lisa.acl.model.DbRole;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.CmdLineArgument;
import com.obvelor.util.CmdLineArgumentHandler;
import com.obvelor.util.CmdLineArgumentSet;
import com.obvelor.util.SHA2;

public class AddUser  {

    private static final CmdLineArgument USER_ARGUMENT = new CmdLineArgument('u', "username", "username",
            "The LISA security username of the user to add.");
    private static final CmdLineArgument PASSWORD_ARGUMENT = new CmdLineArgument('p', "password", "password", 
            "The LISA security password of the user to add.");
    private static final CmdLineArgument ROLE = new CmdLineArgument('r', "rolename", "rolename",
            "The role name of the added user (optional).");
    
    /**
     * Help is listed with the three value options; main matches each parsed argument against these
     * same USER_ARGUMENT, PASSWORD_ARGUMENT and ROLE instances by equals.
     */
    private static final CmdLineArgumentSet CMD_LINE_ARGS = new CmdLineArgumentSet(Integer.MAX_VALUE, false,
            new CmdLineArgument[] {new CmdLineArgument.Help(), USER_ARGUMENT, PASSWORD_ARGUMENT, ROLE } );
    static {
        CMD_LINE_ARGS.setHeaderLines(
                new String[] { 
                        "AddUser: adds a user to the LISA security database.", 
                        "Note: a registry connection is required for this utility.",
                        "If you cannot authenticate with the registry, please disable security and then run this utility."
                        });
    } 
    
    /**
     * Used only when adding the user throws; argument problems exit with 255 instead, so callers
     * can tell the two cases apart.
     */
    private static final int EXIT_STATUS_FAILED = 1;
 
    public static void main(String[] args) throws Exception {

        // command line args
        String userName = null;
        String hashedPassword = null;
        String role = null;
        
        // work on command line
        CmdLineArgumentHandler cmdLineArgumentHandler = new CmdLineArgumentHandler(CMD_LINE_ARGS, args, false);
        if (cmdLineArgumentHandler.isAllOk()) {
            // If an option is given more than once, each later value overwrites the earlier one,
            // so the last occurrence wins.
            for (CmdLineArgumentHandler.Argument argument = cmdLineArgumentHandler.getNextArgument(); argument != null; argument = cmdLineArgumentHandler.getNextArgument()) {
                CmdLineArgument cmdLineArgument = argument.getArgument();
                
                if (USER_ARGUMENT.equals(cmdLineArgument)) {
                    userName = argument.getValueAsString();
                    
                } else if (PASSWORD_ARGUMENT.equals(cmdLineArgument)) {
                    // The cleartext is hashed here and not kept, so only the hash reaches addUser;
                    // Utils.hashPassword makes the same SHA2 call with UTF-8.
                    hashedPassword = SHA2.createHash(argument.getValueAsString(), "UTF-8");
                    
                } else if (ROLE.equals(cmdLineArgument)) {
                    role = argument.getValueAsString();
                }                
            }
        } else {
            System.exit(255);
        }
        
        
        // Role is optional, but username and password are required; System.exit stops the run
        // here, so addUser never receives a null name or hash.
        if (userName == null) {
            System.err.println("Username is required for adding a user.");
            CMD_LINE_ARGS.usage();
            System.exit(255);
        }

        if (hashedPassword == null) {
            System.err.println("Password is required for adding a user.");
            CMD_LINE_ARGS.usage();
            System.exit(255);
        }
        
        // The local is never read; only constructing the Environment before addUser runs matters.
        @SuppressWarnings("unused")
        Environment env = new Environment("AddUser");
        
        System.out.println("Attempting to add user, username='" + userName + "', role='" + role + "'.");
        
        try {
            addUser(userName, hashedPassword, role);
            System.out.println("User was added successfully, username='" + userName + "'.");
            System.exit(0);
            
        } catch (Exception e) {
            System.err.println("An exception occurred, adding the user failed.");
            e.printStackTrace();
            System.exit(EXIT_STATUS_FAILED);
        } 
    }

    
    /**
     * Resolves roleName to a DbRole when one is given. An unknown name is reported on stdout but
     * does not stop the add, so the user is created with a null role, the same as when no role
     * name was passed.
     */
    private static void addUser(String userName, String hashedPassword, String roleName) throws Exception {
        
        AclJpaUtil aclJpaUtil = AclJpaUtil.getJpaUtil();
        
        DbRole role = null;
        if (roleName != null) {
            role = aclJpaUtil.findRole(roleName);
            if (role == null) {
                System.out.println("Role name does not exist: " + roleName);
            }
        }
        
        aclJpaUtil.addUser(userName, hashedPassword, role);
    }
}
