package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ConversionCanceledException;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.RefPayload;
import com.obvelor.lisa.asset.payload.editor.AbstractVariableCompactEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.primitive.IntegerPayload;
import com.obvelor.lisa.asset.util.AbstractSpecImpl;
import com.obvelor.lisa.asset.util.IntMaskPayload;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Spec for an integer that can be edited either as a mask built from the part specs in
 * specPayloadList or as a plain integer or reference.
 */
public class SpecIntMaskPayload extends SpecPayload<Integer> {

    private static final Log logger = LogFactory.getLog(SpecIntMaskPayload.class);

    @NonNls
    private static final String TAG_INTMASK = "IntMask";

    /**
     * The three editor modes. The editor plugin compares specs by identity, so these singletons
     * must be the instances in SPEC_LIST.
     */
    private static final Spec NORMAL_SPEC = new AbstractSpecImpl(ModuleAsset.resources.get("autogen.asset.spec.SpecEnumPayload.str.0", new String[0]),
                    ModuleAsset.resources.get("autogen.asset.spec.SpecIntMaskPayload.str.0", new String[0]),
                    Spec.CATEGORY_BASIC);
    private static final Spec DIRECT_SPEC = new AbstractSpecImpl(ModuleAsset.resources.get("autogen.asset.spec.SpecEnumPayload.str.2", new String[0]),
                    ModuleAsset.resources.get("autogen.asset.spec.SpecEnumPayload.str.3", new String[0]),
                CATEGORY_BASIC);
    private static final Spec REF_SPEC = new AbstractSpecImpl(ModuleAsset.resources.get("autogen.asset.spec.SpecEnumPayload.str.4", new String[0]),
                    ModuleAsset.resources.get("autogen.asset.spec.SpecEnumPayload.str.5", new String[0]),
                CATEGORY_BASIC);
    private static final List<Spec> SPEC_LIST = Arrays.asList(NORMAL_SPEC, DIRECT_SPEC, REF_SPEC);

    private final List<? extends SpecPayload<Integer>> specPayloadList;

    @SafeVarargs
    public SpecIntMaskPayload(@NonNls String tag,
                              String name, String description, String category,
                              boolean required,
                              FieldValueSpec<? extends Integer> defaultValue,
                              SpecPayload<?>... specPayloadList) {
        super(tag, Integer.class.getName(), name, description, category, required, IntegerPayload.class, defaultValue);
        // Arrays.asList wraps the varargs array without copying it, so the list is fixed-size and
        // shares that array.
        this.specPayloadList = (List) Arrays.asList(specPayloadList);
    }

    public SpecIntMaskPayload(SpecIntMaskPayload template) {
        super(template);
        // The copy shares the same list of part specs as the template.
        this.specPayloadList = template.specPayloadList;
    }

    @Override
    public PayloadEditorPlugin getEditorPlugin(final AssetContext context) {
        // A stored plain IntegerPayload is offered in mask form when it can be split into the part
        // specs. A null result from copyParametersFrom means the copy worked. Otherwise the plain
        // payload is kept.
        Payload<? extends Integer> payload = getOrPopulateValue(context, false);
        if (payload instanceof IntegerPayload) {
            try {
                IntMaskPayload intMaskPayload = createIntMaskPayload();
                if (intMaskPayload.copyParametersFrom(context, payload, Convertible.DEFAULT_CALLBACK) == null) {
                    payload = intMaskPayload;
                }
            } catch (ConversionCanceledException e) {
                // We tried. It doesn't work.
            }
        }
        // The starting mode follows the kind of payload: reference, mask, or anything else as a
        // direct value.
        Spec spec = (payload instanceof RefPayload ? REF_SPEC : (payload instanceof IntMaskPayload ? NORMAL_SPEC : DIRECT_SPEC));
        return new AbstractVariableCompactEditorPlugin<Integer>(context, SPEC_LIST, this, payload, spec) {
            @Override
            protected Payload<? extends Integer> createPayload(AssetContext ctxt,
                                                               Spec spec) throws LisaException {
                // A REF_SPEC choice gives an empty reference, NORMAL_SPEC a fresh mask, and any
                // other spec the default payload.
                if (spec == REF_SPEC) {
                    return new RefPayload<Integer>(SpecIntMaskPayload.this.getType());
                }
                if (spec == NORMAL_SPEC) {
                    return createIntMaskPayload();
                }
                return SpecIntMaskPayload.this.createDefaultPayload();
            }

            @Override
            protected PayloadEditorPlugin createEditorPlugin(AssetContext ctxt,
                                                             Payload<? extends Integer> payload,
                                                             Spec spec) {
                return payload.getEditorPlugin(ctxt);
            }

            @Override
            protected Payload<? extends Integer> updatePayload(AssetContext ctxt,
                                                               Payload<? extends Integer> payload,
                                                               PayloadEditorPlugin editor,
                                                               Spec spec) {
                // The editor writes its state into the payload object it holds, so the same
                // payload is returned.
                editor.updatePayload();
                return payload;
            }

            @Override
            protected void savePayload(AssetContext ctxt,
                                       SpecPayload<Integer> specPayload,
                                       Payload<? extends Integer> payload) {
                if (payload instanceof IntMaskPayload) {
                    // A mask must stay a mask when any part is a reference or an enum with no
                    // value chosen, since neither can be turned into a fixed number yet.
                    boolean requireMask = false;
                    for (SpecParameter<?, ?> specParam : ((IntMaskPayload) payload).getSpecParameters()) {
                        if (specParam.getValue() instanceof RefPayload<?>) {
                            requireMask = true;
                        } else if ((specParam instanceof SpecEnumPayload)
                                   && (((SpecEnumPayload) specParam).getCurrentValueSpec() == null)) {
                            requireMask = true;
                        }
                    }
                    if (!requireMask) {
                        // If the payload can be converted to a nice and concrete IntegerPayload, then it should.
                        try {
                            // When every part is concrete, the mask is stored as a plain
                            // IntegerPayload. If that conversion fails, the mask itself is stored
                            // instead.
                            payload = new IntegerPayload(((IntMaskPayload) payload).createInstance(ctxt, null));
                        } catch (LisaException e) {
                            // We tried. It doesn't work.
                            if (logger.isDebugEnabled()) {
                                logger.debug(e.getMessage(), e);
                            }
                        }
                    }
                }
                specPayload.setValue(payload);
            }
        };
    }

    public IntMaskPayload createIntMaskPayload() {
        return new IntMaskPayload(this.specPayloadList);
    }

    @Override
    public void writeToXml(AssetContext ctxt, PrintWriter ps) {
        Payload<? extends Integer> valuePayload = getValue();
        // Only a mask value is wrapped in an IntMask element. Every other value uses the parent's
        // format, and readFromXml tells the two apart by whether that element is present.
        if (valuePayload instanceof IntMaskPayload) {
            XMLUtils.streamOpenTag(ps, TAG_INTMASK);
            valuePayload.writeToXml(ctxt, ps);
            XMLUtils.streamCloseTag(ps, TAG_INTMASK);
        } else {
            super.writeToXml(ctxt, ps);
        }
    }

    @Override
    public void readFromXml(AssetContext ctxt, Element elmt) throws LisaException {
        Element tagElmt = XMLUtils.findChildElement(elmt, TAG_INTMASK);
        if (tagElmt != null) {
            IntMaskPayload intMaskPayload = createIntMaskPayload();
            intMaskPayload.readFromXml(ctxt, tagElmt);
            setValue(intMaskPayload);
        } else {
            super.readFromXml(ctxt, elmt);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // These add no behavior of their own; equality and hash come from the parent.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
