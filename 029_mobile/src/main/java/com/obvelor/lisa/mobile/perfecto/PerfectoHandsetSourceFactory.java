package com.obvelor.lisa.mobile.perfecto;

import com.obvelor.lisa.mobile.perfecto.impl.PerfectoHandsetSourceFactoryImpl;

/**
 * The Interface PerfectoHandsetSourceFactory.
 * 
 */
public interface PerfectoHandsetSourceFactory {
    
    /** The Constant INSTANCE. */
    public static final PerfectoHandsetSourceFactory INSTANCE = new PerfectoHandsetSourceFactoryImpl();
    
    /**
     * Creates an instance of a PerfectoHandsetSource.
     * 
     * @param hostName the host name of the mobile service provider
     * @param userName the user name credential
     * @param password the password credential
     * @return a newly created instance of the handset source.
     * @see PerfectoHandsetSource
     */
    PerfectoHandsetSource create(final String hostName, final String userName, final String password);
    
}
