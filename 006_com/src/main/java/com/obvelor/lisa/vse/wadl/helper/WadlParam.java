/*
 * Resolves one param to a concrete value for a single transaction and records whether that value
 * is fixed or variable. Variable values are wrapped in braces with a suffix for the transaction,
 * followed by the known candidate values.
 */
package com.obvelor.lisa.vse.wadl.helper;

import com.obvelor.lisa.vse.wadl.parser.core.OptionNode;
import com.obvelor.lisa.vse.wadl.parser.core.ParamNode;
import com.obvelor.lisa.vse.wadl.parser.impl.ParamNodeImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Simplified WADL param representation
 */
public class WadlParam {

    private String mName;
    private String mValue;
    private boolean mFixedValue;

    public WadlParam(ParamNode paramNode, int reqIndex, int rspIndex, String rspMediaType) {
        mName = paramNode.getName();

        // Precedence is a non-empty fixed value, then an option whose media type equals the
        // response media type, then a header default, then the param name as a variable
        // placeholder.
        if (paramNode.getFixedValue() != null && !paramNode.getFixedValue().isEmpty()) {
            mValue = paramNode.getFixedValue();
            mFixedValue = true;
            return;
        }

        String defaultValue = null;
        if (paramNode.getDefaultValue() != null && !paramNode.getDefaultValue().isEmpty()) {
            defaultValue = paramNode.getDefaultValue();
        }

        List<String> optionValues = new ArrayList<>();
        for (OptionNode option : paramNode.getAllOptions()) {
            // Options with empty values are ignored, and an option equal to the default is left
            // out of the list so that the default appears only once.
            if (option.getValue() == null || option.getValue().isEmpty()) {
                continue;
            }
            // A null rspMediaType never matches, as happens for response headers.
            if (option.getMediaType() != null && !option.getMediaType().isEmpty() && option.getMediaType().equals(rspMediaType)) {
                mValue = option.getValue();
                mFixedValue = true;
                return;
            }
            if (!option.getValue().equals(defaultValue)) {
                optionValues.add(option.getValue());
            }
        }

        if (paramNode.getStyle() != null && paramNode.getStyle().equals(ParamNodeImpl.HEADER_STYLE) && defaultValue != null) {
            mValue = defaultValue;
            mFixedValue = true;
        } else if (paramNode.getName() != null && !paramNode.getName().isEmpty()) {
            mValue = paramNode.getName();
            mFixedValue = false;
        } else {
            // A param with neither a name nor a usable value gets this literal placeholder, marked
            // fixed so it is never wrapped in braces.
            mValue = "<NO_NAME>";
            mFixedValue = true;
        }

        if (!mFixedValue) {
            // This is a variable parameter, so add some extras for coverage
            StringBuilder value = new StringBuilder("{");
            value.append(mValue);
            // Suffix examples for the name "id": reqIndex 0 with rspIndex 0 gives "{id", rspIndex
            // 2 gives "{id_2", and reqIndex 1 with rspIndex 0 gives "{id_1.0".
            if (reqIndex == 0) {
                if (rspIndex > 0) {
                    value.append('_').append(rspIndex);
                }
            } else {
                value.append('_').append(reqIndex).append('.').append(rspIndex);
            }
            // With default "5" and options "5" and "7", the first transaction yields "{id;5;7}".
            if (defaultValue != null) {
                value.append(';').append(defaultValue);
            }
            for (String optionValue : optionValues) {
                value.append(';').append(optionValue);
            }
            value.append('}');
            mValue = value.toString();
        }
    }

    public String getName() { return mName; }

    public String getValue() { return mValue; }

    public boolean isFixedValue() { return mFixedValue; }
}
