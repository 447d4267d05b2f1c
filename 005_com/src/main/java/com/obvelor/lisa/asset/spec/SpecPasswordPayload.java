/*
 * Describes a password string as a spec parameter: it reuses the encrypted payload spec with
 * "java.lang.String" as its type and PasswordStringPayload as its payload class, and replaces the
 * required-value check with a validator that accepts only non-empty strings.
 */
package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPluginState;
import com.obvelor.lisa.asset.payload.generic.PasswordStringPayload;
import com.obvelor.lisa.test.LisaException;

public class SpecPasswordPayload extends SpecEncryptedPayload {

    public SpecPasswordPayload() {
    }

    public SpecPasswordPayload(@NonNls String tag, String name, String label, String category) {
        super(tag, "java.lang.String", name, label, category, PasswordStringPayload.class);
    }

    /**
     * Builds through the four-argument constructor first, then applies the required flag with
     * setRequiresValue.
     */
    public SpecPasswordPayload(@NonNls String tag, String name, String label, String category, boolean isRequired) {
        this(tag, name, label, category);
        this.setRequiresValue(isRequired);
    }

    public SpecPasswordPayload(SpecPasswordPayload template) {
        super(template);
    }

    @Override
    public void setValueInstance(AssetContext context, Object value, Convertible.ConvertibleCallback callback) throws LisaException {
        super.setValueInstance(context, value, callback);
    }

    @Override
    protected SpecParameterValidator getRequiresValueValidator() {
        return REQUIRES_VALUE_VALIDATOR;
    }

    /**
     * Returns null to mean valid, otherwise a localized message: "secret" passes, while "", null
     * or a non-String value such as an Integer fail.
     */
    private static final SpecParameterValidator REQUIRES_VALUE_VALIDATOR = new SpecParameterValidator() {
        @Override
        public String isValueValid(SpecParameter<?, ?> specParameter, PayloadEditorPluginState plugin, Object value) {
            return value instanceof String && ((String)value).length() > 0 ? null : ModuleAsset.resources.get("autogen.asset.util.SpecPayload.str.1", new String[0]);
        }
    };
}
