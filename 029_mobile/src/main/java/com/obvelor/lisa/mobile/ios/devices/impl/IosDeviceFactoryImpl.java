/*
 * Converts iOS devices to JSON and back with json-lib, and creates or copies IosDeviceImpl beans.
 * Static setup builds one JsonConfig that drops null, empty-string and ANY-family properties and
 * writes a family as its id. It also registers a process-wide morpher that reads an id back into
 * the family enum. toExternalForm writes with that config, and fromExternalForm parses with it
 * into an IosDeviceImpl; the three-argument variant then overrides the simulator flag and resolves
 * an ANY family. A family left out of the JSON reads back as IosDeviceImpl's default ANY, so an
 * ANY device round-trips unchanged.
 */
package com.obvelor.lisa.mobile.ios.devices.impl;

import com.obvelor.lisa.mobile.assets.IosDeviceFamily;
import com.obvelor.lisa.mobile.ios.devices.IosDevice;
import com.obvelor.lisa.mobile.ios.devices.IosDeviceException;
import com.obvelor.lisa.mobile.ios.devices.IosDeviceFactory;
import com.obvelor.lisa.mobile.ios.utils.IosDeviceFamilyUtils;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.model.impl.FactoryImpl;

import net.sf.ezmorph.ObjectMorpher;
import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;
import net.sf.json.processors.JsonValueProcessor;
import net.sf.json.util.EnumMorpher;
import net.sf.json.util.JSONUtils;
import net.sf.json.util.PropertyFilter;

public class IosDeviceFactoryImpl extends FactoryImpl<IosDevice> implements
        IosDeviceFactory {

    // FOR: serialization of objects in json (and the reverse) 

    // filter the properties we want to export in json: 
    // skip all the null/empty attributes
    private static final PropertyFilter JSON_PROPERTY_FILTER_IOS_DEVICE = new PropertyFilter() {

        // Returning true excludes the property from the JSON, so a device like ANY keeps only the
        // properties that are neither null, empty nor ANY, such as its boolean simulator flag.
        public boolean apply(final Object source, final String name,
                final Object value) {
            // skip the attribute if it has an empty value
            if (value == null) {
                return true;
            }

            // skip the attribute if it is a string and empty
            if (value instanceof String) {
                if (StringUtils.isEmpty((String) value)) {
                    return true;
                }
            }

            // skip the attribute is it is ANY
            if (value == IosDeviceFamily.ANY) {
                // An identity check is enough because enum constants are singletons; a family left
                // out this way reads back as the bean's default ANY.
                return true;
            }

            // do not skip it
            return false;
        }
    };

    // controls the way the device family enum is written in json
    private static final JsonValueProcessor JSON_VALUE_PROCESSOR_IOS_DEVICE_FAMILY = new JsonValueProcessor() {

        public Object processArrayValue(final Object value,
                final JsonConfig jsonConfig) {
            return null;
        }

        // Families are written as their id string so the morpher below can look them up with
        // getValueById when parsing; any other value handed to this processor becomes null.
        public Object processObjectValue(final String key, final Object value,
                final JsonConfig jsonConfig) {
            if (value instanceof IosDeviceFamily) {
                return ((IosDeviceFamily) value).getId();
            }
            return null;
        }
    };

    private static final JsonConfig JSON_CONFIG_IOS_DEVICE;

    static {
        // build the json configuration for the ios device
        JSON_CONFIG_IOS_DEVICE = new JsonConfig();
        JSON_CONFIG_IOS_DEVICE
                .setJsonPropertyFilter(JSON_PROPERTY_FILTER_IOS_DEVICE);
        JSON_CONFIG_IOS_DEVICE.registerJsonValueProcessor(
                IosDeviceFamily.class,
                JSON_VALUE_PROCESSOR_IOS_DEVICE_FAMILY);
    }

    // MORPHERS
    private static final ObjectMorpher JSON_MORPHER_IOS_DEVICE_FAMILY;

    static {
        JSON_MORPHER_IOS_DEVICE_FAMILY = new EnumMorpher(
                IosDeviceFamily.class) {

            // Stringifies the raw JSON value and looks up the family by that id; a null value
            // yields a null family, which IosDeviceImpl.getFamily reports as ANY.
            public Object morph(final Object value) {
                if (value == null) {
                    return IosDeviceFamily.class.cast(null);
                }
                return IosDeviceFamily.getValueById(String.valueOf(value));
            }
        };
        // The morpher goes into json-lib's shared registry, so it applies to every JSON-to-bean
        // conversion in the process once this class is loaded.
        JSONUtils.getMorpherRegistry().registerMorpher(
                JSON_MORPHER_IOS_DEVICE_FAMILY);
    }

    /**
     * No argument is checked: nulls are stored as given, and a null family later reads back as ANY
     * through getFamily.
     */
    @Override
    public IosDevice create(IosDeviceFamily family, String name,
            String version, boolean simulator, String udid) {
        IosDeviceImpl device = new IosDeviceImpl();
        device.setName(name);
        device.setSimulator(simulator);
        device.setFamily(family);
        device.setUuid(udid);
        device.setVersion(version);
        return device;
    }

    @Override
    public IosDevice fromExternalForm(String externalForm)
            throws IosDeviceException {
        // Null or empty input returns null rather than throwing; the three-argument overload turns
        // that null into an IllegalArgumentException.
        if (StringUtils.isEmpty(externalForm)) {
            return null;
        }

        IosDevice device = null;
        // json-lib reports malformed text and conversion failures as runtime exceptions; they are
        // rethrown as the checked IosDeviceException so callers see one failure type.
        try {
            // check if we can convert the string to a device
            JSONObject obj = JSONObject.fromObject(externalForm,
                    JSON_CONFIG_IOS_DEVICE);

            // try to convert the json-object to a bean
            device = (IosDevice) JSONObject.toBean(obj, IosDeviceImpl.class);

        } catch (RuntimeException ex) {
            throw new IosDeviceException(ex);
        }

        if (device == null) {
            return null;
        }

        return device;
    }

    @Override
    public IosDevice fromExternalForm(String externalForm,
            IosDeviceFamily defaultFamily, boolean defaultSimulator)
            throws IosDeviceException {
        // The cast holds because the one-argument parse builds its bean as an IosDeviceImpl.
        IosDeviceImpl bean = (IosDeviceImpl) fromExternalForm(externalForm);
        if (bean == null) {
            throw new IllegalArgumentException(String.format(
                    "Cannot convert %s to a IosDevice", externalForm));
        }

        // the simulator flag always comes from the argument
        bean.setSimulator(defaultSimulator);

        // if family is ANY, try to guess
        if (bean.getFamily() == IosDeviceFamily.ANY) {
            // Only an ANY family is replaced. An explicit default wins; otherwise the family is
            // guessed from name, version, the simulator flag and uuid. The guess uses the flag
            // already overridden above, so the override must come first.
            if (defaultFamily != null) {
                bean.setFamily(defaultFamily);

            } else {
                bean.setFamily(IosDeviceFamilyUtils.getFamily(bean.getName(),
                        bean.getVersion(), bean.isSimulator(), bean.getUuid()));
            }
        }

        // done
        return bean;
    }

    @Override
    public IosDevice makeCopy(IosDevice element) {
        // A null element gives null. Otherwise name, simulator flag, family, uuid and version are
        // copied into a new IosDeviceImpl, so the copy compares equal to the source under
        // IosDeviceImpl.equals whatever the source's implementation.
        if (element == null) {
            return null;
        }
        IosDeviceImpl copy = new IosDeviceImpl();
        copy.setName(element.getName());
        copy.setSimulator(element.isSimulator());
        copy.setFamily(element.getFamily());
        copy.setUuid(element.getUuid());
        copy.setVersion(element.getVersion());
        return copy;
    }

    @Override
    public String toExternalForm(IosDevice element) {
        // Null gives null; otherwise the bean passes through the property filter and family
        // processor above, producing text that fromExternalForm reads back.
        if (element == null) {
            return null;
        }
        String result = JSONObject.fromObject(element, JSON_CONFIG_IOS_DEVICE)
                .toString();
        return result;
    }

}
