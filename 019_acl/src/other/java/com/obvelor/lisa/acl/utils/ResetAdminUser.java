/*
 * Command-line tool that resets the admin user in the security database through
 * AclJpaUtil.resetAdminUser. main walks the parsed arguments and acts only when the reset option
 * is present: it builds an Environment, runs the reset, and exits with 0 on success or 1 on an
 * exception. Invalid arguments exit with 255. If reset is absent, the loop ends and main returns
 * without touching the database.
 */
package com.obvelor.lisa.acl.utils;

import com.obvelor.lisa.test.Environment;
import com.obvelor.util.CmdLineArgument;
import com.obvelor.util.CmdLineArgumentHandler;
import com.obvelor.util.CmdLineArgumentSet;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class ResetAdminUser {

    private static final int EXIT_STATUS_FAILED = 1;

    /**
     * Its presence alone triggers the reset; main compares each parsed argument against this
     * instance by equals.
     */
    private static final CmdLineArgument RESET = new CmdLineArgument(' ', "reset", null,
            "Resets the LISA security admin user.");

    private static final CmdLineArgumentSet CMD_LINE_ARGS = new CmdLineArgumentSet(Integer.MAX_VALUE, false,
            new CmdLineArgument[] { new CmdLineArgument.Help(), RESET });
    static {
        CMD_LINE_ARGS.setHeaderLines(
                new String[] { 
                        "ResetAdminUser: resets the admin user in the LISA security database.", 
                        "Note: a registry connection is required for this utility.",
                        "If you cannot authenticate with the registry, please disable security and then run this utility."
                        });
    }

    public static void main(String[] args) throws Exception {

        CmdLineArgumentHandler cmdLineArgumentHandler = new CmdLineArgumentHandler(CMD_LINE_ARGS, args, true);
        if (cmdLineArgumentHandler.isAllOk()) {
            for (CmdLineArgumentHandler.Argument argument = cmdLineArgumentHandler.getNextArgument(); argument != null; argument = cmdLineArgumentHandler.getNextArgument()) {
                CmdLineArgument cmdLineArgument = argument.getArgument();
                
                if (RESET.equals(cmdLineArgument)) {
                    System.out.println("Attempting to reset admin user.");
                    
                    // Built only inside the reset branch, so runs without the reset option never
                    // construct it; the variable itself is never read.
                    @SuppressWarnings("unused")
                    Environment env = new Environment("ResetAdminUser");
                    
                    try {
                        resetAdminUser();
                        System.out.println("Admin user successfully reset.");
                        // Exiting here also ends the loop, so arguments after the first reset are
                        // never examined and the reset runs at most once.
                        System.exit(0);
                        
                    } catch (Exception e) {
                        System.err.println("An exception occurred, resetting admin user failed.");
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
     * Declares the same checked exceptions as the AclJpaUtil call; main catches them as Exception
     * and turns them into exit status 1.
     */
    private static void resetAdminUser() throws NoSuchAlgorithmException, UnsupportedEncodingException {
        
        AclJpaUtil aclJpaUtil = AclJpaUtil.getJpaUtil();
        aclJpaUtil.resetAdminUser();
    }
}
