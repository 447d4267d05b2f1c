/*
 * Works out which iOS device families apply, either from a plist device-family value or for a
 * single device. getFamily tries the USB product table first for real devices and falls back to
 * name matching. getFamilyFromUsb also classifies the matched product's name through
 * getFamilyFromName, so name matching decides every non-default answer.
 */
package com.obvelor.lisa.mobile.ios.utils;

import com.obvelor.lisa.mobile.assets.IosDeviceFamily;
import com.obvelor.lisa.mobile.usb.UsbDevice;
import com.obvelor.lisa.mobile.usb.UsbProduct;
import com.obvelor.lisa.mobile.usb.UsbSource;
import com.obvelor.lisa.mobile.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IosDeviceFamilyUtils {
    public static final Log LOGGER = LogFactory.getLog(IosDeviceFamilyUtils.class);

    /**
     * Accepts one Integer, or an Object[] whose Integer elements are kept; any other value,
     * including null, gives an empty array.
     */
    public static IosDeviceFamily[] getFamiliesFromPlist(Object plistValue) {
        List<Integer> plistValues = new ArrayList<>();
        if (plistValue instanceof Integer) {
            plistValues.add((Integer) plistValue);
        } else if (plistValue instanceof Object[]) {
            for (Object v : (Object[]) plistValue) {
                if (v instanceof Integer) {
                    plistValues.add((Integer) v);
                }
            }
        }

        boolean iphone = plistValues.contains(new Integer(1));  // 1: iPhone and iPod touch
        boolean ipad = plistValues.contains(new Integer(2));    // 2: iPad

        // IPHONE always comes before IPAD and repeats collapse, e.g. [2, 1, 2, 5] gives {IPHONE,
        // IPAD}; values other than 1 and 2 are ignored.
        List<IosDeviceFamily> iosDeviceFamilyValues = new ArrayList<>();
        if (iphone) {
            iosDeviceFamilyValues.add(IosDeviceFamily.IPHONE);
        }
        if (ipad) {
            iosDeviceFamilyValues.add(IosDeviceFamily.IPAD);
        }

        return iosDeviceFamilyValues.toArray(new IosDeviceFamily[0]);
    }

    public static IosDeviceFamily getFamily(String name, String version, boolean simulator, String uuid) {
        IosDeviceFamily family = null;

        // family is still null here, so only simulator matters: real devices ask USB first with
        // ANY as the default, while simulators go straight to the name.
        if (family == null && !simulator) {
            family = getFamilyFromUsb(uuid, IosDeviceFamily.ANY);
        }
        // ANY from USB means nothing there settled the family, so the name decides, again with ANY
        // as the fallback.
        if (family == null || family == IosDeviceFamily.ANY) {
            family = getFamilyFromName(name, IosDeviceFamily.ANY);
        }

        return family;
    }

    public static IosDeviceFamily getFamilyFromName(String name, IosDeviceFamily defaultValue) {
        LOGGER.debug("getFamilyFromName: begin");
        LOGGER.debug(String.format("getFamilyFromName: name: %s", name));

        IosDeviceFamily result = defaultValue;

        if (StringUtils.isEmpty(name)) {
            LOGGER.warn("getFamilyFromName: the name is empty");
        } else if (StringUtils.containsIgnoreCase(name, "iPhone") || StringUtils.containsIgnoreCase(name, "iPod")) {
            result = IosDeviceFamily.IPHONE;
        } else if (StringUtils.containsIgnoreCase(name, "iPad")) {
            result = IosDeviceFamily.IPAD;
        } else {
            LOGGER.warn("getFamilyFromName: no match");
        }

        LOGGER.debug(String.format("getFamilyFromName: end, returning %s", result));
        return result;
    }

    public static IosDeviceFamily getFamilyFromUsb(String uuid, IosDeviceFamily defaultValue) {
        LOGGER.debug("getFamilyFromUsb: begin");

        IosDeviceFamily result = defaultValue;

        // The first device whose serial equals uuid ends the search; its vendor and product IDs
        // pick a UsbProduct.Default entry whose name is classified, else defaultValue is returned.
        for (UsbDevice usbDevice : UsbSource.INSTANCE.query()) {
            if (StringUtils.equal(usbDevice.getSerialNumber(), uuid)) {
                for (UsbProduct.Default product : UsbProduct.Default.values()) {
                    if (product.getVendor() != null
                            && StringUtils.equal(product.getVendor().getID(), usbDevice.getVendorId())
                            && StringUtils.equal(product.getID(), usbDevice.getProductId())) {
                        String name = product.getName();
                        result = getFamilyFromName(name, defaultValue);

                        LOGGER.debug(String.format("getFamilyFromUsb: end, returning %s", result));
                        return result;
                    }
                }
                LOGGER.debug(String.format("getFamilyFromUsb: end, returning %s", result));
                return result;
            }
        }

        LOGGER.debug(String.format("getFamilyFromUsb: end, returning %s", result));
        return result;
    }
}
