/*
 * Runtime-visible type annotation for an assertion asset. Its element names must match the cases
 * in TestAssetProcessor.populateInfo, which copies them into an info object; status defaults to
 * ACTIVE.
 */
package com.obvelor.lisa.annotations;

import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Assertion {
	String moduleKey();

	String nameKey();

	String descriptionKey();

	TestObjectStatus status() default TestObjectStatus.ACTIVE;

	String[] category();

	String controller();

	String editor();
}
