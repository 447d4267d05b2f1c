package com.obvelor.lisa.annotations.vse;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An editor of a {@link DPH}: where it is shown and its fully qualified class name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface DPHEditor {
	DPHEditorType type();

	String fqcn();
}
