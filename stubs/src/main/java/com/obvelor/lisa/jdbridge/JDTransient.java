// Stand-in for the Java-to-.NET bridge (a native Windows library that runs the .NET browser engine
// lbany.exe in the CLR), which is not present: starting the CLR or a .NET object reports that.
package com.obvelor.lisa.jdbridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose instances are not handed over to the .NET side.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JDTransient {
}
