package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.TypeModelVisitor;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.ui.SpecMapEditorPluginImpl;
import com.obvelor.lisa.asset.util.AbstractSpecParameterImpl;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.KeyValuePair;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * A parameter holding a map of keyed parameters. Each entry is a parameter made from one of the
 * templates; with fixed keys the templates are the entries that may exist, with custom keys any key
 * may be used and the template only gives the kind of the value.
 *
 * @param <S> the concrete map type.
 * @param <SP> the type of the entry parameters.
 * @param <V> the type of the entry values.
 * @param <T> the type of the template entries.
 */
@SuppressWarnings("rawtypes")
public abstract class SpecMap<S extends SpecMap<S, SP, V, T>, SP extends SpecParameter, V, T extends SpecMap.TemplateEntry<SP, V, T>>
		extends AbstractSpecParameterImpl<S, Map<String, V>> implements SpecParameterContainer, Cloneable {

	@NonNls
	private static final String TAG_ENTRY = "Entry";
	@NonNls
	private static final String ATTR_KEY = "key";
	@NonNls
	private static final String ATTR_TEMPLATE = "template";

	/** The templates, by their keys; shared by copies. */
	protected Map<String, T> templates = new LinkedHashMap<String, T>();

	/** The entries; null while there are none. */
	protected List<KeyValuePair<T, SP>> mapList;

	private boolean allowCustomKeys;

	private boolean allowDuplicateKeys;

	private boolean allowEmptyKeys = true;

	private int minimumSize;

	private boolean keysLocked;

	private Spec keySpec;

	private Spec valueSpec;

	protected SpecMap(@NonNls String tag, String name, String description, String category) {
		super(tag, name, description, category);
	}

	/**
	 * Creates a map with the metadata (and templates) of the template and no entries.
	 */
	@SuppressWarnings("unchecked")
	protected SpecMap(SpecMap<S, SP, V, T> template) {
		template.copyMetaDataTo((S) this);
	}

	/**
	 * @return whether the entry parameter can hold the value.
	 */
	abstract boolean specMatchesValue(SP spec, V value);

	// ---------------------------------------------------------------- metadata

	/**
	 * @return a copy of this map (of the same class, also for anonymous subclasses) with the same
	 *         metadata and templates and no entries.
	 */
	@SuppressWarnings("unchecked")
	public S cloneMetaData() {
		S copy;
		try {
			copy = (S) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
		((SpecMap<S, SP, V, T>) copy).mapList = null;
		copyMetaDataTo(copy);
		return copy;
	}

	public void copyMetaDataTo(S spec) {
		super.copyMetaDataTo(spec);
		SpecMap<S, SP, V, T> map = spec;
		map.templates = templates;
		map.allowCustomKeys = allowCustomKeys;
		map.allowDuplicateKeys = allowDuplicateKeys;
		map.allowEmptyKeys = allowEmptyKeys;
		map.minimumSize = minimumSize;
		map.keySpec = keySpec;
		map.valueSpec = valueSpec;
	}

	public void commit() {
		super.commit();
		templates = Collections.unmodifiableMap(templates);
	}

	/**
	 * @return the templates, by key.
	 */
	public Map<String, T> getTemplates() {
		return templates;
	}

	/**
	 * Adds a template under its key.
	 */
	public void addTemplate(T templateEntry) {
		checkCommitted();
		templates.put(templateEntry.getKey(), templateEntry);
	}

	/**
	 * @param key the key of the entry.
	 * @param templateKey the key of the template wanted, or null.
	 * @return the template for an entry with the key: the template itself when its key is the key,
	 *         else (with custom keys) a copy of it under the key; null when there is none.
	 */
	public T getTemplate(String key, String templateKey) {
		T template = templateKey == null ? null : templates.get(templateKey);
		if (template == null && key != null) {
			template = templates.get(key);
		}
		if (template == null) {
			return null;
		}
		if (key == null || key.equals(template.getKey())) {
			return template;
		}
		return allowCustomKeys ? template.cloneTemplate(key) : null;
	}

	public boolean isAllowCustomKeys() {
		return allowCustomKeys;
	}

	public void setAllowCustomKeys(boolean allowCustomKeys) {
		checkCommitted();
		this.allowCustomKeys = allowCustomKeys;
	}

	public boolean isAllowDuplicateKeys() {
		return allowDuplicateKeys;
	}

	public void setAllowDuplicateKeys(boolean allowDuplicateKeys) {
		checkCommitted();
		this.allowDuplicateKeys = allowDuplicateKeys;
	}

	public boolean isAllowEmptyKeys() {
		return allowEmptyKeys;
	}

	public void setAllowEmptyKeys(boolean allowEmptyKeys) {
		checkCommitted();
		this.allowEmptyKeys = allowEmptyKeys;
	}

	/**
	 * @return the number of entries the editor keeps at least.
	 */
	public int getMinimumSize() {
		return minimumSize;
	}

	public void setMinimumSize(int minimumSize) {
		checkCommitted();
		this.minimumSize = minimumSize;
	}

	/**
	 * @return the name and description of the key column, or null.
	 */
	public Spec getKeySpec() {
		return keySpec;
	}

	public void setKeySpec(Spec keySpec) {
		checkCommitted();
		this.keySpec = keySpec;
	}

	/**
	 * @return the name and description of the value column, or null.
	 */
	public Spec getValueSpec() {
		return valueSpec;
	}

	public void setValueSpec(Spec valueSpec) {
		checkCommitted();
		this.valueSpec = valueSpec;
	}

	/**
	 * @return the key offered for an entry added in the editor.
	 */
	public String generateKey(AssetContext context, T templateEntry, SP parameter, int editorMapSize) {
		String base = templateEntry != null ? templateEntry.getKey()
				: (templates.isEmpty() ? getTag() : templates.keySet().iterator().next());
		if (!allowCustomKeys) {
			return base;
		}
		return base + (editorMapSize + 1);
	}

	/**
	 * Fixes the keys: the editor no longer renames, adds or removes entries.
	 */
	public void lockKeys() {
		keysLocked = true;
	}

	public boolean isKeysLocked() {
		return keysLocked;
	}

	// ---------------------------------------------------------------- entries

	/**
	 * @return the entries (template and parameter), in order; empty when there are none.
	 */
	public List<KeyValuePair<T, SP>> getMapList() {
		return mapList == null ? Collections.<KeyValuePair<T, SP>>emptyList() : Collections.unmodifiableList(mapList);
	}

	public boolean isEmpty() {
		return mapList == null || mapList.isEmpty();
	}

	/**
	 * @return the number of entries.
	 */
	public int size() {
		return mapList == null ? 0 : mapList.size();
	}

	/**
	 * @return the keys of the entries, in order.
	 */
	public Set<String> getKeys() {
		Set<String> keys = new LinkedHashSet<String>();
		if (mapList != null) {
			for (KeyValuePair<T, SP> pair : mapList) {
				keys.add(pair.getKey().getMapKey());
			}
		}
		return keys;
	}

	/**
	 * @return the entry parameters, in order.
	 */
	public List<SP> getSpecParameters() {
		List<SP> list = new ArrayList<SP>();
		if (mapList != null) {
			for (KeyValuePair<T, SP> pair : mapList) {
				list.add(pair.getValue());
			}
		}
		return list;
	}

	/**
	 * @return the values of the entries by key, in order.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, V> getValue() {
		Map<String, V> map = new LinkedHashMap<String, V>();
		if (mapList != null) {
			for (KeyValuePair<T, SP> pair : mapList) {
				map.put(pair.getKey().getMapKey(), pair.getValue() == null ? null : (V) pair.getValue().getValue());
			}
		}
		return map;
	}

	/**
	 * Replaces the entries by the values, each stored with the template for its key.
	 */
	public void setValue(Map<String, V> value) {
		clear();
		if (value != null) {
			for (Map.Entry<String, V> entry : value.entrySet()) {
				setValue(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Removes all entries.
	 */
	public void clear() {
		mapList = null;
	}

	private int indexOf(String key) {
		if (mapList != null) {
			for (int i = 0; i < mapList.size(); i++) {
				T entry = mapList.get(i).getKey();
				if (key == null ? entry.getMapKey() == null : (key.equals(entry.getMapKey()) || key.equals(entry.getKey()))) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Stores an entry; without duplicate keys, an entry with the same key is replaced.
	 */
	public void setValue(T templateEntry, SP parameter) {
		if (mapList == null) {
			mapList = new ArrayList<KeyValuePair<T, SP>>();
		}
		KeyValuePair<T, SP> pair = new KeyValuePair<T, SP>(templateEntry, parameter);
		int index = allowDuplicateKeys ? -1 : indexOf(templateEntry.getMapKey());
		if (index >= 0) {
			mapList.set(index, pair);
		} else {
			mapList.add(pair);
		}
	}

	/**
	 * Stores a value under the key, in a parameter made from the template for the key (or, with
	 * custom keys, the first template that can hold the value).
	 *
	 * @throws IllegalArgumentException when no template fits.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void setValue(String key, V value) {
		T template = getTemplate(key, key);
		if (template == null && allowCustomKeys) {
			for (T candidate : templates.values()) {
				if (value == null || specMatchesValue(candidate.getTemplateParameter(), value)) {
					template = candidate.cloneTemplate(key);
					break;
				}
			}
		}
		if (template == null) {
			throw new IllegalArgumentException("Invalid key for map " + getName() + ": " + key);
		}
		SP parameter = (SP) template.getTemplateParameter().cloneMetaData();
		((SpecParameter) parameter).setValue(value);
		setValue(template, parameter);
	}

	/**
	 * @return the parameter of the entry with the key; with create, one made from its template when
	 *         there is no such entry yet.
	 */
	@SuppressWarnings("unchecked")
	public SP getSpecParameter(String key, String templateKey, boolean create) {
		int index = indexOf(key);
		if (index >= 0) {
			return mapList.get(index).getValue();
		}
		if (!create) {
			return null;
		}
		T template = getTemplate(key, templateKey);
		if (template == null) {
			return null;
		}
		SP parameter = (SP) template.getTemplateParameter().cloneMetaData();
		setValue(template, parameter);
		return parameter;
	}

	/**
	 * @return the parameter of the entry with the key, made from its template when there is no such
	 *         entry yet; null when there is no template for the key either.
	 */
	public SP getSpecParameter(String key) {
		return getSpecParameter(key, key, true);
	}

	/**
	 * @return the value of the entry with the key, or null.
	 */
	@SuppressWarnings("unchecked")
	public V getValue(String key) {
		int index = indexOf(key);
		if (index < 0) {
			return null;
		}
		SP parameter = mapList.get(index).getValue();
		return parameter == null ? null : (V) parameter.getValue();
	}

	/**
	 * Removes the entry with the key.
	 *
	 * @return its value, or null.
	 */
	@SuppressWarnings("unchecked")
	public V removeValue(String key) {
		int index = indexOf(key);
		if (index < 0) {
			return null;
		}
		SP parameter = mapList.remove(index).getValue();
		return parameter == null ? null : (V) parameter.getValue();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <O extends S> void copyValueTo(O result) {
		SpecMap<S, SP, V, T> target = result;
		target.mapList = null;
		if (mapList != null) {
			for (KeyValuePair<T, SP> pair : mapList) {
				SP copy = (SP) pair.getValue().cloneMetaData();
				((SpecParameter) pair.getValue()).copyValueTo((SpecParameter) copy);
				target.setValue(pair.getKey(), copy);
			}
		}
	}

	// ---------------------------------------------------------------- life cycle

	public void evaluate(AssetContext context, TestExec testExec, ProgressCallback progress) throws LisaException {
		if (mapList == null) {
			return;
		}
		progress = ProgressUtils.wrapCounter(progress, mapList.size());
		for (KeyValuePair<T, SP> pair : mapList) {
			pair.getValue().evaluate(context, testExec, ProgressUtils.nextCounter(progress));
		}
	}

	public void visit(AssetContext context, TypeModelVisitor visitor) throws LisaException {
		if (mapList == null) {
			return;
		}
		for (KeyValuePair<T, SP> pair : new ArrayList<KeyValuePair<T, SP>>(mapList)) {
			pair.getValue().visit(context, visitor);
		}
	}

	// ---------------------------------------------------------------- XML

	/**
	 * Reads the entries (one "Entry" element each, with the key and the template key) found under
	 * the map's tag; entries without a fitting template are skipped.
	 */
	@SuppressWarnings("unchecked")
	public void readFromXml(AssetContext context, Element element) throws LisaException {
		String tag = getTag();
		if (tag != null) {
			element = XMLUtils.findChildElement(element, tag);
		}
		if (element == null) {
			return;
		}
		clear();
		for (Element entryElement : XMLUtils.findChildElements(element, TAG_ENTRY)) {
			String key = entryElement.getAttribute(ATTR_KEY);
			String templateKey = entryElement.hasAttribute(ATTR_TEMPLATE) ? entryElement.getAttribute(ATTR_TEMPLATE) : null;
			T template = getTemplate(key, templateKey);
			if (template == null) {
				continue;
			}
			SP parameter = (SP) template.getTemplateParameter().cloneMetaData();
			parameter.readFromXml(context, entryElement);
			setValue(template, parameter);
		}
	}

	public void writeToXml(AssetContext context, PrintWriter ps) {
		if (mapList == null || mapList.isEmpty()) {
			return;
		}
		String tag = getTag();
		if (tag != null) {
			XMLUtils.streamOpenTag(ps, tag);
		}
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		for (KeyValuePair<T, SP> pair : mapList) {
			attributes.clear();
			attributes.put(ATTR_KEY, pair.getKey().getKey());
			attributes.put(ATTR_TEMPLATE, pair.getKey().getTemplateKey());
			XMLUtils.streamOpenTag(ps, TAG_ENTRY, attributes);
			pair.getValue().writeToXml(context, ps);
			XMLUtils.streamCloseTag(ps, TAG_ENTRY);
		}
		if (tag != null) {
			XMLUtils.streamCloseTag(ps, tag);
		}
	}

	// ---------------------------------------------------------------- editing

	public PayloadEditorPlugin getEditorPlugin(AssetContext context) {
		return new SpecMapEditorPluginImpl<S, SP, V, T>(context, this, false);
	}

	public PayloadViewerPlugin getViewerPlugin(AssetContext context) {
		return new SpecMapEditorPluginImpl<S, SP, V, T>(context, this, true);
	}

	public String toString() {
		return getName() + ": " + getValue();
	}

	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		SpecMap<?, ?, ?, ?> that = (SpecMap<?, ?, ?, ?>) o;
		return getMapList().equals(that.getMapList());
	}

	public int hashCode() {
		return getMapList().hashCode();
	}

	// ---------------------------------------------------------------- templates

	/**
	 * A template of the map: the key it is stored under, the key of the template it comes from, and
	 * the parameter entries are made of.
	 *
	 * @param <SP> the type of the entry parameters.
	 * @param <V> the type of the entry values.
	 * @param <T> the concrete template type.
	 */
	public static class TemplateEntry<SP extends SpecParameter, V, T extends TemplateEntry<SP, V, T>> implements Cloneable {

		private String key;

		private final String templateKey;

		private final SP templateParameter;

		/**
		 * A template stored under the tag of its parameter.
		 */
		public TemplateEntry(SpecParameter<?, ?> templateParameter) {
			this(templateParameter.getTag(), templateParameter.getTag(), templateParameter);
		}

		/**
		 * @param key the key the template (and its entries) are stored under.
		 * @param templateKey the key of the template it comes from.
		 * @param templateParameter the parameter entries are made of.
		 */
		@SuppressWarnings("unchecked")
		public TemplateEntry(String key, String templateKey, SpecParameter<?, ?> templateParameter) {
			this.key = key;
			this.templateKey = templateKey;
			this.templateParameter = (SP) templateParameter;
		}

		public String getKey() {
			return key;
		}

		public String getTemplateKey() {
			return templateKey;
		}

		/**
		 * @return the key of the entry in the map made by the map parameter.
		 */
		public String getMapKey() {
			return key;
		}

		public SP getTemplateParameter() {
			return templateParameter;
		}

		/**
		 * @return whether the template can be used (e.g. its target exists).
		 */
		public boolean isSupported() {
			return true;
		}

		/**
		 * @return a copy of this template under another key.
		 */
		@SuppressWarnings("unchecked")
		public T cloneTemplate(String newKey) {
			try {
				TemplateEntry<SP, V, T> copy = (TemplateEntry<SP, V, T>) super.clone();
				copy.key = newKey;
				return (T) copy;
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException(e);
			}
		}

		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			TemplateEntry<?, ?, ?> that = (TemplateEntry<?, ?, ?>) o;
			return (key == null ? that.key == null : key.equals(that.key))
					&& (templateKey == null ? that.templateKey == null : templateKey.equals(that.templateKey));
		}

		public int hashCode() {
			return 31 * (key == null ? 0 : key.hashCode()) + (templateKey == null ? 0 : templateKey.hashCode());
		}

		public String toString() {
			return key;
		}
	}
}
