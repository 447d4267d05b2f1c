package com.obvelor.lisa.acl;

import com.obvelor.lisa.acl.internal.api.ACLHelper;
import com.obvelor.lisa.app.helpers.ModuleUtils;

public class ACLManager {
    
    /**
     * The helper is looked up once, when the class is first loaded, and every static method here
     * uses that single instance.
     */
    private static final ACLHelper ACL_HELPER = ModuleUtils.getModuleHelper(ACLHelper.class);
    
    /**
     * @return The default User created by the ACL helper
     */
    public static User getDefaultUser() {
        return ACL_HELPER.createDefaultUser();
    }
    
    /**
     * @return True if the ACL security module/model is enabled; false if not
     */
    public static boolean isAclEnabled() {
        String authClassName = System.getProperty("lisa.acl.auth.module.impl");
        String aclEnabledProp = System.getProperty("devtest.acl.auth.disabled");
        
        // ACL counts as enabled when a custom auth module class is set, or when the disabled flag
        // is unset or "false" (case and spaces ignored); only a non-false flag with no module
        // disables it.
        return authClassName != null || (aclEnabledProp == null || aclEnabledProp.trim().equalsIgnoreCase("false"));
    }

}
