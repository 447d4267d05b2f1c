package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.util.ReflectionClassSpec;
import com.obvelor.lisa.test.LisaException;

import java.lang.reflect.Field;

/**
 * A map of payload parameters whose map keys are the values of String constants of a class (e.g.
 * the property names of a client library). Each template names the class and the constant, and
 * the key used when the class cannot be loaded.
 */
public class SpecKeyConstantMap extends SpecPayloadMap<SpecKeyConstantMap, SpecKeyConstantMap.KeyConstantTemplateEntry> {

	public SpecKeyConstantMap(@NonNls String tag, String name, String description, String category) {
		super(tag, name, description, category);
	}

	public SpecKeyConstantMap(SpecKeyConstantMap template) {
		super(template);
	}

	/**
	 * Adds a template whose map key is its parameter's tag.
	 */
	public KeyConstantTemplateEntry addTemplate(SpecPayload<?> specParameter) {
		KeyConstantTemplateEntry entry = new KeyConstantTemplateEntry(null, null, specParameter.getTag(), specParameter);
		addTemplate(entry);
		return entry;
	}

	/**
	 * Adds a template whose map key is the value of a String constant.
	 *
	 * @param classSpec the class holding the constant.
	 * @param fieldName the name of the constant.
	 * @param defaultKey the key used when the constant cannot be read.
	 * @param specParameter the parameter entries are made of.
	 */
	public KeyConstantTemplateEntry addTemplate(ReflectionClassSpec classSpec, @NonNls String fieldName,
			@NonNls String defaultKey, SpecPayload<?> specParameter) {
		KeyConstantTemplateEntry entry = new KeyConstantTemplateEntry(classSpec, fieldName, defaultKey, specParameter);
		addTemplate(entry);
		return entry;
	}

	/**
	 * A template whose map key is read from a String constant of a class.
	 */
	public static class KeyConstantTemplateEntry extends SpecPayloadMap.TemplateEntry<KeyConstantTemplateEntry> {

		private final ReflectionClassSpec classSpec;

		private final String fieldName;

		private final String defaultKey;

		private transient String mapKey;

		public KeyConstantTemplateEntry(ReflectionClassSpec classSpec, @NonNls String fieldName, @NonNls String defaultKey,
				SpecPayload<?> templateParameter) {
			super(templateParameter);
			this.classSpec = classSpec;
			this.fieldName = fieldName;
			this.defaultKey = defaultKey;
		}

		/**
		 * @return the value of the constant; the default key when the class or the constant cannot
		 *         be read. A copy stored under another key gives that key.
		 */
		public String getMapKey() {
			if (getKey() != null && !getKey().equals(getTemplateKey())) {
				// a copy stored under a key of its own
				return getKey();
			}
			String key = mapKey;
			if (key == null) {
				key = defaultKey;
				if (classSpec != null && fieldName != null) {
					try {
						Field field = classSpec.loadClass().getField(fieldName);
						Object value = field.get(null);
						if (value instanceof String) {
							key = (String) value;
						}
					} catch (LisaException e) {
						// the class is not available: the default key is used
					} catch (NoSuchFieldException e) {
						// not such a constant: the default key is used
					} catch (IllegalAccessException e) {
						// not readable: the default key is used
					}
				}
				if (key == null) {
					key = getKey();
				}
				mapKey = key;
			}
			return key;
		}

		public boolean equals(Object obj) {
			return super.equals(obj);
		}

		public int hashCode() {
			return super.hashCode();
		}
	}
}
