/*
 * Builds AndroidDeviceImpl objects, copies them, and converts them to and from JSON with json-lib
 * under one shared configuration. When writing, the property filter drops null, empty and UNKNOWN
 * values, the parent property, and every property of a device equal to ANY; device types are
 * written as their id strings. When reading, a morpher registered globally turns ids back into
 * AndroidDeviceType values.
 */
package com.obvelor.lisa.mobile.android.devices.impl;

import com.obvelor.lisa.mobile.android.devices.AndroidDevice;
import com.obvelor.lisa.mobile.android.devices.AndroidDeviceException;
import com.obvelor.lisa.mobile.android.devices.AndroidDeviceFactory;
import com.obvelor.lisa.mobile.android.devices.AndroidDeviceSource;
import com.obvelor.lisa.mobile.android.devices.AndroidDeviceType;
import com.obvelor.lisa.mobile.utils.AssertUtils;
import com.obvelor.lisa.mobile.utils.ObjectUtils;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.model.impl.FactoryImpl;

import net.sf.ezmorph.ObjectMorpher;
import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;
import net.sf.json.processors.JsonValueProcessor;
import net.sf.json.util.EnumMorpher;
import net.sf.json.util.JSONUtils;
import net.sf.json.util.PropertyFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AndroidDeviceFactoryImpl extends FactoryImpl<AndroidDevice> implements AndroidDeviceFactory {
  
  private static final Log LOGGER = LogFactory.getLog(AndroidDeviceFactoryImpl.class);
  
  private static final JsonConfig JSON_CONFIG_ANDROID_DEVICE = new JsonConfig();

  private static final ObjectMorpher JSON_MORPHER_ANDROID_DEVICE_TYPE;
  
  /**
   * Omits null, empty and unknown values, every property of the "any"
   * device and the parent property.
   *
   * @see net.sf.json.util.PropertyFilter
   */
  private static final PropertyFilter JSON_PROPERTY_FILTER_ANDROID_DEVICE = new PropertyFilter() {
    @Override
    public boolean apply(Object source, String name, Object value) {
      // Returning true drops the property from the JSON output.
      if (value == null) {
        return true;
      }
      if (value instanceof String && StringUtils.isEmpty((String) value)) {
        return true;
      }
      if (value == AndroidDeviceType.UNKNOWN) {
        return true;
      }
      // Every property of a device equal to ANY is dropped, so the generic "any" device writes out
      // with none of its fields.
      if (ObjectUtils.equal(source, AndroidDeviceSource.ANY)) {
        return true;
      }
      if (StringUtils.equal(name, "parent")) {
        return true;
      }
      return false;
    }
  };
  
  /**
   * Writes an AndroidDeviceType as its id string, for example DEVICE as "device"; array values and
   * any other object become null.
   */
  private static final JsonValueProcessor JSON_VALUE_PROCESSOR_ANDROID_DEVICE_TYPE = new JsonValueProcessor() {

    @Override
    public Object processArrayValue(Object value, JsonConfig jsonConfig) {
      return null;
    }

    @Override
    public Object processObjectValue(String key, Object value, JsonConfig jsonConfig) {
      if (value instanceof AndroidDeviceType) {
        return ((AndroidDeviceType) value).getId();
      }
      return null;
    }
  };
  
  static {
    // The filter and type processor are set once, when the class loads, before any conversion can
    // use this config.
    JSON_CONFIG_ANDROID_DEVICE.setJsonPropertyFilter(JSON_PROPERTY_FILTER_ANDROID_DEVICE);
    JSON_CONFIG_ANDROID_DEVICE.registerJsonValueProcessor(AndroidDeviceType.class, JSON_VALUE_PROCESSOR_ANDROID_DEVICE_TYPE);

    JSON_MORPHER_ANDROID_DEVICE_TYPE = new EnumMorpher(AndroidDeviceType.class) {

      @Override
      public Object morph(Object value) {
        if (value == null) {
          // A typed null keeps null input as no type rather than mapping it to UNKNOWN.
          return AndroidDeviceType.class.cast(null);
        }
        // Other values map by id, so "offline" gives OFFLINE and an unmatched string gives
        // UNKNOWN.
        return AndroidDeviceType.getById(String.valueOf(value));
      }
    };
    // The morpher goes into json-lib's process-wide registry, so it governs every conversion to
    // AndroidDeviceType, not only those made here.
    JSONUtils.getMorpherRegistry().registerMorpher(JSON_MORPHER_ANDROID_DEVICE_TYPE);
  }
  
  public AndroidDeviceFactoryImpl() {
  }
  
  
  @Override
  public AndroidDevice create() {
    return new AndroidDeviceImpl();
  }
  
  @Override
  public AndroidDevice create(String uuid, String product, String model, String device) {
    // Name and version are left unset.
    AndroidDeviceImpl bean = new AndroidDeviceImpl();
    bean.setUuid(uuid);
    bean.setProduct(product);
    bean.setModel(model);
    bean.setDevice(device);
    return bean;
  }
  
  @Override
  public AndroidDevice fromExternalForm(String externalForm) throws AndroidDeviceException {
    // Null or empty input yields null rather than an exception.
    if (StringUtils.isEmpty(externalForm)) {
      return null;
    }
    AndroidDevice device = null;
    // Any runtime error from malformed JSON or from mapping onto AndroidDeviceImpl setters is
    // rethrown as the checked AndroidDeviceException.
    try {
      JSONObject obj = JSONObject.fromObject(externalForm, JSON_CONFIG_ANDROID_DEVICE);
      device = (AndroidDevice) JSONObject.toBean(obj, AndroidDeviceImpl.class);
    } catch (RuntimeException ex) {
      throw new AndroidDeviceException(ex);
    }
    return device;
  }
  
  @Override
  public AndroidDevice makeCopy(AndroidDevice element) {
    LOGGER.debug("makeCopy: begin");
    if (element == null) {
      LOGGER.debug("makeCopy: the element is null");
      return null;
    }
    // Name and version are copied along with device, model, product and UUID, which covers each
    // setter the device offers.
    AndroidDeviceImpl copy = new AndroidDeviceImpl();
    copy.setDevice(element.getDevice());
    copy.setModel(element.getModel());
    copy.setName(element.getName());
    copy.setProduct(element.getProduct());
    copy.setUuid(element.getUuid());
    copy.setVersion(element.getVersion());
    // A field added to equals must also be copied above, or this equality check reports a
    // mismatch.
    AssertUtils.assertEqual(element, copy, "Copy failed");
    LOGGER.debug("makeCopy: end");
    return copy;
  }
  
  @Override
  public String toExternalForm(AndroidDevice element) {
    if (element == null) {
      return null;
    }
    // Values rejected by the property filter, such as empty strings, are absent from the result,
    // and fromExternalForm leaves them unset, so the getters read them back as empty strings.
    String result = JSONObject.fromObject(element, JSON_CONFIG_ANDROID_DEVICE).toString();
    return result;
  }
}
