package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.RefPayload;
import com.obvelor.lisa.asset.payload.editor.AbstractEditorPluginState;
import com.obvelor.lisa.asset.payload.editor.AbstractVariableCompactEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.lisa.asset.payload.primitive.BooleanPayload;
import com.obvelor.lisa.asset.payload.primitive.IntegerPayload;
import com.obvelor.lisa.asset.ui.SimpleViewerPlugin;
import com.obvelor.lisa.asset.util.AbstractSpecImpl;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.test.LisaException;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;

/**
 * A parameter whose value is normally one of a fixed list of values ({@link FieldValueSpec}s).
 * The editor offers the list, a directly entered value, or a property reference.
 *
 * @param <T> the type of the live value.
 */
public class SpecEnumPayload<T> extends SpecSimplePayload<T> {

	private static final Spec NORMAL_SPEC = new AbstractSpecImpl(
			ModuleAsset.resources.get("autogen.asset.spec.SpecEnumPayload.str.0", new String[0]),
			ModuleAsset.resources.get("autogen.asset.spec.SpecEnumPayload.str.1", new String[0]),
			CATEGORY_BASIC);
	private static final Spec DIRECT_SPEC = new AbstractSpecImpl(
			ModuleAsset.resources.get("autogen.asset.spec.SpecEnumPayload.str.2", new String[0]),
			ModuleAsset.resources.get("autogen.asset.spec.SpecEnumPayload.str.3", new String[0]),
			CATEGORY_BASIC);
	private static final Spec REF_SPEC = new AbstractSpecImpl(
			ModuleAsset.resources.get("autogen.asset.spec.SpecEnumPayload.str.4", new String[0]),
			ModuleAsset.resources.get("autogen.asset.spec.SpecEnumPayload.str.5", new String[0]),
			CATEGORY_BASIC);
	private static final List<Spec> SPEC_LIST = Arrays.asList(NORMAL_SPEC, DIRECT_SPEC, REF_SPEC);

	private List<? extends FieldValueSpec<? extends T>> fieldValues;

	/**
	 * Used by reflection.
	 */
	public SpecEnumPayload() {
	}

	public SpecEnumPayload(SpecEnumPayload<T> template) {
		super(template);
		this.fieldValues = template.fieldValues;
	}

	/**
	 * @param fieldValues the values offered; the first one is the default when no other default
	 *            is given.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public SpecEnumPayload(@NonNls String tag, @NonNls String type, String name, String description, String category,
			boolean requiresValue, Class<? extends Payload<? extends T>> defaultPayloadClass,
			@Nullable FieldValueSpec<? extends T> defaultValue, List<? extends FieldValueSpec> fieldValues) {
		super(tag, type, name, description, category, requiresValue, defaultPayloadClass,
				defaultValue != null || fieldValues.isEmpty() ? defaultValue : (FieldValueSpec<? extends T>) fieldValues.get(0));
		this.fieldValues = Collections.unmodifiableList(new ArrayList<FieldValueSpec<? extends T>>((List) fieldValues));
	}

	/**
	 * @return the values offered.
	 */
	public List<? extends FieldValueSpec<? extends T>> getFieldValues() {
		return fieldValues;
	}

	public void copyMetaDataTo(SpecPayload<T> spec) {
		super.copyMetaDataTo(spec);
		if (spec instanceof SpecEnumPayload<?>) {
			((SpecEnumPayload<T>) spec).fieldValues = fieldValues;
		}
	}

	/**
	 * @return the offered value the current value equals, or null when the value is a reference,
	 *         unset, or not in the list.
	 */
	public FieldValueSpec<? extends T> getCurrentValueSpec() {
		Payload<? extends T> payload = getValue();
		if (payload == null || payload instanceof RefPayload<?>) {
			return null;
		}
		Object current;
		try {
			current = payload.createInstance(null, null);
		} catch (LisaException e) {
			return null;
		}
		for (FieldValueSpec<? extends T> fieldValue : fieldValues) {
			Object value = fieldValue.getValue();
			if (value == null ? current == null : value.equals(current)) {
				return fieldValue;
			}
		}
		return null;
	}

	public PayloadViewerPlugin getViewerPlugin(AssetContext context) {
		FieldValueSpec<? extends T> current = getCurrentValueSpec();
		if (current != null) {
			return new SimpleViewerPlugin(current.getName());
		}
		return super.getViewerPlugin(context);
	}

	/**
	 * Offers the list, a directly entered value or a reference; the mode shown first follows the
	 * current value.
	 */
	public PayloadEditorPlugin getEditorPlugin(AssetContext context) {
		Payload<? extends T> payload = getOrPopulateValue(context, false);
		Spec spec;
		if (payload instanceof RefPayload<?>) {
			spec = REF_SPEC;
		} else if (payload == null || payload.equals(getDefaultPayloadValue(context)) || getCurrentValueSpec() != null) {
			spec = NORMAL_SPEC;
		} else {
			spec = DIRECT_SPEC;
		}
		return new AbstractVariableCompactEditorPlugin<T>(context, SPEC_LIST, this, payload, spec) {
			protected Payload<? extends T> createPayload(AssetContext ctxt, Spec spec) throws LisaException {
				if (spec == REF_SPEC) {
					return new RefPayload<T>(SpecEnumPayload.this.getType());
				}
				return SpecEnumPayload.this.getDefaultPayloadValue(ctxt);
			}

			protected PayloadEditorPlugin createEditorPlugin(AssetContext ctxt, Payload<? extends T> payload, Spec spec) {
				if (spec == NORMAL_SPEC) {
					return new FieldValuePlugin(ctxt, payload);
				}
				return payload.getEditorPlugin(ctxt);
			}

			protected Payload<? extends T> updatePayload(AssetContext ctxt, Payload<? extends T> payload,
					PayloadEditorPlugin editor, Spec spec) {
				editor.updatePayload();
				return payload;
			}

			protected void savePayload(AssetContext ctxt, SpecPayload<T> specPayload, Payload<? extends T> payload) {
				specPayload.setValue(payload);
			}
		};
	}

	/**
	 * Chooses one of the offered values in a combo box and reads it into the payload.
	 */
	private class FieldValuePlugin extends AbstractEditorPluginState {

		private final Payload<? extends T> payload;

		private JComboBox<FieldValueSpec<? extends T>> combo;

		FieldValuePlugin(AssetContext context, Payload<? extends T> payload) {
			super(context);
			this.payload = payload;
		}

		protected JComponent getComponent() {
			if (combo == null) {
				combo = new JComboBox<FieldValueSpec<? extends T>>();
				FieldValueSpec<? extends T> current = getCurrentValueSpecOf(payload);
				if (current == null && !isRequiresValue()) {
					combo.addItem(null);
				}
				for (FieldValueSpec<? extends T> fieldValue : fieldValues) {
					combo.addItem(fieldValue);
				}
				combo.setSelectedItem(current);
				combo.setRenderer(new DefaultListCellRenderer() {
					public Component getListCellRendererComponent(JList<?> list, Object value, int index,
							boolean isSelected, boolean cellHasFocus) {
						Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
						if (value instanceof FieldValueSpec<?>) {
							setText(((FieldValueSpec<?>) value).getName());
							setToolTipText(((FieldValueSpec<?>) value).getDescription());
						} else {
							setText(" ");
						}
						return c;
					}
				});
			}
			return combo;
		}

		protected void registerFireChange() {
			combo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					fireChange();
				}
			});
		}

		public Object getValue() {
			getComponent();
			Object selected = combo.getSelectedItem();
			return selected instanceof FieldValueSpec<?> ? ((FieldValueSpec<?>) selected).getValue() : null;
		}

		public boolean hasChanged() {
			return combo != null && combo.getSelectedItem() != getCurrentValueSpecOf(payload);
		}

		public void updatePayload() {
			if (combo == null) {
				return;
			}
			Object selected = combo.getSelectedItem();
			payload.readFromObject(assetContext, selected instanceof FieldValueSpec<?> ? ((FieldValueSpec<?>) selected).getValue() : null);
		}
	}

	private FieldValueSpec<? extends T> getCurrentValueSpecOf(Payload<? extends T> payload) {
		Payload<? extends T> saved = getValue();
		setValue(payload);
		try {
			return getCurrentValueSpec();
		} finally {
			setValue(saved);
		}
	}

	// ---------------------------------------------------------------- the enumerated types

	/** An Integer chosen from a list, or a single flag value (set or 0). */
	public static class IntSpec extends SpecEnumPayload<Integer> {
		public IntSpec() {
		}

		public IntSpec(IntSpec template) {
			super(template);
		}

		public IntSpec(@NonNls String tag, String name, String description, String category,
				@SuppressWarnings("rawtypes") List<? extends FieldValueSpec> fieldValues) {
			this(tag, name, description, category, fieldValues, false);
		}

		public IntSpec(@NonNls String tag, String name, String description, String category,
				@SuppressWarnings("rawtypes") List<? extends FieldValueSpec> fieldValues, boolean requiresValue) {
			super(tag, IntegerPayload.TYPE, name, description, category, requiresValue, IntegerPayload.class, null, fieldValues);
		}

		/**
		 * A flag: the value is either 0 or the value of the field value spec.
		 */
		@SuppressWarnings({ "rawtypes", "unchecked" })
		public IntSpec(@NonNls String tag, String name, String description, String category, FieldValueSpec value) {
			this(tag, name, description, category, Arrays.asList(
					new FieldValueSpecImpl<Integer>(ModuleAsset.resources.get("asset.ui.AssetSelector.none"), description, Integer.valueOf(0)),
					value), true);
		}

		/**
		 * A flag: the value is either 0 or the given value.
		 */
		public IntSpec(@NonNls String tag, String name, String description, String category, int value) {
			this(tag, name, description, category, Arrays.asList(
					new FieldValueSpecImpl<Integer>(ModuleAsset.resources.get("asset.ui.AssetSelector.none"), description, Integer.valueOf(0)),
					new FieldValueSpecImpl<Integer>(name, description, Integer.valueOf(value))), true);
		}
	}

	/** A Boolean chosen from a list. */
	public static class BooleanSpec extends SpecEnumPayload<Boolean> {
		public BooleanSpec() {
		}

		public BooleanSpec(BooleanSpec template) {
			super(template);
		}

		public BooleanSpec(@NonNls String tag, String name, String description, String category,
				@SuppressWarnings("rawtypes") List<? extends FieldValueSpec> fieldValues) {
			super(tag, BooleanPayload.TYPE, name, description, category, false, BooleanPayload.class, null, fieldValues);
		}
	}

	/** A String chosen from a list. */
	public static class StringSpec extends SpecEnumPayload<String> {
		public StringSpec() {
		}

		public StringSpec(StringSpec template) {
			super(template);
		}

		public StringSpec(@NonNls String tag, String name, String description, String category,
				@SuppressWarnings("rawtypes") List<? extends FieldValueSpec> fieldValues) {
			super(tag, StringPayload.TYPE, name, description, category, false, StringPayload.class, null, fieldValues);
		}
	}
}
