package com.obvelor.lisa.acl;

import com.obvelor.lisa.acl.standards.ITKODefaultUser;

/**
 * Primary access for {@link User} management.
 */
public class ACLManager {
   
   /**
    * Get a default user.
    * 
    * @return default {@link User}
    */
   public static User getDefaultUser() {
      // A new default user is built on every call, so callers never share one instance.
      return new ITKODefaultUser();
   }
   
   /**
    * Checks to see if the ACL feature is enabled. That is, if the property lisa.acl.auth.module.impl is present
    * or if the property lisa.acl.auth.enabled is present and has a value of "true".
    * 
    * @return true if ACL feature is enabled, otherwise false
    */
   public static boolean isAclEnabled() {
   	String authClassName = System.getProperty("lisa.acl.auth.module.impl");
   	String aclEnabledProp = System.getProperty("lisa.acl.auth.enabled");
   	
   	// ACL counts as enabled whenever the module property is set at all, even to an empty string;
   	// the enabled flag must equal "true" ignoring case and surrounding whitespace.
   	return ((authClassName != null) || (aclEnabledProp != null && aclEnabledProp.trim().equalsIgnoreCase("true")));
   }

}
