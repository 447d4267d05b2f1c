/*
 * Narrows the generic factory's return types to TestdroidHandset and exposes one shared factory
 * instance.
 */
package com.obvelor.lisa.mobile.testdroid;

import com.obvelor.lisa.mobile.testdroid.impl.TestdroidHandsetFactoryImpl;
import com.obvelor.lisa.mobile.utils.model.Factory;

public interface TestdroidHandsetFactory extends Factory<TestdroidHandset> {

    /**
     * Built when the interface is initialized; TestdroidHandset.ANY calls create on this instance.
     */
    static final TestdroidHandsetFactory INSTANCE = new TestdroidHandsetFactoryImpl();

    /** @see com.obvelor.lisa.mobile.utils.model.Factory#create() */
    TestdroidHandset create();

    /** @see com.obvelor.lisa.mobile.utils.model.Factory#create(java.lang.String) */
    TestdroidHandset create(String name);

    /** @see com.obvelor.lisa.mobile.utils.model.Factory#fromExternalForm(java.lang.String) */
    @Override
    TestdroidHandset fromExternalForm(String externalForm) throws TestdroidException;

}
