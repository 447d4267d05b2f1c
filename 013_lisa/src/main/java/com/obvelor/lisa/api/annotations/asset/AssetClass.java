package com.obvelor.lisa.api.annotations.asset;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to denote that the class being annotated is an asset implementation. It gathers the
 * information the registry and the GUI need about the asset class, so that Lisa does not have to
 * load the class to display it.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface AssetClass {
        /**
         * The tag that marks an asset of this class in XML.
         */
        String tag();

        /**
         * The asset type (the class name of the instances the asset opens).
         */
        String type();

        /**
         * Further types the instances of this asset also stand for.
         */
        String[] subTypes() default {};

        /**
         * Asset classes that are searched before this one.
         */
        String[] searchThisAfter() default {};

        /**
         * Asset classes that are searched after this one.
         */
        String[] searchThisBefore() default {};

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
        String typeI18N();

        /**
         * Holds the name of the asset class category to used in the GUI
         */
        String categoryI18N();

        /**
         * specifies the various areas to use this in the GUI
         */
        AssetClassUsage[] usages() default {};
}
