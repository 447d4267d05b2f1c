package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ConversionCanceledException;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.TypeModelVisitor;
import com.obvelor.lisa.asset.payload.ConvertiblePayload;
import com.obvelor.lisa.asset.payload.EmptyPayload;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.RefPayload;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPluginState;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.ui.SimpleViewerPlugin;
import com.obvelor.lisa.asset.util.AbstractSpecParameterImpl;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * A parameter whose value is a {@link Payload}. The spec names the type of the live value, the
 * payload class made for a new value and an optional default value; the value itself can be any
 * payload of that type, including a property reference ({@link RefPayload}).
 *
 * @param <T> the type of the live value.
 */
public class SpecPayload<T> extends AbstractSpecParameterImpl<SpecPayload<T>, Payload<? extends T>> implements Cloneable {

	private static final Log logger = LogFactory.getLog(SpecPayload.class);

	@NonNls
	private static final String JAVA_LANG_STRING = "java.lang.String";

	private String type;

	private Set<String> typeSet;

	private Class<? extends Payload<? extends T>> defaultPayloadClass;

	private FieldValueSpec<? extends T> defaultFieldValue;

	private Payload<? extends T> value;

	/**
	 * Used by reflection.
	 */
	public SpecPayload() {
	}

	/**
	 * Creates a parameter with the metadata of the template and no value.
	 *
	 * @param template the parameter to copy the metadata of.
	 */
	public SpecPayload(SpecPayload<T> template) {
		template.copyMetaDataTo(this);
	}

	/**
	 * @param tag the XML tag of the value.
	 * @param type the class name of the live value.
	 * @param name the display name.
	 * @param description the description.
	 * @param category the category.
	 * @param requiresValue whether a value must be given.
	 * @param defaultPayloadClass the payload class made for a new value.
	 * @param defaultValue the value a new payload starts with, or null.
	 */
	public SpecPayload(@NonNls String tag, @NonNls String type, String name, String description, String category,
			boolean requiresValue, Class<? extends Payload<? extends T>> defaultPayloadClass,
			@Nullable FieldValueSpec<? extends T> defaultValue) {
		super(tag, name, description, category);
		this.type = type;
		this.typeSet = new LinkedHashSet<String>(Collections.singleton(type));
		this.defaultPayloadClass = defaultPayloadClass;
		this.defaultFieldValue = defaultValue;
		setRequiresValue(requiresValue);
	}

	// ---------------------------------------------------------------- metadata

	/**
	 * @return the class name of the live value.
	 */
	public String getType() {
		return type;
	}

	/**
	 * @return the class names a value may have: the type and the additional types.
	 */
	public Set<String> getTypeSet() {
		return typeSet;
	}

	/**
	 * Adds class names a value may have besides the type.
	 */
	protected void addTypes(String... types) {
		checkCommitted();
		Collections.addAll(typeSet, types);
	}

	public Class<? extends Payload<? extends T>> getDefaultPayloadClass() {
		return defaultPayloadClass;
	}

	public FieldValueSpec<? extends T> getDefaultFieldValue() {
		return defaultFieldValue;
	}

	public void setDefaultFieldValue(FieldValueSpec<? extends T> defaultFieldValue) {
		checkCommitted();
		this.defaultFieldValue = defaultFieldValue;
	}

	public void commit() {
		super.commit();
		if (typeSet != null) {
			typeSet = Collections.unmodifiableSet(typeSet);
		}
	}

	/**
	 * @return a copy of this parameter (of the same class, also for anonymous subclasses) with the
	 *         same metadata and no value.
	 */
	@SuppressWarnings("unchecked")
	public SpecPayload<T> cloneMetaData() {
		SpecPayload<T> copy;
		try {
			copy = (SpecPayload<T>) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
		copy.value = null;
		copyMetaDataTo(copy);
		return copy;
	}

	public void copyMetaDataTo(SpecPayload<T> spec) {
		super.copyMetaDataTo(spec);
		spec.type = type;
		spec.typeSet = typeSet;
		spec.defaultPayloadClass = defaultPayloadClass;
		spec.defaultFieldValue = defaultFieldValue;
	}

	// ---------------------------------------------------------------- value

	public Payload<? extends T> getValue() {
		return value;
	}

	public void setValue(Payload<? extends T> value) {
		this.value = value;
	}

	public <O extends SpecPayload<T>> void copyValueTo(O result) {
		result.setValue(value == null ? null : value.deepClone());
	}

	/**
	 * @return a new, empty payload of the default payload class, or null when there is none.
	 * @throws LisaException when the payload cannot be made.
	 */
	protected Payload<? extends T> createDefaultPayload() throws LisaException {
		if (defaultPayloadClass == null) {
			return null;
		}
		try {
			return defaultPayloadClass.newInstance();
		} catch (InstantiationException e) {
			throw new LisaException("Cannot create payload " + defaultPayloadClass.getName() + ": " + e.getMessage(), e);
		} catch (IllegalAccessException e) {
			throw new LisaException("Cannot create payload " + defaultPayloadClass.getName() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * @return a new payload of the default payload class holding the default value, if any; null
	 *         when no payload can be made (the reason is logged).
	 */
	public Payload<? extends T> getDefaultPayloadValue(AssetContext context) {
		Payload<? extends T> payload;
		try {
			payload = createDefaultPayload();
		} catch (LisaException e) {
			logger.error(e.getMessage(), e);
			return null;
		}
		if (payload != null && defaultFieldValue != null && defaultFieldValue.getValue() != null) {
			String message = payload.readFromObject(context, defaultFieldValue.getValue());
			if (message != null && logger.isDebugEnabled()) {
				logger.debug("Default value of " + getName() + " not taken: " + message);
			}
		}
		return payload;
	}

	/**
	 * Gives the value; without one, a payload holding the default value. In read-only use the new
	 * payload is only returned, otherwise it also becomes the value.
	 */
	public Payload<? extends T> getOrPopulateValue(AssetContext context, boolean readOnly) {
		Payload<? extends T> payload = value;
		if (payload == null) {
			payload = getDefaultPayloadValue(context);
			if (!readOnly) {
				value = payload;
			}
		}
		return payload;
	}

	/**
	 * @return whether the value is the default value (or there is no value).
	 */
	public boolean equalsDefault() {
		if (value == null) {
			return true;
		}
		AssetContext context = DefaultAssetContextFactory.getInstance().getRootAssetContext();
		Payload<? extends T> defaultPayload = getDefaultPayloadValue(context);
		return value.equals(defaultPayload);
	}

	/**
	 * The live value made in the root asset context; errors are logged and give null.
	 */
	public T getValueInstance() {
		try {
			return getValueInstance(DefaultAssetContextFactory.getInstance().getRootAssetContext());
		} catch (LisaException e) {
			logger.error("Error getting value of field " + getName() + ": " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * @return the live value.
	 * @throws LisaException when it cannot be made, or there is none and one is required.
	 */
	@SuppressWarnings("unchecked")
	public T getValueInstance(AssetContext context) throws LisaException {
		Payload<? extends T> payload = getOrPopulateValue(context, true);
		T instance = payload == null ? null : (T) payload.createInstance(context, null);
		if (instance == null && isRequiresValue()) {
			throw new LisaException(ModuleAsset.resources.get("autogen.asset.util.SpecPayload.str.0", getName()), null);
		}
		return instance;
	}

	/**
	 * Sets the value from a live object in the root asset context; errors are logged.
	 */
	public void setValueInstance(Object object) {
		try {
			setValueInstance(DefaultAssetContextFactory.getInstance().getRootAssetContext(), object);
		} catch (LisaException e) {
			logger.error("Error setting value for field " + getName() + " to " + object + ": " + e.getMessage(), e);
		}
	}

	public void setValueInstance(AssetContext context, Object object) throws LisaException {
		setValueInstance(context, object, Convertible.DEFAULT_CALLBACK);
	}

	/**
	 * Sets the value from an object: a payload is taken as it is, a text holding a property
	 * reference becomes a {@link RefPayload} (for other types than String), anything else is read by
	 * a new payload of the default payload class.
	 *
	 * @throws LisaException when the object is refused.
	 */
	@SuppressWarnings("unchecked")
	public void setValueInstance(AssetContext context, Object object, Convertible.ConvertibleCallback callback)
			throws LisaException {
		if (object instanceof Payload<?>) {
			setValue((Payload<? extends T>) object);
			return;
		}
		if (object instanceof String && !JAVA_LANG_STRING.equals(type) && TestExec.hasState((String) object)) {
			setValue(new RefPayload<T>((String) object, type));
			return;
		}
		Payload<? extends T> payload = createDefaultPayload();
		if (payload == null) {
			throw new LisaException("No payload class for field " + getName(), null);
		}
		String message;
		if (object == null) {
			message = null;
		} else if (payload instanceof ConvertiblePayload<?>) {
			try {
				message = ((ConvertiblePayload<?>) payload).readFromObject(context, object, callback);
			} catch (ConversionCanceledException e) {
				throw new LisaException(e.getMessage(), e);
			}
		} else {
			message = payload.readFromObject(context, object);
		}
		if (message != null) {
			throw new LisaException(message, null);
		}
		setValue(payload);
	}

	/**
	 * @return the value as text: the expression of a reference, else the text of the live value.
	 */
	public String getDisplayValue(AssetContext context) throws LisaException {
		Payload<? extends T> payload = getValue();
		if (payload instanceof RefPayload<?>) {
			return ((RefPayload<?>) payload).getExpr();
		}
		T instance = getValueInstance(context);
		return instance == null ? null : instance.toString();
	}

	// ---------------------------------------------------------------- validation

	private static final SpecParameterValidator REQUIRES_VALUE_VALIDATOR = new SpecParameterValidator() {
		public String isValueValid(SpecParameter<?, ?> specParameter, PayloadEditorPluginState plugin, Object value) {
			if (value == null || (value instanceof String && ((String) value).length() == 0)
					|| (value instanceof EmptyPayload && ((EmptyPayload) value).isEmpty())) {
				return ModuleAsset.resources.get("autogen.asset.util.SpecPayload.str.1", new String[0]);
			}
			return null;
		}
	};

	/**
	 * @return the check made on entered values when a value is required.
	 */
	protected SpecParameterValidator getRequiresValueValidator() {
		return REQUIRES_VALUE_VALIDATOR;
	}

	public String isValueValid(PayloadEditorPluginState plugin, Object value) {
		if (isRequiresValue()) {
			String message = getRequiresValueValidator().isValueValid(this, plugin, value);
			if (message != null) {
				return message;
			}
		}
		return super.isValueValid(plugin, value);
	}

	// ---------------------------------------------------------------- life cycle

	public void evaluate(AssetContext context, TestExec testExec, ProgressCallback progress) throws LisaException {
		Payload<? extends T> payload = getValue();
		if (payload != null) {
			payload.evaluate(context, testExec, progress);
		}
	}

	public void visit(AssetContext context, TypeModelVisitor visitor) throws LisaException {
		Payload<? extends T> payload = getValue();
		if (payload != null) {
			Payload<? extends T> visited = visitor.visit(context, payload);
			if (visited != payload) {
				setValue(visited);
			}
		}
	}

	public String copyParametersTo(AssetContext context, SpecPayload<T> newParameter, Convertible.ConvertibleCallback callback)
			throws ConversionCanceledException {
		return copyParameters(context, this, newParameter, callback);
	}

	public String copyParametersFrom(AssetContext context, SpecPayload<T> originalParameter, Convertible.ConvertibleCallback callback)
			throws ConversionCanceledException {
		return copyParameters(context, originalParameter, this, callback);
	}

	/**
	 * Same types copy a clone of the value; otherwise the value is converted through its live
	 * object. A failed conversion is returned as a message.
	 */
	private static <X> String copyParameters(AssetContext context, SpecPayload<?> from, SpecPayload<X> to,
			Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
		if (from == null || to == null) {
			return null;
		}
		Payload<?> payload = from.getValue();
		if (payload == null) {
			to.setValue(null);
			return null;
		}
		if (to.getTypeSet().contains(payload.getType())) {
			@SuppressWarnings("unchecked")
			Payload<? extends X> copy = (Payload<? extends X>) payload.deepClone();
			to.setValue(copy);
			return null;
		}
		Object instance;
		if (payload instanceof ConvertiblePayload<?>) {
			instance = ((ConvertiblePayload<?>) payload).writeToObject(context, to.getType(), callback);
		} else {
			try {
				instance = payload.createInstance(context, null);
			} catch (LisaException e) {
				return e.getMessage();
			}
		}
		try {
			to.setValueInstance(context, instance, callback);
			return null;
		} catch (LisaException e) {
			return e.getMessage();
		}
	}

	// ---------------------------------------------------------------- XML

	/**
	 * Reads the payload found under the parameter's tag; a missing tag leaves the value as it is.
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
		try {
			setValue((Payload<? extends T>) context.getPayloadClassRegistry().readPayloadFromXml(context, element));
		} catch (ClassNotFoundException e) {
			// a payload class no plug-in declares is written under its simple class name
			Payload<? extends T> payload = createDefaultPayload();
			Element child = payload == null ? null : XMLUtils.findChildElement(element, payload.getClass().getSimpleName());
			if (child == null) {
				throw new LisaException("Failed to read field " + getName() + ": " + e.getMessage(), e);
			}
			payload.readFromXml(context, child);
			setValue(payload);
		} catch (Exception e) {
			throw new LisaException("Failed to read field " + getName() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Writes the payload under the parameter's tag; nothing is written without a value.
	 */
	public void writeToXml(AssetContext context, PrintWriter ps) {
		Payload<? extends T> payload = getValue();
		if (payload == null) {
			return;
		}
		String tag = getTag();
		if (tag != null) {
			XMLUtils.streamOpenTag(ps, tag);
		}
		context.getPayloadClassRegistry().writePayloadToXml(context, ps, payload);
		if (tag != null) {
			XMLUtils.streamCloseTag(ps, tag);
		}
	}

	// ---------------------------------------------------------------- editing

	/**
	 * The editor of the value (a new default payload when there is none).
	 */
	public PayloadEditorPlugin getEditorPlugin(AssetContext context) {
		Payload<? extends T> payload = getOrPopulateValue(context, false);
		return payload == null ? new SimpleViewerPlugin((String) null) : payload.getEditorPlugin(context);
	}

	public PayloadViewerPlugin getViewerPlugin(AssetContext context) {
		Payload<? extends T> payload = getOrPopulateValue(context, true);
		return payload == null ? new SimpleViewerPlugin((String) null) : payload.getViewerPlugin(context);
	}

	// ---------------------------------------------------------------- JSON

	/**
	 * @return the JSON schema of the value: one of the type's own forms or a property reference.
	 */
	public JSONObject getJsonSchema() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("title", getName());
		jo.put("description", getDescription());
		JSONArray options = new JSONArray();
		fillJsonSchemaOptions(options);
		options.put(RefPayload.getRefSchema());
		jo.put("oneOf", options);
		return jo;
	}

	/**
	 * Adds the schemas of the type's own forms of the value.
	 */
	protected void fillJsonSchemaOptions(JSONArray options) throws JSONException {
		JSONObject option = new JSONObject();
		option.put("type", "string");
		options.put(option);
	}

	/**
	 * @return the value for JSON: the expression of a reference, else the type's own form.
	 */
	public Object writeToJsonObject() throws JSONException, LisaException {
		Payload<? extends T> payload = getValue();
		if (payload instanceof RefPayload<?>) {
			return ((RefPayload<?>) payload).getExpr();
		}
		return writeToJsonObjectOption();
	}

	/**
	 * @return the type's own JSON form of the value.
	 */
	public Object writeToJsonObjectOption() throws JSONException, LisaException {
		T instance = getValueInstance(DefaultAssetContextFactory.getInstance().getRootAssetContext());
		return instance == null ? JSONObject.NULL : instance;
	}

	/**
	 * Takes the value from JSON: a property reference or the type's own form.
	 */
	public void readFromJsonObject(Object object) throws LisaException, JSONException {
		if (object == null || JSONObject.NULL.equals(object)) {
			setValue(null);
		} else if (object instanceof String && TestExec.hasState((String) object)) {
			setValue(new RefPayload<T>((String) object, type));
		} else {
			readFromJsonObjectOption(object);
		}
	}

	/**
	 * Takes the value from the type's own JSON form.
	 */
	protected void readFromJsonObjectOption(Object option) throws LisaException, JSONException {
		setValueInstance(DefaultAssetContextFactory.getInstance().getRootAssetContext(), option);
	}

	// ---------------------------------------------------------------- object

	public String toString() {
		return getName() + ": " + value;
	}

	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		SpecPayload<?> that = (SpecPayload<?>) o;
		return value != null ? value.equals(that.value) : that.value == null;
	}

	public int hashCode() {
		return value != null ? value.hashCode() : 0;
	}
}
