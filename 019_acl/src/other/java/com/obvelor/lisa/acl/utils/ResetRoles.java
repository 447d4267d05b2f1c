/*
 * Command-line tool that replaces the roles in the security database with defaults. As in
 * ResetAdminUser, main acts only on the reset option: it builds an Environment, then exits with 0
 * on success, 1 on an exception, or 255 when the arguments are invalid. resetRoles calls
 * deleteRoles, inserts the defaults, then re-reads every role and attaches permissions to each. As
 * the success message says, users must be given the reset roles again afterwards.
 */
package com.obvelor.lisa.acl.utils;

import com.obvelor.lisa.acl.AclDbUtility;
import com.obvelor.lisa.acl.model.DbRole;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.CmdLineArgument;
import com.obvelor.util.CmdLineArgumentHandler;
import com.obvelor.util.CmdLineArgumentSet;

import java.util.List;

public class ResetRoles {
    
    private static final int EXIT_STATUS_FAILED = 1;

    private static final CmdLineArgument RESET = new CmdLineArgument(' ', "reset", null,
            "Resets the LISA security roles.");
    
    private static final CmdLineArgumentSet CMD_LINE_ARGS = new CmdLineArgumentSet(Integer.MAX_VALUE, false,
            new CmdLineArgument[] { new CmdLineArgument.Help(), RESET });
    static {
        CMD_LINE_ARGS.setHeaderLines(
                new String[] {
                        "ResetRoles: resets the roles in the LISA security database to default values.",
                        "Note: a registry connection is required for this utility.",
                        "If you cannot authenticate with the registry, please disable security and then run this utility."
                        });
    }

    public static void main(String[] args) throws Exception {

        CmdLineArgumentHandler cmdLineArgumentHandler = new CmdLineArgumentHandler(CMD_LINE_ARGS, args, true);
        if (cmdLineArgumentHandler.isAllOk()) {
            for (CmdLineArgumentHandler.Argument argument = cmdLineArgumentHandler.getNextArgument(); argument != null; argument = cmdLineArgumentHandler.getNextArgument()) {
                CmdLineArgument cmdLineArgument = argument.getArgument();
                
                // Without the reset option the loop simply ends and main returns with no database
                // access.
                if (RESET.equals(cmdLineArgument)) {
                    System.out.println("Attempting to reset roles.");
                    
                    @SuppressWarnings("unused")
                    Environment env = new Environment("ResetRoles");
                    
                    try {
                        resetRoles();
                        System.out.println("Roles successfully reset.  You will need to assign the reset roles to users.");
                        // Exiting stops the loop, so a repeated reset option cannot run resetRoles
                        // twice.
                        System.exit(0);
                        
                    } catch (Exception e) {
                        System.err.println("An exception occurred, resetting roles failed.");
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
     * The order matters: the defaults are added before getAllRoles is called, so the returned list
     * includes them. Permissions are then applied to that fresh list rather than to the deleted
     * roles.
     */
    private static void resetRoles() {
        
        AclJpaUtil aclJpaUtil = AclJpaUtil.getJpaUtil();        
        // delete all the roles and then add defaults
        aclJpaUtil.deleteRoles();
        aclJpaUtil.addDefaultRoles();
        
        // for the roles that exist, update the permission as well
        List<DbRole> roles = AclDbUtility.getAllRoles();
        aclJpaUtil.addPermissionsForRoles(roles);
    }
}
