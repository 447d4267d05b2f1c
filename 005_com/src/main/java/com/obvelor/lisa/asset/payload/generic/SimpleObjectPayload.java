/*
 * Describes an object only by its class name and builds a new instance on demand by loading that
 * class and calling its no-argument constructor. The name arrives as a string, from an existing
 * object's class, from XML or from the editor plugin, and evaluate can rewrite it through the test
 * state before createInstance uses it. No field values of a source object are kept, so the
 * instance that is built always starts from its default constructor. Two payloads are equal
 * exactly when their class names are equal or both are null.
 */
package com.obvelor.lisa.asset.payload.generic;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ConversionCanceledException;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.payload.AbstractConvertiblePayload;
import com.obvelor.lisa.asset.payload.EmptyPayload;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.editor.AbstractStringPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.ui.SimpleViewerPlugin;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Element;

@PayloadClass(
	tag = SimpleObjectPayload.TAG,
	type = SimpleObjectPayload.TYPE,
	usages = { PayloadClassUsage.SELECT_SPECIFIC },
	categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.category.general",
	typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.object",
	classI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.name.simpleobject",
	descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.desc.simpleobject"
)
public class SimpleObjectPayload extends AbstractConvertiblePayload<Object> implements EmptyPayload {

	@NonNls public static final String TAG = "SimpleObject";
	@NonNls public static final String TYPE = "java.lang.Object";
	@NonNls public static final String CLASSNAME = "com.obvelor.lisa.asset.payload.generic.SimpleObjectPayload";
	@NonNls private static final String TAG_CLASSNAME = "ClassName";

	// Sole state of the payload; null means empty, and createInstance then returns null.
	private String _className;

	public SimpleObjectPayload() {}

	public SimpleObjectPayload(String className) {
		_className = className;
	}

	public String getClassName() { return _className; }

	public void setClassName(String className) {
		_className = className;
	}

	@Override
	public boolean isEmpty() {
		return _className == null;
	}

	@Override
	public void evaluate(AssetContext ac, TestExec exec, ProgressCallback cb) throws LisaException {
		// The name is replaced by the result of exec.parseInState, so createInstance only sees the
		// evaluated name if this runs first.
		_className = exec.parseInState(_className);
	}

	@Override
	public Payload<Object> deepClone() {
		/*
		 * There's no way to reasonably clone an object so here I'm
		 * using a POJO strategy. The classname is a final type and
		 * all new instances will carry a reference to the 'same' class.
		 */
		return new SimpleObjectPayload(_className);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String readFromObject(AssetContext ac, Object object) {
		if (object == null) {
			return ModuleAsset.resources.get("autogen.asset.payload.generic.SimpleObjectPayload.str.0");
		}
		// A string is taken as the class name without checking that the class exists; a wrong name
		// surfaces only when createInstance throws.
		if (object instanceof String) {
			_className = (String) object;
			return null;
		}
		try {
			// getConstructor finds only a public no-argument constructor, the one createInstance
			// needs; for example an Integer is refused because it has none, while an ArrayList is
			// accepted.
			object.getClass().getConstructor();
		}
		catch (NoSuchMethodException e) {
			return ModuleAsset.resources.get("autogen.asset.payload.generic.SimpleObjectPayload.str.1", object.getClass().getName());
		}
		// Only the class is recorded: an ArrayList holding three items becomes
		// "java.util.ArrayList", and createInstance later yields an empty list.
		_className = object.getClass().getName();
		return null;
	}

	@Override
	public Object writeToObject(AssetContext ac, String type, Convertible.ConvertibleCallback cb) throws ConversionCanceledException {
		// Conversion to String returns the class name itself, not an instance; every other target
		// type is left to the superclass.
		if (String.class.getName().equals(type)) {
			return _className;
		}
		return super.writeToObject(ac, type, cb);
	}

	@Override
	public Object createInstance(AssetContext ac, ProgressCallback cb) throws LisaException {
		if (_className == null) return null;

		try {
			// The thread's context class loader is used, so the class must be visible to that
			// loader at call time, which may differ from the loader of this payload.
			Class<?> c = Thread.currentThread().getContextClassLoader().loadClass(_className);
			// Class.newInstance calls the no-argument constructor; a class without an accessible
			// one ends up in the second catch below.
			return c.newInstance();
		}
		catch (ClassNotFoundException e) {
			throw new LisaException(ModuleAsset.resources.get("autogen.asset.payload.generic.SimpleObjectPayload.str.2", _className), e);
		}
		catch (InstantiationException | IllegalAccessException e) {
			throw new LisaException(ModuleAsset.resources.get("autogen.asset.payload.generic.SimpleObjectPayload.str.3", _className, e.getMessage()), e);
		}
	}

	@Override
	public void readFromXml(AssetContext ac, Element pel) throws LisaException {
		Element pel2 = XMLUtils.findChildElement(pel, TAG_CLASSNAME);
		// A missing ClassName element resets the payload to empty instead of keeping the previous
		// name.
		_className = pel2 != null ? XMLUtils.getChildText(pel2) : null;
	}

	@Override
	public void writeToXml(AssetContext ac, PrintWriter ps) {
		// An empty payload writes nothing, which readFromXml reads back as null, so emptiness
		// survives a save and load.
		if (_className == null) return;
		XMLUtils.streamTagAndChild(ps, TAG_CLASSNAME, _className);
	}

	@Override
	public PayloadEditorPlugin getEditorPlugin(AssetContext p_context) {
		// The editor reads and writes the field directly, bypassing setClassName; its emptiness
		// check is separate from isEmpty, which counts only null as empty.
		return new AbstractStringPlugin(p_context) {
			@Override
			protected String getPayloadValue() { return _className; }
			@Override
			protected void setPayloadValue(String s) { _className = s; }
			@Override
			protected boolean isPayloadEmpty() { return StrUtil.isEmpty(_className); }
		};
	}

	@Override
	public PayloadViewerPlugin getViewerPlugin(AssetContext p_context) {
		return new SimpleViewerPlugin(getClassName());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SimpleObjectPayload that = (SimpleObjectPayload) o;

		// Null-safe comparison: two null names are equal, and a null name never equals a non-null
		// one.
		if (_className != null ? !_className.equals(that._className) : that._className != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Matches equals by hashing only the class name, with 0 for null.
		return _className != null ? _className.hashCode() : 0;
	}
}
