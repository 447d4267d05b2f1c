package com.obvelor.lisa.annotations.vse;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A content detector of a {@link DPH}, by its fully qualified class name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface DPHDetector {
	String value();
}
