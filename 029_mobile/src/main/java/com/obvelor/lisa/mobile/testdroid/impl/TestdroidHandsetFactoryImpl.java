/*
 * Builds TestdroidHandset beans in three ways. create gives an empty or named
 * TestdroidHandsetImpl, fromExternalForm maps JSON text onto one, and makeCopy duplicates a
 * handset field by field.
 */
package com.obvelor.lisa.mobile.testdroid.impl;

import com.obvelor.lisa.mobile.testdroid.TestdroidException;
import com.obvelor.lisa.mobile.testdroid.TestdroidHandset;
import com.obvelor.lisa.mobile.testdroid.TestdroidHandsetFactory;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.model.impl.FactoryImpl;

import net.sf.json.JSONObject;

/**
 * Concrete implementation of a handset factory
 *
 */
public class TestdroidHandsetFactoryImpl extends FactoryImpl<TestdroidHandset> implements TestdroidHandsetFactory {

  /** @see com.obvelor.lisa.mobile.utils.model.Factory#create() */
  @Override
  public TestdroidHandset create() {
    return new TestdroidHandsetImpl();
  }

  /** @see com.obvelor.lisa.mobile.utils.model.Factory#create(java.lang.String) */
  @Override
  public TestdroidHandset create(String name) {
    TestdroidHandsetImpl instance = new TestdroidHandsetImpl();
    instance.setName(name);
    return instance;
  }

  /** @see com.obvelor.lisa.mobile.utils.model.Factory#fromExternalForm(java.lang.String) */
  @Override
  public TestdroidHandset fromExternalForm(String externalForm) throws TestdroidException {
    // Null or empty input yields null rather than an exception, so callers must check the result.
    if (StringUtils.isEmpty(externalForm)) {
      return null;
    }
    TestdroidHandset handset = null;
    // Bad JSON or a failed bean mapping surfaces as a runtime exception, which is wrapped so
    // callers handle only TestdroidException.
    try {
      JSONObject obj = JSONObject.fromObject(externalForm);
      handset = (TestdroidHandset) JSONObject.toBean(obj, TestdroidHandsetImpl.class);
    } catch (RuntimeException ex) {
      throw new TestdroidException(ex);
    }
    return handset;
  }

  /** @see com.obvelor.lisa.mobile.utils.model.Factory#makeCopy(com.obvelor.lisa.mobile.utils.model.Device) */
  @Override
  public TestdroidHandset makeCopy(TestdroidHandset that) {
    if (that == null) {
      return null;
    }

    // The cast holds because create returns a TestdroidHandsetImpl, whose setters the interface
    // lacks.
    TestdroidHandsetImpl result = (TestdroidHandsetImpl) create();
    // isAvailable is derived from online and in-use, so it needs no copy. Getters turn null
    // strings into "", so the copy holds "" where the source held null.
    result.setOnline(that.isOnline());
    result.setDeviceId(that.getDeviceId());
    result.setInUse(that.isInUse());
    result.setManufacturer(that.getManufacturer());
    result.setMode(that.getMode());
    result.setModel(that.getModel());
    result.setName(that.getName());
    result.setOs(that.getOs());
    result.setVersion(that.getVersion());

    return result;
  }

}
