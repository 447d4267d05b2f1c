package com.obvelor.lisa.acl.standards.permissions.shared;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Attach this annotation to a method to define the permissions needed to call
 * that method.  Note that the user will need *all* the permissions listed for
 * {@link ITKOActivity} for the activity to succeed, an implicit AND. */
@Retention(RetentionPolicy.RUNTIME)
@Target(value= {ElementType.METHOD})
public @interface AclPermissions {
	
	/** The list of permissions to check.  This operation is an AND.  Must have
	 * all permissions listed. */
	ITKOActivity[] permissions();
}
