package com.obvelor.lisa.mobile.perfecto;

import com.obvelor.lisa.mobile.utils.model.Device;

/**
 * Device as reported by the Perfecto cloud. ANY is a shared default made by the factory with no
 * arguments.
 */
public interface PerfectoHandset extends Device {
    
    /**
     * Built during interface initialization through the factory singleton, so the factory must not
     * touch ANY while it is being created.
     */
    public static PerfectoHandset ANY = PerfectoHandsetFactory.INSTANCE.create();
    
    /**
     * Gets the device id.
     *
     * @return the device id
     */
    String getDeviceId();
    
    String getManufacturer();
    
    String getMode();
    
    /**
     * Gets the model.
     *
     * @return the model
     */
    String getModel();
    
    String getOs();
    
    boolean isAvailable();
    
    boolean isInUse();
}
