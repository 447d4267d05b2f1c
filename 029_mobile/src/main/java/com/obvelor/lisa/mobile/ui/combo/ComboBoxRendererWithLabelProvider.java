package com.obvelor.lisa.mobile.ui.combo;

import com.obvelor.lisa.mobile.ui.labels.LabelProvider;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * <p>
 * A combo box list cell renderer that takes a label provider to present values
 * in the list.
 * </p>
 * <p>
 * Additionally, this renderer also takes an optional marker to show separators
 * instead objects.
 * </p>
 *
 * @see ListCellRenderer
 * @see LabelProvider
 * @see com.obvelor.lisa.mobile.ui.dialogs.ComboWithDetailsSelectionDialog
 */
public class ComboBoxRendererWithLabelProvider<T> implements ListCellRenderer<T> {
    /**
     * When null, the value's own toString() is shown instead.
     */
    private LabelProvider<T> labelProvider;

    /** Renders the resulting text */
    private BasicComboBoxRenderer renderer = new BasicComboBoxRenderer();

    /** The component shown in place of the separator marker */
    private final JSeparator separator;

    /** Reuses an existing object to render this object as a separator */
    private final Object separatorMarker;

    /**
     * Creates a standard renderer with a label provider.
     */
    public ComboBoxRendererWithLabelProvider(LabelProvider<T> labelProvider) {
        this(labelProvider, null);
    }

    /**
     * Creates a standard renderer with a label provider that will keep a
     * defined separator marker object to render a separator instead.
     */
    public ComboBoxRendererWithLabelProvider(LabelProvider<T> labelProvider, Object separatorMarker) {
        this.labelProvider = labelProvider;
        this.separatorMarker = separatorMarker;
        // One separator component is shared by every list row that matches the marker.
        this.separator = new JSeparator(SwingConstants.HORIZONTAL);
    }

    /**
     * If there's a label provider, it is used to convert the given object into
     * a string. Otherwise, the object's {@link Object#toString()} will be used.
     *
     * @see ListCellRenderer#getListCellRendererComponent(JList, Object, int,
     *      boolean, boolean)
     */
    @SuppressWarnings("rawtypes")
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        // The marker check runs before any label lookup, so the marker object never reaches the
        // label provider. A null marker turns separators off. A match is decided by the marker's
        // equals().
        if ((this.separatorMarker != null) && this.separatorMarker.equals(value)) {
            return this.separator;
        }
        // The unchecked cast cannot fail by itself. A ClassCastException can only surface from
        // inside the label provider when the value is not really a T. In that case the value's
        // toString() is shown, and null stays null.
        try {
            @SuppressWarnings("unchecked")
            T cast = (T) value;
            value = (this.labelProvider == null ? value : this.labelProvider.getText(cast));
        } catch (ClassCastException e) {
            value = (value == null ? null : value.toString());
        }
        @SuppressWarnings("unchecked")
        Component result = this.renderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        return result;
    }
}
