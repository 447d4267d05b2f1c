package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.TypeModelVisitor;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.test.LisaException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A list of payload parameters, made into a list of live values.
 *
 * @param <T> the type of the live values.
 */
public class SpecPayloadList<T> extends SpecList<SpecPayloadList<T>, SpecPayload<T>, Payload<? extends T>> implements Payload<List<T>> {

	@NonNls
	public static final String TYPE = "java.util.List";

	private static final Log logger = LogFactory.getLog(SpecPayloadList.class);

	public SpecPayloadList(@NonNls String tag, String name, String description, String category) {
		super(tag, name, description, category);
	}

	public SpecPayloadList(SpecPayloadList<T> template) {
		super(template);
	}

	/**
	 * Adds a template, stored under its tag.
	 */
	@SuppressWarnings("unchecked")
	public void addTemplate(SpecPayload<? extends T> templateParameter) {
		super.addTemplate((SpecPayload<T>) templateParameter);
	}

	public String getType() {
		return TYPE;
	}

	/**
	 * @return a list with copies of the metadata, the templates and the elements.
	 */
	public Payload<List<T>> deepClone() {
		SpecPayloadList<T> copy = cloneMetaData();
		copyValueTo(copy);
		return copy;
	}

	/**
	 * Takes the elements from a collection (a single object is one element).
	 *
	 * @return null on success, else the message.
	 */
	public String readFromObject(AssetContext context, Object object) {
		try {
			setValueInstance(context, object);
			return null;
		} catch (LisaException e) {
			return e.getMessage();
		}
	}

	public void visitParameters(AssetContext context, TypeModelVisitor visitor) throws LisaException {
		visit(context, visitor);
	}

	boolean specMatchesValue(SpecPayload<T> spec, Payload<? extends T> value) {
		return spec.getTypeSet().contains(value.getType());
	}

	/**
	 * Adds an element made from the template with the tag, holding the object.
	 *
	 * @throws LisaException when the template's parameter refuses the object.
	 */
	public void addValueInstance(AssetContext context, String tag, Object value) throws LisaException {
		SpecPayload<T> element = createElement(tag);
		element.setValueInstance(context, value);
		addElement(element);
	}

	/**
	 * @return the live values of the elements, in order.
	 */
	public List<T> createInstance(AssetContext context, ProgressCallback progress) throws LisaException {
		progress = ProgressUtils.wrapCounter(progress, size());
		List<T> result = new ArrayList<T>(size());
		for (int i = 0; i < size(); i++) {
			ProgressUtils.nextCounter(progress);
			result.add(getSpecParameter(i).getValueInstance(context));
		}
		return result;
	}

	public List<T> getValueInstance(AssetContext context) throws LisaException {
		return createInstance(context, null);
	}

	/**
	 * The live values made in the root asset context; errors are logged and give null.
	 */
	public List<T> getValueInstance() {
		try {
			return getValueInstance(DefaultAssetContextFactory.getInstance().getRootAssetContext());
		} catch (LisaException e) {
			logger.error("Error getting value of " + getName() + ": " + e.getMessage(), e);
			return null;
		}
	}

	public void setValueInstance(Object value) {
		try {
			setValueInstance(DefaultAssetContextFactory.getInstance().getRootAssetContext(), value);
		} catch (LisaException e) {
			logger.error("Error setting value of " + getName() + " to " + value + ": " + e.getMessage(), e);
		}
	}

	public void setValueInstance(AssetContext context, Object value) throws LisaException {
		setValueInstance(context, value, Convertible.DEFAULT_CALLBACK);
	}

	/**
	 * Replaces the elements by the items of a collection (a single object is one item). A payload
	 * is added as it is; any other item goes to the first template whose parameter takes it.
	 *
	 * @throws LisaException when no template takes an item.
	 */
	@SuppressWarnings("unchecked")
	public void setValueInstance(AssetContext context, Object value, Convertible.ConvertibleCallback callback)
			throws LisaException {
		clear();
		if (value == null) {
			return;
		}
		Collection<?> items = value instanceof Collection<?> ? (Collection<?>) value : java.util.Collections.singletonList(value);
		for (Object item : items) {
			if (item instanceof Payload<?>) {
				addValue((Payload<? extends T>) item);
				continue;
			}
			SpecPayload<T> element = null;
			LisaException failure = null;
			for (SpecPayload<T> template : getTemplates().values()) {
				SpecPayload<T> candidate = template.cloneMetaData();
				try {
					candidate.setValueInstance(context, item, callback);
					element = candidate;
					break;
				} catch (LisaException e) {
					failure = e;
				}
			}
			if (element == null) {
				throw failure != null ? failure : new LisaException("No template for " + item + " in list " + getName(), null);
			}
			addElement(element);
		}
	}
}
