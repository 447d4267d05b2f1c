package com.obvelor.lisa.mobile.testdroid.impl;

import com.obvelor.lisa.mobile.testdroid.TestdroidHandset;
import com.obvelor.lisa.mobile.testdroid.TestdroidHandsetFactory;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.math.PrimeNumberGenerator;
import com.obvelor.lisa.mobile.utils.model.impl.DeviceImpl;

/**
 * Testdroid handset bean
 *
 */
public class TestdroidHandsetImpl extends DeviceImpl implements TestdroidHandset {

  /** the device id used by Testdroid */
  private long deviceId;

  /** the in use flag */
  private boolean inUse;

  /** the manufacturer */
  private String manufacturer;

  /** the mode */
  private String mode;

  /** the model */
  private String model;

  /** the device name */
  private String name;

  /** the os */
  private String os;

  /** the os version */
  private String version;

  /** indicates if the handset is online */
  private boolean online;

  /**
   * Determines if handsets are equal
   *
   * @return boolean
   */
  @Override
  public boolean equals(Object obj) {
    // Compares field by field with any TestdroidHandset implementation, not only this class.
    if (!(obj instanceof TestdroidHandset)) {
      return false;
    }
    TestdroidHandset that = (TestdroidHandset) obj;
    // The name goes through getName, which is not overridden here; the other strings use getters
    // that map null to "".
    if (!StringUtils.equal(getName(), that.getName())) {
      return false;
    }
    // isAvailable follows from online and inUse, so online is checked only as part of it.
    if (isAvailable() != that.isAvailable()) {
      return false;
    }
    if (getDeviceId() != that.getDeviceId()) {
      return false;
    }
    if (isInUse() != that.isInUse()) {
      return false;
    }
    if (!StringUtils.equal(getManufacturer(), that.getManufacturer())) {
      return false;
    }
    if (!StringUtils.equal(getMode(), that.getMode())) {
      return false;
    }
    if (!StringUtils.equal(getModel(), that.getModel())) {
      return false;
    }
    if (!StringUtils.equal(getOs(), that.getOs())) {
      return false;
    }
    if (!StringUtils.equal(getVersion(), that.getVersion())) {
      return false;
    }
    return true;
  }

  /** @see com.obvelor.lisa.mobile.testdroid.TestdroidHandset#getDeviceId() */
  @Override
  public long getDeviceId() {
    return deviceId;
  }

  /** @see com.obvelor.lisa.mobile.testdroid.TestdroidHandset#getDisplayName() */
  @Override
  public String getDisplayName() {
    return (name == null ? "" : name);
  }

  /** @see com.obvelor.lisa.mobile.testdroid.TestdroidHandset#getManufacturer() */
  @Override
  public String getManufacturer() {
    return (manufacturer == null ? "" : manufacturer);
  }

  /** @see com.obvelor.lisa.mobile.testdroid.TestdroidHandset#getMode() */
  @Override
  public String getMode() {
    return (mode == null ? "" : mode);
  }

  /** @see com.obvelor.lisa.mobile.testdroid.TestdroidHandset#getModel() */
  @Override
  public String getModel() {
    return (model == null ? "" : model);
  }

  /** @see com.obvelor.lisa.mobile.testdroid.TestdroidHandset#getOs() */
  @Override
  public String getOs() {
    return (os == null ? "" : os);
  }

  /** @see com.obvelor.lisa.mobile.utils.model.Device#getVersion() */
  @Override
  public String getVersion() {
    return (version == null ? "" : version);
  }

  /** @see Object#hashCode() */
  @Override
  public int hashCode() {
    // Combines the same fields as equals, each step multiplied by the next prime from the
    // generator.
    int hash = 1;
    PrimeNumberGenerator g = new PrimeNumberGenerator(4);
    // Calls hashCode on getName() directly, so a handset whose name was never set gives a null at
    // this step.
    hash = hash * g.next().value() + getName().hashCode();
    hash = hash * g.next().value() + (isAvailable() ? 1 : 0);
    // The cast keeps only the low 32 bits of the id; ids that differ only above those bits
    // collide.
    hash = hash * g.next().value() + (int) getDeviceId();
    hash = hash * g.next().value() + (isInUse() ? 1 : 0);
    hash = hash * g.next().value() + getManufacturer().hashCode();
    hash = hash * g.next().value() + getMode().hashCode();
    hash = hash * g.next().value() + getModel().hashCode();
    hash = hash * g.next().value() + getOs().hashCode();
    hash = hash * g.next().value() + getVersion().hashCode();
    return hash;
  }

  /** @see com.obvelor.lisa.mobile.testdroid.TestdroidHandset#isAvailable() */
  @Override
  public boolean isAvailable() {
    // For example, online true with inUse true is unavailable, and online false is always
    // unavailable.
    return (isOnline() && !isInUse());
  }

  /** @see com.obvelor.lisa.mobile.testdroid.TestdroidHandset#isInUse() */
  @Override
  public boolean isInUse() {
    return inUse;
  }

  /**
   * Sets the device id
   *
   * @param deviceId -
   *            the value to set
   */
  public void setDeviceId(long deviceId) {
    this.deviceId = deviceId;
  }

  /**
   * Sets the in use flag
   *
   * @param inUse -
   *            the value to set
   */
  public void setInUse(boolean inUse) {
    this.inUse = inUse;
  }

  /**
   * Sets the manufacturer
   *
   * @param manufacturer
   *            -- the value to set
   */
  public void setManufacturer(String manufacturer) {
    this.manufacturer = manufacturer;
  }

  /**
   * Sets the mode
   *
   * @param mode -
   *            the value to set
   */
  public void setMode(String mode) {
    this.mode = mode;
  }

  /**
   * Sets the model
   *
   * @param model -
   *            the value to set
   */
  public void setModel(String model) {
    this.model = model;
  }

  /**
   * Sets the name
   *
   * @param name -
   *            the value to set
   */
  @Override
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Sets the os
   *
   * @param os -
   *            the value to set
   */
  public void setOs(String os) {
    this.os = os;
  }

  /**
   * Sets the os version
   *
   * @param version -
   *            the value to set
   */
  @Override
  public void setVersion(String version) {
    this.version = version;
  }

  /** @see com.obvelor.lisa.mobile.utils.model.Device#toExternalForm() */
  @Override
  public String toExternalForm() {
    return TestdroidHandsetFactory.INSTANCE.toExternalForm(this);
  }

  /** @see com.obvelor.lisa.mobile.utils.model.impl.DeviceImpl#toString() */
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(super.toString());
    sb.append(" [");

    // Format with %s, so a deviceId of 42 shows as "42" and booleans as "true" or "false".
    String params[] = { //
        String.format("deviceId: \"%s\"", getDeviceId()), //
        String.format("available: \"%s\"", isAvailable()), //
        String.format("inUse: \"%s\"", isInUse()), //
        String.format("manufacturer: \"%s\"", getManufacturer()), //
        String.format("mode: \"%s\"", getMode()), //
        String.format("model: \"%s\"", getModel()), //
        String.format("os: \"%s\"", getOs()), //
        String.format("osVersion: \"%s\"", getVersion()) };

    sb.append(StringUtils.toCommaSeparatedList(params));
    sb.append("]");
    return sb.toString();
  }

  /**
   * Takes a boxed Boolean that is unboxed on assignment, so a null value throws
   * NullPointerException.
   */
  public void setOnline(Boolean online) {
    this.online = online;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.obvelor.lisa.mobile.testdroid.TestdroidHandset#isOnline()
   */
  @Override
  public boolean isOnline() {
    return online;
  }

}
