package com.obvelor.util.versioneddata.visitor;

import com.obvelor.util.versioneddata.ArrayedField;
import com.obvelor.util.versioneddata.BitFlag;
import com.obvelor.util.versioneddata.DataItem;
import com.obvelor.util.versioneddata.FixedField;
import com.obvelor.util.versioneddata.OptionalField;
import com.obvelor.util.versioneddata.OrdinalField;
import com.obvelor.util.versioneddata.PackedDecimalField;
import com.obvelor.util.versioneddata.PicXField;
import com.obvelor.util.versioneddata.SimpleField;
import com.obvelor.util.versioneddata.StringField;
import com.obvelor.util.versioneddata.Structure;
import com.obvelor.util.versioneddata.SwitchCaseItem;
import com.obvelor.util.versioneddata.VariableField;
import com.obvelor.util.versioneddata.ZStringField;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks an item and everything in it, handing each to the plugin with its path: the names from
 * the walk's start down to the item. Items of an array are named by their index; the item of an
 * optional field (when set) and of a switch take the name of that field in its place.
 */
public class DataItemVisitor {

    private final DataItemVisitorPlugin plugin;

    public DataItemVisitor(DataItemVisitorPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * @param path the path of the item's parent
     */
    public void visit(List<String> path, DataItem item) {
        List<String> p = new ArrayList<>(path);
        p.add(item.getName());
        if (item instanceof Structure) {
            plugin.startStructure(p, (Structure) item);
            for (DataItem child : ((Structure) item).getItems()) {
                visit(p, child);
            }
            plugin.endStructure(p, (Structure) item);
        } else if (item instanceof ArrayedField) {
            ArrayedField array = (ArrayedField) item;
            plugin.startArrayedField(p, array);
            for (int i = 0; i < array.getItemCount(); i++) {
                visit(p, array.getItem(i));
            }
            plugin.endArrayedField(p, array);
        } else if (item instanceof OptionalField) {
            OptionalField optional = (OptionalField) item;
            plugin.startOptionalField(p, optional);
            if (optional.getBoolean()) {
                visit(path, optional.getItem());
            }
            plugin.endOptionalField(p, optional);
        } else if (item instanceof SwitchCaseItem) {
            DataItem current = ((SwitchCaseItem) item).getItem();
            if (current != null) {
                visit(path, current);
            }
        } else if (item instanceof BitFlag) {
            plugin.visitBitFlag(p, (BitFlag) item);
        } else if (item instanceof OrdinalField.Boolean) {
            plugin.visitBoolean(p, (OrdinalField.Boolean) item);
        } else if (item instanceof OrdinalField.Byte) {
            plugin.visitByte(p, (OrdinalField.Byte) item);
        } else if (item instanceof OrdinalField.Short) {
            plugin.visitShort(p, (OrdinalField.Short) item);
        } else if (item instanceof OrdinalField.Integer) {
            plugin.visitInteger(p, (OrdinalField.Integer) item);
        } else if (item instanceof OrdinalField.Long) {
            plugin.visitLong(p, (OrdinalField.Long) item);
        } else if (item instanceof OrdinalField.Float) {
            plugin.visitFloat(p, (OrdinalField.Float) item);
        } else if (item instanceof OrdinalField.Double) {
            plugin.visitDouble(p, (OrdinalField.Double) item);
        } else if (item instanceof OrdinalField) {
            plugin.visitOrdinalField(p, (OrdinalField) item);
        } else if (item instanceof PicXField) {
            plugin.visitPicXField(p, (PicXField) item);
        } else if (item instanceof ZStringField) {
            plugin.visitZStringField(p, (ZStringField) item);
        } else if (item instanceof StringField) {
            plugin.visitStringField(p, (StringField) item);
        } else if (item instanceof FixedField) {
            plugin.visitFixedField(p, (FixedField) item);
        } else if (item instanceof VariableField) {
            plugin.visitVariableField(p, (VariableField) item);
        } else if (item instanceof PackedDecimalField) {
            plugin.visitPackedDecimal(p, (PackedDecimalField) item);
        } else if (item instanceof SimpleField) {
            plugin.visitSimpleField(p, (SimpleField) item);
        } else {
            plugin.visitDataItem(p, item);
        }
    }
}
