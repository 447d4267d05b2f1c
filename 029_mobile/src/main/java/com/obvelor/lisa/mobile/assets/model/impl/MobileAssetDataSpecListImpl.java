/*
 * Reads mobile session settings from a list of spec parameters and turns them into device,
 * platform and target values. The constructor indexes the parameters by tag once. Every getter
 * then looks up a parameter through getParameterAsPayload and converts it with SpecPayloadUtils,
 * passing the shared asset context. The Android and iOS device getters first try a single JSON
 * parameter. When that is empty, they rebuild the device from older separate parameters chosen by
 * getTarget, which depends on getPlatform and on configuration properties read through
 * getProperty. Conversion failures are logged, and most getters replace them with an ANY value
 * instead of throwing.
 */
package com.obvelor.lisa.mobile.assets.model.impl;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.ui.EditorContext;
import com.obvelor.lisa.mobile.android.avd.AvdDefinition;
import com.obvelor.lisa.mobile.android.avd.AvdDefinitionFactory;
import com.obvelor.lisa.mobile.android.devices.AndroidDevice;
import com.obvelor.lisa.mobile.android.devices.AndroidDeviceFactory;
import com.obvelor.lisa.mobile.android.devices.AndroidDeviceSource;
import com.obvelor.lisa.mobile.android.devices.AndroidDeviceUtils;
import com.obvelor.lisa.mobile.android.devices.impl.AndroidDeviceImpl;
import com.obvelor.lisa.mobile.appurify.AppurifyDeviceType;
import com.obvelor.lisa.mobile.appurify.AppurifyDeviceTypeException;
import com.obvelor.lisa.mobile.appurify.AppurifyDeviceTypeFactory;
import com.obvelor.lisa.mobile.assets.GenericMobileSessionAsset;
import com.obvelor.lisa.mobile.assets.IosDeviceFamily;
import com.obvelor.lisa.mobile.assets.Platform;
import com.obvelor.lisa.mobile.assets.Target;
import com.obvelor.lisa.mobile.assets.utils.SpecPayloadUtils;
import com.obvelor.lisa.mobile.ios.devices.IosDevice;
import com.obvelor.lisa.mobile.ios.devices.IosDeviceFactory;
import com.obvelor.lisa.mobile.perfecto.PerfectoHandset;
import com.obvelor.lisa.mobile.perfecto.PerfectoHandsetFactory;
import com.obvelor.lisa.mobile.properties.PropertyConstants;
import com.obvelor.lisa.mobile.properties.PropertyUtils;
import com.obvelor.lisa.mobile.testdroid.TestdroidHandset;
import com.obvelor.lisa.mobile.testdroid.TestdroidHandsetFactory;
import com.obvelor.lisa.mobile.usb.UsbDevice;
import com.obvelor.lisa.mobile.usb.UsbDeviceFactory;
import com.obvelor.lisa.mobile.utils.AssertUtils;
import com.obvelor.lisa.mobile.utils.ObjectUtils;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.test.Configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the context and the tag map for its whole lifetime. The map is filled only in the
 * constructor and is only read afterwards.
 */
public class MobileAssetDataSpecListImpl extends MobileAssetDataImpl implements PropertyConstants {

    private static final Log LOGGER = LogFactory.getLog(MobileAssetDataSpecListImpl.class);

    /**
     * Passed to SpecPayloadUtils on every read, and used by getProperty to reach the editor's
     * configuration list. The constructor rejects null.
     */
    private AssetContext assetContext;
    /**
     * Keyed by each parameter's tag. When two parameters share a tag, the one later in the
     * constructor's list replaces the earlier one.
     */
    private Map<String, SpecParameter<?, ?>> parameterMap;

    public MobileAssetDataSpecListImpl(final AssetContext assetContext, final List<? extends SpecParameter<?, ?>> parameters) {
        this.parameterMap = new HashMap<String, SpecParameter<?, ?>>();
        AssertUtils.assertArgument(assetContext != null, "The context cannot be null");
        AssertUtils.assertArgument(parameters != null, "The list of parameters cannot be null.");
        this.assetContext = assetContext;
        // Null entries and entries whose tag is null are dropped without error, so only tagged
        // parameters can be read back by the getters.
        for (SpecParameter<?, ?> parameter : parameters) {
            LOGGER.debug(String.format("constructor: parameter=%s", parameter));
            if (parameter == null) {
                continue;
            }
            if (parameter.getTag() == null) {
                continue;
            }
            this.parameterMap.put(parameter.getTag(), parameter);
        }
    }

    @Override
    public AndroidDevice getAndroidDevice() {
        LOGGER.debug("getAndroidDevice: begin");
        // A non-empty SPEC_ANDROID_DEVICE JSON wins outright and is parsed by the factory. Only an
        // empty value sends the code to the older AVD and USB parameters, chosen by the current
        // target.
        String json = this.getParameterValueAsString(GenericMobileSessionAsset.SPEC_ANDROID_DEVICE.getTag());
        LOGGER.debug(String.format("getAndroidDevice: JSON: %s", json));
        AndroidDevice androidDevice = null;
        try {
            if (StringUtils.isEmpty(json)) {
                LOGGER.debug("getAndroidDevice: backward compatibility");
                // Both legacy values are read up front, although each target branch below uses
                // only one of them.
                String jsonAvd = this.getParameterValueAsString(GenericMobileSessionAsset.SPEC_ANDROID_AVD.getTag());
                String jsonUsbDevice = this.getParameterValueAsString(GenericMobileSessionAsset.SPEC_USB_DEVICE.getTag());
                LOGGER.debug(String.format("getIosDevice: jsonAndroidAvd: %s", jsonAvd));
                LOGGER.debug(String.format("getIosDevice: jsonUsbDevice : %s", jsonUsbDevice));
                Target target = this.getTarget();
                // EMULATOR reads the AVD definition and ATTACHED_DEVICE reads the USB device. Any
                // other target leaves androidDevice null, and the final fallback turns that into
                // ANY.
                switch (target) {
                    case EMULATOR:
                        AvdDefinition avdDefinition = AvdDefinitionFactory.INSTANCE.fromExternalForm(jsonAvd);
                        if (avdDefinition == null) {
                            // Returns null straight away when the factory yields no AVD
                            // definition, so this path skips the ANY fallback at the end of the
                            // method.
                            return null;
                        }
                        // Each of the three wildcard AVD definitions maps to the matching wildcard
                        // device source, so no concrete device is built for them.
                        if (ObjectUtils.equal(avdDefinition, AvdDefinition.ANY)) {
                            androidDevice = AndroidDeviceSource.ANY;
                        } else if (ObjectUtils.equal(avdDefinition, AvdDefinition.ANY_SDK)) {
                            androidDevice = AndroidDeviceSource.ANY_SDK;
                        } else if (ObjectUtils.equal(avdDefinition, AvdDefinition.ANY_GENYMOTION)) {
                            androidDevice = AndroidDeviceSource.ANY_GENYMOTION;
                        } else {
                            // Product, device and model stay empty unless the AVD type is SDK or
                            // GENYMOTION. For a GENYMOTION AVD, the model is derived from the AVD
                            // name by AndroidDeviceUtils, while product and device are fixed
                            // strings.
                            String product = "";
                            String device = "";
                            String model = "";
                            if (avdDefinition.getType() != null) {
                                switch (avdDefinition.getType()) {
                                    case SDK:
                                        product = "sdk";
                                        device = "generic";
                                        model = "sdk";
                                        break;
                                    case GENYMOTION:
                                        product = "vbox86p";
                                        device = "vbox86p";
                                        model = AndroidDeviceUtils.toModel(avdDefinition.getName());
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // The factory result is cast to AndroidDeviceImpl to reach its
                            // setters, so this path depends on the factory creating that class.
                            // The AVD's uuid, name and version are copied across.
                            androidDevice = AndroidDeviceFactory.INSTANCE.create();
                            ((AndroidDeviceImpl) androidDevice).setUuid(avdDefinition.getUuid());
                            ((AndroidDeviceImpl) androidDevice).setName(avdDefinition.getName());
                            ((AndroidDeviceImpl) androidDevice).setVersion(avdDefinition.getVersion());
                            ((AndroidDeviceImpl) androidDevice).setProduct(product);
                            ((AndroidDeviceImpl) androidDevice).setDevice(device);
                            ((AndroidDeviceImpl) androidDevice).setModel(model);
                        }
                        break;
                    case ATTACHED_DEVICE:
                        UsbDevice usbDevice = UsbDeviceFactory.INSTANCE.fromExternalForm(jsonUsbDevice);
                        if (usbDevice == null) {
                            // As with the AVD branch, a USB JSON that yields no device returns
                            // null directly and bypasses the final ANY fallback.
                            return null;
                        }
                        if (UsbDevice.ANY.equals(usbDevice)) {
                            androidDevice = AndroidDeviceSource.ANY;
                        } else {
                            // A specific USB device supplies its serial number as the uuid,
                            // together with its name and version. Product, device and model are
                            // left unset on this path.
                            androidDevice = AndroidDeviceFactory.INSTANCE.create();
                            ((AndroidDeviceImpl) androidDevice).setUuid(usbDevice.getSerialNumber());
                            ((AndroidDeviceImpl) androidDevice).setName(usbDevice.getName());
                            ((AndroidDeviceImpl) androidDevice).setVersion(usbDevice.getVersion());
                        }
                        break;
                    default:
                        LOGGER.warn(String.format("getAndroidDevice: bad target: %s", target));
                        break;
                }
            } else {
                androidDevice = AndroidDeviceFactory.INSTANCE.fromExternalForm(json);
            }
        } catch (Exception e) {
            // Any exception from parsing or from the casts is logged with the JSON that was read.
            // androidDevice keeps whatever value it had reached before the failure.
            LOGGER.error(String.format("Cannot convert JSON to %s: %s", AndroidDevice.class.getSimpleName(), json), e);
        }
        // Only a null reaching this point becomes ANY. The early returns inside the switch are not
        // covered by this step.
        if (androidDevice == null) {
            androidDevice = AndroidDeviceSource.ANY;
        }
        LOGGER.debug(String.format("getAndroidDevice: end, returning %s", androidDevice));
        return androidDevice;
    }

    /**
     * Plain string settings like this one are returned exactly as SpecPayloadUtils converts them.
     * This class adds no default and no trimming.
     */
    @Override
    public String getAppiumHostName() {
        return this.getParameterValueAsString(GenericMobileSessionAsset.SPEC_APPIUM_HOST_NAME.getTag());
    }

    @Override
    public String getAppiumUrl() {
        return this.getParameterValueAsString(GenericMobileSessionAsset.SPEC_APPIUM_URL.getTag());
    }

    @Override
    public String getApplication() {
        return this.getParameterValueAsString(GenericMobileSessionAsset.SPEC_APP.getTag());
    }

    @Override
    public AppurifyDeviceType getAppurifyDeviceType() {
        // Unlike the Android and iOS device getters, a conversion failure here returns null rather
        // than a wildcard, and only AppurifyDeviceTypeException is caught.
        String json = this.getParameterValueAsString(GenericMobileSessionAsset.SPEC_APPURIFY_DEVICE_TYPE.getTag());
        try {
            return AppurifyDeviceTypeFactory.INSTANCE.fromExternalForm(json);
        } catch (AppurifyDeviceTypeException e) {
            LOGGER.error(String.format("An error occurred while converting %s to a %s instance.", json, AppurifyDeviceType.class.getSimpleName()), e);
            return null;
        }
    }

    @Override
    public String getHandsetId() {
        return this.getParameterValueAsString(GenericMobileSessionAsset.SPEC_HANDSET_ID.getTag());
    }

    @Override
    public String getHostName() {
        return this.getParameterValueAsString(GenericMobileSessionAsset.SPEC_HOST_NAME.getTag());
    }

    @Override
    public IosDevice getIosDevice() {
        LOGGER.debug("getIosDevice: begin");
        // Follows the same order as getAndroidDevice. The SPEC_IOS_DEVICE JSON is preferred, and
        // the simulator, USB and family parameters are used only when it is empty.
        String json = this.getParameterValueAsString(GenericMobileSessionAsset.SPEC_IOS_DEVICE.getTag());
        LOGGER.debug(String.format("getIosDevice: JSON: %s", json));
        IosDevice iosDevice = null;
        try {
            if (! StringUtils.isEmpty(json)) {
                iosDevice = IosDeviceFactory.INSTANCE.fromExternalForm(json);
            } else {
                LOGGER.debug("getIosDevice: backward compatibility");
                String jsonIosSimulator = getParameterValueAsString(GenericMobileSessionAsset.SPEC_IOS_SIMULATOR.getTag());
                String jsonUsbDevice = getParameterValueAsString(GenericMobileSessionAsset.SPEC_USB_DEVICE.getTag());
                String txtIosDeviceFamily = getParameterValueAsString(GenericMobileSessionAsset.SPEC_IOS_DEVICE_FAMILY.getTag());
                LOGGER.debug(String.format("getIosDevice: jsonIosSimulator   : %s", jsonIosSimulator));
                LOGGER.debug(String.format("getIosDevice: jsonUsbDevice      : %s", jsonUsbDevice));
                LOGGER.debug(String.format("getIosDevice: txtIosDeviceFamily : %s", txtIosDeviceFamily));
                Target target = this.getTarget();
                switch (target) {
                    case ATTACHED_DEVICE:
                        UsbDevice usbDevice = UsbDeviceFactory.INSTANCE.fromExternalForm(jsonUsbDevice);
                        // An attached iOS device needs both a parsed USB device and a family found
                        // by getValueById. If either is null the result is ANY. Otherwise the USB
                        // name, version and serial number are passed to the factory together with
                        // the family.
                        IosDeviceFamily iosDeviceFamily = IosDeviceFamily.getValueById(txtIosDeviceFamily);
                        if ((usbDevice == null) || (iosDeviceFamily == null)) {
                            LOGGER.error(String.format("Cannot convert JSON (USB) to %s: %s", IosDevice.class.getSimpleName(), jsonUsbDevice));
                            iosDevice = IosDevice.ANY;
                        } else {
                            iosDevice = IosDeviceFactory.INSTANCE.create(iosDeviceFamily, usbDevice.getName(), usbDevice.getVersion(), false, usbDevice.getSerialNumber());
                        }
                        break;
                    case SIMULATOR:
                        // An empty family text selects IosDeviceFamily.ANY. Otherwise the id is
                        // looked up with getValueById, and the result is passed to the factory
                        // along with the simulator JSON.
                        IosDeviceFamily iosDeviceFamilySim = StringUtils.isEmpty(txtIosDeviceFamily) ? IosDeviceFamily.ANY : IosDeviceFamily.getValueById(txtIosDeviceFamily);
                        iosDevice = IosDeviceFactory.INSTANCE.fromExternalForm(jsonIosSimulator, iosDeviceFamilySim, true);
                        break;
                    default:
                        // Any other target, EMULATOR for example, leaves iosDevice null, which
                        // becomes ANY below.
                        LOGGER.error(String.format("Cannot convert JSON to %s when the target is %s: %s", IosDevice.class.getSimpleName(), target, json));
                        break;
                }
            }
        } catch (Exception e) {
            // A failure anywhere in the parsing above is logged with the new-style JSON value
            // only, and the device falls back to ANY below.
            LOGGER.error(String.format("Cannot convert JSON to %s: %s", IosDevice.class.getSimpleName(), json));
        }
        if (iosDevice == null) {
            iosDevice = IosDevice.ANY;
        }
        LOGGER.debug(String.format("getIosDevice: end, returning %s", iosDevice));
        return iosDevice;
    }

    @Override
    public IosDeviceFamily getIosDeviceFamily() {
        LOGGER.debug("getIosDeviceFamily: begin");
        // Whenever getValueById finds no family for the stored value, including an empty one, ANY
        // is returned, so callers of this getter never receive null.
        String value = getParameterValueAsString(GenericMobileSessionAsset.SPEC_IOS_DEVICE_FAMILY.getTag());
        LOGGER.debug(String.format("getIosDeviceFamily: value: %s", value));
        IosDeviceFamily iosDeviceFamily = IosDeviceFamily.getValueById(value);
        if (iosDeviceFamily == null) {
            iosDeviceFamily = IosDeviceFamily.ANY;
        }
        LOGGER.debug(String.format("getIosDeviceFamily: end, returning %s", iosDeviceFamily));
        return iosDeviceFamily;
    }

    protected IosDeviceFamily getParameterAsIosDeviceFamily(String parameterTag) {
        return SpecPayloadUtils.getPayloadValueAsIosDeviceFamily(assetContext, this.getParameterAsPayload(parameterTag));
    }

    /**
     * Returns null both for an unknown tag and for a parameter that is not a SpecPayload. The
     * instanceof test also covers a missing map entry, because instanceof is false for null.
     */
    protected SpecPayload<?> getParameterAsPayload(final String parameterTag) {
        LOGGER.debug("getParameterAsPayload: begin");
        SpecParameter<?, ?> parameter = this.parameterMap.get(parameterTag);
        if (!(parameter instanceof SpecPayload)) {
            LOGGER.debug("getParameterAsPayload: end, not a SpecPayload");
            return null;
        }
        LOGGER.debug(String.format("getParameterAsPayload: end, returning %s", parameter));
        return (SpecPayload<?>) parameter;
    }

    /**
     * Each typed reader resolves the payload by tag and passes it, possibly null, to the matching
     * SpecPayloadUtils conversion together with the asset context.
     */
    protected Boolean getParameterValueAsBoolean(String parameterTag) {
        return SpecPayloadUtils.getPayloadValueAsBoolean(assetContext, getParameterAsPayload(parameterTag));
    }
    
    protected IosDeviceFamily getParameterValueAsIosDeviceFamily(String parameterTag) {
        return SpecPayloadUtils.getPayloadValueAsIosDeviceFamily(assetContext, getParameterAsPayload(parameterTag));
    }

    protected Platform getParameterValueAsPlatform(String parameterTag) {
        return SpecPayloadUtils.getPayloadValueAsPlatform(assetContext, getParameterAsPayload(parameterTag));
    }

    protected String getParameterValueAsString(String parameterTag) {
        return SpecPayloadUtils.getPayloadValueAsString(assetContext, getParameterAsPayload(parameterTag));
    }

    protected Target getParameterValueAsTarget(String parameterTag) {
        return SpecPayloadUtils.getPayloadValueAsTarget(assetContext, getParameterAsPayload(parameterTag));
    }

    @Override
    public PerfectoHandset getPerfectoHandset() {
        // Only a thrown exception produces the ANY handset. If the factory returns null without
        // throwing, that null is what the caller gets.
        String json = getParameterValueAsString(GenericMobileSessionAsset.SPEC_PERFECTO_HANDSET.getTag());
        PerfectoHandset perfectoHandset = null;
        try {
            perfectoHandset = PerfectoHandsetFactory.INSTANCE.fromExternalForm(json);
        } catch (Exception e) {
            LOGGER.error(String.format("An error occurred while converting a JSON string to a %s: %s", PerfectoHandset.class.getSimpleName(), json), e);
            perfectoHandset = PerfectoHandset.ANY;
        }
        return perfectoHandset;
    }

    @Override
    public Platform getPlatform() {
        // A missing or unconvertible platform defaults to ANDROID. That default in turn makes
        // getTarget pick the Android local property and the EMULATOR fallback.
        Platform platform = getParameterValueAsPlatform(GenericMobileSessionAsset.SPEC_PLATFORM.getTag());

        if (platform == null) {
            LOGGER.warn("getPlatform: Cannot determine platform, falling back to Android");
            platform = Platform.ANDROID;
        }
        
        return platform;
    }

    /**
     * Resolves a configuration property by name through PropertyUtils, with defaultValue as the
     * fallback. The configurations come from the editor context when it supplies a non-empty list.
     * Otherwise the default configuration and then the active configuration are used, in that
     * order.
     */
    protected String getProperty(String name, String defaultValue) {
        AssertUtils.assertArgument(assetContext != null, "The asset context cannot be null");
        // Both checks fail through AssertUtils, so callers must pass a non-empty property name.
        AssertUtils.assertArgument(! StringUtils.isEmpty(name), "The key cannot be null");
        List<Configuration> configurations = null;
        EditorContext editorContext = assetContext.getEditorContext();
        if (editorContext != null) {
            configurations = editorContext.getConfigurationList();
        }
        if (configurations == null) {
            configurations = new ArrayList<Configuration>();
        }
        if (configurations.size() == 0) {
            configurations.add(PropertyUtils.getDefaultConfiguration());
            configurations.add(PropertyUtils.getActiveConfiguration());
        }
        return PropertyUtils.getProperty(configurations, name, defaultValue);
    }

    @Override
    public Target getTarget() {
        LOGGER.debug("getTarget: begin");
        Platform platform = this.getPlatform();
        // Reading the platform first matters, because both the LOCAL replacement and the final
        // fallback branch on it.
        String value = this.getParameterValueAsString(GenericMobileSessionAsset.SPEC_TARGET.getTag());
        if (StringUtils.isEmpty(value)) {
            // An empty target is normalised to NONE's id, so the lookup further down lands in the
            // platform fallback branch.
            value = Target.NONE.getId();
        }
        // The stored target text may contain a reference to the lisa.mobile.target property, built
        // by PropertyUtils. Every occurrence is replaced with that property's value, which
        // defaults to NONE's id. toRegexSafe is needed because replaceAll treats its first
        // argument as a regular expression.
        final String refToName = PropertyUtils.getReferenceTo("lisa.mobile.target");
        if (StringUtils.contains(value, refToName)) {
            LOGGER.debug(String.format("getTarget: found a reference: %s", value));
            value = value.replaceAll(StringUtils.toRegexSafe(refToName), getProperty("lisa.mobile.target", Target.NONE.getId()));
            LOGGER.debug(String.format("getTarget: the value after solving the reference: %s", value));
        }
        // LOCAL is resolved per platform. Android reads lisa.mobile.android.local with the default
        // emulator, and iOS reads lisa.mobile.ios.local with the default simulator. For example,
        // IOS with target LOCAL gets simulator when the property yields its default, and
        // getTargetById then maps that text.
        if (StringUtils.equal(value, Target.LOCAL.getId())) {
            String propName = null;
            String propDefaultValue = null;
            switch (platform) {
                case ANDROID:
                    propName = "lisa.mobile.android.local";
                    propDefaultValue = "emulator";
                    break;
                case IOS:
                    propName = "lisa.mobile.ios.local";
                    propDefaultValue = "simulator";
                    break;
                default:
                    break;
            }
            LOGGER.debug(String.format("getTarget: found %s, replacing with the value of %s", value, propName));
            value = getProperty(propName, propDefaultValue);
            LOGGER.debug(String.format("getTarget: the value after replacing is: %s", value));
        }
        // An id that getTargetById cannot match, or one that resolves to NONE, falls back to
        // EMULATOR for Android and SIMULATOR for iOS. A reference that resolved to NONE's default
        // ends here too.
        Target target = Target.getTargetById(value);
        if ((target == null) || (target == Target.NONE)) {
            switch (platform) {
                case ANDROID:
                    target = Target.EMULATOR;
                    break;
                case IOS:
                    target = Target.SIMULATOR;
                    break;
                default:
                    break;
            }
            LOGGER.warn(String.format("getTarget: Cannot determine platform, falling back to %s", target.getId()));
        }
        LOGGER.debug(String.format("getTarget: end, returning %s", target));
        return target;
    }

    @Override
    public TestdroidHandset getTestdroidHandset() {
        // Follows the same fallback rule as getPerfectoHandset: ANY is returned only when the
        // factory throws, and a null result is passed through.
        String json = getParameterValueAsString(GenericMobileSessionAsset.SPEC_TESTDROID_HANDSET.getTag());
        TestdroidHandset testdroidHandset = null;
        try {
            testdroidHandset = TestdroidHandsetFactory.INSTANCE.fromExternalForm(json);
        } catch (Exception e) {
            LOGGER.error(String.format("An error occurred while converting a JSON string to a %s: %s", TestdroidHandset.class.getSimpleName(), json), e);
            testdroidHandset = TestdroidHandset.ANY;
        }
        return testdroidHandset;
    }

    @Override
    public String getUserName() {
        return this.getParameterValueAsString(GenericMobileSessionAsset.SPEC_USER_NAME.getTag());
    }

    @Override
    public String getUserPassword() {
        return this.getParameterValueAsString(GenericMobileSessionAsset.SPEC_USER_PASSWORD.getTag());
    }

    @Override
    public String getVersion() {
        return this.getParameterValueAsString(GenericMobileSessionAsset.SPEC_VERSION.getTag());
    }

    /**
     * Reads the mixed-mode flag through the Boolean conversion of SpecPayloadUtils and returns it
     * as a primitive.
     */
    @Override
    public boolean isMixedMode() {
        return getParameterValueAsBoolean(GenericMobileSessionAsset.SPEC_MIXED_MODE.getTag());
    }

}
