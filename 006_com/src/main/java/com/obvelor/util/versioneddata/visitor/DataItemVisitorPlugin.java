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
import com.obvelor.util.versioneddata.VariableField;
import com.obvelor.util.versioneddata.ZStringField;

import java.util.List;

/**
 * Receives the items a {@link DataItemVisitor} walks through, each with its path of names.
 */
public interface DataItemVisitorPlugin {

    void startStructure(List<String> path, Structure item);

    void endStructure(List<String> path, Structure item);

    void startArrayedField(List<String> path, ArrayedField item);

    void endArrayedField(List<String> path, ArrayedField item);

    void startOptionalField(List<String> path, OptionalField item);

    void endOptionalField(List<String> path, OptionalField item);

    void visitBitFlag(List<String> path, BitFlag item);

    void visitBoolean(List<String> path, OrdinalField.Boolean item);

    void visitByte(List<String> path, OrdinalField.Byte item);

    void visitShort(List<String> path, OrdinalField.Short item);

    void visitInteger(List<String> path, OrdinalField.Integer item);

    void visitLong(List<String> path, OrdinalField.Long item);

    void visitFloat(List<String> path, OrdinalField.Float item);

    void visitDouble(List<String> path, OrdinalField.Double item);

    void visitOrdinalField(List<String> path, OrdinalField item);

    void visitPicXField(List<String> path, PicXField item);

    void visitZStringField(List<String> path, ZStringField item);

    void visitStringField(List<String> path, StringField item);

    void visitFixedField(List<String> path, FixedField item);

    void visitVariableField(List<String> path, VariableField item);

    void visitPackedDecimal(List<String> path, PackedDecimalField item);

    void visitSimpleField(List<String> path, SimpleField item);

    void visitDataItem(List<String> path, DataItem item);
}
