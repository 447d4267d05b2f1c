package com.obvelor.lisa.acl.utils;

import java.security.Permission;
import java.security.Policy;
import java.security.ProtectionDomain;

/** Traps System.exit of a program's main in the test's JVM (its own catch may exit again). */
public class ExitTrap {

    /** Runs a main that ends with System.exit and gives the first status it exits with. */
    @SuppressWarnings("removal")
    public static int status(Main tool) throws Exception {
        int[] first = { -1 };
        SecurityManager old = System.getSecurityManager();
        Policy oldPolicy = Policy.getPolicy();
        Policy.setPolicy(new Policy() {
            @Override
            public boolean implies(ProtectionDomain domain, Permission permission) {
                return true;
            }
        });
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                if (first[0] < 0)
                    first[0] = status;
                throw new ExitException();
            }
        });
        try {
            tool.run();
        } catch (ExitException e) {
        } finally {
            System.setSecurityManager(old);
            Policy.setPolicy(oldPolicy);
        }
        return first[0];
    }

    private static class ExitException extends SecurityException {
    }

    public interface Main {
        void run() throws Exception;
    }
}
