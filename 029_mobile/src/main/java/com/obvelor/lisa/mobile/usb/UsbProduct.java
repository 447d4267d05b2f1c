/*
 * Catalogues known USB products as enum constants, each pairing a vendor with a product id string
 * and a display name. getProduct resolves a vendor id through UsbVendor.Default, then scans the
 * constants in declaration order for the first with that vendor and an equal product id. When
 * nothing matches it returns null.
 */
package com.obvelor.lisa.mobile.usb;

/**
 * The interface <code>UsbProduct</code> is designed to represent a USB Device Product
 * 
 */
public interface UsbProduct {

    /**
     * This enum represents a collection of products
     * 
     */
    public static enum Default implements UsbProduct {
        /**
         * Placeholder paired with the unknown vendor. It is found only if the vendor lookup yields
         * _UNKNOWN_VENDOR and the id passed is exactly "????".
         */
        _UNKNOWN_PRODUCT(UsbVendor.Default._UNKNOWN_VENDOR, "????", "Unknown product"),
        /**
         * Several constants share a display name and differ only in id, so getName cannot map back
         * to a single constant.
         */
        GOOGLE_NEXUS_ONE_1(UsbVendor.Default.GOOGLE, "4e11", "Nexus One"),
        GOOGLE_NEXUS_ONE_2_DEBUG(UsbVendor.Default.GOOGLE, "4e12", "Nexus One"),
        GOOGLE_NEXUS_ONE_3_TETHER(UsbVendor.Default.GOOGLE, "4e13", "Nexus One"),
        GOOGLE_NEXUS_S_0_FASTBOOT(UsbVendor.Default.GOOGLE, "4e20", "Nexus S"),
        GOOGLE_NEXUS_S_1(UsbVendor.Default.GOOGLE, "4e21", "Nexus S"),
        GOOGLE_NEXUS_S_2_DEBUG(UsbVendor.Default.GOOGLE, "4e22", "Nexus S"),
        GOOGLE_NEXUS_S_4_DEBUG(UsbVendor.Default.GOOGLE, "4e24", "Nexus S"),
        GOOGLE_NEXUS_7_0_FASTBOOT(UsbVendor.Default.GOOGLE, "4ee0", "Nexus 7"),
        GOOGLE_NEXUS_7_1_MTP(UsbVendor.Default.GOOGLE, "4ee1", "Nexus 7"),
        GOOGLE_NEXUS_7_2_MTP_USB(UsbVendor.Default.GOOGLE, "4ee2", "Nexus 7"),
        GOOGLE_NEXUS_7_3_TETHER(UsbVendor.Default.GOOGLE, "4ee3", "Nexus 7"),
        GOOGLE_NEXUS_7_4_TETHER_DEBUG(UsbVendor.Default.GOOGLE, "4ee4", "Nexus 7"),
        GOOGLE_NEXUS_7_5_PTP(UsbVendor.Default.GOOGLE, "4ee5", "Nexus 7"),
        GOOGLE_NEXUS_7_6_PTP_USB_DEBUG(UsbVendor.Default.GOOGLE, "4ee6", "Nexus 7"),
        LENOVO_IDEA_TAB(UsbVendor.Default.LENOVO, "76e9", "IdeaTab"),
        /**
         * One entry covers every model listed in its name, so getProduct returns this same
         * constant for any of them.
         */
        SAMSUNG_GALAXY(UsbVendor.Default.SAMSUNG, "6860",
                "GT-I9100 Phone [Galaxy S II], GT-I9300 Phone [Galaxy S III], GT-P7500 [Galaxy Tab 10.1] , GT-I9500 [Galaxy S 4]"),
        // galaxy s2
        SAMSUNG_GT_I9100_C3350_DEBUG(UsbVendor.Default.SAMSUNG, "685e", "GT-I9100 / GT-C3350 Phones (USB Debugging mode)"),
        SAMSUNG_GALAXY_S_II_DOWNLOAD(UsbVendor.Default.SAMSUNG, "685d", "GT-I9100 Phone [Galaxy S II] (Download mode)"),
        SAMSUNG_GALAXY_S_II_MASS_STORAGE(UsbVendor.Default.SAMSUNG, "685b", "GT-I9100 Phone [Galaxy S II] (mass storage mode)"),

        SAMSUNG_GALAXY_NEXUS_MASS_STORAGE(UsbVendor.Default.SAMSUNG, "685c", "GT-I9250 Phone [Galaxy Nexus] (Mass storage mode)"),
        SAMSUNG_GALAXY_S_III_DEBUG(UsbVendor.Default.SAMSUNG, "6866", "GT-I9300 Phone [Galaxy S III] (debugging mode)"),
        SAMSUNG_GALAXY_S_III_PTP(UsbVendor.Default.SAMSUNG, "6865", "GT-I9300 Phone [Galaxy S III] (PTP mode)"),
        SAMSUNG_GALAXY_S4(UsbVendor.Default.SAMSUNG, "6863", "GT-I9500 [Galaxy S4] / GT-I9250 [Galaxy Nexus] (network tethering)"),
        SAMSUNG_ESCAPE_COMPOSITE(UsbVendor.Default.SAMSUNG, "6868", "Escape Composite driver for Android Phones: Modem+Diagnostic+ADB"),
        // IOS
        APPLE_MOBILE_DEVICE(UsbVendor.Default.APPLE, "1281", "Apple Mobile Device [Recovery Mode]"),
        APPLE_IPHONE(UsbVendor.Default.APPLE, "1290", "iPhone"),
        APPLE_IPHONE_3G(UsbVendor.Default.APPLE, "1292", "iPhone 3G"),
        APPLE_IPHONE_3GS(UsbVendor.Default.APPLE, "1294", "iPhone 3GS"),
        APPLE_IPHONE_4(UsbVendor.Default.APPLE, "1297", "iPhone 4"),
        APPLE_IPHONE_4_CDMA(UsbVendor.Default.APPLE, "129c", "iPhone 4(CDMA)"),
        APPLE_IPHONE_4S(UsbVendor.Default.APPLE, "12a0", "iPhone 4S"),
        APPLE_IPHONE_5_5C_5S(UsbVendor.Default.APPLE, "12a8", "iPhone5/5C/5S"),
        APPLE_IPOD_TOUCH_2_GEN(UsbVendor.Default.APPLE, "1293", "iPod Touch 2.Gen"),
        APPLE_IPOD_TOUCH_3_GEN_8GB(UsbVendor.Default.APPLE, "1296", "iPod Touch 3.Gen (8GB)"),
        APPLE_IPOD_TOUCH_3_GEN(UsbVendor.Default.APPLE, "1299", "iPod Touch 3.Gen"),
        APPLE_IPOD_TOUCH_4_GEN(UsbVendor.Default.APPLE, "129e", "iPod Touch 4.Gen"),
        APPLE_IPOD_TOUCH_5_GEN(UsbVendor.Default.APPLE, "12aa", "iPod Touch 5.Gen [A1421]"),
        APPLE_IPAD(UsbVendor.Default.APPLE, "129a", "iPad"),
        APPLE_IPAD_2(UsbVendor.Default.APPLE, "129f", "iPad 2"),
        APPLE_IPAD_2_CDMA(UsbVendor.Default.APPLE, "12a3", "iPad 2 (CDMA)"),
        APPLE_IPAD_2_(UsbVendor.Default.APPLE, "12a9", "iPad 2"),
        APPLE_IPAD_2_3G_64GB(UsbVendor.Default.APPLE, "12a2", "iPad 2 (3G; 64GB)"),
        APPLE_IPAD_3_3G_16GB(UsbVendor.Default.APPLE, "12a6", "iPad 3 (3G, 16 GB)"),
        APPLE_IPAD_3_WIFI(UsbVendor.Default.APPLE, "12a4", "iPad 3 (wifi)"),
        APPLE_IPAD_3_CDMA(UsbVendor.Default.APPLE, "12a5", "iPad 3 (CDMA)"),
        APPLE_IPAD_4_WIFI_32GB(UsbVendor.Default.APPLE, "12ab", "iPad 4 (WiFi, 32GB)"),
        /**
         * The lone semicolon ends the constant list so that fields and methods can follow.
         */
        ;

        /**
         * Comparison is exact and case-sensitive, and ids are stored in lowercase: "12a0" finds
         * APPLE_IPHONE_4S, but "12A0" finds nothing. Each call is a linear scan over all
         * constants.
         */
        public static UsbProduct getProduct(String vendorId, String id) {
            UsbVendor vendor = UsbVendor.Default.getVendorById(vendorId);
            for (UsbProduct product : values()) {
                // If getVendorById returns null, equals(null) is false for every constant, so the
                // method returns null without comparing any ids.
                if (product.getVendor().equals(vendor) && product.getID().equals(id)) {
                    return product;
                }
            }
            return null;
        }

        /**
         * These private fields are assigned only by the constructor, so each constant's values
         * stay fixed.
         */
        private String id;
        private String name;
        private UsbVendor vendor;

        private Default(UsbVendor vendor, String id, String name) {
            this.vendor = vendor;
            this.id = id;
            this.name = name;
        }

        @Override
        public String getID() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UsbVendor getVendor() {
            return vendor;
        }
    }

    /**
     * Product id string, compared with equals by getProduct.
     */
    String getID();

    /**
     * Human-readable name, which is not unique across constants.
     */
    String getName();

    /**
     * Vendor of the product; getProduct matches it with equals before comparing ids.
     */
    UsbVendor getVendor();
}
