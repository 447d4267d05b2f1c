/*
 * Maps string keys to typed payload specs and exposes the result as a Java Map payload that can
 * also be stored in and restored from a VSE carrier's metadata. Entries live in the inherited
 * mapList as pairs of a template entry and a filled spec clone. Every keyed write funnels into
 * setValueInstance(context, key, templateKey, value), which resolves a template, clones its spec,
 * fills it and stores the pair through setValue. Reads such as getValueInstance, createInstance
 * and writeToMap walk mapList in order and ask each spec for its value instance. Carrier I/O
 * pushes each map key onto the AssetUtils metadata prefix stack and pops it in a finally block, so
 * nested payloads read and write under keys built from the current prefix.
 */
package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.TypeModelVisitor;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.PortablePayload;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.KeyValuePair;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class SpecPayloadMap<S extends SpecPayloadMap<S, T>, T extends SpecPayloadMap.TemplateEntry<T>>
		extends SpecMap<S, SpecPayload<Object>, Payload<?>, T>
		implements Payload<Map<String, ?>>, PortablePayload<Map<String, ?>> {
	private static final Log logger = LogFactory.getLog(SpecPayloadMap.class);

	/**
	 * Type name returned by getType; also the target type when setValueInstance converts a non-Map
	 * value through AssetUtils.createPayloadToSpec.
	 */
	public static final String TYPE = "java.util.Map";

	protected SpecPayloadMap(@NonNls String tag, String name, String description, String category) {
		super(tag, name, description, category);
	}

	protected SpecPayloadMap(SpecPayloadMap<S, T> template) {
		super(template);
	}

	/**
	 * A value fits a spec when the payload's type string appears in the spec's type set;
	 * setValueInstance uses this to pick a template for custom keys.
	 */
	@Override
	boolean specMatchesValue(SpecPayload<Object> spec, Payload<?> value) {
		return spec.getTypeSet().contains(value.getType());
	}

	/**
	 * Uses the root asset context and catches every exception, so an unknown key and a failed
	 * lookup both give null, the same result as a key with no spec.
	 */
	public Object getValueInstance(String key) {
		try {
			return getValueInstance(DefaultAssetContextFactory.getInstance().getRootAssetContext(), key);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Looks up the stored spec for the key; a missing spec gives null rather than an exception.
	 */
	public Object getValueInstance(AssetContext context, String key) throws LisaException {
		SpecPayload<?> spec = getSpecParameter(key, null, false);
		if (spec == null)
			return null;
		return spec.getValueInstance(context);
	}

	/**
	 * On a LisaException the error is logged and null is returned, so callers must handle null as
	 * well as an empty map.
	 */
	public Map<String, Object> getValueInstance() {
		try {
			return getValueInstance(DefaultAssetContextFactory.getInstance().getRootAssetContext());
		} catch (LisaException e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * An uninitialised mapList yields an immutable empty map. Otherwise a new LinkedHashMap keeps
	 * mapList order, and if two entries share a map key the later one's value wins.
	 */
	public Map<String, Object> getValueInstance(AssetContext context) throws LisaException {
		if (mapList == null)
			return Collections.emptyMap();
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		writeToMap(context, map);
		return map;
	}

	public Object removeValueInstance(String key) {
		try {
			return removeValueInstance(DefaultAssetContextFactory.getInstance().getRootAssetContext(), key);
		} catch (LisaException e) {
		}
		return null;
	}

	/**
	 * The removed payload becomes a fresh instance with no progress callback; an absent key gives
	 * null.
	 */
	public Object removeValueInstance(AssetContext context, String key) throws LisaException {
		Payload<?> payload = removeValue(key);
		return payload == null ? null : payload.createInstance(context, null);
	}

	public void setValueInstance(Object value) {
		try {
			setValueInstance(DefaultAssetContextFactory.getInstance().getRootAssetContext(), value);
		} catch (LisaException e) {
			logger.error("Error setting value for field " + getName() + " to " + value + ": " + e.getMessage(), e);
		}
	}

	public void setValueInstance(AssetContext context, Object value) throws LisaException {
		setValueInstance(context, value, DEFAULT_CALLBACK);
	}

	/**
	 * A non-Map value is first converted to a Map payload. Its entries are then applied one at a
	 * time through readFromMap, so each key doubles as its template key, and an unknown key stops
	 * the loop with the exception from unknownKey.
	 */
	public void setValueInstance(AssetContext context, Object value, Convertible.ConvertibleCallback callback)
			throws LisaException {
		Map<String, Object> valueMap;
		if (value instanceof Map) {
			valueMap = (Map<String, Object>) value;
		} else {
			valueMap = (Map<String, Object>) AssetUtils.createPayloadToSpec(context, value,
					Collections.singleton(TYPE), null, callback);
		}
		readFromMap(context, valueMap);
	}

	public void setValueInstance(String key, Object value) {
		setValueInstance(key, key, value);
	}

	/**
	 * Runs against the root context and catches every exception, so this variant does not report a
	 * rejected key or a failed conversion to its caller.
	 */
	public void setValueInstance(String key, String templateKey, Object value) {
		try {
			setValueInstance(DefaultAssetContextFactory.getInstance().getRootAssetContext(), key, templateKey, value);
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the entry of each parameter of the list (its name as the key), like
	 * {@link #setValueInstance(String, Object)}.
	 */
	public void addAll(ParameterList parameters) {
		for (Parameter parameter : parameters) {
			setValueInstance(parameter.getName(), parameter.getValue());
		}
	}

	public void setValueInstance(AssetContext context, String key, Object value) throws LisaException {
		// set value based on key
		setValueInstance(context, key, key, value);
	}

	/**
	 * Resolves the template in up to four steps, each tried only while no spec has been found: the
	 * direct getTemplate lookup; for custom-key maps, a match on payload type; for custom-key
	 * maps, the first template whose spec accepts the raw value; and for fixed-key maps, a
	 * template whose map key equals the key. The chosen template is cloned, its spec cloned and
	 * filled, and the pair is stored with setValue; with no match, unknownKey decides.
	 */
	public void setValueInstance(AssetContext context, String key, String templateKey, Object value)
			throws LisaException {
		T templateEntry = getTemplate(key, templateKey);
		SpecPayload<Object> specPayload = null;
		if (templateEntry != null) {
			// The template's spec is cloned so the shared template keeps no value; a conversion
			// failure here propagates without trying the later steps.
			specPayload = templateEntry.getTemplateParameter().cloneMetaData();
			specPayload.setValueInstance(context, value);
		}
		// CHECKSTYLE:OFF
		// is the value a payload, if so, match type
		if (specPayload == null && value != null && isAllowCustomKeys()) {
			Payload<?> payload;
			// Strings are wrapped directly. Other objects go through the context's payload class
			// registry, and a null result skips this step.
			if (value instanceof String)
				payload = new StringPayload((String) value);
			else
				payload = context.getPayloadClassRegistry().readPayloadFromObject(context, value);
			if (payload != null) {
				// The loop does not stop at a match, so when several templates accept the payload
				// type, the last one in getTemplates() order is kept.
				for (Map.Entry<String, T> entry : getTemplates().entrySet()) {
					if (specMatchesValue(entry.getValue().getTemplateParameter(), payload)) {
						templateEntry = entry.getValue();
						templateEntry = templateEntry.cloneTemplate(key);
						specPayload = templateEntry.getTemplateParameter().cloneMetaData();
						specPayload.setValue(payload);
					}
				}
			}
		}
		// return any template that matches the passed in value
		// regardless of key if allowCustomKeys is set
		if (specPayload == null && isAllowCustomKeys()) {
			// Each template is tested on a throwaway clone, and a LisaException moves on to the
			// next template. This step also receives a null value, which the type match above
			// skips.
			for (Map.Entry<String, T> entry : getTemplates().entrySet()) {
				templateEntry = entry.getValue();
				SpecPayload<Object> testSpec = templateEntry.getTemplateParameter()
						.cloneMetaData();
				try {
					testSpec.setValueInstance(context, value);
				} catch (LisaException e) {
					continue;
				}
				templateEntry = templateEntry.cloneTemplate(key);
				// This spec is a fresh clone, so its value is set on it here rather than taken
				// from testSpec.
				specPayload = templateEntry.getTemplateParameter().cloneMetaData();
				specPayload.setValueInstance(context, value);
				break;
			}
		}
		// if not found by fixed keys, see of this key was
		// provided by asset author
		if (specPayload == null && !isAllowCustomKeys() && key != null) {
			for (Map.Entry<String, T> entry : getTemplates().entrySet()) {
				templateEntry = entry.getValue();
				// The match is on the template's map key, and the clone is made with the
				// template's registry key rather than the caller's key.
				if (key.equals(templateEntry.getMapKey())) {
					templateEntry = templateEntry.cloneTemplate(entry.getKey());
					specPayload = templateEntry.getTemplateParameter().cloneMetaData();
					specPayload.setValueInstance(context, value);
					break;
				}
			}
		}
		// CHECKSTYLE:ON
		// put it in the list if need be
		if (specPayload == null) {
			// The base unknownKey throws; being protected, it can be overridden to accept or
			// ignore keys with no template.
			unknownKey(context, key, templateKey, value);
		} else {
			// Add to map and set if it has a value instance
			setValue(templateEntry, specPayload);
		}
	}

	protected void unknownKey(AssetContext context, String key, String templateKey, Object value) throws LisaException {
		throw new LisaException("Invalid key for map " + getName() + ": " + key, null);
	}

	/**
	 * Custom-key maps have no fixed fields, so nothing is set. Otherwise each template with a
	 * default field value is set under its own template key, and any failure propagates as in any
	 * other set.
	 */
	public void setDefaults(AssetContext context) throws LisaException {
		if (isAllowCustomKeys()) {
			// no default definitions for custom fields
			return;
		}
		for (Map.Entry<String, T> entry : getTemplates().entrySet()) {
			FieldValueSpec<?> defaultFieldValue = entry.getValue().getTemplateParameter().getDefaultFieldValue();
			if (defaultFieldValue != null) {
				setValueInstance(context, entry.getKey(), entry.getKey(), defaultFieldValue.getValue());
			}
		}
	}

	public Map<String, Object> writeToMap(Map<String, Object> map) throws LisaException {
		return writeToMap(DefaultAssetContextFactory.getInstance().getRootAssetContext(), map);
	}

	public Map<String, Object> writeToMap(AssetContext context, Map<String, Object> map) throws LisaException {
		return writeToMap(context, map, null);
	}

	/**
	 * Each mapList entry is put under its map key unless its template key is in omitTags, and a
	 * null spec writes a null value. Entries are added to the caller's map, which is returned as
	 * is.
	 */
	public Map<String, Object> writeToMap(AssetContext context, Map<String, Object> map, Set<String> omitTags)
			throws LisaException {
		if (mapList == null)
			return map;
		for (KeyValuePair<T, SpecPayload<Object>> entry : mapList) {
			// skip this key because we have particular way of writing it out
			if ((omitTags != null) && omitTags.contains(entry.getKey().getTemplateKey())) {
				continue;
			}

			String key = entry.getKey().getMapKey();
			Object value = null;
			SpecPayload<?> specPayload = entry.getValue();
			if (specPayload != null)
				value = specPayload.getValueInstance(context);
			map.put(key, value);
		}
		return map;
	}

	/**
	 * Existing entries are not cleared first; the map's entries are applied in its iteration
	 * order, each key also serving as its template key.
	 */
	public void readFromMap(AssetContext context, Map<String, Object> map) throws LisaException {
		// No need to initialize here, done in setValueInstance
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			setValueInstance(context, entry.getKey(), entry.getValue());
		}
	}

	@Override
	public Map<String, Object> createInstance(AssetContext context, @Nullable ProgressCallback progress)
			throws LisaException {
		// Same content as getValueInstance(context), with the LinkedHashMap presized to mapList.
		if (mapList == null)
			return Collections.emptyMap();
		Map<String, Object> map = new LinkedHashMap<String, Object>(mapList.size());
		writeToMap(context, map);
		return map;
	}

	@Override
	public String readFromObject(AssetContext context, Object object) {
		if (!(object instanceof Map<?, ?>))
			return "Object is not a Map";
		try {
			readFromMap(context, (Map) object);
		} catch (LisaException e) {
			if (logger.isDebugEnabled())
				logger.debug(e.getMessage(), e);
			return e.getMessage();
		}
		return null;
	}

	@Override
	public Payload<Map<String, ?>> deepClone() {
		// The clone is built from this map's metadata, then copyValueTo transfers the stored
		// values into it.
		S clone = super.cloneMetaData();
		copyValueTo(clone);
		return clone;
	}

	@Override
	public void visitParameters(AssetContext context, TypeModelVisitor visitor) throws LisaException {
		super.visit(context, visitor);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void writeToVseCarrier(AssetContext context, IBodyCarrier carrier, ParameterList config)
			throws LisaException {
		if (mapList == null)
			return;
		// Each entry is written under the current prefix extended by its map key. A spec or
		// payload that is itself portable writes its own metadata; anything else is stored as the
		// toString of its value instance, and a null value writes nothing. Custom-key maps with
		// templates also write key.template, so that readFromVseCarrier can choose the same
		// template again.
		for (KeyValuePair<T, SpecPayload<Object>> pair : mapList) {
			String key = AssetUtils.pushVseMetaDataPrefix(pair.getKey().getMapKey());
			try {
				SpecPayload<Object> spec = pair.getValue();
				if (spec instanceof PortablePayload<?>) {
					// it's a SpecPayload containing a PortablePayload
					// class
					// defer to it
					((PortablePayload<Object>) spec).writeToVseCarrier(context, carrier, config);
				} else {
					Payload<?> payload = spec.getValue();
					if (payload instanceof PortablePayload<?>) {
						// it's a normal payload containing a
						// PortablePayload class
						// defer to it
						((PortablePayload<Object>) payload).writeToVseCarrier(context, carrier, config);
					} else {
						Object value = spec.getValueInstance(context);
						if (value != null) {
							carrier.getMetaData().setParameterValue(key, value.toString());
						}
					}
				}
				// write out the template key if we need to
				if (isAllowCustomKeys() && templates.size() > 0) {
					// just add as meta data parameter
					carrier.getMetaData().setParameterValue(key + ".template",
							pair.getKey().getTemplateKey());
				}
			} finally {
				// Popping in finally keeps the prefix stack balanced even when a nested write
				// throws, so later entries are not written under this entry's key.
				AssetUtils.popVseMetaDataPrefix();
			}
		}
	}

	@Override
	public boolean readFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec testExec) {
		// Earlier entries are dropped before reading. The prefix is the carrier prefix plus a dot,
		// and getKeys returns each distinct first segment that follows it.
		clear();
		String prefix = AssetUtils.getVseMetaDataPrefix() + ".";
		ParameterList md = carrier.getMetaData();

		// Fixed-key maps look up each key as both map key and template key; keys with no template
		// go to unknownVseParam, which by default only logs a warning.
		if (!isAllowCustomKeys()) {
			Set<String> keys = getKeys(md, prefix);
			for (String key : keys) {
				// set value based on key
				T template = getTemplate(key, key);
				if (template == null) {
					unknownVseParam(context, carrier, testExec, key);
				} else {
					readVseParam(context, carrier, testExec, key, template);
				}
			}
		} else {
			// if there's only 1 entry, then skip looking for the key
			if (templates.size() == 1) {
				// With a single template, no .template metadata is needed, and every key is read
				// with that template.
				T template = templates.values().iterator().next();
				Set<String> keys = getKeys(md, prefix);
				for (String key : keys) {
					readVseParam(context, carrier, testExec, key, template);
				}
			} else {
				Set<String> keys = getKeys(md, prefix);
				for (String key : keys) {
					// A .template value selects the template, and a name with no template skips
					// the key without a message. Without it, the raw metadata string is set like
					// any custom value, and a failure is logged as a warning.
					String templateKey = md.get(prefix + key + ".template");
					if (templateKey != null) {
						T template = getTemplate(key, templateKey);
						if (template != null) {
							readVseParam(context, carrier, testExec, key, template);
						}
					} else {
						// assume it's a simple string
						// property
						String value = md.get(prefix + key);
						if (value != null) {
							try {
								setValueInstance(context, key, value);
							} catch (LisaException e) {
								logger.warn("Unable to set property " + key + "= " + value + ": " + e.getMessage(), e);
							}
						}
					}
				}
			}
		}
		// True only when at least one entry is stored after the read.
		return mapList != null && !mapList.isEmpty();
	}

	// reads the parameter and sets it in the map or adds it to the list
	private void readVseParam(AssetContext context, IBodyCarrier carrier, TestExec testExec, String mapKey,
			T template) {
		// The pushed prefix gives nested reads and the plain string lookup the full metadata key;
		// it is popped in finally.
		String key = AssetUtils.pushVseMetaDataPrefix(mapKey);
		try {
			// if the parameter spec can read itself, defer to it
			if (template.getTemplateParameter() instanceof PortablePayload) {
				// A clone is filled so the template spec keeps no value; if the read fails,
				// nothing is stored and only a debug message is logged.
				SpecPayload<Object> param = template.getTemplateParameter().cloneMetaData();
				if (((PortablePayload<Object>) param).readFromVseCarrier(context, carrier, testExec)) {
					// add to map
					setValue(template.cloneTemplate(mapKey), param);
				} else {
					if (logger.isDebugEnabled())
						logger.debug("Error reading metadata property " + key);
				}
			} else {
				// we'll have to create a payload here
				Payload<?> payload = template.getTemplateParameter().getOrPopulateValue(context, false);
				// setValue is keyed by mapKey here and by a template cloned for mapKey in the branch above.
				if (payload instanceof PortablePayload) {
					if (((PortablePayload<Object>) payload).readFromVseCarrier(context, carrier, testExec)) {
						// add to map
						setValue(mapKey, payload);
					}
				} else {
					// assume it's a simple string
					String value = carrier.getMetaData().get(key);
					if (value != null) {
						try {
							setValueInstance(context, mapKey, value);
						} catch (LisaException e) {
							if (logger.isDebugEnabled())
								logger.debug(
										"Error reading metadata property " + key + "=" + value + ": " + e.getMessage(),
										e);
						}
					}
				}
			}
		} finally {
			AssetUtils.popVseMetaDataPrefix();
		}
	}

	protected void unknownVseParam(AssetContext context, IBodyCarrier carrier, TestExec testExec, String mapKey) {
		logger.warn("Unknown VSE meta data key: " + mapKey);
	}

	/**
	 * Example: with prefix "p.", the metadata keys "p.count" and "p.count.template" both yield
	 * "count", which is stored once in first-seen order. A remainder that starts with a dot, such
	 * as ".x", is kept whole because only a dot at index above 0 cuts it. No matching key gives an
	 * empty set.
	 */
	private static Set<String> getKeys(ParameterList pm, String prefix) {
		Set<String> set = null;
		Enumeration<Parameter> terms = pm.terms();
		while (terms.hasMoreElements()) {
			Parameter parameter = terms.nextElement();
			String key = parameter.getKey();
			if (key.startsWith(prefix)) {
				key = key.substring(prefix.length());
				int dotIndex = key.indexOf(".");
				if (dotIndex > 0) {
					key = key.substring(0, dotIndex);
				}
				if (set == null) {
					set = new LinkedHashSet<String>();
				}
				set.add(key);
			}
		}
		return set == null ? Collections.<String> emptySet() : set;
	}

	@Override
	public void writeToTestNode(AssetContext context, String prefix, TestNode testNode, ParameterList config,
			ParameterList dataset) throws LisaException {
		// Test-node output is not supported for this map type and always throws.
		throw new LisaException("Unsupported", null);
	}

	@Override
	public boolean readFromTestNode(AssetContext context, TestNode testNode, TestExec testExec) {
		// Reading from a test node always reports that nothing was read.
		return false;
	}

	/**
	 * Fixes SpecMap's template entry to SpecPayload specs and Payload values; the self type T lets
	 * cloneTemplate return the subclass's own entry type.
	 */
	public static class TemplateEntry<T extends TemplateEntry<T>>
			extends SpecMap.TemplateEntry<SpecPayload<Object>, Payload<?>, T> {

		public TemplateEntry(SpecPayload<?> templateParameter) {
			super(templateParameter);
		}

		public TemplateEntry(String key, String templateKey, SpecPayload<?> templateParameter) {
			super(key, templateKey, templateParameter);
		}

	}

}
