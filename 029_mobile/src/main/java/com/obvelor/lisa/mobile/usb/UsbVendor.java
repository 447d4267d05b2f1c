package com.obvelor.lisa.mobile.usb;

/**
 * The interface <code>UsbVendor</code> is designed to represent a USB Device Vendor
 * 
 */
public interface UsbVendor {

    /**
     * This enum represents a collection of vendors. Ids are four-digit lowercase hex strings
     * (the USB vendor id).
     */
    public static enum Default implements UsbVendor {
        _UNKNOWN_VENDOR("????", "Unknown vendor"),
        APPLE("05ac", "Apple"),
        GOOGLE("18d1", "Google"),
        LENOVO("17ef", "Lenovo"),
        SAMSUNG("04e8", "Samsung");

        /**
         * Returns the vendor with exactly the given id, or null when none has it.
         */
        public static UsbVendor getVendorById(String id) {
            for (UsbVendor vendor : values()) {
                if (vendor.getID().equals(id)) {
                    return vendor;
                }
            }
            return null;
        }

        private String id;
        private String name;

        private Default(String id, String name) {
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
    }

    String getID();

    String getName();
}
