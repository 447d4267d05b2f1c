package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.RefPayload;
import com.obvelor.lisa.asset.payload.generic.SimpleObjectPayload;
import com.obvelor.lisa.asset.payload.primitive.BooleanPayload;
import com.obvelor.lisa.asset.payload.primitive.BytePayload;
import com.obvelor.lisa.asset.payload.primitive.CharacterPayload;
import com.obvelor.lisa.asset.payload.primitive.DoublePayload;
import com.obvelor.lisa.asset.payload.primitive.FloatPayload;
import com.obvelor.lisa.asset.payload.primitive.IntegerPayload;
import com.obvelor.lisa.asset.payload.primitive.LongPayload;
import com.obvelor.lisa.asset.payload.primitive.ShortPayload;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * A {@link SpecPayload} whose value is stored as plain text under the parameter's tag instead of
 * as a payload element: the text of a property reference, or the text of the live value. Reading
 * takes the text back through {@link #setValueInstance(AssetContext, Object)}.
 *
 * @param <T> the type of the live value.
 */
public class SpecSimplePayload<T> extends SpecPayload<T> {

	private static final Log logger = LogFactory.getLog(SpecSimplePayload.class);

	/**
	 * Used by reflection.
	 */
	public SpecSimplePayload() {
	}

	public SpecSimplePayload(SpecSimplePayload<T> template) {
		super(template);
	}

	public SpecSimplePayload(@NonNls String tag, @NonNls String type, String name, String description, String category,
			boolean requiresValue, Class<? extends Payload<? extends T>> defaultPayloadClass,
			@Nullable FieldValueSpec<? extends T> defaultValue) {
		super(tag, type, name, description, category, requiresValue, defaultPayloadClass, defaultValue);
	}

	/**
	 * @return the text of the child element with the tag; with no tag, the element's own text.
	 */
	protected String findChildGetItsText(Element element, String tag) {
		if (tag == null) {
			return XMLUtils.getChildText(element);
		}
		return XMLUtils.findChildGetItsText(element, tag);
	}

	/**
	 * Writes the text as the child element with the tag; with no tag, as plain text.
	 */
	protected void streamTagAndChild(PrintWriter ps, String stringValue, String tag) {
		if (tag == null) {
			XMLUtils.streamCDATA(ps, true, stringValue);
		} else {
			XMLUtils.streamTagAndChild(ps, tag, stringValue);
		}
	}

	/**
	 * A missing text leaves the value as it is.
	 */
	public void readFromXml(AssetContext context, Element element) throws LisaException {
		String text = findChildGetItsText(element, getTag());
		if (text != null) {
			setValueInstance(context, text);
		}
	}

	/**
	 * Nothing is written without a value.
	 */
	public void writeToXml(AssetContext context, PrintWriter ps) {
		Payload<? extends T> payload = getValue();
		if (payload == null) {
			return;
		}
		String text;
		if (payload instanceof RefPayload<?>) {
			text = ((RefPayload<?>) payload).getExpr();
		} else {
			try {
				Object instance = payload.createInstance(context, null);
				text = instance == null ? null : instance.toString();
			} catch (LisaException e) {
				logger.error("Cannot write value of " + getName() + ": " + e.getMessage(), e);
				return;
			}
		}
		if (text != null) {
			streamTagAndChild(ps, text, getTag());
		}
	}

	// ---------------------------------------------------------------- the simple types

	/** An Integer parameter. */
	public static class IntSpec extends SpecSimplePayload<Integer> {
		public IntSpec() {
		}

		public IntSpec(IntSpec template) {
			super(template);
		}

		public IntSpec(@NonNls String tag, String name, String description, String category) {
			this(tag, name, description, category, null);
		}

		public IntSpec(@NonNls String tag, String name, String description, String category,
				@Nullable FieldValueSpec<? extends Integer> defaultValue) {
			super(tag, IntegerPayload.TYPE, name, description, category, false, IntegerPayload.class, defaultValue);
		}
	}

	/** A Long parameter. */
	public static class LongSpec extends SpecSimplePayload<Long> {
		public LongSpec() {
		}

		public LongSpec(LongSpec template) {
			super(template);
		}

		public LongSpec(@NonNls String tag, String name, String description, String category) {
			this(tag, name, description, category, null);
		}

		public LongSpec(@NonNls String tag, String name, String description, String category,
				@Nullable FieldValueSpec<? extends Long> defaultValue) {
			super(tag, LongPayload.TYPE, name, description, category, false, LongPayload.class, defaultValue);
		}
	}

	/** A Short parameter. */
	public static class ShortSpec extends SpecSimplePayload<Short> {
		public ShortSpec() {
		}

		public ShortSpec(ShortSpec template) {
			super(template);
		}

		public ShortSpec(@NonNls String tag, String name, String description, String category) {
			this(tag, name, description, category, null);
		}

		public ShortSpec(@NonNls String tag, String name, String description, String category,
				@Nullable FieldValueSpec<? extends Short> defaultValue) {
			super(tag, ShortPayload.TYPE, name, description, category, false, ShortPayload.class, defaultValue);
		}
	}

	/** A Byte parameter. */
	public static class ByteSpec extends SpecSimplePayload<Byte> {
		public ByteSpec() {
		}

		public ByteSpec(ByteSpec template) {
			super(template);
		}

		public ByteSpec(@NonNls String tag, String name, String description, String category) {
			this(tag, name, description, category, null);
		}

		public ByteSpec(@NonNls String tag, String name, String description, String category,
				@Nullable FieldValueSpec<? extends Byte> defaultValue) {
			super(tag, BytePayload.TYPE, name, description, category, false, BytePayload.class, defaultValue);
		}
	}

	/** A Character parameter. */
	public static class CharSpec extends SpecSimplePayload<Character> {
		public CharSpec() {
		}

		public CharSpec(CharSpec template) {
			super(template);
		}

		public CharSpec(@NonNls String tag, String name, String description, String category) {
			this(tag, name, description, category, null);
		}

		public CharSpec(@NonNls String tag, String name, String description, String category,
				@Nullable FieldValueSpec<? extends Character> defaultValue) {
			super(tag, CharacterPayload.TYPE, name, description, category, false, CharacterPayload.class, defaultValue);
		}
	}

	/** A Double parameter. */
	public static class DoubleSpec extends SpecSimplePayload<Double> {
		public DoubleSpec() {
		}

		public DoubleSpec(DoubleSpec template) {
			super(template);
		}

		public DoubleSpec(@NonNls String tag, String name, String description, String category) {
			this(tag, name, description, category, null);
		}

		public DoubleSpec(@NonNls String tag, String name, String description, String category,
				@Nullable FieldValueSpec<? extends Double> defaultValue) {
			super(tag, DoublePayload.TYPE, name, description, category, false, DoublePayload.class, defaultValue);
		}
	}

	/** A Float parameter. */
	public static class FloatSpec extends SpecSimplePayload<Float> {
		public FloatSpec() {
		}

		public FloatSpec(FloatSpec template) {
			super(template);
		}

		public FloatSpec(@NonNls String tag, String name, String description, String category) {
			this(tag, name, description, category, null);
		}

		public FloatSpec(@NonNls String tag, String name, String description, String category,
				@Nullable FieldValueSpec<? extends Float> defaultValue) {
			super(tag, FloatPayload.TYPE, name, description, category, false, FloatPayload.class, defaultValue);
		}
	}

	/** A Boolean parameter. */
	public static class BooleanSpec extends SpecSimplePayload<Boolean> {
		public BooleanSpec() {
		}

		public BooleanSpec(BooleanSpec template) {
			super(template);
		}

		public BooleanSpec(@NonNls String tag, String name, String description, String category) {
			this(tag, name, description, category, null);
		}

		public BooleanSpec(@NonNls String tag, String name, String description, String category,
				@Nullable FieldValueSpec<? extends Boolean> defaultValue) {
			super(tag, BooleanPayload.TYPE, name, description, category, false, BooleanPayload.class, defaultValue);
		}
	}

	/**
	 * A parameter holding an object made from a class name (a class with a public no-argument
	 * constructor).
	 */
	public static class ObjectSpec extends SpecSimplePayload<Object> {
		public ObjectSpec() {
		}

		public ObjectSpec(ObjectSpec template) {
			super(template);
		}

		public ObjectSpec(@NonNls String tag, String name, String description, String category) {
			this(tag, name, description, category, null);
		}

		public ObjectSpec(@NonNls String tag, String name, String description, String category,
				@Nullable FieldValueSpec<? extends Object> defaultValue) {
			super(tag, SimpleObjectPayload.TYPE, name, description, category, false, SimpleObjectPayload.class, defaultValue);
		}

		/**
		 * @return the class name the object is made from, or null.
		 */
		public String getStringValue() {
			Payload<? extends Object> payload = getValue();
			return payload instanceof SimpleObjectPayload ? ((SimpleObjectPayload) payload).getClassName() : null;
		}

		/**
		 * @param className the class name the object is made from.
		 */
		public void setStringValue(String className) {
			setValue(new SimpleObjectPayload(className));
		}

		/**
		 * The stored text is the class name.
		 */
		public void writeToXml(AssetContext context, PrintWriter ps) {
			Payload<? extends Object> payload = getValue();
			if (payload instanceof SimpleObjectPayload) {
				String className = ((SimpleObjectPayload) payload).getClassName();
				if (className != null) {
					streamTagAndChild(ps, className, getTag());
				}
			} else {
				super.writeToXml(context, ps);
			}
		}
	}
}
