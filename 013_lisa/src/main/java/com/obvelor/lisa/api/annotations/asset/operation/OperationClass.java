package com.obvelor.lisa.api.annotations.asset.operation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to denote that the class being annotated is an implementation of
 * the
 * {@link com.obvelor.lisa.test.Operation}
 * interface, gathers all the necessary bits of information about the
 * Operation into this annotation, so Lisa doesn't have to access the class to
 * determine what to display.
 * <p>
 * Thus it is now possible to create a jar file (or any other package file
 * format) that contains ALL classes as well as the config files needed for a
 * startup harness to load and use those classes as needed.
 * </p>
 * <p>
 * This annotation will generate/populate the appropriate "auto" entry so an
 * association will be setup in the "conf.xml" file for the
 * {@link com.obvelor.lisa.test.OperationFactory} system to load properly in the
 * Lisa runtime environment.
 * </p>
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface OperationClass {
        /**
         * This holds the value used in the conf.xml file for an entry in the &lt;autos&gt;
         * section.
         */
        String tag();

        /**
         * This holds the operation type, even if we don't have the class that
         * represents this type. That way we can display it and let someone choose it.
         */
        String type() default "";

        /**
         * List of plugin classes that use the given Operation class
         */
        Class[] pluginTypes() default {};

        /**
         * List of ids that follow when placing this into a menu
         */
        String[] listThisAfter() default {};

        /**
         * List of ids that precede this when placing this into a menu
         */
        String[] listThisBefore() default {};

        /**
         * Holds the name of the asset class to used in the GUI
         */
        String classI18N();

        /**
         * Holds the short description of the asset class to used in the GUI
         */
        String descriptionI18N();

        /**
         * Holds the name of the asset class type to used in the GUI
         */
        String typeI18N() default "";

        /**
         * Holds the name of the asset class category to used in the GUI
         */
        String categoryI18N();

        /**
         * specifies the various areas to use this in the GUI
         */
        OperationClassUsage[] usages() default {};
}
