package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.TypeModelVisitor;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;
import com.obvelor.lisa.asset.util.AbstractSpecParameterImpl;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A parameter holding a list of parameters, each made from one of the templates (by tag).
 *
 * @param <S> the concrete list type.
 * @param <SP> the type of the element parameters.
 * @param <V> the type of the element values.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public abstract class SpecList<S extends SpecList<S, SP, V>, SP extends SpecParameter, V>
		extends AbstractSpecParameterImpl<S, List<V>> implements SpecParameterContainer, Cloneable {

	@NonNls
	private static final String TAG_ITEM = "Item";
	@NonNls
	private static final String ATTR_TEMPLATE = "template";

	/** The templates, by tag; shared by copies. */
	private Map<String, SP> templates = new LinkedHashMap<String, SP>();

	/** The elements. */
	private List<SP> elements = new ArrayList<SP>();

	protected SpecList(@NonNls String tag, String name, String description, String category) {
		super(tag, name, description, category);
	}

	/**
	 * Creates a list with the metadata (and templates) of the template and no elements.
	 */
	protected SpecList(SpecList<S, SP, V> template) {
		template.copyMetaDataTo((S) this);
	}

	/**
	 * @return whether the element parameter can hold the value.
	 */
	abstract boolean specMatchesValue(SP spec, V value);

	/**
	 * @return a copy of this list (of the same class) with the same metadata and templates and no
	 *         elements.
	 */
	public S cloneMetaData() {
		S copy;
		try {
			copy = (S) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
		((SpecList<S, SP, V>) copy).elements = new ArrayList<SP>();
		copyMetaDataTo(copy);
		return copy;
	}

	public void copyMetaDataTo(S spec) {
		super.copyMetaDataTo(spec);
		((SpecList<S, SP, V>) spec).templates = templates;
	}

	public void commit() {
		super.commit();
		templates = Collections.unmodifiableMap(templates);
	}

	/**
	 * Adds a template, stored under its tag.
	 */
	public void addTemplate(SP templateParameter) {
		checkCommitted();
		templates.put(templateParameter.getTag(), templateParameter);
	}

	/**
	 * @return the template with the tag, or null.
	 */
	public SP getTemplate(String tag) {
		return templates.get(tag);
	}

	public Map<String, SP> getTemplates() {
		return templates;
	}

	// ---------------------------------------------------------------- elements

	public int size() {
		return elements.size();
	}

	public boolean isEmpty() {
		return elements.isEmpty();
	}

	public void clear() {
		elements.clear();
	}

	/**
	 * @return the element parameter at the index.
	 */
	public SP getSpecParameter(int index) {
		return elements.get(index);
	}

	public List<SP> getSpecParameters() {
		return Collections.unmodifiableList(elements);
	}

	/**
	 * @return the values of the elements, in order.
	 */
	public List<V> getValue() {
		List<V> values = new ArrayList<V>(elements.size());
		for (SP element : elements) {
			values.add((V) element.getValue());
		}
		return values;
	}

	/**
	 * Replaces the elements by the values.
	 */
	public void setValue(List<V> values) {
		clear();
		if (values != null) {
			for (V value : values) {
				addValue(value);
			}
		}
	}

	/**
	 * @return a new element made from the template with the tag, not yet added.
	 */
	protected SP createElement(String tag) {
		SP template = templates.get(tag);
		if (template == null) {
			throw new IllegalArgumentException("No template " + tag + " for list " + getName());
		}
		return (SP) template.cloneMetaData();
	}

	/**
	 * Adds the value, in an element made from the first template that can hold it (the only
	 * template, when there is one).
	 *
	 * @throws IllegalArgumentException when no template fits.
	 */
	public void addValue(V value) {
		String tag = null;
		if (templates.size() == 1) {
			tag = templates.keySet().iterator().next();
		} else {
			for (Map.Entry<String, SP> entry : templates.entrySet()) {
				if (value != null && specMatchesValue(entry.getValue(), value)) {
					tag = entry.getKey();
					break;
				}
			}
		}
		if (tag == null) {
			throw new IllegalArgumentException("No template for " + value + " in list " + getName());
		}
		addValue(tag, value);
	}

	/**
	 * Adds the value, in an element made from the template with the tag.
	 */
	public void addValue(String tag, V value) {
		SP element = createElement(tag);
		((SpecParameter) element).setValue(value);
		elements.add(element);
	}

	/**
	 * Adds an element parameter as it is.
	 */
	protected void addElement(SP element) {
		elements.add(element);
	}

	/**
	 * Removes the first element holding the value.
	 *
	 * @return the removed value, or null when there was none.
	 */
	public V remove(V value) {
		for (int i = 0; i < elements.size(); i++) {
			Object current = elements.get(i).getValue();
			if (current == null ? value == null : current.equals(value)) {
				elements.remove(i);
				return (V) current;
			}
		}
		return null;
	}

	public <O extends S> void copyValueTo(O result) {
		SpecList<S, SP, V> target = result;
		target.elements = new ArrayList<SP>(elements.size());
		for (SP element : elements) {
			SP copy = (SP) element.cloneMetaData();
			((SpecParameter) element).copyValueTo((SpecParameter) copy);
			target.elements.add(copy);
		}
	}

	// ---------------------------------------------------------------- life cycle

	public void evaluate(AssetContext context, TestExec testExec, ProgressCallback progress) throws LisaException {
		progress = ProgressUtils.wrapCounter(progress, elements.size());
		for (SP element : elements) {
			element.evaluate(context, testExec, ProgressUtils.nextCounter(progress));
		}
	}

	public void visit(AssetContext context, TypeModelVisitor visitor) throws LisaException {
		for (SP element : new ArrayList<SP>(elements)) {
			element.visit(context, visitor);
		}
	}

	/**
	 * Reads the elements (one "Item" element each, naming its template) found under the list's tag;
	 * items of unknown templates are skipped.
	 */
	public void readFromXml(AssetContext context, Element element) throws LisaException {
		String tag = getTag();
		if (tag != null) {
			element = XMLUtils.findChildElement(element, tag);
		}
		if (element == null) {
			return;
		}
		clear();
		for (Element item : XMLUtils.findChildElements(element, TAG_ITEM)) {
			SP template = templates.get(item.getAttribute(ATTR_TEMPLATE));
			if (template == null) {
				continue;
			}
			SP parameter = (SP) template.cloneMetaData();
			parameter.readFromXml(context, item);
			elements.add(parameter);
		}
	}

	public void writeToXml(AssetContext context, PrintWriter ps) {
		if (elements.isEmpty()) {
			return;
		}
		String tag = getTag();
		if (tag != null) {
			XMLUtils.streamOpenTag(ps, tag);
		}
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		for (SP parameter : elements) {
			attributes.put(ATTR_TEMPLATE, parameter.getTag());
			XMLUtils.streamOpenTag(ps, TAG_ITEM, attributes);
			parameter.writeToXml(context, ps);
			XMLUtils.streamCloseTag(ps, TAG_ITEM);
		}
		if (tag != null) {
			XMLUtils.streamCloseTag(ps, tag);
		}
	}

	public PayloadEditorPlugin getEditorPlugin(AssetContext context) {
		return new SpecPayloadEditorPluginImpl(context, this, false);
	}

	public PayloadViewerPlugin getViewerPlugin(AssetContext context) {
		return new SpecPayloadEditorPluginImpl(context, this, true);
	}

	public String toString() {
		return getName() + ": " + getValue();
	}

	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		return elements.equals(((SpecList<?, ?, ?>) o).elements);
	}

	public int hashCode() {
		return elements.hashCode();
	}
}
