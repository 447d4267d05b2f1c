package com.obvelor.lisa.vse.stateful.protocol.edi;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.protocol.edi.EDIUtils.EdiType;

import org.w3c.dom.Element;

/**
 * 
 * Handles EDI payload types. This is actually designed just to affect String
 * based payload types. This is in line with the thought of EDI representing a
 * text-based data stored in a String.
 * 
 * Concrete definition for an EDI payload. This is a subclass of
 * {@link StringPayload} but defines its own local editor.
 */
@PayloadClass(tag = EDIPayload.TAG,
              type = "java.lang.String",
              usages = {PayloadClassUsage.AUTODETECT, PayloadClassUsage.SELECT_TOP},
              searchThisBefore = "com.obvelor.lisa.asset.payload.generic.StringPayload",
              categoryI18N = "com.obvelor.lisa.vse.ModuleVSE#payload.category.edi",
              typeI18N = "com.obvelor.lisa.vse.ModuleVSE#payload.type.edi",
              classI18N = "com.obvelor.lisa.vse.ModuleVSE#payload.class.edi",
              descriptionI18N = "com.obvelor.lisa.vse.ModuleVSE#payload.desc.edi")
public class EDIPayload extends StringPayload
{
    @NonNls
    public static final String TAG      = "EDIString";

    /**
     * Internally holds the type of EDI payload as initialized based on the
     * incoming EDI
     */
    private EdiType            ediType  = null;

    /**
     * Empty Constructor.
     */
    public EDIPayload()
    {
    }

    /**
     * Constructor initialized with string
     */
    public EDIPayload(String string)
    {
        super(string);
    }

    @Override
    public Payload<String> deepClone()
    {
        // copyTo is given a new EDIPayload so the clone keeps this class and its custom editor.
        return copyTo(new EDIPayload());
    }

    @Override
    public void readFromXml(AssetContext context,
                            Element node) throws LisaException
    {
        super.readFromXml(context, node);
        /* detect the EDI type from the loaded string */
        setEdiType(EDIUtils.looksLikeEDI(getString()));
    }

    /**
     * Initializes the String payload with a String object. Strings that
     * {@link EDIUtils#looksLikeEDI(String)} does not recognize as EDI are
     * rejected with an error message.
     */
    public String readFromObject(AssetContext context,
                                 Object object)
    {
        // An EDIPayload source is unwrapped to its string so it passes through the same EDI check.
        if (object instanceof EDIPayload)
            object = ((EDIPayload) object).getString();
        
        if (object == null || object instanceof String) {
            String str = (String) object;
            // Null is accepted and clears the payload. A non-null string must be recognised as X12
            // or HL7, otherwise the value is left unchanged.
            EdiType type = str == null ? null : EDIUtils.looksLikeEDI(str);
            if (str == null || type != EdiType.NON_EDI) {
                setString((String) object);
                setEdiType(type);
                return null;
            }
        }
        // A non-null return is the error message for the caller; null means success.
        return ModuleVSE.resources.get("payload.err.edi");
    }

    /**
     * returns our custom editor for the EDI type.
     */
    public PayloadEditorPlugin getEditorPlugin(AssetContext assetContext)
    {
        return new EDIPlugin(assetContext, this);
    }

    /**
     * returns a descriptive String. String can be null!
     */
    @Override
    public String toString()
    {
        // Long values are cut to 25 characters plus "..." for display, so a 40-character string
        // shows its first 25.
        return getString() == null ? ModuleAsset.resources.get("autogen.asset.AssetUtils.str.1") : (getString().length() > 25 ? getString().substring(0,
                                                                                                                                                  25) + "..." : getString());
    }

    public EdiType getEdiType()
    {
        return ediType;
    }

    public void setEdiType(EdiType ediType)
    {
        this.ediType = ediType;
    }

    // These only delegate to the superclass, so ediType plays no part in equality.
    @Override
    public boolean equals(Object o)
    {
        return super.equals(o);
    }

    @Override
    public int hashCode()
    {
        return super.hashCode();
    }
}
