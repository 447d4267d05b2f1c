package com.obvelor.lisa.api.annotations.asset.jndi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to be used on an implementation of {@link com.obvelor.lisa.test.JndiLookupAsset}
 * to specify information used by the Lisa GUI to present the appropriate JNDI
 * configuration panels.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface JndiLookupAssetClass
{
    /**
     * Required element; with no default, every use of the annotation must supply it.
     */
    String lookupBaseClass();
    /**
     * The empty default means no ordering constraint after other entries.
     */
    String[] searchThisAfter() default {};
    String[] searchThisBefore() default {};
}
