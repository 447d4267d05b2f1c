package com.obvelor.lisa.annotations.vse;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An editor of a {@link TPH}: where it is shown and its fully qualified class name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface TPHEditor {
	TPHEditorType type();

	String fqcn();
}
