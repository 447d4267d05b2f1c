package com.obvelor.util.versioneddata;

/**
 * A packed decimal number (COBOL COMP-3) of a fixed number of bytes: two digits a byte, the last
 * half byte being the sign (D for negative).
 */
public class PackedDecimalField extends SimpleField {

    public PackedDecimalField(String name, int size) {
        super(name, size);
    }

    @Override
    public String getString() {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < data.length * 2 - 1; i++) {
            digits.append((data[i / 2] >> (i % 2 == 0 ? 4 : 0)) & 0x0F);
        }
        String value = digits.toString().replaceFirst("^0+(?=.)", "");
        return data.length > 0 && (data[data.length - 1] & 0x0F) == 0x0D ? "-" + value : value;
    }
}
