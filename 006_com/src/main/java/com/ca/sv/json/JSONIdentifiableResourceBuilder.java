package com.ca.sv.json;

import com.ca.lisa.core.json.JSONSerializerProvider;
import com.ca.lisa.core.json.LisaJSON;
import com.obvelor.lisa.annotations.vse.processors.persistence.VSEObjectInfo;
import com.obvelor.lisa.vse.extensions.VseExtensionMetaData;

import java.io.IOException;

/**
 * Rebuilds a {@link JSONIdentifiableResource} from its identifiable JSON: the type id names a
 * registered VSE object class, which is instantiated with its no-argument constructor and then
 * configured from the rest of the JSON.
 */
public final class JSONIdentifiableResourceBuilder {

	/**
	 * Turns a freshly made object of the type into the resource, configured from the JSON.
	 */
	@FunctionalInterface
	public interface ResourceConfigurer<T extends JSONIdentifiableResource> {
		T configure(Object object, LisaJSON config) throws IOException;
	}

	private final LisaJSON json;
	private ResourceConfigurer<? extends JSONIdentifiableResource> configurer;

	private JSONIdentifiableResourceBuilder(LisaJSON json) {
		this.json = json;
		this.configurer = subtypeConfigurer(JSONIdentifiableResource.class);
	}

	public static JSONIdentifiableResourceBuilder get(LisaJSON json) {
		return new JSONIdentifiableResourceBuilder(json);
	}

	/**
	 * Configures the object itself: it must be of the given type, and when it provides a JSON
	 * serializer that serializer is initialised from the JSON. This is the default, with
	 * {@link JSONIdentifiableResource} as the type.
	 */
	public <T extends JSONIdentifiableResource> JSONIdentifiableResourceBuilder defaultSubtypeConfigurer(Class<T> type) {
		this.configurer = subtypeConfigurer(type);
		return this;
	}

	public <T extends JSONIdentifiableResource> JSONIdentifiableResourceBuilder customConfigurer(ResourceConfigurer<T> configurer) {
		this.configurer = configurer;
		return this;
	}

	/**
	 * @throws IOException when the JSON has no type id, the type id is not registered, its class
	 *             cannot be made, or configuring it fails
	 */
	public JSONIdentifiableResource build() throws IOException {
		if (json == null || !json.has(JSONIdentifiableResource.TYPE_ID_KEY)) {
			throw new IOException("No " + JSONIdentifiableResource.TYPE_ID_KEY + " in " + json);
		}
		String typeId = json.optString(JSONIdentifiableResource.TYPE_ID_KEY);
		VSEObjectInfo info = VseExtensionMetaData.findVSEObjectInfoById(typeId);
		if (info == null || info.getAnnotatedClass() == null) {
			throw new IOException("Unknown " + JSONIdentifiableResource.TYPE_ID_KEY + ": " + typeId);
		}
		Object object;
		try {
			Class<?> clazz = Class.forName(info.getAnnotatedClass(), true, Thread.currentThread().getContextClassLoader() != null
					? Thread.currentThread().getContextClassLoader() : JSONIdentifiableResourceBuilder.class.getClassLoader());
			object = clazz.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | LinkageError e) {
			throw new IOException("Could not make " + info.getAnnotatedClass() + " for " + typeId + ": " + e, e);
		}
		LisaJSON config = LisaJSON.builder().fromJSON(json.toString()).build();
		config.remove(JSONIdentifiableResource.TYPE_ID_KEY);
		return configurer.configure(object, config);
	}

	private static <T extends JSONIdentifiableResource> ResourceConfigurer<T> subtypeConfigurer(Class<T> type) {
		return (object, config) -> {
			if (!type.isInstance(object)) {
				throw new IOException("Attempted to build a " + type.getName() + " but found instance of " + object.getClass().getName() + " instead");
			}
			if (object instanceof JSONSerializerProvider && ((JSONSerializerProvider) object).getJSONSerializer() != null) {
				((JSONSerializerProvider) object).getJSONSerializer().initFromJSON(config);
			}
			return type.cast(object);
		};
	}
}
