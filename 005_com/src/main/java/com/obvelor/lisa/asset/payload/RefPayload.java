package com.obvelor.lisa.asset.payload;

import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ConversionCanceledException;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.payload.editor.AbstractPrefillComboPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.ui.EditorContext;
import com.obvelor.lisa.asset.ui.MutableGridManager;
import com.obvelor.lisa.asset.ui.SimpleViewerPlugin;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPlugin;
import com.obvelor.lisa.editor.CEProperty;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Dependencies;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.PrefillCombo;

import java.awt.Component;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Provides a single indirect reference to an object. The reference is a property expression which is
 * resolved at run time; the type is the java class name of the expected object.
 */
@PayloadClass(tag = "RefPayload", type = "Ref", usages = {PayloadClassUsage.SELECT_INLINE, PayloadClassUsage.SELECT_TOP},
	categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.category.general", typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.object",
	classI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.class.ref", descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.desc.ref")
public class RefPayload<C> extends AbstractPayload<C> implements ConvertiblePayload<C> {
	private static final Log logger = LogFactory.getLog(RefPayload.class);

	/**
	 * tag name for expression
	 */
	public static final String TAG_EXPR = "Expr";
	/**
	 * tag name for type
	 */
	public static final String TAG_TYPE = "Type";

	private String expr;
	private String type;
	protected transient boolean isEvaluated = false;
	protected transient C value;
	private transient EditorContext editorContext;

	/**
	 * Construct blank RefPayload
	 */
	public RefPayload() {
	}

	/**
	 * Construct with only a type
	 *
	 * @param type
	 */
	public RefPayload(String type) {
		this.type = type;
	}

	/**
	 * Construct a RefPayload reference
	 *
	 * @param expr the expression that holds what I am referencing
	 * @param type java class name of the referenced object
	 */
	public RefPayload(String expr, String type) {
		this.type = type;
		setExpr(expr);
	}

	/**
	 * Get the expression.
	 *
	 * @return the expression
	 */
	public String getExpr() {
		return expr;
	}

	public void setEditorContext(EditorContext editorContext) {
		this.editorContext = editorContext;
	}

	/**
	 * Set the expression for this reference. A plain property name is wrapped into {{...}}.
	 *
	 * @param expr the new expression
	 */
	public void setExpr(String expr) {
		// An expression that already contains a property reference is stored as given; any other
		// non-empty text becomes "{{text}}", e.g. "user" becomes "{{user}}". Null and empty values
		// are stored unchanged.
		if (!StrUtil.isEmpty(expr) && !TestExec.hasState(expr))
			expr = "{{" + expr + "}}";
		this.expr = expr;
	}

	/**
	 * Get the type of this reference.
	 *
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * Set the type of this reference
	 *
	 * @param t the type (java class name)
	 */
	public void setType(String t) {
		type = t;
	}

	/**
	 * Get the value after calling evaluate.
	 *
	 * @return the object value
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * Make the lookup.
	 *
	 * @param context  the payload context
	 * @param testExec the test runner
	 * @param progress the progress handler
	 * @throws LisaException if the object cannot be get it into value, or it is not of the expected type
	 */
	public void evaluate(AssetContext context, TestExec testExec, ProgressCallback progress) throws LisaException {
		// With no expression the payload stays unevaluated, and createInstance will throw "Not
		// evaluated".
		if (expr == null)
			return;
		// The result is stored even when it is null, and isEvaluated is set, so createInstance
		// then returns null instead of throwing.
		value = (C) doEvaluate(context, testExec, progress, true);
		isEvaluated = true;

	}

	/**
	 *
	 * @param context  the payload context
	 * @param testExec the test runner
	 * @param progress the progress handler
	 * @param allowPayloadObject whether a full Payload reference should be returned, otherwise the given value will be converted to String and get evaluated
	 * @return the resolved value
	 * @throws LisaException if the object can not be get it into value, or it is not of the expected type
	 */
	private Object doEvaluate(AssetContext context, TestExec testExec, ProgressCallback progress, boolean allowPayloadObject) throws LisaException {
		Object stateObject = null;
		LinkedList<String> keyList = new LinkedList<String>();
		TestExec.getKeysFromString(keyList, expr);
		// A bare "{{key}}" is looked up directly so the state object keeps its own type rather
		// than being flattened to a string; a string found there is parsed once more so nested
		// property references resolve. Any other text, such as "a{{x}}b" or two keys, is parsed as
		// a whole and always yields the substituted text.
		if (keyList.size() == 1 && expr.equals("{{" + keyList.get(0) + "}}")) {
			stateObject = testExec.getStateObject(keyList.get(0));
			if (stateObject instanceof String)
				stateObject = testExec.parseInState((String) stateObject);
		} else {
			stateObject = testExec.parseInState(expr);
		}
		if (stateObject == null) {
			// no warning, this may be OK.
			return null;
		}
        try {
            // A Payload of the same type is deep-cloned before evaluating, so evaluation never
            // changes the payload held in the test state. This branch is skipped when called from
            // writeToObject, which passes false.
            if (allowPayloadObject && (stateObject instanceof Payload) && getType().equals(((Payload) stateObject).getType())) {
                Payload payload = ((Payload) stateObject).deepClone();
                payload.evaluate(context, testExec, progress);
                stateObject = payload;
            } else {
                // Loads through the Dependencies class loader so that types from extensions can be
                // resolved, not only classes visible to this class.
                Class<?> typeClass = Class.forName(type, true, Dependencies.getClassLoader());
                if (!typeClass.isAssignableFrom(stateObject.getClass())) {
                    // first try if payload conversion to the type given works
                    Object convertedObject = null;
                    try {
                        // Spec conversion is tried first; a LisaException here only means that
                        // route failed, and the simpler String conversion below is still tried.
                        Payload payload = AssetUtils.createPayloadToSpec(context, stateObject, getType());
                        if (payload != null)
                            convertedObject = payload.createInstance(context, progress);
                    } catch (LisaException e) {
                        // nothing we can do
                    }
                    if (convertedObject == null)
                        convertedObject = convertTo(stateObject, typeClass);
                    // When neither conversion works the original object is returned unchanged with
                    // a warning, so callers can receive a value that is not of the declared type.
                    if (convertedObject != null)
                        stateObject = convertedObject;
                    else
                        logger.warn("Payload referenced by " + expr + " is a " + stateObject.getClass() + ", it cannot be converted into a " + type);
                }
            }
        } catch (ClassNotFoundException e) {
            // An unknown type class is not fatal: the unchecked state object is returned as is.
            logger.warn("Cannot check type of object referenced by " + expr + ", class " + type + " is not found.");
        }
		return stateObject;
	}

	/**
	 * Tries to convert given object to the expected type
	 * @param stateObject a object to be converted
	 * @param typeClass expected Class to convert to
	 * @return converted object value, null when conversion not possible
	 */
	private static Object convertTo(Object stateObject, Class<?> typeClass) {
		// Only String sources are converted: first through a public static valueOf(String), e.g.
		// Integer.valueOf("42"), then through a public String constructor. Reflection failures
		// fall through, and the method returns null.
		if (stateObject instanceof String) {
			// static valueOf
			try {
				Method valueOfMethod = typeClass.getMethod("valueOf", String.class );
				if (valueOfMethod != null && valueOfMethod.getReturnType() != Void.class)
					return valueOfMethod.invoke(typeClass, stateObject);
			} catch (NoSuchMethodException e) {
				// try next one...
			} catch (IllegalAccessException e) {
				// try next one...
			} catch (InvocationTargetException e) {
				// try next one...
			}
			// constructor
			try {
                Constructor<?> stringConstructor = typeClass.getConstructor(String.class);
				if (stringConstructor == null)
					return null;
				return stringConstructor.newInstance(stateObject);
			} catch (NoSuchMethodException e) {
				// nothing
			} catch (InstantiationException e) {
				// nothing
			} catch (IllegalAccessException e) {
				// nothing
			} catch (InvocationTargetException e) {
				// nothing
			}
		}
		return null;
	}

	/**
	 * Copies the state (data) of the current payload to a new one.
	 *
	 * @return the new payload
	 */
	public Payload<C> deepClone() {
		// The cached value is shared with the copy, not cloned, and isEvaluated is not copied, so
		// the copy's createInstance throws until it is evaluated itself.
		RefPayload<C> copy = new RefPayload<C>();
		copy.setExpr(expr);
		copy.setType(type);
		copy.value = value;

		return copy;
	}

	/**
	 * Return the value after calling evaluate
	 *
	 * @param context  the payload context
	 * @param progress the progress handler
	 * @return the value
	 * @throws LisaException if evaluate has not been called successfully
	 */
	public C createInstance(AssetContext context, ProgressCallback progress) throws LisaException {
		if (!isEvaluated)
			throw new LisaException("Not evaluated", null);
		// A value that is itself a Payload, i.e. the deep-cloned result from doEvaluate, is turned
		// into its concrete instance here.
		if (value instanceof Payload) {
			return (C) ((Payload) value).createInstance(context, progress);
		}
		return value;
	}

	/**
	 * Initializes an object out of an XML Element
	 *
	 * @param element the parsed XML data
	 */
	public void readFromXml(AssetContext context, Element element) throws LisaException {
		type = XMLUtils.findChildGetItsText(element, TAG_TYPE);
		// setExpr is used rather than direct assignment, so a stored plain name is wrapped into
		// {{...}} on reading.
		setExpr(XMLUtils.findChildGetItsText(element, TAG_EXPR));
	}

	/**
	 * Writes an AssetPayload out to the XML stream.
	 *
	 * @param ps the stream
	 */
	public void writeToXml(AssetContext context, PrintWriter ps) {
		XMLUtils.streamTagAndChild(ps, TAG_TYPE, type);
		XMLUtils.streamTagAndChild(ps, TAG_EXPR, expr);
	}

	/**
	 * Writes the value of the the expression obtained from TestExec as Object
	 *
	 * @param context the context to be used for payload conversion
	 * @param type    java class name
	 * @param callback conversion callback
	 * @return the value of the expression, null if type not applicable or expression can not be resolved
	 */
	public Object writeToObject(AssetContext context, String type, Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
		// This only resolves inside an editor, for the matching type. The test run's TestExec is
		// preferred; otherwise a throwaway TestExec is filled from the configuration properties.
		// In that case the payload is not reduced, and its state value is parsed as text.
		if (editorContext != null && type.equals(this.type)) {
			TestExec testExec = null;
			TestCaseInfo tci = editorContext.getTestCaseInfo();
			if (tci != null && tci.getTestExec() != null) {
				testExec = tci.getTestExec();
			} else {
				List<Configuration> configList = editorContext.getConfigurationList();
				if (configList != null) {
					ParameterList configProps = getConfigProps(configList);
					testExec = TestExec.makeSimpleTestExec();
					testExec.setStateValues(configProps, false);
				}
			}
			if (testExec != null) {
				try {
					return doEvaluate(context, testExec, null, false);
				} catch (LisaException e) {
					if (logger.isDebugEnabled())
						logger.debug(e.getMessage(), e);
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Reading from object is not supported.
	 *
	 * @param context the context
	 * @param obj     the entity
	 * @return always error
	 */
	public String readFromObject(AssetContext context, Object obj, Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
		return ModuleAsset.resources.get("payload.err.not.supported");
	}

	/**
	 * Reading from object is not supported.
	 *
	 * @param context the context
	 * @param obj     the entity
	 * @return always error
	 */
	public String readFromObject(AssetContext context, Object obj) {
		return ModuleAsset.resources.get("payload.err.not.supported");
	}

	/**
	 * Copies the expression of another RefPayload of the same type into this one.
	 *
	 * @param context the context
	 * @param orig    the original RefPayload to copy parameters from
	 * @return error messages about not supported or null
	 */
	public String copyParametersFrom(AssetContext context, Payload<?> orig, Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
		return copyParameters(orig, this);
	}

	/**
	 * Copies the expression of this RefPayload into another RefPayload of the same type.
	 *
	 * @param context the context
	 * @param target  the RefPayload to copy parameters to
	 * @param callback
	 * @return error messages about not supported or null
	 */
	public String copyParametersTo(AssetContext context, Payload<?> target, Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
		return copyParameters(this, target);
	}

	private static String copyParameters(Payload<?> orig, Payload<?> target) {
		if (orig instanceof RefPayload && target instanceof RefPayload) {
			RefPayload<?> origRef = (RefPayload<?>) orig;
			RefPayload<?> targetRef = (RefPayload<?>) target;
			// Copying requires both sides to be RefPayloads with equal types; getType() must not
			// be null on the source, or this throws. Only the expression is copied, not any
			// evaluated value.
			if (orig.getType().equals(target.getType())) {
				targetRef.setExpr(origRef.getExpr());
				return null;
			}
		}
		return ModuleAsset.resources.get("payload.err.not.supported");
	}

	// Equality and hash use only expr and type; the transient evaluated value and editor context
	// are ignored.
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		RefPayload<?> that = (RefPayload<?>) o;

		if (expr != null ? !expr.equals(that.expr) : that.expr != null) return false;
		if (type != null ? !type.equals(that.type) : that.type != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = expr != null ? expr.hashCode() : 0;
		result = 31 * result + (type != null ? type.hashCode() : 0);
		return result;
	}

	/**
	 * Returns the json schema of a reference.
	 *
	 * @throws JSONException
	 */
	public static JSONObject getRefSchema() throws JSONException {
		JSONObject itemJson = new JSONObject();
		itemJson.put("title", "LISA Property");
		itemJson.put("description", "Specifies a LISA property which provides the value at run time.");
		itemJson.put("type", "string");
		// Accepts only a whole value of the form "{{...}}" with at least one character inside,
		// matching what setExpr produces.
		itemJson.put("pattern", "^\\{\\{.+\\}\\}$");
		return itemJson;
	}

    @Override
	public PayloadViewerPlugin getViewerPlugin(AssetContext assetContext) {
		String display = null;
		try {
			// Shows the evaluated value when it is a String or its class overrides toString;
			// otherwise, or if the reflective lookup fails, the raw expression is shown.
			if (value instanceof String)
				display = (String)value;
            else if (value != null && value.getClass().getMethod("toString").getDeclaringClass() != Object.class)
                display = value.toString();
			else
				display = expr;
		} catch (Exception e) {
			display = expr;
		}
		return new SimpleViewerPlugin(display);
	}

    @Override
	public PayloadEditorPlugin getEditorPlugin(AssetContext ac) {
		return new RefEditorPlugin<C>(ac, this);
	}

	// Properties are merged in list order; a configuration whose properties cannot be read is
	// skipped, logged only at debug level.
	private static ParameterList getConfigProps(List<Configuration> configList) {
		ParameterList state = new ParameterList(false);
		for (Configuration config : configList) {
			try {
				state.addAll(config.getProps(null));
			} catch (TestDefException e) {
				if (logger.isDebugEnabled())
					logger.debug(e.getMessage(), e);
			}
		}
		return state;
	}

	public static class RefEditorPlugin<C> extends AbstractPrefillComboPlugin implements SpecPayloadEditorPlugin {
        private final RefPayload<C> refPayload;

        protected RefEditorPlugin(AssetContext assetContext, RefPayload<C> refPayload) {
			super(assetContext);
            this.refPayload = refPayload;
            // Filling the combo also hands the editor context to the payload, which writeToObject
            // needs in order to resolve anything.
            setTestCaseInfo(assetContext);
		}

		@Override
		protected PrefillCombo createPrefillCombo() {
			return CEProperty.makePropertyCombo(new String[0],true, true);
		}

        @Override
        protected String getPayloadValue() {
            String expr = refPayload.getExpr();
            // The combo shows the bare property name: "{{user}}" is shown as "user", and
            // setPayloadValue wraps it again through setExpr.
            if(expr != null && expr.startsWith("{{") && expr.endsWith("}}"))
                return expr.substring(2, expr.length() - 2);
            return expr;
        }

        @Override
		protected void setPayloadValue(String value) {
            refPayload.setExpr(value);
		}

		@Override
		public void assetContextChanged(AssetContext newContext) {
			super.assetContextChanged(newContext);
			setTestCaseInfo(newContext);
		}

		public void setTestCaseInfo(AssetContext context) {
			EditorContext editorContext = context.getEditorContext();
			if (editorContext != null) {
				TestCaseInfo tci = editorContext.getTestCaseInfo();
				if (tci != null) {
					// Property names from the test case are preferred; the configuration keys,
					// sorted, are only used when no test case is available.
					CEProperty.refreshList(getEditor(), tci);
				} else {
					List<Configuration> configList = editorContext.getConfigurationList();
					if (configList != null) {
						getEditor().setStaticList(getConfigKeys(configList));
					}
				}
				refPayload.setEditorContext(editorContext);
			}
		}

		private static String[] getConfigKeys(List<Configuration> configList) {
			ParameterList state = RefPayload.getConfigProps(configList);
			String[] keys = state.getKeyArray();
			Arrays.sort(keys);
			return keys;
		}

		@Override
		public void addToGrid(MutableGridManager grid) {
			grid.getGrid().add(ModuleAsset.resources.get("autogen.asset.payload.RefPayload.RefEditorPlugin.str.0"), new Component[] { null, getComponent() });
		}

		@Override
		public JComponent getOuterControl(boolean darkBackground) {
			return null;
		}

		@Override
		public void setPro(boolean pro) {
		}

        @Override
        public String isEditorValid() {
            if (StrUtil.isEmpty(getText()))
                return ModuleAsset.resources.get("autogen.asset.payload.RefPayload.RefEditorPlugin.str.1");
            return null;
        }

    }

	public static class RefPayloadClassEntry extends PayloadClassEntry {
        private final String type;

        public RefPayloadClassEntry(PayloadClassEntry original, String type) {
            super(original);
            this.type = type;
        }

        public Payload<?> newInstance() throws LisaException {
			// Every instance created from this entry is a RefPayload fixed to the entry's type
			// with no expression yet.
			return new RefPayload(type);
		}

		@Override
		public String getType() {
			return type;
		}

        @Override
        public boolean equals(Object o) {
            return super.equals(o);
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }
    }
}
