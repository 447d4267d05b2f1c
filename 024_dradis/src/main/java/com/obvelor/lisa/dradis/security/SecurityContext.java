/*
 * Security state type that declares Cloneable and Serializable but has no members.
 */
package com.obvelor.lisa.dradis.security;

import java.io.Serializable;

public class SecurityContext implements Cloneable, Serializable {
	
}
