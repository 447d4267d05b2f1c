package com.obvelor.lisa.api.annotations.asset.payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to denote that the class being annotated is a payload implementation, with the
 * information the payload registry and the GUI need about it.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface PayloadClass {
        /**
         * The tag that marks a payload of this class in XML.
         */
        String tag();

        /**
         * The payload type (the class name of the value the payload holds).
         */
        String type();

        /**
         * Further types the values of this payload also stand for.
         */
        String[] subTypes() default {};

        /**
         * Payload classes that are tried before this one.
         */
        String[] searchThisAfter() default {};

        /**
         * Payload classes that are tried after this one.
         */
        String[] searchThisBefore() default {};

        /**
         * Holds the name of the payload class to used in the GUI
         */
        String classI18N();

        /**
         * Holds the short description of the payload class to used in the GUI
         */
        String descriptionI18N();

        /**
         * Holds the name of the payload class type to used in the GUI
         */
        String typeI18N();

        /**
         * Holds the name of the payload class category to used in the GUI
         */
        String categoryI18N();

        /**
         * specifies the various areas to use this in the GUI
         */
        PayloadClassUsage[] usages() default {};
}
