package com.obvelor.lisa.api.annotations.asset;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an asset class that can configure itself from other assets. The asset search builds an
 * instance for every combination of found assets of the given parameter types.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface AutoConfigurableAssetClass {
        /**
         * Asset types (in slot order) the asset is built from; empty means it needs no parameters.
         */
        String[] parameterTypes() default {};
}
