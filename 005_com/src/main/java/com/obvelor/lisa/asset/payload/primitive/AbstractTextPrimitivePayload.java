package com.obvelor.lisa.asset.payload.primitive;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.payload.editor.AbstractStringPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.ui.SimpleViewerPlugin;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.StrUtil;

/**
 * A primitive payload that holds its value (or null) and is edited as text.
 *
 * @param <C> the wrapper type of the value.
 */
public abstract class AbstractTextPrimitivePayload<C> extends AbstractPrimitivePayload<C> {

	private C value;

	protected AbstractTextPrimitivePayload() {
	}

	protected AbstractTextPrimitivePayload(C value) {
		this.value = value;
	}

	/**
	 * @return the value parsed from text.
	 * @throws LisaException when the text is no such value.
	 */
	protected abstract C parse(String text) throws LisaException;

	/**
	 * @return the object as a value, or null when it cannot be one.
	 */
	protected abstract C fromObject(Object object);

	/**
	 * @return the message telling that an object is no such value.
	 */
	protected abstract String getErrorMessage();

	public C getValue() {
		return value;
	}

	public void setValue(C value) {
		this.value = value;
	}

	protected void readFromXmlValue(AssetContext context, String text) throws LisaException {
		String trimmed = text.trim();
		value = parse(trimmed.isEmpty() && !text.isEmpty() ? text : trimmed);
	}

	/**
	 * Takes a value of the type (or one convertible to it), or the text of one.
	 */
	public String readFromObject(AssetContext context, Object object) {
		if (object instanceof AbstractTextPrimitivePayload<?>) {
			object = ((AbstractTextPrimitivePayload<?>) object).getValue();
		}
		if (object == null) {
			value = null;
			return null;
		}
		if (object instanceof String) {
			try {
				value = parse(((String) object).trim());
				return null;
			} catch (LisaException e) {
				return e.getMessage();
			}
		}
		C converted = fromObject(object);
		if (converted == null) {
			return getErrorMessage();
		}
		value = converted;
		return null;
	}

	public C createInstance(AssetContext context, ProgressCallback progress) throws LisaException {
		return value;
	}

	protected LisaException parseError(String text, Exception cause) {
		return new LisaException(getErrorMessage() + ": " + text, cause);
	}

	protected static String error(String key) {
		return ModuleAsset.resources.get(key, new String[0]);
	}

	public PayloadEditorPlugin getEditorPlugin(AssetContext context) {
		return new AbstractStringPlugin(context) {
			protected String getPayloadValue() {
				return value == null ? null : String.valueOf(value);
			}

			protected void setPayloadValue(String text) {
				if (StrUtil.isEmpty(text)) {
					value = null;
				} else {
					try {
						value = parse(text.trim());
					} catch (LisaException e) {
						// isEditorValid refuses such text before it is saved
					}
				}
			}

			protected boolean isPayloadEmpty() {
				return value == null;
			}

			public String isEditorValid() {
				String text = getText();
				if (!StrUtil.isEmpty(text)) {
					try {
						parse(text.trim());
					} catch (LisaException e) {
						return e.getMessage();
					}
				}
				return null;
			}
		};
	}

	public PayloadViewerPlugin getViewerPlugin(AssetContext context) {
		return new SimpleViewerPlugin(value == null ? null : String.valueOf(value));
	}

	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		AbstractTextPrimitivePayload<?> that = (AbstractTextPrimitivePayload<?>) o;
		return value != null ? value.equals(that.value) : that.value == null;
	}

	public int hashCode() {
		return value != null ? value.hashCode() : 0;
	}
}
