/*
 * Holds a raw byte array as an asset payload, together with a charset that governs every
 * conversion between those bytes and text. String input is encoded through the charset, possibly
 * after an editor prompt, and String output is decoded through it. Producing a String marks the
 * charset as chosen, so a later String read on the same instance does not prompt again. XML
 * persistence writes the bytes Base64-encoded in an optional Content element and always writes a
 * Charset element. VSE carriers receive the bytes either as Base64 metadata or as the binary body
 * plus its charset, depending on the current metadata prefix.
 */
package com.obvelor.lisa.asset.payload.generic;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ConversionCanceledException;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.payload.AbstractConvertiblePayload;
import com.obvelor.lisa.asset.payload.EmptyPayload;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.PortablePayload;
import com.obvelor.lisa.asset.payload.editor.BytesConversionPlugin;
import com.obvelor.lisa.asset.payload.editor.BytesPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.Base64;
import com.obvelor.util.EncodingUtils;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.w3c.dom.Element;

/**
 * Registered under tag Bytes with type "[B", which is what byte[].class.getName() returns on the
 * JVM.
 */
@PayloadClass(
        tag = BytesPayload.TAG,
        type = BytesPayload.TYPE,
        categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.category.general",
        typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.bytes",
        classI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.class.bytes",
        descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.desc.bytes")
public class BytesPayload extends AbstractConvertiblePayload<byte[]> implements PortablePayload<byte[]>, EmptyPayload {

    @NonNls
    public static final String CLASSNAME = "com.obvelor.lisa.asset.payload.generic.BytesPayload";

    @NonNls
    public static final String TAG = "Bytes";

    @NonNls
    public static final String TYPE = "[B";

    @NonNls
    private static final String TAG_CONTENT = "Content";
    
    @NonNls
    private static final String TAG_CHARSET = "Charset";
        
    /**
     * A null array and a zero-length array both count as empty. The constructor, setBytes and the
     * byte[] readFromObject store the caller's array as is, without copying it.
     */
    private byte[] bytes;

    /** Character set this instance is persistently bound to. */
    private Charset charset = EncodingUtils.DEFAULT_CHARSET;
    
    /** Indicates the charset got set for a String conversion.  */
    private transient boolean charsetSet;
    

    public BytesPayload() {
    }

    public BytesPayload(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(final byte[] bytes) {
        this.bytes = bytes;
    }

    
    // C H A R S E T
    // -----------------------------------------------------------------------
   
    /**
     * Returns the charset this payload is persistently bound to.
     * 
     * @return Charset; never {@code null}
     */
    public Charset getCharset() {
        return charset;
    }
    
    /**
     * Set the charset this payload is persistently bound to.
     * 
     * @param charset
     *        Is replaced by {@code EncodingUtils.DEFAULT_CHARSET} if {@code null}. 
     */
    public void setCharset(Charset charset) {
        this.charset = charset == null ? EncodingUtils.DEFAULT_CHARSET : charset;
    }
    
    
    @Override
    public boolean isEmpty() {
        return bytes == null || bytes.length == 0;
    }

    @Override
    public Payload<byte[]> deepClone() {
        // The copy gets its own array instance and carries over the charset.
        return copyTo(new BytesPayload());
    }

    /**
     * Kept protected so that a subclass can pass its own instance and still get the copied state.
     * The array is cloned, so changing one payload's bytes leaves the other unchanged. The
     * transient charsetSet flag is not carried over, so the copy may prompt again on its first
     * String read.
     */
    protected Payload<byte[]> copyTo(BytesPayload copy) {
        copy.setBytes(bytes == null ? null : bytes.clone());
        copy.setCharset(charset);
        return copy;
    }

    /**
     * Does nothing, because raw bytes have no property references to resolve.
     */
    @Override
    public void evaluate(AssetContext context, TestExec testExec, ProgressCallback progress) throws LisaException {
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public byte[] createInstance(AssetContext context, ProgressCallback progress) throws LisaException {
        // Returns the stored array itself, or null if no bytes are set, so changing the returned
        // array changes this payload.
        return getBytes();
    }
    
    
    @Override
    public String readFromObject(AssetContext context, Object source, Convertible.ConvertibleCallback callback) 
    throws ConversionCanceledException {
        if (source instanceof String) {   
            // The prompt runs only while the charset is still the default and no String has yet
            // been produced by writeToObject. If the conversion editor returns false, the
            // conversion is cancelled and the stored bytes stay untouched.
            if (EncodingUtils.DEFAULT_CHARSET.equals(charset) && !charsetSet)   // possibly need to prompt user
            if (!callback.runEditorPlugin(context, new BytesConversionPlugin(context, this)))
                throw new ConversionCanceledException(ModuleAsset.resources.get("autogen.asset.payload.generic.BytesPayload.str.1", new String[0]));
            // Charset.encode returns a buffer whose backing array may be larger than the encoded
            // data. Copying exactly limit() bytes keeps only the encoded bytes: for "é" in UTF-8
            // that is 2 bytes, whatever the array's capacity.
            ByteBuffer buffy = charset.encode(CharBuffer.wrap((String) source));
            buffy.rewind();
            bytes = new byte[buffy.limit()];
            buffy.get(bytes);
            // A null result means success; in these conversion methods a non-null result is an
            // error message.
            return null;
        }
        else  return super.readFromObject(context, source, callback);
    }
    
    
    @Override
    public Object writeToObject(AssetContext context, String targetTypeName, Convertible.ConvertibleCallback callback)
    throws ConversionCanceledException {
        if (String.class.getName().equals(targetTypeName)) {
            if (bytes == null)  return null;
            // Charset.decode replaces byte sequences that are malformed for the charset instead of
            // throwing, so this branch always yields a String once bytes are present.
            CharBuffer buffy = charset.decode(ByteBuffer.wrap(bytes));
            buffy.rewind();
            // Remembers that text was produced with this charset, so that reading the text back
            // encodes it with the same charset and skips the prompt.
            charsetSet = true;
            return buffy.toString();
        }
        else  return super.writeToObject(context, targetTypeName, callback);
    }
    

    @Override
    public String readFromObject(AssetContext context, Object data) {
        // Accepts only a byte[]. Any other value, including null, returns a localized error
        // message and leaves the current bytes unchanged.
        if (data instanceof byte[]) {
            bytes = (byte[]) data;
            return null;
        }
        else {
            return ModuleAsset.resources.get("payload.err.bytes", new String[0]);
        }
    }

    
    // S E R I A L I Z A T I O N
    // ----------------------------------------------------------------------- 

    @Override
    public void readFromXml(AssetContext context, Element root) throws LisaException {
        // content element (optional)
        Element content = XMLUtils.findChildElement(root, TAG_CONTENT);
        // A missing Content element leaves the bytes null, not empty, so isEmpty reports true and
        // writeToXml again omits the element.
        byte[] data = content != null ? Base64.decodeAndUnzip(XMLUtils.getChildText(content)) : null;
        bytes = data;
        
        // charset setup
        String charsetSpec = XMLUtils.findChildGetItsText(root, TAG_CHARSET);
        // If no Charset element is present, the current charset is kept; for a new instance that
        // is the default.
        if (charsetSpec != null)
            charset = EncodingUtils.safeCharsetValue(charsetSpec);
    }

    /**
     * Content is written only when bytes exist, but Charset is always written, so that readFromXml
     * restores the binding.
     */
    @Override
    public void writeToXml(AssetContext context, PrintWriter ps) {
        // content element (optional)
        if (bytes != null)
            XMLUtils.streamCDATA(ps, TAG_CONTENT, Base64.encodeBytes(bytes));
        
        // charset element (mandatory)
        XMLUtils.streamTagAndChild(ps, TAG_CHARSET, charset.name());
    }

    @Override
    public PayloadEditorPlugin getEditorPlugin(AssetContext context) {
        // The viewer uses the same plugin class; the flag set to true makes it read-only.
        return new BytesPlugin(context, this, false);
    }

    @Override
    public PayloadViewerPlugin getViewerPlugin(AssetContext context) {
        return new BytesPlugin(context, this, true);
    }

    @Override
    public String toString() {
        // A null array is reported as 0 bytes.
        return ModuleAsset.resources.get("autogen.asset.payload.generic.BytesPayload.str.0",
                new Object[] { Integer.valueOf(bytes == null ? 0 : bytes.length) });
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        BytesPayload that = (BytesPayload) o;

        // Only the bytes are compared: two payloads that differ only in charset are equal.
        // hashCode follows the same rule.
        return Arrays.equals(bytes, that.bytes);
    }

    @Override
    public int hashCode() {
        return bytes != null ? Arrays.hashCode(bytes) : 0;
    }

    @Override
    public void writeToTestNode(AssetContext context, String paramName, TestNode node, ParameterList params, ParameterList outputParams) throws LisaException {
        // Writing this payload to a test node is not supported and always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean readFromTestNode(AssetContext context, TestNode node, TestExec exec) {
        return false;
    }



    @Override
    public void writeToVseCarrier(AssetContext context, IBodyCarrier carrier, ParameterList outData) throws LisaException {
        // The prefix decides the target. Under any prefix other than the body prefix, the bytes go
        // Base64-encoded into the carrier metadata under that name. Under the body prefix, they
        // become the binary body, and the carrier takes this payload's charset name.
        String paramName = AssetUtils.getVseMetaDataPrefix();

        if (!AssetUtils.isBodyVseMetaDataPrefix(paramName)) {
            carrier.getMetaData().setParameterValue(paramName,
                    Base64.encodeBytes(createInstance(context, null)));
        }
        else {
            carrier.setCharset(getCharset().name());
            carrier.setBinary(true);
            carrier.setBody(createInstance(context, null));
        }
    }

    
    @Override
    public boolean readFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec exec) {
        String paramName = AssetUtils.getVseMetaDataPrefix();

        // ...regular payload?
        if (!AssetUtils.isBodyVseMetaDataPrefix(paramName)) {
            String bytesB64 = carrier.getMetaData().get(paramName);
            // An absent metadata entry, or one that decodes to null, returns false and leaves the
            // current bytes in place.
            if (bytesB64 != null) {
                byte[] bytes = Base64.decodeAndUnzip(bytesB64);
                if (bytes != null) {
                    setBytes(bytes);
                    return true;
                }
            }
            return false;
        }
        
        // ...the payload value is the body.
        Charset hold = charset;
        charset = EncodingUtils.safeCharsetValue(carrier.getCharset());
        String message = readFromObject(context, carrier.getBodyAsByteArray());
        if (message != null)  charset = hold;
        return (message == null);
    }

}
