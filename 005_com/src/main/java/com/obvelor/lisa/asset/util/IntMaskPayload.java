/*
 * Combines a list of per-bit integer payloads into one integer by OR-ing their values, and splits
 * an integer back across them by matching and clearing bits. The constructor stores metadata
 * clones of the given payloads. createInstance folds them into a value, and readFromObject walks
 * them in list order, each claiming bits that are then removed from the remaining target. String
 * and IntegerPayload conversions go through these two methods, while the JSON schema, write and
 * read methods map each sub-payload to one object property under its tag.
 */
package com.obvelor.lisa.asset.util;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ConversionCanceledException;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.payload.AbstractSpecPayload;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.primitive.IntegerPayload;
import com.obvelor.lisa.asset.service.IReadFromJson;
import com.obvelor.lisa.asset.spec.FieldValueSpec;
import com.obvelor.lisa.asset.spec.SpecEnumPayload;
import com.obvelor.lisa.asset.spec.SpecIntMaskPayload;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.ui.MutableGridManager;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;
import com.obvelor.lisa.test.LisaException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class IntMaskPayload extends AbstractSpecPayload<Integer> implements IReadFromJson {
    private static final Log logger = LogFactory.getLog(IntMaskPayload.class);
    /**
     * Bit payloads in the order they claim bits; the same list is handed out by
     * createSpecParameterList.
     */
    private final List<SpecPayload<Integer>> specPayloadList;

    /**
     * Create a bitmask payload out of a list of payloads that correspond
     * to the individual elements of the bitmask.  Note that when this payload
     * is cloned, it deep-clones the list of payloads.
     *
     * @param specPayloadList list of payloads corresponding to the individual bits
     * of the mask.
     */
    public IntMaskPayload(List<? extends SpecPayload<Integer>> specPayloadList) {
        this.specPayloadList = new ArrayList<SpecPayload<Integer>>(specPayloadList.size());
        for (SpecPayload<Integer> specPayload : specPayloadList) {
            // Entries are stored through cloneMetaData rather than as given, and deepClone passes
            // the current list back through here.
            this.specPayloadList.add(specPayload.cloneMetaData());
        }
    }

    public String getType() {
        return "java.lang.Integer";
    }

    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        return specPayloadList;
    }

    public Payload<Integer> deepClone() {
        // Rebuilding through the constructor gives the clone its own metadata clones of each bit
        // payload before copyTo is applied.
        return copyTo(new IntMaskPayload(specPayloadList));
    }

    public Object writeToObject(AssetContext context, String desiredType, Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
        // Only a String target is handled here, as the decimal text of the combined value; every
        // other type goes to the superclass.
        if ("java.lang.String".equals(desiredType)) {
            try {
                return createInstance(context, null).toString();
            } catch (LisaException e) {
                // A bit payload holding a non-Integer value lands here: the callback either
                // cancels the conversion or lets it yield null.
                if (callback.shouldCancel(context, this, e.getMessage())) {
                    throw new ConversionCanceledException(e.getMessage());
                } else {
                    return null;
                }
            }
        }
        return super.writeToObject(context, desiredType, callback);
    }

    public String readFromObject(AssetContext context, Object originalValue, Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
        if (originalValue instanceof String) {
            String s = (String) originalValue;
            // The string is parsed as decimal and spread across the bit payloads before the
            // superclass sees it; any error text returned by this call is dropped, and a
            // non-numeric string makes parseInt throw NumberFormatException.
            readFromObject(context, Integer.parseInt(s));
        }
        return super.readFromObject(context, originalValue, callback);
    }

    public Integer createInstance(AssetContext context, ProgressCallback eventHandler) throws LisaException {
        // Starting at 0 means an empty list, or payloads that all hold null, yield 0.
        int value = 0;
        for (SpecParameter<?, ?> specParameter : getSpecParameters()) {
            final Object innerValue = ((SpecPayload<?>) specParameter).getValueInstance(context);
            if (innerValue instanceof Integer) {
                // OR merges overlapping bits, so payloads holding 3 and 6 give 7.
                value |= (Integer) innerValue;
            } else if (innerValue != null) {
                // One non-Integer value aborts the whole combination.
                throw new LisaException(ModuleAsset.resources.get("payload.err.integer", new String[0]), null);
            }
        }

        return value;
    }

    public String readFromObject(AssetContext context, Object originalValue) {
        // Strict form: bits that no payload claims make the read fail.
        return readFromObject(context, originalValue, false);
    }

    public String readFromObject(AssetContext context, Object originalValue, boolean trimBits) {
        // Returns null on success or an error message; a non-Integer input leaves every payload
        // untouched.
        if (!(originalValue instanceof Integer)) {
            return ModuleAsset.resources.get("payload.err.integer", new String[0]);
        }
        int targetValue = (Integer) originalValue;

        for (SpecParameter<?, ?> specParameter : getSpecParameters()) {
            try {
                // An enum spec takes the first nonzero field value whose bits are all set in the
                // remainder; with remaining 0b1011 and values 4 then 2, 4 is skipped and 2 is set
                // and cleared, leaving 0b1001. If nothing matches, the enum keeps its old value.
                if (specParameter instanceof SpecEnumPayload.IntSpec) {
                    final List<? extends FieldValueSpec<? extends Integer>> fieldValues = ((SpecEnumPayload.IntSpec) specParameter).getFieldValues();
                    for (FieldValueSpec<? extends Integer> fieldValue : fieldValues) {
                        final int v = fieldValue.getValue();
                        // Excluding zero matters because 0 would match every target and claim
                        // nothing.
                        if (v != 0 && (v & targetValue) == v) {
                            ((SpecEnumPayload.IntSpec) specParameter).setValueInstance(context, v);
                            targetValue &= ~v;
                            break;
                        }
                    }
                } else if (specParameter instanceof SpecIntMaskPayload) {
                    // A nested mask reads the remainder with trimBits true, so bits it cannot
                    // place are not an error here; only the value it ends up holding is cleared
                    // from the target.
                    final IntMaskPayload intMaskPayload = ((SpecIntMaskPayload) specParameter).createIntMaskPayload();
                    intMaskPayload.readFromObject(context, targetValue, true);
                    ((SpecIntMaskPayload) specParameter).setValue(intMaskPayload);
                    targetValue &= ~((SpecPayload<Integer>) specParameter).getValueInstance(context);
                } else {
                    ((SpecPayload<Integer>) specParameter).setValueInstance(context, targetValue);
                    targetValue &= ~((SpecPayload<Integer>) specParameter).getValueInstance(context);
                }
            } catch (LisaException e) {
                // The first failure stops the walk; payloads already visited keep the values just
                // set.
                return e.getMessage();
            }
        }

        // Leftover bits fail the strict read: target 9 with the only payload claiming 1 leaves 8
        // and returns the invalid-value message.
        if (targetValue != 0 && !trimBits) {
            return ModuleAsset.resources.get("asset.util.invalid.value", new String[0]);
        }

        return null;
    }

    public String copyParametersTo(AssetContext context, Payload<?> destPayload, Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
        // An IntegerPayload destination receives the combined value directly; a failure is logged
        // at debug level and returned as a message rather than thrown.
        if (destPayload instanceof IntegerPayload) {
            try {
                ((IntegerPayload) destPayload).setValue(createInstance(context, null));
                return null;
            } catch (LisaException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(e.getMessage(), e);
                }
                return e.getMessage();
            }
        }
        return super.copyParametersTo(context, destPayload, callback);
    }

    public String copyParametersFrom(AssetContext context, Payload<?> originalPayload, Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
        if (originalPayload instanceof IntegerPayload) {
            // An IntegerPayload source has its number split with the strict read, returning its
            // message or null.
            return readFromObject(context, ((IntegerPayload) originalPayload).getNumber());
        }
        return super.copyParametersFrom(context, originalPayload, callback);
    }

    /**
     * Returns the editor plugin that shows the individual bit payloads.
     */
    protected PayloadEditorPlugin getEditorPlugin(AssetContext context, boolean readOnly) {
        // The anonymous subclass only delegates addToGrid to the superclass.
        return new SpecPayloadEditorPluginImpl(context, this, readOnly) {
            public void addToGrid(MutableGridManager props) {
                super.addToGrid(props);
            }
        };
    }

    /**
     * Get the schema representation of this payload object.
     * The bits each map directly to their individual payloads.
     */
    public JSONObject getJsonSchema() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("title", "Selection");
        jo.put("description", "Selects the pieces of a bitmask individually.");
        jo.put("type", "object");

        JSONObject propsJo = new JSONObject();

        // Each bit payload's schema becomes a property named by its tag; two payloads sharing a
        // tag leave only the last one's schema.
        for (SpecPayload<Integer> integerSpecPayload : specPayloadList) {
            final JSONObject subJo = integerSpecPayload.getJsonSchema();
            propsJo.put(integerSpecPayload.getTag(), subJo);
        }

        jo.put("properties", propsJo);

        return jo;
    }

    /**
     * Called to write the value of this payload to a JSONObject.
     * The format of the json corresponds to the format defined in the schema.
     */
    public JSONObject writeToJson() throws LisaException, JSONException {
        JSONObject jo = new JSONObject();
        for (SpecPayload<Integer> integerSpecPayload : specPayloadList) {
            // Values are keyed by the same tags as the schema, so duplicate tags keep only the
            // last payload's value.
            jo.put(integerSpecPayload.getTag(), integerSpecPayload.writeToJsonObject());
        }
        return jo;
    }

    /**
     * Reads the values of the individual bit payloads from a JSONObject.
     * The format of the json corresponds to the format defined in the schema.
     *
     * @param jsonObject the object to read the properties from
     */
    public void readFromJson(JSONObject jsonObject) throws LisaException, JSONException {
        for (SpecPayload<Integer> integerSpecPayload : specPayloadList) {
            // Tags absent from the JSON are skipped, leaving those payloads unchanged, so partial
            // input updates only the listed bits.
            final Object subJo = jsonObject.opt(integerSpecPayload.getTag());
            if (subJo != null) {
                integerSpecPayload.readFromJsonObject(subJo);
            }
        }
    }

}
