package com.obvelor.lisa.acl;

/**
 * A user signed in through the L2W registry; it carries the registry's security token for the session.
 */
public interface UserL2W extends User {
    public String getSecurityToken();
}
