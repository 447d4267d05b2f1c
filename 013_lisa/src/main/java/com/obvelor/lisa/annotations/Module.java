/*
 * Runtime-visible type annotation giving a module's key and bundle, both checked by
 * ModuleProcessor; depends defaults to an empty array.
 */
package com.obvelor.lisa.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Module {
	String key();

	String bundle();

	String[] depends() default {};
}
