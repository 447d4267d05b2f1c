/*
 * Builds basic-category spec payloads and reads their values back as strings, booleans and mobile
 * enum types, turning lookup failures into fallback values rather than exceptions. Each enum
 * getter first calls getPayloadValueAsString, which maps a null payload or null value to an empty
 * string, and then matches that text against the enum's ids without regard to case. When nothing
 * matches, the AVD type and platform getters return DEFAULT_AVD_TYPE or DEFAULT_PLATFORM, while
 * the iOS family and target getters can return null. setPayloadValueAsString is the one writer,
 * and it does nothing when any argument is null.
 */
package com.obvelor.lisa.mobile.assets.utils;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecPasswordPayload;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecSimplePayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.mobile.android.avd.AvdType;
import com.obvelor.lisa.mobile.assets.IosDeviceFamily;
import com.obvelor.lisa.mobile.assets.Platform;
import com.obvelor.lisa.mobile.assets.Target;
import com.obvelor.lisa.test.LisaException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for getting and setting a <code>SpecPayload</code> value as
 * various object types.
 *
 */
public class SpecPayloadUtils {

    /**
     * Only getPayloadValueAsTarget logs; the other getters swallow their exceptions or print them.
     */
    private static final Log LOGGER = LogFactory.getLog(SpecPayloadUtils.class);

    /**
     * Returned when the payload text matches no AvdType id or when reading the payload throws.
     */
    public static final AvdType DEFAULT_AVD_TYPE = AvdType.DEFAULT;

    /**
     * Returned when the payload text matches no Platform id or when reading the payload throws.
     */
    public static final Platform DEFAULT_PLATFORM = Platform.ANDROID;

    /**
     * The same text fills all three leading constructor arguments. The four create methods differ
     * only in payload class, and every spec lands in Spec.CATEGORY_BASIC.
     */
    public static SpecPayload<Boolean> createBooleanSpec(final String text) {
        return new SpecSimplePayload.BooleanSpec(text, text, text, Spec.CATEGORY_BASIC);
    }

    public static SpecPayload<Integer> createIntegerSpec(final String text) {
        return new SpecSimplePayload.IntSpec(text, text, text, Spec.CATEGORY_BASIC);
    }

    public static SpecPayload<String> createPasswordSpec(final String text) {
        return new SpecPasswordPayload(text, text, text, Spec.CATEGORY_BASIC);
    }

    public static SpecPayload<String> createStringSpec(final String text) {
        return new SpecStringPayload(text, text, text, Spec.CATEGORY_BASIC);
    }

    public static AvdType getPayloadValueAsAvdType(final AssetContext context,
            final SpecPayload<?> payload) {

        // Catching Exception covers the string read as well as getId on each constant, so the
        // caller gets a type back and never an exception.
        try {
            final String id = getPayloadValueAsString(context, payload);

            for (final AvdType type : AvdType.values()) {
                // Text that differs from an id only in case still matches. An empty string, from a
                // null payload or value, matches only an id that is itself empty.
                if (type.getId().equalsIgnoreCase(id)) {
                    return type;
                }
            }
        } catch (final Exception e) {
            // no-op
        }

        return DEFAULT_AVD_TYPE;
    }

    public static boolean getPayloadValueAsBoolean(final AssetContext context, final SpecPayload<?> payload) {
        // A null payload reads as false without touching the context.
        if (payload == null) {
            return Boolean.FALSE;
        }

        Object value = null;

        try {
            // On LisaException the trace is printed and value stays null, which the next step
            // turns into false.
            value = payload.getValueInstance(context);
        } catch (final LisaException e) {
            e.printStackTrace();
        }

        if (value == null) {
            value = Boolean.FALSE;
        }

        if (!(value instanceof Boolean)) {
            // A non-Boolean value is judged by its string form. Boolean.parseBoolean gives true
            // only for "true" in any case, so "yes" or 1 read as false.
            value = Boolean.parseBoolean(value.toString());
        }

        return (Boolean) value;
    }

    public static IosDeviceFamily getPayloadValueAsIosDeviceFamily(
            final AssetContext context,
            final SpecPayload<?> payload) {

        try {
            final String id = getPayloadValueAsString(context, payload);

            // Any exception from the read or the lookup yields null here instead of a default
            // value.
            return IosDeviceFamily.getValueById(id);
        } catch (final Exception e) {
            // no-op
        }

        return null;
    }

    public static Platform getPayloadValueAsPlatform(
            final AssetContext context,
            final SpecPayload<?> payload) {

        try {
            final String id = getPayloadValueAsString(context, payload);

            // The same case-insensitive scan as the AVD getter, with DEFAULT_PLATFORM as the
            // fallback.
            for (final Platform device : Platform.values()) {
                if (device.getId().equalsIgnoreCase(id)) {
                    return device;
                }
            }
        } catch (final Exception e) {
            // no-op
        }

        return DEFAULT_PLATFORM;
    }

    public static String getPayloadValueAsString(final AssetContext context, final SpecPayload<?> payload) {
        if (payload == null) {
            return "";
        }

        Object value = null;

        try {
            value = payload.getValueInstance(context);
        } catch (final LisaException e) {
            // The failure is printed and not rethrown; value stays null and is replaced just
            // below.
            e.printStackTrace();
        }

        // A missing value becomes "", so the typed getters compare against text instead of null.
        if (value == null) {
            value = "";
        }

        return value.toString();
    }

    public static void setPayloadValueAsString(final AssetContext context, final SpecPayload<?> payload, final String value) {
        // Unlike the getters, this also requires a non-null context, and it returns quietly when
        // any argument is null.
        if ((payload == null) || (context == null) || (value == null)) {
            return;
        }

        try {
            // A LisaException is printed and not rethrown, so the method returns normally whether
            // or not the value was stored.
            payload.setValueInstance(context, value);
        } catch (final LisaException e) {
            e.printStackTrace();
        }
    }

    public static Target getPayloadValueAsTarget(
            final AssetContext context,
            final SpecPayload<?> payload) {
        LOGGER.debug("getPayloadValueAsTarget: begin");
        LOGGER.debug(String.format("getPayloadValueAsTarget: payload: %s", payload));

        Target target = null;

        try {
            final String id = getPayloadValueAsString(context, payload);
            LOGGER.debug(String.format("getPayloadValueAsTarget: id     : %s", id));

            // Failures here are logged at error level together with the exception, and target then
            // stays null.
            target = Target.getTargetById(id);
        } catch (final Exception e) {
            LOGGER.error("getPayloadValueAsTarget: an error occurred while retrieving the value as target", e);
        }

        LOGGER.debug(String.format("getPayloadValueAsTarget: end, returning %s", target));

        return target;
    }

}
