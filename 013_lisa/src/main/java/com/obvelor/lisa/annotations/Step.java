/*
 * Runtime-visible type annotation for a step asset. The shared elements go through
 * TestAssetProcessor.populateInfo, and StepProcessor handles the two extra icon elements that only
 * this annotation declares.
 */
package com.obvelor.lisa.annotations;

import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Step {
	String moduleKey();

	String nameKey();

	String descriptionKey();

	TestObjectStatus status() default TestObjectStatus.ACTIVE;

	String[] category();

	String controller();

	String editor();

	String iconSmall();

	String iconLarge();
}
