/*
 * Defines the shared base for mobile session assets: static field specs describe the configurable
 * fields with their defaults. These cover the app path, the Android package and activity, the
 * browser name, the device, the version and two boolean flags. Each asset instance holds its own
 * copy of every spec, taken through cloneMetaData. The asset manages MobileSession instances:
 * closing delegates to the session's close, and openness is read from its isConnected. Every
 * subclass reports the same type id and, unless it overrides it, the model runtime scope.
 */
package com.obvelor.lisa.mobile.appium.assets;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AbstractSpecRuntimeAsset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.RuntimeScope;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecSimplePayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.mobile.ModuleMobile;
import com.obvelor.lisa.test.LisaException;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractMobileSessionAsset extends AbstractSpecRuntimeAsset<MobileSession> implements MobileAssetConstants {

    /**
     * Default value wrapper for string fields; the same string goes into all three
     * FieldValueSpecImpl arguments, so new MobileDefault("6.1") supplies "6.1" in each position.
     */
    protected static class MobileDefault extends FieldValueSpecImpl<String> {
        MobileDefault(String value) {
            super(value, value, value);
        }
    }

    /**
     * Default value wrapper for boolean fields, built from the fixed first argument "flag", the
     * value's text form ("false" for Boolean.FALSE) and the Boolean itself; a null value would
     * fail on toString.
     */
    protected static class MobileDefaultFlag extends FieldValueSpecImpl<Boolean> {
        MobileDefaultFlag(Boolean value) {
            super("flag", value.toString(), value);
        }
    }

    private static final Log LOGGER = LogFactory.getLog(AbstractMobileSessionAsset.class);

    /**
     * Passes true where the two Android-only specs below pass false, as do the browser name,
     * device and version specs.
     */
    public static SpecPayload<String> SPEC_APP = (SpecPayload) new SpecStringPayload("app",
    		ModuleMobile.resources.get("autogen.mobile.appium.assets.AbstractMobileSessionAsset.str.11"),
    		ModuleMobile.resources.get("autogen.mobile.appium.assets.AbstractMobileSessionAsset.str.10"),
    		Spec.CATEGORY_BASIC, true, StringPayload.class, new MobileDefault("/path/to/YourApp.app"), SpecStringPayload.DisplayType.FIELD);

    /**
     * Android-only field whose default is a placeholder hint text rather than a real activity
     * name, and it passes false in the same position where the app spec passes true.
     */
    public static final SpecPayload<String> SPEC_APP_ACTIVITY = (SpecPayload) new SpecStringPayload("app_activity",
            ModuleMobile.resources.get("autogen.mobile.appium.assets.AbstractMobileSessionAsset.str.8"), 
            ModuleMobile.resources.get("autogen.mobile.appium.assets.AbstractMobileSessionAsset.str.9"), 
            Spec.CATEGORY_BASIC, false, StringPayload.class, new MobileDefault("<Android only>"), SpecStringPayload.DisplayType.FIELD);

    public static final SpecPayload<String> SPEC_APP_PACKAGE = (SpecPayload) new SpecStringPayload("app_package",
            ModuleMobile.resources.get("autogen.mobile.appium.assets.AbstractMobileSessionAsset.str.6"), 
            ModuleMobile.resources.get("autogen.mobile.appium.assets.AbstractMobileSessionAsset.str.7"), 
            Spec.CATEGORY_BASIC, false, StringPayload.class, new MobileDefault("<Android only>"), SpecStringPayload.DisplayType.FIELD);

    public static final SpecPayload<String> SPEC_BROWSER_NAME = (SpecPayload) new SpecStringPayload("browserName",
            ModuleMobile.resources.get("autogen.mobile.appium.assets.AbstractMobileSessionAsset.str.0"), 
            ModuleMobile.resources.get("autogen.mobile.appium.assets.AbstractMobileSessionAsset.str.2"), 
            Spec.CATEGORY_BASIC, true, StringPayload.class, new MobileDefault("iOS"), SpecStringPayload.DisplayType.FIELD);

    /**
     * Boolean specs are built with BooleanSpec, which takes no flag and no display type argument;
     * both boolean specs default to false through MobileDefaultFlag.
     */
    public static final SpecPayload<Boolean> SPEC_PHONEGAP = (SpecPayload) new SpecSimplePayload.BooleanSpec("Phonegap",
    		ModuleMobile.resources.get("autogen.mobile.appium.assets.AbstractMobileSessionAsset.str.12"),
    		ModuleMobile.resources.get("autogen.mobile.appium.assets.AbstractMobileSessionAsset.str.13"), 
    		Spec.CATEGORY_BASIC, new MobileDefaultFlag(Boolean.FALSE));

    public static final SpecPayload<Boolean> SPEC_MIXED_MODE = (SpecPayload) new SpecSimplePayload.BooleanSpec("MixedMode",
    		ModuleMobile.resources.get("autogen.mobile.appium.assets.AbstractMobileSessionAsset.str.16"), 
    		ModuleMobile.resources.get("autogen.mobile.appium.assets.AbstractMobileSessionAsset.str.17"), 
    		Spec.CATEGORY_BASIC, new MobileDefaultFlag(Boolean.FALSE));

    /**
     * The per-asset copy of this spec is the field named device; its label comes from a recorder
     * resource key rather than this class's keys, and its default text is also read from
     * resources.
     */
    public static final SpecPayload<String> SPEC_PLATFORM = (SpecPayload) new SpecStringPayload("device",
    		ModuleMobile.resources.get("autogen.mobile.appium.MobileRecorder.str.5"), 
    		ModuleMobile.resources.get("autogen.mobile.appium.assets.AbstractMobileSessionAsset.str.1"), 
    		Spec.CATEGORY_BASIC, true, StringPayload.class, new MobileDefault(ModuleMobile.resources.get("autogen.mobile.appium.assets.AbstractMobileSessionAsset.str.3")), SpecStringPayload.DisplayType.FIELD);

    public static final SpecPayload<String> SPEC_VERSION = (SpecPayload) new SpecStringPayload("version",
    		ModuleMobile.resources.get("autogen.mobile.appium.assets.AbstractMobileSessionAsset.str.4"), 
    		ModuleMobile.resources.get("autogen.mobile.appium.assets.AbstractMobileSessionAsset.str.5"), 
    		Spec.CATEGORY_BASIC, true, StringPayload.class, new MobileDefault("6.1"), SpecStringPayload.DisplayType.FIELD);

    /**
     * Returned by getType for every subclass, so all mobile session assets share one type id.
     */
    @NonNls
    public static final String TYPE = "com.obvelor.lisa.mobile.appium.assets.MobileSession";

	/**
	 * Each asset instance holds its own field from cloneMetaData of the matching static spec,
	 * leaving the static specs as shared templates.
	 */
	protected final SpecPayload<String> app = SPEC_APP.cloneMetaData();    
    protected final SpecPayload<String> app_activity = SPEC_APP_ACTIVITY.cloneMetaData();
    protected final SpecPayload<String> app_package = SPEC_APP_PACKAGE.cloneMetaData();
	protected final SpecPayload<String> browserName = SPEC_BROWSER_NAME.cloneMetaData();
	protected final SpecPayload<String> device = SPEC_PLATFORM.cloneMetaData();
	protected final SpecPayload<Boolean> phonegap_flag = SPEC_PHONEGAP.cloneMetaData();
	protected final SpecPayload<Boolean> mixedmode_flag = SPEC_MIXED_MODE.cloneMetaData();
	protected final SpecPayload<String> version = SPEC_VERSION.cloneMetaData();

    /**
     * Logs, then delegates to MobileSession.close; the instance must not be null, and the progress
     * callback is not used.
     */
    @Override
    public void closeInstance(AssetContext context, MobileSession instance, @Nullable ProgressCallback progress) throws LisaException {
        LOGGER.info("Closing mobile session asset");

    	instance.close();
    }

    /**
     * Subclasses supply the asset's name for the given context.
     */
    public abstract String generateName(AssetContext context);

    /**
     * Returns MODEL as the default runtime scope for any subclass that does not override it.
     */
    public RuntimeScope getDefaultRuntimeScope() {
        return RuntimeScope.MODEL;
    }

    public String getType() {
        return TYPE;
    }

    /**
     * Openness comes straight from the session's connection state, so a disconnected session
     * counts as not open.
     */
    @Override
    public boolean isInstanceOpen(AssetContext context, MobileSession instance, ProgressCallback progress) throws LisaException {
        return instance.isConnected();
    }

}
