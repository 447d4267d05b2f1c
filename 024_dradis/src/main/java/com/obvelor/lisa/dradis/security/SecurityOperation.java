/*
 * Two security roles, each holding a resource id string set by its constructor.
 */
package com.obvelor.lisa.dradis.security;

public enum SecurityOperation {
	USER_ROLE("userRole"), 
	ADMIN_ROLE("adminRole");
	
	private String resourceId;
	SecurityOperation(String id) {
		resourceId = id;
	}

}
