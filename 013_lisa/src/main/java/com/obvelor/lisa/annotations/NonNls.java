/*
 * Marker kept in class files but not visible through reflection at run time.
 */
package com.obvelor.lisa.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface NonNls {
}
