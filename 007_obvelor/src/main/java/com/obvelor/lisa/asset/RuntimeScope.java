package com.obvelor.lisa.asset;

import com.obvelor.lisa.asset.payload.generic.ObjectPayload;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecEnumPayload;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;

import java.util.Arrays;

/**
 * How long an opened asset instance lives, and where it can be shared. The constants are ordered
 * from the narrowest to the widest scope, so {@code compareTo} tells which scope is wider.
 */
public enum RuntimeScope {
    /**
     * The instance is not kept: it is closed as soon as it is no longer used.
     */
    NONE,
    /**
     * The instance lives as long as the step that opened it.
     */
    STEP,
    /**
     * The instance lives as long as the model (test case or virtual service) run.
     */
    MODEL,
    /**
     * The instance lives as long as the program.
     */
    GLOBAL;

    /**
     * The parameter with which an asset or operation lets the user choose a runtime scope; clone it
     * ({@code cloneMetaData()}) for each use.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static final SpecPayload<RuntimeScope> SPEC = new SpecEnumPayload<RuntimeScope>("RuntimeScope", RuntimeScope.class.getName(),
            ModuleAsset.resources.get("autogen.asset.RuntimeScope.str.0"), ModuleAsset.resources.get("autogen.asset.RuntimeScope.str.1"),
            Spec.CATEGORY_ADVANCED, true, (Class) ObjectPayload.class, null,
            Arrays.asList(
                    new FieldValueSpecImpl<RuntimeScope>(ModuleAsset.resources.get("autogen.asset.RuntimeScope.str.2"),
                            ModuleAsset.resources.get("autogen.asset.RuntimeScope.str.3"), MODEL),
                    new FieldValueSpecImpl<RuntimeScope>(ModuleAsset.resources.get("autogen.asset.RuntimeScope.str.4"),
                            ModuleAsset.resources.get("autogen.asset.RuntimeScope.str.5"), STEP),
                    new FieldValueSpecImpl<RuntimeScope>(ModuleAsset.resources.get("autogen.asset.RuntimeScope.str.6"),
                            ModuleAsset.resources.get("autogen.asset.RuntimeScope.str.7"), GLOBAL),
                    new FieldValueSpecImpl<RuntimeScope>(ModuleAsset.resources.get("autogen.asset.RuntimeScope.str.8"),
                            ModuleAsset.resources.get("autogen.asset.RuntimeScope.str.9"), NONE)));
}
