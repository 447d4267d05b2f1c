/*
 * Declares three ways to create handsets: with no argument, from a device string, or parsed from
 * an external form, which can throw PerfectoException; INSTANCE holds the shared implementation.
 */
package com.obvelor.lisa.mobile.perfecto;

import com.obvelor.lisa.mobile.perfecto.impl.PerfectoHandsetFactoryImpl;
import com.obvelor.lisa.mobile.utils.model.Factory;

public interface PerfectoHandsetFactory extends Factory<PerfectoHandset> {
    
    public static PerfectoHandsetFactory INSTANCE = new PerfectoHandsetFactoryImpl();
    
    PerfectoHandset create();
    
    PerfectoHandset create(String device);
    
    PerfectoHandset fromExternalForm(String externalForm) throws PerfectoException;
}
