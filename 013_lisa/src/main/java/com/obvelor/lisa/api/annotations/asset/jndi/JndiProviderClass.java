package com.obvelor.lisa.api.annotations.asset.jndi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This class represents the information needed in order to construct the asset
 * used for providing a JNDI Provider, associated with the annotated
 * {@link com.obvelor.lisa.test.jndi.JndiProvider} class.
 * <p>
 * This information is used by Lisa to be able to set up the property structure
 * of the assets representative underlying object, and then in turn provide that
 * infrastructure to the Lisa GUI code so the proper panels can be
 * created/constructed to populate that underlying object.
 * </p>
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface JndiProviderClass
{
    /**
     * The list of {@link javax.naming.Context} name(s) that the given
     * JndiProvider class is capable of providing for use.
     */
    String[] jndiFactories();

    /**
     * The shortname (that shouldn't have any special characters in it) is used
     * to store the value in a {@link java.util.HashMap} so multiple instances of the same
     * type can be created and maintained.
     */
    String shortNameI18N();

    /**
     * Holds the name of the asset class as you want it to be displayed in the
     * Lisa GUI.
     */
    String nameI18N();

    /**
     * Holds the description of the asset class as you want it to be displayed in
     * the Lisa GUI.
     */
    String descriptionI18N();

    /**
     * Defines the asset class as internal only. Internal means that it does not
     * appear in the GUI and does not contribute to the GUI version displayed on
     * the splash page. This is useful for NewCode classes that are written to
     * override the default behavior of other Jndi classes. These classes are not
     * user created, so it makes no sense for them to create the impression that
     * the GUI version has changed.
     */
    boolean internal() default false;
}
